#!/usr/bin/env python3
"""Writes the field data of the new game (script record 84, GameEngine.startScript) into
src/main/resources: one 30x20 map with a pillar, the leader and two NPCs with their scripts.

Every file is written as its reader takes it (big-endian, DataInputStream):
- /map.dat, /scene.dat, /imgMapPackage.dat (RenderUtil.loadResourceEntry / loadImageGroup):
  short 'A', short n, n x {byte length, name}, n x {int start, int end} counted from the end of
  that table, then the entries' bytes.
- a map entry (MapView.parseMap): byte layers; per layer byte cols, byte rows, byte tile width,
  byte tile height, cols*rows tile bytes stored column by column (0xFF = none), short names,
  names x {byte length, name, short attr} (attr bit 15 = passable). Layer L's tiles are the
  pack's PNGs drawn as image 300 * (L + 1) + k.
- a layout entry of /scene.dat (GameEngine.parseShortGrid): short rows, per row byte n + n shorts.
- /SPackage.dat (ScriptLoader.loadScript): char 'a', short records, records x {short id, short
  size}, then per record: the map config (short n + n operands, MapView.loadConfig), the walkers
  (short n + rows of short len + operands, Sprite.load), the packages (short n; per package the
  head: short n + operands {type 1 = active, event slot, trigger, area flag}, then short
  commands + commands x {short len, opcode, operands}), the string, int and short-array pools.
  An operand word is kind << 13 | index (ScriptInterpreter.kindOf/argOf).
- /data/s<id>_c.bin, _f.bin, _m.bin (GameEngine.loadByteTable / loadByteRows / loadByteCube).
- /images/s<id>.png: the walkers (run after gen_resources.py, which writes blank images).

Run from the project root: python3 tools/gen_field.py [resources-dir]
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def shorts(*v):
    return struct.pack('>%dH' % len(v), *[x & 0xFFFF for x in v])


def pack(entries):
    """The 'A' pack: entries is a list of (name, bytes)."""
    head = shorts(0x41, len(entries))
    table, body = b'', b''
    for name, data in entries:
        head += bytes([len(name)]) + name.encode()
        table += struct.pack('>ii', len(body), len(body) + len(data))
        body += data
    return head + table + body


def png(w, h, colours, pixel):
    """8-bit palette PNG; pixel(x, y) gives a palette index."""
    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(pixel(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in colours)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- the map
COLS, ROWS = 30, 20
PILLAR = (6, 7)                 # the blocked tile: floor on both sides above and below it
TILES = [('floor', 0x8000), ('wall', 0x0000)]


def tile(c, r):
    edge = c in (0, COLS - 1) or r in (0, ROWS - 1)
    return 1 if edge or (c, r) == PILLAR else 0


def layer(tiles, names):
    b = bytes([COLS, ROWS, 16, 16]) + bytes(tiles) + shorts(len(names))
    for name, attr in names:
        b += bytes([len(name)]) + name.encode() + shorts(attr)
    return b


MAP = (bytes([2]) + layer([tile(c, r) for c in range(COLS) for r in range(ROWS)], TILES)
       + layer([0xFF] * (COLS * ROWS), []))

FLOOR = png(16, 16, [(0, 0, 0), (60, 150, 60), (40, 120, 40)],
            lambda x, y: 2 if x == 0 or y == 0 else 1)
WALL = png(16, 16, [(0, 0, 0), (120, 110, 100), (70, 60, 50)],
           lambda x, y: 2 if y % 8 == 7 or x == (0 if y < 8 else 8) else 1)


def walker(rgb):
    """16x24: head and body on a transparent ground."""
    def px(x, y):
        if y < 8:
            return 2 if 4 <= x < 12 and y >= 1 else 0
        return 1 if 2 <= x < 14 else 0
    return png(16, 24, [(0, 0, 0), rgb, (240, 200, 160)], px)


# ---------------------------------------------------------------- the script record
def S(i): return i                  # string pool entry
def L(n): return 0xA000 | n         # literal number
def N(n): return 0xC000 | n         # negative literal
T, F = 0xE000, 0xE001               # true, false
NONE = 8191                         # "null"
PRICE = 300                         # the shopkeeper's eggs and books

STRINGS = ['小镇', 'field1', 'field1_obj', '史莱姆,蝙蝠', '勇者', '村长', '店主',
           'sprite,1', 'sprite,2', '欢迎来到小镇！去找店主谈谈吧。',
           '这瓶药水送给你，路上小心。', 'add', 'event[10]=0', 'event[10]', '1',
           '要买点什么？', 'event[106]', '买物品,买装备,卖物品,魔法蛋,技能书,离开', 'choice=0',
           'choice=1', 'choice=2', 'choice=3', 'choice=4', 'sub', '钱不够了',
           'money>%d&event[11]<5' % (PRICE - 1), 'event[11]', 'event[11]+1',
           'money>%d&event[12]<5' % (PRICE - 1), 'event[12]', 'event[12]+1']
ARRAYS = [
    [0, 1],                        # 0: encounter enemy ids (MapView.enemyIds)
    [0, 64, 112, 0, 0, 0],         # 1: leader s0 on tile (4, 7), facing up
    [1, 64, 96, 0, 0, 2],          # 2: NPC 1 (s1) on tile (4, 6), facing down
    [2, 80, 80, 0, 0, 2],          # 3: NPC 2 (s2) on tile (5, 5), facing down
    [0, 3, 9, 10, 12],             # 4: the shop's items (item.dat)
    [0, 5, 10, 15, 22, 1, 16],     # 5: the shop's gear (equip.dat): the first of each kind, then
                                   #    the next sword and armour
]
CONFIG = [L(0), S(0), S(1), S(2), L(1), L(1), 0, S(3)]
WALKERS = [[S(4), T, L(0), F, T, 1], [S(5), T, L(0), T, T, 2], [S(6), T, L(0), T, T, 3]]
# The start package (head type 0) runs whenever the map loads (GameEngine's loading step 40):
# it sets event[106], the flag that opens the mall (the field's right soft key, page 59), the
# pay pages and the revive for gold.
# Talking (select key facing the NPC) runs the package, one command a frame; a page that opens
# (a dialog, the choice box, a shop) holds the script until it closes. CMD_4 dialog {head (-1
# none), side, name, text}; 255 if {condition} .. 237 else .. 254 end; CMD_3 item {"add", item
# id, count}; CMD_6 assignment {variable, value}; CMD_16 choice box {full screen, caption,
# options}, the answer read as "choice"; CMD_41 item shop {stock}, CMD_40 gear shop {stock},
# CMD_42 sell; CMD_31 gold {"add" or not, amount}; CMD_87 magic egg {egg}, CMD_88 skill book
# {book}; CMD_37 message {text}. NPC 2 gives item 0 the first time (event[10] = 1), and keeps
# a shop after that: eggs and books for PRICE gold, each sold once (event[11], [12]).
def sale(test, command, count):
    """If the test holds: the gold goes, the next egg or book (event count) comes."""
    return [[255, test], [31, S(23), L(PRICE)], [command, count], [6, count, count + 1], [237],
            [37, S(24)], [254]]


PACKAGES = [
    ([L(0), N(1), NONE, F], [[6, S(16), S(14)]]),
    ([L(1), N(1), S(7), F], [[4, N(1), L(0), S(5), S(9)]]),
    ([L(1), N(1), S(8), F], [[255, S(12)], [4, N(1), L(0), S(6), S(10)], [3, S(11), L(0), L(1)],
                             [6, S(13), S(14)], [237], [16, F, S(15), S(17)],
                             [255, S(18)], [41, 4], [254], [255, S(19)], [40, 5], [254],
                             [255, S(20)], [42], [254],
                             [255, S(21)]] + sale(S(25), 87, S(26)) + [[254],
                             [255, S(22)]] + sale(S(28), 88, S(29)) + [[254], [254]]),
]


def rows(rs):
    return shorts(len(rs)) + b''.join(shorts(len(r), *r) for r in rs)


def record():
    b = shorts(len(CONFIG), *CONFIG) + rows(WALKERS) + shorts(len(PACKAGES))
    for head, commands in PACKAGES:
        b += shorts(len(head), *head) + rows(commands)
    b += shorts(len(STRINGS))
    for s in STRINGS:
        b += shorts(len(s.encode())) + s.encode()
    return b + shorts(0) + rows(ARRAYS)


def spackage(records):
    b = shorts(ord('a'), len(records))
    for rid, body in records:
        b += shorts(rid, len(body))
    return b + b''.join(body for _, body in records)


# ---------------------------------------------------------------- walker tables
# _c: one 16x24 rectangle; _f: one frame of one piece {rect 0, dx -8, dy 0, dx flipped -8,
# flip 0} (drawn bottom-left at posX + 8 + dx, posY); _m: action 0, one step {frame 0, flip 0,
# duration 1, dx, dx flipped, dy, 0} (the other actions fall back to action 0).
SPRITE_C = shorts(1) + bytes([0, 0, 16, 24])
SPRITE_F = bytes([1, 1, 0, 0xF8, 0, 0xF8, 0])
SPRITE_M = bytes([1, 0, 1, 0, 0, 1, 0, 0, 0, 0])


def main():
    write('map.dat', pack([('field1', MAP)]))
    # "1": the monsters of map index 1 (GameEngine.loadMonsters: short rows, byte n, {type, x, y,
    # direction}; -1 stands until the leader comes near, then meets it: a battle, issue 8). One
    # at tile (4, 12), four tiles below the start.
    mobs = shorts(1) + bytes([4]) + shorts(0, 72, 200, -1)
    write('scene.dat', pack([('field1_obj', shorts(0)), ('1', mobs)]))
    write('imgMapPackage.dat', pack([('floor', FLOOR), ('wall', WALL)]))
    write('SPackage.dat', spackage([(84, record())]))
    for sid, rgb in ((0, (60, 90, 220)), (1, (200, 60, 60)), (2, (220, 180, 40))):
        write('data/s%d_c.bin' % sid, SPRITE_C)
        write('data/s%d_f.bin' % sid, SPRITE_F)
        write('data/s%d_m.bin' % sid, SPRITE_M)
        write('images/s%d.png' % sid, walker(rgb))


if __name__ == '__main__':
    main()
