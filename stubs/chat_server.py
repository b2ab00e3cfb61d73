#!/usr/bin/env python3
"""Stand-in for the chat server, which can't be had here: a small working server for loopback with the one
call that the app's native side makes, POST /api/token/refresh.

    python3 stubs/chat_server.py PORT REFRESH_TOKEN...

It knows the refresh tokens given on its command line. A known one is used up and answered with a new pair:
an access token shaped as a JWT (HS256, signed with a key made at start) whose payload carries `exp`, some
minutes ahead, and a new refresh token. An unknown or used one gets 401.
"""
import base64, hashlib, hmac, json, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ACCESS_LIFETIME_S = 10 * 60
KEY = secrets.token_bytes(32)
refresh_tokens = set(sys.argv[2:])
lock = threading.Lock()


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def access_token(subject):
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    payload = b64url(json.dumps({"sub": subject, "exp": int(time.time()) + ACCESS_LIFETIME_S,
                                 "jti": secrets.token_hex(8)}).encode())
    signature = hmac.new(KEY, f"{header}.{payload}".encode(), hashlib.sha256).digest()
    return f"{header}.{payload}.{b64url(signature)}"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/token/refresh":
            return self.answer(404, {"error": "not found"})
        try:
            refresh = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))["refreshToken"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "refreshToken missing"})
        with lock:
            if refresh not in refresh_tokens:
                return self.answer(401, {"error": "invalid refresh token"})
            refresh_tokens.discard(refresh)
            new_refresh = secrets.token_urlsafe(24)
            refresh_tokens.add(new_refresh)
        self.answer(200, {"accessToken": access_token("user"), "refreshToken": new_refresh})

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
