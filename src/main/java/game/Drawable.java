package game;

import javax.microedition.lcdui.Graphics;

/**
 * Drawable objects can paint themselves.
 * These may be collected in a MapView to be drawn in a set order.
 * @see MapView
 */

public interface Drawable {

    /**
     * Paint the Drawable on the specified graphics
     *
     * @param g the graphics context
     */
    
    public void paint(Graphics g);
}
