/*
 * Declares anchor bit flags and getters for an anchor value, a focus column and row, and a focus
 * pixel offset.
 */
package game;

public interface Anchored {

	public static final int ANCHOR_TOP = 16;

	public static final int ANCHOR_BOTTOM = 32;

	public static final int LEFT = 1;

	public static final int RIGHT = 2;

	public static final int ANCHOR_HCENTER = 4;

	public static final int ANCHOR_VCENTER = 8;

	public int getAnchor();

	public int getFocusOffsetX();

	public int getFocusOffsetY();

	public int getFocusCol();

	public int getFocusRow();

}
