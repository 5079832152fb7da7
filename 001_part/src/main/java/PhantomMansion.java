/*
 * Acts as the MIDlet entry point: it builds the game canvas once and forwards start, pause and
 * destroy to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PhantomMansion extends MIDlet
{
	private GameCanvas gameCanvas;
	
	public Display display;
	private boolean paused = false;
	
	static
	{
		System.gc();
	}

	public PhantomMansion()
	{
		this.display = Display.getDisplay(this);
		this.gameCanvas = new GameCanvas(this, this.display);
	}

	public void startApp()
	{
		this.display.setCurrent(this.gameCanvas);
		// Full-screen mode is set after the canvas becomes current and before the game starts.
		this.gameCanvas.setFullScreenMode(true);
		this.gameCanvas.startGame();
	}

	public void pauseApp()
	{
		this.gameCanvas.pauseGame();
	}

	public void destroyApp(boolean unconditional)
	{
		this.gameCanvas.stopGame();
	}
}
