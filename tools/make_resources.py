#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources/res in the forms their
readers read (see GameEngine: id = pack << 16 | entry, file res/pack/entry).
Run from the project root: python3 tools/make_resources.py"""
import os
import struct
import zlib

import track

OUT = os.path.join('src', 'main', 'resources', 'res')
STRING_PACK = 39
TRACK_PACK = 41


def write(pack, entry, data):
    folder = os.path.join(OUT, str(pack))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, str(entry)), 'wb') as f:
        f.write(data)


def blank_png(width, height):
    """A transparent image: the placeholder for missing art that must exist."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + b'\0' * 4 * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


# Page data 65536 (PageLoader.setup): frames 0..4 are panels, 5 the game frame,
# 6 the link page; the constants mirror PageOwner.
MAIN, HELP, ABOUT, PAUSE, RESET, GAME, LINKS = range(7)
# action -> target frame (None: the owner's command only)
ACTIONS = [MAIN, HELP, ABOUT, RESET, GAME, GAME, GAME, GAME, PAUSE, None, MAIN, LINKS]
TO_MAIN, TO_HELP, TO_ABOUT, TO_RESET, RACE, CUP, HOT_SEAT, RESUME, TO_PAUSE, EXIT, RESET_DONE, TO_LINKS = range(12)
GROUPS = [0, 0, 0, 1, 0, 1, 0]
SELECT, BACK, EXIT_CMD = 0, 5, 6
NONE = -1


def ref(image=-1, source=0):
    return struct.pack('>ib', image, source)


def u8(v):
    return struct.pack('>B', v & 0xFF)


def item(text, action):
    return u8(0) + struct.pack('>i', text) + ref() * 3 + u8(action)


def choice(text, options, value):
    out = u8(1) + struct.pack('>i', text) + ref() * 4 + struct.pack('>b', len(options))
    out += b''.join(struct.pack('>i', t) for t in options) + ref() * len(options) + u8(value)
    return out


def text(text_id):
    return u8(4) + struct.pack('>i', text_id) + ref()


def panel(title, style, left, left_action, right, right_action, items):
    out = struct.pack('>Bbbb', len(items), 1, 2, style) + struct.pack('>i', title) + ref() + struct.pack('>b', 1)
    out += struct.pack('>bB', left, left_action & 0xFF) + struct.pack('>bB', right, right_action & 0xFF)
    return out + b''.join(items)


def page():
    records = [
        panel(20, 0, SELECT, NONE, EXIT_CMD, EXIT, [
            item(21, RACE), item(22, CUP), item(23, HOT_SEAT), choice(24, [25, 26], 0), item(40, TO_LINKS),
            item(27, TO_RESET), item(28, TO_HELP), item(29, TO_ABOUT), item(30, EXIT)]),
        panel(28, 1, NONE, NONE, BACK, NONE, [text(34)]),
        panel(29, 1, NONE, NONE, BACK, NONE, [text(36)]),
        panel(31, 0, SELECT, NONE, NONE, NONE, [item(32, RESUME), item(33, TO_MAIN)]),
        panel(27, 0, SELECT, NONE, BACK, NONE, [text(37), item(38, RESET_DONE)]),
        u8(0),  # game frame: no child links
        u8(0),  # link page: no child links
    ]
    head = u8(len(ACTIONS)) + u8(0) + b''.join(struct.pack('>H', 0xFFFF if t is None else t) for t in ACTIONS)
    head += u8(max(GROUPS) + 1) + u8(5) + u8(2) + u8(0) + b''.join(struct.pack('>b', g) for g in GROUPS)
    size = len(head) + 2 * len(records) + 1
    offsets = []
    for r in records:
        offsets.append(size)
        size += len(r)
    return head + b''.join(struct.pack('>H', o) for o in offsets) + u8(MAIN) + b''.join(records)


def groups():
    """Group table 65537: 12 rows of the first index per type (bytes, strings,
    images, values, fonts, int arrays); group 1, marked in every state, owns the
    strings, images and fonts."""
    first = [[0, 1, 1, 0, 1, 0], [0, 120, 1444, 0, 7, 0]]
    return ints([0] * 6 + first[0] + first[1] * 10)


def fonts():
    """Font records 196616: offsets of fonts 0..6, then kind-2 records
    (stream, image, Font face|style|size, colour, shadow) with image -1: system fonts."""
    proportional, bold, small, large = 64, 1, 8, 16
    records = [
        (proportional, 0xFFFFFF, 0x002850),
        (proportional | small, 0xFFFFFF, 0x002850),
        (proportional | bold, 0xFFE040, 0x000000),
        (proportional | bold | small, 0xFFFFFF, 0x000000),
        (proportional | bold | large, 0xFFFFFF, 0x002850),
    ]
    font_record = [0, 0, 1, 2, 3, 4, 4]
    out = [7 + 6 * r for r in font_record]
    for spec, colour, shadow in records:
        out += [2, 0, 0, spec, colour, shadow]
    return ints(out + [0] * (47 - len(out)))


# Command records 2490375: (MIDP Command type, label text, side 0 left / 1 right), id = index
OK, SCREEN, BACK_TYPE, EXIT_TYPE = 4, 1, 2, 7
COMMANDS = {0: (OK, 1, 0), 1: (OK, 11, 0), 2: (SCREEN, 6, 0), 5: (BACK_TYPE, 2, 1), 6: (EXIT_TYPE, 3, 1),
            7: (SCREEN, 7, 1), 8: (SCREEN, 8, 1), 9: (SCREEN, 4, 1), 13: (SCREEN, 5, 1), 14: (SCREEN, 10, 0),
            19: (OK, 9, 0)}


def commands():
    out = b''
    for i in range(20):
        kind, label, side = COMMANDS.get(i, (OK, 1, 0))
        out += struct.pack('>biBib', kind, label, 0, -1, side)
    return out


def main():
    write(1, 0, page())
    write(1, 1, groups())
    write(3, 8, fonts())
    write(38, 7, commands())
    # id tables: bytes (tracks 2..13 share one file), strings, images (none ship), values, int arrays
    write(38, 9, ints([-1, -1] + [TRACK_PACK << 16] * 12 + [-1] * 6))
    write(38, 8, ints([STRING_PACK << 16 | i for i in range(123)]))
    write(38, 10, ints([-1] * 1444))
    write(38, 11, ints([0] * 19))
    write(38, 12, ints([38 << 16 | 13, -1, -1]))
    write(38, 13, b'')  # no per-image draw offsets
    # label tables: frame sizes, animations (first frame, count), frame times
    write(37, 7, shorts([176, 20]))
    write(37, 9, shorts([0, 1]))
    write(37, 8, shorts([100]))
    write(37, 10, shorts([176, 14]))
    write(37, 12, shorts([0, 1]))
    write(37, 11, shorts([100]))
    write(TRACK_PACK, 0, track.track_bytes())
    # the link page's arrow icons
    write(37, '2.png', blank_png(8, 16))
    write(37, '3.png', blank_png(8, 16))


if __name__ == '__main__':
    main()
