#!/usr/bin/env python3
# Stand-in for the IPTV provider (M3U, player_api, XMLTV, media) used for trying and
# testing the player; not the real service. Stdlib only, binds 127.0.0.1.
# EPG times are UTC: the "YYYY-MM-DD HH:MM:SS" strings are the server's local time, taken as UTC.
# media/clip.mp4 (2 audio tracks eng/fre + eng mov_text subtitle) and media/clip.ts were made with:
#   ffmpeg -f lavfi -i testsrc=size=320x180:rate=15 -f lavfi -i sine=frequency=440:sample_rate=22050
#     -f lavfi -i sine=frequency=660:sample_rate=22050 -i subs.srt -t 60 -map 0:v -map 1:a -map 2:a
#     -map 3:s -c:v libx264 -preset veryslow -crf 35 -g 30 -pix_fmt yuv420p -c:a aac -b:a 12k -ac 1
#     -c:s mov_text -metadata:s:a:0 language=eng -metadata:s:a:1 language=fre
#     -metadata:s:s:0 language=eng -movflags +faststart clip.mp4
#   ffmpeg -i clip.mp4 -map 0:v -map 0:a -c copy -bsf:v h264_mp4toannexb -pat_period 2 -f mpegts clip.ts
import argparse, base64, hashlib, json, os, re, struct, time, zlib
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
CLIP_SECS = 60  # duration of both clips
BROKEN = 199    # live id that always answers 404
STARTED = int(time.time())
TYPES = {"ts": "video/mp2t", "m3u8": "application/vnd.apple.mpegurl", "mp4": "video/mp4", "mkv": "video/x-matroska"}
CAT = {}


def load(path):
    c = json.load(open(path, encoding="utf-8"))
    c["live_by"] = {x["id"]: x for x in c["live"]}
    c["movie_by"] = {x["id"]: x for x in c["movies"]}
    c["series_by"] = {x["id"]: x for x in c["series"]}
    c["episodes"] = {e[0]: (s, int(n), i + 1) for s in c["series"]
                     for n, eps in s["seasons"].items() for i, e in enumerate(eps)}
    c["catname"] = {x["id"]: x["name"] for k in ("live", "vod", "series") for x in c[k + "_categories"]}
    return c


def expiry(acc):
    if acc.get("exp_days") is not None:
        return STARTED + int(acc["exp_days"]) * 86400
    v = acc.get("exp_date")
    return int(v) if v not in (None, "", "0", 0) else None


def fmt(ts, f="%Y-%m-%d %H:%M:%S"):
    return time.strftime(f, time.gmtime(ts))


def programmes(ch, t0, t1):
    """Hour-long programmes aligned to the hour covering [t0, t1): (start, stop, title, desc)."""
    titles, out, s = ch.get("titles") or [], [], t0 // 3600 * 3600
    while s < t1:
        hh, desc = fmt(s, "%H:%M"), None
        title = "%s at %s" % (ch["name"], hh)
        if titles:
            title = titles[(s // 3600) % len(titles)]
            if not isinstance(title, str):
                title, desc = title
        desc = desc or "%s on %s from %s to %s UTC." % (title.strip(), ch["name"], hh, fmt(s + 3600, "%H:%M"))
        out.append((s, s + 3600, title, desc))
        s += 3600
    return out


@lru_cache(maxsize=256)
def png(name):  # 64x64 solid colour, colour taken from the name
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    row = b"\x00" + hashlib.md5(name.encode()).digest()[:3] * 64
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 64, 9)) + chunk(b"IEND", b""))


@lru_cache(maxsize=2)
def clip(ext):
    with open(os.path.join(HERE, "media", "clip." + ext), "rb") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self, head=False):
        self.head = head
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.host = "http://" + self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        try:
            route = {"/get.php": self.m3u, "/player_api.php": self.api, "/xmltv.php": self.xmltv}.get(url.path)
            if route:
                return route(q, q.get("username", ""), q.get("password", ""))
            m = re.fullmatch(r"/logo/([^/]+)\.png", url.path)
            if m:
                return self.send(200, png(m.group(1)), "image/png")
            m = re.fullmatch(r"/(live|movie|series|timeshift)/([^/]+)/([^/]+)/(?:(\d+)/([\d-]+:[\d-]+)/)?(\d+)\.(\w+)",
                             url.path)
            if m:
                return self.stream(*m.groups())
            self.send(404)
        except FileNotFoundError:
            self.send(503, "test clip missing (see the ffmpeg lines atop stubs/iptv.py)\n")

    def do_HEAD(self):
        self.do_GET(True)

    def send(self, code, body=b"", ctype="text/plain", extra=()):
        body = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        try:
            self.head or self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def json(self, obj, code=200):
        self.send(code, json.dumps(obj), "application/json; charset=utf-8")

    def media(self, data, ctype):
        size, ar = len(data), ("Accept-Ranges", "bytes")
        m = re.fullmatch(r"\s*bytes=(\d*)-(\d*)\s*", self.headers.get("Range") or "")
        if not m or m.groups() == ("", ""):
            return self.send(200, data, ctype, [ar])
        a, b = m.groups()
        a, b = (max(0, size - int(b)), size - 1) if a == "" else (int(a), min(int(b or size - 1), size - 1))
        if a >= size or a > b:
            return self.send(416, b"", ctype, [("Content-Range", "bytes */%d" % size), ar])
        self.send(206, data[a:b + 1], ctype, [("Content-Range", "bytes %d-%d/%d" % (a, b, size)), ar])

    def account(self, u, p):
        return next((a for a in CAT["accounts"] if a["username"] == u and a["password"] == p), None)

    def icon(self, key):
        return "%s/logo/%s.png" % (self.host, key)

    def m3u(self, q, u, p):
        if not self.account(u, p):
            return self.send(401)
        h, cred, out = self.host, "%s/%s" % (quote(u, safe=""), quote(p, safe="")), []
        out.append('#EXTM3U url-tvg="%s/xmltv.php?username=%s&password=%s"' % (h, quote(u), quote(p)))
        add = lambda tid, name, logo, cat, path: out.extend([
            '#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s'
            % (tid or "", name, self.icon(logo), CAT["catname"][cat], name), "%s/%s" % (h, path.replace("/", "/%s/" % cred, 1))])
        for c in CAT["live"]:
            add(c.get("epg"), c["name"], c["id"], c["cat"], "live/%d.ts" % c["id"])
        for m in CAT["movies"]:
            add("", m["name"], "m%d" % m["id"], m["cat"], "movie/%d.mp4" % m["id"])
        for eid, (s, n, k) in CAT["episodes"].items():
            add("", "%s S%02dE%02d" % (s["name"], n, k), "s%d" % s["id"], s["cat"], "series/%d.mp4" % eid)
        self.send(200, "\n".join(out) + "\n", "audio/x-mpegurl; charset=utf-8")

    def xmltv(self, q, u, p):
        if not self.account(u, p):
            return self.send(401)
        now, orphan = int(time.time()), CAT["orphan_epg"]
        chans = [c for c in CAT["live"] if c.get("epg")] + [dict(orphan, epg=orphan["id"])]
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="iptv-stand-in">']
        out += ['<channel id=%s><display-name>%s</display-name><icon src=%s/></channel>'
                % (quoteattr(c["epg"]), escape(c["name"]), quoteattr(self.icon(c["id"]))) for c in chans]
        t = lambda s: fmt(s, "%Y%m%d%H%M%S +0000")
        out += ['<programme start="%s" stop="%s" channel=%s><title>%s</title><desc>%s</desc></programme>'
                % (t(s), t(e), quoteattr(c["epg"]), escape(ti), escape(d))
                for c in chans for s, e, ti, d in programmes(c, now - 6 * 3600, now + 36 * 3600)]
        self.send(200, "\n".join(out + ["</tv>"]) + "\n", "application/xml; charset=utf-8")

    def api(self, q, u, p):
        acc = self.account(u, p)
        if not acc:
            return self.json({"user_info": {"auth": 0}}, 401)
        act, now, exp = q.get("action"), int(time.time()), expiry(acc)
        filt = lambda items: enumerate(x for x in items if q.get("category_id", x["cat"]) == x["cat"])
        if act is None:
            return self.json({"user_info": {
                "username": u, "password": p, "message": "", "auth": 1,
                "status": "Expired" if exp and exp < now else "Active", "exp_date": str(exp) if exp else None,
                "is_trial": "0", "active_cons": "0", "created_at": str(STARTED - 8640000), "max_connections": "1",
                "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": {"url": "127.0.0.1", "port": str(self.server.server_port), "server_protocol": "http",
                                "timezone": "UTC", "timestamp_now": now, "time_now": fmt(now)}})
        if act in ("get_live_categories", "get_vod_categories", "get_series_categories"):
            return self.json([{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                              for c in CAT[act[4:-11] + "_categories"]])
        if act == "get_live_streams":
            return self.json([{"num": i + 1, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
                               "stream_icon": self.icon(c["id"]), "epg_channel_id": c.get("epg"), "added": str(STARTED),
                               "category_id": c["cat"], "tv_archive": 1 if c.get("archive_days") else 0,
                               "tv_archive_duration": str(c.get("archive_days")) if c.get("archive_days") else 0}
                              for i, c in filt(CAT["live"])])
        if act == "get_vod_streams":
            return self.json([{"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
                               "stream_icon": self.icon("m%d" % m["id"]), "rating": m["rating"], "category_id": m["cat"],
                               "container_extension": "mp4", "added": str(STARTED)} for i, m in filt(CAT["movies"])])
        if act == "get_series":
            return self.json([dict(self.sinfo(s), num=i + 1, series_id=s["id"], category_id=s["cat"])
                              for i, s in filt(CAT["series"])])
        record = lambda key, by: CAT[by].get(int(q[key])) if q.get(key, "").isdigit() else None
        dur = {"duration": fmt(CLIP_SECS, "%H:%M:%S"), "duration_secs": CLIP_SECS}
        if act == "get_vod_info":
            m = record("vod_id", "movie_by")
            if not m:
                return self.json({"info": [], "movie_data": []})
            return self.json({"info": dict(dur, name=m["name"], plot=m["plot"], director=m["director"], cast=m["cast"],
                                           releasedate=m["released"], rating=m["rating"], genre=m["genre"],
                                           movie_image=self.icon("m%d" % m["id"])),
                              "movie_data": {"stream_id": m["id"], "name": m["name"], "category_id": m["cat"],
                                             "container_extension": "mp4", "added": str(STARTED)}})
        if act == "get_series_info":
            s = record("series_id", "series_by")
            if not s:
                return self.json({"info": [], "seasons": [], "episodes": []})
            eps = {n: [{"id": str(e[0]), "episode_num": k + 1, "title": e[1], "container_extension": "mp4",
                        "season": int(n), "added": str(STARTED),
                        "info": dict(dur, plot="%s, season %s episode %d." % (s["name"], n, k + 1),
                                     movie_image=self.icon("e%d" % e[0]), rating="7")}
                       for k, e in enumerate(lst)] for n, lst in s["seasons"].items()}
            return self.json({"info": self.sinfo(s), "episodes": eps,
                              "seasons": [{"season_number": int(n), "name": "Season " + n, "episode_count": len(l),
                                           "cover": self.icon("s%d" % s["id"])} for n, l in s["seasons"].items()]})
        if act == "get_simple_data_table":
            c = record("stream_id", "live_by") or {}
            if not c.get("archive_days"):
                return self.json({"epg_listings": []})
            b64 = lambda s: base64.b64encode(s.encode("utf-8")).decode()
            return self.json({"epg_listings": [
                {"id": "%d%d" % (c["id"], s // 3600), "epg_id": "1", "title": b64(t), "description": b64(d),
                 "lang": "en", "start": fmt(s), "end": fmt(e), "start_timestamp": str(s), "stop_timestamp": str(e),
                 "channel_id": c.get("epg") or "", "has_archive": int(e <= now), "now_playing": int(s <= now < e)}
                for s, e, t, d in programmes(c, now - c["archive_days"] * 86400, now + 4 * 3600)]})
        self.json({"error": "unknown action"}, 400)

    def sinfo(self, s):
        return {"name": s["name"], "cover": self.icon("s%d" % s["id"]), "plot": s["plot"], "cast": s["cast"],
                "director": s["director"], "genre": s["genre"], "releaseDate": s["released"], "rating": s["rating"]}

    def stream(self, kind, u, p, dur, start, sid, ext):
        acc = self.account(u, p)
        exp = expiry(acc) if acc else None
        if not acc or exp and exp < time.time():  # an expired login is refused as a wrong one
            return self.send(401)
        sid, live = int(sid), kind in ("live", "timeshift")
        c = CAT["live_by"].get(sid) if live else (CAT["movie_by"] if kind == "movie" else CAT["episodes"]).get(sid)
        ok = c and (kind == "timeshift") == bool(dur) and ext in (("ts", "m3u8") if live else TYPES)
        if not ok or (live and sid == BROKEN) or (kind == "timeshift" and not c.get("archive_days")):
            return self.send(404)
        if ext == "m3u8":
            seg = "%s%sts" % (self.host, urlsplit(self.path).path[:-4])
            return self.send(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n"
                             "#EXTINF:%d.000,\n%s\n#EXT-X-ENDLIST\n" % (CLIP_SECS, CLIP_SECS, seg), TYPES["m3u8"])
        self.media(clip("ts" if live else "mp4"), TYPES["ts" if live else ext])


def main():
    global CAT
    ap = argparse.ArgumentParser(description="IPTV provider stand-in (testing only)")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--catalogue", default=os.path.join(HERE, "catalogue.json"))
    a = ap.parse_args()
    CAT = load(a.catalogue)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("iptv stand-in on http://127.0.0.1:%d" % srv.server_port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
