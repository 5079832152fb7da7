/*
 * Drives one GameCanvas through the MIDlet lifecycle: setup only on the first start, then unpause
 * and run on every start, with static pause, stop and release calls before the platform is
 * notified.
 */
package prince;

import javax.microedition.midlet.MIDlet;

public class CMain extends MIDlet {
    private GameCanvas game;
    private boolean started = false;
    static CMain instance;

    public CMain() {
        System.gc();
        this.game = new GameCanvas();
        CMain.instance = this;
    }

    public final void startApp() {
        // startApp runs again after each resume from pauseApp, so this flag keeps setup from
        // repeating.
        if (!this.started) {
            this.game.setup();
            this.started = true;
        }

        GameCanvas.setPaused(false);
        this.game.setFullScreenMode(true);
        this.game.run();
    }

    public final void pauseApp() {
        GameCanvas.setPaused(true);
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.stop();
        GameCanvas.release();
        notifyDestroyed();
    }

    static long tag = 21358939L;
}
