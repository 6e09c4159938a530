/*
 * Hosts the game on one canvas, driven by a loop thread that ticks about every 20 ms. The
 * constructor builds the view, sound player and navigator and records the instance. The first
 * startApp loads resources and the save, builds the hall of fame and starts the loop; later calls
 * only resume. Each tick, render, key and command goes to the splash, to the navigator's menus or
 * listener, or to the game hooks, chosen by the splash flag and by navigator.screen, where 0 means
 * the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base of the game class: one full-screen GameView, one loop thread running the splash,
 * the menus of the navigator or the game, and the hooks the game class overrides.
 */
public abstract class GameMIDlet extends MIDlet implements GameScreen, Runnable {

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set by the constructor, so instance() is null before construction and returns the last
	 * instance built.
	 */
	private static GameMIDlet current;

	// 0 draws dialogs on the game's own background
	public int displayMode = 0;
	public GameView display;
	public SoundPlayer view;
	public Navigator navigator;
	public HallOfFameScreen scoreBoard;

	private Thread loop;
	private boolean running;
	private boolean splash = true;
	private boolean paused;
	private int elapsed;

	public GameMIDlet() {
		current = this;
		display = new GameView();
		display.game = this;
		// The screen size is read once, from the canvas, at construction.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		view = new SoundPlayer();
		navigator = new Navigator(this);
	}

	public static GameMIDlet instance() {
		return current;
	}

	protected void startApp() {
		// loop stays non-null once set, so setup runs only on the first call.
		if (loop != null) {
			dispatchShow();
			return;
		}
		display.setActive(true);
		DialogBox.init(new int[] { 0xffffff, 0x015287, 0xffffff, 0, 0x015287, 0x999999, 0xf7f700, 0x012f81, 0xffffff });
		// Resources and the save are loaded before the hall of fame is built and before the loop
		// starts, so the first tick finds them.
		loadResources();
		loadSave();
		scoreBoard = new HallOfFameScreen();
		scoreBoard.init(this, navigator, display);
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public void pauseApp() {
		view.stopAll();
		paused = true;
		display.setActive(false);
	}

	protected void destroyApp(boolean unconditional) {
		// The loop ends after its current iteration; the thread is not joined.
		running = false;
		view.stopAll();
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// dt is wall-clock time since the previous tick, about 20 ms plus the work done.
			onTick((int) (now - last));
			last = now;
			// the menus repaint when their background asks for it
			if (splash || navigator.screen == 0 || Platform.repaintRequested) {
				Platform.repaintRequested = false;
				refreshProgress();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the splash while tickStage holds it, then the navigator's menus over the
	 * scrolling background, or the game.
	 */
	public void onTick(int dt) {
		// Total milliseconds since the loop began; an int holds about 24.8 days of them.
		elapsed += dt;
		if (splash) {
			// The splash ends once, when tickStage returns false: its resources are released, the
			// scroller starts and the main menu opens.
			if (!tickStage(dt, elapsed)) {
				splash = false;
				releaseResources();
				startScroll();
				navigator.showScreen(1);
			}
		} else if (navigator.screen != 0) {
			updateScroller(dt, elapsed);
			navigator.tick();
		} else {
			updateGame(dt, elapsed);
			refreshCommands();
			updateSound();
		}
	}

	public final void render(Graphics g) {
		if (splash) {
			paintSplash(g);
			TextLayout.paintFooter(g);
		} else if (navigator.screen != 0) {
			paintBackground(g);
			// the background covers the whole screen, so the dialog is drawn in full each time
			Renderer.dirty = true;
			if (navigator.listener != null) {
				navigator.listener.drawScreen(g, false);
			} else {
				DialogBox.paint(g);
			}
		} else {
			paint(g, false);
		}
	}

	public final void refreshProgress() {
		// serviceRepaints waits for the paint to finish, so render runs in step with the loop
		// thread.
		display.repaint();
		display.serviceRepaints();
	}

	public final void dispatchCommand(Command c) {
		if (splash) {
			return;
		}
		if (navigator.screen == 0) {
			commandAction(c);
		} else if (navigator.listener != null) {
			navigator.listener.handleCommand(c);
		} else {
			navigator.routeCommand(c);
		}
	}

	public final void dispatchKeyPressed(int keyCode) {
		int action = display.getGameAction(keyCode);
		// During the splash, presses go to the game's own keyPressed.
		if (splash || navigator.screen == 0) {
			keyPressed(keyCode, action);
		} else if (navigator.listener != null) {
			navigator.listener.handleKeyInput(keyCode, action);
		} else {
			navigator.routeKey(keyCode, action);
		}
	}

	public final void dispatchKeyRepeated(int keyCode) {
		// Repeats are ignored in the splash and in the game.
		if (!splash && navigator.screen != 0) {
			dispatchKeyPressed(keyCode);
		}
	}

	public final void dispatchKeyReleased(int keyCode) {
		int action = display.getGameAction(keyCode);
		if (splash) {
			return;
		}
		if (navigator.screen == 0) {
			keyReleased(keyCode, action);
		} else if (navigator.listener != null) {
			// In a plain menu, releases are dropped.
			navigator.listener.handleKeyRelease(keyCode, action);
		}
	}

	/**
	 * Back from an interruption: the game opens its pause menu.
	 */
	public final void dispatchShow() {
		// Only a startApp that follows pauseApp gets past here.
		if (!paused) {
			return;
		}
		paused = false;
		display.setActive(true);
		// Only a game in progress gets onShow; the splash and menus carry on as they were.
		if (!splash && navigator.screen == 0) {
			onShow();
		}
	}

	protected abstract void startScroll();

	protected abstract void onShow();

	protected abstract void loadSave();

	protected abstract void saveData();

	protected abstract void loadResources();

	protected abstract void releaseResources();

	protected abstract boolean tickStage(int dt, int elapsed);

	protected abstract void paintSplash(Graphics g);

	protected abstract void updateSound();

	protected abstract void updateScroller(int dt, int elapsed);

	protected abstract void paintBackground(Graphics g);

	public abstract int[][] getKeyPairs();

	public abstract String formatNumber(int level, int column, int value);
}
