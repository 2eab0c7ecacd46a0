#!/usr/bin/env python3
"""Writes the menu-flow data (/r/1/12), the soft-key table (/r/24/86) and the
more-games table (/r/1/15) into src/main/resources, in the formats that MenuFlow,
DCGotham and LinkMenu read; cell and event numbers match GameScreen's."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "r")
NONE = 255  # event byte meaning "no event"

# cells: (name, kind); menus first, then screen cells, then branch cells
MENUS = ["MAIN", "ENDLESS", "SETTINGS", "CONFIRM", "HELP", "ACHIEVEMENTS", "CITY", "DISTRICT", "PAUSE"]
SCREENS = ["MAP", "STAGE", "GAME", "SCORES", "LINKS", "TRIAL"]
BRANCHES = ["B_BOOT", "B_ENDLESS", "B_AFTER", "B_SPEND"]
CELLS = MENUS + SCREENS + BRANCHES
C = dict((n, i) for i, n in enumerate(CELLS))
KIND = {"MAIN": 0, "ENDLESS": 0, "SETTINGS": 0, "CONFIRM": 0, "HELP": 0, "ACHIEVEMENTS": 0,
        "CITY": 1, "DISTRICT": 1, "PAUSE": 2, "MAP": 1, "STAGE": 1, "GAME": 2, "SCORES": 0,
        "LINKS": 0, "TRIAL": -1}

# event id -> target cell (None = no move, only GameScreen.handleCommand)
EVENTS = ["MAIN", "MAP", "B_ENDLESS", "GAME", "ACHIEVEMENTS", "SCORES", "SETTINGS", "CITY",
          "HELP", None, "LINKS", None, "GAME", "GAME", "ENDLESS", None, "CONFIRM", None,
          "SETTINGS", "DISTRICT", "STAGE", "STAGE", "STAGE", "GAME", "GAME", "PAUSE", "GAME",
          "B_AFTER", "B_SPEND", "STAGE", "TRIAL"]

NO_PIC = struct.pack(">ib", -1, 0)

def action(text, event, pics=3):
    return struct.pack(">bi", 0, text) + NO_PIC * pics + bytes([event])

def menu(items, title, sk0, sk1, mode=0, align=3, style=2, title_align=1):
    """sk0/sk1: (soft key id, event or NONE); -1 id = none."""
    head = struct.pack(">bbbbi", len(items), mode, align, style, title) + NO_PIC
    head += struct.pack(">bbBbB", title_align, sk0[0], sk0[1], sk1[0], sk1[1])
    return head + b"".join(items)

BACK = (5, NONE)
RECORDS = {
    "MAIN": menu([action(341, 1), action(342, 2), action(343, 3), action(344, 4), action(345, 5),
                  action(346, 6), action(347, 8), action(348, 10), action(349, 11)],
                 340, (0, NONE), (6, 11)),
    "ENDLESS": menu([action(351, 12), action(352, 13)], 342, (0, NONE), BACK),
    "SETTINGS": menu([action(354, 16)], 346, (0, NONE), BACK),
    "CONFIRM": menu([action(357, 18), action(358, 6)], 356, (0, NONE), BACK, style=4),
    "HELP": menu([], 347, (-1, NONE), BACK, mode=3, align=1, style=1),
    "ACHIEVEMENTS": menu([], 344, (-1, NONE), BACK, mode=1, align=1, style=1),
    "CITY": menu([action(362, 1), action(363, 0)], 361, (0, NONE), BACK, style=4),
    "DISTRICT": menu([action(365, 20), action(366, 21), action(367, 22), action(368, 23)],
                     -1, (0, NONE), BACK, style=4),
    "PAUSE": menu([action(370, 26), action(363, 0)], 369, (0, NONE), (5, 26), style=4),
    "MAP": bytes([1, 19]), "STAGE": bytes([0]), "GAME": bytes([1, 25]), "SCORES": bytes([0]),
    "LINKS": bytes([0]), "TRIAL": bytes([1, 0]),
    # branch: event if GameScreen.testCondition is true, event if false
    "B_BOOT": bytes([30, 0]), "B_ENDLESS": bytes([14, 13]), "B_AFTER": bytes([28, 0]),
    "B_SPEND": bytes([29, 1]),
}

def flow():
    n = len(CELLS)
    head = bytes([len(EVENTS), 0])
    head += b"".join(struct.pack(">H", 0xFFFF if t is None else C[t]) for t in EVENTS)
    head += bytes([3, len(MENUS), len(SCREENS), len(BRANCHES)])
    head += bytes((KIND.get(c, -1)) & 0xFF for c in CELLS)
    offset = len(head) + 2 * n + 1
    body = b""
    for c in CELLS:
        head += struct.pack(">H", offset + len(body))
        body += RECORDS[c]
    head += bytes([C["B_BOOT"]])
    assert len(head) + len(body) < 0x8000
    return head + body

# soft keys: id, label text id, type (2 = back; other non-zero types sit on the right key)
SOFT_KEYS = [(0, 325, 0), (1, 326, 0), (5, 327, 2), (6, 328, 3), (10, 329, 3), (11, 330, 3),
             (12, 331, 0), (13, 332, 3), (14, 333, 3), (15, 334, 0), (24, 335, 0), (27, 336, 0),
             (40, 337, 0)]

def soft_keys():
    return b"".join(struct.pack(">bibib", i, t, 0, -1, k) for i, t, k in SOFT_KEYS)

# more-games table: s8 n, then n x (sub-label text, label text, sub-icon, icon); one entry per
# link the "Property-5" list may name, up to 4
def links():
    return bytes([4]) + b"".join(struct.pack(">iiii", t, 55, -1, 65552) for t in (378, 379, 380, 381))

def write(rid, data):
    path = os.path.join(OUT, str(rid >> 16), str(rid & 0xFFFF))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)

if __name__ == "__main__":
    write(65548, flow())
    write(1572950, soft_keys())
    write(65551, links())
    write(65552, bytes.fromhex(  # icon placeholder: 1x1 transparent PNG
        "89504E470D0A1A0A0000000D49484452000000010000000108060000001F15C4"
        "890000000B49444154789C6360000200000500017A5EAB3F0000000049454E44AE426082"))
