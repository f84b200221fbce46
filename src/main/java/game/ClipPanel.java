package game;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the child clipped to the overlap of this panel and the current clip.
 */
public class ClipPanel implements Drawable {
	public int posY;
	public int posX;
	
	public int width;
	public int height;
	
	public ClipPanel(int x, int y, int w, int h){
		posY=y;
		posX=x;

		width=w;
		height=h;
	}
	
	public Drawable child;
	
	public void paint(Graphics g){
		if(child==null) return;
		int newClipX=g.getClipX();
		int newClipY=g.getClipY();
		int newClipWidth=g.getClipWidth();
		int newClipHeight=g.getClipHeight();

		
		int maxX=this.posX+width;
		int newMaxX=newClipX+newClipWidth;
		
		int maxY=this.posY+height;
		int newMaxY=newClipY+newClipHeight;


		// intersect the current clip with the panel bounds
		newClipX=(newClipX<this.posX)?posX:newClipX;
		newClipY=(newClipY<this.posY)?posY:newClipY;
		
		newClipWidth=(maxX<newMaxX)?(maxX-newClipX):(newMaxX-newClipX);
		newClipHeight=(maxY<newMaxY)?(maxY-newClipY):(newMaxY-newClipY);
		
		// With no overlap, the child is not painted.
		if(newClipWidth<1||newClipHeight<1) return;
		
		
		// The origin moves to the panel's corner and the clip to the overlap. For example, panel x
		// 10 and clip x 30 put the child's 0 at 10 and its clip at 20.
		g.translate(posX, posY);
		g.setClip(newClipX - posX, newClipY - posY, newClipWidth, newClipHeight);
		
		
		child.paint(g);
		
		// Only the translation is undone; the narrowed clip stays.
		g.translate(-posX, -posY);
	}
}
