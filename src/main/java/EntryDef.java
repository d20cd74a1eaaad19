import java.io.DataInputStream;
import java.io.IOException;

/**
 * Equipment definition (/ad); its slot is Goods.type. Record part after Goods: s2 minLevel,
 * s2 typeLimit (2 = any), s2 heroLimit (4 = any), s2 bonus.
 */
public class EntryDef extends Goods {

    public static EntryDef[] list = new EntryDef[0];

    public int minLevel = 1;
    public int typeLimit = 2;
    public int heroLimit = 4;
    public int bonus = 0;

    public EntryDef() {
    }

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            minLevel = dis.readShort();
            typeLimit = dis.readShort();
            heroLimit = dis.readShort();
            bonus = dis.readShort();
        } catch (IOException e) {
        }
    }
}
