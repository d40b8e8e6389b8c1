#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

Placeholder data only: every sprite frame is a plain one-colour PNG, every sound a tiny
type-0 MIDI file. Edit the SPEC table below and re-run:  python3 tools/make_resources.py
Standard library only; the output is deterministic.

Pack (GameStore.loadResource): int headerLength (6 * count), short count, count entries of
(int size, byte type, byte id), then each entry's data in order. Type 5 = sprite sheet
(SpriteSheet constructor), type 3 = MIDI bytes.
"""
import os
import struct
import zlib

# Sheet: ("sheet", frames, width, height, colours, animations)
#   colours: one 0xRRGGBB per frame (cycled if shorter than frames; a single colour gets a
#   slightly different shade per frame); animations: list of (rate, [1-based frames]) or None.
# Sound: ("midi", [(note, ticks), ...], program) - program is the General MIDI instrument.
PLAYER_ANIMS = [(1, [1]), (1, [2, 3, 4, 5]), (1, [6, 7]), (1, [8])]  # stand, run, kick, fall

SPEC = [
    ("Splash.pak", [
        (0, ("sheet", 3, 120, 40, [0xD02020, 0x2050C0, 0xE0B000], None)),  # logo, slides in
        (4, ("sheet", 3, 176, 60, [0x40A040, 0x308030, 0x40A040], None)),  # background, 1 and 3 drawn
    ]),
    ("Menu.pak", [
        (0, ("sheet", 1, 120, 30, [0xD02020], None)),                      # menu logo
        (1, ("sheet", 5, 24, 24, [0xD02020, 0x2050C0, 0x20A040, 0xE0B000, 0x8030A0], None)),  # team emblems
        (2, ("sheet", 5, 24, 24, [0x60A060], None)),                       # formation pictures
        (3, ("sheet", 1, 8, 8, [0x000000], None)),                         # menu font (colour holder)
    ]),
    ("Trophy.pak", [
        (0, ("sheet", 1, 40, 48, [0xE0B000], None)),                       # trophy
    ]),
    ("Game.pak", [
        (0, ("sheet", 8, 12, 18, [0xD02020], PLAYER_ANIMS)),               # players of team 0 (red)
        (1, ("sheet", 4, 16, 16, [0x808080], [(1, [1, 2, 3, 4]), (1, [4, 3, 2, 1]), (1, [1])])),  # item base
        (2, ("sheet", 4, 16, 16, [0xA0A0A0], [(1, [1, 2, 3, 4]), (1, [4, 3, 2, 1])])),  # item helper
        (3, ("sheet", 8, 12, 18, [0x2050C0], PLAYER_ANIMS)),               # players of team 1 (blue)
        (4, ("sheet", 2, 6, 6, [0xFFFFFF, 0xE0E0E0], None)),               # ball
        (5, ("sheet", 8, 12, 18, [0xE0B000], PLAYER_ANIMS)),               # keeper
        (6, ("sheet", 1, 8, 8, [0xFF00FF], None)),                         # unused placeholder
        (7, ("sheet", 2, 6, 6, [0xFF8000, 0xFFC000], None)),               # shot
        (8, ("sheet", 1, 14, 6, [0x206020], None)),                        # marker under sprites
        (9, ("sheet", 5, 12, 12, [0x202020, 0xD02020, 0x20A0E0, 0x20C040, 0xC040C0], None)),  # pickups
        (10, ("sheet", 1, 2, 2, [0xFFFFFF], None)),                        # particle
        (11, ("sheet", 1, 14, 6, [0xFFFF00], None)),                       # selection cursor
        (12, ("sheet", 10, 16, 16, [0x4060A0], None)),                     # help icons
        (13, ("sheet", 8, 12, 18, [0x20A040], PLAYER_ANIMS)),              # players of team 2 (green)
        (14, ("sheet", 8, 12, 18, [0xE0B000], PLAYER_ANIMS)),              # players of team 3 (gold)
        (15, ("sheet", 8, 12, 18, [0x8030A0], PLAYER_ANIMS)),              # players of team 4 (purple)
    ]),
    ("Sound.pak", [
        (0, ("midi", [(60, 48), (64, 48), (67, 48), (72, 48), (67, 48), (64, 48), (62, 48), (65, 48),
                      (69, 48), (74, 48), (69, 48), (65, 48), (64, 48), (67, 48), (72, 96)], 0)),  # music
        (1, ("midi", [(72, 12)], 115)),
        (2, ("midi", [(76, 12)], 115)),
        (3, ("midi", [(60, 24)], 116)),
        (4, ("midi", [(67, 12), (72, 12)], 80)),
        (5, ("midi", [(72, 12), (67, 12)], 80)),
        (6, ("midi", [(48, 24)], 118)),
        (7, ("midi", [(84, 8)], 13)),
        (8, ("midi", [(79, 12), (84, 24)], 56)),
        (9, ("midi", [(55, 24), (48, 24)], 56)),
        (10, ("midi", [(36, 36)], 118)),
        (11, ("midi", [(88, 8), (91, 8)], 10)),
        (12, ("midi", [(64, 12), (60, 12)], 10)),
        (13, ("midi", [(72, 24), (79, 24)], 73)),
    ]),
]

LANGS = [("lang0.txt", "lang0"), ("lang1.txt", "lang1")]
LANG_LINES = 112

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_body(w, h, rgb):
    """IHDR chunk + IDAT chunk of a plain RGB image (no signature, no IEND)."""
    row = b"\x00" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(row * h, 9)))


def shade(rgb, i, frames):
    step = min(24, 96 // frames)
    d = -step * i if (rgb >> 16) + ((rgb >> 8) & 255) + (rgb & 255) > 384 else step * i
    return sum(max(0, min(255, ((rgb >> s) & 255) + d)) << s for s in (16, 8, 0))


def sheet(frames, w, h, colours, anims):
    out = struct.pack(">BHH", frames, w, h)
    if anims:
        body = struct.pack(">B", len(anims))
        for rate, seq in anims:
            body += struct.pack(">BB", rate, len(seq)) + bytes(seq)
        out += struct.pack(">BBH", 1, 0xFF, len(body)) + body
    else:
        out += b"\x00"
    for i in range(frames):
        rgb = colours[i % len(colours)] if len(colours) > 1 else shade(colours[0], i, frames)
        img = png_body(w, h, rgb)
        out += struct.pack(">BBBI", 0, 0, 0, len(img)) + img
    return out


def varlen(n):
    b = [n & 0x7F]
    n >>= 7
    while n:
        b.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(b)


def midi(notes, program):
    trk = b"\x00\xFF\x51\x03" + struct.pack(">I", 500000)[1:]  # 120 bpm
    trk += b"\x00" + bytes((0xC0, program))
    for note, ticks in notes:
        trk += b"\x00" + bytes((0x90, note, 100)) + varlen(ticks) + bytes((0x80, note, 0))
    trk += b"\x00\xFF\x2F\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", len(trk)) + trk)


def pack(entries):
    head, data = b"", b""
    for ident, spec in entries:
        if spec[0] == "sheet":
            typ, blob = 5, sheet(*spec[1:])
        else:
            typ, blob = 3, midi(*spec[1:])
        head += struct.pack(">IBB", len(blob), typ, ident)
        data += blob
    return struct.pack(">IH", len(head), len(entries)) + head + data


def lang(src):
    with open(src, encoding="utf-8") as f:
        lines = f.read().split("\n")
    if lines and lines[-1] == "":
        lines.pop()
    if len(lines) != LANG_LINES:
        raise SystemExit("%s: %d lines, want %d" % (src, len(lines), LANG_LINES))
    return b"\xFF\xFE" + "\n".join(l.rstrip("\r") for l in lines).encode("utf-16-le")


def main():
    os.makedirs(OUT, exist_ok=True)
    files = [(name, pack(entries)) for name, entries in SPEC]
    files += [(dst, lang(os.path.join(HERE, src))) for src, dst in LANGS]
    for name, blob in files:
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blob)
        print("%-12s %6d bytes" % (name, len(blob)))


if __name__ == "__main__":
    main()
