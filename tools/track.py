#!/usr/bin/env python3
"""Builds one playable track in the byte format Track.load reads.

Layout (big-endian): fmt u8 (0: raw W, H follow; 6 would mean log2 sizes),
W u8, H u8, then the RLE planes base, height, surface, objects (W*H bytes
each, row-major, low nibble = triangle half 0, high nibble = half 1), then
two RLE flag-bit planes of ((W*H-1)>>3)+1 bytes (tile i -> bit i&7 of byte
i>>3): bit 0 = diagonal orientation, bit 1 = "not plain". Then the
checkpoint count u8 and 4 x i32 per checkpoint (x0, y0, x1, y1), then the
waypoint count u8 and 2 x i32 per waypoint. Coordinates are fixed point,
8192 = 1 tile; Util.readInt reads each as a big-endian 32-bit int.

The track: a 24 x 16 map, flat (base 0, height 0), grass (surface 0)
around a rectangular ring road (surface 1) 3 tiles wide, driven clockwise
on screen (east along the top straight). The inner corners of the ring are
cut at 45 degrees with half-tile triangles so the AI, which steers towards
a waypoint about 4.2 tiles ahead, stays on the road in the corners.

Usage: python3 tools/track.py OUT_FILE
"""
import struct
import sys

W, H = 24, 16
ONE = 8192  # fixed point: 1 tile

GRASS, ROAD = 0, 1
PICKUP = 15  # object code of a pickup spawn marker

# Road ring: outer rectangle x 2..21, y 2..13 (tiles, inclusive), hole
# x 5..18, y 5..10 (grass), so every straight is 3 tiles wide.
OUTER = (2, 2, 21, 13)
HOLE = (5, 5, 18, 10)

# Pickup markers: (tile x, tile y, half). Half 0 of a plain tile (flag 0)
# has its centroid at (x + 1/3, y + 1/3); half 1 at (x + 2/3, y + 2/3).
PICKUPS = [
    (16, 2, 1), (16, 4, 0),   # top straight, past the start line
    (20, 8, 0),               # right straight
    (14, 11, 1), (10, 13, 0),  # bottom straight
    (3, 7, 0),                # left straight
]

# Checkpoints in driving order, in tiles: ((x0, y0), (x1, y1)). Each spans
# the 3-tile road plus one tile of grass on either side, so a car cutting
# a little over the grass still passes it. The driving direction across
# each is rotateRight(p1 - p0) = (dy, -dx) (y points down). Checkpoint 0
# is the start/finish line; the grid forms behind it (west), on the top
# straight.
CHECKPOINTS = [
    ((12, 1), (12, 6)),    # 0: top straight, start/finish, drive east
    ((23, 8), (18, 8)),    # 1: right straight, drive south
    ((12, 15), (12, 10)),  # 2: bottom straight, drive west
    ((1, 8), (6, 8)),      # 3: left straight, drive north
]

# Waypoints in driving order on the road centre line (the corner points sit
# on the corner's diagonal, halfway between outer corner and inner
# chamfer). Point 0 is just ahead of the start line, so the AI cars,
# which begin with waypoint 0, drive forward. Consecutive points are
# 2.5 to 3.5 tiles apart.
WAYPOINTS = [
    (14.0, 3.5), (17.5, 3.5), (20.0, 4.0),           # top straight, NE corner
    (20.5, 6.7), (20.5, 9.3), (20.0, 12.0),          # right straight, SE corner
    (16.8, 12.5), (13.6, 12.5), (10.4, 12.5), (7.2, 12.5),
    (4.0, 12.0),                                     # bottom straight, SW corner
    (3.5, 9.3), (3.5, 6.7), (4.0, 4.0),              # left straight, NW corner
    (7.3, 3.5), (10.6, 3.5),                         # top straight to the line
]


def _surface_and_flags():
    """Per-tile surface byte (low nibble half 0, high nibble half 1) and
    diagonal flag (bit 0)."""
    surface = [[GRASS] * W for _ in range(H)]
    diag = [[0] * W for _ in range(H)]
    ox0, oy0, ox1, oy1 = OUTER
    hx0, hy0, hx1, hy1 = HOLE
    for y in range(oy0, oy1 + 1):
        for x in range(ox0, ox1 + 1):
            if not (hx0 <= x <= hx1 and hy0 <= y <= hy1):
                surface[y][x] = ROAD | ROAD << 4
    # Chamfer each inner corner of the hole: the corner tile becomes road,
    # its two neighbours along the hole's edges become half road, so the
    # road edge runs diagonally over two tiles.
    # Flag 0: diagonal (1,0)-(0,1), half 0 = top-left, half 1 = bottom-right.
    # Flag 1: diagonal (0,0)-(1,1), half 0 = top-right, half 1 = bottom-left.
    corners = [
        # corner tile, neighbour tiles, flag, road half
        ((hx0, hy0), [(hx0 + 1, hy0), (hx0, hy0 + 1)], 0, 0),  # NW: road top-left
        ((hx1, hy0), [(hx1 - 1, hy0), (hx1, hy0 + 1)], 1, 0),  # NE: road top-right
        ((hx1, hy1), [(hx1 - 1, hy1), (hx1, hy1 - 1)], 0, 1),  # SE: road bottom-right
        ((hx0, hy1), [(hx0 + 1, hy1), (hx0, hy1 - 1)], 1, 1),  # SW: road bottom-left
    ]
    for (cx, cy), halves, flag, half in corners:
        surface[cy][cx] = ROAD | ROAD << 4
        for x, y in halves:
            surface[y][x] = ROAD << (4 * half)
            diag[y][x] = flag
    return surface, diag


def _objects():
    objects = [[0] * W for _ in range(H)]
    for x, y, half in PICKUPS:
        objects[y][x] |= PICKUP << (4 * half)
    return objects


def packed(v):
    """Util.readPackedInt: leading 1-bits give log2 length."""
    if v < 0:
        raise ValueError(v)
    if v < 0x80:
        return bytes([v])
    if v < 0x4000:
        return bytes([0x80 | v >> 8, v & 0xFF])
    if v < 1 << 29:
        return bytes([0xC0 | v >> 24, v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF])
    raise ValueError(v)


def rle(data):
    """Track.readRunLength: odd header h = run of h>>1 copies of the
    next byte; even header = the literal byte h>>1."""
    out = bytearray()
    i = 0
    while i < len(data):
        j = i
        while j < len(data) and data[j] == data[i]:
            j += 1
        n = j - i
        if n == 1:
            out += packed(data[i] << 1)
        else:
            out += packed(n << 1 | 1) + bytes([data[i]])
        i = j
    return bytes(out)


def _bits(tiles, bit):
    out = bytearray(((W * H - 1) >> 3) + 1)
    for i, v in enumerate(tiles):
        if v >> bit & 1:
            out[i >> 3] |= 1 << (i & 7)
    return bytes(out)


def _i32(v):
    if not -(1 << 24) <= v < 1 << 24:
        raise ValueError(v)
    return struct.pack('>i', v)


def _fixed(t):
    return int(round(t * ONE))


def track_bytes() -> bytes:
    surface, diag = _surface_and_flags()
    objects = _objects()
    flat = lambda rows: bytes(b for row in rows for b in row)
    out = bytearray([0, W, H])  # fmt 0: raw sizes
    out += rle(bytes(W * H))     # base: flat
    out += rle(bytes(W * H))     # height: level 0
    out += rle(flat(surface))
    out += rle(flat(objects))
    flags = flat(diag)
    out += rle(_bits(flags, 0))  # diagonal orientation
    out += rle(_bits(flags, 1))  # "not plain": never set
    out.append(len(CHECKPOINTS))
    for (x0, y0), (x1, y1) in CHECKPOINTS:
        out += b''.join(_i32(_fixed(v)) for v in (x0, y0, x1, y1))
    out.append(len(WAYPOINTS))
    for x, y in WAYPOINTS:
        out += _i32(_fixed(x)) + _i32(_fixed(y))
    return bytes(out)


def sketch():
    """ASCII map: '#' road, '.' grass, '/' or '\\' a half-road tile (the
    tile's diagonal), 'P' a road tile with a pickup marker."""
    surface, diag = _surface_and_flags()
    objects = _objects()
    rows = []
    for y in range(H):
        row = ''
        for x in range(W):
            s = surface[y][x]
            if objects[y][x]:
                c = 'P'
            elif s == 0x11:
                c = '#'
            elif s == 0:
                c = '.'
            else:
                c = '/' if diag[y][x] == 0 else '\\'
            row += c
        rows.append(row)
    return '\n'.join(rows)


if __name__ == '__main__':
    if len(sys.argv) != 2:
        sys.exit('usage: track.py OUT_FILE')
    with open(sys.argv[1], 'wb') as f:
        f.write(track_bytes())
