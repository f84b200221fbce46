package game;

/**
 * Positioned objects report the map cell at which they are drawn.
 * These may be collected in a MapView to be drawn in a set order.
 * @see MapView
 */

public interface Positioned extends Drawable{

    /**
     * Return the current col
     *
     * @return this.col
     */
    
    public int getCol();

    /**
     * Return the current row
     *
     * @return this.row
     */
    
    public int getRow();
}
