package prince;

import javax.microedition.midlet.MIDlet;

public class CMain extends MIDlet {
    private D game;
    private boolean started = false;
    static CMain instance;

    public CMain() {
        System.gc();
        this.game = new D();
        CMain.instance = this;
    }

    public final void startApp() {
        // startApp runs again on every resume after pauseApp, so this flag keeps first-time setup
        // to the initial start.
        if (!this.started) {
            this.game.B();
            this.started = true;
        }

        D.I(false);
        this.game.setFullScreenMode(true);
        this.game.run();
    }

    public final void pauseApp() {
        D.I(true);
        // This tells the platform the MIDlet is paused.
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        D.Z();
        D.I();
        notifyDestroyed();
    }

    static long tag = 21358939L;
}
