import java.io.DataInputStream;
import java.io.IOException;

/**
 * Skill definition (/sd). Record part after EquipItem: UTF effectText, UTF sourceText,
 * s2 iconIndex, s2 targetType, s2 targetCount, u1 includeFallen, s2 targetEffect, s2 casterEffect,
 * s2 duration, 5 × s2 costs, s2 costType, s2 passive, s2 power, s2 healing, s2 manaRestore,
 * s2 attackBoost, s2 defenseBoost, s2 threatBoost.
 */
public class Dialog extends EquipItem {

    public static Dialog[] table = new Dialog[0];

    public String effectText = "";
    public String sourceText = "";
    public int iconIndex = 0;
    /** 0..5 as Goods.targetType. */
    public int targetType = 3;
    public int targetCount = 1;
    public boolean includeFallen = false;
    /** Effect sequence played on each target. */
    public int targetEffect = 0;
    /** Effect sequence played on the caster. */
    public int casterEffect = 0;
    /** 0 or less: instant; more: lasts that many rounds. */
    public int duration = 0;
    /** [2] mana cost, [4] rage cost. */
    public short[] costs = new short[5];
    /** 0: normal (mana) skill, other: rage skill. */
    public int costType = 0;
    /** 0: active skill, listed in battle. */
    public int passive = 0;
    public int power = 0;
    public int healing = 0;
    public int manaRestore = 0;
    /** Attack raised by this percent. */
    public int attackBoost = 0;
    /** Damage taken lowered by this percent. */
    public int defenseBoost = 0;
    /** Threat raised by this much. */
    public int threatBoost = 0;

    public Dialog() {
    }

    public void read(DataInputStream dis) {
        super.read(dis);
        try {
            effectText = dis.readUTF();
            sourceText = dis.readUTF();
            iconIndex = dis.readShort();
            targetType = dis.readShort();
            targetCount = dis.readShort();
            includeFallen = dis.readBoolean();
            targetEffect = dis.readShort();
            casterEffect = dis.readShort();
            duration = dis.readShort();
            costs = new short[5];
            for (int i = 0; i < costs.length; i++) {
                costs[i] = dis.readShort();
            }
            costType = dis.readShort();
            passive = dis.readShort();
            power = dis.readShort();
            healing = dis.readShort();
            manaRestore = dis.readShort();
            attackBoost = dis.readShort();
            defenseBoost = dis.readShort();
            threatBoost = dis.readShort();
        } catch (IOException e) {
        }
    }
}
