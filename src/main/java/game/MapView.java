package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A grid of tiles with items placed on its cells. */

public class MapView implements Drawable {

    /**
     * the tiles used by the tile map
     */
    public Tile[] tiles;

    /**
     * the tileset's image
     */
    public Image tileset;

    public int
           /**
            * the width of the cell
            */
           cellWidth,

           /**
            * the height of the cell
            */
           cellHeight,

           /**
            * the grid size in rows
            */
           rows,

           /**
            * the grid size in columns
            */
        cols;
    int extraLeft = 0;
    int extraRight = 0;
    int extraAbove = 0;
    int extraBelow = 0;
    public byte[][] tileFlags;

    /**
     * the tile map (to the graphic tile)
     */
    public int[][] tileIndex;

    /**
     * the item map
     */
    public Vector [][] items;

    /**
     * the viewport anchor
     */
    public Anchored viewport;

    public boolean cursorVisible = false;

    public int cursorX, cursorY;

    int markerSize, markerDir = 1;

    /*
     * Creates a new instance of MapView
     */
    public MapView() {

    }

    /*
     * adds a new item to the map.
     *
     * @param object the item
     * @param col the column index
     * @param row the row index
     */
    public void addItem(Object object, int col, int row) {

	// Items are indexed [row][col]. setSize must run first, and out-of-range cells throw.
	if (items [row][col] == null) {
	    items[row][col] = new Vector();
	}
	items [row][col].addElement(object);
    }

    /*
     * Draws the tiles, the items and the cursor.
     * @param graphics the graphics context
     */
    public synchronized void paint (Graphics graphics)
    {
        try {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            // Drawing variables
            int anchor = viewport.getAnchor();
            int x1, y1; //left,top
            int x2, y2; //right,bottom
            int dx, dy; // drawing offset
            int col1, col2, row1, row2, row, col;
            int col3, col4, row3, row4; // for the items
            int tileX, tileY;
    	
            // Anchor bits 2 and 0x10 align horizontally right or centre, bits 8 and 0x20
            // vertically; otherwise the edge is left or top. Going by the code, getFocusCol and
            // getFocusRow give cells and getFocusOffsetX and getFocusOffsetY give pixel offsets. Example:
            // getFocusCol 3, getFocusOffsetX 0, cellWidth 16, clipWidth 100: left gives x1=48, right gives
            // x2=64 and x1=-36.
            if ((anchor & 2) == 2) {
                x2 = (viewport.getFocusCol() + 1) * cellWidth + viewport.getFocusOffsetX();
                x1 = x2 - clipWidth;
            } else if ((anchor & 0x10) == 0x10) {
                x1 = viewport.getFocusCol() * cellWidth + cellWidth / 2 + viewport.getFocusOffsetX() - clipWidth / 2;
                x2 = x1 + clipWidth;
            } else {
                x1 = viewport.getFocusCol() * cellWidth + viewport.getFocusOffsetX();
                x2 = x1 + clipWidth;
            }

            if ((anchor & 8) == 8) {
                y2 = (viewport.getFocusRow() + 1) * cellHeight + viewport.getFocusOffsetY();
                y1 = y2 - clipHeight;
            } else if ((anchor & 0x20) == 0x20) {
                y1 = viewport.getFocusRow() * cellHeight + cellHeight / 2 + viewport.getFocusOffsetY() - clipHeight / 2;
                y2 = y1 + clipHeight;
            } else {
                y1 = viewport.getFocusRow() * cellHeight + viewport.getFocusOffsetY();
                y2 = y1 + clipHeight;
            }

            // Java's % and / round toward zero. Example x1=-36, cellWidth 16: col1=-2 and
            // x1%16=-4, so dx=clipX+4. The col1<0 fix below adds 32, so column 0 lands at clipX+36
            // as expected.
            dx = clipX - x1 % cellWidth;
            dy = clipY - y1 % cellHeight;

            col1 = x1 / cellWidth;
            col2 = (x2 - 1) / cellWidth;
            row1 = y1 / cellHeight;
            row2 = (y2 - 1) / cellHeight;

            if (col1 < 0) {
                dx -= col1 * cellWidth;
                col1 = 0;
            }
            // Clamping keeps the tile loops inside tileIndex.
            if (col2 >= this.cols) {
                col2 = this.cols - 1;
            }
            if (row1 < 0) {
                dy -= row1 * cellHeight;
                row1 = 0;
            }
            if (row2 >= this.rows) {
                row2 = this.rows - 1;
            }
            col3 = col1;
            col4 = col2;
            row3 = row1;
            row4 = row2;

            // Draw Cells
            for (row = row1, tileY = dy; row <= row2; tileY += cellHeight, row++) {
                for (col = col1, tileX = dx; col <= col2; tileX += cellWidth, col++) {
                    // A negative index or a null tile leaves the cell undrawn.
                    if (this.tileIndex[row][col] >= 0){
                        if (this.tiles[this.tileIndex[row][col]] != null) {
                            graphics.translate(tileX, tileY);
                            this.tiles[this.tileIndex[row][col]].paint(graphics);
                            graphics.translate(-tileX, -tileY);
                        }
                    }
                }
            }

            // offsetX and offsetY turn map pixels into screen pixels for the items.
            int offsetX = col1 * cellWidth - dx;
            int offsetY = row1 * cellHeight - dy;
            // The extra margins widen the item scan past the visible tiles, for items whose
            // drawing reaches into view from neighbouring cells.
            int col5 = col3 - extraLeft;
            int col6 = col4 + this.extraRight;
            int row5 = row3 - extraAbove;
            int row6 = row4 + this.extraBelow;

            if (col5 < 0) col5 = 0;
            if (col6 >= this.cols) col6 = this.cols - 1;
            if (row5 < 0) row5 = 0;
            if (row6 >= this.rows) row6 = this.rows - 1;

            // Drawing items
            Vector objectCollection = new Vector();

            for (row = row5; row <= row6; row++) {
                for (col = col5; col <= col6; col++) {
                    // A failing cell is skipped without stopping the scan.
                    try {
                        if (this.items[row][col] != null) {
                            for (Enumeration en = this.items[row][col].elements(); en.hasMoreElements(); ) {
                                Object e = en.nextElement();
                                if (e instanceof Drawable) {
                                    objectCollection.addElement(new Object[] {e, new int[] {col, row}});
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }
            if (this.cursorVisible) {
                if (cursorX >= col5 && cursorX <= col6 && cursorY >= row5 && cursorY <= row6) {
                    // The cursor is stored as a null entry and sorts with priority 2.
                    objectCollection.addElement(new Object[] {null, new int[] {cursorX, cursorY}});
                }
            }
            // Construct sort array
            int n = objectCollection.size();
            int index = 0, first = 0, current, previous, next, prevprev;
            // Node fields: 0 priority, 1 row, 2 col, 3 previous index, 4 next index. The list ends
            // at -1 and at n.
            int nodes[][] = new int[n][5];
            Drawable collectionObject[] = new Drawable [n];
    	
            for (Enumeration en = objectCollection.elements(); en.hasMoreElements(); ) {
                Object [] item = (Object []) en.nextElement();
                if (item[0] == null) { // cursor
                    nodes[index][0] = 2;
                    collectionObject[index] = null;
                } else {
                    collectionObject[index] = (Drawable) item[0];
                    if (item[0] instanceof Prioritized) {
                        nodes[index][0] = ((Prioritized) collectionObject[index]).getPriority();
                    } else {
                        nodes[index][0] = 0;
                    }
                }
                nodes[index][1] = ((int []) item[1])[1];
                nodes[index][2] = ((int []) item[1])[0];
                nodes[index][3] = index - 1;
                nodes[index][4] = index + 1;
                index++;
            }
            // Sort items
            for (current = 0; current < n; current = next) {
                previous = nodes[current][3];
                next = nodes[current][4];
                // Bubble backwards
                while (previous > -1) {
                    boolean compare = false;
                    if (nodes[current][0] < nodes[previous][0]) {
                        compare = true;
                    } else if (nodes[current][0] == nodes[previous][0]) {
                        if (nodes[current][1] < nodes[previous][1]) {
                            compare = true;
                        } else if (nodes[current][1] == nodes[previous][1]) {
                            if (nodes[current][2] < nodes[previous][2]) {
                                compare = true;
                            }
                        }
                    }
                    if (!compare) break;
                    // Swap
                    prevprev = nodes[previous][3];
                    if (prevprev > -1) nodes[prevprev][4] = current;
                    int following = nodes[current][4];
                    if (following < n) nodes[following][3] = previous;
                    nodes[current][3] = prevprev;
                    nodes[previous][4] = following;
                    nodes[current][4] = previous;
                    nodes[previous][3] = current;
                    // Keep bubbling backwards
                    previous = prevprev;
                    // When a node reaches the head, drawing must start from it.
                    if (previous == -1) first = current; // Starting index changes
                }
            }

            // sprites
            for (index = first; index < n; ) {
    			
                if (collectionObject[index] == null) { // draw cursor
                    int
                        x = cursorX * cellWidth - offsetX - markerSize - 2,
                        y = cursorY * cellHeight - offsetY - markerSize + 4;

                    graphics.setColor(0xFF0000);
                    graphics.drawArc(x, y, 20 + 2 * markerSize, 12 + 2 * markerSize, 0, 360);
                    graphics.drawArc(x + 2, y +2, 16 + 2 * markerSize, 8 + 2 * markerSize, 0, 360);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawArc(x + 1, y + 1, 18 + 2 * markerSize, 10 + 2 * markerSize, 0, 360);
    				
                    // The marker pulses between 0 and 3, one step per paint of the cursor:
                    // 0,1,2,3,2,1,0.
                    markerSize += markerDir;
                    if (markerSize >= 3) {
                        markerDir = -1;
                    } else if (markerSize <= 0) {
                        markerDir = 1;
                    }
                } else {
                    // Positioned items are placed by their own col and row, which may differ from
                    // the cell they were found in. Others use the scanned cell.
                    if (collectionObject[index] instanceof Positioned) { // based on col,row
                        dx = ((Positioned) collectionObject[index]).getCol() * cellWidth - offsetX;
                        dy = ((Positioned) collectionObject[index]).getRow() * cellHeight - offsetY;
                    } else  { // based on map position
                        dx = nodes[index][2] * cellWidth - offsetX;
                        dy = nodes[index][1] * cellHeight - offsetY;
                    }
                    graphics.translate(dx, dy);
                    collectionObject[index].paint(graphics);
                    graphics.translate(-dx, -dy);
                }
                index = nodes[index][4];
            }
        } catch(Exception e) {}
    }

    /*
     * removes the specified item from MapView
     *
     * @param object the item
     * @param col the column
     * @param row the row index
     */
    public void removeItem(Object object, int col, int row) {

        try {
            items[row][col].removeElement(object);
            // An emptied cell goes back to null, so paint skips it and addItem recreates it on
            // demand.
            if (items[row][col].size() == 0) {
                items[row][col] = null;
            }
        } catch (Exception e) {}
    }

    /*
     * sets the tile at {@code col, row} to the tile specified by {@code index}. <p>
     * A negative {@code index} leaves the tile flags unchanged.
     *
     * @param col the column index
     * @param row the row index
     * @param index the tile index to set
     */
    public void setTile(int col, int row, int index) {

        tileIndex[row][col] = index;
        if (index >= 0) {
            // For any non-negative index, tiles[index] must be set, or this throws.
            tileFlags[row][col] = this.tiles[index].flags;
        }
    }

    /**
     * sets (TRUE) or unsets (FALSE) the tile flag at {@code col, row}
     *
     * @param col the column index
     * @param row the row index
     * @param flag the flag to be set/unset
     * @param makeSet TRUE means set, FALSE means unset
     */
    public void setTileFlag(int col, int row, byte flag, boolean makeSet) {

        if (makeSet) {
            tileFlags[row][col] |= flag;
        } else {
            // The compound assignment narrows back to byte.
            tileFlags[row][col] &= ~flag;
        }
    }

    /*
     * sets the size of the <CODE>MapView</CODE>‘s cells.
     *
     * @param width the width
     * @param height the height
     */
    public void setCellSize (int width, int height) {

        cellWidth = width;
        cellHeight = height;
    }

    /*
     * sets the grid size of the <CODE>MapView</CODE>.
     *
     * @param cols the number of columns
     * @param rows the number of rows
     */
    public void setSize(int cols, int rows) {

        this.cols = cols;
        this.rows = rows;
        // Resizing discards all tiles, flags and items.
        tileIndex = new int[rows][cols];
        tileFlags = new byte[rows][cols];
        items = new Vector[rows][cols];
    }
}
