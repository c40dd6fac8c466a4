"""Stand-in for the stream hosts: any path under streams.example or commondatastorage.googleapis.com (the sample
streams) serves a small stream of the kind its name ends in (.m3u8 an HLS playlist with one segment, .ts that segment, .mpd a DASH manifest, anything else an MP4)."""
import struct

from server import Reply


def section(pid, table):
    """A transport-stream packet carrying one table section, with its MPEG-2 CRC."""
    crc = 0xFFFFFFFF
    for byte in table:
        crc ^= byte << 24
        for _ in range(8):
            crc = (crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1
    body = b"\x00" + table + struct.pack(">I", crc & 0xFFFFFFFF)
    return struct.pack(">BHB", 0x47, 0x4000 | pid, 0x10) + body + b"\xff" * (184 - len(body))


# a segment holding the programme tables only: program 1, its map on PID 0x1000, no elementary streams
SEGMENT = section(0, bytes.fromhex("00b00d0001c100000001f000")) + section(0x1000, bytes.fromhex("02b00d0001c10000fffff000"))
# the movie header of a 4 s file: timescale 1000, duration 4000, rate 1.0, volume 1.0, identity matrix
MVHD = struct.pack(">I4s4xIIIIIH10x9I24xI", 108, b"mvhd", 0, 0, 1000, 4000, 0x10000, 0x100,
                   0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000, 2)


def streams(req, path, query, form):
    name = path.rsplit("/", 1)[-1]
    if name.endswith(".m3u8"):
        playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" \
                   f"#EXTINF:4.0,\n{name[:-5]}-0.ts\n#EXT-X-ENDLIST\n"
        raise Reply(200, playlist.encode(), "application/vnd.apple.mpegurl")
    if name.endswith(".ts"):
        raise Reply(200, SEGMENT, "video/mp2t")
    if name.endswith(".mpd"):
        raise Reply(200, (f'<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" '
                          f'mediaPresentationDuration="PT4S"><Period><AdaptationSet mimeType="video/mp4">'
                          f'<Representation id="1" bandwidth="500000" codecs="avc1.42c01e" width="640" height="360">'
                          f'<BaseURL>{name[:-4]}.mp4</BaseURL></Representation></AdaptationSet></Period></MPD>').encode(),
                    "application/dash+xml")
    # an MP4 with its file-type box and a movie box holding only its header
    raise Reply(200, b"\x00\x00\x00\x18ftypisom\x00\x00\x02\x00isomiso2" + struct.pack(">I4s", 8 + len(MVHD), b"moov")
                + MVHD, "video/mp4")


HOSTS = {"streams.example": streams, "commondatastorage.googleapis.com": streams}
