import java.io.DataInputStream;
import java.io.IOException;

/**
 * Root of every record read from the data files (heroes, enemies, skills, goods, equipment).
 * Record layout: UTF name, UTF description, s2 count + count × s2 bonuses (at least six are kept).
 */
public class EquipItem {

    public String name = "";
    public String description = "";
    /**
     * Stat bonuses in the order of Animator.stats: [0] min attack, [1] max attack, [2] defence,
     * [3] dodge x100, [4] crit x100, [5] HP. Goods keep the MP they restore in [6].
     */
    public short[] bonuses = new short[6];

    public void read(DataInputStream dis) {
        try {
            name = dis.readUTF();
            description = dis.readUTF();
            int count = dis.readShort();
            bonuses = new short[Math.max(6, count)];
            for (int i = 0; i < count; i++) {
                bonuses[i] = dis.readShort();
            }
        } catch (IOException e) {
        }
    }

    public void copyFrom(EquipItem source) {
        name = source.name;
        description = source.description;
        bonuses = new short[source.bonuses.length];
        System.arraycopy(source.bonuses, 0, bonuses, 0, bonuses.length);
    }
}
