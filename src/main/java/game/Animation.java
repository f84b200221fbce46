/*
 * Steps through a frame sequence on one shared java.util.Timer and draws the current frame
 * relative to an anchor point. start() schedules a FrameTask that calls nextFrame() once per
 * period. nextFrame() wraps the index to 0 after the last frame and may call the listener. paint()
 * reads the index to pick the image and, if given, that frame's coordinates. The index is written
 * on the timer thread and read by whichever thread paints.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation implements Drawable, Prioritized {

	public static final int FLAG_VISIBLE = 1;

	public static final int FLAG_LEFT = 1;

	public static final int FLAG_RIGHT = 1 << 1;

	public static final int FLAG_HCENTER = 1 << 2;

	public static final int FLAG_TOP = 1 << 4;

	/**
	 * Equals 2, the mode in which nextFrame() calls the listener only when the index wraps to 0.
	 */
	public static final int MODE_LOOP_END = 1 << 1;

	public static final int FLAG_BOTTOM = 1 << 5;

	public static final int FLAG_VCENTER = 1 << 6;

	public int posX;

	public int posY;

	protected int frameIndex = 0;

	protected Image frames[];

	int frameCount = 0;

	/**
	 * When set, paint() takes x from [frameIndex][0] and y from [frameIndex][1] instead of posX
	 * and posY, so it needs one row per frame.
	 */
	int[][] frameCoords;

	public Listener listener;

	public int mode;

	boolean paused = false;

	TimerTask frameTask;

	/**
	 * Created by the first start() and shared by every animation, so all frame tasks run on its
	 * single thread.
	 */
	public static Timer timer;

	public boolean visible = true;

	public int repeatCount = 0;
	
	public int anchor;

	public Animation(Image[] frms, int[][] coords, int interval, int anch) {
		setFrames(frms);
		frameCoords = coords;
		start(interval, 0);
		anchor = anch;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public int getPriority() {
		return repeatCount;
	}

	/**
	 * Sets a frame count with no images, so currentFrame() returns null and paint() draws nothing;
	 * only the index and the listener calls advance.
	 */
	public Animation(int frames, int interval) {
		setFrameCount(frames);
		start(interval, 0);
	}

	public Animation() {

	}

	public Image currentFrame() {
		if (frames == null)
			return null;
		return frames[frameIndex];
	}

	public void nextFrame() {
		if (paused)
			return;

		// The index never passes frameCount - 1, so paint on another thread reads a valid frame.
		if (frameIndex + 1 >= frameCount) {
			frameIndex = 0;
			// Mode 2 reports only the wrap, with index 0.
			if (mode == 2 && listener != null)
				listener.onResult(frameIndex, this);
		} else
			frameIndex++;

		// Mode 1 reports every step, the wrap included, once each.
		if (mode == 1 && listener != null)
			listener.onResult(frameIndex, this);

	}

	public void paint(Graphics g) {
		if (!visible)
			return;
		Image img = currentFrame();
		if (img == null) {
			return;
		}
		int pX = posX;
		int pY = posY;
		
		if (frameCoords != null) {
			pX = frameCoords[frameIndex][0];
			pY = frameCoords[frameIndex][1];
		}

		// Right wins over horizontal centre when both bits are set; e.g. a 20-pixel-wide frame at
		// x 50 with FLAG_HCENTER is drawn from x 40.
		if ((anchor & Animation.FLAG_RIGHT) == Animation.FLAG_RIGHT)
			pX -= img.getWidth();
		else
		if ((anchor & Animation.FLAG_HCENTER) == Animation.FLAG_HCENTER)
			pX -= img.getWidth() / 2;

		// Bottom likewise wins over vertical centre.
		if ((anchor & Animation.FLAG_BOTTOM) == Animation.FLAG_BOTTOM)
			pY -= img.getHeight();
		else
		if ((anchor & Animation.FLAG_VCENTER) == Animation.FLAG_VCENTER)
			pY -= img.getHeight() / 2;
		
		g.drawImage(img, pX, pY, Graphics.TOP | Graphics.LEFT);
	}

	public void pause() {
		paused = true;
	}

	public void setFrameCount(int frames) {
		frameCount = frames;
		frameIndex = 0;
	}

	public void resume() {
		paused = false;
	}

	public void setFrames(Image[] image) {
		frames = image;
		if (frames != null)
			frameCount = frames.length;
		frameIndex = 0;
	}

	/**
	 * Each call cancels the task of an earlier start and schedules a new one.
	 */
	public void start(int period, int type) {
		stop();
		mode = type;
		paused = false;
		frameTask = new FrameTask(this);
		if (timer == null)
			timer = new Timer();
		// The first tick comes one period after start, not at once.
		timer.schedule(frameTask, period, period);
	}

	public void stop() {
		if (frameTask != null)
			frameTask.cancel();
		frameTask = null;
	}

}
