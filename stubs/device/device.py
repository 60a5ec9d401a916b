#!/usr/bin/env python3
"""Stand-in for a GPRS device (a GSM modem/controller that dials in over TCP) for the channel server.

It connects to the server's device port, logs in with one line
    AT$IMEI=<imei>,PSW=<password>,<KEY=VALUE,>...\n
reads the time + mode reply (e.g. "20240101120000,MOD=DAT,\r"), then sends keep-alives and prints
(and with --echo sends back) the data that reaches it from the device's app port.
With --colprot <version> the login carries COLPROT=<version>, and data and keep-alives travel in
encapsulated frames: prefix C8 CA CB CC CD, type byte, 2-byte big-endian payload length, payload, CR LF
(type 1 = data, type 2 = keep-alive). Without it the keep-alive is the 5 bytes B5 BC BD BE BF.
Written from what the server's code expects; Python 3 standard library only.

Output, one line each: LOGIN <line>, REPLY <line> (or NOREPLY), DATA <hex> <text>, FRAME <type> <hex>,
CLOSED. Lines typed on stdin (with --stdin) are sent to the server as data.
Example: python3 device.py --port 5000 --imei 351234567890123 --psw 1234 --echo CSQ=20 VER=1

Service exchanges (the device side of what the server's WorkerThread expects):
- Commands (with --colprot): a type-12 frame carries [interrupt flag] + [4-char password] + command; the
  answer goes back in type-12 frames [last-packet flag] + command text + answer part, cut into --chunk
  byte parts ("$sets?\r" is answered with --settings, "@"+id with one value byte (CSQ for @ 01), any
  other command with "OK"; a wrong password gives "%" + command + 04). --report gpio|csq|ussd|<hex>
  sends a device-initiated type-11 frame after login (repeatable).
- Reply MOD=SET / MOD=FRM: the device answers PASSOK when the reply's PSW= equals --svc-psw, else
  PASSWRONG (in frames of type 6 TC65 settings (login field TYP=TC65), 5 ATM list, 4 firmware with
  --colprot). TC65: the settings file is printed (SETTINGS ...) and answered SETTINGSOK (SETTINGSERROR
  with --settings-error); ATM list: each command "cmd\r" (ATMCMD ...) is answered "<--atm-answer>%%%<n>"
  (n = commands done). Firmware: each page "NNNN"+NNNN bytes+"\r" (PAGE n size) is answered "OK%%%<n>"
  (next page), the boot-end page with "OK\r\n"; --firm-out FILE keeps the image.
- --reconnect N logs in again (up to N times) after the server closes the connection.
"""
import argparse
import select
import socket
import sys
import time

PREFIX = bytes([200, 202, 203, 204, 205])
POSTFIX = b"\r\n"
KEEPALIVE = bytes([0xB5, 0xBC, 0xBD, 0xBE, 0xBF])
T_DATA, T_KEEPALIVE = 1, 2
T_FIRM, T_ATMSET, T_TC65SET, T_INFO, T_COMMAND = 4, 5, 6, 11, 12
SIGNS = b"@$%"
EPOCH2009_MS = 1230768000000  # protocol time origin, 6-byte milliseconds


def frame(ftype, payload=b""):
    """One encapsulated frame as the server's EncMessage builds and parses it."""
    return PREFIX + bytes([ftype]) + len(payload).to_bytes(2, "big") + payload + POSTFIX


class FrameReader:
    """Collects bytes and returns the whole frames (type, payload) found so far."""

    def __init__(self):
        self.buf = b""

    def feed(self, data):
        self.buf += data
        frames = []
        while True:
            start = self.buf.find(PREFIX)
            if start < 0:
                self.buf = self.buf[-(len(PREFIX) - 1):]
                return frames
            self.buf = self.buf[start:]
            if len(self.buf) < 8:
                return frames
            length = int.from_bytes(self.buf[6:8], "big")
            end = 8 + length + len(POSTFIX)
            if len(self.buf) < end:
                return frames
            frames.append((self.buf[5], self.buf[8:8 + length]))
            self.buf = self.buf[end:]


def show(data):
    return data.hex().upper() + " " + data.decode("latin-1").encode("unicode_escape").decode("ascii")


class Device:
    def __init__(self, args):
        self.args = args
        self.sock = None
        self.reader = FrameReader()
        self.mode = None
        # frame type -> handler(payload); further exchanges (commands, settings, firmware) add theirs
        self.handlers = {T_DATA: self.on_data, T_KEEPALIVE: lambda payload: None, T_COMMAND: self.on_command,
                         T_FIRM: self.on_service, T_ATMSET: self.on_service, T_TC65SET: self.on_service}
        self.svc_buf, self.done = b"", 0
        self.tc65 = "TYP=TC65" in args.fields
        self.csq = next((int(f[4:]) for f in args.fields if f.startswith("CSQ=")), 20)

    def say(self, *words):
        print(*words, flush=True)

    def login_line(self):
        fields = ["AT$IMEI=" + self.args.imei, "PSW=" + self.args.psw] + list(self.args.fields)
        if self.args.colprot:
            fields.append("COLPROT=" + self.args.colprot)
        return ",".join(fields) + ",\n"

    def send(self, data):
        self.sock.sendall(data)

    def send_data(self, data):
        self.send(frame(T_DATA, data) if self.args.colprot else data)

    def keepalive(self):
        self.send(frame(T_KEEPALIVE) if self.args.colprot else KEEPALIVE)

    def login(self):
        self.sock = socket.create_connection((self.args.host, self.args.port), timeout=10)
        line = self.login_line()
        self.say("LOGIN", line.strip())
        self.send(line.encode("latin-1"))
        reply = b""
        self.sock.settimeout(self.args.reply_timeout)
        try:
            while b"\r" not in reply:
                chunk = self.sock.recv(4096)
                if not chunk:
                    break
                reply += chunk
        except socket.timeout:
            pass
        self.sock.settimeout(None)
        if b"\r" not in reply:
            self.say("NOREPLY", show(reply) if reply else "")
            return reply
        line, rest = reply.split(b"\r", 1)
        text = line.decode("latin-1")
        self.mode = text.split("MOD=", 1)[1].split(",", 1)[0] if "MOD=" in text else None
        self.say("REPLY", text)
        self.svc_buf, self.done = b"", 0
        if self.mode in ("SET", "FRM"):
            psw = text.split("PSW=", 1)[1].split(",", 1)[0] if "PSW=" in text else ""
            time.sleep(self.args.svc_delay)  # the server files the login after sending the reply
            self.send_service(b"PASSOK" if psw == self.args.svc_psw else b"PASSWRONG")
        return rest

    def send_service(self, text):
        ftype = T_FIRM if self.mode == "FRM" else T_TC65SET if self.tc65 else T_ATMSET
        self.send(frame(ftype, text) if self.args.colprot else text)

    def on_service(self, payload):
        """MOD=SET / MOD=FRM: a TC65 settings file, ATM list commands or firmware pages."""
        if self.mode == "SET" and self.tc65:
            self.say("SETTINGS", show(payload))
            self.send_service(b"SETTINGSERROR" if self.args.settings_error else b"SETTINGSOK")
            return
        self.svc_buf += payload
        while self.mode == "SET" and b"\r" in self.svc_buf:
            cmd, self.svc_buf = self.svc_buf.split(b"\r", 1)
            self.done += 1
            self.say("ATMCMD", self.done, show(cmd))
            self.send_service(("%s%%%%%%%d" % (self.args.atm_answer, self.done)).encode())
        while self.mode == "FRM" and len(self.svc_buf) > 4 and self.svc_buf[:4].isdigit():
            size = int(self.svc_buf[:4])
            if len(self.svc_buf) < size + 5:
                return
            page, self.svc_buf = self.svc_buf[4:4 + size], self.svc_buf[size + 5:]
            self.done += 1
            self.say("PAGE", self.done, size)
            if page == b"at$boot end":
                self.send_service(b"OK\r\n")
                continue
            if self.args.firm_out:
                with open(self.args.firm_out, "ab" if self.done > 1 else "wb") as f:
                    f.write(page)
            self.send_service(b"OK%%%%%%%d" % self.done)

    def on_command(self, payload):
        """A type-12 command frame: answer with type-12 frames, the last one flagged."""
        cmd = payload[1:]
        psw = b""
        if len(cmd) > 4 and cmd[0] not in SIGNS and cmd[4] in SIGNS:
            psw, cmd = cmd[:4], cmd[4:]
        self.say("COMMAND", show(cmd))
        if psw and psw.decode("latin-1") != self.args.psw:
            self.send(frame(T_COMMAND, b"\x01%" + cmd + b"\x04"))
            return
        if cmd == b"$sets?\r":
            text, rest = cmd, self.args.settings.encode("utf-8")
        elif cmd[:1] == b"@":
            text, rest = cmd[:2], bytes([self.csq if cmd[1:2] == b"\x01" else 0])
        else:
            text, rest = cmd, b"OK"
        parts = [rest[i:i + self.args.chunk] for i in range(0, len(rest), self.args.chunk)] or [b""]
        for i, part in enumerate(parts):
            self.send(frame(T_COMMAND, bytes([i == len(parts) - 1]) + text + part))

    def report(self, kind):
        """A device-initiated type-11 frame (last-packet flag set)."""
        now = (int(time.time() * 1000) - EPOCH2009_MS).to_bytes(6, "big")
        payload = {"gpio": b"@\x06\x01\x01" + now, "csq": b"@\x01" + bytes([self.csq]),
                   "ussd": b'$ussd=\r\x02+CUSD: 0,"' + "Balance 10".encode("utf-16-be").hex().upper().encode()
                           + b'",72'}.get(kind)
        self.send(frame(T_INFO, b"\x01" + (payload or bytes.fromhex(kind))))

    def on_data(self, payload):
        self.say("DATA", show(payload))
        if self.args.echo:
            self.send_data(payload)

    def on_bytes(self, data):
        if not self.args.colprot:
            (self.on_service if self.mode in ("SET", "FRM") else self.on_data)(data)
            return
        for ftype, payload in self.reader.feed(data):
            handler = self.handlers.get(ftype)
            if handler:
                handler(payload)
            else:
                self.say("FRAME", ftype, show(payload))

    def run(self):
        closed = self.session()
        while closed and self.args.reconnect > 0:
            self.args.reconnect -= 1
            time.sleep(1)
            closed = self.session()
        return closed

    def session(self):
        rest = self.login()
        if rest:
            self.on_bytes(rest)
        if self.args.colprot and self.mode == "DAT":
            time.sleep(self.args.svc_delay if self.args.report else 0)
            for kind in self.args.report:
                self.report(kind)
        ends = time.time() + self.args.time if self.args.time else None
        next_ka = time.time() + self.args.keepalive if self.args.keepalive else None
        watch = [self.sock] + ([sys.stdin] if self.args.stdin else [])
        while ends is None or time.time() < ends:
            waits = [t - time.time() for t in (ends, next_ka) if t]
            ready, _, _ = select.select(watch, [], [], max(0, min(waits)) if waits else None)
            if self.sock in ready:
                data = self.sock.recv(8192)
                if not data:
                    self.say("CLOSED")
                    return 1
                self.on_bytes(data)
            if sys.stdin in ready:
                line = sys.stdin.readline()
                if not line:
                    watch.remove(sys.stdin)
                else:
                    self.send_data(line.encode("utf-8"))
            if next_ka and time.time() >= next_ka:
                self.keepalive()
                next_ka = time.time() + self.args.keepalive
        self.sock.close()
        return 0


def main():
    p = argparse.ArgumentParser(description="GPRS device stand-in for the channel server")
    p.add_argument("fields", nargs="*", help="extra login fields KEY=VALUE (CSQ=, VER=, SIM=, TIM=, REV=, "
                                             "INT=, HDW=, DEV=, TYP=, ...)")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=5000, help="the server's device port (LOCAL_PORT)")
    p.add_argument("--imei", required=True)
    p.add_argument("--psw", default="1234", help="device password, 4-16 letters or digits")
    p.add_argument("--colprot", metavar="VERSION", help="log in with COLPROT=VERSION and use frames")
    p.add_argument("--echo", action="store_true", help="send every data block back")
    p.add_argument("--stdin", action="store_true", help="send each stdin line as data")
    p.add_argument("--keepalive", type=float, default=30, help="seconds between keep-alives, 0 = none")
    p.add_argument("--time", type=float, default=0, help="disconnect after this many seconds, 0 = never")
    p.add_argument("--reply-timeout", type=float, default=10)
    p.add_argument("--reconnect", type=int, default=0, help="log in again up to N times after a disconnect")
    p.add_argument("--svc-psw", default="1234", help="service password for MOD=SET / MOD=FRM")
    p.add_argument("--svc-delay", type=float, default=0.3, help="seconds before PASSOK/PASSWRONG or --report")
    p.add_argument("--settings", default="$sets=GPIO:0000;IPR:115200;APN:internet;SERVER:127.0.0.1;",
                   help="answer to $sets?")
    p.add_argument("--chunk", type=int, default=32, help="answer part size per type-12 frame")
    p.add_argument("--report", action="append", default=[], help="gpio, csq, ussd or payload hex (type 11)")
    p.add_argument("--atm-answer", default="OK", help="answer to each ATM list command")
    p.add_argument("--settings-error", action="store_true", help="answer a TC65 file with SETTINGSERROR")
    p.add_argument("--firm-out", help="write the received firmware image here")
    return Device(p.parse_args()).run()


if __name__ == "__main__":
    sys.exit(main())
