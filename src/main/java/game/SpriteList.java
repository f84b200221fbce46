/*
 * Paints each element, cast to DrawableList, in the order it was added. The clip is reset to the
 * full width-by-height area before each one, so a clip changed by one list never narrows the next.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteList extends Vector{

    int width, height;
    
    public SpriteList(int width, int height) {

	this.width = width;
	this.height = height;
    }

    public void paint(Graphics graphics) {

	DrawableList s;

	for (Enumeration en = elements(); en.hasMoreElements(); ) {
	    s = (DrawableList) en.nextElement();

	    graphics.setClip(0, 0, width, height);

	    s.paint(graphics);
	}
    }
}
