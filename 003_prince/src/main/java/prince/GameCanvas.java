package prince;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas, as CMain drives it: set up once, shown full screen, a frame loop on a thread
 * of its own that pauses, goes on and stops. No game content is in the project, so each frame
 * only clears the screen.
 */
public class GameCanvas extends Canvas {
    private static GameCanvas canvas;
    private static Display display;
    private static Thread loop;
    private static boolean paused;
    private static boolean stopped;
    static int frames;

    public GameCanvas() {
        // The frame loop always draws on the canvas made last, since this field is static.
        GameCanvas.canvas = this;
    }

    /** First-time set-up: the display of the MIDlet the canvas is shown on. */
    public final void setup() {
        GameCanvas.display = Display.getDisplay(CMain.instance);
    }

    /** Shows the canvas and sets its frame loop going, unless it runs already. */
    public final void run() {
        GameCanvas.display.setCurrent(this);
        // A loop already running is kept, so showing the canvas again starts no second thread.
        if (GameCanvas.loop == null) {
            GameCanvas.stopped = false;
            GameCanvas.loop = new Thread(new Runnable() {
                public void run() {
                    GameCanvas.canvas.frames();
                }
            });
            GameCanvas.loop.start();
        }
    }

    private void frames() {
        while (!GameCanvas.stopped) {
            if (!GameCanvas.paused) {
                GameCanvas.frames++;
                repaint();
                // Paint now, so each counted frame is drawn before the sleep.
                serviceRepaints();
            }
            try {
                // 40 ms between frames gives at most 25 frames a second; while paused the loop
                // still wakes at that pace.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Pauses the frame loop, or lets it go on. */
    static void setPaused(boolean pause) {
        GameCanvas.paused = pause;
    }

    /** Stops the frame loop and waits for it to end. */
    static void stop() {
        // Must not be called on the frame loop thread, because that thread joining itself would
        // never return.
        GameCanvas.stopped = true;
        try {
            if (GameCanvas.loop != null) {
                GameCanvas.loop.join();
            }
        } catch (InterruptedException e) {
        }
    }

    /** Lets go of what the canvas holds. */
    static void release() {
        GameCanvas.loop = null;
        GameCanvas.display = null;
        GameCanvas.canvas = null;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
