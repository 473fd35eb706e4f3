import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A short-lived text in GameDisplay.effects: a damage number or "miss" rising over an actor, or a
 * notice fixed on the screen.
 */
final class FloatingText {
    /** Colours by style: 0 damage to an enemy, 2 damage to a hero, 6 a miss. */
    private static final int[] COLOURS = {0xffffff, 0xffffff, 0xff4040, 0xffffff, 0xffffff, 0xffffff, 0xa0a0a0};
    int x;
    int y;
    /** World pixels when true, screen pixels otherwise. */
    boolean world;
    String text;
    int colour;
    boolean crit;
    int life;

    /**
     * A notice at screen position x, y.
     */
    FloatingText(short x, short y) {
        this.x = x;
        this.y = y;
        text = "Inventory full";
        colour = 0xffff00;
        life = 20;
    }

    static void show(Actor target, boolean crit, byte style, int value) {
        FloatingText t = new FloatingText((short) (target.xPos >> 8), (short) ((target.yPos >> 8) - 40));
        t.world = true;
        t.crit = crit;
        t.text = value < 0 ? "miss" : crit ? value + "!" : String.valueOf(value);
        t.colour = crit ? 0xffc000 : COLOURS[style < COLOURS.length ? style : 0];
        GameDisplay.effects.addElement(t);
    }

    /**
     * Returns false once expired. Texts over actors rise by a pixel a tick.
     */
    boolean update() {
        if (world) {
            y--;
        }
        return --life > 0;
    }

    void draw(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, crit ? Font.STYLE_BOLD : Font.STYLE_PLAIN, crit ? Font.SIZE_LARGE : Font.SIZE_SMALL));
        g.setColor(colour);
        int sx = world ? x - GameDisplay.cameraX : x;
        int sy = world ? y - GameDisplay.cameraY : y;
        g.drawString(text, sx, sy, Graphics.TOP | Graphics.HCENTER);
    }
}
