#!/usr/bin/env python3
# Stand-in for a GSM modem on a serial port (the server's ModemThread talks to it).
# It sits on the modem end of a socat pty pair (see modem.sh) and answers the AT commands
# ModemThread sends: AT+IPR?, ATE0/ATE1, ATD<number>; (voice call), ATH, AT+CMGF=0|1,
# AT+CSCS=..., AT+CMGS=<number|length> with its "> " prompt (text or PDU ended by Ctrl-Z);
# any other AT command gets OK, other bytes are ignored. Each call and each SMS is logged as
# one line to the log file:
#   <time> CALL <number>
#   <time> SMS text to=<number> text=<text>
#   <time> SMS pdu to=<number> pdu=<hex> text=<decoded user data>
# Usage: responder.py <modem-side tty> <log file> [ATD answer, default OK]
import os
import sys
import time

tty, logname = sys.argv[1], sys.argv[2]
atd_answer = sys.argv[3] if len(sys.argv) > 3 else "OK"


def log(line):
    with open(logname, "a", encoding="utf-8") as f:
        f.write(time.strftime("%Y-%m-%d %H:%M:%S") + " " + line + "\n")


def swap_digits(s):
    out = ""
    for i in range(0, len(s) - 1, 2):
        out += s[i + 1] + s[i]
    return out.rstrip("F")


def decode_pdu(pdu):
    """SMS-SUBMIT PDU (hex text) -> (number, text)."""
    b = bytes.fromhex(pdu)
    i = 1 + b[0]                      # service centre address
    first = b[i]; i += 2              # first octet, message reference
    digits = b[i]; i += 1
    toa = b[i]; i += 1
    olen = (digits + 1) // 2
    number = swap_digits(b[i:i + olen].hex().upper())
    if toa == 0x91:
        number = "+" + number
    i += olen
    dcs = b[i + 1]; i += 2            # protocol id, coding scheme
    vpf = (first >> 3) & 3
    i += {0: 0, 2: 1}.get(vpf, 7)     # validity period
    udl = b[i]; ud = b[i + 1:]
    if dcs & 0x0C == 0x08:
        text = ud[:udl].decode("utf-16-be", "replace")
    elif dcs & 0x0C == 0x00:
        bits = int.from_bytes(ud[::-1], "big")
        text = "".join(chr((bits >> (7 * k)) & 0x7F) for k in range(udl))
    else:
        text = ud[:udl].hex().upper()
    return number, text


fd = os.open(tty, os.O_RDWR | os.O_NOCTTY)
echo = True
cmgf = 0
prompt_to = None
buf = b""


def send(s, split=True):
    # A reply comes as "\r\n" and, a moment later, the rest, as on a slow line; ATD's result
    # comes in one piece.
    if split:
        os.write(fd, b"\r\n")
        time.sleep(0.6)
        os.write(fd, s.encode() + b"\r\n")
    else:
        os.write(fd, b"\r\n" + s.encode() + b"\r\n")


def command(line):
    global echo, cmgf, prompt_to
    if os.environ.get("MODEM_TRACE"):
        log("CMD " + line)
    up = line.upper()
    if echo:
        os.write(fd, line.encode() + b"\r")
    if up.startswith("AT+IPR?"):
        send("+IPR: 115200\r\n\r\nOK")
    elif up.startswith("ATE"):
        echo = up[3:4] == "1"
        send("OK")
    elif up.startswith("ATD"):
        log("CALL " + line[3:].rstrip(";"))
        send(atd_answer, False)
    elif up.startswith("AT+CMGF="):
        cmgf = int(up[8:9] or 0)
        send("OK")
    elif up.startswith("AT+CMGS="):
        prompt_to = line[8:].strip('"')
        os.write(fd, b"\r\n")
        time.sleep(0.6)
        os.write(fd, b"> ")
    else:
        send("OK")


while True:
    try:
        data = os.read(fd, 4096)
    except OSError:
        time.sleep(0.2)
        continue
    buf += data
    while True:
        if prompt_to is not None:
            if b"\x1a" not in buf and b"\x1b" not in buf:
                break
            end = min(k for k in (buf.find(b"\x1a"), buf.find(b"\x1b")) if k >= 0)
            body, cancel, buf = buf[:end], buf[end:end + 1] == b"\x1b", buf[end + 1:]
            body = body.replace(b"\x00", b"").decode("utf-8", "replace").strip()
            if not cancel:
                if cmgf == 1:
                    log("SMS text to=" + prompt_to + " text=" + body)
                else:
                    try:
                        number, text = decode_pdu(body)
                    except (ValueError, IndexError):
                        number, text = "?", "?"
                    log("SMS pdu to=" + number + " pdu=" + body + " text=" + text)
                send("+CMGS: 1\r\n\r\nOK")
            prompt_to = None
            continue
        if b"\r" not in buf:
            break
        line, buf = buf.split(b"\r", 1)
        line = line.decode("latin-1")
        if "AT" in line.upper():  # stray NULs and Ctrl-Z after a PDU are skipped
            command(line[line.upper().index("AT"):].strip())
