#!/usr/bin/env python3
"""Stand-in for the provider's servers, which can't be reached from here: one HTTPS server on
127.0.0.1:443 for pro.vendor.example (the connectivity check), api.vendor.example (MRTSL, VPNC,
LOGIN) and secure.vendor.example/andoid-err.cgi (error reports, appended to error-reports.log).
It is the licence server too: every key is free (LicenseStatus 0), sign-in is always refused and
VPNC for a pro server is refused. It issues a key to a caller with none, and a VPN user and
password for each key, written to users for the VPN server's check.

Usage: api.py STATE_DIR            serve (STATE_DIR holds server.crt, server.key)
       api.py --verify USERS FILE  the VPN server's auth-user-pass-verify: exit 0 for a user
                                   and password (FILE's two lines) that the API issued
"""
import os, secrets, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def load_servers():
    servers = []
    for line in open(os.path.join(HERE, "servers.csv")):
        if line.strip() and not line.startswith("#"):
            fields = line.strip().split(",")
            servers.append({"id": fields[0], "status": fields[11], "ip": fields[12], "port": fields[10], "line": line.strip()})
    return servers


class Api:
    def __init__(self, state_dir):
        self.state_dir = state_dir
        self.servers = load_servers()
        self.keys = {}
        self.lock = threading.Lock()
        self.ca = open(os.path.join(state_dir, "ca.crt")).read().strip()

    def issue_key(self):
        key = secrets.token_hex(8)
        user, password = "u" + secrets.token_hex(4), secrets.token_hex(8)
        with self.lock:
            self.keys[key] = (user, password)
            with open(os.path.join(self.state_dir, "users"), "a") as f:
                f.write(f"{user} {password}\n")
        return key

    def mrtsl(self, client_ip, q):
        key = q.get("key", "")
        if not key:
            key = self.issue_key()
        elif key not in self.keys:
            return "Error: Unknown key."
        user, password = self.keys[key]
        fields = [f"ClientIP: {client_ip}", f"Key: {key}", "LicenseStatus: 0", "LicenseExpires: ",
                  "NewVersion: 2.0.2099", f"VPNUser: {user}", f"VPNPass: {password}"]
        fields += [f"Server: {s['line']}|" for s in self.servers]
        return "<br />".join(fields)

    def vpnc(self, q):
        key = q.get("key", "")
        if key not in self.keys:
            return "Error: Unknown key."
        user = self.keys[key][0]
        if q.get("sessid") != user:
            return "Error: Unknown VPN user."
        server = next((s for s in self.servers if s["id"] == q.get("server")), None)
        if server is None:
            return "Error: Unknown server."
        if server["status"] != "0":
            return "Error: This server needs a pro licence."
        # A server that has no address yet gets a config without a remote.
        remote = [f"remote {server['ip']} {server['port']}"] if server["ip"] else []
        config = ["client", "dev null", "proto udp", *remote, "nobind", "auth-user-pass", "ifconfig-noexec",
                  "route-noexec", "verb 3", "<ca>", *self.ca.splitlines(), "</ca>"]
        return f"VPNUserOK: {user}<br />VPNConfig: <br />" + "<br />".join(config)

    def report(self, body):
        with self.lock, open(os.path.join(self.state_dir, "error-reports.log"), "a") as f:
            f.write(repr({k: v[0] for k, v in parse_qs(body).items()}) + "\n")
        return "OK"


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        q.update({k: v[0] for k, v in parse_qs(body).items()})
        api = self.server.api
        status, text = 200, None
        if host == "pro.vendor.example":
            text = "OK"
        elif host == "api.vendor.example":
            cmd = q.get("cmd")
            if cmd == "MRTSL":
                text = api.mrtsl(self.client_address[0], q)
            elif cmd == "VPNC":
                text = api.vpnc(q)
            elif cmd == "LOGIN":
                text = "Error: Wrong e-mail or password."
            else:
                text = "Error: Unknown command."
        elif host == "secure.vendor.example" and url.path == "/andoid-err.cgi" and self.command == "POST":
            text = api.report(body)
        if text is None:
            status, text = 404, "Not found"
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("")

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())


def verify(users, creds):
    user, password = open(creds).read().splitlines()[:2]
    return 0 if f"{user} {password}" in open(users).read().splitlines() else 1


def main():
    if sys.argv[1] == "--verify":
        sys.exit(verify(sys.argv[2], sys.argv[3]))
    state_dir = sys.argv[1]
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.api = Api(state_dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(state_dir, "server.crt"), os.path.join(state_dir, "server.key"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
