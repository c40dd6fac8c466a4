"""Stand-in for Videasy (db.videasy.net/3 title details and external ids, api.videasy.net's five sources servers) and for
api.example/webview/player.php, the web player's proxy page."""
import html, json, os, re
from server import DATA, Reply

NOT_FOUND = {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}


def load(path):
    with open(os.path.join(DATA, path), encoding="utf-8") as f:
        return json.load(f)


def titles(kind):
    """Videasy's own titles of a kind ("movie" or "tv"), then the TMDB stand-in's catalogue when it is there."""
    own = load("videasy/titles.json")[kind]
    name = os.path.join("tmdb", "movies.json" if kind == "movie" else "shows.json")
    if not os.path.exists(os.path.join(DATA, name)):
        return own
    keys = ("id", "title", "release_date", "overview", "runtime") if kind == "movie" else ("id", "name", "first_air_date", "overview")
    catalogue = [dict({k: t[k] for k in keys if k in t}, imdb_id="tt%07d" % t["id"],
                      **({"seasons": {str(n): len(s["episodes"]) for n, s in enumerate(t["seasons"], 1)}} if kind == "tv" else {}))
                 for t in load(name)]
    return own + catalogue


def find(kind, tmdb_id):
    return next((t for t in titles(kind) if str(t["id"]) == str(tmdb_id)), None)


def details(req, path, query, form):
    """db.videasy.net/3/{movie|tv}/{id}[/external_ids]"""
    m = re.fullmatch(r"/3/(movie|tv)/(\d+)(/external_ids)?", path)
    title = m and find(m.group(1), m.group(2))
    if not title:
        raise Reply(404, NOT_FOUND)
    if m.group(3):
        raise Reply(200, {"id": title["id"], "imdb_id": title["imdb_id"]})
    answer = {k: v for k, v in title.items() if k != "seasons"}
    if "seasons" in title:
        answer["number_of_seasons"] = len(title["seasons"])
    raise Reply(200, answer)


def sources(req, path, query, form):
    """api.videasy.net/{server}/sources-with-title: the title's stream when this server holds it, checked against the
    title, year and ids asked (and the season and episode for a show); {"sources": []} when it has none."""
    m = re.fullmatch(r"/([^/]+)/sources-with-title", path)
    data = load("videasy/titles.json")
    if not m or m.group(1) not in data["servers"]:
        raise Reply(404, {"error": "Unknown server"})
    server = m.group(1)
    arg = lambda name: query.get(name, [""])[0]
    kind = "tv" if arg("mediaType") == "tv" else "movie"
    title = find(kind, arg("tmdbId"))
    found = []
    if title and server in data["holdings"][kind].get(str(title["id"]), []):
        name = title.get("title") or title.get("name")
        year = (title.get("release_date") or title.get("first_air_date") or "")[:4]
        slug = re.sub(r"[^a-z0-9]+", "-", name.lower()).strip("-") + "-" + year
        matches = arg("title") == name and arg("year") == year and arg("imdbId") in ("", title["imdb_id"])
        if kind == "tv":
            season, episode = arg("seasonId"), arg("episodeId")
            matches = matches and episode.isdigit() and 1 <= int(episode) <= title["seasons"].get(season, 0)
            slug += f"/s{season}e{episode}"
        if matches:
            found.append({"url": f"https://streams.example/{server}/{slug}.{data['servers'][server]['format']}",
                          "quality": data["servers"][server]["quality"]})
    raise Reply(200, {"sources": found})


def player(req, path, query, form):
    """api.example/webview/player.php?url=...: a page embedding the url it is given."""
    url = query.get("url", [""])[0]
    if path != "/webview/player.php" or not url.startswith(("http://", "https://")):
        raise Reply(400, b"<html><body>No url</body></html>", "text/html")
    page = f'<!DOCTYPE html><html><body style="margin:0;background:#000"><iframe src="{html.escape(url)}" ' \
           f'style="border:0;width:100vw;height:100vh" allowfullscreen allow="autoplay"></iframe></body></html>'
    raise Reply(200, page.encode(), "text/html")


HOSTS = {"db.videasy.net": details, "api.videasy.net": sources, "api.example": player}
