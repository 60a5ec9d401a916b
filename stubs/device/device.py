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
        self.handlers = {T_DATA: self.on_data, T_KEEPALIVE: lambda payload: None}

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
        return rest

    def on_data(self, payload):
        self.say("DATA", show(payload))
        if self.args.echo:
            self.send_data(payload)

    def on_bytes(self, data):
        if not self.args.colprot:
            self.on_data(data)
            return
        for ftype, payload in self.reader.feed(data):
            handler = self.handlers.get(ftype)
            if handler:
                handler(payload)
            else:
                self.say("FRAME", ftype, show(payload))

    def run(self):
        rest = self.login()
        if rest:
            self.on_bytes(rest)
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
    return Device(p.parse_args()).run()


if __name__ == "__main__":
    sys.exit(main())
