package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/*
 * Uses logo image located in email/icons/op_logo.png
 */
public final class SplashCanvas extends GameCanvas implements Runnable {
    public static Thread thread;
    public static boolean stopRequested = false;
    public static Object lock = new Object();
    public static boolean timeoutEnabled = true;
    private Display display;
    // Start timestamp for the splash timeout
    private static long startTime = System.currentTimeMillis();

    private static Image logo;
    private static Image animSheet;
    private static Image[] frames;
    private static Image buffer;

    // Colour table; only its length is read
    private static final int[] colors = { 0xf9139b, 0xf9139b, 0xf9139b,
	    0xf9139b, 0xf9139b };
    // Delay table; only its length is read
    private static int[] delays = { 100, 200, 200, 200, 100 };

    private static int duration;
    private static int frameCount = 6;
    private static int frameIndex = 0;
    private static short frameX = 0;

    public SplashCanvas(Display display) {
	super(true);
        setFullScreenMode(true);
	this.display = display;
	setup();
    }

    /**
     * run synchronizes on lock on every pass, so call this only after the loop has ended.
     */
    public static void releaseImages() {
	lock = null;
	logo = null;
	animSheet = null;
	buffer = null;
	frames = null;
    }

    private static void setup() {

	// The run loop uses its own fixed 3000 ms timeout, not this value.
	duration = 250;
	// the result is discarded
	Math.min(SplashCanvas.delays.length, colors.length);
    }

    public final void run() {
	// Only the thread stored in thread animates; any other caller returns at once.
	if (Thread.currentThread() == thread) {

	    boolean done = false;
	    while (!done) {
		synchronized (lock) {
		    try {
			// Wakes every 200 ms to draw the next frame, or earlier on notify.
			lock.wait(200);
		    } catch (InterruptedException ie) {
			done = true;
		    }

		    // Stops on request, or after 3000 ms when timeoutEnabled; an interrupt also ends the
		    // loop.
		    if (stopRequested
			    || (System.currentTimeMillis() - startTime) >= 3000
				    && timeoutEnabled) {
			done = true;
		    }

		    // Publishes the end, so code polling stopRequested sees it.
		    if (done)
			stopRequested = true;
		}

		repaintFrame();
	    }

	}
    }

    public final void showScreen() {
	display.setCurrent(this);
	repaintFrame();
    }

    /**
     * Keys are ignored while the splash shows.
     */
    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    public static void start(Display display, MIDlet midlet) {

	new MailController(display, midlet, true);
    }

    /**
     * Get the configured splash duration value
     * 
     * @return the duration value
     */
    public static int getDuration() {
	return duration;
    }

    /**
     * Draw the current frame if we are visible
     */
    private void repaintFrame() {
	// While hidden nothing is drawn and the start time is not reset.
	if (!isShown()) {
	    return;
	}

	// reset start timestamp (if necessary)
	paint(getGraphics());
	// startTime is set when the class loads, so the 3000 ms timeout in run counts from then; this
	// resets it only when not positive.
	if (startTime <= 0)
	    startTime = System.currentTimeMillis();
	flushGraphics();
    }

    public final void paint(Graphics g) {
	drawFrame(g);
    }

    /**
     * Draw the logo, a separator line and the current animation frame
     * 
     * @param g
     *            the Graphics of the canvas
     */
    private void drawFrame(Graphics g) {
	if (logo == null || SplashCanvas.frames == null || animSheet == null) {

	    try {
		// Load logo from email/icons/op_logo.png
		logo = Image.createImage(getClass().getResourceAsStream("/email/icons/op_logo.png"));
		SplashCanvas.frames = null;
		try {
		    // Load animation frames from email/icons/anim.png
		    animSheet = Image.createImage(getClass().getResourceAsStream("/email/icons/anim.png"));
		} catch (IOException ioException) {
		}
	    } catch (IOException ioException) {
	    }

	    // The sheet holds frameCount frames side by side, e.g. a 360-pixel sheet gives six
	    // 60-pixel frames.
	    int frameWidth = animSheet.getWidth() / SplashCanvas.frameCount;
	    int frameHeight = animSheet.getHeight();
	    
	    // Allocate frames array
	    SplashCanvas.frames = new Image[SplashCanvas.frameCount];
	    for (int i = 0; i < SplashCanvas.frameCount; i++) {
		// Extract each frame from the sheet
		SplashCanvas.frames[i] = javax.microedition.lcdui.Image.createImage(animSheet, i * frameWidth, 0, frameWidth, frameHeight, javax.microedition.lcdui.game.Sprite.TRANS_NONE);
	    }
	}
	// A new full-screen buffer is built on every paint.
	int scrWidth = getWidth();
	int scrHeight = getHeight();
	// Create off-screen buffer for drawing
	buffer = Image.createImage(scrWidth, scrHeight);
	// Anchor 20 is TOP | LEFT.
	Graphics bufferGraphics;
	(bufferGraphics = buffer.getGraphics()).drawImage(logo, 0, 0, 20);
	int y = 0 + logo.getHeight();
	bufferGraphics.setColor(0x989a9d);
	bufferGraphics.fillRect(0, y, scrWidth, 2);
	// The frame sits 47 pixels below the logo, 45 below the 2-pixel separator.
	int animY = y + 47;
	// Subtraction binds before the shift, so this centres: (240 - 60) >> 1 = 90. frameIndex wraps
	// from 5 back to 0.
	frameX = (short) (scrWidth - SplashCanvas.frames[frameIndex].getWidth() >> 1);
	// Draw current animation frame
	bufferGraphics.drawImage(SplashCanvas.frames[frameIndex], frameX, animY, Graphics.TOP | Graphics.LEFT);
	// Draw the buffer
	g.drawImage(buffer, 0, 0, 20);
	// Advance to next frame
	frameIndex = (frameIndex + 1) % frameCount;

    }
}
