#!/usr/bin/env python3
"""Stand-in for the lodge's own phone server, for running the app on this machine.

SIP registrar and stateless proxy on UDP 5060 (Digest MD5 for the app lines, desk phones
trusted), presence JSON on HTTP 8088 (GET /presence) and the update folder on HTTP 8090.
The lines come from lines.txt beside this file: `number password [host:port]`.
Usage: python3 lodge.py [--host 127.0.0.1] [--updates DIR]
"""
import argparse, functools, hashlib, http.server, json, os, re, secrets, signal, socket, sys, threading, time
from collections import deque

HERE = os.path.dirname(os.path.abspath(__file__))
REALM = "lodge"
REASONS = {401: "Unauthorized", 403: "Forbidden", 404: "Not Found", 480: "Temporarily Unavailable",
           481: "Call/Transaction Does Not Exist", 483: "Too Many Hops", 200: "OK"}
MISSED = {603: "declined", 486: "busy", 600: "busy", 487: "missed", 408: "missed", 480: "missed"}
COMPACT = {"v": "via", "f": "from", "t": "to", "i": "call-id", "m": "contact", "l": "content-length"}

lock = threading.Lock()
lines = {}                       # number -> (password, fixed (host, port) or None)
contacts = {}                    # number -> ((host, port), uri, expires at)
calls = {}                       # Call-ID -> {caller, callee, dest, state: ring/up/done, logged}
nonces = deque(maxlen=500)
local_acks = deque(maxlen=200)   # (Call-ID, CSeq number) of INVITEs answered here; their ACK stops here
missed = deque(maxlen=50)
HOST = "127.0.0.1"
sock = None


def md5(s):
    return hashlib.md5(s.encode("latin-1")).hexdigest()


class Msg:
    def __init__(self, data):
        head, _, self.body = data.decode("latin-1").partition("\r\n\r\n")
        rows = head.split("\r\n")
        self.start, self.headers = rows[0], []
        for row in rows[1:]:
            if row[:1] in (" ", "\t") and self.headers:
                self.headers[-1][1] += " " + row.strip()
                continue
            name, _, value = row.partition(":")
            name = name.strip()
            key = COMPACT.get(name.lower(), name.lower())
            # One entry a Via, also when several share a line.
            for v in (value.split(",") if key == "via" else [value]):
                self.headers.append([name, v.strip()])
        self.request = not self.start.startswith("SIP/2.0")
        self.code = 0 if self.request else int(self.start.split()[1])
        self.method = self.start.split()[0] if self.request else (self.get("cseq").split() or [""])[-1]

    def index(self, name):
        return [i for i, (n, _) in enumerate(self.headers) if COMPACT.get(n.lower(), n.lower()) == name]

    def get(self, name):
        found = self.index(name)
        return self.headers[found[0]][1] if found else ""

    def set(self, name, value):
        found = self.index(name)
        if found:
            self.headers[found[0]][1] = value
        else:
            self.headers.append([name, value])

    def bytes(self):
        head = "\r\n".join([self.start] + [f"{n}: {v}" for n, v in self.headers])
        return (head + "\r\n\r\n" + self.body).encode("latin-1")


def uri_parts(uri):
    """'<sip:701@127.0.0.1:40123;x>' gives ('701', '127.0.0.1', 40123); missing parts are None."""
    m = re.match(r"\s*<?sips?:(?:([^@;>]+)@)?([^:;>?\s]+)(?::(\d+))?", uri)
    return (m.group(1), m.group(2), int(m.group(3)) if m.group(3) else None) if m else (None, None, None)


def user_of(header):
    return uri_parts(header[header.find("<"):] if "<" in header else header)[0] or ""


def via_addr(via):
    m = re.match(r"SIP/2\.0/\w+\s+([^;:\s]+)(?::(\d+))?", via)
    received, rport = re.search(r";received=([^;\s]+)", via), re.search(r";rport=(\d+)", via)
    return (received.group(1) if received else m.group(1),
            int(rport.group(1)) if rport else int(m.group(2) or 5060))


def send(msg, dest):
    sock.sendto(msg.bytes(), dest)


def reply(req, code, extra=()):
    """Answers req from here, to the address its top Via names."""
    out = Msg(f"SIP/2.0 {code} {REASONS.get(code, 'Error')}\r\n\r\n".encode())
    out.headers = [["Via", req.headers[i][1]] for i in req.index("via")]
    to = req.get("to")
    if code > 100 and ";tag=" not in to:
        to += ";tag=" + md5(req.get("call-id"))[:10]
    out.headers += [["From", req.get("from")], ["To", to], ["Call-ID", req.get("call-id")],
                    ["CSeq", req.get("cseq")]] + [h.split(": ", 1) for h in extra] + [["Content-Length", "0"]]
    if req.method == "INVITE" and code >= 200:
        local_acks.append((req.get("call-id"), req.get("cseq").split()[0]))
    send(out, via_addr(out.headers[0][1]))


def challenge(req):
    nonce = secrets.token_hex(16)
    nonces.append(nonce)
    reply(req, 401, [f'WWW-Authenticate: Digest realm="{REALM}", nonce="{nonce}", qop="auth", algorithm=MD5'])


def check_auth(req, user):
    """None when the Authorization answers one of our challenges with user's password (RFC 2617),
    401 when there is nothing to check (no credentials or a nonce not ours), else 403."""
    auth = req.get("authorization")
    if not auth.lower().startswith("digest"):
        return 401
    p = {k.lower(): a or b for k, a, b in re.findall(r'(\w+)=(?:"([^"]*)"|([^\s,]+))', auth)}
    if p.get("nonce") not in nonces:
        return 401
    if p.get("username") != user or user not in lines or p.get("realm") != REALM:
        return 403
    ha1 = md5(f"{user}:{REALM}:{lines[user][0]}")
    ha2 = md5(f"{req.method}:{p.get('uri', '')}")
    if p.get("qop"):
        want = md5(f"{ha1}:{p['nonce']}:{p.get('nc', '')}:{p.get('cnonce', '')}:{p['qop']}:{ha2}")
    else:
        want = md5(f"{ha1}:{p['nonce']}:{ha2}")
    return None if p.get("response") == want else 403


def register(req):
    user = user_of(req.get("to"))
    if user not in lines:
        return reply(req, 404)
    bad = check_auth(req, user)
    if bad == 401:
        return challenge(req)
    if bad:
        return reply(req, 403)
    contact, header = req.get("contact"), req.get("expires")
    param = re.search(r";\s*expires=(\d+)", contact)
    expires = int(param.group(1)) if param else int(header) if header.isdigit() else 3600
    now = time.time()
    with lock:
        if contact == "*" or (contact and expires == 0):
            contacts.pop(user, None)
        elif contact:
            uri = re.match(r"\s*<?([^>;]+)", contact).group(1)
            _, host, port = uri_parts(uri)
            contacts[user] = ((host, port or 5060), uri, now + expires)
        bound = contacts.get(user)
    extra = [f"Contact: <{bound[1]}>;expires={int(bound[2] - now)}"] if bound and bound[2] > now else []
    reply(req, 200, extra)


def route(uri):
    """Where a request for uri goes: (host, port), or the status to answer (404, 480)."""
    user, host, port = uri_parts(uri)
    if user in lines:
        with lock:
            bound = contacts.get(user)
        if bound and bound[2] > time.time():
            return bound[0]
        return lines[user][1] or 480
    if not host or (host == HOST and (port or 5060) == 5060):
        return 404
    return host, port or 5060


def record(req):
    with lock:
        call = calls.setdefault(req.get("call-id"), {"state": "ring"})
        call.update(caller=user_of(req.get("from")), callee=user_of(req.get("to")))
        while len(calls) > 500:
            del calls[next(iter(calls))]
    return call


def finish(cid, reason):
    """Ends a call that was not answered, with one missed entry when reason says so."""
    with lock:
        call = calls.get(cid)
        if not call or call["state"] != "ring":
            return
        call["state"] = "done"
        if reason and not call.get("logged"):
            call["logged"] = True
            missed.append({"callee": call["callee"], "caller": call["caller"], "at": int(time.time()),
                           "reason": reason})


def forward(req, dest):
    top = req.get("via")
    branch = re.search(r"branch=([^;\s]+)", top)
    # The same incoming branch gives the same branch here, so CANCEL and ACK match their INVITE.
    key = branch.group(1) if branch else req.get("call-id") + req.get("cseq").split()[0]
    req.headers.insert(req.index("via")[0], ["Via", f"SIP/2.0/UDP {HOST}:5060;branch=z9hG4bK-lodge{md5(key)[:12]}"])
    send(req, dest)


def on_request(req, src):
    top = req.index("via")
    if not top:
        return
    via = req.headers[top[0]][1]
    if via_addr(via)[0] != src[0]:
        via += ";received=" + src[0]
    req.headers[top[0]][1] = re.sub(r";rport(?=;|$)", f";rport={src[1]}", via)
    hops = req.get("max-forwards")
    if hops.isdigit():
        if int(hops) <= 0:
            if req.method != "ACK":
                reply(req, 483)
            return
        req.set("Max-Forwards", str(int(hops) - 1))
    if req.method == "REGISTER":
        return register(req)
    cid, ruri = req.get("call-id"), req.start.split()[1]
    if req.method == "ACK":
        dest = route(ruri)
        if (cid, req.get("cseq").split()[0]) not in local_acks and isinstance(dest, tuple):
            forward(req, dest)
        return
    if req.method == "CANCEL":
        with lock:
            dest = calls.get(cid, {}).get("dest")
        if not dest:
            return reply(req, 481)
        finish(cid, "missed")
        return forward(req, dest)
    if req.method == "INVITE":
        caller = user_of(req.get("from"))
        if not (caller in lines and lines[caller][1]):
            bad = check_auth(req, caller)
            if bad:
                return challenge(req) if bad == 401 else reply(req, 403)
    dest = route(ruri)
    if req.method == "BYE":
        with lock:
            if cid in calls:
                calls[cid]["state"] = "done"
    if req.method == "INVITE":
        call = record(req)
        with lock:
            if call["state"] != "up":
                call["state"] = "ring"
            call["dest"] = dest if isinstance(dest, tuple) else None
    if not isinstance(dest, tuple):
        if req.method == "INVITE":
            finish(cid, MISSED.get(dest))
        return reply(req, dest)
    forward(req, dest)


def on_response(resp):
    vias = resp.index("via")
    if len(vias) < 2 or not resp.headers[vias[0]][1].startswith(f"SIP/2.0/UDP {HOST}:5060;"):
        return
    del resp.headers[vias[0]]
    if resp.method == "INVITE":
        cid = resp.get("call-id")
        if 200 <= resp.code < 300:
            call = record(resp)
            with lock:
                if call["state"] == "ring":
                    call["state"], call["logged"] = "up", True
        elif resp.code >= 300:
            finish(cid, MISSED.get(resp.code))
    send(resp, via_addr(resp.headers[vias[1] - 1][1]))


def sip_loop(stop):
    while not stop.is_set():
        try:
            data, src = sock.recvfrom(65535)
        except OSError:
            continue
        try:
            msg = Msg(data)
            on_request(msg, src) if msg.request else on_response(msg)
        except Exception as e:
            print(f"lodge: dropped a packet from {src[0]}:{src[1]}: {e!r}", file=sys.stderr, flush=True)


def presence():
    now = time.time()
    with lock:
        online = [n for n, (_, fixed) in lines.items() if fixed or (n in contacts and contacts[n][2] > now)]
        busy = sorted({c[k] for c in calls.values() if c["state"] == "up" for k in ("caller", "callee") if c[k]})
        return {"ok": True, "online": online, "busy": busy, "missed": list(missed)}


class Quiet:
    def log_message(self, *args):
        pass


class PresenceHandler(Quiet, http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/presence":
            return self.send_error(404)
        body = json.dumps(presence()).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class FileHandler(Quiet, http.server.SimpleHTTPRequestHandler):
    pass


def main():
    global HOST, sock
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--host", default="127.0.0.1")
    args.add_argument("--updates", default=os.path.join(HERE, "updates"))
    opts = args.parse_args()
    HOST = opts.host
    for row in open(os.path.join(HERE, "lines.txt")):
        parts = row.split("#")[0].split()
        if len(parts) >= 2:
            fixed = parts[2].rsplit(":", 1) if len(parts) > 2 else None
            lines[parts[0]] = (parts[1], (fixed[0], int(fixed[1])) if fixed else None)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, 5060))
    sock.settimeout(0.5)
    servers = [http.server.ThreadingHTTPServer((HOST, 8088), PresenceHandler),
               http.server.ThreadingHTTPServer((HOST, 8090), functools.partial(FileHandler, directory=opts.updates))]
    stop = threading.Event()
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    threads.append(threading.Thread(target=sip_loop, args=(stop,), daemon=True))
    for t in threads:
        t.start()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    print("lodge ready", flush=True)
    stop.wait()
    for s in servers:
        s.shutdown()
        s.server_close()
    threads[-1].join()
    sock.close()


if __name__ == "__main__":
    main()
