import java.io.DataInputStream;
import java.io.IOException;

public class Animation extends Animator
{

  public short[] keyframes = new short[0], durations = new short[0];
  public short[] targets = new short[0], weights = new short[0], params = new short[0];
  public int startTick = 0, duration = 20;
  public static final short lookupTable[][] =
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
    keyframes = new short[source.keyframes.length];
    GameData.copyArray(source.keyframes, 0, keyframes, 0, keyframes.length);
    durations = new short[source.durations.length];
    GameData.copyArray(source.durations, 0, durations, 0, durations.length);
    targets = new short[source.targets.length];
    GameData.copyArray(source.targets, 0, targets, 0, targets.length);
    weights = new short[source.weights.length];
    GameData.copyArray(source.weights, 0, weights, 0, weights.length);
    params = new short[source.params.length];
    GameData.copyArray(source.params, 0, params, 0, params.length);

    startTick = source.startTick;
    sprite = source.sprite;
    duration = source.duration;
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
    // After the base class data the stream must hold, in this order, the start tick, the duration,
    // then five arrays, each prefixed by a signed short length. A negative length throws
    // NegativeArraySizeException.
    super.read(dis);

    // An IOException ends reading silently, keeping the fields read so far and leaving the rest as
    // they were or zero-filled.
    try
    {
      selectedIndex = hoverIndex;
      startTick = dis.readShort();
      duration = dis.readShort();
      keyframes = new short[dis.readShort()];
      for (int i = 0; i < keyframes.length; i++)
      {
        keyframes[i] = dis.readShort();
      }
      durations = new short[dis.readShort()];
      for (int i = 0; i < durations.length; i++)
      {
        durations[i] = dis.readShort();
      }
      targets = new short[dis.readShort()];
      for (int i = 0; i < targets.length; i++)
      {
        targets[i] = dis.readShort();
      }
      weights = new short[dis.readShort()];
      for (int i = 0; i < weights.length; i++)
      {
        weights[i] = dis.readShort();
      }
      params = new short[dis.readShort()];
      for (int i = 0; i < params.length; i++)
      {
        params[i] = dis.readShort();
      }

    }
    catch (IOException ie)
    {
    }
  }
}
