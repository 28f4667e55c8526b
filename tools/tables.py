# Readable sources of the four jar-root tables (equip.dat, item.dat, fighter.dat, skill.dat)
# and of the sprite id lists. gen_data.py turns them into binaries; layouts in its comments.

# SpriteData lists (must equal SpriteData.spriteIds / fighterIds / effectIds).
SPRITE_IDS = [0, 1, 2, 3]          # NPC types of the scenes must be among these
FIGHTER_IDS = list(range(26))     # index = fighter kind
EFFECT_IDS = [1, 17]

# ---- fighter.dat ----------------------------------------------------------------------------
# code, name, skills ("NULL" or "a,b"), then the 20 stat columns:
#  kind, level, maxHp, maxMp, exp(party)/exp reward(enemy), atk, def, matk, mdef,
#  dodge%, crit%, AI pattern, phys absorb%, magic absorb%, poison/sleep/stun immune, combo,
#  gold reward, speed
FIGHTERS = [
    (0, "云飞", "1,2",  [0, 1, 120, 30, 0, 30, 12, 20, 10, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 12]),
    (1, "石勇", "7",    [1, 1, 150, 20, 0, 34, 16, 10, 8, 3, 5, 0, 0, 0, 0, 0, 0, 0, 0, 8]),
    (2, "灵儿", "1,12", [2, 1, 90, 60, 0, 20, 8, 34, 16, 8, 3, 0, 0, 0, 0, 0, 0, 0, 0, 10]),
    (3, "小七", "44",   [3, 1, 100, 30, 0, 28, 10, 18, 10, 12, 10, 0, 0, 0, 0, 0, 0, 0, 0, 15]),
    # enemies (kind >= 4 halves maxHp, atk, def, matk)
    (4, "史莱姆", "15",    [7, 1, 40, 0, 10, 16, 4, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 5]),
    (5, "野狼", "15,16",   [10, 2, 120, 0, 25, 40, 10, 10, 6, 5, 5, 1, 0, 0, 0, 0, 0, 0, 40, 9]),
    (6, "山贼", "15,17",   [12, 3, 200, 0, 40, 50, 16, 10, 10, 5, 5, 1, 0, 0, 0, 0, 0, 0, 80, 7]),
]

# ---- equip.dat (record i has id i) -----------------------------------------------------------
# name, kind (0-3 weapon of character kind, 4 armour of 0/2, 5 armour of 1/3, 6 accessory),
# attack, defense, magic, resist, price, required level.  slot = 0 weapon / 1 armour /
# 2 accessory; the four effect bytes stay 0.  Quest ids 5, 6, 24, 26, 36, 46 cannot be sold.
EQUIPS = [
    ("木剑", 0, 6, 0, 0, 0, 20, 1), ("铁剑", 0, 12, 0, 0, 0, 100, 1),
    ("钢剑", 0, 20, 0, 0, 0, 300, 3), ("青锋剑", 0, 28, 0, 2, 0, 600, 5),
    ("精钢剑", 0, 36, 0, 4, 0, 1000, 8), ("祖传宝剑", 0, 40, 0, 5, 0, 0, 1),
    ("神秘剑", 0, 50, 0, 8, 0, 0, 10), ("龙泉剑", 0, 60, 0, 10, 0, 3000, 15),
    ("木棍", 1, 7, 0, 0, 0, 20, 1), ("铁棍", 1, 14, 0, 0, 0, 100, 1),
    ("钢棍", 1, 24, 0, 0, 0, 400, 5), ("龙纹棍", 1, 40, 0, 0, 0, 1500, 10),
    ("纸扇", 2, 4, 0, 6, 0, 20, 1), ("铁扇", 2, 8, 0, 12, 0, 100, 1),
    ("羽扇", 2, 12, 0, 18, 0, 300, 3), ("玉扇", 2, 16, 0, 24, 0, 600, 5),
    ("金扇", 2, 20, 0, 30, 0, 1000, 8), ("宝扇", 2, 24, 0, 36, 0, 1500, 10),
    ("灵扇", 2, 28, 0, 42, 0, 2000, 12), ("仙扇", 2, 32, 0, 50, 0, 3000, 15),
    ("短刀", 3, 6, 0, 0, 0, 20, 1), ("匕首", 3, 12, 0, 0, 0, 100, 1),
    ("弯刀", 3, 22, 0, 0, 0, 400, 5), ("宝刀", 3, 38, 0, 0, 0, 1500, 10),
    ("祖传布衣", 4, 0, 4, 0, 2, 0, 1), ("布衣", 4, 0, 4, 0, 2, 20, 1),
    ("信物甲", 4, 0, 10, 0, 5, 0, 1), ("皮甲", 4, 0, 8, 0, 4, 120, 1),
    ("锁子甲", 4, 0, 14, 0, 6, 400, 5), ("铁甲", 4, 0, 20, 0, 8, 800, 8),
    ("银甲", 4, 0, 26, 0, 12, 1500, 10), ("金甲", 4, 0, 34, 0, 16, 3000, 15),
    ("粗布衫", 5, 0, 2, 0, 2, 20, 1), ("皮袄", 5, 0, 5, 0, 3, 100, 1),
    ("铁衣", 5, 0, 9, 0, 5, 400, 5), ("银衣", 5, 0, 14, 0, 8, 1200, 10),
    ("神秘战袍", 5, 0, 18, 0, 12, 0, 1),
    ("护身符", 6, 0, 1, 1, 1, 20, 1), ("玉佩", 6, 0, 2, 2, 2, 150, 1),
    ("戒指", 6, 2, 0, 2, 0, 300, 3), ("手镯", 6, 0, 3, 0, 3, 400, 5),
    ("项链", 6, 0, 0, 5, 5, 600, 6), ("香囊", 6, 0, 2, 0, 6, 800, 8),
    ("腰带", 6, 3, 3, 0, 0, 1000, 10), ("铃铛", 6, 0, 0, 8, 0, 1200, 12),
    ("宝珠", 6, 5, 5, 5, 5, 2500, 15), ("信物", 6, 0, 0, 0, 0, 0, 1),
]

# ---- item.dat (ids 0-14 = battle shop stock) -------------------------------------------------
# name, description, kind (0 restore, 1 teach skill, 2 save, 3 raise stats), scope (1 one,
# 2 all), usage (1 field, 2 battle, 3 both), hp, mp, morale, hp%, mp%, cure code,
# (+maxHp, +maxMp, +atk, +def), price.  The type byte is written equal to usage.
ITEMS = [
    ("止血草", "恢复50点气血", 0, 1, 3, 50, 0, 0, 0, 0, 0, (0, 0, 0, 0), 20),
    ("金创药", "恢复150点气血", 0, 1, 3, 150, 0, 0, 0, 0, 0, (0, 0, 0, 0), 60),
    ("大还丹", "恢复一半气血", 0, 1, 3, 0, 0, 0, 50, 0, 0, (0, 0, 0, 0), 150),
    ("回灵散", "恢复30点灵力", 0, 1, 3, 0, 30, 0, 0, 0, 0, (0, 0, 0, 0), 30),
    ("灵芝", "恢复80点灵力", 0, 1, 3, 0, 80, 0, 0, 0, 0, (0, 0, 0, 0), 80),
    ("解毒丹", "解除中毒", 0, 1, 3, 0, 0, 0, 0, 0, 2, (0, 0, 0, 0), 30),
    ("止血散", "全体恢复40点气血", 0, 2, 3, 40, 0, 0, 0, 0, 0, (0, 0, 0, 0), 100),
    ("士气丹", "士气增加30", 0, 1, 3, 0, 0, 30, 0, 0, 0, (0, 0, 0, 0), 40),
    ("回春露", "恢复100气血30灵力", 0, 1, 3, 100, 30, 0, 0, 0, 0, (0, 0, 0, 0), 90),
    ("清心丸", "解除所有异常", 0, 1, 3, 0, 0, 0, 0, 0, 7, (0, 0, 0, 0), 60),
    ("体力果", "气血上限加20", 3, 1, 1, 0, 0, 0, 0, 0, 0, (20, 0, 2, 2), 300),
    ("疾风秘籍", "学会疾风", 1, 1, 1, 6, 0, 0, 0, 0, 0, (0, 0, 0, 0), 500),
    ("存档符", "可以随时存档", 2, 1, 1, 0, 0, 0, 0, 0, 0, (0, 0, 0, 0), 10),
    ("强效金创药", "恢复400点气血", 0, 1, 3, 400, 0, 0, 0, 0, 0, (0, 0, 0, 0), 200),
    ("万灵丹", "气血灵力全满", 0, 1, 3, 0, 0, 0, 100, 100, 0, (0, 0, 0, 0), 800),
]

# ---- skill.dat (record i has id i) -----------------------------------------------------------
# effectType: 0 raw powers, 1 physical, 2 physical (no dodge roll), 3 magic, 4 heal % maxHp
# useMode: 0 never, 1 field, 2 battle, 3 both
# targetType: 0 self, 1 one ally, 2 all allies, 3 one enemy, 4 all enemies, 5 dead ally, 6 all
# effectKind: 0 melee (the only one every fighter kind animates), 6 flee
# status: (index 0 none / 2 poison / 3 sleep / 4 stun, chance %, strength, turns)
def atk(name, desc, powers, steps="5", etype=1, target=3, mp=0, rage=0, status=(0, 0, 0, 0),
        mode=2, kind=0):
    return (name, desc, etype, mode, target, kind, 0, status, steps, powers, 0, 0, mp, rage)

SKILLS = {
    0: atk("攻击", "普通攻击", "100"),
    1: atk("回春术", "恢复三成气血", "30", etype=4, target=1, mp=5, mode=3),
    2: atk("连斩", "连续攻击两次", "60,60", steps="3,6", mp=6),
    3: atk("横扫", "攻击全体敌人", "80", target=4, mp=10),
    4: atk("破军", "强力一击", "200", mp=20, rage=30),
    5: atk("攻击", "普通攻击", "100"),
    6: atk("疾风", "快速一击", "130", mp=8),
    7: atk("重击", "沉重的一击", "150", mp=6),
    8: atk("震地", "攻击全体敌人", "90", target=4, mp=12),
    9: atk("霸体", "强力连击", "120,120", steps="3,6", mp=20),
    10: atk("攻击", "普通攻击", "100"),
    11: atk("火球术", "法术攻击", "120", etype=3, mp=8),
    12: atk("冰箭", "法术攻击", "130", etype=3, mp=8),
    13: atk("雷击", "攻击全体敌人", "100", etype=3, target=4, mp=15),
    14: atk("天火", "强力法术", "220", etype=3, mp=25),
    15: atk("撕咬", "敌人的攻击", "100"),
    16: atk("毒牙", "可能令人中毒", "80", status=(2, 30, 10, 3)),
    17: atk("猛砍", "敌人的重击", "150"),
    19: atk("逃跑", "逃离战斗", "0", steps="0", etype=0, target=0, kind=6),
    42: atk("攻击", "普通攻击", "100"),
    44: atk("飞刀", "远处一击", "110", mp=5),
    45: atk("连环刺", "连续攻击", "50,50", steps="2,5", mp=10),
    46: atk("影杀", "致命一击", "250", mp=25),
    47: atk("秒杀", "消灭全体敌人", "100", etype=2, target=4),
}
SKILL_COUNT = 48   # ids without an entry above become plain attacks named 招式<id>

# ---- map extras ------------------------------------------------------------------------------
# /data/b<mapId>.bin: map monsters (pixel x, pixel y, direction 0 +x, 1 -x, 2 +y, 3 -y, -1 still)
MONSTERS = {0: [(232, 296, -1), (40, 120, 0)]}
# /data/ck<mapId>.bin: exit arrows (pixel x, pixel y, kind 0-3)
ARROWS = {0: [(144, 32, 3)]}
# /sound/<id>.wav: map BGM ids of the scenes, 4 battle, 0 ending/defeat
MUSIC_IDS = [0, 1, 2, 3, 4]
