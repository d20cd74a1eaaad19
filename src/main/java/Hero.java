import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A party member (/md1). Record part after Animator: s2 maxMp, s2 maxAnger, s2 baseAnger,
 * s2 threat, 3 × s2 rates, 7 × s2 growth, s2 count + count × s2 baseSkills, s2 count + count × s2
 * baseItems, s2 loyalty, s2 discountMode, s2 x, s2 originX. The Animator stats of the record are
 * the stats without equipment at the record's level.
 */
public class Hero extends Animator {

    public static Hero[] roster = new Hero[0];
    /** Formation slots of the party, the mirror of Animation.positions. */
    public static int[][] positions = {{182, 191}, {195, 223}, {208, 255}, {149, 207}, {162, 234}};

    public int mp = 0;
    public int maxMp = 0;
    /** HP and MP before a goods use, where the count-up starts. */
    public int lastHp = 0;
    public int lastMp = 0;
    public int anger = 0;
    public int maxAnger = 100;
    public int baseAnger = 100;
    /** Weight with which enemies pick this hero. */
    public int threat = 10;
    public int pendingExp = 0;
    /** Worn EntryDef id per slot 0..3, -1 = empty. */
    public short[] equipSlots = {-1, -1, -1, -1};
    public short[] baseSkills = new short[0];
    public short[] baseItems = new short[0];
    public int[] rates = new int[3];
    /** Gain per level of the six stats and, in [6], of the maximum MP. */
    public int[] growth = new int[7];
    public boolean unlocked = false;
    public int loyalty = 100;
    public int discountMode = 0;
    public boolean dirty = false;
    public int state = 0;
    /** A new game raises the hero by x - originX levels. */
    public int x = 0;
    public int originX = 0;

    /** Stats without equipment. */
    int[] baseStats = new int[6];
    /** The record's own values, for a new game. */
    private int startLevel = 1;
    private int startExp = 0;
    private int startType = 0;
    private int startMaxMp = 0;
    private int startMaxAnger = 100;
    private int startBaseAnger = 100;
    private int startLoyalty = 100;
    private int[] startStats = new int[6];

    public Hero() {
    }

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            maxMp = dis.readShort();
            maxAnger = dis.readShort();
            baseAnger = dis.readShort();
            threat = dis.readShort();
            for (int i = 0; i < rates.length; i++) {
                rates[i] = dis.readShort();
            }
            for (int i = 0; i < growth.length; i++) {
                growth[i] = dis.readShort();
            }
            baseSkills = new short[dis.readShort()];
            for (int i = 0; i < baseSkills.length; i++) {
                baseSkills[i] = dis.readShort();
            }
            baseItems = new short[dis.readShort()];
            for (int i = 0; i < baseItems.length; i++) {
                baseItems[i] = dis.readShort();
            }
            loyalty = dis.readShort();
            discountMode = dis.readShort();
            x = dis.readShort();
            originX = dis.readShort();
        } catch (IOException e) {
        }
        startLevel = level;
        startExp = exp;
        startType = type;
        startMaxMp = maxMp;
        startMaxAnger = maxAnger;
        startBaseAnger = baseAnger;
        startLoyalty = loyalty;
        startStats = new int[6];
        System.arraycopy(stats, 0, startStats, 0, 6);
        baseStats = new int[6];
        System.arraycopy(stats, 0, baseStats, 0, 6);
        equipSlots = new short[]{-1, -1, -1, -1};
        System.arraycopy(baseItems, 0, equipSlots, 0, Math.min(4, baseItems.length));
        // The equipment table is read after the heroes, so the worn bonuses count from the next
        // refresh on (a new game or a loaded save).
        mp = maxMp;
    }

    /** Exp unit for a fallen enemy; callers hand out five of them. */
    public static int shareOf(short[] rewardWeights, Animator enemy) {
        return enemy.exp * Math.max(1, GameData.expMultiplier) / 5;
    }

    /** New game: the hero as its record made it (skills and equipment are set by the caller). */
    public void reset() {
        level = startLevel;
        exp = startExp;
        type = startType;
        maxMp = startMaxMp;
        maxAnger = startMaxAnger;
        baseAnger = startBaseAnger;
        loyalty = startLoyalty;
        baseStats = new int[6];
        System.arraycopy(startStats, 0, baseStats, 0, 6);
        anger = 0;
        pendingExp = 0;
        alive = true;
        status = -1;
    }

    public void setOffset(int levels) {
        if (levels > 0) {
            addLevels(levels);
        }
    }

    /** Raises level by n and the stats without equipment by n steps of growth. */
    public void addLevels(int n) {
        level += n;
        for (int i = 0; i < 6; i++) {
            baseStats[i] += growth[i] * n;
        }
        maxMp += growth[6] * n;
    }

    /** Stats from level and equipment; HP and MP refilled. */
    public void refresh() {
        updateStats();
        curStats[5] = stats[5];
        mp = maxMp;
    }

    /**
     * Moves the party's items: the worn one back into the bag, the new one out of it. -1
     * unequips.
     */
    public void equip(int slot, int id) {
        short worn = equipSlots[slot];
        if (worn == id) {
            return;
        }
        if (worn != -1) {
            Group.current.addEquip(worn);
        }
        if (id != -1) {
            Group.current.removeEquip(id);
        }
        equipSlots[slot] = (short) id;
        updateStats();
    }

    /** Row 0 unequips, row n puts on ids[n - 1]. */
    public void changeEquip(int slot, int row, short[] ids) {
        equip(slot, row == 0 ? -1 : ids[row - 1]);
    }

    public void learnSkill(int id) {
        short[] grown = new short[skills.length + 1];
        System.arraycopy(skills, 0, grown, 0, skills.length);
        grown[skills.length] = (short) id;
        skills = grown;
    }

    public void upgradeSkill(int slot, int id) {
        skills[slot] = (short) id;
    }

    public void setStats(short minAttack, short maxAttack, short defence, short dodge, short crit, short hp, short mp) {
        baseStats = new int[]{minAttack, maxAttack, defence, dodge, crit, hp};
        maxMp = mp;
        refresh();
    }

    public void spendSkillCost(Dialog skill) {
        mp = Math.max(0, mp - Math.abs(skill.costs[2]));
        anger = Math.max(0, anger - Math.abs(skill.costs[4]));
    }

    public void updateAnim() {
        if (!alive) {
            frame = 7;
        } else if (curStats[5] < stats[5] / 3) {
            frame = 6;
        } else {
            frame = 0;
        }
    }

    int restoreMp(int value) {
        int restored = Math.max(0, Math.min(value, maxMp - mp));
        mp += restored;
        return restored;
    }

    boolean canRestoreMp(int value) {
        return value > 0 && mp < maxMp;
    }

    void changeThreat(int value) {
        threat += value;
    }

    /** stats = stats without equipment + the bonuses of the worn equipment; HP kept. */
    private void updateStats() {
        stats = new int[6];
        System.arraycopy(baseStats, 0, stats, 0, 6);
        for (int s = 0; s < equipSlots.length; s++) {
            if (equipSlots[s] != -1) {
                EntryDef entry = EntryDef.list[equipSlots[s]];
                for (int i = 0; i < 6; i++) {
                    stats[i] += entry.bonuses[i];
                }
            }
        }
        int hp = curStats[5];
        curStats = new int[6];
        System.arraycopy(stats, 0, curStats, 0, 5);
        curStats[5] = Math.min(hp, stats[5]);
    }

    /**
     * Progress part of the save record: s2 level, s4 exp, s2 type, 6 × s2 stats without equipment,
     * s2 maxMp, s2 HP, s2 mp, s2 anger, s2 loyalty, u1 alive, s2 count + count × s2 skills,
     * 4 × s2 equipSlots.
     */
    void writeProgress(DataOutputStream out) throws IOException {
        out.writeShort(level);
        out.writeInt(exp);
        out.writeShort(type);
        for (int i = 0; i < 6; i++) {
            out.writeShort(baseStats[i]);
        }
        out.writeShort(maxMp);
        out.writeShort(curStats[5]);
        out.writeShort(mp);
        out.writeShort(anger);
        out.writeShort(loyalty);
        out.writeBoolean(alive);
        out.writeShort(skills.length);
        for (int i = 0; i < skills.length; i++) {
            out.writeShort(skills[i]);
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(equipSlots[i]);
        }
    }

    void readProgress(DataInputStream in) throws IOException {
        level = in.readShort();
        exp = in.readInt();
        type = in.readShort();
        for (int i = 0; i < 6; i++) {
            baseStats[i] = in.readShort();
        }
        maxMp = in.readShort();
        int hp = in.readShort();
        mp = in.readShort();
        anger = in.readShort();
        loyalty = in.readShort();
        alive = in.readBoolean();
        skills = new short[in.readShort()];
        for (int i = 0; i < skills.length; i++) {
            skills[i] = in.readShort();
        }
        for (int i = 0; i < 4; i++) {
            equipSlots[i] = in.readShort();
        }
        updateStats();
        curStats[5] = hp;
    }
}
