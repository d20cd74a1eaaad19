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
     * Returns the first index of the largest value in a[start..start+count-1]; ties keep the
     * earlier index because the comparison is strict. a[start] is read even when count is 0, so it
     * must exist.
     */
    public int indexOfMax(int a[], int start, int count)
    {
        int max = a[start], index = start;
        
        for(int k=start+1 ; k<start+count ; k++)
        {
            if(max < a[k])
            {
                max = a[k];
                index = k;
            }
        }
        
        return index;
    }
    
    public void selectBest(Group g, Context c)
    {
        // Scores of active items are packed at the front in list order, and count ends as the
        // number of active items; memberAt keeps each one's place in the list. Each active item is
        // cast to Hero, so each must be one. With no active item nothing is selected.
        int rawData[] = new int[((Cursor)g).memberCount];
        int memberAt[] = new int[((Cursor)g).memberCount];
        int count = 0;
        int i=0;
        for(i=0 ; i<((Cursor)g).memberCount ; i++)
        {
            if(((Cursor)g).members[i].alive)
            {
                rawData[count] = ((Hero)((Cursor)g).members[i]).threat;
                memberAt[count] = i;
                count++;
            }
        }
        if(count == 0)
        {
            return;
        }
        int best = indexOfMax(rawData, 0, count);
        
        Animator b = ((Cursor)g).members[memberAt[best]];
        b.setState(stateFor(b));
        b.activate();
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

    Animation a = (Animation) f;
    // Each array is reallocated and filled, so the copy and the source never share array storage.
    keyframes = new short[a.keyframes.length];
    GameData.copyArray(a.keyframes, 0, keyframes, 0, keyframes.length);
    durations = new short[a.durations.length];
    GameData.copyArray(a.durations, 0, durations, 0, durations.length);
    targets = new short[a.targets.length];
    GameData.copyArray(a.targets, 0, targets, 0, targets.length);
    weights = new short[a.weights.length];
    GameData.copyArray(a.weights, 0, weights, 0, weights.length);
    params = new short[a.params.length];
    GameData.copyArray(a.params, 0, params, 0, params.length);

    startTick = a.startTick;
    sprite = a.sprite;
    duration = a.duration;
    dragOffset = a.dragOffset;

    // The attachment is duplicated rather than shared; a null attachment stays null.
    if (a.attachment != null)
    {
      attachment = a.attachment.cloneSprite(a.attachment);
    }
    else
    {
      attachment = null;
    }
  }

  public void perform(Group g, Context c)
  {
        selectBest(g, c);
  }
  public Object copy()
  {
    Animation a = new Animation();
    a.copyFrom((EquipItem) this);
    return a;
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
