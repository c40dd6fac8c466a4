#!/usr/bin/env python3
"""Stand-ins for the servers the app calls (its backend, the update download host), which can't be reached here.

Makes a self-signed certificate naming every host in stubs/hosts and a trust store for the JVM (stubs/.run/), serves
https on 127.0.0.1:443 and http on :80, and answers by the request's Host header from the data in stubs/data.
The JVM reaches them through -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/.run/truststore.p12.

    python3 stubs/server.py                 serve until stopped
    python3 stubs/server.py CMD ARGS...     serve while CMD runs, exit with its code
"""
import importlib, json, os, secrets, ssl, subprocess, sys, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
RUN = os.path.join(HERE, ".run")
TOKENS = set()


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


class Reply(Exception):
    def __init__(self, status, body=b"", kind="application/json"):
        self.status, self.kind = status, kind
        self.body = json.dumps(body).encode() if isinstance(body, (dict, list)) else body


def backend(req, path, query, form):
    """media-api.example/api/: sign-in, version check; every other call needs a token from sign-in."""
    if path == "/api/login" and req.command == "POST":
        user = form.get("username", [""])[0]
        if {"username": user, "password": form.get("password", [""])[0]} not in load("users.json"):
            raise Reply(401, {"success": False, "message": "Invalid username or password"})
        token = secrets.token_hex(16)
        TOKENS.add(token)
        raise Reply(200, {"success": True, "token": token})
    if path == "/api/version":
        latest = load("version.json")
        code = int(query.get("code", ["0"])[0])
        raise Reply(200, {"success": True, "data": dict(latest, update_available=latest["code"] > code,
                                                           update_url="https://downloads.example/app/update.apk")})
    if req.headers.get("Authorization", "").removeprefix("Bearer ") not in TOKENS:
        raise Reply(401, {"success": False, "message": "Unauthorized"})
    raise Reply(404, {"success": False, "message": "Not found"})


def downloads(req, path, query, form):
    """downloads.example: the update package."""
    if path == "/app/update.apk":
        with open(os.path.join(DATA, "update.apk"), "rb") as f:
            raise Reply(200, f.read(), "application/vnd.android.package-archive")
    raise Reply(404)


HOSTS = {"media-api.example": backend, "downloads.example": downloads}
# Further stand-ins, one module each in stubs/ with its own HOSTS
PARTS = ["streams", "videasy", "tmdb", "livetv", "sites"]
sys.modules.setdefault("server", sys.modules[__name__])


def handlers(host):
    """Every handler for the host, the parts' first, then this file's; the first to raise answers."""
    tables = [importlib.import_module(part).HOSTS for part in PARTS] + [HOSTS]
    return [hosts[host] for hosts in tables if host in hosts]


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        length = int(self.headers.get("Content-Length") or 0)
        form = urllib.parse.parse_qs(self.rfile.read(length).decode()) if length else {}
        try:
            for handler in handlers(host):
                handler(self, url.path, urllib.parse.parse_qs(url.query), form)
            reply = Reply(404)
        except Reply as r:
            reply = r
        self.send_response(reply.status)
        self.send_header("Content-Type", reply.kind)
        self.send_header("Content-Length", str(len(reply.body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(reply.body)

    do_GET = do_POST = do_HEAD = handle_any

    def log_message(self, fmt, *args):
        if os.environ.get("STUBS_LOG"):
            sys.stderr.write("stubs: %s %s\n" % (self.headers.get("Host"), fmt % args))


def make_certificate():
    os.makedirs(RUN, exist_ok=True)
    with open(os.path.join(HERE, "hosts")) as f:
        names = sorted({w for line in f if not line.startswith("#") for w in line.split()[1:]})
    cert, key, store = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "2", "-subj", "/CN=stubs", "-addext",
                    "subjectAltName=" + ",".join("DNS:" + n for n in names)], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", cert, "-keystore", store,
                    "-storepass", "changeit", "-storetype", "PKCS12"], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def main():
    context = make_certificate()
    https = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    http = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    for server in (https, http):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    if len(sys.argv) > 1:
        sys.exit(subprocess.run(sys.argv[1:]).returncode)
    threading.Event().wait()


if __name__ == "__main__":
    main()
