import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data of one actor type. The art is a placeholder: each frame is drawn as a plain
 * image of the sprite's colour the size of the frame's body box, with its active hit box outlined.
 */
final class Sprite {
    /** Per anim: two bytes per entry, frame number << 5 | ticks. */
    byte[][] frames;
    byte[] frameCounts;
    /** Twelve values per frame: body box, hit box and a third box, each (l, t, r, b). */
    byte[] boxes;
    byte[] motionIndex;
    /** Four values per motion, facing right: accelX, accelY, speedX, speedY in 1/256 px. */
    short[] motions;
    /** The colour of this sprite's placeholder images. */
    int palette;
    private Image[] images;
    private int imageColour = -1;

    void draw(int layer, int frame, int x, int y, boolean flipX, boolean flipY) {
        Graphics g = GameDisplay.graphics;
        int o = frame * 12;
        if (g == null || o + 8 > boxes.length) {
            return;
        }
        if (images == null || imageColour != palette) {
            images = new Image[boxes.length / 12];
            imageColour = palette;
        }
        int w = boxes[o + 2] - boxes[o];
        int h = boxes[o + 3] - boxes[o + 1];
        if (w > 0 && h > 0) {
            if (images[frame] == null) {
                images[frame] = GameDisplay.solidImage(palette, w, h);
            }
            g.drawImage(images[frame], x + boxes[o], y + boxes[o + 1], 20);
        }
        if (boxes[o + 4] != boxes[o + 6]) {
            int l = flipX ? -boxes[o + 6] : boxes[o + 4];
            int t = flipY ? -boxes[o + 7] : boxes[o + 5];
            g.setColor(0xffffff);
            g.drawRect(x + l, y + t, boxes[o + 6] - boxes[o + 4], boxes[o + 7] - boxes[o + 5]);
        }
    }
}
