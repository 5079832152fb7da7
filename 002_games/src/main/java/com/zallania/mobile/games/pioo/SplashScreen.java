package com.zallania.mobile.games.pioo;

import com.hellomoto.fullscreen.FullCn;
import com.zallania.mobile.games.common.GameView;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the intro, title and high-score list screens. Its own thread updates the state at up to
 * maxFps, and the canvas paints through render().
 */
public class SplashScreen implements GameView, Runnable {
	private Thread thread = null;
	private FullCn canvas = null;
	
	private int screenWidth = 128;
	private int screenHeight = 128;
	
	//
	// List of graphics in the intro screen
	//
	private Image logoImage = null;   // the "linku" logo
	private Image publisherImage = null;  // the publisher logo
	
	private int logoX;
	private int logoY;
	
	private int publisherX;
	private int publisherY;
	
	private int delayFrames = 20;
	
	int dismissedMode = -1000; // guard against dismissing repeatedly on pointer/key release, etc.
	boolean blinkFlip = false; // toggled every frame, blinks the status text
	boolean titleReady = false; // flag that title is drawn and waiting for user to press a key
	boolean introStarted = false; // set once the intro sound has been started
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	//
	// Splash screen mode:
	// 0: flashing the "linku" logo
	// 1: main title screen
	// 2: scrolling list
	//
	public int mode = 0;
	
	public void setMode( int m ) {
		mode = m;
		resetState();
	}
	
	/**
	 * Ends the current splash screen, either by the timeout in updateIntro or by user input.
	 */
	private void skipSplash() {
		if( mode == dismissedMode ) {
			System.out.println( "** Already dismissed for mode:" + mode );
			return;
		}
		// Remembers the mode this dismissal acted on. If a pointer press and a key press both
		// arrive before the mode changes, only the first one counts. resetState clears it back to
		// -1000 whenever a screen is set up.
		dismissedMode = mode; // cheap trick to avoid dismissing the same splash screen repeatedly even if pointer/input events get generated
		// Mode 1 is the last splash screen: the loop stops and the game takes over. Any other mode
		// moves on to the title screen.
		if( mode == 1 ) {
			running = false;
			game.showScreen( 3, 0 );
		} else {
			setMode(1);
		}
	}
	
	// Menu system for main screen.
	int menuScroll = 0;
	int menuIndex = 0;
	int menuX = 0;
	int menuY = 0;
	int hintX = 0;
	int hintY = 0;
	
	// Text for the status line.
	String statusText = "";
	
	/**
	 * Trims negative origins so the width and height still end at the same right or bottom edge.
	 * For example, x=-5 with w=20 becomes x=0 with w=15. When clipPadding is 1, one extra pixel is
	 * added on each axis.
	 */
	public void setClipRect( Graphics g, int x, int y, int w, int h ) {
		if( x < 0 ) { w += x; x = 0; }
		if( y < 0 ) { h += y; y = 0; }
		// Pioo.clipPadding selects the wider clip; this method is the only place it is applied.
		if( Pioo.clipPadding == 1) g.setClip(x, y, w+1, h+1);
		else g.setClip(x, y, w, h);
	}
	
	int fadeAlpha = 0;
	
	int stripeDrawWidth = 0;
	int stripeWidth = 0;
	
	int waveOffset = 0; // animation offset for background effect
	int waveSize = 90; // size of the background checkerboard squares
	boolean waveDir = true; // whether the squares shrink or grow
	
	final int maxFps = 30;
	/**
	 * 1000 / 30 truncates to 33 ms per frame, which is closer to 30.3 frames per second.
	 */
	final int frameMillis = ( 1000 / maxFps );
	long sleepMillis = frameMillis;
	long frameStart = System.currentTimeMillis();
	long frameElapsed = 0;
	
	int scrollSpeedSlow, scrollSpeedFast;
	
	int scrollMin = -10;
	int scrollMax = 10;
	
	int shadowX = 13;
	int shadowY = 14;
	int eyeOffset = 28;
	
	int logoWidth = 60;
	int logoHeight = 59;
	int hoverWidth = 60;
	int hoverHeight = 21;
	int menuWidth = 60;
	int menuHeight = 24;
	
	int waveMin = 16;
	int waveMax = 96;
	
	boolean running = true;
	private Pioo game = null;
	final int startMode = 0;           // boot up screen
	final int stripeCount = 8;         // background loading stripes in intro page
	
	int menuOffsetX = 0;
	int menuOffsetMin = -64;
	int menuOffsetMax = 64;
	boolean menuOffsetDir = false;  // horizontal shift direction
	
	int menuItemsMinY = -100;  // where we advance to before resetting
	int menuItemsStartY = 100; // vertical position the list restarts from
	int menuItemsX = 0;         // leftmost position for menu text
	int menuLineHeight = 12;   // vertical distance between menu items. Determined by font size
	int menuTextWidth = 100;   // width of the widest menu item in pixels. Determined by font size.
	Vector menuItems = new Vector();   // our menu text for the default menu
	
	String menuLine = null;   // temp holding place for strings
	ScoreTable menuData = null;   // data for menu items
	long lastBlinkTime = 0; // ts for blinking title prompt
	boolean stripeFlip = true;   // which stripes to draw for mode 1
	int pendingInput = 0;
	int logoBob = 0; // horizontal swing of the title and its eyes
	boolean bobDir = false; // direction of logoBob
	int bobAmount = 0; // vertical offset of the eyes
	int highlightOffsetX = 0; // source offset into the title image
	int highlightOffsetY = 0; // source offset into the title image
	int menuItemsY = 0;            // vertical position for menu text at top of scrolling screen
	boolean blinkOn = false; // timer flag for indicating blink mode
	
	// Eye size animation variables:
	final int speedBase = 2;
	/**
	 * Placeholder values; setCanvas and updateTitle overwrite arcSize with the resolution's scroll
	 * speeds.
	 */
	int arcSize = speedBase * 4;
	int arcRadius = arcSize / 2;
	
	private Image titleImage = null; // "PIOO" main title image for menus.
	long startTime = System.currentTimeMillis(); // start time on the boot screen, for triggering menu
	int cheatCount = 0; 
	int cheatThreshold = 7;
	
	//***************************************************
	// GameView and creators
	//***************************************************
	public void setCanvas( FullCn c ) {
		this.canvas = c;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		
		if (Pioo.graphicsSize==0) { // low-res
			logoWidth=30;
			logoHeight=30;
			hoverWidth=30;
			hoverHeight=10;
			menuWidth=30;
			menuHeight=12;
			scrollSpeedSlow = 4;
			scrollSpeedFast = 5;
			scrollMin = -40;
			scrollMax = 40;
			shadowX = 6;
			shadowY = 7;
			eyeOffset=14;
		}
		else { // hi-res
			logoWidth = 60;
			logoHeight = 59;
			hoverWidth = 60;
			hoverHeight = 21;
			menuWidth = 60;
			menuHeight = 24;
			scrollSpeedSlow = 6;
			scrollSpeedFast = 7;
			scrollMin = -80;
			scrollMax = 80;
			shadowX = 13;
			shadowY = 14;
			eyeOffset = 28;
		}
		// Eye size starts at the slow speed value and grows to the fast one near the centre of the
		// swing.
		arcSize = scrollSpeedSlow;
	}
	public void setListener( GameView v ) {
	}
	public void startThread() {
		System.out.println( "new splash thread..." );
		running = true;
		thread = new Thread(this);
		thread.start();
	}
	public void setGame( Object g ) {
		game = (Pioo)g;
	}
	/**
	 * Releases the references and stops the loop. Clearing game means playTone must not be called
	 * after this.
	 */
	public void stop() {
		game = null;
		notifyHostState( 0 );
		notifyHostStart();
		menuItems.removeAllElements();
		logoImage = null;
		publisherImage = null;
		titleImage = null;
		running = false;
	}
	
	//***************************************************
	// Screen Update Functions
	//***************************************************
	public void run() {
		while( running ) {
			frameStart = System.currentTimeMillis();
			
			// Flips every frame, so the status text drawn in paintTitle blinks at half the frame
			// rate.
			blinkFlip = blinkFlip ? false : true;
			
			switch( mode ) {
				case 0:
					updateIntro();
					break;
				case 1:
					updateTitle();
					break;
				case 2:
					updateMenu();
					break;
			}
			requestRepaint();
			
			frameElapsed = System.currentTimeMillis() - frameStart;
			// A frame that ran over budget still sleeps 5 ms, so the loop always yields to other
			// threads.
			sleepMillis = frameMillis - frameElapsed;

			try {
				if( sleepMillis > 0 ) Thread.sleep( sleepMillis );
				else Thread.sleep( 5 );
			} catch( Exception e ) { }
		}
	}
	
	public void updateIntro() {

		// startTime is set in resetState, so each screen gets its own 3-second window. After
		// skipSplash switches to mode 1, this check no longer runs.
		if( System.currentTimeMillis() - startTime >= 3000 ) {
			System.out.println( "Exit splash linku! timeout" );
			skipSplash();
		}
		
		if( fadeAlpha < 100 ) fadeAlpha += 5;
		
	}
	
	public void updateMenu() {
		
		// Horizontal scroll animation:
		if( menuOffsetX >= menuOffsetMax ) menuOffsetDir = !menuOffsetDir;
		else if( menuOffsetX <= menuOffsetMin ) menuOffsetDir = !menuOffsetDir;
		if( menuOffsetDir ) menuOffsetX--;
		else menuOffsetX++;
		
		// Vertical scroll:
		if( menuItemsY >= menuItemsMinY	) menuItemsY -= 2;
		else menuItemsY = menuItemsStartY;
		
	}
	
	public void updateTitle() {
		// Once 3 seconds pass, this runs on every frame. It swaps the status text for the prompt
		// and drops the publisher image so paintTitle draws the prompt instead.
		if( System.currentTimeMillis() - startTime >= 3000 ) {
			statusText = Pioo.getText( "PRESS_FIRE" );
			publisherImage = null;
			layoutStatusText(); // still need to position the text
			titleReady = true;
		}
		
		if( System.currentTimeMillis() - lastBlinkTime > 1000 ) {
			blinkOn = !blinkOn;
			lastBlinkTime = System.currentTimeMillis();
		}
		
		if( game != null ) {
			// The offsets scale with delayFrames, so the logo and the menu image slide into place
			// as delayFrames counts down to 0. For example, delayFrames 32 shifts the logo right
			// by 64 px.
			logoX = (screenWidth - logoWidth )/2 + (delayFrames*2);
			// Uses screenWidth rather than screenHeight on purpose, so the layout is computed as
			// if the screen were square.
			logoY = (screenWidth - logoHeight + menuHeight )/2 - (delayFrames*2) - 24 - 5;
			menuX = (screenWidth - menuWidth)/2 - (delayFrames*2);
			// Leaves logoBob values of -1, 0 and 1 out, so the starting value 1 set in resetState
			// does not nudge the menu.
			if (logoBob>1||logoBob<-1) {
				menuX+=logoBob;
			}
			menuY = logoY + logoHeight - (delayFrames*4) + 8;
		}
		
		if( delayFrames != 0 ) delayFrames--;
		
		if( waveOffset < waveSize ) waveOffset++;
		else waveOffset = 0;
		
		// The intro sound and the swing animation start only after the slide-in has finished, and
		// the sound is started only once for each reset.
		if( delayFrames == 0 ) {
			
			if( introStarted == false ) {
				introStarted = true;
				notifyHostStart();
				loadSound( "/snd/intro" );
				playTone( 0, 0 );
			}
			
			if( waveSize >= waveMax ) waveDir = !waveDir;
			else if( waveSize <= waveMin ) waveDir = !waveDir;
			if( waveDir ) waveSize--;
			else waveSize++;
			
			if (blinkOn) {
				if (bobAmount < scrollMax) {
					bobAmount += 8;
				}
				// Reverses direction at either bound. Steps of 8 can overshoot scrollMax or
				// scrollMin by up to 7 before the turn.
				if( logoBob >= scrollMax ) bobDir = !bobDir;
				else if( logoBob <= scrollMin ) bobDir = !bobDir;
				if( bobDir ) logoBob -= 8;
				else logoBob += 8;
			} else {
				if (bobAmount > 0) { // still moving up/down
					bobAmount -= 8;
				}
			}
			
			// Eyes get larger while the title swing is near the centre.
			if ( Math.abs( logoBob ) < scrollSpeedSlow ) arcSize = scrollSpeedFast;
			else arcSize = scrollSpeedSlow;
			arcRadius = arcSize / 2;
		}
		
		if( fadeAlpha < 100 ) fadeAlpha += 5;
		
	}
	
	public void requestRepaint() {
		if( canvas != null ) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
	
	//***************************************************
	// Input Handling Helpers
	//***************************************************
	public void setHidden( boolean h ) { }  
	
	public void resetState() {
		
		titleReady = false;
		
		logoImage = null;
		publisherImage = null;
		titleImage = null;
		// Restarts the 3-second timeout used by updateIntro and updateTitle for the new mode.
		startTime = System.currentTimeMillis(); // start timeout for next screen
		introStarted = false;
		
		// Post-increment compares the old count: with a threshold of 7 the eighth call enables
		// cheat mode. The nested call runs with the count already back at 0, so it does not
		// recurse again, and it redoes the reset for the same mode.
		if( cheatCount++ >= cheatThreshold ) {
			Pioo.cheatMode = 1;
			cheatCount = 0;
			resetState();
		}
		
		if( Pioo.cheatMode == 0 )
			statusText = Pioo.defaultStatus;
		else
			statusText = "-= Cheat mode ON =-";
		
		// Every reset clears the counter, so the cheat key path in onKeyPressed has to build up
		// its count again after each screen change.
		cheatCount = 0;
		
		fadeAlpha = 0;
		
		try {
			switch( mode ) {
				case 0: {
					if( logoImage == null ) logoImage = Image.createImage("/img/linkufull.png");
					stripeWidth = screenWidth / stripeCount;
					
					int tmpOffsetY = 0;
					if (Pioo.graphicsSize == 0) {
						tmpOffsetY = 8;
					}
					
					if (logoImage!=null) {
						logoX = (screenWidth - logoImage.getWidth()) / 2;
						logoY = (screenHeight - logoImage.getHeight()) / 2 - tmpOffsetY;
					}
					System.out.println("X is :" +logoX);
					
					// A missing publisher image is allowed here. paintIntro then draws the status
					// text instead.
					try {
						if( publisherImage == null ) publisherImage = Image.createImage("/img/publisher.png");
					} catch( Exception e ) { /* just skip if missing */ }
					
					if (publisherImage!=null) {
						publisherX = (screenWidth - publisherImage.getWidth()) / 2;
						publisherY = screenHeight - publisherImage.getHeight();
					}
					break;
				}
				case 1: {
					menuScroll = 0;
					menuIndex = 0;
					waveOffset = 0;
					waveDir = true;
					// Slide-in length depends on the screen. For example, a 128-pixel-high screen
					// gives 32 frames.
					delayFrames = screenHeight/4;
					logoBob = 1;
					bobDir = false;
					if (titleImage == null) titleImage = Image.createImage("/img/titlepioo.png");
					try {
						if( publisherImage == null ) publisherImage = Image.createImage("/img/publisher.png");
					} catch( Exception e ) { /* just skip if missing */ }
					blinkOn = false;
					// A future timestamp keeps the difference in updateTitle negative, so the
					// first blink comes about 6 seconds after the reset.
					lastBlinkTime = System.currentTimeMillis() + 5000; // don't blink title for 5 seconds
					
					if (publisherImage!=null) {
						publisherX = (screenWidth - publisherImage.getWidth()) / 2;
						publisherY = screenHeight - publisherImage.getHeight();
					}
					break;
				}
				case 2: {
					if (titleImage == null) titleImage = Image.createImage("/img/titlepioo.png");
					menuScroll = 0;
					menuIndex = 0;
					menuOffsetX = 0;
					menuOffsetMax = screenWidth / 4;
					menuOffsetMin = -menuOffsetMax;
					menuLineHeight = font.getHeight() + 4;
					// The start position sits below the screen, leaving room for one line plus the
					// title image that is drawn above the list.
					menuItemsStartY = screenHeight + menuLineHeight + menuHeight;
					// The list scrolls 2 px per frame until about 11 lines have passed above the
					// top, then restarts below the bottom edge.
					menuItemsMinY = -( menuLineHeight * 11 );
					menuItemsY = menuItemsStartY;
					buildMenuItems();
					
					break;
				}
			}
		} catch( IOException e ) { }
		
		layoutStatusText();
		
		dismissedMode = -1000;
	}
	
	// determine the position of the next status text in the current screen
	public void layoutStatusText() {
		hintX = (screenWidth - font.stringWidth(statusText)) / 2;
		hintY = screenHeight - ( font.getHeight() + 3 );
	}
	
	public void setMenuData( ScoreTable d ) {
		menuData = d;
		// Rebuilding runs the full reset for the current mode. Only mode 2 actually calls
		// buildMenuItems.
		resetState(); // menu data may need to shift menuItemsX
	}
	
	public void buildMenuItems() {
		if( menuData == null ) return;
		menuItems.removeAllElements();
		int strWidth = 0;
		menuTextWidth = 0; // reset for re-entry
		// Assumes scores and names are at least as long as levels.
		for( int i=0; i!=menuData.levels.length; i++ ) {
			menuLine = zeroPad(2, i+1) + ". " + zeroPad(5, menuData.scores[i]) + " ["+zeroPad(2,menuData.levels[i])+"] " + menuData.names[i];
			menuItems.addElement( menuLine );
			strWidth = font.stringWidth( menuLine );
			if( strWidth > menuTextWidth ) menuTextWidth = strWidth;
		}
		// Centres on the widest line; the result goes negative if a line is wider than the screen.
		menuItemsX = (screenWidth - menuTextWidth) / 2;
	}
	
	/**
	 * Left-pads with zeros to minLength digits, so zeroPad(5, 42) gives "00042". Longer numbers
	 * are returned unchanged. Negative numbers count the minus sign toward the length.
	 */
	public String zeroPad( int minLength, int number ) {
		String s = "" + number;
		String z = "";
		int i=0;
		while( i++ < minLength - s.length() ) z += "0";
		return z + s;
	}
	
	public void onKeyPressed( int keyCode ) {
		switch( keyCode ) {
		case 104:
		case 105:
		case 106:
			skipSplash(); // dismiss the current screen
			break;
			
		case 207:
			// Each press of key 207 bumps the counter, and resetState bumps it once more, so about
			// seven presses after the last reset reach the threshold there.
			if( cheatCount++ >= cheatThreshold ) resetState(); // able to unlock on both boot and title screens
			break;
			
		default:
			break;
		}
	}
	
	public void onKeyReleased( int keyCode ) {
	}
	
	public void onKeyRepeated( int keyCode ) {
	}
	
	public void onPointerPressed( int x, int y ) {
		skipSplash(); 
	}
	
	public void onPointerReleased( int x, int y ) { }
	
	//***************************************************
	// Painting Functions
	//***************************************************
	public void render( Graphics g ) {
		switch( mode ) {
			case 0: paintIntro( g ); break;
			case 1: paintTitle( g ); break;
			case 2: paintMenu( g ); break;
			default: paintIntro( g );
		}
		setClipRect( g, 0, 0, screenWidth, screenHeight ); // restore full clipping
	}
	
	public void paintMenu(Graphics g) {
		setClipRect( g, 0, 0, screenWidth, screenHeight ); // cancel menu-list clipping
		
		// Background
		g.setColor( 40, 40, 150 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		if( menuItems.size() > 0 ) {
			setClipRect( g, 0, 0, screenWidth, screenHeight );
			g.setColor( 255, 255, 255 );
			g.setFont( font );
			int eachY = 0;
			for( int i=0; i!=menuItems.size(); i++ ) {
				
				eachY = menuItemsY + (menuLineHeight*i);
				// Skips lines that are entirely above or below the screen.
				if( eachY > -menuLineHeight && eachY < screenHeight ) { // (if at least partially onscreen)
				
					menuLine = (String)menuItems.elementAt(i);
					     if( Pioo.textBaselineFix == 1 ) g.drawString( menuLine , menuItemsX + menuOffsetX, eachY + font.getHeight(), 0 );
					else g.drawString( menuLine, menuItemsX + menuOffsetX, eachY, 0 );
					
				}
			}
			
			menuX = menuItemsX + menuOffsetX;
			// The title image rides 16 px above the first list line and scrolls along with it.
			menuY = menuItemsY - menuHeight - 16;
			
			highlightOffsetX = 0;
			highlightOffsetY = 0;
			
			if( Pioo.transparency == 0 ) {
				g.setColor( 255, 255, 255 );
				g.fillRect( menuX - highlightOffsetX - 2, menuY - highlightOffsetY - 2, menuWidth + 4, menuHeight + 4 );
			}
			
			setClipRect( g, menuX, menuY, menuWidth, menuHeight );
			g.drawImage(titleImage, menuX - highlightOffsetX, menuY - highlightOffsetY, 0);
			
		} // screen is only populated if there are menu items
		
	}
	
	public void paintIntro(Graphics g) {
		g.setColor( 255, 255, 255 );
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
		if( logoImage != null ) {
			// The logo starts 100 px low and rises 5 px per frame as fadeAlpha reaches 100.
			g.drawImage( logoImage, logoX, logoY + (100-fadeAlpha), 0 );
		}
		if( publisherImage != null )
			g.drawImage( publisherImage, publisherX, publisherY + (100-fadeAlpha), 0 );
		else paintStatusText( g, true );
		
		if( fadeAlpha < 100 ) {
			g.setColor( 0, 0, 64 );
			for( int i=0; i<stripeCount; i++ ) {
				// Stripe width shrinks as fadeAlpha rises. For example, at fadeAlpha 60 each
				// stripe shows 40% of stripeWidth.
				stripeDrawWidth = stripeWidth * (100-fadeAlpha) / 100;
				g.fillRect( i * stripeWidth, 0, stripeDrawWidth, screenHeight );
			}
		}
		
	}
	
	public void paintStatusText( Graphics g, boolean force ) {
		// The && binds tighter than ||, so force always draws. Otherwise drawing needs hi-res and
		// a positive hintY.
		if( Pioo.graphicsSize > 0 && hintY > 0 || force ) {
		
		setClipRect( g, 0, 0, screenWidth, screenHeight );
		g.setFont( font );
		if( mode == 0 ) g.setColor( 180, 180, 180 );
		else g.setColor( 255, 255, 255 );
			if (Pioo.displayMode==Pioo.monoDisplayMode) {
				g.setColor(0,0,0);
			}
			if( Pioo.textBaselineFix == 1 ) g.drawString( statusText , hintX, hintY + font.getHeight(), 0 );
			else g.drawString( statusText , hintX, hintY, 0 );
		}
	}
	
	public void notifyHostStart() {
		if (Pioo.soundSupport==1) ((GameView)canvas).playTone(0, -100000);
	}
	public void loadSound(String sound) {
		if (Pioo.soundSupport==1) ((GameView)canvas).loadSound(sound);
	}
	public void playTone(int sound, int duration) {
		// game must be set here, because this reads game.soundOn.
		if (Pioo.soundSupport==1&&game.soundOn) ((GameView)canvas).playTone(sound, duration);
	}
	public void notifyHostState(int code) {
		if (Pioo.soundSupport==1) ((GameView)canvas).playTone(code, -100001);
	}
	
	public void paintTitle( Graphics g ) {
		
		setClipRect( g, 0, 0, screenWidth, screenHeight );
			if (Pioo.displayMode==Pioo.monoDisplayMode) {
				g.setColor( 255, 255, 255 );
			} else {
				g.setColor( 140, 140, 250 );
			}
		// background
		g.fillRect( 0, 0, screenWidth, screenHeight );
		
			if (Pioo.displayMode==Pioo.monoDisplayMode) {
				g.setColor( 0, 0, 0 );
			} else {
				g.setColor( 80, 80, 140 );
			}
		stripeFlip = false;
		// One extra column and row cover the part exposed when the grid shifts up and left by
		// waveOffset.
		int end = ((screenWidth + waveOffset) / waveSize) + 1;
		int endRow = ((screenHeight + waveOffset) / waveSize) + 1;
		for( int j=0; j!=endRow; j++ ) {
			stripeFlip = !stripeFlip;
			
			// Odd rows start at column 1, which gives the checkerboard.
			for( int i= (stripeFlip) ? 0 : 1; i<end; i+=2 ) {
				g.fillRect( -waveOffset + i*waveSize, -waveOffset + j*waveSize, waveSize, waveSize);
			}
		}
		
		if( titleImage != null ) {
			// blank the title region
			highlightOffsetX = 0;
			// The title frame sits menuHeight pixels down in titleImage, and the clip shows only
			// that region.
			highlightOffsetY = menuHeight;
			
			if( Pioo.transparency == 0 ) {
				g.setColor( 255, 255, 255 );
				g.fillRect( logoX - 2, logoY - 2, logoWidth + 4, logoHeight+4 );
			}
			
			// The whole title, eyes and menu image are drawn only once the slide-in brings logoX
			// above 8.
			if( logoX > 8 ) {
				setClipRect( g, logoX, logoY, logoWidth, logoHeight );
				g.drawImage(titleImage, logoX - highlightOffsetX, logoY - highlightOffsetY, 0);
				
				// alternate title frame while blinking
				if( blinkOn ) {
					setClipRect( g, logoX, logoY, hoverWidth, hoverHeight );
					highlightOffsetX = 0;
					// The blink frame sits below the title frame in the same image.
					highlightOffsetY = menuHeight + logoHeight;
					g.drawImage(titleImage, logoX - highlightOffsetX, logoY - highlightOffsetY, 0);
				}
				
				// Draw the eyes
				setClipRect( g, 0, 0, screenWidth, screenHeight );
				g.setColor( 0, 0, 16 );
				// The swing and the bob are scaled down by 8 so the eyes move a few pixels inside
				// the logo.
				g.fillArc( logoX + shadowX + (logoBob / 8) - arcRadius, logoY + shadowY - arcRadius + (bobAmount / 8), arcSize, arcSize, 0, 360 );
				g.fillArc( logoX + shadowX + (logoBob / 8) - arcRadius + (eyeOffset), logoY + shadowY - arcRadius + (bobAmount / 8), arcSize, arcSize, 0, 360 );
				
				if( publisherImage != null )
					g.drawImage( publisherImage, publisherX, publisherY + (100-fadeAlpha), 0 );
				else if( !titleReady || blinkFlip ) paintStatusText( g, false );
				
				highlightOffsetX = 0;
				highlightOffsetY = 0;
				
				if( Pioo.transparency == 0 ) {
					g.setColor( 255, 255, 255 );
					g.fillRect( menuX - highlightOffsetX - 2, menuY - highlightOffsetY - 2, menuWidth + 4, menuHeight + 4 );
				}
				
				setClipRect( g, menuX, menuY, menuWidth, menuHeight );
				g.drawImage(titleImage, menuX - highlightOffsetX, menuY - highlightOffsetY, 0);
				
			} // position is past the left margin
		} // titleImage is loaded
	}
}
