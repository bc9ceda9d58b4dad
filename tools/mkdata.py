#!/usr/bin/env python3
# mkdata.py: writes the game's resources, in their plainest working form, under
# src/main/resources/. Run from the repo root: python3 tools/mkdata.py
#
# It writes: scene.dat (scenes 109 and 110, their text below), map/towna.dat, townb.dat,
# fielda.dat, fieldb.dat, imgMapPackage.dat (tiles), images/<name>.png for every name in
# SceneRenderer.imageNames (blank or plain coloured placeholders), skill.dat, item.dat,
# equip.dat, fighter.dat, data/f<k>_c.bin, f<k>_f.bin, adjust<k>.bin (k 0..2), data/b1.bin,
# data/town.bin (the town's objects), data/sg2.bin (the field's plates),
# data/e<j>_m.bin (plus e33_c/_f), task.txt, payPoint.txt and mid/<id>.mid.
#
# Layout (tiles are 16 px; tile (c,r) has pixel x = 16c and attrib/setScene y = 16(r+1)):
#
# Scene 109 "town" (map town, scene id 1): 20 x 30 tiles, wall border, a wall at row 5
#   cols 3-7, the exit gap (sand tile) at (10,0).
#   player start    (10,20) facing up
#   npc 1 elder     (4,12)  talk, choice, item 1 x3, 500 gold, aside, addLog 1,
#                           300 points (level-up), skill 8; once (event 20)
#   npc 2 shop      (6,12)  choice: buy items 1,2,3,4,6 / sell
#   npc 3 save      (8,12)  save
#   npc 4 guard     (12,12) chargePoint 0; gives item 7 only if pp[0]=0 (event 30)
#   npc 5 fighter   (14,12) choice, then a battle with fighter 0 (initEmy + setBattle);
#                           after it a null-condition event reads battleResult (flag 40)
#                           and heals the party after a loss (fullHp); at the battle's
#                           start a battleEvent (flag 41) pauses it for the fighter's words
#   npc 6 hermit    (16,12) choice, then gameOver
#   npc 7 master    (2,12)  setFunctionMax 2, skills 3, 4, upgrade stone item 19,
#                           event[1]=1 (equipment stats count only then), event[17]=1
#                           (the battle menu's pay entry); once (event 21)
#   All NPCs face down: talk from the tile below them, facing up, with OK.
#   monster         data/b1.bin: waits at pixel (248,408), the centre of tile (15,25);
#                           it chases when the player comes within 2 tiles; its battle
#                           (enemys/weather) has 1 or 2 (random, party of one) of fighter 1
#   exit area       (10,0): to scene 110 at (7,18) facing up
#   objects         data/town.bin (template, left x, bottom y, flip): a carpet (template 67,
#                           not blocking) at (11,20), a scarecrow (21, blocks) at (12,20), a fire
#                           (66, animated) at (8,21)
# Scene 110 "field" (map field, scene id 2): 30 x 20 tiles (wider than the screen, so
#   setCamera can pan), wall border, gap at (7,19).
#   exit area       (7,19): back to scene 109 at (10,1) facing down
#   plates          data/sg2.bin (type, left x, bottom y, unused, state, touched): the goal
#                           (type 2, 32x16, blocks until solved) at (7,12)-(8,12), index 0;
#                           two type-1 plates (sand) at (7,16) and (7,14): stepping on each turns
#                           it off, and with both off the goal opens 成功！
#   first entry     event 50 (null condition, once): npc 1 (s12, hidden) appears at (12,10),
#                           walks to (12,16) and steps left to (10,16); the camera pans right,
#                           shake, flash, effect 1, crow, camera back, CG (cg1), npc 1 goes
# Colours: player s0 blue; npcs s1 yellow, s3 orange, s4 purple, s5 dark red, s6 cyan,
# s10 black, s11 pink, s12 white; map monster (bomb) red; enemies f3 brown, f6 purple; party
# r0 blue; battle effects eft11, 14, 27, 29, 34 coloured squares.
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if isinstance(data, str):
        data = data.encode('utf-8')
    with open(path, 'wb') as f:
        f.write(data)


def s(text):  # short byte count, then UTF-8
    b = text.encode('utf-8')
    return struct.pack('>h', len(b)) + b


def png(w, h, rgb=None, cw=0, ch=0, rgb2=None):
    # Transparent if rgb is None; else filled, each cw x ch cell outlined, cell rows
    # after the first in rgb2 when given.
    cw, ch = cw or w, ch or h
    clear = b'\0\0\0\0'
    raw = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            if rgb is None:
                row += clear
                continue
            c = rgb2 if rgb2 and y >= ch else rgb
            if x % cw in (0, cw - 1) or y % ch in (0, ch - 1):
                c = tuple(v // 2 for v in c)
            row += bytes(c) + b'\xff'
        raw += row

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def package(entries):  # SceneRenderer package: 'A', names, (start, end) pairs, data
    head = struct.pack('>hh', 0x41, len(entries))
    for name, _ in entries:
        head += bytes([len(name.encode('utf-8'))]) + name.encode('utf-8')
    pos, body = 0, b''
    for _, data in entries:
        head += struct.pack('>ii', pos, pos + len(data))
        pos += len(data)
        body += data
    return head + body


# ---- maps: a = ground (tiles 0 grass, 1 wall, 2 sand), b = all empty ----
def mapfiles(name, cols, rows, walls, gaps):
    a = bytearray()
    for c in range(cols):
        for r in range(rows):
            edge = c in (0, cols - 1) or r in (0, rows - 1)
            a.append(2 if (c, r) in gaps else 1 if edge or (c, r) in walls else 0)
    head = bytes([cols, rows, 16, 16])
    names = [('grass', 0x8000), ('wall', 0), ('sand', 0x8000)]
    tail = struct.pack('>h', len(names))
    for n, flag in names:
        tail += bytes([len(n)]) + n.encode() + struct.pack('>H', flag)
    put('map/%sa.dat' % name, head + bytes(a) + tail)
    put('map/%sb.dat' % name, head + b'\xff' * (cols * rows) + struct.pack('>h', 0))


mapfiles('town', 20, 30, {(c, 5) for c in range(3, 8)}, {(10, 0)})
mapfiles('field', 30, 20, set(), {(7, 19), (7, 16), (7, 14)})
put('imgMapPackage.dat', package([('grass', png(16, 16, (60, 170, 60))),
                                  ('wall', png(16, 16, (130, 130, 130))),
                                  ('sand', png(16, 16, (200, 180, 110)))]))

# ---- scenes ----
TOWN = '''
scene
id 1
name 小镇
dat town
weather 毒蛛
BGM 0
enemys 1
battleBg 0
enemyLevel 1
endScene
npc
attrib 0,160,336,0,16,0
endNpc
npc
attrib 1,64,208,0,16,2
endNpc
npc
attrib 3,96,208,0,16,2
endNpc
npc
attrib 4,128,208,0,16,2
endNpc
npc
attrib 5,192,208,0,16,2
endNpc
npc
attrib 6,224,208,0,16,2
endNpc
npc
attrib 10,256,208,0,16,2
endNpc
npc
attrib 11,32,208,0,16,2
endNpc
event
type commonEvent
id 20
condition sprite,1
keyOK true
. showText 0,0,长老,年轻人，你来得正好。
. showChoice false,愿意帮我吗？,愿意,不愿意
. if choice=0
. showText 0,0,长老,好孩子，这些拿去。
. changeItem add,1,3
. changeMoney add,500
. aside 长老把毕生所学传给了你。
. addLog 1
. changeExp add,0,300
. changeSkill 0,8
. complete 1
. else
. showText 0,0,长老,那你再想想吧。
. endIf
endEvent
event
type commonEvent
id -1
condition sprite,2
keyOK true
. showChoice false,要些什么？,买,卖
. if choice=0
. buyItem 1,2,3,4,6
. else
. sellItem
. endIf
endEvent
event
type commonEvent
id -1
condition sprite,3
keyOK true
. showText 0,0,石碑,记下你的行程。
. save
endEvent
event
type commonEvent
id 30
condition sprite,4
keyOK true
. chargePoint 0
. if pp[0]=0
. showText 0,0,守卫,已经激活，这个给你。
. changeItem add,7,1
. complete 1
. else
. showText 0,0,守卫,尚未激活，不能给你。
. endIf
endEvent
event
type commonEvent
id -1
condition sprite,5
keyOK true
. showChoice false,比试一场？,好,不了
. if choice=0
. set event[40],1
. set event[41],1
. initEmy 0,1,野狼
. setBattle false,false,null
. endIf
endEvent
event
type battleEvent
id -1
condition null
. if event[41]=1
. set event[41],0
. stopBattle true
. showBattleText 0,0,武师,看招！
. stopBattle false
. endIf
endEvent
event
type commonEvent
id -1
condition null
. if event[40]=1
. set event[40],0
. if battleResult=1
. showText 0,0,武师,好身手！
. changeMoney add,100
. else
. showText 0,0,武师,再练练吧。
. fullHp
. endIf
. endIf
endEvent
event
type commonEvent
id -1
condition sprite,6
keyOK true
. showChoice false,就此结束吗？,结束,再想想
. if choice=0
. gameOver
. endIf
endEvent
event
type commonEvent
id 21
condition sprite,7
keyOK true
. showText 0,0,师父,传你功法与灵石。
. setFunctionMax 2
. changeSkill 0,3
. changeSkill 0,4
. changeItem add,19,1
. set event[1],1
. set event[17],1
. updateValue
. complete 1
endEvent
event
type commonEvent
id -1
condition area,160,16,16,16
. setScene 110,112,304,0,true
. complete 0
endEvent
'''

FIELD = '''
scene
id 2
name 郊外
dat field
BGM 1
enemys null
battleBg 1
enemyLevel 1
endScene
npc
attrib 0,112,304,0,16,0
endNpc
npc
attrib 12,192,176,0,16,2
visible false
endNpc
event
type commonEvent
id 50
condition null
. ctrl false
. changeBGM 5,-1
. npcAppear 1,0,192,176,2
. changeFrequency 1,2
. move 1,192,272
. setDir 1,3
. step 1,false,2,false
. setFace 1,0
. showAction 1,0
. wait 0,10
. setCamera 360,180
. shake 10
. screenWhite 3,0
. showEffect 1,320,144,0
. crow 60,true
. setCamera 0
. showCG 0,郊外有异动。
. npcDisappear 1
. changeBGM 1,-1
. ctrl true
. complete 1
endEvent
event
type commonEvent
id -1
condition area,112,320,16,16
. setScene 109,160,32,2,true
. complete 0
endEvent
'''
put('scene.dat', package([('109', TOWN.strip().encode('utf-8')),
                          ('110', FIELD.strip().encode('utf-8'))]))

# roaming monsters of scene id 1: kind, x, y, direction (-1 waits)
put('data/b1.bin', struct.pack('>hb4h', 1, 4, 0, 248, 408, -1))


def rows(table):  # readShortTable: a short row count, then per row a byte count and shorts
    return struct.pack('>h', len(table)) + b''.join(
        bytes([len(r)]) + struct.pack('>%dh' % len(r), *r) for r in table)


# town objects: template, left x, bottom y, flip; field (scene id 2) events: type, left x,
# bottom y, unused, state, touched
put('data/town.bin', rows([(67, 176, 336, 0), (21, 192, 336, 0), (66, 128, 352, 0)]))
put('data/sg2.bin', rows([(2, 112, 208, 0, 0, 0), (1, 112, 272, 0, 1, 0),
                          (1, 112, 240, 0, 1, 0)]))


# ---- skills: 0-2 basic attacks, 3 heal, 4 magic, 5-6 fighter 1's, families for the
# upgrade, 93 retreat ----
# kind = damage kind (1 hit, 2 physical, 3 magic, 4 heal %), menu = usable from the skill
# menu when 2 or 3, target (1 ally, 3 foe, 4 all foes), play = playback (0 strike, 3 cast,
# 4 cast + GameMain.drawSceneAnim on the targets, 5 cast + GameMain.playAnim, 6 escape),
# anim = animation id (99: none is played, the cast ends at once; with play 0-3 also the
# hit effect eft<anim>), hits = ticks (for play 3-5 counted from the animation's start, so
# within its length), power = %; status row (2 poison), chance %, strength (% of max HP a
# tick), turns.
# In loadSkills' order: kind, menu, play, anim, status turns, chance, row; short strength;
# target.
def skill(name, desc='', rage=0, kind=1, menu=0, target=3, play=0, anim=0,
          hits='9', power='100', mp=0, row=0, chance=0, strength=0, turns=0):
    return (b'\0' + s(name) + s(desc) + struct.pack('>i', rage)
            + bytes([kind, menu, play, anim, turns, chance, row])
            + struct.pack('>hb', strength, target)
            + s(hits) + s(power) + struct.pack('>bhbb', 0, mp, 0, 0))


skills = [skill('技能')] * 94
skills[0] = skills[1] = skills[2] = skill('攻击', '普通攻击')
skills[3] = skill('治疗', '回复三成生命', kind=4, menu=3, target=1, play=3, anim=99,
                  hits='0', power='30', mp=10)
# 4: drawSceneAnim 17 (9 ticks, eft11 over the target).
skills[4] = skill('法术', '法术攻击', kind=3, menu=3, play=4, anim=17, hits='4',
                  power='120', mp=10)
# Fighter 1's: 5 a strike with hit effect eft34 that poisons (row 2) for 2 turns at 10%
# (kind 2: every target is affected, a kind 1 hit may miss); 6 a cast with drawSceneAnim 17.
skills[5] = skill('毒咬', '', kind=2, anim=34, row=2, chance=100, strength=10, turns=2)
skills[6] = skill('妖火', '', kind=3, play=4, anim=17, hits='4')
# A family s, s+1, ...: each but the last has a rageCost (points) for the upgrade.
for fam in ([8, 9, 10], [11, 12, 13], [17, 18, 19], [25, 26, 27], [28, 29, 30],
            [34, 35, 36], [40, 41, 42, 43, 44], [45, 46, 47], [51, 52, 53]):
    for i, sid in enumerate(fam):
        last = i == len(fam) - 1
        skills[sid] = skill('剑诀%d' % (i + 1), '重击', 0 if last else 50 * (i + 1),
                            kind=2, menu=3, power=str(130 + 30 * i), mp=5)
# 8 (the elder's) hits all foes with playAnim 18 (23 ticks: eft27, then eft29, on the
# foes' side).
skills[8] = skill('剑诀1', '重击全体', 50, kind=2, menu=3, target=4, play=5, anim=18,
                  hits='16', power='130', mp=5)
skills[93] = skill('逃跑', '', kind=0, target=0, play=6, hits='0', power='0')
put('skill.dat', struct.pack('>h', len(skills)) + b''.join(skills))


# ---- items. category: 0 potion, 1 upgrade stone, 2 misc, 3 gem (effect type + value);
# useScene: 0 none, 3 map and battle; targetType = target as in skills (1 ally, 2 allies,
# 5 fallen ally) ----
def item(name, desc='', cat=2, use=0, target=0, eff=0, hp=0, mp=0, hpp=0, cure=0,
         price=10):
    return (bytes([cat]) + s(name) + s(desc)
            + struct.pack('>bbbbhhbbbib', use, target, 0, eff, hp, mp, hpp, 0, cure,
                          price, 99))


items = [item('杂物')] * 59
items[0] = item('无', price=0)
POTIONS = [('小还丹', 50, 0, 0, 0, 20), ('大还丹', 200, 0, 0, 0, 80),
           ('清心丹', 0, 30, 0, 0, 30), ('养神丹', 0, 100, 0, 0, 90),
           ('回春散', 0, 0, 50, 0, 150), ('解毒散', 0, 0, 0, 7, 30)]
for i, (n, hp, mp, hpp, cure, price) in enumerate(POTIONS):
    items[1 + i] = item(n, '', 0, 3, 1, 0, hp, mp, hpp, cure, price)
items[7] = item('还魂丹', '复活', 0, 3, 5, hpp=30, price=200)
for i in range(8, 15):
    items[i] = item('丹药%d' % i, '', 0, 3, 1, hp=50 * i, price=10 * i)
for i in range(5):  # capture stones 19-23; stone 19 + t upgrades equipment tier t
    items[19 + i] = item('灵石%d' % (i + 1), '强化装备', 1, price=100 * (i + 1))
for i, (eff, val) in zip([40, 52, 53, 54, 55, 56, 57, 58],
                         [(6, 5), (1, 10), (2, 10), (3, 10), (4, 10), (11, 10), (12, 10),
                          (14, 20)]):
    items[i] = item('宝石%d' % i, '', 3, eff=eff, hp=val, price=300)
put('item.dat', struct.pack('>h', len(items)) + b''.join(items))

# ---- equipment: ids k, k+3, k+6 for role kind k; six (base, per level) pairs in file order
EQUIP = [('剑', [(10, 3), (0, 0), (0, 0), (0, 0), (0, 0), (0, 0)]),
         ('甲', [(0, 0), (8, 2), (0, 0), (0, 0), (20, 5), (0, 0)]),
         ('佩', [(0, 0), (0, 0), (5, 2), (5, 2), (0, 0), (0, 0)])]
eq = struct.pack('>h', 9)
for i in range(9):
    name, pairs = EQUIP[i // 3]
    eq += b'\0' + s(name) + bytes([i // 3]) + b''.join(struct.pack('>hb', *p) for p in pairs)
put('equip.dat', eq)

# ---- enemies: 0 image f3, skill 0, agility 30; 1 image f6, skills 0, 5, 6 (slots), agility 30,
# rank 1 (slot 1 on rounds 0, 5, ..., slot 2 on rounds 3, 8, ..., else slot 0)
def fighter(image, skills, rank=0):
    return bytes([0, image, 0]) + s(skills) + bytes([30, 0, 0, 0, 0, 0, 0, rank])


put('fighter.dat', struct.pack('>h', 2) + fighter(3, '0') + fighter(6, '0,5,6', 1))

# ---- party frames: r<k>.png is one 24x32 clip; 17 frames and adjust rows (x, mirrored x,
# unused, y) put its bottom centre on the unit
for k in range(3):
    put('data/f%d_c.bin' % k, struct.pack('>h', 1) + bytes([0, 0, 24, 32]))
    put('data/f%d_f.bin' % k, bytes([17]) + bytes([1, 0, 0, 0, 0, 0]) * 17)
    put('data/adjust%d.bin' % k, struct.pack('>h', 17) + bytes([12, 12, 0, 0]) * 17)

# ---- images ----
NAMES = '''bbg1 bbg2 bbg3 bing bomb bomb1 bt_actbar bt_arrow1 bt_arrow2 bt_battleline bt_head
bt_headbox bt_line bt_mainbox bt_menuword bt_num1 bt_num2 bt_uinum cg1 cg2 clutch cp eft1 eft10
eft11 eft12 eft14 eft15 eft16 eft17 eft18 eft19 eft2 eft20 eft21 eft22 eft23 eft24 eft25 eft26
eft27 eft28 eft29 eft3 eft30 eft31 eft32 eft33 eft34 eft35 eft36 eft37 eft38 eft39 eft4 eft41
eft42 eft43 eft44 eft45 eft46 eft47 eft48 eft5 eft6 eft7 eft8 eft9 eft_crow equicon f10 f11 f12
f13 f14 f15 f16 f17 f18 f19 f20 f21 f22 f23 f24 f25 f3 f4 f5 f6 f7 f8 f9 fog guang head0 head1
head2 headbg headicon i_caodui i_caoren i_cd i_chazi i_chezi i_chu01 i_chu02 i_chuang1 i_chuang2
i_dao i_ditan i_dl i_dl1 i_dunpai i_fangzih i_fangziv i_fire i_gz i_hengtan i_hongshu i_house
i_hp1 i_hp2 i_hua1 i_hua2 i_huolu i_huolu2 i_jg i_jian i_jing i_jiudian i_lajiao i_liushu
i_louti i_lvshu i_madai i_maparrow i_maparrow2 i_mc i_mingju i_mt i_pb1 i_pb2 i_pf i_rukou i_sb
i_shitou i_shixiang i_shiy i_shu i_shutan i_sl i_sp1 i_sp2 i_suiqi i_sw i_szt i_t i_taoshu
i_tingzi i_wqj i_xiangzi i_xianyu i_xl i_yaobao i_yaojia i_yijia i_yu i_zhangpeng i_zhuzi i_zp1
i_zp2 i_zt1 i_zt2 iscon itemicon lianhua loading maparrow1 MapTitle menuarrow menuword menuzhu
money moneyicon more_0 more_1 more_2 more_3 more_arrow more_info more_line more_word noescape
numbutton openimg r0 r1 r2 s0 s1 s10 s11 s12 s13 s14 s15 s16 s17 s18 s19 s2 s20 s21 s22 s23 s24
s25 s26 s27 s28 s29 s3 s30 s31 s32 s33 s34 s35 s37 s38 s39 s4 s40 s41 s42 s43 s44 s45 s46 s47
s48 s49 s5 s50 s51 s52 s6 s7 s8 s9 snows sp t1 t2 ui_arrow1 ui_arrow2 ui_back ui_expbar ui_head
ui_info ui_line ui_more ui_name ui_sel ui_selection ui_skillIcon ui_stup ui_tile1 ui_tile2
ui_title ui_up ui_use ui_vaule ui_vauleicon ui_word ui_word1 ui_word2 ui_word3 worldMap
miss'''.split()
FULL = (240, 320)
SIZE = {'bing': (12, 27), 'bt_actbar': (120, 30), 'bt_mainbox': (120, 80),
        'bt_num1': (130, 17), 'bt_num2': (130, 17), 'clutch': (62, 43), 'eft19': (104, 12),
        'eft_crow': (42, 52), 'headbg': (66, 33), 'iscon': (84, 22), 'miss': (30, 15),
        'noescape': (26, 13), 'snows': (32, 19), 'cg1': FULL, 'cg2': FULL, 'worldMap': FULL}
SHOWN = {  # name: (w, h, colour, cell w, cell h, colour of later cell rows)
    'bbg1': FULL + ((60, 90, 60),), 'bbg2': FULL + ((70, 70, 110),),
    'bbg3': FULL + ((90, 60, 60),), 'loading': FULL + ((20, 20, 40),),
    'openimg': FULL + ((30, 30, 80),),
    'bomb': (48, 27, (220, 40, 40), 16), 'bomb1': (60, 41, (220, 40, 40), 20),
    'bt_arrow1': (48, 13, (240, 220, 0), 16), 'bt_arrow2': (22, 24, (240, 220, 0), 22, 8),
    'bt_menuword': (130, 26, (200, 200, 200), 26, 13, (240, 200, 60)),
    'ui_word': (58, 15, (200, 160, 60), 29), 'headicon': (75, 19, (200, 200, 200), 25),
    'r0': (24, 32, (40, 80, 220)), 'r1': (24, 32, (220, 60, 60)), 'r2': (24, 32, (60, 200, 60)),
    'f3': (32, 40, (150, 90, 40)), 'f6': (32, 40, (120, 40, 160)),
    's0': (16, 24, (40, 80, 220)), 's1': (16, 24, (220, 200, 60)),
    's3': (16, 24, (200, 120, 40)), 's4': (16, 24, (120, 60, 180)),
    's5': (16, 24, (150, 40, 40)), 's6': (16, 24, (40, 160, 200)),
    's10': (16, 24, (30, 30, 30)), 's11': (16, 24, (230, 120, 200))}
SHOWN.update({  # the title's more-games page: heading, four games, rule, arrow, info strip
    'more_word': (120, 26, (200, 160, 60)), 'more_0': (160, 40, (200, 80, 80)),
    'more_1': (160, 40, (80, 160, 80)), 'more_2': (160, 40, (80, 110, 200)),
    'more_3': (160, 40, (190, 150, 60)), 'more_line': (200, 2, (120, 120, 120)),
    'more_arrow': (16, 16, (240, 220, 0)), 'more_info': (200, 20, (90, 90, 90))})
# effects that skills 4-6 and 8 and poison (BattleController state 6, Sprite2.draw) show
FX = {11: (250, 240, 120), 14: (60, 200, 60), 27: (250, 150, 40), 29: (230, 50, 30),
      34: (170, 60, 200)}
SHOWN.update({'eft%d' % j: (24, 24, c) for j, c in FX.items()})
SHOWN.update({  # map objects, the field's scene: npc s12, crow, CG over the top (text below)
    'i_ditan': (16, 16, (150, 60, 150)), 'i_caoren': (16, 24, (120, 90, 30)),
    'i_fire': (42, 22, (250, 120, 0), 14), 's12': (16, 24, (250, 250, 250)),
    'eft_crow': (42, 52, (60, 60, 60)), 'cg1': (240, 195, (120, 40, 40))})
for n in NAMES:
    if n in SHOWN:
        img = png(*SHOWN[n])
    else:
        w, h = SIZE.get(n, (16, 24) if n[0] == 's' and n[1:].isdigit()
                        else (32, 40) if n[0] == 'f' and n[1:].isdigit() else (16, 16))
        img = png(w, h)
    put('images/%s.png' % n, img)

# ---- effects: EffectQueue needs slot 0 of e<j>_m for every eft<j> image and draws one
# step a frame; one step each, those in FX 8 steps with the 24x24 square centred on the
# point (no e<j>_c: the image is drawn whole, bottom left at the point less dx, dy). Slot
# rows: frame, flip, hold (unread), dx, mirrored dx, dy, unused. e33 (setFace) has slots
# 0-6 and one 1x1 clip.
STEP = bytes([0, 0, 1, 0, 0, 0, 0])
for n in NAMES:
    if n.startswith('eft') and n[3:].isdigit():
        j = int(n[3:])
        if j in FX:
            put('data/e%d_m.bin' % j, bytes([1, 0, 8]) + bytes([0, 0, 1, 12, 12, 0, 0]) * 8)
            continue
        slots = 7 if j == 33 else 1
        put('data/e%d_m.bin' % j, bytes([slots]) + b''.join(bytes([i, 1]) + STEP
                                                              for i in range(slots)))
put('data/e33_c.bin', struct.pack('>h', 1) + bytes([0, 0, 1, 1]))
put('data/e33_f.bin', bytes([1, 1, 0, 0, 0, 0, 0]))

# ---- text files ----
put('task.txt', '0 在镇上四处看看\n1 长老嘱托：去郊外看看\n2 击败野狼\n')
put('payPoint.txt', 'canCancel=false\nprompt=true\n' + ''.join(
    '2#A%d#10658000#%d#%d#%d#%s#提示：\n' % (i, t, f, a, n) for i, (t, f, a, n) in enumerate(
        [(10, 4, 0, '正版激活'), (5, 4, 0, '等级上限'), (0, 4, 0, '双倍修为'),
         (1, 4, 0, '双倍金钱'), (4, 4, 0, '驭剑飞行'), (2, 2, 1, '原地复活'),
         (11, 2, 1, '获得金钱'), (6, 2, 1, '获得金钱')])))


# ---- music: format 0, four quarter notes
def midi(notes):
    ev = b'\0\xc0\0'
    for n in notes:
        ev += b'\0\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\0\xff\x2f\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev))
            + ev)


for tid, notes in {0: [60, 64, 67, 72], 1: [57, 60, 64, 69], 4: [64, 67, 71, 76],
                   5: [48, 55, 60, 67]}.items():
    put('mid/%d.mid' % tid, midi(notes))
