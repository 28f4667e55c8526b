#!/usr/bin/env python3
"""Writes the game's plain data set into src/main/resources (python3, stdlib only).

Run from the project root:  python3 tools/gen_data.py
Sources: tools/tables.py (tables, sprite ids, map monsters), tools/scenes/<n>.txt (scene
scripts), tools/maps/<dat>.txt (tile maps), image names from src/main/java/SpriteRenderer.java.
Output (all numbers big-endian, str = short length + UTF-8 bytes):
  /equip.dat /item.dat /fighter.dat /skill.dat   tables (short count, then records)
  /scene.dat                 container (magic 0x0041) with the scene texts "0", "1", ...
  /map/<dat>a.dat, <dat>b.dat  ground / overlay layer of each map
  /imgMapPackage.dat         container with one PNG per tile name
  /data/b<id>.bin, ck<id>.bin  map monsters / exit arrows (short rows; byte cols; shorts)
  /data/adjust0..3.bin, s<id>_c/_f/_m.bin, f<id>_c/_f.bin, e<id>_c/_f/_m.bin, e33_*  sprites
  /images/<name>.png         one per image name: blank 280x215; s<sprite id> and f<kind of a
                             fighter> are small coloured figures
  /sound/<id>.wav            silent music for MenuWindow
"""
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, "src", "main", "resources")
sys.path.insert(0, TOOLS)
sys.dont_write_bytecode = True
import tables as T  # noqa: E402


def put(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def b(*v):
    return struct.pack(">%db" % len(v), *v)


def h(*v):
    return struct.pack(">%dh" % len(v), *v)


def s(text):
    raw = text.encode("utf-8")
    return h(len(raw)) + raw


def table(records):
    return h(len(records)) + b"".join(records)


def container(entries):
    """magic 'A', count, names (u8 len), (start, end) ints from the end of that table, data."""
    head, offs, data = h(0x41, len(entries)), b"", b""
    for name, blob in entries:
        raw = name.encode("utf-8")
        head += bytes([len(raw)]) + raw
        offs += struct.pack(">ii", len(data), len(data) + len(blob))
        data += blob
    return head + offs + data


# ---- tables ---------------------------------------------------------------------------------
def fighters():
    recs = []
    for code, name, skills, c in T.FIGHTERS:
        recs.append(b(code) + s(name) + s(skills) + b(c[0], c[1]) + h(*c[2:9])
                    + b(*c[9:18]) + h(c[18]) + b(c[19]))
    return table(recs)


def equips():
    recs = []
    for i, (name, kind, atk, df, mag, res, price, lvl) in enumerate(T.EQUIPS):
        slot = 0 if kind < 4 else 1 if kind < 6 else 2
        recs.append(h(i) + s(name) + b(kind, slot) + h(atk, df, mag, res) + b(0, 0, 0, 0)
                    + h(price) + b(lvl))
    return table(recs)


def items():
    recs = []
    for (name, desc, kind, scope, usage, hp, mp, morale, hpp, mpp, cure, raise_, price) in T.ITEMS:
        recs.append(b(usage) + s(name) + s(desc) + b(kind, scope, usage, 0) + h(hp, mp)
                    + b(morale, hpp, mpp, 0) + b(*raise_) + b(0, cure) + h(price) + b(0))
    return table(recs)


def skills():
    recs = []
    for i in range(T.SKILL_COUNT):
        sk = T.SKILLS.get(i) or T.atk("招式%d" % i, "普通的招式", "100")
        name, desc, etype, mode, target, kind, eff, st, steps, powers, cure, hpc, mpc, rage = sk
        assert len(steps.split(",")) == len(powers.split(",")), i
        recs.append(h(i) + s(name) + s(desc) + b(etype, mode, target, kind, eff, st[0], st[1])
                    + h(st[2]) + b(st[3]) + s(steps) + s(powers) + b(cure) + h(hpc, mpc, rage)
                    + b(0, 0))
    return table(recs)


# ---- PNG / WAV ------------------------------------------------------------------------------
def png(w, h_, pixel=None):
    """RGBA PNG; pixel(x, y) -> (r, g, b, a), or None for a transparent image."""
    rows = []
    for y in range(h_):
        row = bytearray(b"\0")
        for x in range(w):
            row += bytes(pixel(x, y) if pixel else (0, 0, 0, 0))
        rows.append(bytes(row))

    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h_, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def figure(w, h_, rgb):
    """A standing figure: light head on a coloured body, dark outline, transparent around."""
    def px(x, y):
        head = y < h_ // 3 and w // 4 <= x < w - w // 4
        body = y >= h_ // 3 and w // 8 <= x < w - w // 8
        if not (head or body):
            return (0, 0, 0, 0)
        edge = (x in (w // 8, w - w // 8 - 1) and body) or y in (0, h_ - 1) or \
               (head and x in (w // 4, w - w // 4 - 1))
        return (30, 30, 30, 255) if edge else (240, 210, 170, 255) if head else rgb + (255,)
    return png(w, h_, px)


def tile(rgb, border):
    return png(16, 16, lambda x, y: (border if x in (0, 15) or y in (0, 15) else rgb) + (255,))


def wav():
    """A quarter second of silence, 8 kHz 16-bit mono PCM."""
    data = b"\0" * 4000
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 16000, 2, 16) + b"data"
            + struct.pack("<I", len(data)) + data)


# ---- maps and scenes ------------------------------------------------------------------------
TILES = [("floor", 0x8000, (96, 160, 80), (80, 140, 64)),   # name, flags, colour, border
         ("wall", 0x0000, (120, 110, 100), (60, 50, 45)),
         ("exit", 0x8000, (230, 210, 120), (200, 170, 80))]


def maps():
    for fn in sorted(os.listdir(os.path.join(TOOLS, "maps"))):
        dat = fn[:-4]
        lines = [l.rstrip("\n") for l in open(os.path.join(TOOLS, "maps", fn), encoding="utf-8")
                 if not l.startswith("# ")]
        rows, cols = len(lines), len(lines[0])
        cells = bytes(".#E".index(lines[r][c]) for c in range(cols) for r in range(rows))
        names = b"".join(bytes([len(n)]) + n.encode("ascii") + struct.pack(">H", f)
                         for n, f, _, _ in TILES)
        put("/map/%sa.dat" % dat, bytes([cols, rows, 16, 16]) + cells + h(len(TILES)) + names)
        put("/map/%sb.dat" % dat, bytes([cols, rows, 16, 16]) + b"\xff" * (cols * rows) + h(0))
    put("/imgMapPackage.dat", container([(n, tile(c, e)) for n, _, c, e in TILES]))


def scenes():
    entries = []
    for fn in sorted(os.listdir(os.path.join(TOOLS, "scenes"))):
        text = open(os.path.join(TOOLS, "scenes", fn), encoding="utf-8").read().encode("utf-8")
        assert len(text) < 32768
        entries.append((fn[:-4], text))
    put("/scene.dat", container(entries))


# ---- sprite binaries (clips, frames, motions) and readTable files ---------------------------
def clips(n, w, h_):
    return h(n) + b"".join(b(0, 0, w, h_) for _ in range(n))


def frames(n, dx, dy):
    return b(n) + b"".join(b(1, 0, dx, dy, dx, 0) for _ in range(n))


def motions(ids, length):
    return b(len(ids)) + b"".join(b(i, length) + b(0, 0, 2, 0, 0, 0, 0) * length for i in ids)


def readtable(rows):
    return h(len(rows)) + b"".join(b(len(r)) + h(*r) for r in rows)


def sprites():
    for i in range(4):
        put("/data/adjust%d.bin" % i, clips(32, 0, 0))
    for i in T.SPRITE_IDS:          # map actors: one 16x24 clip drawn at the actor's feet
        put("/data/s%d_c.bin" % i, clips(1, 16, 24))
        put("/data/s%d_f.bin" % i, frames(16, -8, 4))
        put("/data/s%d_m.bin" % i, motions(range(20), 4))
    for i in T.FIGHTER_IDS:         # battle fighters: 32 identical 32x40 sprites
        put("/data/f%d_c.bin" % i, clips(32, 32, 40))
        put("/data/f%d_f.bin" % i, frames(32, -16 if i < 4 else 0, 0))
    for i in sorted(set(T.EFFECT_IDS) | {33}):   # effects: motion 0, six ticks
        put("/data/e%d_c.bin" % (48 if 48 <= i <= 51 else i), clips(1, 16, 16))
        put("/data/e%d_f.bin" % i, frames(1, -8, 0))
        put("/data/e%d_m.bin" % i, motions([0], 6))
    for map_id, rows in T.MONSTERS.items():
        put("/data/b%d.bin" % map_id, readtable([(0, x, y, d) for x, y, d in rows]))
    for map_id, rows in T.ARROWS.items():
        put("/data/ck%d.bin" % map_id, readtable([(0, x, y, k) for x, y, k in rows]))


def images():
    src = os.path.join(ROOT, "src", "main", "java")
    java = next(os.path.join(src, f) for f in ("SpriteRenderer.java", "DrawQueue.java")
                if os.path.exists(os.path.join(src, f)))
    body = re.search(r"imageNames\s*=\s*\{(.*?)\}", open(java, encoding="utf-8").read(), re.S)
    names = re.findall(r'"([^"]*)"', body.group(1))
    blank = png(280, 215)
    colours = [(200, 60, 60), (60, 90, 200), (60, 170, 90), (200, 160, 40), (150, 70, 190),
               (60, 180, 190), (190, 110, 60), (120, 120, 120)]
    special = {}
    for n, i in enumerate(T.SPRITE_IDS):
        special["s%d" % i] = figure(16, 24, colours[n % len(colours)])
    for n, i in enumerate(sorted(set(f[3][0] for f in T.FIGHTERS))):
        special["f%d" % i] = figure(32, 40, colours[n % len(colours)])
    for name in names:
        put("/images/%s.png" % name, special.get(name, blank))
    return len(names)


def main():
    put("/fighter.dat", fighters())
    put("/equip.dat", equips())
    put("/item.dat", items())
    put("/skill.dat", skills())
    scenes()
    maps()
    sprites()
    n = images()
    for i in T.MUSIC_IDS:
        put("/sound/%d.wav" % i, wav())
    print("data set written to %s (%d images)" % (OUT, n))


if __name__ == "__main__":
    main()
