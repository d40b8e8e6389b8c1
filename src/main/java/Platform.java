import javax.microedition.lcdui.Graphics;

/**
 * A player of either team. The Game steers him (runTo); he moves, counts his timers and kicks the
 * ball he holds. His position is the point under his feet.
 *
 * Flags besides PhysicsSprite's: 32 in the air (thrown, or sinking into a pair with 1024),
 * 16384 held still while serveTimer runs (dispossessed, or a keeper holding his catch),
 * 32768 not hit by shots or a dropped ball and 33554432 can't take the ball, both while lifetime
 * runs (a pair's carried player keeps 33554432 with lifetime 0 until it lets him go),
 * 65536 boosting (speed pickup: runs faster, pokes the ball on instead of taking it),
 * 1048576 a keeper holding the ball in his hands (the ball is hidden), 67108864 keeper,
 * 134217728 knocked down, Integer.MIN_VALUE shielded from tackles (the marker is drawn under him)
 * while shield runs: a holder who just won the ball, the kick-off taker.
 */
public final class Platform extends PhysicsSprite
{
    /** The shot sheet. */
    public static SpriteSheet shotSheet;

    /** Drag, ground friction, rest speed, gravity, bounce limit, no bounce. */
    private static final short[] motion = { 240, 200, 24, 40, -30000, 0 };
    /**
     * One buffer shared by every player: hit, runTo and strike overwrite it, so its contents only
     * last within one call.
     */
    private static int[] scratch = new int[3];

    /** Side * 6 + index in the side's group; index 5 is the keeper. */
    public byte id;
    /** The side he plays for, which is the way he plays: 0 toward the right goal, 1 the left. */
    public byte facing;
    /** Frames flag 16384 lasts; it starts at 20 when the flag is set without it. */
    public int serveTimer;
    /** Frames flags 33554432 and 32768 last; 0 leaves them until someone clears them. */
    public int lifetime;

    int homeX, homeY, speed;
    /** Index into Engine.directions of the way he last ran; kicks go this way. */
    byte heading;
    byte power, range, shots;
    short down, boost, kicking, shield;

    public Platform(SpriteSheet sheet)
    {
        super(sheet);
    }

    /** Back on his place, standing, with nothing set but the keeper flag. */
    public final void reset()
    {
        super.reset();
        physics = motion;
        setFlag(67108864, id % 6 == 5);
        setPosition(homeX, homeY, 0);
        serveTimer = lifetime = 0;
        down = boost = kicking = shield = 0;
        heading = (byte) (facing == 0 ? 2 : 6);
        setAnim(0, true, false);
    }

    /** Lets go of the ball. A holder marked 16384 just lost it to a tackle and stumbles. */
    public final void detach()
    {
        if (Game.ballHolder == this) Game.ballHolder = null;
        // Losing the ball also ends his hold and his shield.
        setFlag(1048576 | Integer.MIN_VALUE, false);
        // Only a fresh stumble: a stumble already counting down is not restarted.
        if (hasFlag(16384) && serveTimer == 0)
        {
            serveTimer = 20;
            // He can't take the ball back or be hit for 24 frames.
            block(24);
        }
    }

    /** Knocked over: pushed strength * 10 along dx, dy, lifted by dz, down for strength / 2 frames. */
    public final void hit(int strength, int dx, int dy, int dz)
    {
        scratch[0] = dx;
        scratch[1] = dy;
        scratch[2] = 0;
        // The push always has length strength * 10 and is added to his own speed: strength 20 adds
        // 200 and keeps him down 10 frames. A zero dx, dy leaves only his own speed.
        Engine.setLength(scratch, strength * 10);
        knock(strength / 2, vel[0] + scratch[0], vel[1] + scratch[1], dz);
    }

    /** Knocked over with the given speed, down for strength frames. */
    public final void kick(int strength, int vx, int vy, int vz)
    {
        knock(strength, vx, vy, vz);
    }

    private void knock(int frames, int vx, int vy, int vz)
    {
        // nothing reaches a player sinking into a pair
        if (hasFlag(1024)) return;
        // Drops the ball and clears boost and shield before the knock speed is set, so none of
        // them outlives the fall.
        prepare();
        vel[0] = vx;
        vel[1] = vy;
        vel[2] = vz;
        // Only an upward lift puts him in the air; otherwise he slides along the ground.
        setFlag(32, vz > 0);
        setFlag(134217728, true);
        down = (short) frames;
        // The block outlasts the fall by 10 frames, so he can't take the ball or be hit as he gets
        // up.
        block(frames + 10);
        Game.playSound(5);
    }

    /** Stops: lets go of the ball, stands still, loses his boost and shield. */
    public final void prepare()
    {
        // Going through detach lets a tackled holder marked 16384 start his stumble.
        if (Game.ballHolder == this) detach();
        vel[0] = vel[1] = vel[2] = 0;
        boost = 0;
        setFlag(65536 | 1048576 | Integer.MIN_VALUE, false);
    }

    /** Gives him a shot to fire at the other side (up to three). */
    public final void arm()
    {
        if (shots < 3) shots++;
    }

    /** The fire action: kicks the ball he holds, to a team-mate ahead or far along his heading, or else fires a shot. */
    public final void fire()
    {
        int[] d = Engine.directions[heading];
        if (Game.ballHolder == this)
        {
            // The top kick speed is 2800, 3300 or 3800 for range 0, 1 or 2.
            int max = 2800 + range * 500;
            Platform to = Game.receiver(this, d[0], d[1], 80);
            if (to != null)
            {
                Game.nextTarget = to;
                strike(to.pos[0], to.pos[1], max, false);
            }
            else strike(pos[0] + d[0] * 512, pos[1] + d[1] * 512, max, true);
        }
        else if (shots > 0 && Game.shoot(this, d[0], d[1])) shots--;
    }

    /** Three harder kicks, which drop the ball (it ploughs through players until it slows). */
    public final void addPower()
    {
        // This sets the count to three rather than adding to it; each strike uses one.
        power = 3;
    }

    /** Boosts him for three seconds. */
    public final void addSpeed()
    {
        boost = 60;
        setFlag(65536, true);
    }

    /** Longer passes and kicks. */
    public final void addRange()
    {
        if (range < 2) range++;
    }

    final int pace()
    {
        // A boost gives one and a half times his speed: 100 becomes 150.
        return boost > 0 ? speed * 3 / 2 : speed;
    }

    final boolean canMove()
    {
        // He can't steer while in the air, held still or knocked down.
        return !hasAnyFlag(32 | 16384 | 134217728);
    }

    /** Can't take the ball or be hit for frames. */
    final void block(int frames)
    {
        setFlag(33554432 | 32768, true);
        // A shorter block never cuts short a longer one already running.
        if (lifetime < frames) lifetime = frames;
    }

    /** Runs toward x, y at speed v, or stands when there. */
    final void runTo(int x, int y, int v)
    {
        int dx = x - pos[0], dy = y - pos[1];
        int ax = Math.abs(dx), ay = Math.abs(dy);
        // He stops once within 768 counted as |dx| + |dy|, so he settles on the spot instead of
        // overshooting back and forth.
        if (ax + ay < 768)
        {
            vel[0] = vel[1] = 0;
            return;
        }
        scratch[0] = dx;
        scratch[1] = dy;
        scratch[2] = 0;
        // A target closer than v is reached exactly in this step.
        if (Engine.length(dx, dy, 0) > v) Engine.setLength(scratch, v);
        vel[0] = scratch[0];
        vel[1] = scratch[1];
        // An axis counts when its distance is more than half the other's. dx 1000, dy 400 gives
        // right only; dx 1000, dy 600 gives right and down. Opposite bits can never both be set.
        int d = Engine.keyDirection((dx > ay / 2 ? 0x20 : 0) | (-dx > ay / 2 ? 0x04 : 0)
            | (dy > ax / 2 ? 0x40 : 0) | (-dy > ax / 2 ? 0x02 : 0));
        // No direction (-1) keeps his last heading, so kicks still have a way to go.
        if (d >= 0) heading = (byte) d;
    }

    /**
     * Kicks the ball he holds toward x, y: a pass that rolls to there, or a shot at speed max.
     */
    final void strike(int x, int y, int max, boolean shot)
    {
        Ball ball = Game.ball;
        scratch[0] = x - ball.pos[0];
        scratch[1] = y - ball.pos[1];
        scratch[2] = 0;
        // Rolling, the ball keeps k = drag * friction of its speed each frame and so covers
        // speed * k / (1 - k): the speed for a distance is distance * (1 - k) / k, plus a little.
        long k = ball.physics[0] * ball.physics[1];
        // The length is multiplied by a long, so the product can't overflow. With drag 240 and
        // friction 200, k is 48000 and a distance of 10000 gives 10000 * 17536 / 48000 = 3653,
        // then 4109 after * 9 / 8.
        int s = (int) (Engine.length(scratch[0], scratch[1], 0) * (65536 - k) / k * 9 / 8);
        // A shot, or a pass farther than he can reach, goes at max.
        if (shot || s > max) s = max;
        if (power > 0)
        {
            power--;
            // A power kick is half as fast again and may go over max: 3800 becomes 5700.
            s = s * 3 / 2;
            Game.getActive().setFlag(134217728, true);
        }
        Engine.setLength(scratch, s);
        // He lets go before the ball is launched, and the block that follows stops him taking it
        // straight back.
        detach();
        ball.launch(scratch[0], scratch[1], shot ? 300 : 0);
        block(8);
        kicking = 6;
        Game.playSound(1);
        // The shot is at the other side's goal.
        if (shot) Game.shotAt(1 - facing);
    }

    /** One frame: moves, counts the timers and picks the animation. */
    public final void advanceFrame()
    {
        // In the air or down, full physics moves him. Running, his speed is applied as it is,
        // without drag or friction.
        if (hasFlag(32) || down > 0)
        {
            integrate();
            // The down count only runs once he has landed.
            if (!hasFlag(32) && down > 0 && --down == 0) setFlag(134217728, false);
        }
        else if (hasFlag(16384))
        {
            vel[0] = vel[1] = 0;
        }
        else
        {
            pos[0] += vel[0];
            pos[1] += vel[1];
        }
        // The field keeps him in, except when he is sinking into a pair.
        if (!hasFlag(1024))
        {
            pos[0] = Math.max(Game.minX, Math.min(Game.maxX, pos[0]));
            pos[1] = Math.max(Game.minY, Math.min(Game.maxY, pos[1]));
        }

        if (hasFlag(16384))
        {
            // A flag set without a timer starts at 20, so it lasts 20 frames.
            if (serveTimer == 0) serveTimer = 20;
            else if (--serveTimer == 0) setFlag(16384, false);
        }
        // A lifetime of 0 leaves both flags on until someone clears them.
        if (lifetime > 0 && --lifetime == 0) setFlag(33554432 | 32768, false);
        if (boost > 0 && --boost == 0) setFlag(65536, false);
        if (kicking > 0) kicking--;
        if (shield > 0 && --shield == 0) setFlag(Integer.MIN_VALUE, false);

        // Priority: down or in the air, then kicking, then running, then standing.
        int anim = down > 0 || hasFlag(32) ? 3 : kicking > 0 ? 2 : (vel[0] | vel[1]) != 0 ? 1 : 0;
        // The animation is set only when it changes, so a running animation is not restarted every
        // frame.
        if (!isAnim(anim)) setAnim(anim, true, false);
        super.advanceFrame();
        // a negative frame is the mirrored one: he looks the way he runs
        int look = Engine.directions[heading][0];
        // Running straight up or down keeps the side he last looked to.
        if (look != 0 && (look < 0) != (frameIndex < 0)) frameIndex = (byte) -frameIndex;
    }

    /** Drawn standing on his position. */
    public final void drawFrame(Graphics g, int x, int y, int frame, boolean mirror)
    {
        // The anchor is bottom-centre: the position is the point under his feet.
        super.drawFrame(g, x - (sheet.defaultBounds[2] >> 1), y - sheet.defaultBounds[3], frame, mirror);
    }
}
