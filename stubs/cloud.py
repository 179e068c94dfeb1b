#!/usr/bin/env python3
# Stand-in for the playlist cloud (device registration + synced playlists) used for trying and
# testing the player; not the real service. Stdlib only, binds 127.0.0.1.
# Devices live in a JSON state file (re-read on every request, so deleting a device there revokes it);
# every device gets the playlists in cloud-playlists.json with "{iptv}" replaced by --iptv.
import argparse, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = "/api/v1/player/"
LOCK = threading.Lock()
OPT = None


def load_state():
    try:
        with open(OPT.state, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return {"devices": {}}


def save_state(st):
    tmp = OPT.state + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(st, f, indent=1)
    os.replace(tmp, OPT.state)


def subst(v):
    if isinstance(v, str):
        return v.replace("{iptv}", OPT.iptv.rstrip("/"))
    if isinstance(v, list):
        return [subst(x) for x in v]
    return {k: subst(x) for k, x in v.items()} if isinstance(v, dict) else v


new_key = lambda: "%06d" % secrets.randbelow(10 ** 6)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def json(self, obj, code=200):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        path = urlsplit(self.path).path
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        if not path.startswith(BASE):
            return self.json({"error": "not found"}, 404)
        route = (method, path[len(BASE):].strip("/"))
        with LOCK:
            st = load_state()
            if route == ("POST", "devices"):
                try:
                    body = json.loads(raw or b"{}")
                    assert isinstance(body, dict)
                except (ValueError, AssertionError):
                    return self.json({"error": "bad json"}, 400)
                token = secrets.token_hex(16)
                d = {"device_id": secrets.token_hex(4).upper(), "device_key": new_key(),
                     "platform": str(body.get("platform", "")), "version": str(body.get("version", "")),
                     "created": int(time.time())}
                st["devices"][token] = d
                save_state(st)
                return self.json({"device_id": d["device_id"], "device_key": d["device_key"], "token": token})
            if route not in (("GET", "device"), ("POST", "device/key")):
                return self.json({"error": "not found"}, 404)
            auth = self.headers.get("Authorization", "")
            token = auth[7:].strip() if auth.startswith("Device ") else ""
            d = st["devices"].get(token)
            if not d:
                return self.json({"error": "unknown device"}, 401)
            if route[1] == "device/key":
                d["device_key"] = new_key()
                save_state(st)
                return self.json({"device_key": d["device_key"]})
            qs = parse_qs(urlsplit(self.path).query)
            d.update({k: qs[k][0] for k in ("platform", "version") if k in qs}, seen=int(time.time()))
            save_state(st)
        with open(os.path.join(HERE, "cloud-playlists.json"), encoding="utf-8") as f:
            self.json({"playlists": subst(json.load(f))})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def main():
    global OPT
    ap = argparse.ArgumentParser(description="playlist cloud stand-in (testing only)")
    ap.add_argument("--port", type=int, default=8766)
    ap.add_argument("--iptv", default="http://127.0.0.1:8765")
    ap.add_argument("--state", default=os.path.join(HERE, ".cloud-state.json"))
    OPT = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", OPT.port), Handler)
    print("cloud stand-in on http://127.0.0.1:%d%s" % (srv.server_port, BASE), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
