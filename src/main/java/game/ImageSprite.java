/*
 * Draws a whole image with its top-left corner at x, y. Its priority orders it among other items
 * when a MapView sorts what it draws, and lower values are drawn first.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite implements Drawable, Prioritized {

    public Image image;
    protected int x;
    protected int y;
    public int priority = 0;
	
    public ImageSprite (Image image, int x, int y) {
        this.x = x;
        this.y = y;
        this.image = image;
    }

    /**
     * gets the current priority
     *
     * @return priority value
     */

    public int getPriority () {
        return priority;
    }

    public void paint (Graphics graphics) {
        // Inside a MapView, x and y are offsets from the cell the sprite was added to.
        graphics.drawImage(image, this.x, this.y, Graphics.LEFT | Graphics.TOP);
    }
}
