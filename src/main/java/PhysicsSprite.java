/*
 * Animates, moves and draws one game object using a SpriteSheet. advanceFrame steps a signed
 * 1-based frameIndex through the sheet's frames or a chosen sequence. getFrame turns that index
 * into the sheet frame that draw hands to drawFrame, where a negative frame means mirrored.
 * integrate applies the fixed-point physics table to vel and pos on each call, and setPosition
 * also records startPos, which findTarget and the bounce step use as their origin. The hit tests
 * compare world positions with frame sizes converted by Engine.toWorld.
 */
import javax.microedition.lcdui.Graphics;

public class PhysicsSprite extends Actor
{
    /**
     * Signed sheet frame numbers stepped through in place of 1..frameCount when non-null.
     */
    public byte[] sequence = null;
    /**
     * Gains 256 per advanceFrame call and is cleared whenever the frame changes, so leftover ticks
     * are dropped.
     */
    private int tickCounter = 0;
    public byte offset = 0;
    /**
     * 1-based position in the sequence or the sheet; 0 halts animation and makes getFrame return
     * 0, and a negative value marks the frame as mirrored.
     */
    public byte frameIndex = 0;
    /**
     * Written only by setPosition and reset; findTarget measures hit distances from it and the
     * bounce step reads its height.
     */
    public int[] startPos = new int[3];
    public int[] pos = new int[3];
    public int[] vel = new int[3];
    /**
     * Fixed-point factors read by integrate, scaled by 256: [0] damping on every axis, [1] extra
     * horizontal damping while flag 32 is clear, [2] speed below which horizontal motion snaps to
     * 0, [3] per-call vertical pull, [4] and [5] the bounce threshold and factor. When null,
     * integrate does nothing.
     */
    public short[] physics = null;
    public SpriteSheet sheet = null;
    /**
     * One buffer shared by every instance, filled by Engine.findIntersection on each target test
     * in findTarget.
     */
    private static int[] scratch = new int[3];
    /**
     * Measured against 256 ticks per call: 256 advances one frame per call, 512 one frame every
     * second call, 128 two frames per call. A negative value plays backwards and 0 halts.
     */
    public int ticksPerFrame = 0;

    public PhysicsSprite() {}
    
    public PhysicsSprite(SpriteSheet sheet)
    {
        setSheet(sheet);
    }
    
    public final void setSheet(SpriteSheet sheet) 
    {
        // Clearing the sequence and restarting at frame 1 stops an old frame list from indexing
        // into the new sheet.
        if (sheet == null) throw new NullPointerException();
        this.sheet = sheet;
        tickCounter = 0;
        sequence = null;
        frameIndex = 1;
    }
    
    public void reset()
    {
        super.reset();

        vel[0] = pos[0] = startPos[0] = 0;
        vel[1] = pos[1] = startPos[1] = 0;
        vel[2] = pos[2] = startPos[2] = 0;
        tickCounter = 0;
        frameIndex = 1;
        sequence = null;
        ticksPerFrame = 0;
        setFlag(17, true);
    }

    public void advanceFrame()
    {
        // Without the frameIndex check a halted sprite would restart at frame 1, because index 0
        // would be read as position -1.
        if (ticksPerFrame != 0 && frameIndex != 0)
        {
            tickCounter += 256;

            int frameAdjust;

            // Integer division truncates toward zero, so with ticksPerFrame -256 one call gives -1
            // and the sprite steps back one frame.
            if ((frameAdjust = tickCounter / ticksPerFrame) != 0)
            {
                int frameCount = sequence == null ? sheet.frameCount : sequence.length;
                // Converts to a 0-based unsigned position; the mirror sign is put back after
                // stepping.
                int frameIndexAbs = (frameIndex < 0 ? -frameIndex : frameIndex) - 1;
                int newFrameIndex = frameIndexAbs + frameAdjust;

                if (frameAdjust > 0) // playing normally
                {
                    // Example with 4 frames: index 4 is position 3, plus 1 gives 4, which wraps to
                    // 0 when looping (flag 16) or stays at 3. Flag 8 is raised in both cases.
                    if (newFrameIndex >= frameCount)
                    {
                        if (hasFlag(16))
                        {
                            newFrameIndex %= frameCount;
                        }
                        else
                        {
                            newFrameIndex = (byte) (frameCount - 1);
                        }

                        setFlag(8, true);
                    }
                }
                else // playing reversed
                {
                    if (newFrameIndex < 0)
                    {
                        if (hasFlag(16))
                        {
                            // Example with 4 frames: position 0 minus 1 gives -1, and 4 + (-1 % 4)
                            // = 3, so a looping reverse play goes from the first frame to the
                            // last.
                            newFrameIndex = (byte) (frameCount + newFrameIndex % frameCount);
                        }
                        else
                        {
                            newFrameIndex = 0;
                        }

                        setFlag(8, true);
                    }
                }

                tickCounter = 0;
                ++newFrameIndex;
                // Returns to a 1-based index and keeps the old sign, so a mirrored sprite stays
                // mirrored while it animates.
                frameIndex = (byte) (frameIndex < 0 ? -newFrameIndex : newFrameIndex);
            }
        }
    }


    public final int getFrame()
    {
        /*
         * If we have a special sequence, use its frame; 
         * otherwise use the global frame.
         */
        int frame;
        if (sequence == null)
            frame = frameIndex;
        else if (frameIndex < 0)
            frame = -sequence[-frameIndex - 1];
        else
            frame = sequence[frameIndex - 1];

        // The offset's size is always added to the frame's size, and a negative offset also flips
        // the sign. For frame 3: offset 2 gives 5 and offset -2 gives -5. For frame -3: offset 2
        // gives -5 and offset -2 gives 5.
        if (offset != 0)
        {
            if (frame < 0)
            {
                if (offset < 0)
                    return -(frame + offset);
                else
                    return frame -= offset;

            }
            else
            {
                if (offset < 0)
                    return -(frame - offset);
                else
                    return frame += offset;
            }
        }

        return frame;
    }

    public void drawFrame(Graphics g, int sx, int sy, int frame, boolean mirror) 
    {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        // A nonzero height lifts the sprite on screen by Engine.toScreenZ(pos[2]).
        if (pos[2] != 0)
        {
            // While below ground and flag 1024 is set, the clip is cut off at the ground line sy
            // so the sunken part is hidden. The draw is skipped when the clip already starts below
            // that line.
            if (pos[2] < 0 && hasFlag(1024))
            {
                x = g.getClipX();
                y = g.getClipY();
                w = g.getClipWidth();
                h = g.getClipHeight();

                if (y > sy)
                    return;
                g.clipRect(x, y, w, sy - y);
            }
            sy -= Engine.toScreenZ(pos[2]);
        }

        short[] bounds = sheet.getFrameBounds(frame);

        // Visibility is tested against the sheet's default size, not against this frame's bounds.
        if (Engine.isVisible(sx - bounds[0], sy - bounds[1], sheet.defaultBounds))
        {
            // With the sign bit flag set, frame 1 of Game.sheets[8] is drawn first, beneath the
            // sprite.
            if (hasFlag(Integer.MIN_VALUE))
            {
                short[] b2 = Game.sheets[8].getFrameBounds(1);
                Game.sheets[8].drawFrame(g, sx - b2[0], sy - b2[1], 1, false);
            }

            sheet.drawFrame(g, sx - bounds[0], sy - bounds[1], frame, mirror);
        }

        // w is nonzero only when the clip was narrowed above, so the saved clip is restored only
        // in that case.
        if (w > 0)
        {
            g.setClip(x, y, w, h);
        }
    }

    public void drawSelection(Graphics g)
    {
        int frame;

        if ((frame = getFrame()) != 0)
        {
            short[] bounds = sheet.getFrameBounds(frame);

            final int kSelectPhysicsWidthPadding = 5;
            final int kSelectPhysicsHeightPadding = 1;

            // Both sizes come from the frame width: width 20 gives a 50 by 20 ellipse centred on
            // the sprite's ground position.
            int width = (bounds[2] * kSelectPhysicsWidthPadding) >> 1;
            int height = bounds[2] * kSelectPhysicsHeightPadding;

            int x = Engine.toScreenX(pos[0]) - (width >> 1);
            int y = Engine.toScreenY(pos[1]) - (height >> 1);

            // Frame 0 has nothing to draw, so no selection ellipse is drawn for it.
            if (Engine.isRectVisible(x, y, x + width, y + height))
            {
                g.setColor(Game.colors[Game.colorScheme][2]);
                g.fillArc(x, y, width, height, 0, 360);
            }
        }
    }
    
    public final void draw(Graphics g)
    {
        int frame = getFrame();
        boolean mirror = hasFlag(4);
    
        drawFrame(g, Engine.toScreenX(pos[0]), Engine.toScreenY(pos[1]), frame, mirror);
    }
    
    public final int getX()
    {
        return pos[0];
    }
    
    public final int getY()
    {
        return pos[1];
    }
    
    public final int getHeight()
    {
        return Engine.toWorld(sheet.defaultBounds[3]);
    }
    
    public final int getWidth()
    {
        return Engine.toWorld(sheet.defaultBounds[2]);
    }

    public final int getFrameCount()
    {
        if (sequence == null) return sheet.frameCount;
        else return sequence.length;
    }
    
    public final int getFrameWidth(int frame)
    {
        return Engine.toWorld(sheet.getFrameBounds(frame)[2]);
    }
    
    public final int getFrameHeight(int frame)
    {
        return Engine.toWorld(sheet.getFrameBounds(frame)[3]);
    }

    /**
     * Returns the first index from start onward that passes both tests, or -1; searching again
     * from the returned index + 1 finds the next one.
     */
    public final int findHit(PhysicsSprite[] all, int start, int halfWidth, int x, int y)
    {
        for (int i = start; i < all.length; i++)
            if (all[i].matchesFlags(x, y) && collidesWith(all[i],halfWidth))
                return i;
        return -1;
    }

    public final boolean collidesWith(PhysicsSprite other, int halfWidth)
    {
        int w = other.getFrameWidth(other.getFrame());
        // The reach is halfWidth plus the other sprite's full frame width in world units, measured
        // in 3D between the two positions.
        return Engine.withinDistance(pos[0], pos[1], pos[2], other.pos[0], other.pos[1], other.pos[2], (halfWidth + w));
    }

    /**
     * Skips null slots and this sprite itself. (endX, endY, endZ) is the path end point and
     * widening the extra radius; required and excluded go to matchesFlags.
     */
    public final int findCollider(PhysicsSprite[] others, int start, int endX, int endY, int endZ, int widening, int required, int excluded)
    {
        // Returns the first match at or after start, or -1, so a caller can resume from the
        // returned index + 1.
        for (int i = start; i < others.length; i++)
            if (others[i] != null)
                if (others[i] != this)
                    if (others[i].matchesFlags(required, excluded))
                        if (canHit(others[i], endX, endY, endZ, widening))
                            return i;
        return -1;
    }
    
    /*
     * Tests the path from this sprite's position to (endX, endY, endZ) against the
     * shootee's cylinder, grown by widening.
     */
    public final boolean canHit(PhysicsSprite shootee, int endX, int endY, int endZ, int widening)
    {
        // The shootee's current frame sets the cylinder size, so a change of animation frame
        // changes its hit area.
        short[] bounds = shootee.sheet.getFrameBounds(shootee.getFrame());
        // Horizontal radius is the shootee's frame width plus the widening. Height spans from the
        // widening below its base to the widening above its top.
        int radius = widening + Engine.toWorld(bounds[2]);
        int height = Engine.toWorld(bounds[3]);

        /*
         * If both ends of the path lie beyond the same side of the shootee's
         * box, we can't hit it.
         */
        int hix;
        // Each axis check rejects the path only when both its start and its end lie past the same
        // face of the grown box.
        if ((hix = shootee.pos[0] + radius) < pos[0] && hix < endX)
            return false;
        int lox;
        if ((lox = shootee.pos[0] - radius) > pos[0] && lox > endX)
            return false;
        int hiy;
        if ((hiy = shootee.pos[1] + radius) < pos[1] && hiy < endY)
            return false;
        int loy;
        if ((loy = shootee.pos[1] - radius) > pos[1] && loy > endY)
            return false;
        int hiz;
        if ((hiz = shootee.pos[2] + height + widening) < pos[2] && hiz < endZ)
            return false;
        int loz;
        if ((loz = shootee.pos[2] - widening) > pos[2] && loz > endZ)
            return false;

        // Start point inside the cylinder.
        if (hiz >= pos[2] && loz <= pos[2] && Engine.withinDistance(pos[0], pos[1], 0, shootee.pos[0], shootee.pos[1], 0, radius))
            return true;

        boolean moved = pos[0] != endX || pos[1] != endY;

        // A path with no length has only its start point, which was already tested above.
        if (moved || pos[2] != endZ)
        {
            // End point inside the cylinder.
            if (hiz >= endZ && loz <= endZ && Engine.withinDistance(endX, endY, 0, shootee.pos[0], shootee.pos[1], 0, radius))
                return true;

            // Path passes close by, with the shootee between both ends.
            if (moved && Engine.nearSegment(shootee.pos[0], shootee.pos[1], pos[0], pos[1], endX, endY, (long) radius))
            {
                // The two dot products give the signs of the shootee's projection onto the path
                // measured from each end; they differ only when the shootee projects between the
                // two ends. The long casts keep the products from overflowing int.
                int dx = endX - pos[0];
                int dy = endY - pos[1];

                if (((long) (shootee.pos[0] - pos[0]) * dx + (long) (shootee.pos[1] - pos[1]) * dy < 0)
                        != ((long) (shootee.pos[0] - endX) * dx + (long) (shootee.pos[1] - endY) * dy < 0))
                    return true;
            }
        }
        
        return false;
    }

    public final void setSequence(byte[] sequence, int tpf, boolean loop) 
    {
        // The sequence must be stored before getFrameCount is called below, because the count
        // depends on it.
        this.sequence = sequence;
        ticksPerFrame = tpf;
        setFlag(16, loop);
        setFlag(8, false);
        tickCounter = 0;
        // A reverse play starts on the last frame and a forward play on the first; the animation
        // end flag 8 is cleared.
        frameIndex = (byte) (tpf < 0 ? getFrameCount() : 1);
    }

    public final void setAnim(int anim, boolean loop, boolean reverse)
    {
        // animationRates holds the rate in whole frames per tick, so << 8 turns it into ticksPerFrame
        // units; reverse negates it.
        setSequence(sheet.animations[anim], ((reverse ? (-sheet.animationRates[anim]) : sheet.animationRates[anim]) << 8), loop);
    }

    public final boolean isAnim(int anim)
    {
        // Compares array identity, so this is true only for the sheet's own array, and also when
        // both are null.
        if (sequence == sheet.animations[anim]) return true;
        return false;
    }

    public String toString()
    {
        return super.toString() + "\n" + sheet;
    }

    /**
     * Returns the index of the target whose intersection lies closest to startPos, or -1 when
     * targets is null or nothing is hit. hitPos is written only on a closer hit.
     */
    public final int findTarget(int[][] targets, int[] hitPos)
    {
        int closestIdx = -1;
        if (targets != null)
        {
            int closest = Integer.MAX_VALUE;
            int frame = getFrame();
            int height = getFrameHeight(frame);
            int dx;
            int dy;
            int dz;
            int distance;

            for (int i = 0; i < targets.length; i++)
            {
                if (Engine.findIntersection(pos[0], pos[1], pos[2], startPos[0], startPos[1],
                        startPos[2], height, targets[i], scratch))
                {
                    dx = scratch[0] - startPos[0];
                    dy = scratch[1] - startPos[1];
                    dz = scratch[2] - startPos[2];
                    
                    if ((distance = (int) Engine.length(dx,dy,dz)) < closest)
                    {
                        closest = distance;
                        closestIdx = i;
                        hitPos[0] = scratch[0];
                        hitPos[1] = scratch[1];
                        hitPos[2] = scratch[2];
                    }
                }
            }

            // The hook runs once, only for the closest hit, after all targets have been tested.
            if (closestIdx != -1)
                onTargetHit(targets, closestIdx, hitPos, closest);
        }
        return closestIdx;
    }
    
    public void onTargetHit(int[][] targets, int index, int[] hitPos, int distance) {}

    public final void integrate()
    {
        if (physics != null)
        {
            // The math uses longs so that multiplying by a factor of up to 256 cannot overflow
            // before the shift.
            long vx = vel[0];
            long vy = vel[1];
            long vz = vel[2];

            // gravity
            if (matchesFlags(32, 64))
            {
                vz -= physics[3];
            }
            
            /*
             * Drag, the same factor on every axis.
             */
    
            vx = vx * physics[0] >> 8L;
            // Example: factor 230 turns a speed of 1000 into 1000 * 230 >> 8 = 898.
            vy = vy * physics[0] >> 8L;
            vz = vz * physics[0] >> 8L;

            // With flag 32 clear the motion stays flat: z and its speed are held at 0, and flag
            // 128 skips the extra horizontal damping.
            if (!hasFlag(32))
            {
                if (!hasFlag(128))
                {
                    vx = vx * physics[1] >> 8L;
                    vy = vy * physics[1] >> 8L;
                }
                
                if (Math.abs(vx) < physics[2])
                    vx = 0;
                
                if (Math.abs(vy) < physics[2])
                    vy = 0;

                vz = 0;
                pos[2] = 0;
            }
            
            /*
             * Derivative update to position.
             */
            
            pos[0] += vx;
            pos[1] += vy;
            pos[2] += vz;
            
            // This runs only on reaching or passing the ground while not rising.
            if (pos[2] <= 0 && vz <= 0 && matchesFlags(32, 0x440))
            {
                // physics[5] must be negative to reverse the fall. Example: vz -400 with factor
                // -128 becomes 200, but only while vz is below physics[4]; slower falls land and
                // clear flag 32.
                if (physics[5] < 0 && vz < physics[4]) // bouncey!
                {
                    vz = (vz * physics[5]) >> 8L;
                    // Zero when startPos[2] equals pos[2]; the pull below is then left out.
                    int dropHeight = startPos[2] - pos[2];
                    // reflect below-ground position back up
                    pos[2] = -pos[2];
                    // Example: startPos height 1000, pos height -20 gives drop 1020; reflected to
                    // 20, ratio = 5120 / 1020 = 5, and with pull 10 the correction is 5 * 10 >> 7
                    // = 0.
                    long sinkRatio = dropHeight == 0 ? 0 : (pos[2] << 8) / dropHeight;
                    pos[2] -= (sinkRatio * physics[3]) >> 7L;
                }
                else // stop, parabolic equation ends.
                {
                    vz = 0;
                    pos[2] = 0;
                    setFlag(32, false);
                }
            }

            // Narrowed back to int for storage; positions were already updated with the long
            // values.
            vel[0] = (int) vx;
            vel[1] = (int) vy;
            vel[2] = (int) vz;
        }
    }

    public void setPosition(int x, int y, int z)
    {
        // Sets startPos as well, which resets the origin used by findTarget and by the bounce.
        startPos[0] = pos[0] = x;
        startPos[1] = pos[1] = y;
        startPos[2] = pos[2] = z;
        
        vel[0] = 0;
        vel[1] = 0;
        vel[2] = 0;
    }

    public final boolean isAbove(PhysicsSprite other)
    {
        // Sprites with flag 4096 count as above those without it; within the same group, the one
        // with the smaller y is above.
        if (hasFlag(4096))
        {
            if (!other.hasFlag(4096))
                return true;
        }
        else 
        {
            if (other.hasFlag(4096))
                return false;
        }
        
        if (pos[1] < other.pos[1]) return true;
        else return false;
    }
    
    public final boolean touchesZone(int filter)
    {
        // Stops at the first zone whose tryPush returns true, so later zones are not tried for
        // this call.
        if (Game.zones != null)
            for (int i = 0; i < Game.zones.length; i++)
                if (Game.zones[i].tryPush(this, filter)) return true;
        return false;
    }

    public final boolean isOffscreen()
    {
        // Only the position point is tested against the view, with no frame size, unlike
        // isOnScreen.
        if (Engine.rectsOverlap(pos[0], pos[1], pos[0], pos[1], Game.viewX1, Game.viewY1, Game.viewX2, Game.viewY2))
            return false;
        return true;
    }

    public final boolean isOnScreen()
    {
        int mw = getFrameWidth(getFrame());
        // Uses a square with half-side equal to the full frame width in world units around the
        // position.
        return Engine.isInView(pos[0] - mw, pos[1] - mw, pos[0] + mw, pos[1] + mw);
    }
}
