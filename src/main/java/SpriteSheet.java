/*
 * Builds a set of sprite frames from a binary stream. The stream holds the frame count, a default
 * frame size, size-prefixed tagged sheet attributes, and then, per frame, an offset, its own
 * attributes and stored image data that is rebuilt into a full PNG. A grid sheet keeps one image
 * and draws cells out of it, unless tag 5 asks for it to be cut into one image per frame after
 * loading. getBounds and getFrameBounds resolve signed 1-based frame numbers to x, y, w, h arrays,
 * and drawFrame and drawTiled draw with optional mirroring.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet
{
    public Image[] images = null; // one image per frame, or a single grid image
    public short[] defaultBounds = null; // default x, y, w, h of a frame
    public short[][] frameBounds = null; // per-frame x, y, w, h; null where the default applies
    public short[][] frameOverrides = null; // per-frame bounds preferred by getFrameBounds
    public byte[][] animations = null; // per animation, its frame list, or null for 1..frameCount
    /**
     * Per animation, the rate that PhysicsSprite.setAnim shifts left by 8 into ticksPerFrame; a
     * negative rate plays backwards.
     */
    public byte[] animationRates = null;
    /**
     * Point pairs read from sheet attribute tag 2.
     */
    public short[][] anchors = null;
    public short[][][] frameRects = null; // per-frame hotspot points
    public int frameCount = 0;
    /**
     * After a tiled split this is set back to null, so drawFrame then uses the per-frame images.
     */
    public short[] gridSize = null; // null if a sprite, width height of one cell of a tile

    private static final byte[] pngHeader =
      {(byte)0x89,(byte)0x50,(byte)0x4e,(byte)0x47,(byte)0x0d,(byte)0x0a,(byte)0x1a,(byte)0x0a};

    private static final byte[] pngTrailer =
      {(byte)0,(byte)0,(byte)0,(byte)0,(byte)0x49,(byte)0x45,(byte)0x4e,(byte)0x44,(byte)0xae,(byte)0x42,(byte)0x60,(byte)0x82};

    public SpriteSheet(InputStream in, int length) throws IOException
    {
        frameCount = GameStore.readByte(in);

        /* default frame size; empty bounds if either side is zero */
        short width = (short) GameStore.readShort(in);
        short height = (short) GameStore.readShort(in);
        // Sharing Engine.emptyBounds lets drawFrame detect a sheet with no default size by
        // identity.
        defaultBounds = width != 0 && height != 0 ?
            new short[] {0, 0, width, height} : Engine.emptyBounds;

        int attributeCount = GameStore.readByte(in);

        short[] frameRect = null;
        byte[] sharedChunks = null;

        boolean tiled = false;

        for (int i = 0; i < attributeCount; i++)
        {
            byte tag = (byte)in.read();

            // A tag byte with the top bit set is followed by a two-byte size, any other tag by a
            // one-byte size. 0xfe and 0xff therefore carry two-byte sizes.
            int size = tag < 0 ? GameStore.readShort(in) : GameStore.readByte(in);

            switch (tag)
            {
                case (byte) 0xfe: // raw bytes inserted into every PNG after the IHDR chunk
                {
                    sharedChunks = new byte[ size ];
                    GameStore.readBytes( in, sharedChunks, 0, sharedChunks.length );
                    break;
                }
                case (byte) 0xff:
                {
                    // Per animation: a rate in animationRates and an optional frame list, null when
                    // its length is zero.
                    animationRates = new byte[GameStore.readByte(in)];
                    animations = new byte[animationRates.length][];

                    for (int j = 0; j < animationRates.length; j++)
                    {
                        animationRates[j] = (byte)GameStore.readByte(in);

                        short frameListLength;
                        if ((frameListLength = GameStore.readByte(in)) > 0)
                        {
                            animations[j] = new byte[frameListLength];
                            GameStore.readBytes(in, animations[j], 0, animations[j].length);
                        }
                        else
                        {
                            animations[j] = null;
                        }
                    }
                    break;
                }
                case 1: // default override rectangle: x, y, w, h
                    // Applied to every frame that has no tag 1 override of its own.
                    frameRect = new short[]{ GameStore.readByte(in), GameStore.readByte(in), GameStore.readByte(in), GameStore.readByte(in) };
                    break;
                case 2: // pairs of points
                    anchors = new short[size / 2][2];
                    for(int j = 0; j < anchors.length; j++)
                    {
                        anchors[j][0] = GameStore.readByte(in);
                        anchors[j][1] = GameStore.readByte(in);
                    }
                    break;
                case 3: // grid cell size
                    gridSize = new short[2];
                    gridSize[0] = GameStore.readByte(in);
                    gridSize[1] = GameStore.readByte(in);
                    break;
                case 5: // split the grid image into one image per frame
                    tiled = true;
                    break;
                default:
                    GameStore.skipBytes(in, size); // unknown attribute
                    break;
            }
        }

        // A grid sheet that is not split keeps only its single source image.
        images = new Image[gridSize == null || tiled ? frameCount : 1];

        frameBounds = new short[frameCount][];

        for (int i = 0; i < frameCount; i++)
        {
            // frame offset
            short ox, oy;
            // The non-short-circuit | makes sure both offset bytes are read; with || a nonzero x
            // would leave the y byte unread and shift the rest of the stream.
            if ((ox = GameStore.readByte(in)) != 0 | (oy = GameStore.readByte(in)) != 0) frameBounds[i] = new short[] { ox, oy, 0, 0 };
            
            // Starts from the sheet-wide rectangle so a frame without tag 1 inherits it.
            short[] override = frameRect;
            short frameAttributeCount;
        
            frameAttributeCount = GameStore.readByte(in);

            for (int j = 0; j < frameAttributeCount; j++)
            {
                byte tag;
                int size = (tag = (byte)in.read()) < 0 ? GameStore.readShort(in) : GameStore.readByte(in);

                switch (tag)
                {
                    case 1: // override rectangle: x, y, w, h
                        override = new short[]{ GameStore.readByte(in), GameStore.readByte(in), GameStore.readByte(in), GameStore.readByte(in) };
                        break;
                    case 2: // hotspot points
                    {
                        short[][] points = new short[size / 2][2];

                        for (int k = 0; k < points.length; k++)
                        {
                            points[k][0] = GameStore.readByte(in);
                            points[k][1] = GameStore.readByte(in);
                        }

                        if (frameRects == null)
                        {
                            // Allocated on first use, so it stays null when no frame has hotspot
                            // points.
                            frameRects = new short[frameCount][][];
                        }

                        frameRects[i] = points;
                        break;
                    }
                    case 4: // frame size
                        if (frameBounds[i] == null) frameBounds[i] = new short[] { 0, 0, GameStore.readByte(in), GameStore.readByte(in) };
                        else
                        {
                            frameBounds[i][2] = GameStore.readByte(in);
                            frameBounds[i][3] = GameStore.readByte(in);
                        }
                        break;
                    default:
                        GameStore.skipBytes(in, size); // unknown attribute
                        break;
                }
            }

            // frameOverrides is allocated only when some frame has an override, and getFrameBounds
            // falls back to getBounds while it is null.
            if (override != null || frameRect != null)
            {
                if (frameOverrides == null)
                {
                    frameOverrides = new short[frameCount][];
                }

                frameOverrides[i] = override != null ? override : frameRect;
            }

            /*
             * Rebuild a full PNG: signature, IHDR, the shared extra bytes,
             * the remaining stored data and the IEND chunk.
             */
            if (gridSize == null || i == 0)
            {
                // The stored size counts the 25 IHDR bytes as well as the rest of the data, so
                // imageSize - 25 bytes follow the IHDR.
                int imageSize = GameStore.readInt(in);

                byte[] png = new byte[imageSize + pngHeader.length + pngTrailer.length + (sharedChunks != null ? sharedChunks.length : 0)];
                System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
                int offset = pngHeader.length;
                GameStore.readBytes(in, png, offset, 25); // IHDR chunk
                offset += 25;

                if (sharedChunks != null)
                {
                    System.arraycopy(sharedChunks, 0, png, offset, sharedChunks.length);
                    offset += sharedChunks.length;
                }

                GameStore.readBytes(in, png, offset, imageSize - 25);
                offset += imageSize - 25;

                System.arraycopy(pngTrailer, 0, png, offset, pngTrailer.length);
                images[i] = Image.createImage(png, 0, png.length);

                if (gridSize == null)
                {
                    // A frame keeps a null entry, and so uses defaultBounds, only when it has no
                    // offset and its image matches the default size. Otherwise its width and
                    // height are taken from the decoded image, which replaces any tag 4 size.
                    if (frameBounds[i] != null || images[i].getWidth() != defaultBounds[2] || images[i].getHeight() != defaultBounds[3])
                    {
                        if (frameBounds[i] == null)
                        {
                            frameBounds[i] = new short[4];
                            frameBounds[i][2] = (short) images[i].getWidth();
                            frameBounds[i][3] = (short) images[i].getHeight();
                        }
                        else
                        {
                            frameBounds[i][2] = (short) images[i].getWidth();
                            frameBounds[i][3] = (short) images[i].getHeight();
                        }
                    }
                }
            }
        }

        // cut the grid image into one image per frame
        if (gridSize != null && tiled) 
        {
            Image source = images[0];

            for (int frame = 0; frame < frameCount; frame++)
            {
                // Example: a 64-pixel-wide image with 16-pixel cells has 4 columns, so frame 5
                // starts at column 1, row 1, at (16, 16).
                int columns = source.getWidth() / gridSize[0];
                int absoluteX = (frame % columns) * gridSize[0];
                int absoluteY = (frame / columns) * gridSize[1];

                // Each cut uses that frame's own width and height from frameBounds, taken from tag
                // 4.
                images[frame] = Image.createImage(source, absoluteX, absoluteY, frameBounds[frame][2], frameBounds[frame][3], Sprite.TRANS_NONE);
            }
            gridSize = null;
        }
    }

    /**
     * Negative frames resolve to the same entry as their positive value. Example: -3 and 3 both
     * read index 2. Frame 0 gives Engine.emptyBounds.
     */
    public final short[] getBounds(int individualFrame)
    {
        if (individualFrame != 0)
        {
            if (individualFrame < 0) individualFrame = -individualFrame; // negative frames are mirrored
            individualFrame--;

            short[] bounds;

            if (frameBounds != null && (bounds = frameBounds[individualFrame]) != null)
            {
                return bounds;
            }
            else
            {
                return defaultBounds;
            }
        }
        else
        {
            return Engine.emptyBounds;
        }
    }

    public final short[] getFrameBounds(int individualFrame)
    {
        if (individualFrame != 0)
        {
            int idx = individualFrame;
            if (idx < 0)
            {
                individualFrame = -individualFrame; // negative frames are mirrored
            }
            individualFrame--;

            short[] bounds = Engine.emptyBounds;
            // The unchanged signed frame is passed to getBounds, which resolves the sign on its
            // own.
            if (frameOverrides != null && frameOverrides[individualFrame] != null)
            {
                bounds = frameOverrides[individualFrame];
            }
            else
            {
                bounds = getBounds(idx);
            }
            return bounds;
        }
        else
        {
            return Engine.emptyBounds;
        }
    }


    public final void drawTiled(Graphics g, int wx, int wy, int frame, boolean mirror, int tiles_x, int tiles_y)
    {
        // clip rectangle relative to the tiling origin
        int xs = g.getClipX() - wx;
        // xs to xe and ys to ye are the clip's span measured from the tiling origin.
        int xe = xs + g.getClipWidth();
        int ys = g.getClipY() - wy;
        int ye = ys + g.getClipHeight();

        // range of tiles touching the clip
        int tx1 = (xs - (defaultBounds[2] - 1)) / defaultBounds[2];
        // Subtracting w - 1 first makes truncating division round down for negative offsets.
        // Example: w 16, xs -5 gives -20 / 16 = -1, the tile covering -16 to -1; xe 40 gives tx2 =
        // 39 / 16 = 2.
        int tx2 = (xe - 1) / defaultBounds[2];

        // A positive count limits tiles to 0 through count - 1, a negative one to count through
        // -1, and 0 leaves the range set only by the clip.
        if (tiles_x > 0)
        {
            if (tx1 < 0) tx1 = 0;
            if (tx2 > tiles_x - 1) tx2 = tiles_x - 1;
        }
        else if (tiles_x < 0)
        {
            if (tx1 < tiles_x) tx1 = tiles_x;
            if (tx2 > -1) tx2 = -1;
        }

        int ty1 = (ys - (defaultBounds[3] - 1)) / defaultBounds[3];
        int ty2 = (ye - 1) / defaultBounds[3];

        if (tiles_y > 0)
        {
            if (ty1 < 0) ty1 = 0;
            if (ty2 > tiles_y - 1) ty2 = tiles_y - 1;
        }
        else if (tiles_y < 0)
        {
            if (ty1 < tiles_y) ty1 = tiles_y;
            if (ty2 > -1) ty2 = -1;
        }

        for (int ty = ty1; ty <= ty2; ty++)
        {
            for (int tx = tx1; tx <= tx2; tx++)
            {
                drawFrame(g, wx + tx * defaultBounds[2], wy + ty * defaultBounds[3], frame, mirror);
            }
        }
    }

    /**
     * frame is a signed 1-based frame. A negative frame toggles mirror.
     */
    public final void drawFrame(Graphics g, int wx, int wy, int frame, boolean mirror)
    {
        if (frame != 0)
        {
            // Drawing uses getBounds, so override rectangles from frameOverrides do not affect
            // placement.
            short[] fb = getBounds(frame);

            if (frame < 0)
            {
                frame = -frame - 1;
                mirror = !mirror;
            }
            else
            {
                frame = frame-1;
            }

            if (gridSize == null)
            {
                if (mirror)
                {
                    // When mirrored, the frame's x is reflected within the default width. Example:
                    // default width 32, frame x 4, width 20 gives x 32 - 24 = 8. With no default
                    // size, x is used unchanged.
                    g.drawRegion(images[frame], 0, 0, fb[2], fb[3], Sprite.TRANS_MIRROR, defaultBounds == Engine.emptyBounds ?
                        wx + fb[0]: wx + (defaultBounds[2] - (fb[0] + fb[2])), wy + fb[1], 0);
                }
                else
                {
                    g.drawImage(images[frame], wx + fb[0], wy + fb[1], 0);
                }
            }
            else
            {
                int columns = images[0].getWidth() / gridSize[0];

                // The cell is located in the grid the same way as in the tiled split, counting
                // columns from the source image width.
                int srcX = (frame % columns) * gridSize[0];
                int srcY = (frame / columns) * gridSize[1];
                int transform = Sprite.TRANS_NONE;

                int xcoord;

                if (mirror)
                {
                    transform = Sprite.TRANS_MIRROR;
                    xcoord = wx + (defaultBounds == Engine.emptyBounds ? fb[0] : (defaultBounds[2] - (fb[0] + fb[2])));
                }
                else
                {
                    xcoord = wx + fb[0];
                }

                g.drawRegion(images[0], srcX, srcY, fb[2], fb[3], transform, xcoord, wy + fb[1], 0);
            }
        }
    }
}
