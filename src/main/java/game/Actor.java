package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Actor is a low-level class used to represent units placed on a MapView. */

public class Actor implements Prioritized, Positioned {

    /**
     * How many cells the unit can move
     */
    public int moveRadius;
    
    /**
     * The percentage a buff (flag bit 1) adds to attack and defence
     */
    public int buffPercentage;
    
    /**
     * The computer's mode for the unit, then that mode's target cell or box
     */
    public int[] aiSettings = new int[] {0};
    
    /**
     * The list of string labels
     */
    public String[] labels;
    
    /**
     * The maximum hit points, also the experience the next level needs
     */
    public int maxHitPoints;
    
    /**
     * The frame row on the sheet, which is also the unit's current type
     */
    public int frameIndex;
    
    /**
     * How fast the unit moves on each terrain kind, in percent; 0 is impassable
     */
    public int[] terrainSpeeds;
    
    /**
     * The current animation kind
     */
    public int animKind;
    
    /**
     * The percentage that scales attack while flag bit 2 is set
     */
    public int boostPercentage;
    
    /**
     * The attack power
     */
    public int attackPower;
    
    /**
     * The shape of the attack range (see buildShapeMask)
     */
    public int rangeShape;
    
    /**
     * The gauge that damage fills; when full, a hit does double damage
     */
    public int rageGauge;
    
    /**
     * The key the unit's stats are saved under
     */
    public int recordKey;
    
    /**
     * The current hit points
     */
    public int health;
    
    /**
     * The defence
     */
    public int defensePower;

    /**
     * The experience gathered toward the next level
     */
    public int experience;
    
    /**
     * The unit's own type, which names it and which a transformation returns to
     */
    int baseType;


    /**
     * The unit's level
     */
    public int unitLevel;
    
    static public final int MOVE_RIGHT = 0;
    static public final int MOVE_UP = 1;
    static public final int MOVE_LEFT = 2;
    static public final int MOVE_DOWN = 3;
    
    public byte flags;
    /**
     * KIND_MASK covers both KIND_BIT and FLAG_SIDE, so getKind and sameKind include the side bit.
     * Actors on different sides are never the same kind.
     */
    static public final byte KIND_MASK = 0x30, KIND_ZERO = 0, KIND_BIT = 0x10;
    static public final byte FLAG_SIDE = 0x20;
    static public final byte FLAG_BUFFED = 0x01;
    static public final byte FLAG_BOOSTED = 0x02;
    static public final byte FLAG_DONE = 0x04;    

	/**
     * names for the Actor's animation codes
     */
    static public final int 
	ANIM_WALK_RIGHT = 256,
	ANIM_WALK_UP = 257,
	ANIM_WALK_LEFT = 258,
	ANIM_WALK_DOWN = 259;
    
	
    static public final int
	EVENT_CODE_512 = 512,
	EVENT_CODE_513 = 513,
	EVENT_CODE_514 = 514,
	EVENT_CODE_515 = 515;

    /**
     * The column enumeration
     */
    public int col;
    
    /**
     * The row enumeration
     */
    public int row;
    
    /**
     * The map the Actor is placed on
     */
    public MapView map;
    protected int pixelX, pixelY;
    public int zOrder;
    
    /**
     * The sprite sheet and the icon sheet that the buff marker is cut from
     */
    Image sheet, iconSheet;
    
    /**
     * The animation object
     */
    protected Animation animation;
    
    /**
     * The actors listener
     */
    public Listener listener;
    int moveMode, waitLimit, waitTicks = 0;
    int stepDelta;
    int pendingSteps;
    boolean toggled = false;

    /**
     * The constructor for the Actor object
     *
     * @param sheet the image
     * @param iconSheet the icon sheet
     */
    public Actor (Image sheet, Image iconSheet) {
	    
        // Column -1 means not yet placed. A later relocate then removes from index -1, and
        // removeItem swallows that exception.
        col = -1;
        this.sheet = sheet;
        this.iconSheet = iconSheet;
    }

    /**
     * Returns the current col
     */
    public int getCol () {

	return col;
    }

    /**
     * Returns the current row
     */
    public int getRow () {

	return row;
    }

    /**
     * Returns the zPosition
     */
    public int getPriority () {

	return zOrder;
    }

    /*
     * Relocates the Actor
     * (Removes then re-adds with new location 
     * in the MapView.)
     *
     * @param col the column
     * @param pixelX the x pixel offset
     * @param row the row
     * @param pixelY the y pixel offset
     * @param zOrder the drawing priority
     */
    public void relocate (int col, int pixelX, int row, int pixelY, int zOrder) {

	if (map != null) {
	    // The old cell must be cleared before setCell overwrites col and row, or the stale entry
	    // stays in the map.
	    map.removeItem(this, this.col, this.row);
	}
	setCell(col, pixelX, row, pixelY, zOrder);
    }

    /**
     * Stops the animation that's currently running
     */
    public void stopAnimation () {

	if (animation != null) {
	    animation.stop();
	}
    }

    /**
     * Returns the 'kind' => the kind of Object the receiver is
     */
    public byte getKind () {

	return (byte) (flags & KIND_MASK);
    }

    /**
     * Returns whether the receiver and actor are the same "kind"
     *
     * @return TRUE if they are, FALSE otherwise
     */
    public boolean sameKind (Actor actor) {

	if ((actor.flags & KIND_MASK) == (flags & KIND_MASK)) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Returns whether the receiver and actor are on opposing sides
     *
     * @return TRUE if they are, FALSE otherwise
     */
    public boolean isOpposed (Actor actor) {

	if ((actor.flags & FLAG_SIDE) == (flags & FLAG_SIDE)) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Starts the move sequence to a new location with various animations and such.
     *
     * @param mode the move direction
     * @param delta the pixels moved per step
     */
    public void startMove (int mode, int delta) {

	// The actor moves to its target cell at once. The pixel offset starts one cell back, and
	// onMoveStep walks it to 0. Example: cellWidth 16, delta 4, default mode: col+1, pixelX -16,
	// then -12, -8, -4, 0, so four steps.
	int pixelX, pixelY, col = this.col, row = this.row;

        // Default: one column to the right
        pixelX = - map.cellWidth;
        col++;
        pixelY = 0;
        stepDelta = delta;
	int newAnimKind = ANIM_WALK_RIGHT;

	switch (mode) {
	case MOVE_LEFT:
	    newAnimKind = ANIM_WALK_LEFT;
	    // Together with the col++ above, this gives a net column of col-1, entered from the right.
	    col -= 2;	
	    pixelX = + map.cellWidth;
	    pixelY = 0;
        row = this.row;
	    stepDelta = -delta;
	    break;
	    
	case MOVE_UP: 
	    newAnimKind = ANIM_WALK_UP;
	    // The net column is unchanged and the row goes up by one. pixelY starts at +cellHeight and
	    // shrinks toward 0.
	    col--;
	    pixelX = 0;
	    pixelY = + map.cellHeight;
        row = this.row - 1;
	    stepDelta = -delta;
	    break;

	case MOVE_DOWN:
	    newAnimKind = ANIM_WALK_DOWN;
	    // The net column is unchanged and the row goes down by one. pixelY starts at -cellHeight
	    // and grows toward 0.
	    col--;
	    pixelX = 0;
	    pixelY = - map.cellHeight;
        row = this.row + 1;
	    break;
	}

	// Frames below 6 get a two-frame cycle, the rest a single frame. setFrame also makes sure an
	// animation exists before its mode and listener are set below.
	setFrame(newAnimKind, (frameIndex < 6?2:1));
	relocate(col, pixelX, row, pixelY, zOrder);
        moveMode = mode;
        animation.mode = 1;
        // This replaces any listener already on the animation, including a wait listener from
        // startWait.
        animation.listener = new Listener()
        {
            public void onResult(int resultCode, Object result)
            {
                Actor.this.onMoveStep(resultCode, result);
            }
        };
    }

    /**
     * Paints the Actor with the Graphics context specified
     *
     * @param graphics 
     */
    public synchronized void paint (Graphics graphics) {

        // While toggled, the actor is skipped entirely, which produces the blink during a wait.
        if (toggled)
            return;


	// The sheet holds 7 frames per row, each as two 16x32 sub-frames, with rows 32 pixels high.
	// Example: frameIndex 9 with sub-frame 1 gives x=(2*2+1)*16=80, y=32. The sprite is drawn 16
	// pixels above pixelY.
	BattleCanvas.drawSprite(
	    graphics, this.sheet, this.pixelX, this.pixelY - 16,
	    (((this.frameIndex % 7) * 2) + this.animation.getFrameIndex()) * 16,
	    (this.frameIndex / 7) * 32, 16, 32 );

	if ((this.flags & FLAG_BUFFED) == FLAG_BUFFED) {
	    BattleCanvas.drawSprite(
		graphics, this.iconSheet, this.pixelX, this.pixelY - 16,
		76, 22, 10, 10);
	}
	// This marker is drawn at a fixed spot in the current translation, not relative to pixelX or
	// pixelY.
	if ((this.flags & FLAG_DONE) == FLAG_DONE) {
	    graphics.setColor(0xFFFFFF);
	    graphics.fillRect(0, 10, 7, 7);
	    graphics.setColor(0xFF0000);
	    graphics.drawLine(0, 10, 6, 16);
	    graphics.drawLine(6, 10, 0, 16);
	}
    }

    /**
     * Called by the move timer to move x or y by the step delta
     *
     * @param resultCode 
     * @param result the result object
     */
    void onMoveStep (int resultCode, Object result) {

            // Each stop test matches the sign startMove gave stepDelta. An overshoot is clamped to
            // 0. A zero delta still ends on the first step, because the tests include 0.
            switch(moveMode)
            {
            case MOVE_RIGHT: 
                pixelX += stepDelta;
                if(pixelX >= 0)
                {
                    pixelX = 0;
                    animation.mode = 0;
                    animation.listener = null;
                    if (this.listener != null) {
                        listener.onResult(0, this);
                    }
                }
                break;

            case MOVE_LEFT:
                pixelX += stepDelta;
                if(pixelX <= 0)
                {
                    pixelX = 0;
                    animation.mode = 0;
                    animation.listener = null;
                    if (this.listener != null) {
                        listener.onResult(0, this);
                    }
                }
                break;
            case MOVE_UP: 
                pixelY += stepDelta;
                if(pixelY <= 0)
                {
                    pixelY = 0;
                    animation.mode = 0;
                    animation.listener = null;
                    if (this.listener != null) {
                        listener.onResult(0, this);
                    }
                }
                break;

            case MOVE_DOWN:
                pixelY += stepDelta;
                if(pixelY >= 0)
                {
                    pixelY = 0;
                    animation.mode = 0;
                    animation.listener = null;
                    if (this.listener != null) {
                        listener.onResult(0, this);
                    }
                }
                break;
            }

    }

    /**
     * Called by the animation timer while waiting; toggles the Actor's visibility.
     *
     * @param resultCode 
     * @param result the result object
     */
    void onAnimDone (int resultCode, Object result) {

	// Each call flips visibility, so one tick takes two calls. Example: waitLimit 3 ends after 6
	// calls, visible, reporting code 3. A waitLimit of 0 or less ends after the first tick.
	if (toggled) {
	    toggled = false;
	    waitTicks++;
		
	    if (waitTicks >= waitLimit) {
		animation.mode = 0;
		animation.listener = null;
		if (this.listener != null) {
		    listener.onResult(3, this);
		}
	    }
	} else {
	    toggled = true;
	}
    }

    /**
     * Sets up the cell
     *
     * @param col the column
     * @param pixelX the x pixel offset
     * @param row the row
     * @param pixelY the y pixel offset
     * @param zOrder the drawing priority
     */
    public void setCell (int col, int pixelX, int row, int pixelY, int zOrder) {

        // This only adds; it never removes from the previous cell. Calling it twice without
        // relocate leaves the actor in both cells.
        if (this.map != null) {
            this.map.addItem(this, col, row);
        }
        
        this.col = col;
        this.row = row;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.zOrder = zOrder;
    }

    /**
     * Sets the animation 
     */
    public void setAnimation (int type, int frameCount, int cycleTime) {

	this.animKind = type;
        // An existing animation is restarted in place, so listeners set on it stay attached.
        if (this.animation != null) {
	    this.animation.stop();
	    this.animation.setFrameCount(frameCount);
	    this.animation.start(cycleTime, 0);
	} else {
	    this.animation = new Animation(frameCount, cycleTime);
	}
    }

	
    /**
     * Sets the animation kind and frame count.
     *
     * @param type 
     * @param frameIndex 
     */
    public void setFrame (int type, int frameIndex) {

	this.animKind = type;
        if (this.animation == null) {
	    // A newly created animation gets a 1000 cycle time.
	    this.animation = new Animation(frameIndex, 1000);
	} else {
	    this.animation.setFrameCount(frameIndex);
        }
    }

    /**
     * Sets or unsets the specified flag(s) based on the 'makeSet' boolean.
     *
     * @param flag to be set
     * @param makeSet TRUE means set, FALSE means unset
     */
    public void setFlag (byte flag, boolean makeSet) {

	if (makeSet) {
	    flags |= flag;
	} else {
	    // The compound assignment narrows the int result of ~flag back to byte.
	    flags &= ~flag;
	}
    }

    /**
     * Replaces the animation, stopping the current one.
     *
     * @param animation 
     */
    public void setAnimator (Animation animation)
    {
        // The old animation is stopped, but its listener is left as it was.
        if (this.animation != null)
            this.animation.stop();
        this.animation = animation;
    }

    /**
     * Set the pixelOffset for x and y
     *
     * @param pixelX 
     * @param pixelY 
     */
    public void setPixelOffset (int pixelX, int pixelY)
    {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

   /**
     * Sets the timeout on waiting
     *
     * @param totalTime
     * @param frame
     */
    public void startWait (int totalTime, int frame) {

	// frame is the number of blink ticks; see onAnimDone.
	this.waitLimit = frame;
	waitTicks = 0;
	toggled = false;
        if (this.animation != null) {
	    this.animation.stop();
	    this.animation.start(totalTime, 1);
	} else {
	    this.animation = new Animation(1, totalTime);
	    this.animation.mode = 1;
        }

	// This replaces any move listener, so starting a wait during a move stops onMoveStep from
	// being called.
	this.animation.listener = new Listener() 
	    {
		public void onResult (int resultCode, Object result) {

		    Actor.this.onAnimDone(resultCode, result);
		}
	    };
    }
}
