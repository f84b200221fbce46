package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots game.YG in MicroEmulator's headless phone once per test JVM and drives its canvas. */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static BattleCanvas canvas;

    static synchronized BattleCanvas boot() throws Exception {
        if (canvas == null) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.YG" });
                }
            });
            t.setDaemon(true);
            t.start();
            long end = System.currentTimeMillis() + 90000;
            while (canvas == null && System.currentTimeMillis() < end) {
                // Display.getDisplay is not asked before the MIDlet shows its canvas: asked too
                // early, from this thread, it may build a second Display that never shows it.
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m instanceof YG && ((YG) m).canvas != null && ((YG) m).canvas.isShown()) {
                    canvas = ((YG) m).canvas;
                }
                Thread.sleep(50);
            }
            if (canvas == null) {
                java.util.Map stacks = Thread.getAllStackTraces();
                for (java.util.Iterator i = stacks.keySet().iterator(); i.hasNext();) {
                    Thread th = (Thread) i.next();
                    System.err.println(th + " " + java.util.Arrays.asList((Object[]) stacks.get(th)));
                }
                throw new AssertionError("the MIDlet showed no BattleCanvas (threads above)");
            }
        }
        return canvas;
    }

    /** Waits until the canvas reaches the state, failing after the timeout. */
    static void await(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (canvas.screenState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + canvas.screenState + ", waited for " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Boots and goes from the logos through the title to the main menu. */
    static BattleCanvas mainMenu() throws Exception {
        boot();
        if (canvas.board != null) {
            quiet();
        } else if (canvas.screenState != 131328) {
            await(65536, 15000);
            press(FIRE);
            await(131328, 1000);
        }
        return canvas;
    }

    /** Waits until the MIDlet has ended: MicroEmulator no longer holds it as the current one. */
    static boolean ended(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (MIDletBridge.getCurrentMIDlet() == canvas.gameMidlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet() != canvas.gameMidlet;
    }

    /** Leaves a stage for the main menu with nothing left running: timers, walks, texts. */
    static void quiet() throws Exception {
        synchronized (canvas) {
            if (canvas.stateDelayTimer != null) {
                canvas.stateDelayTimer.cancel();
                canvas.stateDelayTimer = null;
            }
            canvas.dispose();
            canvas.resetUnitLists();
            java.util.Vector[] lists = { (java.util.Vector) canvas.screenLayers.elementAt(0), canvas.messageLayer };
            for (int i = 0; i < lists.length; i++) {
                for (int j = 0; lists[i] != null && j < lists[i].size(); j++) {
                    if (lists[i].elementAt(j) instanceof TextScroller) {
                        ((TextScroller) lists[i].elementAt(j)).stopped = true;
                    }
                }
            }
            canvas.showSubMenu(131328);
        }
        Thread.sleep(400);
    }

    /** Starts stage n through the purchase check, paid by the test-only switch, from the main menu,
     *  and waits until the loading has ended. */
    static BattleCanvas stage(int n) throws Exception {
        mainMenu();
        org.microemu.cldc.sms.Connection.paid = true;
        synchronized (canvas) {
            canvas.stageId = n;
            canvas.cache = new java.util.Hashtable();
            canvas.advanceState(0);
        }
        if (canvas.screenState == 720896) {
            press(SOFT_LEFT);
        }
        long end = System.currentTimeMillis() + 10000;
        while (canvas.screenState == 393224) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still loading: step " + canvas.nextState);
            }
            Thread.sleep(20);
        }
        return canvas;
    }

    /** Stops every text (dialogue or message) until the player's phase waits for a key. */
    static void toPlayerPhase(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((canvas.screenState & ~0xff00) != 0x60000 || canvas.loading) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + Integer.toHexString(canvas.screenState));
            }
            if (canvas.screenState == 393225 || canvas.screenState == 393227) {
                press(SOFT_RIGHT);
            }
            Thread.sleep(50);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Image screen() {
        Image img = Image.createImage(176, 220);
        canvas.paint(img.getGraphics());
        return img;
    }
}
