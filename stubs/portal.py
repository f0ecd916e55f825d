#!/usr/bin/env python3
"""Stand-in for the user's Xtream-style IPTV portal, for local runs and tests.

Everything is computed from catalog.json and the request (standard library only):
  player_api.php   login (user_info/server_info, auth 0 for wrong credentials) and the
                   get_live_*/get_vod_*/get_series_*/get_short_epg actions
  xmltv.php        the programmes as XMLTV        get.php   the live channels as M3U
  /art/<kind>/<id>.png   a solid-colour PNG per channel, film or series
  /live/<user>/<pass>/<id>.m3u8   a sliding live HLS window of 2 s segments (segment.ts);
                   movie, series and /timeshift/<user>/<pass>/<minutes>/<start>/<id>.m3u8 an ended one
  <same paths>.ts  the bytes of segment.ts, Range honoured
Start: python3 stubs/portal.py --port 8090   (listens on 127.0.0.1 only)
"""
import argparse, base64, hashlib, json, os, re, struct, sys, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
SEG = 2  # segment.ts lasts 2 s
WINDOW = 5  # segments in a live playlist
CAT = {}
TS = b""


def png(w, h, rgb):
    row = b"\x00" + bytes(rgb) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def colour(name):
    return hashlib.md5(name.encode()).digest()[:3]


def schedule(ch, t0, t1):
    """(start, stop, title, desc) of the channel's looping programme cycle, covering [t0, t1)."""
    cycle = sum(p["min"] for p in ch["programmes"]) * 60
    t = t0 - t0 % cycle
    while t < t1:
        for p in ch["programmes"]:
            end = t + p["min"] * 60
            if end > t0 and t < t1:
                yield t, end, p["title"], p["desc"]
            t = end


def hhmm(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))


def find(kind, i):
    key = {"live": "channels", "movie": "films", "series": "series"}.get(kind)
    return next((x for x in CAT.get(key, []) if str(x["id"]) == str(i)), None)


class Portal(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, ctype, body, extra=()):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def js(self, obj):
        self.send(200, "application/json", json.dumps(obj, ensure_ascii=False))

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def authed(self, user, pw):
        a = CAT["account"]
        return user == a["username"] and pw == a["password"]

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        path = u.path
        ok = self.authed(q.get("username"), q.get("password"))
        if path == "/player_api.php":
            return self.js(self.api(q) if ok else {"user_info": {"auth": 0}})
        if path in ("/xmltv.php", "/get.php"):
            if not ok:
                return self.send(401, "text/plain", "bad credentials")
            return self.xmltv() if path == "/xmltv.php" else self.m3u(q)
        m = re.fullmatch(r"/art/(live|movie|series)/(\d+)\.png", path)
        if m:
            it = find(m[1], m[2])
            if not it:
                return self.send(404, "text/plain", "no such item")
            w, h = (128, 128) if m[1] == "live" else (120, 180)
            return self.send(200, "image/png", png(w, h, colour(it["name"])), [("Cache-Control", "max-age=86400")])
        m = re.fullmatch(r"/(live|movie|series|timeshift)/([^/]+)/([^/]+)/(?:(\d+)/([\d:-]+)/)?(\d+)(?:/(\d+))?\.(m3u8|ts)", path)
        if m:
            kind, user, pw, dur, start, sid, seq, ext = m.groups()
            if not self.authed(user, pw):
                return self.send(403, "text/plain", "bad credentials")
            # Episodes are numbered <series id><season:02><episode:02>.
            it = find("live" if kind == "timeshift" else kind, sid[:-4] if kind == "series" else sid)
            if not it:
                return self.send(404, "text/plain", "no such stream")
            if ext == "m3u8":
                return self.playlist(sid, kind, dur)
            return self.segment()
        self.send(404, "text/plain", "not found")

    def api(self, q):
        a, now = CAT["account"], int(time.time())
        act, cat = q.get("action", ""), q.get("category_id")
        pick = lambda xs: [x for x in xs if cat is None or str(x["category_id"]) == cat]
        cats = lambda xs: [{"category_id": str(c["id"]), "category_name": c["name"], "parent_id": 0} for c in xs]
        art = lambda kind, i: "%s/art/%s/%s.png" % (self.base(), kind, i)
        if act == "":
            host = self.base()[7:]
            return {"user_info": {"username": a["username"], "password": a["password"], "message": "", "auth": 1,
                                  "status": "Active", "exp_date": str(a["exp_date"]), "is_trial": "0",
                                  "active_cons": "0", "created_at": str(a["created_at"]),
                                  "max_connections": str(a["max_connections"]),
                                  "allowed_output_formats": ["m3u8", "ts"]},
                    "server_info": {"url": host.rsplit(":", 1)[0], "port": host.rsplit(":", 1)[-1], "https_port": "",
                                    "server_protocol": "http", "rtmp_port": "", "timezone": "UTC",
                                    "timestamp_now": now, "time_now": hhmm(now)}}
        if act == "get_live_categories":
            return cats(CAT["live_categories"])
        if act == "get_vod_categories":
            return cats(CAT["vod_categories"])
        if act == "get_series_categories":
            return cats(CAT["series_categories"])
        if act == "get_live_streams":
            return [{"num": n + 1, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                     "stream_icon": art("live", c["id"]), "epg_channel_id": c["epg_id"], "added": str(a["created_at"]),
                     "category_id": str(c["category_id"]), "tv_archive": int(c["archive_days"] > 0),
                     "tv_archive_duration": c["archive_days"]} for n, c in enumerate(pick(CAT["channels"]))]
        if act == "get_vod_streams":
            return [{"num": n + 1, "name": f["name"], "stream_type": "movie", "stream_id": f["id"],
                     "stream_icon": art("movie", f["id"]), "rating": str(f["rating"]), "added": str(a["created_at"]),
                     "category_id": str(f["category_id"]), "container_extension": "ts"}
                    for n, f in enumerate(pick(CAT["films"]))]
        if act == "get_series":
            return [{"num": n + 1, "name": s["name"], "series_id": s["id"], "cover": art("series", s["id"]),
                     "plot": s["plot"], "genre": s["genre"], "releaseDate": "%d-01-01" % s["year"],
                     "rating": str(s["rating"]), "category_id": str(s["category_id"])}
                    for n, s in enumerate(pick(CAT["series"]))]
        if act == "get_vod_info":
            f = find("movie", q.get("vod_id"))
            if not f:
                return {"info": [], "movie_data": []}
            return {"info": {"name": f["name"], "plot": f["plot"], "genre": f["genre"], "rating": str(f["rating"]),
                             "releasedate": "%d-01-01" % f["year"], "duration_secs": f["minutes"] * 60,
                             "duration": "%02d:%02d:00" % divmod(f["minutes"], 60),
                             "movie_image": art("movie", f["id"]), "cover_big": art("movie", f["id"])},
                    "movie_data": {"stream_id": f["id"], "name": f["name"], "added": str(a["created_at"]),
                                   "category_id": str(f["category_id"]), "container_extension": "ts"}}
        if act == "get_series_info":
            s = find("series", q.get("series_id"))
            if not s:
                return {"seasons": [], "info": [], "episodes": []}
            eps = {str(n): [{"id": "%d%02d%02d" % (s["id"], n, e), "episode_num": e, "title": t, "season": n,
                             "container_extension": "ts", "info": {"duration_secs": 2700, "plot": t}}
                            for e, t in enumerate(season, 1)] for n, season in enumerate(s["seasons"], 1)}
            return {"seasons": [{"season_number": n, "name": "Saison %d" % n, "episode_count": len(v),
                                 "cover": art("series", s["id"])} for n, v in ((int(k), v) for k, v in eps.items())],
                    "info": {"name": s["name"], "cover": art("series", s["id"]), "plot": s["plot"], "genre": s["genre"],
                             "rating": str(s["rating"]), "releaseDate": "%d-01-01" % s["year"],
                             "category_id": str(s["category_id"])},
                    "episodes": eps}
        if act == "get_short_epg":
            c = find("live", q.get("stream_id"))
            if not c:
                return {"epg_listings": []}
            b64 = lambda s: base64.b64encode(s.encode()).decode()
            limit = int(q.get("limit") or 4)
            out = []
            for st, en, title, desc in schedule(c, now, now + 86400):
                if len(out) == limit:
                    break
                out.append({"id": str(st), "epg_id": c["epg_id"], "title": b64(title), "lang": "fr",
                            "start": hhmm(st), "end": hhmm(en), "description": b64(desc),
                            "channel_id": c["epg_id"], "start_timestamp": str(st), "stop_timestamp": str(en)})
            return {"epg_listings": out}
        return []

    def xmltv(self):
        now = int(time.time())
        t = lambda x: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(x))
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stub portal">']
        for c in CAT["channels"]:
            out.append('<channel id=%s><display-name>%s</display-name><icon src=%s/></channel>'
                       % (quoteattr(c["epg_id"]), escape(c["name"]), quoteattr("%s/art/live/%d.png" % (self.base(), c["id"]))))
        for c in CAT["channels"]:
            for st, en, title, desc in schedule(c, now - max(c["archive_days"], 1) * 86400, now + 86400):
                out.append('<programme start="%s" stop="%s" channel=%s><title lang="fr">%s</title><desc lang="fr">%s</desc></programme>'
                           % (t(st), t(en), quoteattr(c["epg_id"]), escape(title), escape(desc)))
        out.append("</tv>")
        self.send(200, "application/xml; charset=utf-8", "\n".join(out))

    def m3u(self, q):
        a, ext = CAT["account"], "ts" if q.get("output") == "ts" else "m3u8"
        groups = {c["id"]: c["name"] for c in CAT["live_categories"]}
        out = ['#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (self.base(), a["username"], a["password"])]
        for c in CAT["channels"]:
            catchup = ' catchup="xc" catchup-days="%d"' % c["archive_days"] if c["archive_days"] else ""
            out.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s/art/live/%d.png" group-title="%s"%s,%s'
                       % (c["epg_id"], c["name"], self.base(), c["id"], groups.get(c["category_id"], ""), catchup, c["name"]))
            out.append("%s/live/%s/%s/%d.%s" % (self.base(), a["username"], a["password"], c["id"], ext))
        self.send(200, "audio/x-mpegurl; charset=utf-8", "\n".join(out) + "\n")

    def playlist(self, sid, kind, dur):
        """Live: the last WINDOW segments of a clock-driven sequence. Timeshift: dur minutes, ended."""
        live = kind == "live"
        first = int(time.time()) // SEG - WINDOW if live else 0
        count = WINDOW if live else int(dur or 1) * 60 // SEG
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG,
                 "#EXT-X-MEDIA-SEQUENCE:%d" % first, "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % first]
        if not live:
            lines.append("#EXT-X-PLAYLIST-TYPE:VOD")
        for n in range(first, first + count):
            # Every segment is the same file, so its timestamps restart each time.
            lines += ["#EXT-X-DISCONTINUITY", "#EXTINF:%d.0," % SEG, "%s/%d.ts" % (sid, n)]
        if not live:
            lines.append("#EXT-X-ENDLIST")
        self.send(200, "application/vnd.apple.mpegurl", "\n".join(lines) + "\n", [("Cache-Control", "no-cache")])

    def segment(self):
        size, rng = len(TS), self.headers.get("Range")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng or "")
        if not m:
            return self.send(200, "video/mp2t", TS, [("Accept-Ranges", "bytes")])
        a, b = m.groups()
        start, end = (max(size - int(b or 0), 0), size - 1) if a == "" else (int(a), min(int(b or size - 1), size - 1))
        if a == b == "" or start < 0 or start > end:
            return self.send(416, "text/plain", "", [("Content-Range", "bytes */%d" % size)])
        self.send(206, "video/mp2t", TS[start:end + 1],
                  [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))])

    def log_message(self, fmt, *args):
        sys.stderr.write("portal: %s\n" % (fmt % args))


def main():
    global CAT, TS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8090)
    ap.add_argument("--catalog", default=os.path.join(HERE, "catalog.json"))
    args = ap.parse_args()
    with open(args.catalog, encoding="utf-8") as f:
        CAT = json.load(f)
    with open(os.path.join(HERE, "segment.ts"), "rb") as f:
        TS = f.read()
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Portal)
    print("portal on http://127.0.0.1:%d (user %s)" % (args.port, CAT["account"]["username"]), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
