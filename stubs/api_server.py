#!/usr/bin/env python3
"""Stand-in for the proxy API, which can't be had here: answers ProxyClient's calls and keeps the
registered proxies in memory only. Prints one line per request, and each registered proxy.

python3 stubs/api_server.py --token TOKEN [--token TOKEN ...] [--port 8080] [--version 1.0]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

REGISTER_FIELDS = ("username", "password", "host", "port", "device_id", "platform")

# device id -> its registered proxy and how many keep-alives it sent
proxies = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def answer(self):
        device_id = self.headers.get("X-Device-ID")
        path = urlparse(self.path).path
        if self.headers.get("Authorization") not in args.token:
            return 401, {"error": "unknown token"}
        if not device_id:
            return 400, {"error": "X-Device-ID is missing"}
        if self.command == "GET" and path == "/application":
            return 200, {"version": args.version}
        if self.command == "GET" and path == "/proxies/connection":
            return 200, {"host": self.client_address[0]}
        if self.command != "POST":
            return 404, {"error": "not found"}

        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        if path == "/proxies/register":
            if any(field not in body for field in REGISTER_FIELDS):
                return 400, {"error": "a field is missing"}
            proxies[body["device_id"]] = dict(body, keepalives=0)
            print("proxy of %(device_id)s: socks5://%(username)s:%(password)s@%(host)s:%(port)s" % body, flush=True)
            return 200, {"device_id": body["device_id"]}
        if path == "/proxies/keepalive" and device_id in proxies:
            proxies[device_id]["keepalives"] += 1
            return 200, {"keepalives": proxies[device_id]["keepalives"]}
        if path == "/proxies/unregister" and body.get("device_id") in proxies:
            del proxies[body["device_id"]]
            return 200, {"device_id": body["device_id"]}
        return 404, {"error": "not found"}

    def do_GET(self):
        self.reply(*self.answer())

    do_POST = do_GET


parser = argparse.ArgumentParser()
parser.add_argument("--token", action="append", required=True)
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--version", default="1.0")
args = parser.parse_args()
ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
