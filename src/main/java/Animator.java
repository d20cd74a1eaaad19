import java.io.DataInputStream;
import java.io.IOException;

/**
 * A fighter: heroes (Hero) and enemies (Animation). Record part after EquipItem: s2 kind, s2 type,
 * UTF sheetPath, s2 sheetIndex, s2 level, s4 exp, 6 × s2 stats, s2 speed, s2 width, s2 height,
 * s2 count + count × s2 skills, s2 tipMode, s2 chance, UTF tip.
 */
public class Animator extends EquipItem {

    /** Record index in its own table: hero id, or the /md record of an enemy. */
    public int kind = 0;
    /** Hero class, tested against EntryDef.typeLimit. */
    public int type = 0;
    public String sheetPath = "";
    public int sheetIndex = 0;
    public Sprite sprite = null;
    public int width = 32;
    public int height = 48;
    public int level = 1;
    /** Experience; for an enemy the experience it is worth. */
    public int exp = 0;
    public boolean alive = true;
    /** Current values; [5] is the current HP. */
    public int[] curStats = new int[6];
    /**
     * Maxima: [0] min attack, [1] max attack, [2] defence, [3] dodge x100, [4] crit x100, [5] max
     * HP.
     */
    public int[] stats = new int[6];
    public short[] skills = new short[0];
    public int speed = 1;
    public int tipMode = 0;
    public int chance = 0;
    public String tip = "";

    public boolean ready = false;
    public boolean selected = false;
    public boolean guarding = false;
    public int turnTime = 0;
    public int turnGauge = 0;
    public int turnShift = 0;
    public int turnCount = 0;
    /** -1 normal, 0 loses its turn, 1 loses a tenth of its HP at each turn end, 2 confused. */
    public int status = -1;
    public int lastAction = 0;
    public int frame = 0;
    /** 1 damage, 2 miss, 8 HP healed, 0x10 critical, 0x20 tick, 0x40 MP healed, 0x80 buff. */
    public int flags = 0;
    public int amount = 0;
    /** Battle bonuses: [0] attack percent, [1] percent of damage warded off, [2] threat. */
    public int[] bonusStats = new int[3];
    public int dragOffset = 0;
    public Sprite attachment = null;
    public int selectedIndex = 0;
    public int hoverIndex = 0;

    /** Rounds left of status. */
    int statusTurns = 0;
    /** Rounds left of the boost of a skill, and the boost itself. */
    int boostTurns = 0;
    int boostAttack = 0;
    int boostDefense = 0;
    int boostThreat = 0;
    /** Rounds left of a lasting heal, and HP healed per round. */
    int regenTurns = 0;
    int regen = 0;

    public Animator() {
    }

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            kind = dis.readShort();
            type = dis.readShort();
            sheetPath = dis.readUTF();
            sheetIndex = dis.readShort();
            level = dis.readShort();
            exp = dis.readInt();
            stats = new int[6];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = dis.readShort();
            }
            speed = dis.readShort();
            width = dis.readShort();
            height = dis.readShort();
            skills = new short[dis.readShort()];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = dis.readShort();
            }
            tipMode = dis.readShort();
            chance = dis.readShort();
            tip = dis.readUTF();
        } catch (IOException e) {
        }
        curStats = new int[stats.length];
        System.arraycopy(stats, 0, curStats, 0, stats.length);
        alive = true;
        status = -1;
    }

    public void copyFrom(EquipItem source) {
        super.copyFrom(source);
        Animator fighter = (Animator) source;
        kind = fighter.kind;
        type = fighter.type;
        sheetPath = fighter.sheetPath;
        sheetIndex = fighter.sheetIndex;
        width = fighter.width;
        height = fighter.height;
        level = fighter.level;
        exp = fighter.exp;
        alive = fighter.alive;
        curStats = new int[fighter.curStats.length];
        System.arraycopy(fighter.curStats, 0, curStats, 0, curStats.length);
        stats = new int[fighter.stats.length];
        System.arraycopy(fighter.stats, 0, stats, 0, stats.length);
        skills = new short[fighter.skills.length];
        System.arraycopy(fighter.skills, 0, skills, 0, skills.length);
        speed = fighter.speed;
        tipMode = fighter.tipMode;
        chance = fighter.chance;
        tip = fighter.tip;
        status = fighter.status;
        selectedIndex = fighter.selectedIndex;
        hoverIndex = fighter.hoverIndex;
    }

    /**
     * Auto battle: strikes the first standing fighter of the other side.
     */
    public void act(BattleScreen battle) {
        Cursor other = battle.playerSide;
        if (this instanceof Hero) {
            other = battle.enemySide;
        }
        for (int i = 0; i < other.memberCount; i++) {
            if (other.members[i].alive) {
                other.members[i].takeDamage(calcDamage(other.members[i]));
                break;
            }
        }
        ready = false;
        turnGauge = 0;
        turnCount++;
    }

    /** Clears the result of the last action. */
    public void prepareAction() {
        flags = 0;
        amount = 0;
    }

    /** Start of this fighter's round: a skill boost runs out. */
    public void beginTurn() {
        if (boostTurns > 0) {
            boostTurns--;
            if (boostTurns == 0) {
                clearBoost();
            }
        }
    }

    /** Lasting heal at the start of a round. */
    public void applyTurnEffects() {
        if (regenTurns > 0 && alive) {
            regenTurns--;
            curStats[5] = Math.min(stats[5], curStats[5] + regen);
        }
    }

    /** End of this fighter's turn: a status 1 takes a tenth of the HP; statuses run out. */
    public void updateStatus() {
        if (status == 1 && alive) {
            curStats[5] -= stats[5] / 10;
            if (curStats[5] <= 0) {
                fall();
                return;
            }
        }
        if (status != -1) {
            statusTurns--;
            if (statusTurns <= 0) {
                status = -1;
            }
        }
    }

    public void updateAnim() {
        if (alive) {
            frame = 0;
        }
    }

    /**
     * Basic attack: a roll between the two attack stats, raised by the attack bonus, less the
     * target's defence (at least 1), doubled on a critical, then lowered by the target's ward. 0
     * means the target dodged.
     */
    public int calcDamage(Animator target) {
        target.flags = 0;
        if (GameData.randomInt(0, 9999) < target.stats[3]) {
            return 0;
        }
        int damage = GameData.randomInt(stats[0], stats[1]) * (100 + bonusStats[0]) / 100 - target.stats[2];
        if (damage < 1) {
            damage = 1;
        }
        if (GameData.randomInt(0, 9999) < stats[4]) {
            damage *= 2;
            target.flags = 0x10;
        }
        damage = damage * (100 - target.bonusStats[1]) / 100;
        return damage < 1 ? 1 : damage;
    }

    /** Takes damage; 0 or less is a miss. */
    public void takeDamage(int value) {
        if (value <= 0) {
            flags |= 2;
            amount = 0;
            return;
        }
        flags |= 1;
        amount = value;
        curStats[5] -= value;
        if (curStats[5] <= 0) {
            fall();
        }
    }

    /** Heroes pay mana and rage; enemies cast for free. */
    public void spendSkillCost(Dialog skill) {
    }

    /**
     * [0] damage, [1] HP healed, [2] MP restored, [3] duration, [4] flag bits.
     */
    public int[] calcSkill(Dialog skill) {
        int[] result = new int[5];
        int bits = 0;
        if (skill.power > 0) {
            int damage = (GameData.randomInt(stats[0], stats[1]) + skill.power) * (100 + bonusStats[0]) / 100;
            if (GameData.randomInt(0, 9999) < stats[4]) {
                damage = damage * 3 / 2;
                bits |= 0x10;
            }
            result[0] = damage;
            bits |= 1;
        }
        int heal = skill.healing + skill.bonuses[5];
        if (heal > 0) {
            result[1] = heal;
            bits |= 8;
        }
        if (skill.manaRestore > 0) {
            result[2] = skill.manaRestore;
            bits |= 0x40;
        }
        if (skill.attackBoost > 0 || skill.defenseBoost > 0 || skill.threatBoost > 0 || skill.bonuses[2] > 0) {
            bits |= 0x80;
        }
        result[3] = skill.duration;
        result[4] = bits;
        return result;
    }

    /** A fallen target of a healing skill that may target the fallen stands up again. */
    public void receiveSkill(Dialog skill, int bits) {
        flags = bits;
        amount = 0;
        if (!alive && skill.includeFallen && (bits & 8) != 0) {
            alive = true;
            curStats[5] = 0;
            status = -1;
        }
    }

    /** Rage skill: the damage goes through defence and ward. */
    public void applySpecialResult(int[] result) {
        applyResult(result, true);
    }

    public void applySkillResult(int[] result) {
        applyResult(result, false);
    }

    private void applyResult(int[] result, boolean piercing) {
        if (!alive) {
            return;
        }
        if ((flags & 1) != 0) {
            int damage = result[0];
            if (!piercing) {
                damage = (damage - stats[2]) * (100 - bonusStats[1]) / 100;
            }
            if (damage < 1) {
                damage = 1;
            }
            amount = damage;
            curStats[5] -= damage;
            if (curStats[5] <= 0) {
                fall();
                return;
            }
        }
        if ((flags & 8) != 0) {
            int healed = Math.min(result[1], stats[5] - curStats[5]);
            curStats[5] += healed;
            if ((flags & 1) == 0) {
                amount = healed;
            }
        }
        if ((flags & 0x40) != 0) {
            int restored = restoreMp(result[2]);
            if ((flags & 9) == 0) {
                amount = restored;
            }
        }
    }

    /** Boosts of an instant skill last the rest of the round. */
    public void applyInstant(Dialog skill) {
        if (alive) {
            addBoost(skill, 1);
        }
    }

    /**
     * A lasting harmful skill leaves status 1 for its duration; a lasting helpful one keeps its
     * boosts and heals each round.
     */
    public void applyLasting(Dialog skill) {
        if (!alive) {
            return;
        }
        if (skill.power > 0) {
            status = 1;
            statusTurns = skill.duration;
        } else {
            addBoost(skill, skill.duration);
            if (skill.healing > 0) {
                regen = skill.healing;
                regenTurns = skill.duration;
            }
        }
    }

    public void finishInstant(Dialog skill) {
        lastAction = 1;
    }

    public void finishLasting(Dialog skill) {
        lastAction = 2;
    }

    /**
     * 0 used, 1 skill level too low, 2 skill known, 3 cannot use, 4 dead, 5 skill learned. The
     * goods themselves are removed by the caller.
     */
    public int applyGoods(GoodsDef goods) {
        flags = 0;
        amount = 0;
        switch (goods.type) {
            case 0: {
                if (!alive && !goods.includeFallen) {
                    return 4;
                }
                int hp = goods.bonuses[5];
                int mp = goods.bonuses.length > 6 ? goods.bonuses[6] : 0;
                int current = alive ? curStats[5] : 0;
                int healed = Math.max(0, Math.min(hp, stats[5] - current));
                // Nothing to heal: the goods are kept.
                if (healed == 0 && (!alive || !canRestoreMp(mp))) {
                    return 3;
                }
                if (!alive) {
                    alive = true;
                    status = -1;
                }
                curStats[5] = current + healed;
                int restored = restoreMp(mp);
                if (healed > 0) {
                    flags = 8;
                    amount = healed;
                } else {
                    flags = 0x40;
                    amount = restored;
                }
                return 0;
            }
            case 1: {
                if (goods.id >= GameData.bookLimit || goods.effectId < 0 || goods.effectId >= Dialog.table.length) {
                    return 3;
                }
                if (!alive) {
                    return 4;
                }
                // The tiers of one skill are consecutive ids with the same name.
                int skillId = goods.effectId;
                String skillName = Dialog.table[skillId].name;
                for (int i = 0; i < skills.length; i++) {
                    if (Dialog.table[skills[i]].name.equals(skillName)) {
                        if (skills[i] >= skillId) {
                            return 2;
                        }
                        if (skills[i] < skillId - 1) {
                            return 1;
                        }
                        skills[i] = (short) skillId;
                        return 0;
                    }
                }
                if (skillId > 0 && Dialog.table[skillId - 1].name.equals(skillName)) {
                    return 1;
                }
                short[] grown = new short[skills.length + 1];
                System.arraycopy(skills, 0, grown, 0, skills.length);
                grown[skills.length] = (short) skillId;
                skills = grown;
                return 5;
            }
            default:
                return 3;
        }
    }

    /** Script: the six stats (and, for a hero, the maximum MP). */
    public void setStats(short minAttack, short maxAttack, short defence, short dodge, short crit, short hp, short mp) {
        stats = new int[]{minAttack, maxAttack, defence, dodge, crit, hp};
        curStats = new int[6];
        System.arraycopy(stats, 0, curStats, 0, 6);
    }

    public void setState(int state) {
        frame = state;
    }

    /** Pose this fighter puts a target in. */
    public int stateFor(Animator target) {
        return target.alive ? 1 : 7;
    }

    public void activate() {
        selected = true;
    }

    public void stop() {
        ready = false;
        turnGauge = 0;
    }

    public void release() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    /** MP restored, capped at the maximum; only heroes have MP. */
    int restoreMp(int value) {
        return 0;
    }

    boolean canRestoreMp(int value) {
        return false;
    }

    void changeThreat(int value) {
    }

    void fall() {
        curStats[5] = 0;
        alive = false;
        status = -1;
        regenTurns = 0;
        clearBoost();
    }

    /** Battle start: gauge, turns and every battle effect reset. */
    void enterBattle() {
        ready = false;
        selected = false;
        guarding = false;
        turnGauge = 0;
        turnShift = 0;
        turnCount = 0;
        status = -1;
        statusTurns = 0;
        regenTurns = 0;
        clearBoost();
        bonusStats = new int[3];
        flags = 0;
        amount = 0;
    }

    private void addBoost(Dialog skill, int rounds) {
        int attack = skill.attackBoost;
        int defense = skill.defenseBoost + skill.bonuses[2];
        int threat = skill.threatBoost;
        if (attack <= 0 && defense <= 0 && threat <= 0) {
            return;
        }
        clearBoost();
        boostAttack = attack > 0 ? attack : 0;
        boostDefense = defense > 0 ? defense : 0;
        boostThreat = threat > 0 ? threat : 0;
        bonusStats[0] += boostAttack;
        bonusStats[1] += boostDefense;
        bonusStats[2] += boostThreat;
        changeThreat(boostThreat);
        boostTurns = rounds < 1 ? 1 : rounds;
    }

    void clearBoost() {
        bonusStats[0] -= boostAttack;
        bonusStats[1] -= boostDefense;
        bonusStats[2] -= boostThreat;
        changeThreat(-boostThreat);
        boostAttack = 0;
        boostDefense = 0;
        boostThreat = 0;
        boostTurns = 0;
    }
}
