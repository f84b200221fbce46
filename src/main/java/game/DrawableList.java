/*
 * Vector of Drawables painted in insertion order. Before each child, the clip is reset to the
 * starting clip size at (-offsetX, -offsetY), so a clip set by one child does not carry over to
 * the next.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DrawableList extends Vector {

	int offsetX, offsetY;

	public DrawableList(int dX, int dY) {
		offsetX = dX;
		offsetY = dY;
	}

	public void paint(Graphics g) {
		Enumeration e = this.elements();
		Drawable child;
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		while (e.hasMoreElements()) {
			child = (Drawable) e.nextElement();
			g.setClip(-offsetX, -offsetY, cW, cH);
			child.paint(g);
		}
	}

}
