#!/usr/bin/env python3
"""Writes the game's placeholder resources next to this script: the data files
(/a.bin /c.bin /p0.bin /s.bin /sd.bin /goods.bin /task.bin /help.txt, /logo/sound1.mid)
and one plain-colour PNG per image the code can load.  Run: python3 make_resources.py
All numbers are big-endian, laid out the way GameCanvas, Actor and AnimationData read them."""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def H(*v): return struct.pack('>%dH' % len(v), *v)    # u16
def h(*v): return struct.pack('>%dh' % len(v), *v)    # s16
def b(*v): return struct.pack('>%db' % len(v), *v)    # s8
def utf(s): return H(len(s.encode())) + s.encode()    # DataInputStream.readUTF


def pack(items, grow=False):
    """Entry container: u16 n, n x (u32 end, u16 alias), data.  An int item is an alias of
    that entry.  grow=True gives every alias the length of its target (getEntryLength)."""
    head, data, end = b'', b'', 0
    for it in items:
        if isinstance(it, int):
            end += len(items[it]) if grow else 0
            head += struct.pack('>IH', end, it)
        else:
            data += it
            end = len(data)
            head += struct.pack('>IH', end, 0xFFFF)
    return H(len(items)) + head + data


# ---------------------------------------------------------------- PNG
def png(name, w, hgt, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    row = b'\0' + bytes.fromhex(rgb) * w
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(row * hgt, 9)) + chunk(b'IEND', b''))


# name  width height colour.  Strips cut by drawFrame are frameW x (frames*frameH).
IMAGES = """
cai 12 12 f0c020  caidan01 27 52 6fa8dc  caidan03 49 65 6fa8dc  cheming 49 52 6fa8dc
di 40 56 d7e2f8  ditu 240 320 87b5e0  dtyun 86 40 f0f0f0  fangming 49 52 6fa8dc
fc1 60 40 c08040  fc2 60 40 c08040  fc3 60 40 c08040  fc4 60 40 c08040  feiji 100 68 e0e0e0
game01 56 56 ffff00  game02 240 44 5070a0  game03 120 30 40c040  game04 120 30 c04040
game05 120 30 e0c020  game06 80 30 f0f0f0  game07 100 40 a0c0e0
game1 240 320 305080  game2 240 320 306030  game3 240 320 603050
guangbiao 19 18 ff8000  haogandu 40 12 ff6090  hint0 120 80 806040  hint1 240 320 604080
hint2 120 80 806040  hint3 120 80 806040  hint4 120 80 806040  hint5 120 80 404040
hint6 120 80 806040  icon 16 16 3060c0  jcaidan02 61 60 6fa8dc  jiantou1 4 8 ff8000
jiantou2 8 4 ff8000  jiong 40 40 f0d0b0  logo/bg 240 320 203040  logo/gameLogo 120 60 f0c020
logo/last 240 320 203040  logo/soundAsk 120 60 f0f0f0  logo 180 60 f0c020  nantx 36 52 3060c0
nu 60 64 f0d0b0  nvtx 49 224 ff90b0  nvzhuxingming 37 52 ff6090  qc1 60 40 c03030
qc2 60 40 3030c0  qc3 60 40 c0c030  qc4 60 40 30a030  queding 27 26 6fa8dc  ring 24 20 ffff80
shangdiancd 27 26 6fa8dc  shengyin1 24 16 40a040  shengyin2 24 16 c04040  shopname 47 45 6fa8dc
shuxing 34 52 6fa8dc  shuzi 84 9 202020  taoxin1 28 28 ff6090  taoxin2 24 24 ff2050
ti 16 12 40a040  tou 28 28 3060c0  tupian01 140 60 c0a080  tupian02 240 100 80a0c0
tupian03 200 80 a0c080  wupin 25 39 6fa8dc  xin2 20 16 ff4060
ldt 16 16 ffffff  shangdianlaoban 16 16 e08030  xin 16 16 ff4060  tx_zj 48 48 f0d0b0
ch02 48 48 705030  game3_1 48 48 e04040  game3_2 48 48 40a040  game3_3 48 48 4060e0
game3_4 48 48 e0c020  game3_5 48 48 a040c0  game3_6 48 48 20b0b0
qiche04 16 16 30a030  qiche03 16 16 c0c030  qiche02 16 16 3030c0  qiche01_ 16 16 c03030
nan 16 16 3060c0  tx_cuo 24 24 e02020  tx_dui 24 24 20c020  zz 32 32 8080ff  qipao 16 16 ffffff
d_jb02 32 32 a08060  FP01 32 32 30c030  FP02 32 32 d03030
map_shinei01 16 16 c8b890  map_chengshi01 16 16 90a890
"""
# Listed in ImagePaths but drawn by no code in the repo: small grey boxes.
UNUSED = ("caidankuang caidanzhizhen daoju fcwr fcwrk laoding logo/logo0 logo/logo1 logo/logo2 "
          "logo/logo3 logo/logo4 logo/logo5 logo/logo51 logo/logo52 maimai renwu renwu01 renwu02 "
          "renwu03 renwu04 renwu05 renwubj06 sign sz01 sz02 xfeiji")

# ---------------------------------------------------------------- /a.bin (animations)
Z = (0, 0)                       # explicit zero velocity


def A(frame, ticks=4, vel=None):
    """One animation of one key.  vel sets velX/velY (attribute mask 3) when given."""
    return [(frame, ticks)], vel


def anim(ft, seq, mods, frames, anims):
    """AnimationData with every width code 0 (bytes), after the u16 loadAnimation2 skips.
    frames: (box or None, [(module, dx, dy)]); box {l,t,r,b} is stored as frame X and Y box."""
    out = H(0) + struct.pack('>iBHBHBBHBB', ft, 0, len(mods), 0, len(frames), 0, 0, len(anims), 0, len(seq))
    out += H(*seq) + b''.join(bytes(m) for m in mods)
    for box, parts in frames:
        out += (b'\x11' + b(*box) * 2) if box else b'\0'
        out += H(len(parts)) + b''.join(b'\0' + b(*p) for p in parts)
    for keys, vel in anims:
        out += h(len(keys)) + b''.join(b(*k) for k in keys)
        out += b(0x31, vel[0], vel[1], 0, 0) if vel else b'\0'
    return out


def spr(imgs, w, hgt, dx, dy, anims):
    """Frame k shows characterImages[imgs[k]] (w x hgt) with its top left at (dx, dy)."""
    n = range(len(imgs))
    return anim(0, imgs, [(k, 0, 0, w, hgt) for k in n],
                [((dx, dy, dx + w, dy + hgt), [(k, dx, dy)]) for k in n], anims)


LOGIC = anim(1, [], [], [(None, [])], [A(0)] * 4)        # odd typeFlags: never drawn
WALK = ((0, -4), (0, 4), (-4, 0), (4, 0))
ANIMS = [0] * 45                                            # unused ids alias LOGIC
ANIMS[0] = LOGIC
ANIMS[4] = spr([30, 24, 25, 26, 27, 28, 29], 48, 48, 0, 0,   # cards: 0-5 back, 6-11 faces
               [A(0)] * 6 + [A(f, 6) for f in range(1, 7)])
ANIMS[5] = spr([36, 34], 16, 16, -8, -16,                    # hero; image slot 1 = the car
               [A(0, 4, Z)] * 4 + [A(0, 4, v) for v in WALK] + [A(0, 4, Z)] * 6
               + [A(1, 4, (2 * x, 2 * y)) for x, y in WALK] + [A(1, 4, Z)] * 4)
ANIMS[6] = spr([44], 16, 16, -8, -16, [A(0, 8)] * 8)          # attachment bubble
ANIMS[7] = spr([43], 32, 32, -16, -16, [A(0, 20)])            # rest
ANIMS[8] = spr([42], 24, 24, -12, -12, [A(0, 6)])             # hit
ANIMS[9] = spr([41], 24, 24, -12, -12, [A(0, 6)])             # miss
ANIMS[14] = spr([8], 16, 16, -8, -16, [A(0)] * 4 + [A(0, 8)] * 4)   # NPC, never moves
ANIMS[20] = spr([3, 47, 46], 32, 32, -16, -16,                # flowers: 3 good, 1/5 bad
                [A(f) for f in (0, 1, 0, 2, 0, 1)])
ANIMS[21] = spr([9], 16, 16, -8, -8, [A(0)] * 3)              # falling item
ANIMS[32] = spr([13], 48, 48, -52, -52, [A(0)] * 4)           # dialog portrait
for i in (33, 34, 35, 42, 43):
    ANIMS[i] = 32
ANIMS[44] = spr([0], 16, 16, -8, -8, [A(0)])                  # loading screen

# ---------------------------------------------------------------- /p0.bin (map, 16 x 21 cells)
W, R = 16, 21


def cell(c, r):
    """0 floor, 1 wall, 3 road (collision layer values)."""
    if c in (0, W - 1) or r in (0, R - 1) or (r == 3 and 6 <= c <= 8):
        return 1
    return 3 if r == 17 else 0


CELLS = [cell(c, r) for r in range(R) for c in range(W)]
LAYER = b'\0' + h(W, R) + b(16, 16)
MAP = (bytes([4]) + LAYER + h(*[0 if v else 1 for v in CELLS])   # walls and road show the dark buffer
       + (LAYER + h(*[0] * (W * R))) * 2 + LAYER + b(*CELLS))

# ---------------------------------------------------------------- /s.bin
STRINGS = [
    "秦奋", "店主", "欢迎光临！有什么需要尽管\u2227找我\u2228。", "好的，谢谢老板！",
    "今天天气不错。", "城市的夜晚灯火通明，^新的生活就要开始了。",
    "想做点什么？", "聊聊天", "去购物", "玩游戏", "其他事",                  # 6-10
    "聊什么？", "对话", "旁白", "提示", "回忆",                             # 11-15
    "去哪家店？", "车行", "房产", "商店", "离开",                           # 16-20
    "玩什么？", "翻牌", "接物", "浇花",                                     # 21-24
    "还有什么事？", "任务", "存档", "休息", "换个地方",                     # 25-29
    "帮个忙？", "接任务", "交任务",                                         # 30-32
    "帮我买一套小公寓吧，这束鲜花送给你。", "谢谢你！这是给你的报酬。",     # 33-34
    "现在没有可以交的任务。", "左软键打开菜单，^站在马路上按0键开车。",     # 35-36
]

# ---------------------------------------------------------------- /c.bin (one scene)


def actor(typ, an, flags, x, y, aid, links=(), zone=(0, 0, 0, 0)):
    return (H(16 + 2 * len(links)) + b(typ, an) + struct.pack('>IBb', flags, 0, 2 * len(links))
            + H(x, y, aid) + h(*zone) + h(0, 0, 0, 0) + h(*links))


def choice(aid, title, *opts):
    """Choice box (type 3, starts dormant): (string, actor id) per option, at most four;
    actor id -1 closes the box.  Links: count, title, then string/actor pairs."""
    pairs = list(opts) + [(20, -1)] * (4 - len(opts))
    return actor(3, 0, 8, 0, 0, aid, [len(opts), title] + [v for o in pairs for v in o])


SCRIPTS = {   # runner actor id -> commands (opcode, args...); the last one never runs
    10: [(7, 0), (25, 0), (25, 1), (10, 1, 1, 0), (15, 1, 0), (3,)],        # on every load
    40: [(5, 1, 2, 1, 0, 0), (5, 0, 3, 0, 0, 0), (11, 1), (3,)],           # dialog, quest 1 done
    41: [(5, 0, 4, 0, 0, 1), (5, 0, 5, 0, 0, 2), (3,)],                    # caption, narration
    42: [(17, 0, 0, 36), (3,)],                                            # hint screen
    43: [(30, 1), (3,)],                                                   # story picture
    44: [(27, 0), (3,)], 45: [(27, 1), (3,)], 46: [(27, 2), (3,)],          # shops
    47: [(23, 0), (3,)], 48: [(23, 1), (3,)], 49: [(23, 2), (3,)],          # minigames
    50: [(31,), (3,)],                                                     # save prompt
    51: [(28,), (3,)],                                                     # rest
    52: [(1, 121, 4, 0, 0, 3), (0, 121, 0, 0, 1), (14, 3, 120, 200), (2, 6),   # level 0 <-> 3
         (0, 121, 0, 0, 0), (14, 0, 120, 200), (3,), (3,)],
    53: [(10, 0, 0, 4), (5, 1, 33, 1, 0, 0), (12, 6), (3,)],               # start quest 0, gift
    54: [(1, 13, 4, 0, 1, 8), (5, 1, 34, 1, 0, 0), (13, 4), (11, 0), (0, 13, 0, 0, 2),
         (19, 0, 1000), (24, 9, 5), (24, 5, 2), (2, 10), (5, 1, 35, 1, 0, 0), (3,), (3,)],
}
ACTORS = [
    actor(5, 1, 0, 120, 200, 1, zone=(-8, -8, 8, 8)),                       # hero
    actor(14, 1, 0, 120, 56, 2, (-1, 2)),                                   # shop owner
    actor(2, 1, 32, 120, 56, 3, (-1, 30), (-40, -16, 40, 104)),            # FIRE near him -> 30
    actor(2, 2, 0, 0, 0, 4, (-1, 10)),                                      # at once -> 10
    choice(30, 6, (7, 31), (8, 32), (9, 33), (10, 34)),
    choice(31, 11, (12, 40), (13, 41), (14, 42), (15, 43)),
    choice(32, 16, (17, 44), (18, 45), (19, 46), (20, -1)),
    choice(33, 21, (22, 47), (23, 48), (24, 49), (20, -1)),
    choice(34, 25, (26, 35), (27, 50), (28, 51), (29, 52)),
    choice(35, 30, (31, 53), (32, 54), (20, -1)),
] + [actor(1, 0, 8, 0, 0, k, (-1,)) for k in SCRIPTS]
SCENE = (b'\0' + H(5, 1, 2, 3, 5, 14) + H(len(ACTORS)) + b''.join(ACTORS) + b(0, len(SCRIPTS))
         + b''.join(h(k, len(c)) + b''.join(b(o[0], len(o) - 1) + h(*o[1:]) for o in c)
                    for k, c in SCRIPTS.items()))

# ---------------------------------------------------------------- sounds, goods, tasks, help


def midi(*notes):
    """SMF format 0, 96 ticks per quarter, one quarter note each."""
    ev = b'\0\xc0\0' + b''.join(bytes([0, 0x90, n, 64, 96, 0x80, n, 64]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


GOODS = [  # name, desc, price, kind, listed(unlocked), gift(isGift), attrIndex, amount
    ("微型轿车", "小巧省油的代步车。", 60000, 1, 1, 0, 0, 0),
    ("宝马轿车", "舒适气派的好车。", 200000, 1, 1, 0, 0, 0),
    ("顶级跑车", "速度飞快的跑车。", 150000, 1, 1, 0, 0, 0),
    ("越野车", "哪里都能去的越野车。", 100000, 1, 1, 0, 0, 0),
    ("小公寓", "市中心的一套小公寓。", 100000, 2, 1, 0, 0, 0),
    ("健身卡", "使用后体质增加5。", 100, 0, 1, 0, 1, 5),
    ("鲜花", "送给心仪的人，好感度增加10。", 50, 0, 1, 1, 0, 10),
]
TASKS = [  # title, text, partner slot, kind, item
    ("买房子", "店主请你买一套小公寓，^买到后回去找他交任务。", 0, 0, 4),
    ("初来乍到", "和店主聊聊天，^熟悉一下新环境。", 1, 1, 0),
    ("逛逛商店", "去商店看看有什么好东西。", 0, 1, 0),
]
HELP = ("方向键移动，走到店主面前按OK键对话。^左软键打开菜单，右软键暂停。"
        "^站在马路上按0键上下车。^体力用完会自动休息。\n"
        "关于本游戏^版本 1.0^画面与数据均为占位内容，仅供测试。\n")

put('/a.bin', pack(ANIMS))
put('/c.bin', pack([SCENE] + [0] * 26, grow=True))
put('/p0.bin', pack([MAP] + [0] * 26))
put('/s.bin', H(len(STRINGS)) + b''.join(utf(s) for s in STRINGS))
put('/sd.bin', pack([midi(60, 64, 67, 72), midi(67, 64, 60)]))
put('/logo/sound1.mid', midi(72, 67))
put('/goods.bin', b'\0' + H(len(GOODS)) + b''.join(
    utf(n) + utf(d) + struct.pack('>ib??bb', p, k, l, g, a, m) for n, d, p, k, l, g, a, m in GOODS))
put('/task.bin', b'\0' + H(len(TASKS)) + b''.join(utf(t) + utf(x) + b(*r) for t, x, *r in TASKS))
put('/help.txt', HELP.encode())
for name, w, hgt, rgb in zip(*[iter(IMAGES.split())] * 4):
    png('/%s.png' % name, int(w), int(hgt), rgb)
for name in UNUSED.split():
    png('/%s.png' % name, 16, 16, 'c0c0c0')
