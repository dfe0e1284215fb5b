#!/usr/bin/env python3
"""Stand-in for the ad server (an ad service, not rebuilt): serves ads from a JSON file.

    python3 stubs/ad_server.py ADS_JSON [PORT]

ADS_JSON holds {"<format>": [ad, ...], ...} with the formats the SDK asks for (banner, native,
interstitial, app_open). GET <base>/ads?format=F&num_ads=N answers {"code": 0, "ad": [...]} with at
most N ads of format F, in the shape the SDK parses; none gives the no-fill answer, an empty "ad".
GET <base>/logAdEvent prints its query and answers {}. Any other GET serves the file of that name
from ADS_JSON's folder (creatives). "{base}" in ADS_JSON stands for http://<host>/<base>.
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ads_file = sys.argv[1]
port = int(sys.argv[2]) if len(sys.argv) > 2 else 8089
folder = os.path.dirname(os.path.abspath(ads_file))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        base = "http://%s%s" % (self.headers["Host"], os.path.dirname(url.path))
        name = os.path.basename(url.path)
        if name == "ads":
            query = parse_qs(url.query)
            with open(ads_file) as f:
                ads = json.loads(f.read().replace("{base}", base))
            matching = ads.get(query.get("format", [""])[0], [])
            count = int(query.get("num_ads", ["1"])[0])
            self.send(json.dumps({"code": 0, "ad": matching[:count]}).encode(), "application/json")
        elif name == "logAdEvent":
            sys.stdout.write("logAdEvent " + url.query + "\n")
            sys.stdout.flush()
            self.send(b"{}", "application/json")
        elif os.path.isfile(os.path.join(folder, name)):
            with open(os.path.join(folder, name), "rb") as f:
                self.send(f.read(), "application/octet-stream")
        else:
            self.send_error(404)

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    print("ad server stand-in on http://127.0.0.1:%d/api" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
