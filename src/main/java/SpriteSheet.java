import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet
{
    public int index = -1;
    byte[] data = null;
    private String binName = "";
    /**
     * This cache is shared by every sheet. An image loaded through readHeader stays here for all
     * later sheets, and release never clears it.
     */
    public static Image[] imageCache = new Image[53];
    public Image image = null;
    public int imageIndex, frameIndex;
    private short width, height;
    private short rects[];
    public short[][] frames;
    String names[];
     public int[][] sequences;
    public short offsets[];
    public int cellCount;

     public short[] getRects()
     {
         return rects;
     }

    public void readHeader(DataInputStream dis)
    {
        try
        {  
            frameIndex = dis.readUnsignedShort();
            
            // The value is one-based for the cache but indexes names directly. It must therefore
            // be between 1 and 53, and names needs at least frameIndex+1 entries; 0 gives index
            // -1.
            imageIndex = frameIndex - 1;
            
            if(imageCache[imageIndex] == null)
            {
                imageCache[imageIndex] = GameData.loadImage("/" + names[frameIndex]);
                
                width = (short)imageCache[imageIndex].getWidth();
                height = (short)imageCache[imageIndex].getHeight();
            }else
            {
                width = (short)imageCache[imageIndex].getWidth();
                height = (short)imageCache[imageIndex].getHeight();
            }
            
            readRects(dis);
            
            readFrames(dis);
            
            readSequences(dis);
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * Each rectangle is four ints truncated to short, stored as x, y, width and height at
     * rects[i*4] to rects[i*4+3].
     */
    public void readRects(DataInputStream dis)
    {
        try
        {
        	int rectCount;
        	int i;

        	rectCount = dis.readInt();
    rects = new short[rectCount * 4];
    for (i = 0; i < rectCount; i++)
    {
      rects[i * 4 + 0] = (short) dis.readInt();
      rects[i * 4 + 1] = (short) dis.readInt();
      rects[i * 4 + 2] = (short) dis.readInt();
      rects[i * 4 + 3] = (short) dis.readInt();
    }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * A frame count is at most 255. Each frame skips two bytes, then holds up to 255 pieces of
     * four values: rect index, flip flags, x offset and y offset. Values are read unsigned but
     * stored as short, so 65535 becomes -1; paintFrame masks the index and flags back with 0xffff
     * but uses the offsets signed.
     */
    public void readFrames(DataInputStream dis)
    {
    	 try
        {
		int count;
		int i;
		int rectCount;
		int j;
        
        count = dis.readUnsignedByte();
    frames = new short[count][];
    for (i = 0; i < count; i++)
    {
      dis.skipBytes(2);
      rectCount = dis.readUnsignedByte();
      frames[i] = new short[rectCount * 4];
      for (j = 0; j < rectCount * 4; j++)
      {
        frames[i][j] = (short) dis.readUnsignedShort();
      }
    }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    public void readSequences(DataInputStream dis)
    {
    	 try
        {
		int count;
		int i;
		int keys;
		int k;
        
        count = dis.readUnsignedByte();
    sequences = new int[count][];
    offsets = new short[count << 1];
    for (i = 0; i < count; i++)
    {
      dis.skipBytes(1);
      keys = dis.readUnsignedByte();
      sequences[i] = new int[keys];
      for (k = 0; k < keys; k++)
      {
        int a, b;

        a = dis.readUnsignedByte();
        b = dis.readUnsignedByte();

        // Keys are little-endian 16-bit and sign-extended: bytes 0x34, 0x12 give 4660, and 0xFE,
        // 0xFF give -2.
        sequences[i][k] = (short) (a + (b << 8));
      }
      // Only the signed high byte of each short is kept: 0x0500 gives 5 and 0xFB00 gives -5. Two
      // values are stored per sequence, at i*2 and i*2+1.
      offsets[i << 1] = (short) (dis.readShort() >> 8);
      offsets[(i << 1) + 1] = (short) (dis.readShort() >> 8);
    }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * The shared imageCache entry is left in place.
     */
    public void release()
    {
        image = null;
        
        rects = null;
        
        if(frames != null)
        {
            for (int i = 0; i < frames.length; i++)
            {
                frames[i] = null;
            }
            frames = null;        
        }
        
        if(sequences != null)
        {
            for (int i = 0; i < sequences.length; i++)
            {
                sequences[i] = null;
            }
            sequences = null;        
        }
        
        offsets = null;
    }
    
    /**
     * Draws every piece of a frame by clipping the whole sheet image to the piece's screen area
     * and shifting the image so that the piece's rect lands there.
     */
    public void paintFrame(KeyInput k, int x, int y, boolean flipX, boolean flipY, int frame)
    {
        Graphics g = k.buffer;
        
        Image i = (image == null) ? imageCache[imageIndex] : image;
        short f[] = frames[ frame];
        Menu m = GameScreen.gameMenu;
        int tranCode;
        int tX, tY, tmpX, tmpY;
        short vW, vH, vX, vY, voP;
        int fI, flags;
        int off1, off2, off3, off4;
        
        for(int n=0 ; n<f.length ; n+=4)
        {
            fI = (f[n]) & 0xffff;
            
            flags = (f[n+1]) & 0xffff;
            
            off1 = fI << 2;
            off2 = off1 + 1;
            off3 = off1 + 2;
            off4 = off1 + 3;

            vX = rects[off1];
            vY = rects[off2];
            vW = rects[off3];
            vH = rects[off4];

            // A rect running past the image edge is trimmed; one starting at or beyond the edge
            // ends with a non-positive size and is skipped below.
            if(vW + vX > width)
            {
            	vW = (short)(width - vX);
            }
            
            if(vH + vY > height)
            {
            	vH = (short)(height - vY);
            }

            if (vW <= 0 || vH <= 0) continue;

            // Per-piece flip flags combined with the requested flip
            boolean flp = flipX ^ ((flags & 1) != 0);
            boolean flop = flipY ^ ((flags & 2) != 0);
            
            tmpX = (int)x;
            tmpY = (int)y;
            // A whole-frame flip mirrors the piece offset around x and y.
            tX = (flipX ? tmpX - f[n + 2] : tmpX + f[n + 2]);
            tY = (flipY ? tmpY - f[n + 3] : tmpY + f[n + 3]);

            // Under a whole-frame flip the piece extends back from its mirrored origin, so its
            // top-left corner moves back by its size; a piece's own flip only mirrors its image.
            if(flipX)
            {
                tX-=vW;
            }
            
            if(flipY)
            {
                tY-=vH;
            }

           tranCode = transformCode(flp, flop);
                    
            // Pieces lying entirely outside the 240-pixel width are not drawn.
            if (tX + vW < 0 || tX >= 240) continue;

            // Clip to the 240-pixel-wide screen without moving the drawing origin
            int clipX = tX, clipW = vW;
            
            if (clipX < 0)
            {
                clipW += clipX;
                clipX = 0;
            }

            if (clipX + clipW > 240)
            {
                clipW = (240 - clipX);
            }

            // clipRect intersects with the clip just set, so the clip stays exactly this piece.
            g.setClip(clipX, tY, clipW, vH);
            g.clipRect(clipX, tY, clipW, vH);
            
            // With a flip, the source rect mirrors inside the transformed image: width 100, vX 10
            // and vW 20 put it at x 70.
            voP = ((flp) ? ((short)(width - vX - vW)) : vX);
            
            tmpX = (int)(tX - voP);
            voP = ((flop) ? ((short)(height - vY - vH)) : vY);
            
            tmpY = (int)(tY - voP);

          
            if(tranCode == 0)
	    		{
	    			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
	    			g.drawImage(i, tmpX, tmpY, 20);
	    		}else
	    		{
	    			g.drawRegion(i, 0, 0, width, height, tranCode, tmpX, tmpY, 20);
	    		}
        }

        if(GameScreen.score == 3 || (GameScreen.score == 9 && GameScreen.buyMode != 31))
        {
            // Fill the screen outside the map bounds with black
            g.setColor(0);
            g.fillRect(0, 0, 0-m.scrollX, 320);        
            g.fillRect(0-m.scrollX+m.tileWidth*m.columns, 0, 240, 320);
            g.fillRect(0, m.scrollY + m.tileHeight * m.rows, 240, 320);
        }

            // Restores the full-screen clip so later drawing is not confined to the last piece.
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
            g.clipRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
    }

    /**
     * Same drawing as paintFrame, without the black fill outside the map.
     */
    public void paintFrameSimple(KeyInput k, int x, int y, boolean flipX, boolean flipY, int frame)
    {
        Graphics g = k.buffer;
        
        Image i = (image == null) ? imageCache[imageIndex] : image;

        short f[] = frames[ frame];
        int tranCode;
        int tX, tY, tmpX, tmpY;
        short vW, vH, vX, vY, voP;
        int fI, flags;
        int off1, off2, off3, off4;

        for(int n=0 ; n<f.length ; n+=4)
        {
            fI = (f[n]) & 0xffff;

            flags = (f[n+1]) & 0xffff;
            
            off1 = fI << 2;
            off2 = off1 + 1;
            off3 = off1 + 2;
            off4 = off1 + 3;

            vX = rects[off1];
            vY = rects[off2];
            vW = rects[off3];
            vH = rects[off4];

            if(vW + vX > width)
            {
            	vW = (short)(width - vX);
            }
            
            if(vH + vY > height)
            {
            	vH = (short)(height - vY);
            }
            
            if (vW <= 0 || vH <= 0) continue;

            // Per-piece flip flags combined with the requested flip
            boolean flp = flipX ^ ((flags & 1) != 0);
            boolean flop = flipY ^ ((flags & 2) != 0);
            
            tmpX = (int)x;
            tmpY = (int)y;
            tX = (flipX ? tmpX - f[n + 2] : tmpX + f[n + 2]);
            tY = (flipY ? tmpY - f[n + 3] : tmpY + f[n + 3]);

            if(flipX)
            {
                tX-=vW;
            }
            
            if(flipY)
            {
                tY-=vH;
            }

           tranCode = transformCode(flp, flop);
                    
            if (tX + vW < 0 || tX >= 240) continue;

            // Clip to the 240-pixel-wide screen without moving the drawing origin
            int clipX = tX, clipW = vW;
            
            if (clipX < 0)
            {
                clipW += clipX;
                clipX = 0;
            }

            if (clipX + clipW > 240)
            {
                clipW = (240 - clipX);
            }

            g.setClip(clipX, tY, clipW, vH);
            g.clipRect(clipX, tY, clipW, vH);
            
            voP = ((flp) ? ((short)(width - vX - vW)) : vX);
            
            tmpX = (int)(tX - voP);
            voP = ((flop) ? ((short)(height - vY - vH)) : vY);
            
            tmpY = (int)(tY - voP);

    	    		if(tranCode == 0)
    	    		{
    	    			g.drawImage(i, tmpX, tmpY, 20);
    	    		}else
    	    		{
    	    			g.drawRegion(i, 0, 0, width, height, tranCode, tmpX, tmpY, 20);
    	    		}
        }

            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
            g.clipRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
    }

    /**
     * A vertical flip alone is a mirror plus a 180-degree rotation; both flips together are a
     * plain 180-degree rotation.
     */
    public static int transformCode(boolean flipX, boolean flipY)
    {
        if (flipX)
        {
            if (flipY) return Sprite.TRANS_ROT180;
            return Sprite.TRANS_MIRROR;
        }
        if (flipY) return Sprite.TRANS_MIRROR_ROT180;
        return Sprite.TRANS_NONE;
    }

    /**
     * Once set, this image is used instead of the shared cache entry when painting, and width and
     * height follow it.
     */
    public void loadImage(int imageIndex)
    {
        image = GameData.loadBinImage(imageIndex, binName);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }

    public void readRectsInt(DataInputStream dis)
    {
        try
        {
        int i;
        int numRects;

        numRects = dis.readInt();
        rects = new short[numRects * 4];
        for (i = 0; i < numRects; i++)
        {
            rects[i * 4 + 0] = (short) dis.readInt();
            rects[i * 4 + 1] = (short) dis.readInt();
            rects[i * 4 + 2] = (short) dis.readInt();
            rects[i * 4 + 3] = (short) dis.readInt();
        }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * Same layout as readFrames, but the counts are signed shorts; a negative count throws
     * NegativeArraySizeException.
     */
    public void readFramesShort(DataInputStream dis)
    {
    	 try
        {
        int i, j;
        int numRects, numFrames;

        numFrames = dis.readShort();
        frames = new short[numFrames][];
        for (i = 0; i < numFrames; i++)
        {
            dis.skipBytes(2);
            numRects = dis.readShort();
            frames[i] = new short[numRects * 4];
            for (j = 0; j < numRects * 4; j++)
            {
                frames[i][j] = (short) dis.readUnsignedShort();
            }
        }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    public void readSequencesShort(DataInputStream dis)
    {
    	 try
        {
		int numSequences, i, keys, k;
            
        numSequences = dis.readShort();
        sequences = new int[numSequences][];
        offsets = new short[numSequences << 1];
        for (i = 0; i < numSequences; i++)
        {
            dis.skipBytes(1);
            keys = dis.readShort();
            sequences[i] = new int[keys];
            for (k = 0; k < keys; k++)
            {
                short a, b;

                a = dis.readShort();
                b = dis.readShort();

                // Two signed shorts form the key, low half first. A negative low half borrows from
                // the high half: a = -1 and b = 1 give 65535.
                sequences[i][k] = a + (b << 16);
            }
            offsets[i << 1] = (short) (dis.readShort() >> 8);
            offsets[(i << 1) + 1] = (short) (dis.readShort() >> 8);
        }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
     /**
      * These names are indexed by the value read in readHeader.
      */
     public SpriteSheet(String a[])
     {
     	names = a;
     }
    
     /**
      * Reads fileName + ".bin": a UTF image name, then rects, frames and sequences in that order.
      * The image comes from the name plus ".bins"; with loadImage false only that name is kept,
      * for a later loadImage call.
      */
     public SpriteSheet(String fileName, int imageIndex, boolean loadImage)
    {
        try
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(fileName);
            buffer.append(".bin");

        	// This sheet stores its counts in the short-based layout
        	if(fileName.compareTo("/cz01_b_tx") == 0)
    	    {
    	    	DataInputStream dis;

    			// The lookup goes through String's class, so the name resolves from the resource
    			// root only when it starts with '/'.
    			dis = new DataInputStream(buffer.toString().getClass().getResourceAsStream(buffer.toString()));
    	        
    	        String imageName = dis.readUTF();
    	        
    	        StringBuffer buffer2 = new StringBuffer();
    	        buffer2.append(imageName);
    	        buffer2.append(".bins");
    	        if (loadImage)
    	        {
    	            image = GameData.loadBinImage(imageIndex, buffer2.toString());
    	            width = (short)image.getWidth();
    	            height = (short)image.getHeight();
    	        }
    	        else
    	        {
    	            binName = buffer2.toString();
    	        }
    	        readRectsInt(dis);
    	        
    	        readFramesShort(dis);
    	        
    	        readSequencesShort(dis);

    	        
    	        dis.close();
    	        dis = null;
    	        
    	    }else
    	    {
               	DataInputStream dis;
        	    
                dis = new DataInputStream(buffer.toString().getClass().getResourceAsStream(buffer.toString()));
           
            String imageName = dis.readUTF();
            
            StringBuffer buffer2 = new StringBuffer();
            buffer2.append(imageName);
	        buffer2.append(".bins");	            
            if (loadImage)
            {
                image = GameData.loadBinImage(imageIndex, buffer2.toString());
                width = (short)image.getWidth();
                height = (short)image.getHeight();
            }
            else
            {
                binName = buffer2.toString();
            }
            readRects(dis);
            readFrames(dis);
            readSequences(dis);
            
            dis.close();
            dis = null;
    	    }
            
        }catch(Throwable e){ throw sneakyThrow(e); }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
