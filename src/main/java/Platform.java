/**
 * A player of either team.
 */
public final class Platform extends PhysicsSprite
{
    /** The shot sheet. */
    public static SpriteSheet home;

    public byte id;
    public byte facing;
    public int serveTimer;
    public int lifetime;

    public Platform(SpriteSheet sheet)
    {
        super(sheet);
    }

    public final void detach() {}

    public final void hit(int strength, int dx, int dy, int dz) {}

    public final void kick(int strength, int vx, int vy, int vz) {}

    public final void prepare() {}

    public final void arm() {}

    public final void fire() {}

    public final void addPower() {}

    public final void addSpeed() {}

    public final void addRange() {}
}
