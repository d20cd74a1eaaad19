import java.io.DataInputStream;
import java.io.IOException;

/**
 * Goods definition (/it). Record part after Goods: s2 effectId, u1 escape, u1 consumesTurn,
 * u1 includeFallen, s2 targetCount.
 */
public class GoodsDef extends Goods {

    public static GoodsDef[] list = new GoodsDef[0];

    /** Skill id a book teaches. */
    public int effectId = -1;
    public boolean escape = false;
    public boolean consumesTurn = true;
    public boolean includeFallen = false;
    public int targetCount = 1;

    public GoodsDef() {
    }

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            effectId = dis.readShort();
            escape = dis.readBoolean();
            consumesTurn = dis.readBoolean();
            includeFallen = dis.readBoolean();
            targetCount = dis.readShort();
        } catch (IOException e) {
        }
    }
}
