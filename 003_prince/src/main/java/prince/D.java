package prince;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas, as CMain drives it: set up once, shown full screen, a frame loop on a thread
 * of its own that pauses, goes on and stops. No game content is in the project, so each frame
 * only clears the screen.
 */
public class D extends Canvas {
    private static D canvas;
    private static Display display;
    private static Thread loop;
    private static boolean paused;
    private static boolean stopped;
    static int frames;

    public D() {
        D.canvas = this;
    }

    /** First-time set-up: the display of the MIDlet the canvas is shown on. */
    public final void B() {
        D.display = Display.getDisplay(CMain.instance);
    }

    /** Shows the canvas and sets its frame loop going, unless it runs already. */
    public final void run() {
        D.display.setCurrent(this);
        if (D.loop == null) {
            D.stopped = false;
            D.loop = new Thread(new Runnable() {
                public void run() {
                    D.canvas.frames();
                }
            });
            D.loop.start();
        }
    }

    private void frames() {
        while (!D.stopped) {
            if (!D.paused) {
                D.frames++;
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Pauses the frame loop, or lets it go on. */
    static void I(boolean pause) {
        D.paused = pause;
    }

    /** Stops the frame loop and waits for it to end. */
    static void Z() {
        D.stopped = true;
        try {
            if (D.loop != null) {
                D.loop.join();
            }
        } catch (InterruptedException e) {
        }
    }

    /** Lets go of what the canvas holds. */
    static void I() {
        D.loop = null;
        D.display = null;
        D.canvas = null;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
