import java.io.DataInputStream;
import java.io.IOException;

/**
 * A bag or shop entry. Record part after EquipItem: s2 id, s2 type, s2 price, s2 targetType.
 */
public class Goods extends EquipItem {

    /** Own index in GoodsDef.list or EntryDef.list. */
    public int id = 0;
    /** Goods: 0 medicine, 1 book, 2 quest item. Equipment: the slot 0..3 it is worn in. */
    public int type = 0;
    /** Base price; 0 means it cannot be sold. */
    public int price = 0;
    /** 0 one ally, 1 targetCount allies, 2 all allies, 3 one foe, 4 targetCount foes, 5 all foes. */
    public int targetType = 0;

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            id = dis.readShort();
            type = dis.readShort();
            price = dis.readShort();
            targetType = dis.readShort();
        } catch (IOException e) {
        }
    }
}
