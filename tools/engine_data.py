#!/usr/bin/env python3
"""Writes the match engine's data and placeholder art into src/main/resources.

Resource n is "/n.bin" (data) or "/n.png" (image); the game names it 0x80000000 | n.
  5-32   player frames: width, height (shorts), then RLE palette indices (255, count, value)
  33-60  their palettes: colour count, RGB triples (GameScene.buildPaletteStream recolours them)
  61-68  court, two sets of 2x2 tiles      69  status panel        80-84 shadows and markers
  85/86  ball and referee frame strips      89  font widths         90/91 stat bar icons
  92/93  ball and referee animations        95  player animation    98  score digits
  99-105 sounds (WAV)                       106 teams
Run from anywhere: python3 tools/engine_data.py
"""
import os, struct, wave, zlib, math

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
W, H = 176, 220                      # MicroEmulator's default screen
HUD_H = 32                           # status panel height
TILE_W, TILE_H = 98, 91              # court tiles: the 2x2 grid covers the play area

# Teams: display name (strings 230+), short name, shirt and trim colour (GameScene.colorRamps),
# division, skin tone 0-3, shooting 0-2, style 0-2, then per unit: toughness, pace,
# jump, handling (1-9).
TEAMS = [
    ("Harbor Hawks", "Hawks", 7, 0, 0, 1, 1, 1, [7, 6, 5, 6, 5, 7, 6, 5, 6, 5, 5, 7]),
    ("Uptown Kings", "Kings", 9, 2, 0, 2, 2, 2, [6, 5, 6, 7, 6, 6, 5, 6, 5, 6, 6, 5]),
    ("Riverside Rockets", "Rockets", 4, 0, 0, 0, 1, 0, [5, 4, 5, 4, 4, 5, 4, 5, 5, 4, 4, 5]),
    ("Northgate Knights", "Knights", 13, 3, 0, 3, 0, 1, [4, 4, 3, 4, 4, 3, 4, 4, 3, 4, 4, 3]),
    ("Bay Street Bulls", "Bulls", 5, 0, 0, 1, 1, 0, [6, 5, 5, 5, 5, 6, 5, 5, 5, 5, 6, 5]),
    ("Eastside Eagles", "Eagles", 11, 2, 1, 0, 2, 2, [7, 7, 6, 6, 6, 6, 7, 6, 6, 7, 6, 6]),
    ("Subway Sharks", "Sharks", 6, 13, 1, 2, 1, 1, [5, 6, 5, 5, 6, 5, 5, 5, 5, 6, 5, 5]),
    ("Factory Foxes", "Foxes", 10, 13, 1, 1, 0, 0, [4, 5, 4, 4, 5, 4, 4, 4, 4, 5, 4, 4]),
    ("Market Mavericks", "Mavs", 8, 2, 1, 3, 1, 2, [6, 6, 6, 5, 6, 6, 5, 6, 6, 5, 6, 6]),
    ("Bridge Bombers", "Bombers", 1, 4, 1, 0, 2, 1, [3, 4, 4, 3, 4, 3, 4, 3, 3, 4, 3, 4]),
    ("Southside Suns", "Suns", 3, 14, 2, 2, 2, 0, [7, 6, 6, 7, 6, 7, 6, 6, 7, 6, 6, 6]),
    ("Dockyard Dogs", "Dogs", 16, 2, 2, 1, 0, 0, [5, 5, 4, 5, 5, 5, 4, 5, 5, 4, 5, 5]),
    ("Canal Cobras", "Cobras", 11, 0, 2, 0, 1, 2, [6, 5, 6, 6, 5, 6, 6, 5, 6, 6, 5, 6]),
    ("Park Panthers", "Panthers", 13, 4, 2, 3, 1, 1, [4, 4, 5, 4, 4, 4, 5, 4, 4, 4, 4, 5]),
    ("Station Storm", "Storm", 12, 6, 2, 1, 2, 2, [5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 4, 5]),
    ("Westend Wolves", "Wolves", 1, 12, 3, 0, 1, 1, [7, 6, 7, 6, 7, 6, 6, 7, 6, 6, 7, 6]),
    ("Skyline Stars", "Stars", 7, 2, 3, 2, 2, 2, [6, 6, 5, 6, 6, 5, 6, 6, 5, 6, 6, 5]),
    ("Alley Cats", "Cats", 14, 3, 3, 1, 0, 0, [5, 4, 4, 5, 4, 4, 5, 4, 4, 5, 4, 4]),
    ("Central Comets", "Comets", 15, 0, 3, 2, 1, 1, [5, 6, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6]),
    ("Old Town Titans", "Titans", 2, 8, 3, 3, 0, 2, [3, 3, 4, 3, 3, 4, 3, 3, 4, 3, 3, 3]),
]

# The colours that buildPaletteStream looks for: outline, grey, white, shirt 3-6, skin 7-10,
# trim 11-14. A frame pixel holds palette index + 1; 0 is transparent.
PALETTE = [(0, 0, 0), (133, 131, 131), (255, 255, 255), (190, 192, 0), (252, 255, 1),
           (225, 225, 128), (254, 255, 179), (87, 63, 43), (131, 90, 57), (164, 105, 58),
           (187, 113, 53), (178, 0, 0), (240, 0, 0), (255, 0, 0), (255, 111, 111)]

# Player images 0-27: (facing, legs, arms); facing f(ront) b(ack) l(eft) r(ight).
POSES = [("f", "stand", "down"), ("b", "stand", "down"), ("l", "stand", "down"), ("r", "stand", "down"),
         ("f", "runA", "down"), ("f", "runB", "down"), ("b", "runA", "down"), ("b", "runB", "down"),
         ("l", "runA", "down"), ("l", "runB", "down"), ("r", "runA", "down"), ("r", "runB", "down"),
         ("f", "stand", "up"), ("b", "stand", "up"), ("l", "bent", "up"), ("r", "bent", "up"),
         ("b", "stand", "chest"), ("f", "stand", "chest"), ("l", "stand", "outl"), ("r", "stand", "outr"),
         ("l", "fall", "up"), ("r", "fall", "up"), ("l", "lie", "down"), ("r", "lie", "down"),
         ("l", "bent", "outl"), ("r", "bent", "outr"), ("b", "hang", "up"), ("f", "bent", "out")]
FW, FH = 14, 30

# Player animation, frames 0-90 as Unit sets them: (first frame, images, ms per frame or -1 to
# hold on the last); a run of images loops unless held. Hand point: arms up or not.
ANIM = [(0, [12], -1), (1, [12], -1), (2, [14], -1), (3, [15], -1),
        (4, [16, 6, 16, 7], 150), (8, [8, 18, 9, 18], 150), (12, [10, 19, 11, 19], 150),
        (16, [13], -1), (17, [14, 24], 200), (19, [15, 25], 200), (21, [14, 24], 200), (23, [15, 25], 200),
        (25, [26], -1), (26, [26, 20], 300), (28, [26, 21], 300),
        (30, [20], -1), (31, [22], -1), (32, [21], -1), (33, [23], -1),
        (34, [1], -1), (35, [0], -1), (36, [2], -1), (37, [2], -1), (38, [3], -1), (39, [3], -1),
        (40, [16], -1), (41, [17], -1), (42, [18], -1), (43, [18], -1), (44, [19], -1), (45, [19], -1),
        (46, [27, 1], 400), (48, [27, 0], 400), (50, [27, 2], 400), (52, [27, 3], 400),
        (54, [6, 1, 7, 1], 120), (58, [4, 0, 5, 0], 120), (62, [8, 2, 9, 2], 120), (66, [10, 3, 11, 3], 120),
        (70, [8, 2, 9, 2], 120), (74, [10, 3, 11, 3], 120),
        (78, [13], -1), (79, [14], -1), (80, [14], -1), (81, [15], -1), (82, [15], -1),
        (83, [25, 15, 25], -1), (86, [24, 14, 24], -1), (89, [25], -1), (90, [24], -1)]


def png(name, pixels):
    """pixels: rows of (r, g, b, a)."""
    h, w = len(pixels), len(pixels[0])
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def canvas(w, h, colour=(0, 0, 0, 0)):
    return [[colour] * w for _ in range(h)]


def rect(img, x, y, w, h, colour):
    for yy in range(max(y, 0), min(y + h, len(img))):
        for xx in range(max(x, 0), min(x + w, len(img[0]))):
            img[yy][xx] = colour


def ellipse(img, cx, cy, rx, ry, colour):
    for yy in range(len(img)):
        for xx in range(len(img[0])):
            if ((xx + 0.5 - cx) / rx) ** 2 + ((yy + 0.5 - cy) / ry) ** 2 <= 1:
                img[yy][xx] = colour


def data(name, payload):
    with open(os.path.join(OUT, name + '.bin'), 'wb') as f:
        f.write(payload)


# --- players ---------------------------------------------------------------------------------
def figure(facing, legs, arms):
    g = [[0] * FW for _ in range(FH)]
    def put(x, y, w, h, v):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if 0 <= xx < FW and 0 <= yy < FH:
                    g[yy][xx] = v + 1
    if legs == "lie":
        put(0, 25, 4, 4, 9); put(0, 24, 4, 1, 0); put(4, 24, 5, 5, 4); put(9, 25, 5, 3, 8)
        return g if facing == "l" else [row[::-1] for row in g]
    low = 3 if legs == "bent" else 0
    hx = {"l": 3, "r": 5}.get(facing, 4)
    put(hx, 1 + low, 6, 6, 9)                                   # head
    put(hx, 1 + low, 6, 2 if facing != "b" else 5, 0)           # hair
    put(3, 7 + low, 8, 10, 4); put(3, 7 + low, 1, 10, 3); put(10, 7 + low, 1, 10, 5)   # shirt
    put(3, 17 + low, 8, 4, 12); put(3, 17 + low, 8, 1, 11)      # shorts
    leg = {"stand": [(4, 0), (8, 0)], "runA": [(2, 0), (9, 1)], "runB": [(4, 1), (10, 0)],
           "bent": [(4, 0), (8, 0)], "fall": [(4, 0), (8, 0)], "hang": [(4, 0), (8, 0)]}[legs]
    for x, lift in leg:
        put(x, 21 + low, 2, 7 - low - lift * 2, 8)
        put(x, 28 - lift * 2, 2, 2, 2)
    if arms == "down":
        put(1, 8 + low, 2, 8, 9); put(11, 8 + low, 2, 8, 9)
    elif arms == "up":
        put(2, 0, 2, 8 + low, 9); put(10, 0, 2, 8 + low, 9)
    elif arms == "chest":
        put(2, 11, 10, 2, 9)
    else:
        if arms != "outr":
            put(0, 10 + low, 3, 2, 9)
        if arms != "outl":
            put(11, 10 + low, 3, 2, 9)
    if legs == "fall":                                          # lean over
        g = [row[(y // 6) * (1 if facing == "l" else -1):] + row[:(y // 6) * (1 if facing == "l" else -1)]
             for y, row in enumerate(g)]
    return g


def rle(indices):
    out, i = bytearray(), 0
    while i < len(indices):
        n = 1
        while i + n < len(indices) and indices[i + n] == indices[i] and n < 255:
            n += 1
        if n >= 3:
            out += bytes([255, n, indices[i]])
        else:
            out += bytes(indices[i:i + n])
        i += n
    return bytes(out)


def frame_record(image, source_x, width, off_x, off_y, duration, nxt, hit_x, hit_y, depth):
    return struct.pack('>BhBbbhBbbb', image, source_x, width, off_x, off_y, duration, nxt, hit_x, hit_y, depth)


def write_players():
    palette = bytes([len(PALETTE)]) + bytes(c for rgb in PALETTE for c in rgb)
    for i, pose in enumerate(POSES):
        g = figure(*pose)
        data(str(5 + i), struct.pack('>hh', FW, FH) + rle([v for row in g for v in row]))
        data(str(33 + i), palette)
    frames = {}
    for first, images, ms in ANIM:
        for k, image in enumerate(images):
            last = k == len(images) - 1
            nxt = first + k if last and ms < 0 else (first if last else first + k + 1)
            up = POSES[image][2] == "up"
            frames[first + k] = frame_record(image, 0, FW, FW // 2, FH, -1 if last and ms < 0 else ms,
                                             nxt, 7 if up else 12, 0 if up else 15, 32)
    assert sorted(frames) == list(range(91))
    data('95', bytes([91]) + b''.join(frames[i] for i in range(91)))


# --- ball, referee, markers ------------------------------------------------------------------
def write_small_art():
    orange, dark = (235, 110, 20, 255), (60, 30, 10, 255)
    ball = canvas(24, 6)
    for k in range(4):
        ellipse_part = canvas(6, 6)
        ellipse(ellipse_part, 3, 3, 3, 3, orange)
        for t in range(-2, 3):                                  # a seam that turns
            x, y = [(3 + t, 3), (3 + t, 3 + t), (3, 3 + t), (3 - t, 3 + t)][k]
            if 0 <= x < 6 and 0 <= y < 6:
                ellipse_part[y][x] = dark
        for y in range(6):
            ball[y][k * 6:k * 6 + 6] = ellipse_part[y]
    png('85', ball)
    data('92', bytes([4]) + b''.join(frame_record(0, k * 6, 6, 3, 3, 100, (k + 1) % 4, 0, 0, 0) for k in range(4)))
    ref = canvas(24, 28)
    for k in range(2):
        o = k * 12
        rect(ref, o + 3, 1, 6, 6, (200, 150, 110, 255))
        rect(ref, o + 3, 1, 6, 2, (30, 30, 30, 255))
        for y in range(7, 17):
            rect(ref, o + 2, y, 8, 1, (255, 255, 255, 255) if y % 2 else (20, 20, 20, 255))
        rect(ref, o + 2, 17, 8, 9, (20, 20, 20, 255))
        rect(ref, o + 2, 26, 8, 2, (240, 240, 240, 255))
        rect(ref, o + 0, 8, 2, 7, (200, 150, 110, 255))
        rect(ref, o + 10, 0 if k else 8, 2, 7, (200, 150, 110, 255))
    png('86', ref)
    data('93', bytes([2]) + b''.join(frame_record(0, k * 12, 12, 6, 28, -1, k, 0, 0, 0) for k in range(2)))
    shadow = canvas(6, 3); ellipse(shadow, 3, 1.5, 3, 1.5, (0, 0, 0, 110)); png('80', shadow)
    shadow = canvas(14, 5); ellipse(shadow, 7, 2.5, 7, 2.5, (0, 0, 0, 110)); png('81', shadow)
    for name, colour in (('82', (255, 255, 255, 255)), ('83', (255, 60, 60, 255)), ('84', (60, 255, 60, 255))):
        mark = canvas(7, 5)
        for y in range(4):
            rect(mark, y, y, 7 - 2 * y, 1, colour)
        png(name, mark)
    icons = canvas(12, 21)
    for row, colour in enumerate(((255, 0, 0, 255), (0, 255, 0, 255), (0, 0, 255, 255))):
        rect(icons, 0, row * 7, 12, 6, colour)
    png('90', icons)
    frame = canvas(12, 8); rect(frame, 0, 0, 12, 8, (255, 255, 255, 255)); rect(frame, 1, 1, 10, 6, (255, 0, 0, 255))
    png('91', frame)


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"]


def write_hud():
    digits = canvas(70, 10)
    for d, bits in enumerate(DIGITS):
        for i, b in enumerate(bits):
            if b == "1":
                rect(digits, d * 7 + 1 + (i % 3) * 2, (i // 3) * 2, 2, 2, (255, 255, 255, 255))
    png('98', digits)
    hud = canvas(W, HUD_H, (20, 24, 60, 255))
    rect(hud, 0, HUD_H - 2, W, 2, (240, 200, 40, 255))
    for x in (8, 113):
        rect(hud, x, 1, 55, 15, (40, 50, 110, 255))
    for x in (25, 128):
        rect(hud, x - 2, 17, 19, 13, (0, 0, 0, 255))
    png('69', hud)
    data('89', bytes([4, 1] + [5] * 94))


# --- court -----------------------------------------------------------------------------------
def segments():
    def jdiv(a, b):
        q = abs(a) // abs(b)
        return q if (a < 0) == (b < 0) else -q
    mul = lambda a, b: (a * b) >> 8
    div = lambda a, b: jdiv(a << 8, b)
    top, left, span, bottom, right = [v << 8 for v in (40, 17, 23, 8, 20)]
    proj, l, s = [], left, span
    for i in range(66):
        proj.append(div(mul(l, top), top - s))
        l += jdiv(bottom - left, 66)
        s += jdiv(right - span, 66)
    l, s = div(mul(left, top), top - span), div(mul(bottom, top), top - right)
    step, seg = jdiv(s - l, 54), []
    for j in range(54):
        k = next((k for k in range(65) if proj[k] >= l > proj[k + 1]), 65)
        seg.append(min(k, 61))
        l += step
    return seg


SEG = segments()


def screen(x, y, z=0):
    """Horizon.mapX / mapCurve / mapDepth for a court point in units."""
    row = min(max(int(y * 2), 0), 53)
    n3 = 177 + 123 * SEG[row] // 53
    x = min(max(x, -25), 25)
    sx = int((x + 25) * 256) * n3 // 50 // 256 + int((W - n3) / 2)
    return sx, SEG[row] + 125 - int(z * 256) * 58 // 256 // 10


def write_court(first, wall, floor, line):
    pic = canvas(2 * TILE_W, 2 * TILE_H, wall)
    top = HUD_H - 6
    def plot(x, y, z, colour, size=1):
        sx, sy = screen(x, y, z)
        rect(pic, sx + 10 - size // 2, sy - top, size, size, colour)
    for sy in range(125, 2 * TILE_H + top):
        rect(pic, 0, sy - top, 2 * TILE_W, 1, floor)
    for i in range(1001):
        t = i / 1000.0
        plot(-25 + 50 * t, 0, 0, line)                          # baseline
        plot(-4 + 8 * t, 10, 0, line)                           # key
        plot(-4, 10 * t, 0, line); plot(4, 10 * t, 0, line)
        if t <= 0.5:                                            # the 2-point line, 19 units out
            plot(-14 - 5 * 2 * t, 5 * 2 * t, 0, line); plot(14 + 5 * 2 * t, 5 * 2 * t, 0, line)
        else:
            plot(-19 + 19 * (2 * t - 1), 5 + 19 * (2 * t - 1), 0, line)
            plot(19 - 19 * (2 * t - 1), 5 + 19 * (2 * t - 1), 0, line)
    for i in range(201):                                        # pole, board and rim
        t = i / 200.0
        plot(0, 3, 12 * t, (90, 90, 90, 255), 2)
    bx0, by0 = screen(-3, 4, 13)
    bx1, by1 = screen(3, 4, 8.5)
    rect(pic, bx0 + 10, by0 - top, bx1 - bx0, by1 - by0, (30, 30, 30, 255))
    rect(pic, bx0 + 11, by0 - top + 1, bx1 - bx0 - 2, by1 - by0 - 2, (250, 250, 250, 255))
    rx, ry = screen(0, 5, 9.25)
    ellipse(pic, rx + 10, ry - top, 5, 1.5, (240, 90, 20, 255))
    for k in range(4):
        tile = [row[(k % 2) * TILE_W:(k % 2 + 1) * TILE_W] for row in pic[(k // 2) * TILE_H:(k // 2 + 1) * TILE_H]]
        png(str(first + k), tile)


# --- sounds and teams ------------------------------------------------------------------------
def write_sounds():
    tunes = {99: [523, 659, 784], 100: [392, 330, 262], 101: [523, 659, 784, 1047], 102: [440],
             103: [523, 784], 104: [330, 330], 105: [659, 988]}
    for n, notes in tunes.items():
        path = os.path.join(OUT, '%d.bin' % n)
        w = wave.open(path, 'wb')
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * f * i / 8000))
                            for f in notes for i in range(800)))
        w.close()


def write_teams():
    out = bytearray([len(TEAMS)])
    for name, short, shirt, trim, division, skin, shooting, style, stats in TEAMS:
        for text in (name, short):
            b = text.encode('utf-8')
            out += struct.pack('>H', len(b)) + b
        out += bytes([shirt, trim, division, skin, shooting, style] + stats)
    data('106', bytes(out))


if __name__ == '__main__':
    write_players()
    write_small_art()
    write_hud()
    write_court(61, (70, 30, 30, 255), (200, 140, 70, 255), (255, 255, 255, 255))
    write_court(65, (60, 90, 150, 255), (90, 90, 100, 255), (250, 220, 60, 255))
    write_sounds()
    write_teams()
