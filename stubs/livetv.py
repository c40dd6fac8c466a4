"""Stand-in for live TV: the backend's content call (media-api.example/api/content) and epg.pw's XMLTV guide for Canada."""
import datetime
from xml.sax.saxutils import escape, quoteattr

import server
from server import Reply

FORMATS = {"spaced": "%Y%m%d%H%M%S {}", "compact": "%Y%m%d%H%M%S{}", "plain": "%Y%m%d%H%M%S"}


def content(req, path, query, form):
    """The playlists (in their order) and the items of those playlists; only for a signed-in user."""
    if path != "/api/content":
        return  # the backend's other calls are answered by server.backend
    if req.headers.get("Authorization", "").removeprefix("Bearer ") not in server.TOKENS:
        raise Reply(401, {"success": False, "message": "Unauthorized"})
    playlists = sorted(server.load("livetv/playlists.json"), key=lambda p: int(p["order"]))
    ids = {p["id"] for p in playlists}
    items = [item for item in server.load("livetv/channels.json") if item["playlist_id"] in ids]
    raise Reply(200, {"success": True, "content": [], "playlists": playlists, "playlist_items": items})


def xmltv_time(instant, offset, fmt):
    """instant (UTC) as the channel's local time, with its offset ("+0000", "-0500") as XMLTV writes it."""
    sign = -1 if offset[0] == "-" else 1
    shift = datetime.timedelta(hours=int(offset[1:3]), minutes=int(offset[3:5])) * sign
    return (instant + shift).strftime(FORMATS[fmt].format(offset))


def guide(req, path, query, form):
    """Each channel's schedule repeated from 6 hours before the current hour to 18 hours after it."""
    if path != "/xmltv/epg_CA.xml":
        raise Reply(404, b"Not found", "text/plain")
    data = server.load("livetv/guide.json")
    now = datetime.datetime.now(datetime.timezone.utc).replace(minute=0, second=0, microsecond=0)
    start, end = now - datetime.timedelta(hours=6), now + datetime.timedelta(hours=18)
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name=%s>' % quoteattr(data["generator"])]
    for channel in data["channels"]:
        lines.append("  <channel id=%s>" % quoteattr(channel["id"]))
        lines += ['    <display-name lang="en">%s</display-name>' % escape(name) for name in channel["names"]]
        lines.append("  </channel>")
    for channel in data["channels"]:
        offset, fmt = channel["offset"], channel.get("format", "spaced")
        at, index = start, 0
        while at < end:
            title, minutes, desc = channel["schedule"][index % len(channel["schedule"])]
            stop = at + datetime.timedelta(minutes=minutes)
            lines.append("  <programme start=%s stop=%s channel=%s>" % (
                quoteattr(xmltv_time(at, offset, fmt)), quoteattr(xmltv_time(stop, offset, fmt)), quoteattr(channel["id"])))
            lines.append('    <title lang="en">%s</title>' % escape(title))
            if desc:
                lines.append('    <desc lang="en">%s</desc>' % escape(desc))
            lines.append("  </programme>")
            at, index = stop, index + 1
    lines.append("</tv>")
    raise Reply(200, "\n".join(lines).encode(), "application/xml")


HOSTS = {"media-api.example": content, "epg.pw": guide}
