"""Stand-in for the scraped sites (VidSrc, LookMovie, MoviesOnline, FMovies) and the file hosts they link (DoodStream, StreamSB, StreamTape).

Pages are made from the TMDB stand-in's catalogue for the titles each site holds (data/sites/holdings.json); any other
path or title falls through to the server's 404."""
import html, json, os, re
from server import DATA, Reply
from streams import streams

VIDSRC = ["vidsrc.to", "vidsrc.me", "vidsrc.xyz", "vidsrc.cc", "vidsrc.net", "vidsrc.stream"]
LOOKMOVIE = ["lookmovie2.to", "lookmovie.ag", "lookmovie.studio"]
DOOD = ["doodstream.com", "doodstream.co", "d0o0d.com", "dood.cx", "dood.la", "dood.pm", "dood.sh", "dood.so",
        "dood.stream", "dood.to", "dood.watch", "dood.ws", "dood.yt", "doods.pro", "dooood.com", "ds2play.com", "ds2video.com"]
STREAMSB = ["sbplay.org", "sbplay1.org", "sbplay2.org", "sbplay3.org", "streamsb.net", "sbembed.com", "sbembed1.com",
            "sbembed2.com", "sbvideo.net", "sbfast.com", "sbfull.com", "sbthe.com", "vidmoly.to", "vidmoly.me", "watchsb.com",
            "tubesb.com"]
STREAMTAPE = ["streamtape.com", "streamtape.co", "streamtape.net", "streamtape.to", "streamta.pe", "tapecontent.net"]


def load(*parts):
    with open(os.path.join(DATA, *parts), encoding="utf-8") as f:
        return json.load(f)


def catalogue():
    """Every title: kind, id, title, year, slug and (shows) episodes per season."""
    titles = [{"kind": "movie", "id": m["id"], "title": m["title"], "year": m["release_date"][:4]}
              for m in load("tmdb", "movies.json")]
    titles += [{"kind": "tv", "id": s["id"], "title": s["name"], "year": s["first_air_date"][:4],
                "seasons": [len(season["episodes"]) for season in s["seasons"]]} for s in load("tmdb", "shows.json")]
    for t in titles:
        t["slug"] = re.sub(r"\s+", "-", re.sub(r"[^a-z0-9\s]", "", t["title"].lower()).strip())
    return titles


def held(site, kind=None):
    holdings = load("sites", "holdings.json")[site]
    return [t for t in catalogue() if (kind is None or t["kind"] == kind) and t["id"] in holdings[t["kind"]]]


def has_episode(show, season, episode):
    return 1 <= season <= len(show["seasons"]) and 1 <= episode <= show["seasons"][season - 1]


def video_id(title, season=None, episode=None):
    return f"m{title['id']}" if title["kind"] == "movie" else f"t{title['id']}s{season}e{episode}"


def from_video_id(vid, titles):
    """The title a video id names, if that title (and episode) exists."""
    m = re.fullmatch(r"m(\d+)|t(\d+)s(\d+)e(\d+)", vid)
    if m and m.group(1):
        return next((t for t in titles if t["kind"] == "movie" and t["id"] == int(m.group(1))), None)
    if m:
        show = next((t for t in titles if t["kind"] == "tv" and t["id"] == int(m.group(2))), None)
        return show if show and has_episode(show, int(m.group(3)), int(m.group(4))) else None
    return None


def stream(site, vid, name):
    return f"https://streams.example/{site}/{vid}/{name}"


def words(text):
    return set(re.findall(r"[a-z0-9]+", text.lower()))


def search(site, text, kind=None):
    """Held titles whose every word is in the query (the query may add a year, an episode tag, ...)."""
    asked = words(text)
    return [t for t in held(site, kind) if words(t["title"]) <= asked] if asked else []


def page(title, body):
    raise Reply(200, f"<!DOCTYPE html>\n<html>\n<head><title>{html.escape(title)}</title></head>\n<body>\n{body}\n</body>\n"
                     f"</html>\n".encode(), "text/html; charset=utf-8")


def asked(query, key):
    return query.get(key, [""])[0]


def vidsrc(req, path, query, form):
    """Embed pages list the title's servers (data-hash); the ajax call gives a server's files or its host link."""
    m = re.fullmatch(r"/embed/movie/(\d+)", path)
    t = m and next((t for t in held("vidsrc", "movie") if t["id"] == int(m.group(1))), None)
    vid = t and video_id(t)
    m = re.fullmatch(r"/embed/tv/(\d+)/(\d+)/(\d+)", path)
    if m:
        t = next((t for t in held("vidsrc", "tv") if t["id"] == int(m.group(1))), None)
        vid = t and has_episode(t, int(m.group(2)), int(m.group(3))) and video_id(t, int(m.group(2)), int(m.group(3)))
    if vid:
        page(t["title"], f'<ul class="servers">\n<li class="server" data-hash="{vid}-vidplay"><span>Vidplay</span></li>\n'
                         f'<li class="server" data-hash="{vid}-doodstream"><span>DoodStream</span></li>\n</ul>')
    if path == "/search":
        found = search("vidsrc", asked(query, "q"))
        page("Search", "\n".join(f'<div class="result"><a href="/embed/movie/{t["id"]}">{html.escape(t["title"])} '
                                 f'({t["year"]})</a></div>' if t["kind"] == "movie" else
                                 f'<div class="result"><a href="/tv/{t["id"]}">{html.escape(t["title"])}</a></div>'
                                 for t in found) or "<p>No results</p>")
    m = re.fullmatch(r"/ajax/embed/episode/(\w+)-(vidplay|doodstream)/sources", path)
    if m and from_video_id(m.group(1), held("vidsrc")):
        vid = m.group(1)
        if m.group(2) == "vidplay":
            raise Reply(200, {"status": 200, "result": {"sources": [
                {"file": stream("vidsrc", vid, "1080.m3u8"), "label": "1080p"},
                {"file": stream("vidsrc", vid, "720.m3u8"), "label": "720p"}]}})
        raise Reply(200, {"status": 200, "result": {"url": f"https://dood.to/e/{vid}"}})


def player_page(t, vid, body):
    page(t["title"], body.format(vid=vid))


def find_page(site, kind, path, pattern):
    """The held title (and video id) a page path names by its slug."""
    m = re.fullmatch(pattern, path)
    if not m:
        return None, None
    for t in held(site, kind):
        if kind == "movie" and m.group(1) == f'{t["slug"]}-{t["year"]}':
            return t, video_id(t)
        if kind == "tv" and m.group(1) == t["slug"]:
            if m.lastindex == 1:
                return t, video_id(t, 1, 1)
            season, episode = int(m.group(2)), int(m.group(3))
            return (t, video_id(t, season, episode)) if has_episode(t, season, episode) else (None, None)
    return None, None


def lookmovie(req, path, query, form):
    """Search pages (the site's links and the results on one line), title pages (a StreamTape player and a download
    link) and a show's episode list."""
    body = ('<iframe src="https://streamtape.com/e/{vid}" allowfullscreen></iframe>\n'
            '<a class="download" href="' + stream("lookmovie", "{vid}", "720.mp4") + '">Download</a>')
    nav = '<a href="/movies">Movies</a> <a href="/shows">Shows</a> '
    if path == "/movies/search/":
        page("Movies", nav + (" ".join(f'<a href="/movies/view/{t["slug"]}-{t["year"]}">{html.escape(t["title"])}</a> ({t["year"]})'
                                       for t in search("lookmovie", asked(query, "q"), "movie")) or "<p>Nothing found</p>"))
    if path == "/shows/search/":
        page("Shows", nav + (" ".join(f'<a href="/shows/view/{t["slug"]}">{html.escape(t["title"])}</a>'
                                      for t in search("lookmovie", asked(query, "q"), "tv")) or "<p>Nothing found</p>"))
    t, vid = find_page("lookmovie", "movie", path, r"/movies/view/([a-z0-9-]+)")
    if t:
        player_page(t, vid, body)
    t, vid = find_page("lookmovie", "tv", path, r"/shows/view/([a-z0-9-]+)/s(\d+)e(\d+)")
    if t:
        player_page(t, vid, body)
    t, vid = find_page("lookmovie", "tv", path, r"/shows/view/([a-z0-9-]+)")
    if t:
        page(t["title"], "\n".join(f'<a href="/shows/view/{t["slug"]}/s{s:02d}e{e:02d}">Season {s} Episode {e}</a>'
                                   for s, count in enumerate(t["seasons"], 1) for e in range(1, count + 1)))


def moviesonline(req, path, query, form):
    """Search results (poster links with a heading), title pages with a StreamSB player and the player's file; a
    show's page plays its first episode."""
    body = ('<iframe src="https://sbplay.org/e/{vid}" frameborder="0"></iframe>\n'
            '<script>var config = {{"file": "' + stream("moviesonline", "{vid}", "720.m3u8") + '"}};</script>')
    if path == "/search":
        page("Search", "\n".join(
            f'<a href="https://moviesonline.fm/{"movie" if t["kind"] == "movie" else "tv-show"}/{t["slug"]}'
            f'{"-" + t["year"] if t["kind"] == "movie" else ""}" class="poster">\n<h3>{html.escape(t["title"])}</h3>\n</a>'
            for t in search("moviesonline", asked(query, "q"))) or "<p>No results</p>")
    for kind, pattern in (("movie", r"/movie/([a-z0-9-]+)"), ("tv", r"/tv-show/([a-z0-9-]+)")):
        t, vid = find_page("moviesonline", kind, path, pattern)
        if t:
            player_page(t, vid, body)


def fmovies(req, path, query, form):
    """Search results link /movie/{slug}-{year} and /tv/{slug}; title and episode pages hold a DoodStream player and
    the file the page's script plays, written protocol-relative."""
    body = ('<iframe src="https://doodstream.com/e/{vid}" allowfullscreen></iframe>\n'
            '<script>var sources = [{{file: "' + stream("fmovies", "{vid}", "1080.m3u8").removeprefix("https:") + '"}}];</script>')
    if path == "/search":
        page("Search", "\n".join(
            f'<div class="film"><a href="/{t["kind"]}/{t["slug"]}{"-" + t["year"] if t["kind"] == "movie" else ""}">'
            f'{html.escape(t["title"])}</a></div>' for t in search("fmovies", asked(query, "keyword"))) or "<p>No results</p>")
    for kind, pattern in (("movie", r"/movie/([a-z0-9-]+)"), ("tv", r"/tv/([a-z0-9-]+)/season-(\d+)/episode-(\d+)")):
        t, vid = find_page("fmovies", kind, path, pattern)
        if t:
            player_page(t, vid, body)


def host_page(path, patterns, body):
    """A file host's embed page for a video id that names a catalogue title."""
    for pattern in patterns:
        m = re.fullmatch(pattern, path)
        t = m and from_video_id(m.group(1), catalogue())
        if t:
            page(t["title"], body.format(vid=m.group(1)))


def dood(req, path, query, form):
    host_page(path, [r"/e/(\w+)"], '<div id="player"></div>\n<script>player.setup({{ file: "' +
              stream("dood", "{vid}", "720.mp4") + '" }});</script>')


def streamsb(req, path, query, form):
    host_page(path, [r"/e/(\w+)", r"/embed-(\w+)\.html"], '<div id="vplayer"></div>\n<script>jwplayer("vplayer").setup'
              '({{sources: [{{file: "' + stream("streamsb", "{vid}", "master.m3u8") + '", label: "HD"}}]}});</script>')


def vidmoly(req, path, query, form):
    """StreamSB's vidmoly mirrors serve the stream themselves; the embed page names it by a root-relative path."""
    if path.startswith("/streamsb/"):
        streams(req, path, query, form)
    host_page(path, [r"/e/(\w+)"], '<div id="vplayer"></div>\n<script>jwplayer("vplayer").setup'
              '({{sources: [{{file: "/streamsb/{vid}/master.m3u8", label: "HD"}}]}});</script>')


def streamtape(req, path, query, form):
    host_page(path, [r"/e/(\w+)", r"/v/(\w+)(?:/.*)?"], '<video id="mainvideo" src="' +
              stream("streamtape", "{vid}", "720.mp4") + '" controls></video>')


HOSTS = {**{h: vidsrc for h in VIDSRC}, **{h: lookmovie for h in LOOKMOVIE}, "moviesonline.fm": moviesonline,
         "fmovies.to": fmovies, **{h: dood for h in DOOD}, **{h: streamsb for h in STREAMSB},
         "vidmoly.to": vidmoly, "vidmoly.me": vidmoly, **{h: streamtape for h in STREAMTAPE}}
