import java.io.DataInputStream;
import java.io.IOException;

public class Animation extends Animator
{

  public short[] lootItems = new short[0], lootItemChances = new short[0];
  public short[] lootEquips = new short[0], skillWeights = new short[0], lootEquipChances = new short[0];
  public int gold = 0, skillChance = 20;
  public static final short positions[][] =
  {
    {
      58, 191
    }
    ,
    {
      45, 223
    }
    ,
    {
      32, 255
    }
    ,
    {
      91, 207
    }
    ,
    {
      78, 234
    }
  };

    /**
     * Returns the first index of the largest value in values[start..start+count-1]; ties keep the
     * earlier index because the comparison is strict. values[start] is read even when count is 0,
     * so it must exist.
     */
    public int indexOfMax(int values[], int start, int count)
    {
        int max = values[start], index = start;
        
        for(int k=start+1 ; k<start+count ; k++)
        {
            if(max < values[k])
            {
                max = values[k];
                index = k;
            }
        }
        
        return index;
    }
    
    public void selectBest(Group group, Context context)
    {
        // Scores of active items are packed at the front in list order, and count ends as the
        // number of active items; memberAt keeps each one's place in the list. Each active item is
        // cast to Hero, so each must be one. With no active item nothing is selected.
        int threats[] = new int[group.memberCount];
        int memberAt[] = new int[group.memberCount];
        int count = 0;
        int i=0;
        for(i=0 ; i<group.memberCount ; i++)
        {
            if(group.members[i].alive)
            {
                threats[count] = ((Hero)group.members[i]).threat;
                memberAt[count] = i;
                count++;
            }
        }
        if(count == 0)
        {
            return;
        }
        int best = indexOfMax(threats, 0, count);
        
        Animator chosen = group.members[memberAt[best]];
        chosen.setState(stateFor(chosen));
        chosen.activate();
    }

  public void release()
  {
    stop();
    super.release();
  }

  public static Animation[] instances = new Animation[0];


  public void copyFrom(EquipItem f)
  {
    super.copyFrom(f);

    Animation source = (Animation) f;
    // Each array is reallocated and filled, so the copy and the source never share array storage.
    lootItems = new short[source.lootItems.length];
    GameData.copyArray(source.lootItems, 0, lootItems, 0, lootItems.length);
    lootItemChances = new short[source.lootItemChances.length];
    GameData.copyArray(source.lootItemChances, 0, lootItemChances, 0, lootItemChances.length);
    lootEquips = new short[source.lootEquips.length];
    GameData.copyArray(source.lootEquips, 0, lootEquips, 0, lootEquips.length);
    skillWeights = new short[source.skillWeights.length];
    GameData.copyArray(source.skillWeights, 0, skillWeights, 0, skillWeights.length);
    lootEquipChances = new short[source.lootEquipChances.length];
    GameData.copyArray(source.lootEquipChances, 0, lootEquipChances, 0, lootEquipChances.length);

    gold = source.gold;
    sprite = source.sprite;
    skillChance = source.skillChance;
    dragOffset = source.dragOffset;

    // The attachment is duplicated rather than shared; a null attachment stays null.
    if (source.attachment != null)
    {
      attachment = source.attachment.cloneSprite(source.attachment);
    }
    else
    {
      attachment = null;
    }
  }

  public void perform(Group group, Context context)
  {
        selectBest(group, context);
  }
  public Object copy()
  {
    Animation copy = new Animation();
    copy.copyFrom(this);
    return copy;
  }
  public void read(DataInputStream dis)
  {
    // After the base class data the stream must hold, in this order, the gold, the skill chance,
    // then five arrays, each prefixed by a signed short length. A negative length throws
    // NegativeArraySizeException.
    super.read(dis);

    // An IOException ends reading silently, keeping the fields read so far and leaving the rest as
    // they were or zero-filled.
    try
    {
      selectedIndex = hoverIndex;
      gold = dis.readShort();
      skillChance = dis.readShort();
      lootItems = new short[dis.readShort()];
      for (int i = 0; i < lootItems.length; i++)
      {
        lootItems[i] = dis.readShort();
      }
      lootItemChances = new short[dis.readShort()];
      for (int i = 0; i < lootItemChances.length; i++)
      {
        lootItemChances[i] = dis.readShort();
      }
      lootEquips = new short[dis.readShort()];
      for (int i = 0; i < lootEquips.length; i++)
      {
        lootEquips[i] = dis.readShort();
      }
      skillWeights = new short[dis.readShort()];
      for (int i = 0; i < skillWeights.length; i++)
      {
        skillWeights[i] = dis.readShort();
      }
      lootEquipChances = new short[dis.readShort()];
      for (int i = 0; i < lootEquipChances.length; i++)
      {
        lootEquipChances[i] = dis.readShort();
      }

    }
    catch (IOException ie)
    {
    }
  }
}
