/*
 * Reads a sprite sheet from a binary resource and paints its frames onto the KeyInput buffer. The
 * file-name constructor opens "<name>.bin" and reads a UTF image name. It then loads that image or
 * keeps its path for loadImage, and reads rectangles, frames and sequences, in that order. One
 * file name uses the int/short-count readers instead of the byte-count ones. readHeader instead
 * takes its image from the static cache by number and needs the names array, which only the
 * String[] constructor sets. Both paint methods draw each frame piece clipped to a 240-pixel
 * width, and read errors are rethrown unchecked through sneakyThrow.
 */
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
     * Shared by every sheet and filled lazily by readHeader, so sheets with the same image number
     * draw the same Image.
     */
    public static Image[] imageCache = new Image[53];
    /**
     * When non-null, painting uses this instead of the cache entry at imageIndex.
     */
    public Image image = null;
    public int imageIndex, imageNumber;
    /**
     * Image size, used to trim rectangles and to mirror source positions. It stays 0 until
     * readHeader, loadImage or the loading constructor sets it, and with 0 every piece is trimmed
     * to a non-positive size and skipped.
     */
    private short width, height;
    /**
     * Four shorts per rectangle: x, y, width and height inside the image.
     */
    private short rects[];
    /**
     * One array per frame, four shorts per piece: rectangle index, flip flags, x offset and y
     * offset.
     */
    public short[][] frames;
    String names[];
     public int[][] sequences;
    /**
     * Two entries per sequence, at 2i and 2i+1, each the high byte of a stored short.
     */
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
            imageNumber = dis.readUnsignedShort();
            
            // The value is one-based for the cache but indexes names directly. It must therefore
            // be between 1 and 53, and names needs at least imageNumber+1 entries; 0 gives index
            // -1.
            imageIndex = imageNumber - 1;
            
            // Both branches read the size from the cache entry, so a cached image gives this sheet
            // the same width and height as the sheet that loaded it.
            if(imageCache[imageIndex] == null)
            {
                imageCache[imageIndex] = GameData.loadImage("/" + names[imageNumber]);
                
                width = (short)imageCache[imageIndex].getWidth();
                height = (short)imageCache[imageIndex].getHeight();
            }else
            {
                width = (short)imageCache[imageIndex].getWidth();
                height = (short)imageCache[imageIndex].getHeight();
            }
            
            // The three readers consume the stream in sequence, so this order must match the file
            // layout.
            readRects(dis);
            
            readFrames(dis);
            
            readSequences(dis);
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    public void readRects(DataInputStream dis)
    {
        try
        {
        	int rectCount;
        	int i;

        	// Each value is stored as an int but kept as a short, so values outside the short
        	// range wrap.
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
    
    public void readFrames(DataInputStream dis)
    {
    	 try
        {
		int count;
		int i;
		int pieceCount;
		int j;
        
        // Counts are single unsigned bytes, so at most 255 frames of 255 pieces; two bytes before
        // each piece count are skipped.
        count = dis.readUnsignedByte();
    frames = new short[count][];
    for (i = 0; i < count; i++)
    {
      dis.skipBytes(2);
      pieceCount = dis.readUnsignedByte();
      frames[i] = new short[pieceCount * 4];
      for (j = 0; j < pieceCount * 4; j++)
      {
        // Values above 32767 become negative shorts; painting masks the index and flags back with
        // 0xffff but uses the x and y offsets as signed.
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
        
        // Each sequence is a skipped byte, a key-count byte, two bytes per key and two offset
        // shorts.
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
        int low, high;

        low = dis.readUnsignedByte();
        high = dis.readUnsignedByte();

        // Low byte first: low 0x34 and high 0x12 give 0x1234. The short cast makes a high byte of
        // 0x80 or more negative, as low 0xFF with high 0xFF gives -1.
        sequences[i][k] = (short) (low + (high << 8));
      }
      // The arithmetic shift keeps the signed high byte: 0x0A00 gives 10 and 0xFF00 gives -1.
      offsets[i << 1] = (short) (dis.readShort() >> 8);
      offsets[(i << 1) + 1] = (short) (dis.readShort() >> 8);
    }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * The cached image is not cleared, so other sheets sharing it keep drawing.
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
    
    public void paintFrame(KeyInput keyInput, int x, int y, boolean flipX, boolean flipY, int frame)
    {
        Graphics g = keyInput.buffer;
        
        // The image is never cut up; each piece draws the whole image through a clip that shows
        // only its rectangle.
        Image img = (image == null) ? imageCache[imageIndex] : image;
        short pieces[] = frames[ frame];
        Menu menu = GameScreen.tileMap;
        int transform;
        int pieceX, pieceY, drawX, drawY;
        short rectW, rectH, rectX, rectY;
        int rectIndex, flags;
        int rectBase;
        
        for(int n=0 ; n<pieces.length ; n+=4)
        {
            rectIndex = (pieces[n]) & 0xffff;
            
            flags = (pieces[n+1]) & 0xffff;
            
            // Each rectangle takes four shorts, so index 3 starts at 12.
            rectBase = rectIndex << 2;

            rectX = rects[rectBase];
            rectY = rects[rectBase + 1];
            rectW = rects[rectBase + 2];
            rectH = rects[rectBase + 3];

            // Trims to the image edge: width 100, rectX 90 and rectW 20 leave rectW 10.
            if(rectW + rectX > width)
            {
            	rectW = (short)(width - rectX);
            }
            
            if(rectH + rectY > height)
            {
            	rectH = (short)(height - rectY);
            }

            if (rectW <= 0 || rectH <= 0) continue;

            // Per-piece flip flags combined with the requested flip
            boolean flipPieceX = flipX ^ ((flags & 1) != 0);
            boolean flipPieceY = flipY ^ ((flags & 2) != 0);
            
            // A whole-frame flip mirrors the piece offset about x or y as well as the piece image.
            pieceX = (flipX ? x - pieces[n + 2] : x + pieces[n + 2]);
            pieceY = (flipY ? y - pieces[n + 3] : y + pieces[n + 3]);

            // Under a whole-frame flip the piece extends back from its mirrored origin, so its
            // top-left corner moves back by its size; a piece's own flip only mirrors its image.
            if(flipX)
            {
                pieceX-=rectW;
            }
            
            if(flipY)
            {
                pieceY-=rectH;
            }

           transform = transformCode(flipPieceX, flipPieceY);
                    
            // Pieces wholly left of 0 or at or past 240 are skipped: pieceX -30 with rectW 20 ends
            // at -10.
            if (pieceX + rectW < 0 || pieceX >= 240) continue;

            // Clip to the 240-pixel-wide screen without moving the drawing origin
            int clipX = pieceX, clipW = rectW;
            
            // pieceX -5 with rectW 20 gives clip 0 to 15; pieceX 230 gives clipW 10 at the right
            // edge.
            if (clipX < 0)
            {
                clipW += clipX;
                clipX = 0;
            }

            if (clipX + clipW > 240)
            {
                clipW = (240 - clipX);
            }

            // setClip replaces any earlier clip, so the following clipRect on the same area leaves
            // it unchanged.
            g.setClip(clipX, pieceY, clipW, rectH);
            g.clipRect(clipX, pieceY, clipW, rectH);
            
            // With a flip, the source rect mirrors inside the transformed image: width 100, rectX 10
            // and rectW 20 put it at x 70.
            drawX = pieceX - ((flipPieceX) ? ((short)(width - rectX - rectW)) : rectX);
            drawY = pieceY - ((flipPieceY) ? ((short)(height - rectY - rectH)) : rectY);

          
            // drawRegion with a transform draws the whole transformed image, which is why drawX
            // and drawY use the mirrored rectangle position.
            if(transform == Sprite.TRANS_NONE)
	    		{
	    			g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	    		}else
	    		{
	    			g.drawRegion(img, 0, 0, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	    		}
        }

        // The three fills cover the left of the map, the right of the map's last column and below
        // its last row; nothing above the map is filled.
        if(GameScreen.gameState == 3 || (GameScreen.gameState == 9 && GameScreen.buyMode != 31))
        {
            // Fill the screen outside the map bounds with black
            g.setColor(0);
            g.fillRect(0, 0, 0-menu.scrollX, 320);        
            g.fillRect(0-menu.scrollX+menu.tileWidth*menu.columns, 0, 240, 320);
            g.fillRect(0, menu.scrollY + menu.tileHeight * menu.rows, 240, 320);
        }

            // Restores the full-screen clip so later drawing is not cut to the last piece.
            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
            g.clipRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
    }

    /**
     * Draws pieces exactly as paintFrame does but without the black fill around the map.
     */
    public void paintFrameSimple(KeyInput keyInput, int x, int y, boolean flipX, boolean flipY, int frame)
    {
        Graphics g = keyInput.buffer;
        
        Image img = (image == null) ? imageCache[imageIndex] : image;

        short pieces[] = frames[ frame];
        int transform;
        int pieceX, pieceY, drawX, drawY;
        short rectW, rectH, rectX, rectY;
        int rectIndex, flags;
        int rectBase;

        for(int n=0 ; n<pieces.length ; n+=4)
        {
            rectIndex = (pieces[n]) & 0xffff;

            flags = (pieces[n+1]) & 0xffff;
            
            rectBase = rectIndex << 2;

            rectX = rects[rectBase];
            rectY = rects[rectBase + 1];
            rectW = rects[rectBase + 2];
            rectH = rects[rectBase + 3];

            if(rectW + rectX > width)
            {
            	rectW = (short)(width - rectX);
            }
            
            if(rectH + rectY > height)
            {
            	rectH = (short)(height - rectY);
            }
            
            if (rectW <= 0 || rectH <= 0) continue;

            // Per-piece flip flags combined with the requested flip
            boolean flipPieceX = flipX ^ ((flags & 1) != 0);
            boolean flipPieceY = flipY ^ ((flags & 2) != 0);
            
            pieceX = (flipX ? x - pieces[n + 2] : x + pieces[n + 2]);
            pieceY = (flipY ? y - pieces[n + 3] : y + pieces[n + 3]);

            if(flipX)
            {
                pieceX-=rectW;
            }
            
            if(flipY)
            {
                pieceY-=rectH;
            }

           transform = transformCode(flipPieceX, flipPieceY);
                    
            if (pieceX + rectW < 0 || pieceX >= 240) continue;

            // Clip to the 240-pixel-wide screen without moving the drawing origin
            int clipX = pieceX, clipW = rectW;
            
            if (clipX < 0)
            {
                clipW += clipX;
                clipX = 0;
            }

            if (clipX + clipW > 240)
            {
                clipW = (240 - clipX);
            }

            g.setClip(clipX, pieceY, clipW, rectH);
            g.clipRect(clipX, pieceY, clipW, rectH);
            
            drawX = pieceX - ((flipPieceX) ? ((short)(width - rectX - rectW)) : rectX);
            drawY = pieceY - ((flipPieceY) ? ((short)(height - rectY - rectH)) : rectY);

    	    		if(transform == Sprite.TRANS_NONE)
    	    		{
    	    			g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    	    		}else
    	    		{
    	    			g.drawRegion(img, 0, 0, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    	    		}
        }

            g.setClip(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
            g.clipRect(0, 0, KeyInput.screenWidth, KeyInput.screenHeight);
    }

    /**
     * Vertical flip alone is TRANS_MIRROR_ROT180, since mirroring then turning 180 degrees flips
     * top to bottom; both flips together are a 180-degree turn.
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
     * Needed for sheets built with loadImage false, which only keep binName; until it runs, width
     * and height stay 0.
     */
    public void loadImage(int variant)
    {
        image = GameData.loadBinImage(variant, binName);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }

    /**
     * Same layout as readRects, used for the short-count sheet.
     */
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
     * Counts are signed shorts, so a negative count throws NegativeArraySizeException, rethrown by
     * the catch.
     */
    public void readFramesShort(DataInputStream dis)
    {
    	 try
        {
        int i, j;
        int pieceCount, numFrames;

        numFrames = dis.readShort();
        frames = new short[numFrames][];
        for (i = 0; i < numFrames; i++)
        {
            dis.skipBytes(2);
            pieceCount = dis.readShort();
            frames[i] = new short[pieceCount * 4];
            for (j = 0; j < pieceCount * 4; j++)
            {
                frames[i][j] = (short) dis.readUnsignedShort();
            }
        }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
    /**
     * Same record shape as readSequences, but counts and key halves are signed shorts.
     */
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
                short low, high;

                low = dis.readShort();
                high = dis.readShort();

                // Two signed shorts form the key, low half first. A negative low half borrows from
                // the high half: low = -1 and high = 1 give 65535.
                sequences[i][k] = low + (high << 16);
            }
            // Offsets are read the same way as in the byte layout.
            offsets[i << 1] = (short) (dis.readShort() >> 8);
            offsets[(i << 1) + 1] = (short) (dis.readShort() >> 8);
        }
        }catch(Throwable e){ throw sneakyThrow(e); }
    }
    
     /**
      * Only stores the names; readHeader must be called to load the image and data.
      */
     public SpriteSheet(String imageNames[])
     {
     	names = imageNames;
     }
    
     public SpriteSheet(String fileName, int imageIndex, boolean loadImage)
    {
        try
        {
            StringBuffer binPath = new StringBuffer();
            binPath.append(fileName);
            binPath.append(".bin");

        	// This sheet stores its counts in the short-based layout
        	if(fileName.compareTo("/cz01_b_tx") == 0)
    	    {
    	    	DataInputStream dis;

    			// If the resource is absent, getResourceAsStream returns null and the first read
    			// throws NullPointerException, rethrown below.
    			dis = new DataInputStream(binPath.toString().getClass().getResourceAsStream(binPath.toString()));
    	        
    	        String imageName = dis.readUTF();
    	        
    	        StringBuffer imagePath = new StringBuffer();
    	        imagePath.append(imageName);
    	        // The image path is the stored name plus ".bins", loaded at imageIndex either now
    	        // or later through loadImage.
    	        imagePath.append(".bins");
    	        if (loadImage)
    	        {
    	            image = GameData.loadBinImage(imageIndex, imagePath.toString());
    	            width = (short)image.getWidth();
    	            height = (short)image.getHeight();
    	        }
    	        else
    	        {
    	            binName = imagePath.toString();
    	        }
    	        readRectsInt(dis);
    	        
    	        readFramesShort(dis);
    	        
    	        readSequencesShort(dis);

    	        
    	        dis.close();
    	        dis = null;
    	        
    	    }else
    	    {
               	DataInputStream dis;
        	    
                dis = new DataInputStream(binPath.toString().getClass().getResourceAsStream(binPath.toString()));
           
            String imageName = dis.readUTF();
            
            StringBuffer imagePath = new StringBuffer();
            imagePath.append(imageName);
	        imagePath.append(".bins");	            
            if (loadImage)
            {
                image = GameData.loadBinImage(imageIndex, imagePath.toString());
                width = (short)image.getWidth();
                height = (short)image.getHeight();
            }
            else
            {
                binName = imagePath.toString();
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
        // Erasure makes this cast unchecked, so any throwable passes without a throws clause; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) to end a method.
        throw (T) thrown;
    }
}
