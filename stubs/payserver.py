#!/usr/bin/env python3
"""STAND-IN for the outside pay-info / billing server. NOT the real server.

For local runs and tests only. It computes the pay details from each request's own
arguments and always answers a purchase UNPAID.

Usage: python3 stubs/payserver.py [port]   (default 8765)
Then run the game with -Dpayserver=http://127.0.0.1:<port>
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

def pay_info(q):
    """The six PayInfo values computed from game, channel, version, service and type."""
    game, channel, version, service, kind = (q[k] for k in ("game", "channel", "version", "service", "type"))
    fee = int(version) * 2
    info = {"phoneNumber": "106" + game + channel,
            "feeScale": fee,
            "levelScaleBase": max(1, int(kind) // 2),
            "feeA": fee,
            "feeB": fee * 100}
    if int(kind) % 2 == 0:  # only even request types carry a content code
        info["contentCode"] = service + version + game + kind
    return info


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if url.path == "/payinfo":
                answer = pay_info(q)
            elif url.path == "/buy":
                answer = {"paid": 0}
            else:
                return self.reply(404, {"error": "unknown path"}, q)
        except (KeyError, ValueError) as e:
            return self.reply(400, {"error": "bad request: %s" % e}, q)
        self.reply(200, answer, q)

    def reply(self, code, answer, q):
        body = "".join("%s=%s\n" % kv for kv in answer.items()).encode("utf-8")
        print("%s %s %s -> %d %s" % (self.command, urlparse(self.path).path, q, code, answer), flush=True)
        self.send_response(code)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("pay-info stand-in on 127.0.0.1:%d (purchases unpaid)" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
