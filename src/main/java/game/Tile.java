package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class provides the basic functionality of an arbitrary Tile Object. This
 * can be drawn from a region of a tileset image. These may be collected in a
 * MapView.
 */

public class Tile implements Drawable {

    /**
     * the tile‘s flags
     */
    public byte flags;
    /** the tile‘s image */
    public Image image;
    /** The x offset */
    public int offsetX;
    /** The y offset */
    public int offsetY;

    /**
     * Creates a new instance specified by the x-, y-offset into the image.
     * The tile is drawn as a 16x16 region.
     *
     * @param image the image
     * @param flags the flags
     * @param offsetX the x-offset
     * @param offsetY the y-offset
     */
    public Tile(Image image, byte flags, int offsetX, int offsetY) {

        this.image = image;
        this.flags = flags;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * paints the Tile on the specified graphics
     *
     * @param graphics the graphics context
     */
    public void paint(Graphics graphics) {

        // The caller's clip is saved so it can be restored after the tile narrows it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // setClip replaces the clip rather than intersecting it, so the 16x16 cell is drawn even
        // outside the caller's clip. The tileset is shifted so the chosen region falls in the
        // cell. Example: offsetX 32, offsetY 16 shows tileset pixels 32-47 by 16-31.
        graphics.setClip(0, 0, 16, 16);
        graphics.drawImage(image, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
