#!/usr/bin/env python3
"""Writes the game's start-path resources into /work/main/src/main/resources.

Each binary table is written exactly as its GameEngine loader reads it with DataInputStream
(big-endian): a short count, then per entry the fields in the loader's order. A string is a
short byte length followed by that many UTF-8 bytes (the loaders read it with readShort + read,
not readUTF). Number lists are one such string, comma separated, or "null" / "NULL".

Run from the project root: python3 tools/gen_resources.py [resources-dir]
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else 'src/main/resources'
JAVA = 'src/main/java'


class W:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)
        return self

    def short(self, v):
        self.b += struct.pack('>h', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def str(self, s):
        data = s.encode('utf-8')
        self.short(len(data))
        self.b += data
        return self


def write(rel, data):
    path = os.path.join(OUT, rel.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def csv(values, none='null'):
    return none if values is None else ','.join(str(v) for v in values)


# ---------------------------------------------------------------- equip.dat (loadEquipment)
# name, kind, grade (level needed), atk, def, matk, mdef, talents, price.
# Kinds: 0 sword, 1 staff (hero 1's weapon; trimNames keeps its first 3 characters), 3 bow,
# 4 armour, 5 accessory, 6 magic egg. The last five entries are the eggs (addNewEob adds
# index + equipSet.length - 5); an egg's talents are its egg index, then its four talent ids
# 16 + 4 * egg .. 19 + 4 * egg (applyEquipSkills, findHeroSlot).
# Prices: a won battle on the first map gives 6 + 3 * level gold a monster (GameData.stageStats
# row 1), so the first piece of each kind (30-50) is bought after a few; the shopkeeper sells an
# egg at its price here (tools/gen_field.py).
EQUIPS = [
    ('铁剑', 0, 1, 8, 0, 0, 0, None, 40),
    ('钢剑', 0, 5, 16, 0, 0, 0, None, 400),
    ('精钢剑', 0, 10, 28, 0, 0, 0, None, 1200),
    ('烈焰剑', 0, 15, 40, 0, 6, 0, None, 3000),
    ('圣光剑', 0, 20, 60, 0, 10, 0, None, 6000),
    ('木法杖', 1, 1, 3, 0, 10, 2, None, 40),
    ('水晶杖', 1, 5, 6, 0, 18, 4, None, 400),
    ('秘银杖', 1, 10, 9, 0, 30, 6, None, 1200),
    ('龙骨杖', 1, 15, 12, 0, 44, 9, None, 3000),
    ('贤者杖', 1, 20, 16, 0, 62, 12, None, 6000),
    ('短弓', 3, 1, 7, 0, 0, 0, None, 40),
    ('长弓', 3, 5, 14, 0, 0, 0, None, 400),
    ('猎鹰弓', 3, 10, 25, 0, 0, 0, None, 1200),
    ('复合弓', 3, 15, 37, 0, 0, 0, None, 3000),
    ('精灵弓', 3, 20, 55, 0, 5, 0, None, 6000),
    ('布衣', 4, 1, 0, 5, 0, 3, None, 30),
    ('皮甲', 4, 4, 0, 10, 0, 5, None, 300),
    ('锁子甲', 4, 8, 0, 18, 0, 8, None, 900),
    ('魔法袍', 4, 8, 0, 10, 0, 18, None, 900),
    ('铁甲', 4, 12, 0, 28, 0, 12, None, 2000),
    ('龙鳞甲', 4, 16, 0, 40, 0, 20, None, 4000),
    ('圣者铠', 4, 20, 0, 55, 0, 30, None, 7000),
    ('铜戒指', 5, 1, 2, 2, 0, 0, None, 50),
    ('银戒指', 5, 5, 4, 4, 2, 2, None, 500),
    ('金戒指', 5, 10, 7, 7, 4, 4, None, 1500),
    ('护身符', 5, 6, 0, 3, 0, 10, None, 800),
    ('力量手镯', 5, 8, 10, 0, 0, 0, None, 1000),
    ('守护项链', 5, 12, 0, 12, 0, 8, None, 2000),
    ('勇者徽章', 5, 18, 10, 10, 10, 10, None, 5000),
]
EGGS = ['治疗之蛋', '辅助之蛋', '炎之蛋', '风之蛋', '冰之蛋']  # the code's names (FrameClock.pillNames)
for e, name in enumerate(EGGS):
    EQUIPS.append((name, 6, 1, 0, 0, 0, 0, [e] + [16 + 4 * e + k for k in range(4)], 300))


def equip_dat():
    w = W().short(len(EQUIPS))
    for name, kind, grade, atk, df, matk, mdef, talents, price in EQUIPS:
        w.str(name).byte(kind).byte(grade).short(atk).short(df).short(matk).short(mdef)
        w.str(csv(talents)).short(price)
    return w.b


# ---------------------------------------------------------------- item.dat (loadItems)
# name, kind, mode, icon, amount, duration, subType, price.
# kind (GameEngine.canUseItem, itemKindText, FrameClock.applyItem, the battle's item use):
#   0 HP, 1 MP, 2 HP and MP, 3 cures a state (subType: 2 poison, 3 stun, 7 all, as
#   GameEngine.cureStatus), 4 revives, 5 raises a base stat for good (amount = stat code,
#   duration = how much).
# mode: 1 one hero, 3 the whole party (itemTypeText, the item's target 1 / 3).
# For kinds 0-2 and 4, amount is a percent of the maximum and duration a flat addition:
#   GameEngine.calcHeal(amount, max, duration, bonus) = (amount * max / 100 + duration) * ...
#   (kind 2: amount is the HP percent, duration the MP percent).
# icon: where it is used, as a skill's usage (the battle's item list keeps 2 and 3): 3, and 1
#   (field only) for the stat fruits.
ITEMS = [
    ('小红药', 0, 1, 15, 30, 0, 20),
    ('红药水', 0, 1, 30, 80, 0, 80),
    ('大红药', 0, 1, 50, 200, 0, 200),
    ('小蓝药', 1, 1, 15, 20, 0, 30),
    ('蓝药水', 1, 1, 30, 50, 0, 100),
    ('大蓝药', 1, 1, 50, 120, 0, 250),
    ('紫药水', 2, 1, 30, 30, 0, 300),
    ('群体红药', 0, 3, 25, 60, 0, 400),
    ('群体蓝药', 1, 3, 25, 40, 0, 450),
    ('解毒草', 3, 1, 0, 0, 2, 30),
    ('清醒药', 3, 1, 0, 0, 3, 40),
    ('万灵药', 3, 1, 0, 0, 7, 150),
    ('复活草', 4, 1, 30, 0, 0, 300),
    ('力量果', 5, 1, 0, 1, 0, 1000),
    ('坚韧果', 5, 1, 1, 1, 0, 1000),
    ('生命果', 5, 1, 2, 5, 0, 1000),
    ('智慧果', 5, 1, 3, 3, 0, 1000),
    ('仙丹', 2, 3, 50, 50, 0, 1500),
]


def item_dat():
    w = W().short(len(ITEMS))
    for name, kind, mode, amount, duration, sub, price in ITEMS:
        w.str(name).byte(kind).byte(mode).byte(1 if kind == 5 else 3).short(amount).short(duration)
        w.byte(sub).short(price)
    return w.b


# ---------------------------------------------------------------- skill.dat (loadSkills)
# name, kind, usage, element, visible, target, status, hits, power, bonus (int), cure,
# mpCost (short), rageCost (byte).
# kind = how damage is worked out (the battle's damage type): 1 plain attack (can miss or
#   crit), 2 physical skill, 3 magic skill (GameEngine.calcSkillDamage), 4 heal / support
#   (GameEngine.calcDamage: target maxHp * power / hits / 100 + bonus).
# usage: 0 never, 1 field, 2 battle, 3 both (GameEngine.canCastSkill).
# element = the battle animation (0 walk up and strike, 4 cast in place, 7 escape); visible =
#   the effect (GameEngine.skillDescription gives null for 0, so none of the listed skills has
#   0): a strike's hit spark is /data/e29 (e30 for the attack command), a cast plays
#   GameEngine.drawSkills(visible): 13 (effect 24) for magic, 15 (effect 26) for healing.
# target: 4 one enemy, 6 all enemies, 0 one ally, 3 all allies, 7 one ally, also a fallen one.
# status: null, or type, chance %, value, turns (2 poison, 3 stun, 4 attack up %, 5 defence up).
# hits: the animation steps on which the damage lands; power is split over them.
# cure: 0 none, 1 revive, 2 poison, 7 every bad state (GameEngine.cureText).
# Ids are fixed by the code: the plain attack of unit type 0 is 0, of type 1 is 5 (10 after
# the change of form, which maps 6-9 to 11-14), of type 2 is 15; 20-24 are the eggs' skills,
# in the eggs' order (pillNames): a heal, a defence up, fire, wind and ice.
def skill(name, kind, usage, anim, target, status, hits, power, bonus, cure, mp, rage=0):
    vis = 29 if anim == 0 else 15 if kind == 4 else 13
    return (name, kind, usage, anim, vis, target, status, hits, power, bonus, cure, mp, rage)


SKILLS = [
    skill('攻击', 1, 2, 0, 4, None, [2], 100, 0, 0, 0),
    skill('重击', 2, 2, 0, 4, None, [2], 150, 5, 0, 5),
    skill('旋风斩', 2, 2, 0, 6, None, [2, 4], 90, 5, 0, 10),
    skill('战吼', 4, 2, 4, 3, [4, 100, 20, 3], [2], 0, 0, 0, 8),
    skill('破军斩', 2, 2, 0, 4, None, [2, 4, 6], 240, 20, 0, 0, 40),
    skill('攻击', 1, 2, 0, 4, None, [2], 100, 0, 0, 0),
    skill('火球术', 3, 2, 4, 4, None, [2], 140, 10, 0, 8),
    skill('冰雨', 3, 2, 4, 6, None, [2, 4], 100, 10, 0, 15),
    skill('治疗术', 4, 3, 4, 0, None, [2], 30, 20, 0, 10),
    skill('复活术', 4, 3, 4, 7, None, [2], 50, 0, 1, 25),
    skill('攻击', 1, 2, 0, 4, None, [2], 110, 0, 0, 0),
    skill('烈焰术', 3, 2, 4, 4, None, [2], 180, 15, 0, 12),
    skill('暴风雪', 3, 2, 4, 6, None, [2, 4], 130, 15, 0, 20),
    skill('群体治疗', 4, 3, 4, 3, None, [2], 25, 20, 0, 18),
    skill('净化术', 4, 3, 4, 0, None, [2], 10, 0, 7, 12),
    skill('攻击', 1, 2, 0, 4, None, [2], 100, 0, 0, 0),
    skill('穿刺箭', 2, 2, 0, 4, None, [2], 150, 5, 0, 5),
    skill('连射', 2, 2, 0, 4, None, [2, 4, 6], 180, 6, 0, 10),
    skill('守护', 4, 2, 4, 3, [5, 100, 20, 3], [2], 0, 0, 0, 8),
    skill('眩晕箭', 2, 2, 0, 4, [3, 40, 0, 2], [2], 110, 0, 0, 12),
    skill('水之愈', 4, 3, 4, 0, None, [2], 40, 30, 0, 14),
    skill('护盾术', 4, 2, 4, 3, [5, 100, 25, 3], [2], 0, 0, 0, 12),
    skill('火焰冲击', 3, 2, 4, 4, None, [2], 160, 12, 0, 14),
    skill('疾风刃', 2, 2, 0, 6, None, [2, 4], 110, 10, 0, 16),
    skill('冰霜新星', 3, 2, 4, 6, None, [2], 150, 20, 0, 24),
]
# 25-62 unused; 63 is the escape the battle menu's entry 4 selects (BattleScreen.handleKey).
SKILLS += [skill('', 0, 0, 0, 4, None, None, 0, 0, 0, 0)] * 38
SKILLS.append(skill('逃跑', 0, 0, 7, 4, None, None, 0, 0, 0, 0))


def skill_dat():
    w = W().short(len(SKILLS))
    for (name, kind, usage, elem, vis, target, status, hits, power, bonus, cure, mp,
         rage) in SKILLS:
        w.str(name).byte(kind).byte(usage).byte(elem).byte(vis).byte(target)
        w.str(csv(status)).str(csv(hits)).short(power).int(bonus).byte(cure).short(mp)
        w.byte(rage)
    return w.b


# ---------------------------------------------------------------- talent.dat (loadTalents)
# name, reqLevel, prereq (100 = none, else a talent that must be at its top level), maxLevel,
# skillId, mode, effects, desc.
# mode 0: learning it teaches skillId; effects are (slot, value) pairs, maxLevel groups of them,
#   and each value is what the slot holds at that level (Talent.setSlotValue sets, not adds):
#   slot 1 the skill's power (shown as value %, GameEngine.talentEffectText), slot 5 its
#   status value. up() raises the skill's own power (or status value) level by level.
# mode 1: a stat talent; effects are (stat, value) pairs, added (GameEngine.talentStatText: 0 max
#   HP %, 1 max MP %, 9 magic damage taken -%, 10 physical damage taken -%, 15 HP back each turn %,
#   22 escape chance %: BattleScreen's escape rolls RenderUtil.chanceRoll(escapeRate)).
# Ids are fixed by the talent pages: 0-15 the jobs' rows ({0-3}, {4-7}, {12-15}, {8-11} for jobs
# 0-3; job 3 is hero 1 after the change of form, and 4-7 map to 8-11 then), 16-35 the eggs'
# rows (applyEquipSkills teaches every one's skillId), 36-55 the books' rows.
def up(skill_id, first=1, levels=3):
    """Levels first.. of a skill talent: the power, or for a support skill with none the status
    value, a tenth of the base higher each level (level 0 is the base)."""
    power, status = SKILLS[skill_id][8], SKILLS[skill_id][6]
    slot, base = (1, power) if power else (5, status[2])
    return ','.join('%d,%d' % (slot, base + base * k // 10) for k in range(first, first + levels))


TALENTS = []
JOB_ROWS = [  # skill group base, names
    (0, ['重击精通', '旋风精通', '身轻如燕', '战吼精通']),
    (5, ['火球精通', '冰雨精通', '冥想', '治疗精通']),
    (10, ['烈焰精通', '暴风雪精通', '深度冥想', '群疗精通']),
    (15, ['穿刺精通', '连射精通', '灵巧身手', '守护精通']),
]
for base, names in JOB_ROWS:
    t0 = len(TALENTS)
    stat = ('22,40,22,70,22,100' if base == 0 else '0,5,0,10,0,15' if base == 15
            else '1,5,1,10,1,15')
    TALENTS += [
        (names[0], 1, 100, 3, base + 1, 0, up(base + 1), '学会并强化该技能'),
        (names[1], 5, t0, 3, base + 2, 0, up(base + 2), '学会并强化该技能'),
        (names[2], 3, 100, 3, base, 1, stat, '提高逃跑成功率' if base == 0 else '提高上限'),
        (names[3], 8, t0 + 2, 3, base + 3, 0, up(base + 3), '学会并强化该技能'),
    ]
for e in range(5):
    t0, sname = len(TALENTS), SKILLS[20 + e][0]
    TALENTS.append((sname, 1, 100, 1, 20 + e, 0, up(20 + e, 0, 1), '学会' + sname))
    for k, lv in enumerate((5, 10, 15)):
        TALENTS.append((sname + '+' + str(k + 1), lv, t0 + k, 3, 20 + e, 0, up(20 + e, 1 + 3 * k),
                        '强化' + sname))
AMULET_ROWS = [
    ('生命', 0, [5, 10, 15]), ('魔力', 1, [5, 10, 15]), ('魔抗', 9, [3, 6, 10]),
    ('坚甲', 10, [3, 6, 10]), ('再生', 15, [1, 2, 3]),
]
for name, stat, vals in AMULET_ROWS:
    t0 = len(TALENTS)
    eff = ','.join('%d,%d' % (stat, v) for v in vals)
    for k, suffix in enumerate(['一', '二', '三', '四']):
        TALENTS.append((name + suffix, 1 + 5 * k, 100 if k == 0 else t0 + k - 1, 3, 0, 1, eff,
                        name + '加成'))
assert len(TALENTS) == 56


def talent_dat():
    w = W().short(len(TALENTS))
    for name, req, prereq, maxlv, skill_id, mode, effects, desc in TALENTS:
        w.str(name).byte(req).byte(prereq).byte(maxlv).byte(skill_id).byte(mode)
        w.str(effects).str(desc)
    return w.b


# ---------------------------------------------------------------- /task.txt (loadTasks)
# One task a line: number, title, text, split on spaces (so none inside title or text).
TASKS = '1 初到小镇 去村子里找村长谈一谈。\n2 收集草药 替药店老板采三株草药回来。\n'


# ---------------------------------------------------------------- fighter.dat (loadFighters)
# Per fighter: info[0] (byte), skills ("NULL" or ids), info[1] (byte), info[2] (short),
# info[3..6] (bytes), info[7] (short), info[8], info[9] (bytes). Hero.setup reads info[0] as
# the action pattern (BattleScreen.pickSkillSlot: 0 any skill, 1 skills[1] every fourth
# turn), info[1] speed, info[2] MP; the rest is unused (0). Skills: the first is its plain
# attack. Row n is drawn with image f<n> and /data/f<n>_*; HP, attack, defence, experience and
# gold come from GameData.stageStats by the battle's stage row and level.
FIGHTERS = [
    (0, [0], 10, 0),
    (1, [0, 1], 15, 30),
]


def fighter_dat():
    w = W().short(len(FIGHTERS))
    for ai, skills, spd, mp in FIGHTERS:
        w.byte(ai).str(csv(skills, 'NULL')).byte(spd).short(mp)
        w.b += bytes(8)
    return w.b


# ---------------------------------------------------------------- /data (loadAllData)
# <x>_c.bin (loadByteTable): short count, then x, y, w, h bytes: the source rectangles of the
#   image's pieces. <x>_f.bin (loadByteRows): byte frame count, then per frame a byte piece
#   count and 5 bytes a piece: rectangle, x offset, y offset, x offset when flipped, flip
#   (RenderUtil.drawFrame, bottom-left anchored). adjust*.bin (loadByteTable): rows of 4 bytes.
# Heroes r0-r3 and the two fighters f0, f1: 12 frames of 24x32 (4 facings x 3 steps), each one
# piece; adjust tables: one row a battle pose (Hero.setPose): first frame, frame count, 0, 0.
# Poses: 0 stand, 1 ready, 2 hurt, 4 down, 5/8/9 strike, 6 walk back, 7 dodge or escape (at
# least 10 frames: BattleScreen ends an escape on frame 9), 12 cast. A strike lasts past its
# last hit step (skills' hits go up to 6).
POSES = {0: (0, 3), 1: (0, 3), 2: (3, 3), 4: (6, 3), 5: (0, 8), 6: (0, 4), 7: (0, 10),
         8: (0, 8), 9: (0, 8), 12: (0, 6)}
def piece_rects():
    w = W().short(12)
    for k in range(12):
        w.byte(k % 3 * 24).byte(k // 3 * 32).byte(24).byte(32)
    return w.b


def piece_frames():
    w = W().byte(12)
    for k in range(12):
        w.byte(1).byte(k).byte(-12).byte(0).byte(-12).byte(0)
    return w.b


def adjust():
    return W().short(16).b + b''.join(bytes(POSES.get(p, (0, 1)) + (0, 0)) for p in range(16))


# /data/e<n>_m.bin (loadByteCube): byte actions, per action byte index, byte steps and 7 bytes a
# step: frame, flip, ticks, x offset, x offset flipped, y offset, 0. The effects the battle
# plays (EffectPlayer, action 0): 24 and 26 (GameEngine.drawSkills 13 and 15; 26 also the item
# use), 29 and 30 the hit sparks; 17 a field monster's return (GameEngine.updateMobs). Without
# _c/_f tables the whole image eft<n> is drawn.
EFFECTS = [17, 24, 26, 29, 30]


def effect_motion():
    return W().byte(1).byte(0).byte(4).b + bytes([0, 0, 2, 0, 0, 0, 0]) * 4


# ---------------------------------------------------------------- images
def png_blank(w, h):
    """Smallest plain PNG: 1-bit palette, the one colour fully transparent (tRNS)."""
    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    row = b'\0' + b'\0' * ((w + 7) // 8)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0')
            + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(row * h, 9))
            + chunk(b'IEND', b''))


def image_names():
    import re
    src = open(os.path.join(JAVA, 'RenderUtil.java'), encoding='utf-8').read()
    m = re.search(r'IMAGE_NAMES\s*=\s*new String\[\]\s*\{(.*?)\};', src, re.S)
    return re.findall(r'"([^"]*)"', m.group(1))


# ---------------------------------------------------------------- /mid/<n>.mid (MusicPlayer)
def midi(notes):
    """Format 0, one track, 96 ticks a quarter: each note a quarter long, then end of track."""
    ev = bytearray(b'\x00\xc0\x00')  # program 0
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x50, 0x60, 0x80, n, 0x00])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


TRACKS = {0: [60, 64, 67, 72], 1: [57, 60, 64, 57], 2: [60, 64, 67, 72],
          3: [64, 60, 57, 52], 4: [67, 64, 60, 64], 5: [62, 66, 69, 74],
          6: [45, 48, 52, 45], 7: [72, 67, 64, 60]}


def main():
    write('equip.dat', equip_dat())
    write('item.dat', item_dat())
    write('skill.dat', skill_dat())
    write('talent.dat', talent_dat())
    write('task.txt', TASKS.encode('utf-8'))
    write('fighter.dat', fighter_dat())
    for i in range(4):
        write('data/r%d_c.bin' % i, piece_rects())
        write('data/r%d_f.bin' % i, piece_frames())
        write('data/adjust%d.bin' % i, adjust())
    for i in range(len(FIGHTERS)):
        write('data/f%d_c.bin' % i, piece_rects())
        write('data/f%d_f.bin' % i, piece_frames())
        write('data/adjust_f%d.bin' % i, adjust())
    for n in EFFECTS:
        write('data/e%d_m.bin' % n, effect_motion())
    blank = png_blank(512, 512)
    names = image_names()
    folder = os.path.join(OUT, 'images')
    for old in os.listdir(folder) if os.path.isdir(folder) else []:
        if old[:-4] not in names:
            os.remove(os.path.join(folder, old))
    for name in names:
        write('images/%s.png' % name, blank)
    for n, notes in TRACKS.items():
        write('mid/%d.mid' % n, midi(notes))


if __name__ == '__main__':
    main()
