"""Stand-in for TMDB: the v3 API at api.themoviedb.org/3 computed from the catalogue in data/tmdb/, and image.tmdb.org."""
import json, os, struct, zlib
from server import Reply

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "tmdb")
PAGE_SIZE = 5
CERTIFICATIONS = ["NR", "G", "PG", "PG-13", "R", "NC-17"]
NOT_FOUND = {"success": False, "status_code": 34, "status_message": "The resource you requested could not be found."}


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def arg(query, name, default=None):
    return query.get(name, [default])[0]


# ---- the shapes TMDB answers with ----

def movie_item(m):
    return {"id": m["id"], "title": m["title"], "original_title": m["title"], "original_language": m["original_language"],
            "overview": m["overview"], "poster_path": m["poster_path"], "backdrop_path": m["backdrop_path"],
            "release_date": m["release_date"], "genre_ids": m["genre_ids"], "popularity": m["popularity"],
            "vote_average": m["vote_average"], "vote_count": m["vote_count"], "adult": False, "video": False,
            "media_type": "movie"}


def show_item(s):
    return {"id": s["id"], "name": s["name"], "original_name": s["name"], "original_language": s["original_language"],
            "overview": s["overview"], "poster_path": s["poster_path"], "backdrop_path": s["backdrop_path"],
            "first_air_date": s["first_air_date"], "genre_ids": s["genre_ids"], "popularity": s["popularity"],
            "vote_average": s["vote_average"], "vote_count": s["vote_count"], "origin_country": [], "media_type": "tv"}


def person_item(p, movies):
    known = [movie_item(m) for m in movies if any(c[0] == p["id"] for c in m["cast"]) or p["id"] in m["directors"]]
    return {"id": p["id"], "name": p["name"], "original_name": p["name"], "gender": p["gender"],
            "known_for_department": p["known_for_department"], "popularity": p["popularity"],
            "profile_path": "/person-%d.jpg" % p["id"], "adult": False, "media_type": "person", "known_for": known[:3]}


def without_type(item):
    """Details answers carry no media_type, list answers do."""
    return {k: v for k, v in item.items() if k != "media_type"}


def page_of(items, query):
    page = max(int(arg(query, "page", "1")), 1)
    total = len(items)
    raise Reply(200, {"page": page, "results": items[(page - 1) * PAGE_SIZE:page * PAGE_SIZE],
                      "total_pages": (total + PAGE_SIZE - 1) // PAGE_SIZE, "total_results": total})


def videos(owner_id, entries):
    return {"id": owner_id, "results": [
        {"id": "%s-%d" % (v["key"], i), "key": v["key"], "name": v["name"], "site": "YouTube", "size": 1080,
         "type": v["type"], "official": v["official"], "iso_639_1": "en", "iso_3166_1": "US",
         "published_at": "2024-01-01T00:00:00.000Z"} for i, v in enumerate(entries)]}


def genre_names(ids, kind):
    names = {g["id"]: g["name"] for g in load("genres.json")[kind]}
    return [{"id": i, "name": names[i]} for i in ids if i in names]


def related(subject, catalogue, least_shared):
    """Titles sharing at least least_shared genres with subject, most shared first, then most popular."""
    shared = lambda t: len(set(t["genre_ids"]) & set(subject["genre_ids"]))
    picks = [t for t in catalogue if t["id"] != subject["id"] and shared(t) >= least_shared]
    return sorted(picks, key=lambda t: (-shared(t), -t["popularity"]))


def season_of(show, number):
    if not 1 <= number <= len(show["seasons"]):
        raise Reply(404, NOT_FOUND)
    season = show["seasons"][number - 1]
    episodes = [{"id": show["id"] * 10000 + number * 100 + n, "name": e["name"], "overview": e["overview"],
                 "episode_number": n, "season_number": number, "air_date": e["air_date"], "runtime": e["runtime"],
                 "still_path": "/still-%d-%d-%d.jpg" % (show["id"], number, n), "vote_average": e["vote_average"],
                 "vote_count": 50, "show_id": show["id"]} for n, e in enumerate(season["episodes"], 1)]
    return {"id": show["id"] * 100 + number, "name": "Season %d" % number, "season_number": number,
            "air_date": season["air_date"], "overview": season["overview"], "poster_path": show["poster_path"],
            "episode_count": len(episodes), "episodes": episodes}


# ---- the API ----

def api(req, path, query, form):
    """api.themoviedb.org/3/: lists paged by PAGE_SIZE, discover filters, multi search, details per id."""
    parts = path.removeprefix("/3/").strip("/").split("/")
    movies, shows, people = load("movies.json"), load("shows.json"), load("people.json")
    by_popularity = lambda ts: sorted(ts, key=lambda t: -t["popularity"])

    if parts[0] == "trending" and len(parts) == 3:
        # this week's trending: the newest first
        if parts[1] == "movie":
            page_of([movie_item(m) for m in sorted(movies, key=lambda m: m["release_date"], reverse=True)], query)
        if parts[1] == "tv":
            page_of([show_item(s) for s in sorted(shows, key=lambda s: s["first_air_date"], reverse=True)], query)
    if parts == ["genre", "movie", "list"] or parts == ["genre", "tv", "list"]:
        raise Reply(200, {"genres": load("genres.json")[parts[1]]})
    if parts == ["search", "multi"]:
        text = (arg(query, "query") or "").strip().lower()
        if not text:
            page_of([], query)
        hits = [movie_item(m) for m in movies if text in m["title"].lower()] \
            + [show_item(s) for s in shows if text in s["name"].lower()] \
            + [person_item(p, movies) for p in people if text in p["name"].lower()]
        page_of(sorted(hits, key=lambda h: -h["popularity"]), query)
    if parts[0] == "discover" and len(parts) == 2:
        titles = movies if parts[1] == "movie" else shows
        if arg(query, "with_genres"):
            wanted = arg(query, "with_genres")
            # "a,b" needs every genre, "a|b" any of them
            if "|" in wanted:
                titles = [t for t in titles if set(map(int, wanted.split("|"))) & set(t["genre_ids"])]
            else:
                titles = [t for t in titles if set(map(int, wanted.split(","))) <= set(t["genre_ids"])]
        if arg(query, "with_original_language"):
            titles = [t for t in titles if t["original_language"] == arg(query, "with_original_language")]
        if arg(query, "vote_count.gte"):
            titles = [t for t in titles if t["vote_count"] >= int(arg(query, "vote_count.gte"))]
        if parts[1] == "movie" and arg(query, "certification.lte") in CERTIFICATIONS:
            limit = CERTIFICATIONS.index(arg(query, "certification.lte"))
            titles = [t for t in titles if CERTIFICATIONS.index(t["certification"]) <= limit]
        page_of([movie_item(t) if parts[1] == "movie" else show_item(t) for t in by_popularity(titles)], query)

    if parts[0] == "movie" and len(parts) >= 2:
        if parts[1] == "popular":
            page_of([movie_item(m) for m in by_popularity(movies)], query)
        if parts[1] == "top_rated":
            page_of([movie_item(m) for m in sorted(movies, key=lambda m: -m["vote_average"])], query)
        movie = next((m for m in movies if str(m["id"]) == parts[1]), None)
        if movie is None:
            raise Reply(404, NOT_FOUND)
        rest = parts[2:]
        if rest == []:
            raise Reply(200, dict(without_type(movie_item(movie)), genres=genre_names(movie["genre_ids"], "movie"),
                                  runtime=movie["runtime"], tagline=movie["tagline"], budget=movie["budget"],
                                  revenue=movie["revenue"], status="Released", imdb_id="tt%07d" % movie["id"],
                                  production_companies=[{"id": 1, "name": movie["studio"], "logo_path": None,
                                                         "origin_country": "US"}]))
        if rest == ["credits"]:
            person = {p["id"]: p for p in people}
            raise Reply(200, {"id": movie["id"], "cast": [
                {"id": pid, "name": person[pid]["name"], "character": role, "order": i,
                 "profile_path": "/person-%d.jpg" % pid, "known_for_department": "Acting"}
                for i, (pid, role) in enumerate(movie["cast"])], "crew": [
                {"id": pid, "name": person[pid]["name"], "job": "Director", "department": "Directing",
                 "profile_path": "/person-%d.jpg" % pid} for pid in movie["directors"]]})
        if rest == ["release_dates"]:
            raise Reply(200, {"id": movie["id"], "results": [{"iso_3166_1": "US", "release_dates": [
                {"certification": movie["certification"], "iso_639_1": "", "note": "",
                 "release_date": movie["release_date"] + "T00:00:00.000Z", "type": 3}]}]})
        if rest == ["videos"]:
            raise Reply(200, videos(movie["id"], movie["videos"]))
        if rest == ["recommendations"]:
            page_of([movie_item(m) for m in related(movie, movies, 2)], query)
        if rest == ["similar"]:
            page_of([movie_item(m) for m in related(movie, movies, 1)], query)

    if parts[0] == "tv" and len(parts) >= 2:
        if parts[1] == "popular":
            page_of([show_item(s) for s in by_popularity(shows)], query)
        if parts[1] == "top_rated":
            page_of([show_item(s) for s in sorted(shows, key=lambda s: -s["vote_average"])], query)
        show = next((s for s in shows if str(s["id"]) == parts[1]), None)
        if show is None:
            raise Reply(404, NOT_FOUND)
        rest = parts[2:]
        if rest == []:
            seasons = [season_of(show, n) for n in range(1, len(show["seasons"]) + 1)]
            person = {p["id"]: p for p in people}
            raise Reply(200, dict(without_type(show_item(show)), genres=genre_names(show["genre_ids"], "tv"),
                                  number_of_seasons=len(seasons),
                                  number_of_episodes=sum(s["episode_count"] for s in seasons),
                                  last_air_date=seasons[-1]["episodes"][-1]["air_date"], status="Returning Series",
                                  networks=[{"id": 1, "name": show["network"], "logo_path": None}],
                                  created_by=[{"id": pid, "name": person[pid]["name"], "profile_path": None}
                                              for pid in show["creators"]],
                                  seasons=[{k: s[k] for k in ("id", "name", "season_number", "air_date", "overview",
                                                              "poster_path", "episode_count")} for s in seasons]))
        if rest == ["videos"]:
            raise Reply(200, videos(show["id"], show["videos"]))
        if rest == ["recommendations"]:
            page_of([show_item(s) for s in related(show, shows, 2)], query)
        if rest == ["similar"]:
            page_of([show_item(s) for s in related(show, shows, 1)], query)
        if len(rest) >= 2 and rest[0] == "season" and rest[1].isdigit():
            season = season_of(show, int(rest[1]))
            if len(rest) == 2:
                raise Reply(200, season)
            if len(rest) == 5 and rest[2] == "episode" and rest[4] == "videos" and rest[3].isdigit():
                number = int(rest[3])
                if not 1 <= number <= len(season["episodes"]):
                    raise Reply(404, NOT_FOUND)
                entries = show["seasons"][int(rest[1]) - 1]["episodes"][number - 1].get("videos", [])
                raise Reply(200, videos(season["episodes"][number - 1]["id"], entries))
    raise Reply(404, NOT_FOUND)


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def images(req, path, query, form):
    """image.tmdb.org/t/p/<size>/<file>: a small placeholder PNG, its colour taken from the file name."""
    if not path.startswith("/t/p/"):
        raise Reply(404, b"", "text/plain")
    seed = zlib.crc32(path.rsplit("/", 1)[-1].encode())
    raise Reply(200, png(16, 24, (seed & 0xff, (seed >> 8) & 0xff, (seed >> 16) & 0xff)), "image/png")


HOSTS = {"api.themoviedb.org": api, "image.tmdb.org": images}
