import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player party: heroes, money, goods and equipment, and the loot of the running battle.
 * Record (/ot and the save): s4 money, then recordIds, itemIds, itemCounts, equipIds,
 * equipCounts, each s2 count + count × s2; then s2 roster size and the progress of every roster
 * hero (Hero.writeProgress). /ot ends after the party part and leaves the heroes as /md1 made them.
 */
public class Group extends Cursor {

    /** Most of one goods or equipment id the bag holds. */
    public static final int MAX_COUNT = 99;

    public static Group current;

    public int money = 0;
    public short[] itemIds = new short[0];
    public short[] itemCounts = new short[0];
    /** Equipment in the bag; worn pieces are not counted. */
    public short[] equipIds = new short[0];
    public short[] equipCounts = new short[0];
    public short[] lootItems = new short[0];
    public short[] lootEquips = new short[0];
    public int rewardGold = 0;
    public short[] rewardWeights = new short[0];

    public Group() {
        current = this;
    }

    public void read(DataInputStream in) {
        try {
            money = in.readInt();
            recordIds = readShorts(in);
            memberCount = recordIds.length;
            members = new Animator[memberCount];
            for (int i = 0; i < memberCount; i++) {
                members[i] = Hero.roster[recordIds[i]];
            }
            itemIds = readShorts(in);
            itemCounts = readShorts(in);
            equipIds = readShorts(in);
            equipCounts = readShorts(in);
            int heroCount = in.readShort();
            for (int i = 0; i < heroCount; i++) {
                Hero.roster[i].readProgress(in);
            }
        } catch (IOException e) {
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(money);
        writeShorts(out, recordIds);
        writeShorts(out, itemIds);
        writeShorts(out, itemCounts);
        writeShorts(out, equipIds);
        writeShorts(out, equipCounts);
        out.writeShort(Hero.roster.length);
        for (int i = 0; i < Hero.roster.length; i++) {
            Hero.roster[i].writeProgress(out);
        }
    }

    /** New game: the party as /ot starts it. */
    public void reset() {
        money = 0;
        recordIds = new short[0];
        memberCount = 0;
        members = new Animator[0];
        itemIds = new short[0];
        itemCounts = new short[0];
        equipIds = new short[0];
        equipCounts = new short[0];
        lootItems = new short[0];
        lootEquips = new short[0];
        rewardGold = 0;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ot"));
        read(in);
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /** Battle start also empties the loot of the last battle. */
    public void setSide(int side) {
        super.setSide(side);
        lootItems = new short[0];
        lootEquips = new short[0];
        rewardGold = 0;
    }

    /**
     * A fallen enemy's gold, goods drops (lootItems, chance % in lootItemChances) and
     * equipment drops (lootEquips, chance % in lootEquipChances).
     */
    public void awardFrom(Animation enemy) {
        rewardGold += enemy.gold;
        for (int i = 0; i < enemy.lootItems.length; i++) {
            if (GameData.randomInt(0, 99) < enemy.lootItemChances[i]) {
                lootItems = append(lootItems, enemy.lootItems[i]);
            }
        }
        for (int i = 0; i < enemy.lootEquips.length; i++) {
            if (GameData.randomInt(0, 99) < enemy.lootEquipChances[i]) {
                lootEquips = append(lootEquips, enemy.lootEquips[i]);
            }
        }
    }

    public void removeItem(int id) {
        int i = indexOf(itemIds, id);
        if (i == -1) {
            return;
        }
        itemCounts[i]--;
        if (itemCounts[i] <= 0) {
            itemIds = remove(itemIds, i);
            itemCounts = remove(itemCounts, i);
        }
    }

    public void removeEquip(int id) {
        int i = indexOf(equipIds, id);
        if (i == -1) {
            return;
        }
        equipCounts[i]--;
        if (equipCounts[i] <= 0) {
            equipIds = remove(equipIds, i);
            equipCounts = remove(equipCounts, i);
        }
    }

    public void addItem(int id) {
        addItems(id, 1);
    }

    public void addEquip(int id) {
        addEquips(id, 1);
    }

    /** Adds n goods; what goes past MAX_COUNT is refused. */
    public void addItems(int id, int n) {
        int i = indexOf(itemIds, id);
        if (i == -1) {
            if (n <= 0) {
                return;
            }
            itemIds = append(itemIds, (short) id);
            itemCounts = append(itemCounts, (short) 0);
            i = itemIds.length - 1;
        }
        itemCounts[i] = (short) Math.min(MAX_COUNT, itemCounts[i] + n);
    }

    /** Adds n equipment; what goes past MAX_COUNT is refused. */
    public void addEquips(int id, int n) {
        int i = indexOf(equipIds, id);
        if (i == -1) {
            if (n <= 0) {
                return;
            }
            equipIds = append(equipIds, (short) id);
            equipCounts = append(equipCounts, (short) 0);
            i = equipIds.length - 1;
        }
        equipCounts[i] = (short) Math.min(MAX_COUNT, equipCounts[i] + n);
    }

    /** How many more of id the bag takes: type 1 goods, 0 equipment. 0 = full. */
    public int getMaxBuyCount(int id, int type) {
        int i;
        if (type == 1) {
            i = indexOf(itemIds, id);
            return i == -1 ? MAX_COUNT : MAX_COUNT - itemCounts[i];
        }
        i = indexOf(equipIds, id);
        return i == -1 ? MAX_COUNT : MAX_COUNT - equipCounts[i];
    }

    /** Script gift: list type 0 goods, 1 equipment. */
    public void giveItem(int listType, int id) {
        if (listType == 0) {
            addItem(id);
        } else {
            addEquip(id);
        }
    }

    /** Appends Hero.roster[heroId]; a hero already in the party is not added twice. */
    public void addMember(int heroId) {
        if (indexOf(recordIds, heroId) != -1) {
            return;
        }
        recordIds = append(recordIds, (short) heroId);
        Animator[] grown = new Animator[memberCount + 1];
        System.arraycopy(members, 0, grown, 0, memberCount);
        grown[memberCount] = Hero.roster[heroId];
        members = grown;
        memberCount++;
    }

    public void removeMember(int heroId) {
        int i = indexOf(recordIds, heroId);
        if (i == -1) {
            return;
        }
        recordIds = remove(recordIds, i);
        Animator[] shrunk = new Animator[memberCount - 1];
        System.arraycopy(members, 0, shrunk, 0, i);
        System.arraycopy(members, i + 1, shrunk, i, memberCount - 1 - i);
        members = shrunk;
        memberCount--;
    }

    private static int indexOf(short[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static short[] append(short[] a, short v) {
        short[] grown = new short[a.length + 1];
        System.arraycopy(a, 0, grown, 0, a.length);
        grown[a.length] = v;
        return grown;
    }

    private static short[] remove(short[] a, int index) {
        short[] shrunk = new short[a.length - 1];
        System.arraycopy(a, 0, shrunk, 0, index);
        System.arraycopy(a, index + 1, shrunk, index, a.length - 1 - index);
        return shrunk;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }
}
