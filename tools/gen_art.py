#!/usr/bin/env python3
"""Writes the blank placeholder art (as AnimationPlayer reads it) and the SectionTableTest data.

Run from anywhere: python3 tools/gen_art.py
Main files go to src/main/resources/r/<file>/<index>, test files to src/test/resources/r/9/<index>.
"""
import os
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")

# 1x1 transparent PNG
PNG = bytes.fromhex(
    "89504E470D0A1A0A0000000D49484452000000010000000108060000001F15C4"
    "890000000B49444154789C6360000200000500017A5EAB3F0000000049454E44AE426082")


def frame(boxes=()):
    """Compact frame record: u8 box count, {u8 id, s8 x, s8 y, u8 w, u8 h}, u8 command count (0)."""
    out = bytes([len(boxes)])
    for i, (x, y, w, h) in enumerate(boxes):
        out += struct.pack(">BbbBB", i, x, y, w, h)
    return out + b"\x00"


def anim(cells=1, boxes=(), height=16):
    """Compact animation: 16 px wide base/anchor at (0,0), 100 ms per cell, plays once,
    no keyframes; cells 1.. reuse cell 0's frame record."""
    out = bytes([0x00, cells, 0x00, 0x00, 0x00, 0x00, 0x10, height, 0x00, 0xFF])
    out += bytes(cells - 1)            # refs of cells 1.. point at cell 0
    out += bytes([0x64] * cells)       # durations
    out += b"\x00"                     # no anchor override
    return out + frame(boxes)


BOX16 = (0, 0, 16, 16)
B = anim()

ART = {}
for index in ([6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 40, 41, 42, 43, 45, 46, 47, 48, 92, 98, 120]
              + list(range(130, 135)) + [144] + list(range(145, 150)) + [156, 166, 175, 178, 182, 243, 268,
              322, 323, 327, 330, 331, 364] + list(range(366, 389)) + list(range(390, 413)) + [432, 39, 113]):  # 39, 113: the help pictures (GameData.helpPagesA/B)
    ART[(2, index)] = B
for index in range(386, 389):
    ART[(2, index)] = anim(height=24)                        # title banner pieces: as tall as a title
ART[(2, 44)] = anim(boxes=[BOX16] * 5)                       # map nodes, boxes 0-4
ART[(2, 349)] = anim(boxes=[BOX16, (-100, -60, 200, 120)])   # intro, box 1 = text panel
ART[(2, 351)] = ART[(2, 349)]
ART[(2, 38)] = anim(5, [BOX16])                              # rope piece, R5 with box 0
ART[(2, 216)] = anim(5)                                      # rope head, R5
ART[(2, 269)] = anim(boxes=[(0, -128, 16, 16)])              # ground layer, box 0 lifts the ground on screen
ART[(2, 249)] = anim(14, [(0, 0, 8, 16)])                    # digits, N14, advance 8
for index in range(277, 281):
    ART[(2, index)] = anim(boxes=[BOX16])                    # buff icons, box 0
ART[(24, 82)] = b""                                          # palette table: no palettes
ART[(1, 13)] = PNG                                           # LinkMenu arrows
ART[(1, 14)] = PNG


def tile_map(width, height, seqs, cells):
    return struct.pack(">iiB", width, height, len(seqs)) + bytes(seqs) + struct.pack(">%db" % len(cells), *cells)


# SectionTableTest: table 9/0 holds map 9/1 (type 0, TileMapLoader) and map 9/2 (type 1, TileMap)
TEST = {
    (9, 0): bytes(12) + bytes([2]) + struct.pack(">iB", 0x90001, 0) + struct.pack(">iB", 0x90002, 1),
    (9, 1): tile_map(3, 2, [0], [-1, 0, 1, -1, -1, 0]),
    (9, 2): tile_map(2, 1, [1, 0], [2, 0]),
}


def write(base, files):
    for (f, index), data in sorted(files.items()):
        path = os.path.join(ROOT, base, "r", str(f), str(index))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as out:
            out.write(data)


write("src/main/resources", ART)
write("src/test/resources", TEST)
