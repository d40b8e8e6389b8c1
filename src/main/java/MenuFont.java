/**
 * The menu font of Menu.pak: its sheet and the colour the menus write their texts in.
 */
public final class MenuFont
{
    public SpriteSheet sheet;
    /**
     * -1 until setColor gives the menus a colour.
     */
    public int color = -1;

    public MenuFont(SpriteSheet sheet)
    {
        this.sheet = sheet;
    }

    public final void setColor(int color)
    {
        this.color = color;
    }
}
