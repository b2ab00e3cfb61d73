#!/usr/bin/env python3
"""Stand-in for the ntfy push server, which can't be had here: a small working server for loopback.

    python3 stubs/ntfy_server.py PORT TOKEN

GET /{topic}/sse streams the topic's messages as server-sent events to a subscriber whose
`Authorization: Bearer` token is the one given at start (no token: 401, another one: 403).
POST /{topic} publishes: the body is the message and an optional Title header its title; it is fanned out to
the topic's subscribers as a `message` event whose data line is the message as JSON.
"""
import json, queue, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEEPALIVE_S = 25
subscribers = {}  # topic -> set of queues
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if len(parts) != 2 or parts[1] != "sse":
            return self.answer(404, {"error": "not found"})
        auth = self.headers.get("Authorization")
        if auth != f"Bearer {sys.argv[2]}":
            return self.answer(403 if auth else 401, {"error": "unauthorized"})
        topic, inbox = parts[0], queue.Queue()
        with lock:
            subscribers.setdefault(topic, set()).add(inbox)
        try:
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            self.event({"event": "open", "topic": topic})
            while True:
                try:
                    self.event(inbox.get(timeout=KEEPALIVE_S))
                except queue.Empty:
                    self.event({"event": "keepalive", "topic": topic})
        except OSError:
            pass  # the subscriber went away
        finally:
            with lock:
                subscribers[topic].discard(inbox)

    def do_POST(self):
        topic = self.path.strip("/")
        if not topic or "/" in topic:
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        message = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message", "topic": topic,
                   "message": body}
        if self.headers.get("Title"):
            message["title"] = self.headers["Title"]
        with lock:
            for inbox in subscribers.get(topic, ()):
                inbox.put(message)
        self.answer(200, message)

    def event(self, data):
        self.wfile.write(f"event: {data['event']}\ndata: {json.dumps(data)}\n\n".encode())
        self.wfile.flush()

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    server.serve_forever()
