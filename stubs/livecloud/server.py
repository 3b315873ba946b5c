#!/usr/bin/env python3
"""Plain stand-in for the live cloud that com.rd.auth.LiveUtils (stubs/java) talks to.

It serves, on loopback only, the sessions of a JSON file given at its start: a list of objects with
uid, liveid, stream, title, url_rtmp, url_m3u8, thumbimg and status (2 live, 3 waiting, 4 ended).
The pause, reconnect and end reports change a session's status in memory.

    python3 stubs/livecloud/server.py sessions.json [--port N]

It prints "listening on http://127.0.0.1:PORT" once it is ready (port 0, the default, takes a
free one). Point the SDK at it with the system property rd.live.baseUrl set to that address.
"""
import argparse
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LIVE = 2


class Cloud:
    def __init__(self, sessions):
        self.sessions = sessions
        self.lock = threading.Lock()

    def find(self, key, value):
        return next((s for s in self.sessions if value and str(s.get(key)) == value), None)

    def answer(self, method, path, query):
        arg = lambda name: query.get(name, [""])[0]
        with self.lock:
            if method == "GET" and path == "/live/users":
                return ok([s["uid"] for s in self.sessions if s.get("status") == LIVE])
            if method == "GET" and path == "/live/userinfo":
                s = self.find("uid", arg("uid"))
                if s is None or s.get("status") != LIVE:
                    return {"code": 404, "message": "uid is not live"}
                return ok({k: s.get(k, "") for k in
                           ("url_rtmp", "url_m3u8", "thumbimg", "title", "liveid")})
            if method == "GET" and path == "/live/info":
                s = self.find("stream", arg("stream"))
                if s is None:
                    return {"code": 404, "message": "no such stream"}
                return ok({"status": s.get("status"), "url_rtmp": s.get("url_rtmp", "")})
            if method == "POST" and path == "/live/status":
                s = self.find("liveid", arg("liveid"))
                if s is None or not arg("status").isdigit():
                    return {"code": 404, "message": "no such live id"}
                s["status"] = int(arg("status"))
                return ok({"liveid": s["liveid"], "status": s["status"]})
        return {"code": 404, "message": "unknown request"}


def ok(data):
    return {"code": 200, "data": data}


def handler_for(cloud):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, method):
            url = urlparse(self.path)
            body = json.dumps(cloud.answer(method, url.path, parse_qs(url.query)),
                              ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            self.reply("GET")

        def do_POST(self):
            self.reply("POST")

        def log_message(self, fmt, *args):
            sys.stderr.write("livecloud: " + fmt % args + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("sessions", help="JSON file: a list of sessions")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    with open(args.sessions, encoding="utf-8") as f:
        cloud = Cloud(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(cloud))
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
