#!/usr/bin/env python3
"""Writes the game's data files, placeholder art and music into src/main/resources.

Run from the project folder:  python3 tools/make_data.py
The art is blank placeholders, one plain colour per image; the music is a short plain MIDI tune.
Formats are the ones GameView, SpriteSet, TileMap and Actor read (all big-endian).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v):
    return struct.pack(">B", v & 0xFF)


def i16(v):
    return struct.pack(">H", v & 0xFFFF)


def i32(v):
    return struct.pack(">I", v & 0xFFFFFFFF)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(name, w, h, rgb, alpha=255):
    def chunk(kind, body):
        return i32(len(body)) + kind + body + i32(zlib.crc32(kind + body))
    row = b"\0" + bytes(rgb + (alpha,)) * w
    write(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def packed(entries):
    """int16 N, N int32 cumulative end offsets, then the entries."""
    out, end = i16(len(entries)), 0
    for e in entries:
        end += len(e)
        out += i32(end)
    return out + b"".join(entries)


# ---- images: index -> (file number, size, colour) ----
GROUND, MENU_BG, BLUE, GREY, RED, YELLOW, WHITE, ORANGE, STEEL = range(9)
SHEETS = [(40, 40, (70, 150, 60)), (40, 40, (30, 40, 90)), (200, 200, (40, 80, 220)), (200, 200, (150, 150, 160)),
          (200, 200, (220, 40, 40)), (200, 200, (250, 210, 40)), (200, 200, (245, 245, 245)), (200, 200, (240, 130, 30)), (200, 200, (50, 50, 60))]

modules = []


def module(w, h):
    if (w, h) not in modules:
        modules.append((w, h))
    return modules.index((w, h))


def part(slot, w, h, dx, dy):
    return (slot, module(w, h), 0, dx, dy)


EMPTY = (0, 0, 0, 0)


def frame(parts, box=EMPTY, hit=None):
    return (parts, box, hit if hit is not None else box)


def seq(frame_index, me, duration=4, nxt=None):
    return ([(frame_index, duration)], me if nxt is None else nxt)


def sprite(images, frames, seqs):
    out = u8(len(images))
    for img in images:
        out += i16(img) + i16(0)
    out += i16(len(frames))
    for parts, box, hit in frames:
        out += u8(len(parts))
        for p in parts:
            out += b"".join(i16(v) for v in p)
        out += bytes(v & 0xFF for v in box) + b"".join(i16(v) for v in hit) + bytes(4)
    out += i16(len(seqs))
    for steps, nxt in seqs:
        out += u8(len(steps)) + b"".join(i16(f) + i16(d) for f, d in steps)
        out += bytes([0, 0, 0, 0, nxt & 0xFF, 0, 0])
    return out


def one_per_frame(images, frames):
    return sprite(images, frames, [seq(i, i) for i in range(len(frames))])


def rows(count, w, h, gap, x, y, slot=0, skip=()):
    return [part(slot, w, h, x, y + k * gap) for k in range(count) if k not in skip]


SPRITES = {}
# player: walk, catch, idle, hit (hit goes back to idle)
body = frame([part(0, 20, 32, -10, -32)], (-10, -32, 10, 0))
SPRITES[8] = sprite([BLUE], [body], [seq(0, 0), seq(0, 1), seq(0, 2), seq(0, 3, 6, 2)])
# knife: drawn above its origin so a parked knife (y 0) is off screen; hit box 3 px past the collision box
SPRITES[9] = sprite([STEEL], [frame([part(0, 6, 16, -3, -16)], (-3, -16, 3, 0), (-6, -19, 6, 3))], [seq(0, 0)])
# health bar: sequences 0..4 show 1..5 lives, 5 shows none
SPRITES[25] = one_per_frame([RED], [frame([part(0, 8, 10, k * 10, 0) for k in range(n)]) for n in (1, 2, 3, 4, 5, 0)])
# pickup: sequences 0..4 one shape per event kind (potion, armour, speed, clock, magnet), 5 empty
shapes = [(12, 16), (18, 14), (10, 18), (16, 16), (18, 10)]
SPRITES[23] = one_per_frame([YELLOW], [frame([part(0, w, h, -w // 2, -h // 2)], (-8, -8, 8, 8)) for w, h in shapes]
                            + [frame([])])
# armour (0 on, 1 off), hit marker (0 flash then 1 empty), magnet (0 on, 1 off)
SPRITES[48] = one_per_frame([ORANGE], [frame([part(0, 28, 6, -14, -20)]), frame([])])
SPRITES[39] = sprite([RED], [frame([part(0, 14, 14, -7, -40)]), frame([])], [seq(0, 0, 4, 1), seq(1, 1)])
SPRITES[47] = one_per_frame([ORANGE], [frame([part(0, 16, 16, -8, -8)], (-8, -8, 8, 8)), frame([])])
# pause menu: 50 the panel, 49 the five rows (row 0 at the bottom) with the chosen one yellow (both drawn at the screen centre + 50)
SPRITES[50] = sprite([GREY], [frame([part(0, 150, 130, -75, -120)])], [seq(0, 0)])
SPRITES[49] = one_per_frame([WHITE, YELLOW], [frame(rows(5, 120, 16, 24, -60, -110, 0, (4 - k,)) + [part(1, 120, 16, -60, -14 - 24 * k)])
                                              for k in range(5)])
# main menu: one sequence per item 0..6 from the bottom up (down and left go to the item before), the chosen
# item yellow; item 2 is never chosen and not drawn
SPRITES[46] = one_per_frame([WHITE, YELLOW], [frame(rows(7, 120, 18, 26, -60, 0, 0, (4, 6 - k)) + ([part(1, 120, 18, -60, 156 - 26 * k)] if k != 2 else []))
                                              for k in range(7)])
# settings row: 2 on (full box), 3 off (thin line); the label bar in white
label = part(0, 100, 16, -80, -8)
SPRITES[40] = one_per_frame([WHITE, YELLOW], [frame([label]), frame([label]), frame([label, part(1, 24, 16, 30, -8)]),
                                              frame([label, part(1, 24, 4, 30, 4)])])
# settings cursor: beside row 0, sound (screen y 140), or row 1, vibration above it (screen y 100), so up goes up;
# it stands at actor 50's place + 5; the game-over copy (param 8) marks retry (1) above the main menu (0) beside that panel
SPRITES[52] = one_per_frame([YELLOW], [frame([part(0, 10, 10, 20, 130)]), frame([part(0, 10, 10, 20, 90)])])
# exit prompt: sequences 0 and 1 empty, 2 a plain panel at the screen centre (drawn on the exit screen only)
SPRITES[42] = one_per_frame([GREY], [frame([]), frame([]), frame([part(0, 160, 80, -80, -40)])])
# page icons: one per page, page 0 on the right (left goes to the next page), locked grey (0) or open white (1), with 1..3 marks
for t, marks in ((26, 1), (29, 2), (30, 3)):
    SPRITES[t] = one_per_frame([WHITE, GREY], [frame([part(box, 40, 40, -20, -20)] + [part(1 - box, 6, 6, -16 + 10 * k, 10) for k in range(marks)])
                                                for box in (1, 0)])
# page header on the stage screen: sequence per page shows 1..3 marks
SPRITES[38] = one_per_frame([WHITE], [frame([part(0, 8, 8, -16 + 12 * k, -4) for k in range(n)]) for n in (1, 2, 3)])
# page cursor: a yellow frame around a 40 x 40 icon
SPRITES[28] = sprite([YELLOW], [frame([part(0, 48, 3, -24, -24), part(0, 48, 3, -24, 21), part(0, 3, 48, -24, -24),
                                       part(0, 3, 48, 21, -24)])], [seq(0, 0)])
# stage slots: sequences 0..3 highlight slot 0..3, 9 shows a locked stage (no highlight)
slots = [frame([part(0, 40, 40, -100 + 52 * s, -20) for s in range(4) if s != k] + [part(1, 40, 40, -100 + 52 * k, -20)])
         for k in range(4)]
slots.append(frame([part(0, 40, 40, -100 + 52 * s, -20) for s in range(4)]))
SPRITES[33] = sprite([WHITE, YELLOW], slots, [seq(k, k) for k in range(4)] + [seq(0, k) for k in range(4, 9)] + [seq(4, 9)])


def obj(kind, x, y, sequence=0, params=(), flags=0x18):
    """A scene object: present (0x10) and always active (0x08) unless told otherwise."""
    images = ANIM_IMAGES[kind]
    body = (u8(kind) + u8(sequence) + u8(flags) + u8(len(params)) + i16(x) + i16(y) + i16(0) * 4
            + bytes(p & 0xFF for p in params) + b"".join(i16(img) for img in images) + i16(0))
    return i16(len(body)) + body


ANIM_IMAGES = {}
for kind, data in SPRITES.items():
    ANIM_IMAGES[kind] = [struct.unpack(">H", data[1 + 4 * k:3 + 4 * k])[0] for k in range(data[0])]

PLAY = ([obj(8, 120, 275, 2), obj(25, 15, 35, 2)] + [obj(9, 120, 400, 0, (0,)) for _ in range(12)]
        + [obj(23, 0, -20, 5), obj(48, 120, 256, 1), obj(39, 120, 275, 1), obj(47, 0, -20, 1), obj(50, 0, 0),
           obj(49, 0, 0), obj(40, 240, 150, 3, (4, 2)), obj(40, 240, 110, 3, (4, 3))])
MENU = [obj(28, 120, 70), obj(38, 120, 70, 0, (3,)), obj(46, 120, 90, 0, (1,)), obj(40, 120, 150, 3, (4, 2)),
        obj(40, 120, 110, 3, (4, 3)), obj(50, 0, 0), obj(52, 0, 5, 0, (4,)), obj(52, 0, 5, 0, (8,)), obj(42, 120, 160, 2, (7,)), obj(26, 180, 160, 1, (2, 0)),
        obj(29, 120, 160, 0, (2, 1)), obj(30, 60, 160, 0, (2, 2)), obj(33, 120, 240, 0, (3,))]


def scene(objects):
    return i16(len(objects)) + b"".join(objects)


def tile_map(sheet, tiles):
    return u8(0) + i16(sheet) + i16(6) + i16(8) + i16(40) + i16(40) + b"".join(i16(t) for t in tiles)


def mask(bits):
    return struct.pack(">Q", sum(1 << b for b in set(bits)))


def level(images, kinds, map_entry):
    return mask(images + [img for k in kinds for img in ANIM_IMAGES[k]]) + mask(kinds) + u8(map_entry)


def midi():
    notes = [60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65]
    track = b"\x00\xc0\x00"
    for n in notes:
        track += b"\x00\x90" + bytes([n, 80]) + b"\x83\x60\x80" + bytes([n, 0])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + i32(6) + i16(0) + i16(1) + i16(480) + b"MTrk" + i32(len(track)) + track


def main():
    os.makedirs(OUT, exist_ok=True)
    for n, (w, h, rgb) in enumerate(SHEETS):
        png("i%d.png" % n, w, h, rgb)
    write("img.bin", packed([i16(len(SHEETS)) + b"".join(i16(n << 8) for n in range(len(SHEETS))) + i16(0)]))
    write("mod.bin", packed([i16(1) + i16(len(modules)) + b"".join(i16(0) + i16(0) + i16(w) + i16(h) for w, h in modules)]))
    write("anim.bin", packed([b"".join(i32(len(SPRITES.get(k, b""))) + SPRITES.get(k, b"") for k in range(54))]))
    play_kinds = [8, 9, 23, 25, 39, 40, 47, 48, 49, 50]
    menu_kinds = [26, 28, 29, 30, 33, 38, 40, 42, 46, 50, 52]
    write("addi.bin", packed([u8(4) + u8(1) + u8(1) + level([GROUND], play_kinds, 0) * 3 + level([MENU_BG], menu_kinds, 1)]))
    write("map.bin", packed([tile_map(GROUND, [511] * 42 + [0] * 6), tile_map(MENU_BG, [0] * 48)]))
    write("scn.bin", packed([scene(PLAY)] * 3 + [scene(MENU)]))
    for name, w, h, rgb in [("logo0", 120, 60, (200, 30, 30)), ("logo1", 120, 60, (230, 230, 230)),
                            ("logo2", 120, 60, (30, 90, 200)), ("logo3", 120, 60, (240, 200, 60)),
                            ("issound", 216, 16, (250, 210, 40)), ("string", 48, 16, (245, 245, 245)),
                            ("speak", 180, 120, (245, 245, 245)), ("passmal", 120, 40, (40, 160, 60)),
                            ("blwel_logo", 160, 30, (240, 130, 30)), ("over", 160, 40, (200, 30, 30)),
                            ("over_ren", 80, 80, (40, 80, 220)), ("passlevelimg", 160, 40, (40, 160, 60)),
                            ("passlevelren", 80, 80, (40, 80, 220)), ("passlevelstl", 160, 30, (250, 210, 40))]:
        png(name + ".png", w, h, rgb)
    for k in range(1, 5):
        png("hongkuang_%d.png" % k, 240, 320, (255, 0, 0), 70)
    write("m0.mid", midi())


if __name__ == "__main__":
    main()
