/*
 * Runs the game as one state machine on top of GameMIDlet: setState always passes through loading
 * state 1, where updateGame calls enterState once per tick for substeps 0 to 5 (or until a case
 * jumps substep to 6) before state takes nextState. Each tick, updateGame reads the keys that
 * keyPressed latched, advances the World board or pages through text, and paint draws the current
 * state. Progress (level, unlock flag, star and flag bits, per-level records) is written to and
 * read from the "gamedata" store in one fixed order. Images live in a shared 1024-slot hashed
 * cache that loadAsset fills lazily, rebuilding sprite frames into PNG bytes. layoutMessage and
 * drawTextPanel share the box geometry and page arrays to show scrolling text with inline
 * pictures.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpongeBob extends GameMIDlet implements GameScreen {

	/**
	 * The single key pair handed out by getKeyPairs.
	 */
	static final int[][] sparseLevelKeys = {
		{ 4, 5 }
	};

	/**
	 * Splash phase: -1 means no splash is running, then 0, 1 and 2. While it is not -1, keyPressed
	 * only sets advanceRequested.
	 */
	private int stage = -1;
	/**
	 * Value of elapsed (milliseconds) after which the current splash phase moves on by itself.
	 */
	private int stageDeadline = -1;
	private boolean advanceRequested;
	private boolean upPressed;
	private boolean downPressed;
	private boolean firePressed;
	private boolean redrawNeeded;
	private Font smallFont;

	/**
	 * Screen request for refreshCommands: 1 and 2 clear every soft key and call
	 * navigator.showScreen with that number, 0 does nothing; it is reset to 0 after each refresh.
	 */
	private int pendingScreen = 0;
	private Command cmdOk;
	private Command cmdPlay;
	private Command cmdNext;
	private Command cmdInfo;
	private Command cmdHelp;
	private Command cmdExit;
	private Image splashLogo;

	/**
	 * True while platform setting 3 is 0; updateSound keeps it and the view's enabled state in
	 * step.
	 */
	private boolean soundOn = true;
	/**
	 * Picks which of the two speaker images layoutMessage measures and drawTextPanel draws.
	 */
	private boolean speakerFlag = false;
	/**
	 * Text id of the last level title or rating message, shown again by state 26 when play
	 * resumes.
	 */
	private int lastTextId;
	// world and variant of each level
	static final int[][] levelTable = {
		{ 1, 0 },
		{ 1, 1 },
		{ 2, 0 },
		{ 3, 0 },
		{ 4, 0 },
		{ 5, 0 },
		{ 6, 0 },
		{ 4, 1 },
		{ 2, 1 },
		{ 3, 1 },
		{ 7, 0 },
		{ 5, 1 },
		{ 8, 0 },
		{ 9, 0 },
		{ 7, 1 },
		{ 6, 1 },
		{ 8, 1 },
		{ 9, 1 }
	};

	/**
	 * Indexed by level (0 to 17); passed to buildSaveState in finishLevel and checked in state 17
	 * to decide between finishing the level and going back to play.
	 */
	public boolean[] levelDone =
	{
		true, true, true, true, true,
		true, true, true, true, true,
		true, true, true, true, true,
		true, true, true 
	};
	/**
	 * One saved record per level row, null until finishLevel stores results[2]. State 25 reads
	 * entries 9 and 11 of a record as world and mode for a replay.
	 */
	private int[][] levelData = new int[18][];
	/**
	 * Index into levelTable of the furthest level reached, kept between 0 and 17 by finishLevel
	 * and the key handler.
	 */
	private static int level = 0;
	/**
	 * Set once level 17 is completed; from then on every world and list entry counts as reached.
	 */
	private boolean unlocked = false;

	// --- Game states ---
	private int state = 0;
	/**
	 * State that loading state 1 hands over to once substep reaches 6.
	 */
	private int nextState;
	/**
	 * Loading step counter: updateGame calls enterState with 0 to 5, one per tick; setting it to 6
	 * inside enterState ends loading on the next tick.
	 */
	private int substep;
	/**
	 * Set when the map is entered and still true during gameplay, where each board step is checked
	 * for a goal result; cleared when state 17 starts.
	 */
	private boolean waitingInput = false;

	/**
	 * Milliseconds gathered since the last board update; the board is stepped only once this
	 * passes 40.
	 */
	private int stepTime;
	/**
	 * Countdown in milliseconds between frame changes in state 17.
	 */
	private int animTimer;
	/**
	 * Animation frame used by drawPiece; each frame's images sit at a key offset of frame * 1111.
	 */
	private int frame = 1;
	/**
	 * Next frame number for state 17, alternating 5 and 6.
	 */
	private int animStep = 5;
	/**
	 * Time since the background creature last got state 1; it fires after 500 ms the first time,
	 * then every 5000 ms.
	 */
	private int scrollerTimer;

	private boolean firstLoop = true;

	/**
	 * Milliseconds since the background creature was last respawned; a new one needs at least
	 * 10000.
	 */
	private int idleTimer;

	/**
	 * Current World; null between levels, after leaveState or state 12 drop it.
	 */
	private World board;

	/**
	 * Number of the world picked on the map (0 to 9); state 10 also sets it from the current
	 * level's row.
	 */
	private static int currentWorld;

	/**
	 * Asset cache of 1024 slots addressed by hashSlot, holding Images and int[] draw offsets.
	 * Setting it to null drops every asset; loadAsset rebuilds it on demand. imgKeys holds the key
	 * owning each slot.
	 */
	static Object[] cache;
	static int[] imgKeys;

	/**
	 * Triangle wave from 0 to 1023 and back over 2048 ms of elapsed time, used to bob arrows and
	 * animate flags.
	 */
	private int swayPhase;
	static Font menuFont = Font.getFont(Font.FACE_MONOSPACE,
		      Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/**
	 * Also the first text line shown by drawTextPanel, reset to 0 by layoutMessage and moved a
	 * page at a time by advanceText.
	 */
	private int selected; // selected menu item index
	private String[] labels; // menu item label strings
	/**
	 * Loading bar percentage; updateGame sets it to substep * 20, so steps 0 to 5 give 0 to 100.
	 */
	public static int progress;

	static SpongeBob instance;

	/**
	 * State left by the last setState that did not start from loading; enterState and leaveState
	 * use it to tell where a transition came from.
	 */
	private int prevState;

	/**
	 * Output of board.buildSaveState: [0][0] is the score, [0][1] equal to 1 completes the level,
	 * [0][2] holds star bits, [1][10] is the preview height, and [2] is copied into levelData.
	 */
	int[][] results;
	/**
	 * Wrapped lines of each text part split out by layoutMessage; a part with no text stays null.
	 */
	private String[][] pageLines;
	/**
	 * Total line slots of the laid-out text, pictures included, as counted by the last
	 * drawTextPanel; advanceText compares page positions against it.
	 */
	private int visibleCount;
	private int tipX;
	private int tipY;
	/**
	 * Box geometry written by layoutMessage and read by drawTextPanel and advanceText; textW and
	 * textH are the inner text area.
	 */
	private int cornerRadius;

	private int boxW;
	private int boxH;
	private int textW;
	private int textH;
	private int boxCenterX;
	private int boxCenterY;

	/**
	 * Per-part picture code: 1 to 99 is one piece, 100 a page break, 101 to 105 fixed pictures,
	 * above 200 a pair of pieces whose first piece is kept in pageParams.
	 */
	private int[] pageCodes;
	private int[] pageParams;

	/**
	 * Bit currentWorld is set when the current level row has variant 1, so any nonzero value
	 * selects the second variant of a world.
	 */
	private static int unlockMask;
	/**
	 * Progress bits: 1 after the first result screen, 2 once a goal is reached in play, 4 after a
	 * variant level is won in mode 1, 8 once text 159 has been shown.
	 */
	private int flags;
	/**
	 * Millisecond clock that drives the starfield and splash timing; several methods write it.
	 */
	private int totalTime;
	/**
	 * Play mode 0 to 3 chosen in state 11 and passed to board.setLevelAndMode; modes 0 and 1 add a
	 * win or lose line to the result text.
	 */
	private int mode;
	/**
	 * Bit set of earned stars merged from results[0][2]; bit 17 + world selects mode 3, and
	 * countStars counts the bits.
	 */
	private int stars;
	/**
	 * Count of sprite frame images built by loadAsset.
	 */
	static int loadedImages;
	/**
	 * Creature drawn over the background by paintBackground and moved by updateScroller.
	 */
	private Creature scroller;
	/**
	 * Creature kinds cycled by scrollIndex 0..4.
	 */
	private int[] scrollKinds = { 0, 2, 6, 8, 12 };
	int scrollIndex = 0;
	/**
	 * Score table position from submitScore; 6 stands for no place and suppresses text 157.
	 */
	private int rank;
	/**
	 * Loading bar image, kept after its first load so a cache reset does not lose it.
	 */
	private Image bgImage;
	/**
	 * Tells drawScrollingText to restart its scroll position; set whenever the menu selection
	 * changes.
	 */
	private boolean scrollReset;
	/**
	 * Marquee position in pixels and milliseconds not yet turned into movement; updateGame adds
	 * each dt to scrollVel.
	 */
	private int scrollX;
	private int scrollVel;

	/**
	 * Set by the OK command so the next updateSound sends the sound command again.
	 */
	private boolean exitPending = false;
	private boolean sleepPending = false;
	/**
	 * When set, loadSave forces level to 17 after reading the save.
	 */
	public static boolean cheatMode = false;
	public static boolean cheatUnlocked = false;
	public static boolean bonusEnabled = false;
	public static boolean showMemory = false;

	/**
	 * Key codes that keyPressed must receive in this order, outside gameplay and loading, to set
	 * cheatActive.
	 */
	private static final int[] cheatCode = {
		0x0039, 0x0032, 0x0037, 0x0034, 0x0037, 0x0032, 0x0034
	};
	/**
	 * How many codes of the sequence have matched so far.
	 */
	private static int cheatIndex = 0;
	/**
	 * While set, saveData writes nothing, no score is submitted, paint outlines the screen and the
	 * pound key raises level on the map.
	 */
	public static boolean cheatActive = false;

	/**
	 * Together with showMemory, turns on the memory readout drawn by paint and paintLoading.
	 */
	private boolean debugOverlay = false;
	/**
	 * Makes the next buildCommands on the map or in the default case skip its soft keys, then
	 * clears itself.
	 */
	private boolean firstMenu = false;
	/**
	 * Set by a new game in onStart so the next onShow does not request screen 2.
	 */
	private boolean skipNext = false;

	/**
	 * Last list entry that started a replay; restored when state 25 is entered from state 20.
	 */
	private int lastSelected = 0;

	// --- Language properties ---
	static final String[] langCodes =
	{
	  "en", "fr", "de", "it", "es", "pt", "el"
	};
	/**
	 * Two asset ids per language, rows in the order of langCodes; column 0 is read by
	 * langValue(0), column 1 by langValue(1).
	 */
	static final int[][] langKeys =
	{
	  { -2147483643, -2147483636 },
	  { -2147483642, -2147483635 },
	  { -2147483641, -2147483634 },
	  { -2147483640, -2147483633 },
	  { -2147483639, -2147483632 },
	  { -2147483638, -2147483631 },
	  { -2147483637, -2147483630 }
	};
	/**
	 * Language code picked from DataTable.getLanguages by setting 2, resolved on the first
	 * langValue call.
	 */
	private static String language = null;
	private static String[] langNames = null;
	/**
	 * Set by enterState; once loading has ended, updateGame clears it and calls showPrompt,
	 * because sendCommand plays nothing while state is 1.
	 */
	static boolean pendingFlag = false;

	/**
	 * Lowest index readInput lets selected go down to; reset to 0 whenever a menu is built.
	 */
	static int firstVisible;

	/**
	 * Publishes this object as instance for the static helpers, seeds World.random from the clock
	 * and loads the image used on the OK soft key.
	 */
	public SpongeBob() {
		getAppProperty("H3GGAMEURL");
		debugOverlay = false;
		firstMenu = false;
		skipNext = false;
		lastSelected = 0;
		instance = this;
		World.random = new Random(System.currentTimeMillis());
		splashLogo = DataTable.loadImage( -2147483645);
	}

	/**
	 * Builds the first background creature from kind scrollKinds[scrollIndex], placed one pixel
	 * inside width + width / 8 (197 for a 176 pixel screen) and at the bottom, moving left at its
	 * own speed.
	 */
	protected final void startScroll() {
		scroller = new Creature(
				scrollKinds[scrollIndex],
				0,
				0,
				-(screenHeight >> 4),
				screenWidth + (screenWidth >> 3),
				screenHeight + (screenHeight >> 1),
				screenWidth * 3,
				screenHeight);
			scroller.setX(screenWidth + (screenWidth >> 3) - 1);
			scroller.setY((screenHeight >> 1) + (screenHeight >> 1));
			scroller.velX = -scroller.speed;
			scroller.velY = 0;
			loadAsset( -2147483619);
	}

	/**
	 * Unless a new game just asked to skip it, requests screen 2 at the next refreshCommands; also
	 * silences the view and drops latched keys.
	 */
	protected final void onShow()
	{
		if (!this.skipNext) {
			this.pendingScreen = 2;
		}
		this.skipNext = false;
		view.stopAll();
		clearKeys();
	}

	/**
	 * Reads fields in the same order saveData writes them: level, unlocked, stars, flags, then
	 * level + 1 records of a length followed by that many ints.
	 */
	protected final void loadSave()
	{
	    try {
	      DataInputStream in = Platform.openInput("gamedata");
	      level = in.readInt();
	      this.unlocked = in.readBoolean();
	      this.stars = in.readInt();
	      this.flags = in.readInt();

	      // Records are read for rows 0 to level, so level must be read first and must be below
	      // 18.
	      for (int i = 0; i < level + 1; i++) {
	        int b = in.readInt();
	        this.levelData[i] = new int[b];
	        for (int i2 = 0; i2 < b; i2++) {
	          this.levelData[i][i2] = in.readInt();
	        }
	      }
	    } catch (Exception e) {
	    } finally {
	      // Closing in finally runs whether or not the read failed part way; any exception simply
	      // keeps what was read.
	      Platform.closeStreams();
	    }

	    // level + 1 + stars is above 1 only when level or stars adds a positive amount; a fresh
	    // save (level 0, stars 0) gives 1 and takes the else branch.
	    if (level + 1 + this.stars > 1) {
	      Platform.setOption(8, 0);
	      Platform.setOption(9, 0);
	      Platform.setOption(10, 1);
	    } else {
	      Platform.setOption(8, 1);
	      Platform.setOption(9, 1);
	      Platform.setOption(10, 0);
	    }
	    if (cheatMode) level = 17;
	  }

	/**
	 * Skipped entirely while cheatActive. Rows with no record are left out of the stream.
	 */
	protected final void saveData()
	{
	    if (!cheatActive)
	      try {
	        DataOutputStream out = Platform.openOutput("gamedata");
	        out.writeInt(level);
	        out.writeBoolean(this.unlocked);
	        out.writeInt(this.stars);
	        out.writeInt(this.flags);
	        for (int i = 0; i < level + 1; i++) {
	          if (this.levelData[i] == null)
	            continue;
	          out.writeInt(this.levelData[i].length);
	          for (int i2 = 0; i2 < this.levelData[i].length; i2++) {
	            out.writeInt(this.levelData[i][i2]);
	          }
	        }
	        Platform.closeStreams();
	      } catch (Exception e) {
	      }
	  }

	  /**
	   * Resolves the language on first use, then scans langCodes for it and returns column id of
	   * the matching langKeys row, e.g. "fr" with id 1 gives the second entry of the second row.
	   * Returns -1 when id is not 0 or 1 or the language is not listed.
	   */
	  public static final int langValue(int id)
	  {
	    int i = -1;
	    if (langNames == null) {
	      langNames = DataTable.getLanguages();
	      language = langNames[Platform.getSetting( 2)];
	    }

	    for (int a = 0; a < langCodes.length; a++)
	      if (language.equals(langCodes[a]))
	        switch (id) {
	        case 0:
	          i = langKeys[a][0];
	          break;
	        case 1:
	          i = langKeys[a][1];
	          break;
	        default:
	          i = -1;
	        }

	    return i;
	  }

	  /**
	   * Preloads the splash logo and the language image that paintSplash shows in stage 2, and
	   * keeps the small font for splash text.
	   */
	  protected final void loadResources()
	  {
	    loadAsset( -2147483644);
	    loadAsset(langValue(0));
	    this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	  }

	  /**
	   * Clears the language title and logo slots, then drops the whole cache; cache must still
	   * exist when this runs.
	   */
	  protected final void releaseResources()
	  {
	    cache[hashSlot(langValue(1))] = null;
	    cache[hashSlot( -2147483644)] = null;
	    cache = null;
	  }

	  /**
	   * Advances the splash one tick and returns false when it has finished. The phase tests run
	   * one after another, so a phase that ends can fall into the next within the same call.
	   * Example: started at elapsed 1000, stage 0 lasts until 3000 or a key; past that, stage 1
	   * sets the footer and becomes stage 2 at once with a deadline of elapsed + 5000, which ends
	   * the splash.
	   */
	  protected final boolean tickStage(int dt, int elapsed)
	  {
	    boolean loop = true;

	    if (this.stage == -1) {
	      this.stageDeadline = (elapsed + 2000);
	      this.stage = 0;
	      this.redrawNeeded = true;
	    }

	    if (this.stage == 0) {
	      if ((this.stageDeadline < elapsed) || (this.advanceRequested)) {
	        this.stageDeadline = (elapsed + 4000);
	        int y = screenHeight - 15;
	        TextLayout.setFooter(DataTable.getText(186), y, screenWidth - 10, this.smallFont);
	        this.stage = 1;
	        this.advanceRequested = false;
	      }
	      this.redrawNeeded = true;
	    }

	    if (this.stage == 1) {
	      this.stage = 2;
	      this.stageDeadline = (elapsed + 5000);
	      // Sound command is sent only when setting 3 is 0, which is the same test updateSound
	      // uses for sound on.
	      if (Platform.getSetting( 3) == 0)
	        sendCommand( -2147483538, -1);
	    }

	    if (this.stage == 2) {
	      // totalTime is reset to 0 when the splash ends so later screens start their clock fresh.
	      this.totalTime += dt;
	      if ((this.stageDeadline < elapsed) || (this.advanceRequested)) {
	        this.stage = -1;
	        loop = false;
	        this.advanceRequested = false;
	        this.totalTime = 0;
	      }
	    }
	    return loop;
	  }

	  /**
	   * Draws only when tickStage has asked for a redraw, then clears the request, so each phase
	   * is painted once rather than every frame.
	   */
	  protected final void paintSplash(Graphics g)
	  {
	    if (this.redrawNeeded) {
	      if (this.stage == 0) {
	        g.setClip(0, 0, screenWidth, screenHeight);
	        g.setColor(16777215);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        g.drawImage((Image)loadAsset( -2147483644), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	      }
	      else if (this.stage == 2) {
	        g.setColor(6402742);
	        g.fillRect(0, 0, screenWidth, screenHeight);
	        g.setClip(0, 0, screenWidth, screenHeight);
	        // Prefers the language image from column 0, then column 1, and falls back to wrapped
	        // text 0 when the language has neither.
	        if (langValue(0) != -1) {
	          g.drawImage((Image)loadAsset(langValue(0)), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	        }
	        else if (langValue(1) != -1)
	          g.drawImage((Image)loadAsset(langValue(1)), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	        else {
	          g.setFont(this.smallFont);
	          String[] lines = DialogBox.wrapLines(DataTable.getText( 0), screenWidth, this.smallFont);
	          for (int a = 0; a < lines.length; a++) {
	            int x = (screenWidth - this.smallFont.stringWidth(lines[a])) / 2;
	            int y = (screenHeight - this.smallFont.getHeight() * lines.length) / 2 + a * this.smallFont.getHeight();
	            g.setColor(3369837);
	            // Four copies offset by one pixel in each direction form an outline before the
	            // main color is drawn on top.
	            g.drawString(lines[a], x + 1, y, 0);
	            g.drawString(lines[a], x - 1, y, 0);
	            g.drawString(lines[a], x, y + 1, 0);
	            g.drawString(lines[a], x, y - 1, 0);
	            g.setColor(16711422);
	            g.drawString(lines[a], x, y, 0);
	          }
	        }
	      }

	      this.redrawNeeded = false;
	    }
	  }

	  /**
	   * Also calls refreshProgress on the single instance so the new value is shown at once.
	   */
	  public static final void setProgress(int i)
	  {
	    progress = i;
	    instance.refreshProgress();
	  }

	  /**
	   * One game tick. It sleeps 25 ms first, and a polled key code of 15 requests screen 1 and
	   * skips the rest of the tick.
	   */
	  public final void updateGame(int dt, int elapsed)
	  {
	    try
	    {
	      Thread.sleep(25L);
	    }
	    catch (InterruptedException ie)
	    {
	      ie.printStackTrace();
	    }

	    if (Platform.pollKey() == 15) {
	      this.pendingScreen = 1;
	      return;
	    }

	    this.scrollVel += dt;
	    this.totalTime = elapsed;
	    // Example: elapsed 1500 gives 1500 & 2047 = 1500, folded to 2047 - 1500 = 547, so the
	    // phase rises and falls between 0 and 1023.
	    this.swayPhase = (elapsed & 0x7FF);

	    if (this.swayPhase > 1023) {
	      this.swayPhase = (2047 - this.swayPhase);
	    }
	    switch (this.state) {
	    case 0:
	      setState(10);
	      break;
	    // Loading: each tick runs one enterState step and shows substep * 20 percent. If a step
	    // jumps substep to 6, the increment makes it 7 and progress 120, which paint does not
	    // draw, and the next tick switches state.
	    case 1:
	      view.stopAll();
	      if (this.substep < 6) {
	        buildCommands();
	        enterState();
	        progress = (this.substep++ * 20);
	      }
	      else
	      {
	        this.state = this.nextState;
	        buildCommands();
	      }
	      break;

	    case 2:
	      // level select map
	      currentWorld = readInput();

	      // A world opens only if some level up to the current one lies in it; world 0 opens once
	      // level is above 0, but only leads to state 14 after flag 1 is set.
	      if ((isWorldReached(this.selected)) || (level != 0 && currentWorld == 0))
	        switch (currentWorld) {
	        case -1:
	          break;
	        case 0:
	          if ((this.flags & 1) != 0)
	            setState(14);
	          break;
	        default:
	          setState(11);
	        }
	      break;

	    // Fixed step: dt is summed until it passes 40 ms, then the board moves by the sum, capped
	    // at 125 so a long pause does not make one huge step. Example: ticks of 30 ms give 30,
	    // then 60, which updates the board by 60 and starts over.
	    case 3:
	      // gameplay
	        this.stepTime += dt;
	        if (this.stepTime > 40)
	        {
	          if (this.stepTime > 125)
	            this.stepTime = 125;
	          if (!this.board.gameOver)
	          {
	            this.board.update(this.stepTime);
	            // After each step the board is asked for its result: completion with a zero flags
	            // entry leads to state 17 and flag 2, no completion with a zero entry resets the
	            // goal and leads to the rating text in state 24.
	            if (this.waitingInput) {
	              this.results = this.board.buildSaveState(false);
	              if ((this.results[0][1] == 1) && (this.results[0][World.flagsIndex] == 0)) {
	                this.flags |= 2;
	                setState(17);
	                this.waitingInput = false;
	              }
	              else if ((this.results[0][1] == 0) && (this.results[0][World.flagsIndex] == 0)) {
	                this.board.resetGoalReached();
	                setState(24);
	              }
	            }
	          }
	          else {
	            finishLevel();
	          }
	          this.stepTime = 0;
	        }
	        break;

	    case 5:
	      if(this.firePressed) setState( 7);
	      break;

	    // Choices on this menu: 1 goes to state 9, 0 to state 10, 3 to state 14; -1 or others
	    // wait.
	    case 7:
	      switch (readInput()) {
	      case 1:
	        setState(9);
	        break;
	      case 0:
	        setState(10);
	        break;
	      case 3:
	        setState(14);
	      }

	      break;
	    // Text states move on once advanceText reports that the last page has been passed.
	    case 9:
	      if (advanceText())
	        setState(10);
	      break;
	    case 10:
	      if (advanceText())
	        setState(2);
	      break;
	    case 11:
	        // Level intro pieces are drawn with frame 1.
	        this.frame = 1;
	        if (advanceText())
	          setState(3);
	        break;

	    // After the result text, drops the board and cache, since the level is over, before the
	    // star merge in state 13.
	    case 12:
	      // pop-up after a completed level
	      if (advanceText()) {
	        setProgress(5);
	        cache = null;
	        this.board = null;
	        setState(13);
	      }
	      break;
	    case 13:
	      if (advanceText())
	        setState(7);
	      break;
	    case 14:
	      if (advanceText())
	        setState(16);
	      break;
	    // List entries up to level - 1 can be replayed, or all of them once unlocked; the choice
	    // goes to state 25.
	    case 16:
	      switch (readInput()) {
	      case -1:
	        break;
	      default:
	          if ((this.unlocked) || (this.selected <= level - 1))
	          setState(25);
	      }

	      break;

	    // Switches the piece frame between 5 and 6 every 200 ms while the goal message is up.
	    case 17:
	        this.animTimer -= dt;
	        if (this.animTimer < 0) {
	          this.frame = (0 + this.animStep);
	          this.animStep += 1;
	          if (this.animStep > 6)
	            this.animStep = 5;
	          this.animTimer = 200; 
	        }

	        if (advanceText()) {
	          // Every entry of levelDone is true, so leaving this message ends the level through
	          // finishLevel.
	          if (levelDone[level]) {
	            finishLevel();
	          } 
	          else {
	            setState(3);
	          }
	          break;
	        }
	        break;

	    case 18:
	          advanceText();
	       break;
	    // Both states show one message over the board and return to play, drawing pieces with
	    // frame 1.
	    case 24:
	    case 26:
	      this.frame = 1;

	      if (advanceText())
	        setState(3);
	      break;
	    case 25:
	      if (this.firePressed) {
	      }
	      break;
	    }
	    // Deferred prompt from enterState: played once the machine has left loading, when
	    // sendCommand no longer ignores it.
	    if ((pendingFlag) && (this.state != 1)) {
	      pendingFlag = false;
	      showPrompt();
	    }
	  }

	  /**
	   * Stores the outcome of the level just played. Completion raises level by one up to 17, and
	   * completing at 17 sets unlocked instead. The record goes to the row that was just finished:
	   * finishing row 4 moves level to 5 and writes slot 4; finishing row 17 keeps level at 17
	   * and, being unlocked, writes slot 17. The copy is made element by element so later results
	   * do not share the array. State 12 then shows the result and saves.
	   */
	  private void finishLevel()
	  {
	    this.results = this.board.buildSaveState(this.levelDone[level]);
	    if (this.results[0][1] == 1) {
	      if (level < 17)
	        level += 1;
	      else {
	        this.unlocked = true;
	      }
	    }
	    if (this.results[2] != null) {
	      int slot = 0;
	      if (this.unlocked)
	        slot = level;
	      else {
	        slot = level - 1;
	      }
	      this.levelData[slot] = new int[this.results[2].length];
	      for (int a = 0; a < this.results[2].length; a++) {
	        this.levelData[slot][a] = this.results[2][a];
	      }
	    }
	    setState(12);
	  }

	  /**
	   * Sound is on exactly when setting 3 is 0. The sound command is resent when sound has just
	   * been switched on or the OK command asked for it.
	   */
	  protected final void updateSound()
	  {
	    boolean oldSound = this.soundOn;

	    this.soundOn = (Platform.getSetting(3) == 0);

	    this.view.setEnabled(this.soundOn);

	    if (((!oldSound) && (this.soundOn)) || (this.exitPending)) {
	      this.exitPending = false;
	      sendCommand( -2147483538, -1);
	    }
	  }

	  /**
	   * Polled key code 9 starts a new game: progress is reset, saved at once, and screen 1 is
	   * requested. Any other value resumes; when platform flag 9 is 1, a game in play goes to
	   * state 26 to show its last message again after a 500 ms pause, otherwise the world message
	   * state 10 is entered.
	   */
	  public final void onStart() {
	    this.pendingScreen = 0;
	      switch (Platform.pollKey()) {
	      case 9:
	        this.skipNext = true;
	        this.firstMenu = true;
	        buildCommands();

	        // Reset all flags and player progress for a fresh game (new game)
	        level = 0;
	        this.unlocked = false;
	        this.stars = 0;
	        this.flags = 0;
	        unlockMask = 0;
	        Platform.setOption(8, 1);
	        Platform.setOption(9, 1);
	        Platform.setOption(10, 0);
	        Platform.setFlag(9, 0);
	        Platform.setFlag(9, 0);
	        this.state = 0;
	        saveData();
	        this.pendingScreen = 1;
	        return;
	      default:
	        this.skipNext = false;
	        if (Platform.getFlag(9) == 1)
	        {
	          try {
	            Thread.sleep(500L);
	          } catch (Exception e) {
	          }
			  if (this.state == 3) setState(26);
	          showPrompt();
	          buildCommands();
	        } else {
	          setState(10);
	        }
	        Platform.setOption(8, 0);
	        Platform.setOption(9, 0);
	        Platform.setOption(10, 1);
	      }
		return;
	  }

	  /**
	   * Acts on the request set by onShow, commandAction or updateGame, removing every soft key
	   * and clearing latched keys before another screen is shown.
	   */
	  public final void refreshCommands()
	  {
	    switch (this.pendingScreen) {
	    case 1:
	      this.display.removeSoftKey(this.cmdPlay);
	      this.display.removeSoftKey(this.cmdNext);
	      this.display.removeSoftKey(this.cmdHelp);
	      this.display.removeSoftKey(this.cmdExit);
	      this.display.removeSoftKey(this.cmdInfo);
	      this.display.removeSoftKey(this.cmdOk);
	      clearKeys();
	      this.navigator.showScreen(1);
	      break;
	    case 2:
	      this.display.removeSoftKey(this.cmdPlay);
	      this.display.removeSoftKey(this.cmdNext);
	      this.display.removeSoftKey(this.cmdHelp);
	      this.display.removeSoftKey(this.cmdExit);
	      this.display.removeSoftKey(this.cmdInfo);
	      this.display.removeSoftKey(this.cmdOk);
	      clearKeys();
	      this.navigator.showScreen(2);
	    }

	    this.pendingScreen = 0;
	  }

	  /**
	   * Counts the set bits of stars, then turns n bits into (n - 3) / 2 for n above 2 and 0
	   * otherwise. Example: 7 bits give 2, 4 bits give 0.
	   */
	  private int countStars()
	  {
	    int result = 0;

	    for (int a = 0; a < 32; a++) {
	      if ((this.stars & 1 << a) != 0) {
	        result++;
	      }
	    }

	    if (result > 2)
	      result = (result - 3) / 2;
	    else
	      result = 0;
	    return result;
	  }

	  /**
	   * Sums levelTargets - 1 over getLevelIndex() entries plus goalsMet - 1. The result is added
	   * to text id 132 and needs board to be set.
	   */
	  private int computeProgress()
	  {
	    int result = 0;

	      // getLevelIndex is the levelTable row of the current level, so this sums over the rows
	      // before it. Example: row 2, targets {3, 2} and goalsMet 2 give 2 + 1 + 1 = 4, so state
	      // 24 shows text 136.
	      int length = getLevelIndex();

	      for (int a = 0; a < length; a++) {
	        result += this.board.levelTargets[a] - 1;
	      }

	      result += this.board.goalsMet - 1;

	    return result;
	  }

	  /**
	   * The current level's index, from the world and from whether unlockMask is zero.
	   * World 3 gives 3, or 9 with a mask, and world 0 gives -1.
	   */
	  public static final int getLevelIndex()
	  {
	    // Each case yields one plus the levelTable row holding this world with variant 0 (mask
	    // zero) or 1 (mask set); subtracting 1 makes it the row itself, e.g. world 4 with a mask
	    // gives row 7, which is {4, 1}. Worlds outside 1 to 9 keep 0 and give -1.
	    int result = 0;

	    switch (currentWorld) {
	    case 1:
	      switch (unlockMask) {
	      case 0:
	        result = 1;
	        break;

	      default:
	        result = 2;
	      }
	      break;

	    case 2:
	      switch (unlockMask) {
	      case 0:
	        result = 3;
	        break;
	      default:
	        result = 9;
	      }
	      break;

	    case 3:
	      switch (unlockMask) {
	      case 0:
	        result = 4;
	        break;
	      default:
	        result = 10;
	      }
	      break;

	    case 4:
	      switch (unlockMask) {
	      case 0:
	        result = 5;
	        break;
	      default:
	        result = 8;
	      }
	      break;

	    case 5:
	      switch (unlockMask) {
	      case 0:
	        result = 6;
	        break;
	      default:
	        result = 12;
	      }
	      break;

	    case 6:
	      switch (unlockMask) {
	      case 0:
	        result = 7;
	        break;
	      default:
	        result = 16;
	      }
	      break;

	    case 7:
	      switch (unlockMask) {
	      case 0:
	        result = 11;
	        break;
	      default:
	        result = 15;
	      }
	      break;

	    case 8:
	      switch (unlockMask) {
	      case 0:
	        result = 13;
	        break;
	      default:
	        result = 17;
	      }
	      break;

	    case 9:
	      switch (unlockMask) {
	      case 0:
	        result = 14;
	        break;
	      default:
	        result = 18;
	      }
	      break;
	    }
	    return result - 1;
	  }

	  /**
	   * Draws the screen for the current state; loading draws its bar only while progress is
	   * between 1 and 100. The memory readout runs a garbage collection first so the used figure
	   * is current.
	   */
	  public final void paint(Graphics g, boolean clipped)
	  {
	    switch (this.state) {
	    case 1:
	      if ((progress > 0) && (progress <= 100)) {
	        paintLoading(g);
	      }
	      break;
	    case 2:
	      paintMap(g);
	      break;
	    case 3:
	      this.board.render(g);
	      break;
	    case 9:
	      paintHud(g);
	      break;
	    case 10:
	      paintMap(g);
	      paintHud(g);
	      break;
	    case 11:
	    case 17:
	    case 24:
	    case 26:
	      this.board.render(g);
	      paintHud(g);
	      break;
	    case 12:
	      this.board.render(g);
	      drawTextPanel(g, true);
	      break;
	    case 14:
	      paintMenu(g);
	      paintHud(g);
	      break;
	    case 16:
	      paintMenu(g);
	      break;
	    case 18:
	      paintHud(g);
	      break;
	    case 25:
	      paintMenu(g);

	      // Previews the saved record of the selected list entry, if any.
	      if (this.levelData[this.selected] != null){
	        this.board.drawPreview(this.levelData[this.selected], screenWidth >> 1, screenHeight >> 1, g, true);
	      }
	      break;
	    }

	    if ((showMemory) && (this.debugOverlay) && (this.state != 1)) {
	      System.gc();
	      String s = "u/t: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "/" + Runtime.getRuntime().totalMemory();

	      g.setColor(16777215);

	      g.fillRect(screenWidth - g.getFont().stringWidth(s), screenHeight - g.getFont().getHeight(), g.getFont().stringWidth(s), g.getFont().getHeight());
	      g.setColor(0);
	      g.drawString(s, screenWidth, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
	    }
	    // Outline drawn around the whole screen while cheatActive.
	    if (cheatActive) {
	      g.setClip(0, 0, screenWidth, screenHeight);
	      g.setColor(16711680);
	      g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
	    }

	  }

	  /**
	   * While the splash runs, or for key code -999, any key only asks the splash to move on. In
	   * play keys go straight to the board, during loading they are dropped, and elsewhere up,
	   * down and fire are latched until clearKeys runs.
	   */
	  public final void keyPressed(int keyCode, int gameAction)
	  {
	    if ((this.stage != -1) || (keyCode == -999)) {
	      this.advanceRequested = true;
	      return;
	    }

	    int key = mapKey(keyCode, gameAction);
	    switch (this.state) {
	    case 3:
	      this.board.handleInput(key);
	      break;
	    case 1:
	      break;
	    default:
	      // Once active, pound on the map raises level by one, up to 17.
	      if (cheatActive) {
	        if (this.state == 2)
	          if (key == 8) {
	            level = Math.min(level + 1, 17);
	          }
	      }
	      else if (keyCode == cheatCode[cheatIndex]) {
	        cheatIndex++;
	        if (cheatIndex == cheatCode.length) {
	          cheatActive = true;
	        }
	      } else {
	        cheatIndex = 0;
	      }
	      if (key == 0) {
	        this.upPressed = true;
	      }
	      if (key == 1) {
	        this.downPressed = true;
	      }
	      if (key == 5)
	        this.firePressed = true;
	    }
	  }

	  /**
	   * Releases are mapped the same way and passed to the board only.
	   */
	  public final void keyReleased(int keyCode, int gameAction)
	  {
	    int key = mapKey(keyCode, gameAction);
	    if (this.board != null) this.board.releaseInput(key);
	  }

	  public final int[][] getKeyPairs() {
	    return sparseLevelKeys;
	  }

	  /**
	   * Returns only length written in decimal; denom and maxN do not affect the result.
	   */
	  public final String formatNumber(int denom, int maxN, int length) {
	    StringBuffer sb = new StringBuffer();
	    sb.append("").append(length);
	    return sb.toString();
	  }

	  /**
	   * Also stops the board's movement, so a release is not needed after a state change.
	   */
	  private void clearKeys()
	  {
	    this.upPressed = false;
	    this.downPressed = false;
	    this.firePressed = false;
	    if (this.board != null) this.board.stopMoving();
	  }

	  /**
	   * Checks run in order and the first match wins. gameAction is only used when keyCode
	   * matched none of the digit tests. Unmapped keys give -1.
	   */
	  private int mapKey(int keyCode, int gameAction)
	  {
	    // Codes given: 0 up, 1 down, 2 left, 3 right, 5 fire, 6 to 12 for the remaining keys; 4 is
	    // never produced. Digit keys win over the game action of the same key.
	    int result = -1;
	    if ((keyCode == Canvas.KEY_NUM2) && (keyCode != -999))
	      result = 0;
	    else if ((keyCode == Canvas.KEY_NUM8) && (keyCode != -999))
	      result = 1;
	    else if ((keyCode == Canvas.KEY_NUM4) && (keyCode != -999))
	      result = 2;
	    else if ((keyCode == Canvas.KEY_NUM6) && (keyCode != -999))
	      result = 3;
	    else if (keyCode == Canvas.KEY_NUM5)
	      result = 5;
	    else if (keyCode == Canvas.KEY_NUM0)
	      result = 6;
	    else if (keyCode == Canvas.KEY_STAR)
	      result = 7;
	    else if (keyCode == Canvas.KEY_POUND)
	      result = 8;
	    else if ((gameAction == Canvas.UP) && (keyCode != -999))
	      result = 0;
	    else if ((gameAction == Canvas.DOWN) && (keyCode != -999))
	      result = 1;
	    else if ((gameAction == Canvas.LEFT) && (keyCode != -999))
	      result = 2;
	    else if ((gameAction == Canvas.RIGHT) && (keyCode != -999))
	      result = 3;
	    else if (gameAction == Canvas.FIRE)
	      result = 5;
	    else if (keyCode == Canvas.KEY_NUM1)
	      result = 11;
	    else if (keyCode == Canvas.KEY_NUM3)
	      result = 9;
	    else if (keyCode == Canvas.KEY_NUM7)
	      result = 12;
	    else if (keyCode == Canvas.KEY_NUM9) {
	      result = 10;
	    }
	    return result;
	  }

	  /**
	   * Moves the background creature. After 500 ms the first time and then every 5000 ms it is
	   * given state 1.
	   */
	  protected final void updateScroller(int dt, int elapsed)
	  {
	    int duration = 0;

	    this.totalTime += dt;
	    this.scrollerTimer += dt;
	    this.idleTimer += dt;
	    if (this.firstLoop) {
	      duration = 500;
	    }
	    else {
	      duration = 5000;
	    }
	    if (this.scrollerTimer >= duration)
	    {
	      this.scroller.setState(1);
	      this.scrollerTimer = 0;
	      this.firstLoop = false;
	    }

	    this.scroller.update(dt, 0, 0, screenWidth >> 1, screenHeight >> 1);

	    // After 10 s idle, once its next step leaves its area while it is still right of width / 16,
	    // the next of the five sprites starts again from the right edge.
	    if ((!this.scroller.isInsideArea()) && (this.scroller.getX() > screenWidth >> 4) && (this.idleTimer >= 10000))
	    {
	      // Cycles through the five kinds: 4 wraps to 0.
	      if (this.scrollIndex >= 4)
	        this.scrollIndex = 0;
	      else {
	        this.scrollIndex += 1;
	      }

	      this.scroller = new Creature(this.scrollKinds[this.scrollIndex], 0, 0, -(screenHeight >> 4), screenWidth + (screenWidth >> 3), screenHeight + (screenHeight >> 1), screenWidth * 3, screenHeight);
	      this.scroller.setX(screenWidth + (screenWidth >> 3) - 1);
	      // Picks a height in [height / 4, height); a pick of exactly three quarters is moved to
	      // the bottom edge. Example for 208 pixels: 52 to 207, and 156 becomes 208.
	      int y = randomRange(screenHeight >> 2, (screenHeight >> 1) + (screenHeight >> 1));
	      if (y == (screenHeight >> 1) + (screenHeight >> 2)) y = (screenHeight >> 1) + (screenHeight >> 1);
	      this.scroller.setY(y);
	      this.scroller.velX = -this.scroller.speed;
	      this.scroller.velY = 0;
	      this.idleTimer = 0;
	    }

	    // Requests a repaint every tick, since the creature and starfield always move.
	    Platform.repaintRequested = true;
	  }

	  /**
	   * Draws only once a creature exists. Two image bands are tiled across the top, stepped by
	   * the width of the first band. Star count is 100 * width * height >> 16, e.g. 176 by 208
	   * gives 3660800 >> 16 = 55.
	   */
	  protected final void paintBackground(Graphics g)
	  {
	    if (this.scroller != null) {
	      g.setColor(21947);
	      g.fillRect(0, 0, screenWidth, screenHeight);
	      Image bandA = (Image)loadAsset( -2147483628);
	      Image bandB = (Image)loadAsset( -2147483627);

	      int tileStride = bandA.getWidth();

	      for (int a = 0; a < screenWidth; a += tileStride) {
	        g.drawImage(bandB, a, 0, Graphics.TOP | Graphics.LEFT);
	      }

	      for (int a = 0; a < screenWidth; a += tileStride) {
	        g.drawImage(bandA, a, bandB.getHeight(), Graphics.TOP | Graphics.LEFT);
	      }

	      g.setClip(0, 0, screenWidth, screenHeight);

	      drawStarfield(screenWidth, screenHeight, 0, 0, this.totalTime >> 1, 100 * screenWidth * screenHeight >> 16, g);

	      this.scroller.draw(g, 0, 0, false);
	    }
	  }

	  /**
	   * Every transition goes through loading state 1. prevState is recorded only when leaving a
	   * non-loading state, so a setState made from inside enterState keeps the state the player
	   * really came from. Entering state 12 saves at once.
	   */
	  private void setState(int targetState)
	  {
	    if (this.state != 1) {
	      this.prevState = this.state;
	      this.state = 1;
	    }

	    if (targetState == 16) {
	      this.scrollReset = true;
	    }

	    this.nextState = targetState;
	    this.substep = 0;
	    progress = 0;
	    leaveState();
	    if (targetState == 12)
	      saveData();
	  }

	  /**
	   * Leaving the result screen saves (and falls into the next case); leaving it or the state 14
	   * text drops the board and cache, except on the way to list state 16, which keeps them.
	   */
	  private void leaveState()
	  {
	    switch (this.prevState) {
	    case 12:
	      saveData();
	    case 14:
	      if (this.nextState == 16) return;
	      cache = null;
	      this.board = null;
	      break;
	    }
	  }

	  /**
	   * Creates the six commands once, then removes all of them before adding the set for the
	   * current state. In MIDP, type 2 is BACK and type 4 is OK.
	   */
	  final void buildCommands() {
	    if (this.cmdOk == null) {
	      this.cmdOk = new Command("", 2, 1);
	      this.cmdPlay = new Command(DataTable.getText( 11), 2, 1);
	      this.cmdNext = new Command(DataTable.getText( 8), 4, 1);
	      this.cmdInfo = new Command(DataTable.getText( 13), 4, 1);
	      this.cmdHelp = new Command(DataTable.getText( 14), 2, 1);
	      this.cmdExit = new Command(DataTable.getText( 9), 4, 1);
	    }
	    this.display.removeSoftKey(this.cmdPlay);
	    this.display.removeSoftKey(this.cmdNext);
	    this.display.removeSoftKey(this.cmdHelp);
	    this.display.removeSoftKey(this.cmdExit);
	    this.display.removeSoftKey(this.cmdInfo);
	    this.display.removeSoftKey(this.cmdOk);

	    switch (this.state) {
	    case 1:
	      break;
	    case 2:
	      // On the map the OK command carries the splash logo; when firstMenu is set the keys are
	      // left off once.
	      if (!this.firstMenu){
	        // level select with title image
	        this.display.setSoftKey(this.cmdNext, null);
	        this.display.setSoftKey(this.cmdOk, splashLogo);

	      } else {
	        if (!this.firstMenu) {
	          this.display.setSoftKey(this.cmdOk, splashLogo);
	        }
	        this.firstMenu = false;
	      }
	      break;
	    case 5:
	      this.display.setSoftKey(this.cmdExit, null);
	      break;
	    case 16:
	      if ((this.pendingScreen == 1) || (this.pendingScreen == 2) || (this.pendingScreen == 0)) {
	        this.display.setSoftKey(this.cmdNext, null);
	        this.display.setSoftKey(this.cmdPlay, null);
	      }
	      break;
	    case 18:
	      this.display.setSoftKey(this.cmdInfo, null);
	      this.display.setSoftKey(this.cmdHelp, null);

	      break;
	    case 20:
	      this.display.setSoftKey(this.cmdNext, null);
	      this.display.setSoftKey(this.cmdPlay, null);
	      break;
	    case 21:
	      this.display.setSoftKey(this.cmdExit, null);
	      break;
	    case 22:
	      this.display.setSoftKey(this.cmdExit, null);
	      break;
	    case 23:
	      this.display.setSoftKey(this.cmdExit, null);
	      break;
	    case 25:
	      this.display.setSoftKey(this.cmdPlay, null);
	      break;
	    // Any other state gets only the OK command, unless firstMenu is set outside state 10;
	    // firstMenu is cleared either way.
	    default:
	      if ((!this.firstMenu) || (this.state == 10))
	        this.display.setSoftKey(this.cmdOk, splashLogo);
	      this.firstMenu = false;
	    }
	  }

	  /**
	   * OK asks for screen 2 and a fresh sound command. Next and Exit act as fire in the following
	   * updateGame; Play moves between the list, record and replay states.
	   */
	  public final void commandAction(Command c) {
	    if (c == this.cmdOk) {
	      this.exitPending = true;
	      this.pendingScreen = 2;
	      return;
	    }

	    if ((c == this.cmdNext) || (c == this.cmdExit)) {
	      this.firePressed = true;
	      return;
	    }

	    if (c == this.cmdPlay) {
	      switch (this.state) {
	      case 16:
	        setState(10);
	        break;
	      case 20:
	        setState(25);
	        break;
	      case 21:
	        setState(20);
	        break;
	      case 22:
	        setState(25);
	        break;
	      case 23:
	          setState(16);
	          break;
	      case 25:
	          setState(16);
	          break;
	      }

	      return;
	    }
	    if (c == this.cmdInfo) {
	      // In state 18, Info sets platform flag 9 and moves to state 13; onStart later reads that
	      // flag to resume instead of starting at state 10.
	      if (this.state == 18) {
	        this.pendingScreen = 1;
	        Platform.setFlag(9, 1);
	        Platform.setFlag(9, 1);
	        setState(13);
	        return;
	      }
	      if (this.state == 16) {
	        return;
	      }
	    }
	    else if ((c == this.cmdHelp) && 
	      (this.state == 18))
	      setState(13);
	  }

	  /**
	   * Picks the sound command by the effective state (nextState while loading) and, for play
	   * states, by world: below 4, 4 to 6, or 7 and up. sendCommand drops it while state is 1;
	   * updateGame then calls this again through pendingFlag.
	   */
	  final void showPrompt()
	  {
	    view.stopAll();
	    int cmd = -2147483538;

	    int state2 = this.state;
	    if (state2 == 1) state2 = this.nextState;
	    switch (state2) {
	    case 2:
	    case 10:
	      cmd = -2147483535;
	      break;
	    case 3:
	    case 11:
	    case 12:
	    case 17:
	    case 24:
	    case 26:
	      if (currentWorld < 4) cmd = -2147483536;
	      else if (currentWorld < 7) cmd = -2147483533;
	      else 
	    	cmd = -2147483537;
	      break;
	    case 5:
	    case 7:
	    case 9:
	    case 14:
	    case 16:
	    case 25:
	    	cmd = -2147483534;
	      break;
	    default:
	      break;
	    }

	    sendCommand(cmd, -1);

	  }

	  /**
	   * Runs one loading step for nextState with the current substep; many states finish in one
	   * step by setting substep to 6. It always raises pendingFlag and clears latched keys at the
	   * end.
	   */
	  private void enterState()
	  {
	    pendingFlag = true;
	    switch (this.nextState) {
	    case 2:
	      initLevelMenu();
	      this.substep = 6;
	      this.waitingInput = true;
	      break;
	    case 3:
	      this.scrollReset = true;
	      this.substep = 6;
	      break;
	    case 5:
	      this.substep = 6;
	      break;
	    // State 7 is never kept: it turns straight into a transition to state 10, and prevState is
	    // kept because state is already 1.
	    case 7:
	      setState(10);
	      break;
	    case 9:
	      if (this.substep == 2) {
	        if (countStars() == 12) {
	        }
	      }
	      break;
	    case 10:
	      switch (this.substep) {
	      case 2:
	        cache = null;
	        showPrompt();
	        initLevelMenu();
	        break;
	      // Works out world and variant from the current level. Example: level 7 is {4, 1}, so
	      // currentWorld becomes 4 and unlockMask 1 << 4 = 16. The first matching message is shown
	      // and the map is entered after paging; with none, the map is entered at once.
	      case 3:
	        unlockMask = 0;
	        currentWorld = levelTable[level][0];
	        if (levelTable[level][1] == 1)
	          unlockMask |= 1 << currentWorld;
	        if (((this.flags & 0x1) == 0) && (level < 1)) {
	          showMessage(DataTable.getText(91));
	          break;
	        }
	        if ((unlockMask != 0) && ((this.flags & 0x4) == 0)) {
	          showMessage(DataTable.getText(92));
	          break;
	        }
	        if ((this.flags & 0x8) == 0 && this.unlocked) {
	          showMessage(DataTable.getText(159));
	          this.flags |= 8;
	          break;
	        }
	        if (level == 2) {
	          showMessage(DataTable.getText(93));
	          break;
	        }
	        if (level == 3) {
	          showMessage(DataTable.getText(95));
	          break;
	        }
	        setState(2);
	        break;
	      case 4:
	        loadAsset( -2147483562);
	        loadAsset( -2147483561);
	        break;
	      }
	      break;
	    // Builds a fresh board and chooses the mode: 0 for the current level's world without a
	    // variant, 1 for its variant, 3 if star bit 17 + world is set, else 2. Example: world 3 in
	    // mode 0 shows text 44; modes 2 and 3 show text 98.
	    case 11:
	      switch (this.substep) {
	      case 2:
	        cache = null;
	        this.board = null;
	        showPrompt();
	        this.board = new World();
	        int titleText = 98;
	        if ((levelTable[level][0] == currentWorld) && (unlockMask == 0) && (!this.unlocked)) {
	          this.mode = 0;
	          titleText = 42 + currentWorld - 1;
	        } else if (((unlockMask & 1 << currentWorld) != 0) && (levelTable[level][0] == currentWorld) && (!this.unlocked)) {
	          this.mode = 1;
	          titleText = 63 + currentWorld - 1;
	        }
	        else if ((this.stars & 1 << 17 + currentWorld) != 0) {
	            this.mode = 3;
	        } else {
	          this.mode = 2;
	        }
	        this.board.setLevelAndMode(currentWorld, this.mode);

	        showMessage(DataTable.getText(titleText));
	        this.lastTextId = titleText;
	        // falls through: the first stage is loaded as well
	      case 3:
	      // Each of these substeps loads the board stage with the same number, so stages 2 to 5
	      // are loaded over four ticks.
	      case 4:
	      case 5:
	        this.board.loadStage(this.substep);
	        break;
	      }
	      break;
	    // Builds the result text: an optional win or lose line for modes 0 and 1, then the score,
	    // text 157 when the score placed (rank below 6), then text 99. Without preview data only
	    // text 61 is shown.
	    case 12:
	      this.rank = 6;
	      // rank stays 6 when no score is submitted, and text 157 is added only for a value
	      // below 6.
	      if (!cheatActive)
	        this.rank = this.scoreBoard.submitScore(0, new int[] { this.results[0][0] }, null);
	      StringBuffer message = new StringBuffer();

	      if ((this.results[1] != null)) {
	        boolean star = false;
	        if ((this.mode == 0) || (this.mode == 1)) {
	          star = true;
	          int textId;
	          if (this.results[0][1] == 1) {
	            textId = 51 + currentWorld - 1;
	            if (this.mode == 1) {
	              this.flags |= 4;
	            }
	            this.speakerFlag = true;
	          } else {
	            textId = 62;
	            this.speakerFlag = false;
	          }
	          message.append(DataTable.getText(textId));
	        }

	        message.append(DataTable.formatText(60, new String[] { new StringBuffer().append("").append(this.results[0][0]).toString() }));
	        if (this.rank < 6)
	        {
	          message.append(DataTable.getText(157));
	        }
	        message.append(DataTable.getText(99));
	        if (!star)
	          this.speakerFlag = true;
	      }
	      else {
	        message.append(DataTable.getText(61));
	        this.speakerFlag = false;
	      }
	      layoutMessage(message.toString(), true);
	      this.substep = 6;
	      break;
	    case 13:
	        // Merges the level's star bits and marks that a result screen has been seen.
	        this.stars |= this.results[0][2];
	        this.flags |= 1;
	        setState(10);
	        break;
	    case 14:
	    		if (this.prevState != 16) {

	  	      switch (this.substep) {
	  	      case 1:

	  	        int levelnum = 0;
	  	        // Shows the current level number, or one more once unlocked: level 5 shows 5,
	  	        // unlocked at 17 shows 18. Coming back from the list skips the text.
	  	        if ((level <= 17) && (!this.unlocked)) {
	  	          levelnum = level;
	  	        }
	  	        else {
	  	          levelnum = level + 1;
	  	        }

	  	        showMessage(DataTable.formatText( 96, new String[] { "" + levelnum }));
	  	        break;
	  	      }

	    		} else {
	    	      this.substep = 6;
	    		}
	      break;
	    case 16:
	      System.out.println("6");
	      // One label per level row, texts 72 to 89.
	      this.labels = new String[18];
	      firstVisible = 0;
	      for (int a = 0; a < 18; a++) {
	        this.labels[a] = DataTable.getText(72 + a);
	      }
	      this.substep = 6;
	      break;
	    case 17:
	      int realTimeText = 0;
	      // Goal text per world, 111 onward for the first variant and 120 onward for the second;
	      // e.g. world 2 with a mask gives 121.
	      if (unlockMask == 0) {
	        realTimeText = 111 + (levelTable[level][0] - 1);
	      }
	      else {
	        realTimeText = 120 + (levelTable[level][0] - 1);
	      }
	      showMessage(DataTable.getText(realTimeText));
	      this.substep = 6;
	      break;
	    case 18:
	    	showMessage(DataTable.getText(156));
	      this.substep = 6;
	     break;
	    case 20:
	      this.substep = 6;
	      break;
	    case 24:
	      // Rating text chosen by computeProgress; it needs the board of the current level.
	      int rating = 132 + computeProgress();

	      this.lastTextId = rating;
	      showMessage(DataTable.getText(rating));
	      this.substep = 6;

	      break;
	    // Replays a saved record: a new board is built from record entries 9 and 11, then stages 2
	    // to 5 load as in state 11. Without a record nothing is loaded.
	    case 25:
	      if (this.prevState == 20) {
	        this.selected = this.lastSelected;
	      }
	      if (this.levelData[this.selected] != null) {
	        this.lastSelected = this.selected;
	        cache = null;
	        switch (this.substep) {
	        case 2:
	          this.board = new World();
	          this.board.setLevelAndMode(this.levelData[this.selected][9], this.levelData[this.selected][11]);
	          // falls through: the first stage is loaded as well
	        case 3:
	        case 4:
	        case 5:
	          this.board.loadStage(this.substep);
	          break;
	        }
	      }
	      break;
	    case 26:
	      showMessage(DataTable.getText(this.lastTextId));
	      this.substep = 6;
	      break;
	    }

	    clearKeys();
	  }

	  /**
	   * The bar spans 3/4 of the width, centered; the filled part is progress percent of it.
	   * Example: 176 pixels give a 132 pixel bar starting at 22, and 40 percent fills 52 pixels.
	   */
	  private void paintLoading(Graphics g)
	  {
	    this.display.removeSoftKey(this.cmdPlay);
	    this.display.removeSoftKey(this.cmdNext);
	    this.display.removeSoftKey(this.cmdHelp);
	    this.display.removeSoftKey(this.cmdExit);
	    this.display.removeSoftKey(this.cmdInfo);
	    this.display.removeSoftKey(this.cmdOk);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    g.setColor(2454494);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    int barWidth = screenWidth * 3 >> 2;
	    int left = screenWidth - barWidth >> 1;
	    int width = progress * barWidth / 100;

	    if (this.bgImage == null) this.bgImage = (Image)loadAsset(Integer.MIN_VALUE);

	    Image img = this.bgImage;
		// The image holds three slices of equal width: the left cap, a repeating middle and the
		// right cap.
		int w2 = img.getWidth() / 3;

		int y =  screenHeight >> 1;
		for (int tx = 0; tx < barWidth; tx += w2) {
		  g.setClip(left + tx, 0, w2, screenHeight);
		  g.clipRect(left, 0, barWidth, screenHeight);

		  if (tx == 0) {
			// The first slice shows the left cap; later ones draw the image shifted left by one
			// slice, so only the middle slice appears, and only while it fits inside the filled
			// width.
			g.drawImage(img, left + tx, y, Graphics.VCENTER | Graphics.LEFT);
		  } else if (tx < width - w2) {
			g.clipRect(left, 0, width, screenHeight);
			g.drawImage(img, left + tx - w2, y, Graphics.VCENTER | Graphics.LEFT);
		  }
		}

		// The right cap follows the filled end, but never earlier than just after the left cap.
		int x = Math.max(left + width - w2, left + w2);

		g.setClip(x, 0, w2, screenHeight);
		g.drawImage(img, x - (w2 << 1), y, Graphics.VCENTER | Graphics.LEFT);

		if ((showMemory) && (this.debugOverlay)) {
			    System.gc();
			    String s = "u/t: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "/" + 
			      Runtime.getRuntime().totalMemory();

			    g.setColor(16777215);
			    g.setClip(screenWidth - g.getFont().stringWidth(s), screenHeight - g.getFont().getHeight(), g.getFont().stringWidth(s), g.getFont().getHeight());
			    g.fillRect(screenWidth - g.getFont().stringWidth(s), screenHeight - g.getFont().getHeight(), g.getFont().stringWidth(s), g.getFont().getHeight());
			    g.setColor(0);
			    g.drawString(s, screenWidth - g.getFont().stringWidth(s), screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
	  }

	  /**
	   * Quick distance estimate: the larger absolute part plus half the smaller. Example: (3, 4)
	   * gives 4 + 1 = 5; (10, 10) gives 15 against a true 14.1.
	   */
	  public static final int approxDistance(int ax, int ay)
	  {
	    ax = Math.abs(ax);
	    ay = Math.abs(ay);

	    return Math.max(ax, ay) + (Math.min(ax, ay) >> 1);
	  }

	  /**
	   * Result lies in [min, max - 1], e.g. (52, 208) gives 52 to 207; equal bounds return min.
	   */
	  public static final int randomRange(int min, int max)
	  {
	    if (min == max) return min;
	    return min + Math.abs(World.random.nextInt()) % (max - min);
	  }

	  /**
	   * Tiles the background image over the screen. In state 16 it adds the language title image
	   * if there is one, the wrapped text 106 and the option box below them.
	   */
	  private final void paintMenu(Graphics g)
	  {
	    Image split = (Image)loadAsset( -2147483555);

	    for (int ty = 0; ty < screenHeight; ty += split.getHeight()) {
	      for (int tx = 0; tx < screenWidth; tx += split.getWidth()) {
	    	 g.drawImage(split, tx, ty, Graphics.TOP | Graphics.LEFT);
	      }
	    }

	    if (this.state == 16) {
	    	int optionsY = menuFont.getHeight();
	    	int textY;
	 	  	if (langValue(1) != -1){
	 	  		Image homeTitle = (Image)loadAsset(langValue(1));
	          g.drawImage(homeTitle, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
	          textY = (2 + homeTitle.getHeight() + optionsY);
	 	  	} else textY = (2 + optionsY);

	      g.setFont(menuFont);
	      g.setColor(16776960);

	      String[] data = DialogBox.wrapLines(DataTable.getText( 106), screenWidth, menuFont);

	      for (int a = 0; a < data.length; a++){
	        int x = screenWidth >> 1;
	        // The block is shifted up by half its line count, so it sits around textY.
	        int y = textY - menuFont.getHeight() * (data.length >> 1) + menuFont.getHeight() * a;
	        g.drawString(data[a], x, y, Graphics.TOP | Graphics.HCENTER);
	      }

	      drawOption(screenWidth >> 1, textY + (optionsY << 1) + 4 + 5, g);
	    }
	  }

	  // level select map
	  private final void paintMap(Graphics g)
	  {
	    // Fills with a flat color, draws the map image at the top left and, on the map state only,
	    // a flag at each reached world and a bobbing marker over the selected one.
	    g.setColor(145538);
	    g.fillRect(0, 0, screenWidth, screenHeight);

	    Image map = (Image)loadAsset( -2147483563);
	    int mapStride = map.getWidth();
	    // map locations in percent of the map width
	    int nodes[] = {
	        16, 22,
	        17, 31,
	        37, 24,
	        32, 34,
	        30, 58,
	        45, 50,
	        36, 73,
	        66, 66,
	        87, 51,
	        94, 25
	    };
	    g.drawImage(map, 0, 0, Graphics.TOP | Graphics.LEFT);

	    if (this.state == 2) {
	      for (int a = 0; a < nodes.length; a += 2) {
	        // Both node coordinates are percentages of the map width. Example: width 176 turns
	        // node (45, 50) into (79, 88).
	        int checkX = nodes[a] * mapStride / 100;
	        int checkY = nodes[(a + 1)] * mapStride / 100;
	        int arrowKind = -1;
	        // Node index a >> 1 is the world number. Checks run in order: once unlocked every
	        // world but 0 gets kind 0; the current level's world with variant 0, or a world with a
	        // mask bit, gets the animated kind 1; a reached world or variant gets kind 0; others
	        // get no flag.
	        if ((a != 0) && (this.unlocked))
	          arrowKind = 0;
	        else if ((a >> 1 == levelTable[level][0]) && (levelTable[level][1] == 0))
	          arrowKind = 1;
	        else if ((unlockMask & 1 << (a >> 1)) != 0)
	          arrowKind = 1;
	        else if (isVariantReached(a >> 1))
	          arrowKind = 0;
	        else if (isWorldReached(a >> 1))
	          arrowKind = 0;
	        else {
	          arrowKind = -1;
	        }

	        if (arrowKind != -1) {
	          drawArrow(checkX, checkY, arrowKind, g);
	          g.setClip(0, 0, screenWidth, screenHeight);
	        }

	        if (this.selected == a >> 1) {
	          Image arrow = (Image)loadAsset( -2147483561);
	          int arrowH = arrow.getHeight();
	          // The marker rises by swayPhase * height >> 11, at most half its height.
	          g.drawImage(arrow, checkX - (arrow.getWidth() >> 1), checkY - arrowH - (arrowH >> 1) - (this.swayPhase * arrowH >> 11), Graphics.TOP | Graphics.LEFT);
	        }
	      }
	      drawOption(screenWidth >> 1, screenHeight - menuFont.getHeight() * 2 - 20, g);
	    }
	  }

	  /**
	   * True if any row from 0 to level lies in this world. Example: level 3 covers rows {1,0},
	   * {1,1}, {2,0}, {3,0}, so worlds 1 to 3.
	   */
	  private boolean isWorldReached(int world)
	  {
	    int levelIndex = 0;
	    while (levelIndex <= level) {
	      if (levelTable[(levelIndex++)][0] == world)
	        return true;
	    }
	    return false;
	  }

	  /**
	   * Same scan as isWorldReached, but only rows with variant 1 count.
	   */
	  private boolean isVariantReached(int world)
	  {
	    for (int a = 0; a <= level; a++) {
	      if ((levelTable[a][0] == world) && (levelTable[a][1] == 1))
	        return true;
	    }
	    return false;
	  }

	  /**
	   * Labels are texts 32 to 41 for worlds 0 to 9, and the selection starts at the current
	   * level's world.
	   */
	  private final void initLevelMenu()
	  {
	    this.labels = new String[] { DataTable.getText( 32), DataTable.getText( 33), DataTable.getText( 34), DataTable.getText( 35), DataTable.getText( 36), DataTable.getText( 37), DataTable.getText( 38), DataTable.getText( 39), DataTable.getText( 40), DataTable.getText( 41) };

	    firstVisible = 0;

	    if (level <= 17)
	      this.selected = levelTable[level][0];
	    else {
	      this.selected = 0;
	    }
	    if (this.selected > 9)
	      this.selected = 9;
	    loadAsset( -2147483646);
	    loadAsset( -2147483563);
	  }

	  /**
	   * Draws a box 7/8 of the screen wide with the selected label, plus up and down arrows cut
	   * from a three-slice image. Colors show whether the entry is reachable; arrows bob by up to
	   * a quarter slice.
	   */
	  public final void drawOption(int cx, int cy, Graphics g) {
	    cy++;
	    int labelH = menuFont.getHeight();

	    int arrowBoxH = labelH + 4;
	    int arrowBoxW = screenWidth * 7 >> 3;

	    Image upDown = (Image)loadAsset( -2147483646);
	    int arrowSectionH = upDown.getHeight() / 3;
	    int arrowRight = upDown.getWidth();

	    int arrowY = arrowSectionH + labelH / 2 + (swayPhase * arrowSectionH >> 12);

	    g.setClip(0, 0, screenWidth, screenHeight);

	    int textColor = 16711422;
	    int fillColor;
	    int boxColor;
	    String label;

	    // On the map, a world is unreachable if none of the reached rows lie in it, and world 0
	    // while level is still 0.
	    if ((this.state == 2) && ((!isWorldReached(this.selected)) && (this.selected != 0) ||  (this.selected == 0) && (level == 0))) {
	      // location not reached yet
	      fillColor = 5592405;
	      boxColor = 16711680;
	      label = this.labels[this.selected];
	    }
	    else if (state == 16 && !this.unlocked && this.selected > level - 1) {
	      // level not reached yet
	      fillColor = 5592405;
	      boxColor = 10066329;
	      label = DataTable.getText(90) + " " + (this.selected + 1);
	    }
	    else {
	      fillColor = 8159636;
	      boxColor = 11068128;
	      if (this.state == 2) boxColor = 65280;
	      label = this.labels[this.selected];
	    }

	    g.setColor(fillColor);
	    int arrowBoxX = cx - arrowBoxW / 2;
	    int arrowBoxY = cy - arrowBoxH / 2;
	    g.fillRect(arrowBoxX, arrowBoxY, arrowBoxW, arrowBoxH);
	    g.setColor(boxColor);
	    g.drawRect(arrowBoxX, arrowBoxY, arrowBoxW, arrowBoxH);

	    g.setColor(textColor);
	    drawScrollingText(label, cx, cy, arrowBoxW - 2, g);
	    int arrowX = cx - (arrowRight >> 1);

	    // Up arrow only above the lowest selectable entry, down arrow only before the last.
	    if (this.selected > firstVisible) {
	      g.setClip(arrowX, cy - arrowY, arrowRight, arrowSectionH);
	      g.drawImage(upDown, arrowX, cy - arrowY, Graphics.TOP | Graphics.LEFT);
	    }
	    if (this.selected < this.labels.length - 1) {
	        int arrowDownY = arrowY - arrowSectionH;
	        g.setClip(arrowX, cy + arrowDownY + 1, arrowRight, arrowSectionH);
	        g.drawImage(upDown, arrowX, cy + arrowDownY - arrowSectionH + 1, Graphics.TOP | Graphics.LEFT);
	    }

	    g.setClip(0, 0, screenWidth, screenHeight);

	  }

	  // open addressing over the 1024 cache slots
	  static final int hashSlot(int key) {
	    // Probes from a multiplicative hash of the key, taking bits 20 to 29 as the slot and
	    // hashing again until a slot is empty or already owns the key. It writes the key into
	    // imgKeys, so the caller must fill an empty slot. cache must exist.
	    int slot = 0;

	    int hash = key;
	    do {
	      hash = hash * -1644122275 - 1644122275;
	      slot = hash >> 20 & 0x3FF;
	    }while ((cache[slot] != null) && (imgKeys[slot] != key));
	    imgKeys[slot] = key;
	    return slot;
	  }

	  /**
	   * Every id gives 7 frames.
	   */
	  public static final int imageFrameCount(int imgId)
	  {
	    switch (imgId)
	    {
	    case -2147483530:
	      return 7;
	    case -2147483528:
	      return 7;
	    case -2147483526:
	      return 7;
	    case -2147483524:
	      return 7;
	    case -2147483522:
	      return 7;
	    case -2147483520:
	      return 7;
	    case -2147483518:
	      return 7;
	    case -2147483516:
	      return 7;
	    case -2147483514:
	      return 7;
	    case -2147483512:
	      return 7;
	    case -2147483510:
	      return 7;
	    case -2147483508:
	      return 7;
	    case -2147483506:
	      return 7;
	    }

	    return 7;
	  }

	  /**
	   * Returns the cached asset for id, loading it on a miss; -1 gives null. Ids whose low 16
	   * bits are 118 to 144 are sprite sets, everything else is one encoded image. A sprite set
	   * stores each frame under id + 1111 * frame + 69096 * variant and its draw offset under that
	   * key + 3141591, e.g. frame 3 of variant 1 under id + 3333 + 69096. Frame 0 of variant 0 has
	   * key id itself, which is why the slot taken at the start is filled and returned.
	   */
	  public static final Object loadAsset(int id)
	  {
	    if (id == -1)
	    {
	      return null;
	    }

	    int count = imageFrameCount(id);

	    int type = id & 0xFFFF;

	    if (cache == null) {
	      cache = new Object[1024];
	      imgKeys = new int[1024];
	    }

	    int slot = hashSlot(id);

	    if (cache[slot] == null) {
	      if ((type >= 118) && (type <= 144))
	      {
	        // sprite frames are stored as bare chunks and rebuilt into PNG files
	        int seqCount;
	        // Types below 136 have two palette variants, the rest one.
	        if (type < 136)
	          seqCount = 2;
	        else
	          seqCount = 1;

	        for (int k = 0; k < seqCount; k++)
	        {
	          // Palette chunks come from the stream of id + 1 and are shared by every frame of
	          // this variant.
	          byte[] pngData = buildPng(id + 1, k);
	          try
	          {
	            DataInputStream is = DataTable.openStream(id);

	            for (int i2 = 0; i2 < count; i2++) {
	              int size = id + 1111 * i2 + 69096 * k;
	              int offsetKey = size + 3141591;

	              int[] mapRef = {
	                is.readShort(),
	                is.readShort() };

	              // Per frame the stream gives the two offset values, the header body length,
	              // width, height, header CRC and the image data length.
	              int headerSize = is.readByte();

	              short w = is.readShort();
	              short h = is.readShort();
	              int crc = is.readInt();

	              // IHDR chunk
	              byte[] data = new byte[headerSize + 8];

	              data[0] = 73;
	              data[1] = 72;
	              data[2] = 68;
	              data[3] = 82;

	              // Width and height fill the low two bytes of their four-byte header fields; the
	              // next two bytes set 8-bit depth and palette color type, as the PNG format
	              // defines.
	              data[6] = (byte)(w >> 8 & 0xFF);
	              data[7] = (byte)(w & 0xFF);
	              data[10] = (byte)(h >> 8 & 0xFF);
	              data[11] = (byte)(h & 0xFF);
	              data[12] = 8;
	              data[13] = 3;

	              data[(headerSize + 4)] = (byte)(crc >> 24 & 0xFF);
	              data[(headerSize + 5)] = (byte)(crc >> 16 & 0xFF);
	              data[(headerSize + 6)] = (byte)(crc >> 8 & 0xFF);
	              data[(headerSize + 7)] = (byte)(crc & 0xFF);

	              int dataLength = is.readShort();

	              // Size check: 8 signature bytes, 4 length bytes, header type, body and CRC
	              // (headerSize + 8), palette chunks, 12 bytes around the image data and 12 for
	              // the end chunk add up to headerSize + palette + dataLength + 44.
	              byte[] pngContainer = new byte[headerSize + pngData.length + dataLength + 44];

	              pngContainer[0] = -119;
	              pngContainer[1] = 80;
	              pngContainer[2] = 78;
	              pngContainer[3] = 71;
	              pngContainer[4] = 13;
	              pngContainer[5] = 10;
	              pngContainer[6] = 26;
	              pngContainer[7] = 10;

	              pngContainer[8] = (byte)(headerSize >> 24 & 0xFF);
	              pngContainer[9] = (byte)(headerSize >> 16 & 0xFF);
	              pngContainer[10] = (byte)(headerSize >> 8 & 0xFF);
	              pngContainer[11] = (byte)(headerSize & 0xFF);

	              headerSize += 8;
	              System.arraycopy(data, 0, pngContainer, 12, headerSize);
	              int pos = 12 + headerSize;

	              System.arraycopy(pngData, 0, pngContainer, pos, pngData.length);
	              pos += pngData.length;

	              pngContainer[pos++] = (byte)(dataLength >> 24 & 0xFF);
	              pngContainer[pos++] = (byte)(dataLength >> 16 & 0xFF);
	              pngContainer[pos++] = (byte)(dataLength >> 8 & 0xFF);
	              pngContainer[pos++] = (byte)(dataLength & 0xFF);

	              // image data plus its CRC
	              dataLength += 4;
	              pngContainer[pos++] = 73;//I
	              pngContainer[pos++] = 68;//D
	              pngContainer[pos++] = 65;//A
	              pngContainer[pos++] = 84;//T

	              is.read(pngContainer, pos, dataLength);
	              pos += dataLength;

	              // IEND chunk with zero length
	              pos += 4;
	              pngContainer[pos++] = 73;//I
	              pngContainer[pos++] = 69;//E
	              pngContainer[pos++] = 78;//N
	              pngContainer[pos++] = 68;//D
	              pngContainer[pos++] = -82;
	              pngContainer[pos++] = 66;
	              pngContainer[pos++] = 96;
	              pngContainer[pos] = -126;

	              Image img = Image.createImage(pngContainer, 0, pngContainer.length);

	              // Both keys are derived the same way drawPiece derives them, so the two must
	              // change together.
	              cache[hashSlot(size)] = img;
	              cache[hashSlot(offsetKey)] = mapRef;
	              loadedImages += 1;
	            }
	            is.close();
	          }
	          catch (Exception e)
	          {
	          }
	        }

	        DataTable.release();
	        return cache[slot];
	      }

	      // Ordinary images are decoded straight from their stored bytes.
	      byte[] data = DataTable.getBytes(id);
	      cache[slot] = Image.createImage(data, 0, data.length);
	      DataTable.release();
	    }

	    return cache[slot];
	  }

		/**
		 * Draws a label centered in a clipped strip. A label narrower than the strip is drawn
		 * still; a wider one runs as a marquee. The marquee starts with its left edge at a quarter
		 * of the width and moves 32 pixels per second of scrollVel. Example: 100 ms give 3 pixels,
		 * and 93 ms are used up, leaving 7 for later. Once the text has fully left on the left it
		 * restarts at the right edge.
		 */
		public final void drawScrollingText(String s, int x, int y, int clipWidth, Graphics g)
		  {
		    g.setFont(menuFont);
		    menuFont.stringWidth("www");
		    int width = menuFont.stringWidth(s);
		    y -= (menuFont.getHeight() >> 1);

		    g.setClip(x - (clipWidth >> 1), y, clipWidth, menuFont.getHeight());

		    x -= (width >> 1);

		    int availableSpace = width - clipWidth;
		    if (availableSpace < 0)
		    {
		      g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		      return;
		    }

		    if (this.scrollReset) {
		      this.scrollReset = false;
		      this.scrollX = (screenWidth - (screenWidth >> 2));
		      this.scrollVel = 0;
		    } else {
		      int scrollDelta = this.scrollVel * 32 / 1000;
		      if (scrollDelta > 0) {
		        this.scrollX += scrollDelta;
		        this.scrollVel -= scrollDelta * 1000 / 32;
		        if (screenWidth - this.scrollX < 0 - menuFont.stringWidth(s)) {
		          this.scrollX = 0;
		          this.scrollVel = 0;
		        }
		      }

		    }

		    g.drawString(s, screenWidth - this.scrollX, y, Graphics.TOP | Graphics.LEFT);
		  }

	  /**
	   * Moves the selection by one per call (keys are cleared every time), keeping it between
	   * firstVisible and the last label, and returns it only when fire was pressed.
	   */
	  private final int readInput()
	  {
		  if(this.upPressed){
	      if (this.selected > firstVisible) {
	    	  this.scrollReset = true;
	    	  this.selected--;
	      }
		  }else if((this.downPressed)&&(this.selected < (this.labels.length - 1))) {
		      this.scrollReset = true;
		      this.selected++;
		  }

	    if (this.firePressed) {
	      clearKeys();
	      return this.selected;
	    }
	    clearKeys();
	    return -1;
	  }

	  public final void showMessage(String s)
	  {
	    layoutMessage(s, false);
	  }

	  /**
	   * Sizes the text box and splits text into parts at each "__" tag. On a screen at least as
	   * tall as wide the box is 7/8 of each side and, for result pages, shifted right of the
	   * speaker image. Otherwise the box is kept no taller than wide. The inner text area leaves
	   * room for the corner radius and a sixth of the arrow image height.
	   */
	  public final void layoutMessage(String text, boolean pageFlag)
	  {
		  Image speaker;
		  if(this.speakerFlag) speaker = (Image)loadAsset(-2147483557);
		  else speaker = (Image)loadAsset(-2147483556);
		  Image arrows = (Image)loadAsset( -2147483646);
		  if (screenHeight <= screenWidth) {
		    this.cornerRadius = (screenWidth / 15);
		    this.boxW = (screenWidth - (screenWidth >> 3));
		    this.boxH = (screenHeight - (screenHeight >> 3));
		    this.textW = (this.boxW - this.cornerRadius - arrows.getHeight() / 6);
		    this.textH = (this.boxH - this.cornerRadius - arrows.getHeight() / 6);
		    if (pageFlag) {
		      this.boxCenterX = (speaker.getWidth() + (this.boxW - this.cornerRadius >> 1));
		      this.boxCenterY = (speaker.getHeight() / 2 + (this.boxH - this.cornerRadius >> 1) + 10);
		    } else {
		      this.boxCenterX = ((screenWidth >> 3) + (this.boxW - this.cornerRadius >> 1));
		      this.boxCenterY = ((screenHeight >> 3) + (this.boxH - this.cornerRadius >> 1) + 10);
		    }
		  } else {
		    this.cornerRadius = (screenWidth / 15);

		    if (pageFlag)
		    {
		      this.boxW = (screenWidth - speaker.getWidth() / 2);
		      this.boxH = (screenHeight - speaker.getHeight() * 4 / 5);
		    } else {
		      this.boxW = (screenWidth - (screenWidth >> 3) / 2);
		      this.boxH = (screenHeight - (screenHeight >> 3) * 4 / 5);
		    }
		    if (this.boxH > this.boxW) {
		      this.boxH = this.boxW;
		    }
		    this.textW = (this.boxW - this.cornerRadius - arrows.getHeight() / 6);
		    this.textH = (this.boxH - this.cornerRadius - arrows.getHeight() / 6);
		    if (pageFlag) {
		      this.boxCenterX = (speaker.getWidth() / 2 + (this.boxW - this.cornerRadius >> 1));
		      this.boxCenterY = (speaker.getHeight() + (this.boxH - this.cornerRadius >> 1) + 10);
		    }
		    else {
		      this.boxCenterX = ((screenWidth >> 3) / 2 + (this.boxW - this.cornerRadius >> 1));
		      this.boxCenterY = ((screenHeight >> 3) + (this.boxH - this.cornerRadius >> 1) + 10);
		    }
		  }

		  // one part per "__" tag plus one
		  int textPages = 1;
		  // indexOf returns -1 when no tag is left, so k becomes 8 and the loop stops; each find
		  // adds a part and resumes 9 characters on. Example: one tag gives 2 parts.
		  int k = 0;
		  while ((k = text.indexOf("__", k) + 9) >= 9) textPages++;

		  this.pageCodes = new int[textPages];

		  this.pageParams = new int[textPages];
		  this.pageLines = new String[textPages][];

		  int pageIndex = 0;
		  int searchFrom = 0;
		  // Stops early when the text is used up, leaving later parts without lines.
		  for (pageIndex = 0; (pageIndex < textPages) && (searchFrom < text.length()); pageIndex++)
		  {
		    int tagLen = 9;
		    int tagStart = searchFrom;
		    int nextTagPos = text.indexOf("__", searchFrom);

		    if (nextTagPos < 0) {
		      nextTagPos = text.length();
		    } else {
		      // The tag is read as 9 characters from its "__"; tagLen is how many characters are
		      // skipped past it. The longer buoy name is checked before the shorter one it
		      // contains, and "T" last because it also occurs in other names.
		      String tag = text.substring(nextTagPos, nextTagPos + 9);

		      if (tag.indexOf("NEWPAGE") > 0) {
		        this.pageCodes[pageIndex] = 100;
		      }else if (tag.indexOf("BESTPHO") > 0) {
		        this.pageCodes[pageIndex] = 101;
		        tagLen = 11;
		      } else if (tag.indexOf("ICONMIS") > 0) {
		        this.pageCodes[pageIndex] = 102;
		        tagLen = 13;
		        loadAsset( -2147483571);
		      } else if (tag.indexOf("BUOYFLA") > 0) {
		        this.pageCodes[pageIndex] = 104;
		        tagLen = 11;
		        loadAsset( -2147483562);
		      } else if (tag.indexOf("BUOY") > 0) {
		        this.pageCodes[pageIndex] = 103;
		        tagLen = 6;
		        loadAsset( -2147483562);
		      } else if (tag.indexOf("CHEESE") > 0) {
		        this.pageCodes[pageIndex] = 105;
		        tagLen = 8;
		        loadAsset( -2147483566);
		      } else if (tag.indexOf("FISH") > 0) {
		        // Characters 7 and 8 of the tag hold a two-digit piece number; drawing with no
		        // Graphics only loads the piece.
		        int piece = Integer.parseInt(tag.substring(7, 9));
		        this.pageCodes[pageIndex] = piece;
		        drawPiece(piece, 0, 0, null);
		      } else if (tag.indexOf("T") > 0) {
		        int firstPiece = Integer.parseInt(tag.substring(4, 6));
		        int secondPiece = Integer.parseInt(tag.substring(7, 9));
		        // Storing 200 plus both numbers, with the first kept in pageParams, lets
		        // drawTextPanel recover the second as the difference.
		        this.pageCodes[pageIndex] = ( 200 + firstPiece + secondPiece);
		        this.pageParams[pageIndex] = firstPiece;
		        drawPiece(firstPiece, 0, 0, null);
		        drawPiece(secondPiece, 0, 0, null);
		      }
		    }
		    if (tagStart != nextTagPos) {
		      String chunk = text.substring(tagStart, nextTagPos);

			  this.pageLines[pageIndex] = DialogBox.wrapLines(chunk, this.textW, menuFont);
		    }

		    searchFrom = nextTagPos + tagLen;
		  }
		  // Text is shown from its first line.
		  this.selected = 0;
		  return;
	  }

	  /**
	   * Draws a piece, or with g null only loads it, and returns its height. Kinds above 17 drop
	   * by 9 with variant 0; others use the low bit as variant and half the kind. Example: 7
	   * becomes kind 3, variant 1, image id base + 6; 20 becomes 11, base + 22. Image and offset
	   * keys follow the layout loadAsset builds.
	   */
	  public final int drawPiece(int kind, int x, int y, Graphics g)
	  {
	    int variant = 0;

	    if (kind > 17)
	      kind -= 9;
	    else {
	      variant = kind & 0x1;
	      kind >>= 1;
	    }

	    int imgId = -2147483530 + (kind << 1);

	    Image first = (Image)loadAsset(imgId);
	    int height = first.getHeight();

	    if (imageFrameCount(imgId) < 4) {
	      if (g == null) return height;
	      Image image = (Image)loadAsset(imgId + 69096 * variant);
	      int[] offset = (int[])loadAsset(imgId + 69096 * variant + 3141591);
	      g.drawImage(image, x + offset[0], y + offset[1], Graphics.TOP | Graphics.LEFT);
	    } else {
	      Image image = (Image)loadAsset(imgId + this.frame * 1111 + 69096 * variant);

	      // Height is the larger of frame 0 and the current frame, so the caller reserves enough
	      // lines.
	      if (image.getHeight() > height) height = image.getHeight();

	      if (g == null) return height;

	      int[] offset = (int[])loadAsset(imgId + this.frame * 1111 + 69096 * variant + 3141591);

	      g.drawImage(image, x + offset[0], y + offset[1], Graphics.TOP | Graphics.LEFT);
	    }

	    return height;
	  }

	  public final void paintHud(Graphics g)
	  {
	    drawTextPanel(g, false);
	  }

	  /**
	   * Draws the rounded box and lays all parts out as one run of line slots, drawing only slots
	   * from selected to selected + linesPerBox - 1. A picture takes its height rounded up to
	   * whole lines, e.g. 30 pixels at 12 per line take 3 slots. The total is kept in visibleCount
	   * for advanceText.
	   */
	  public final void drawTextPanel(Graphics g, boolean pageFlag) {
	    g.setFont(menuFont);
	    int textH = menuFont.getHeight();

	    int line = 0;
	    int firstLine = this.selected;

	    // linesPerBox is the number of text lines that fit in the box. selected is the first line
	    // shown, so lines selected .. selected + linesPerBox - 1 are drawn.
	    int linesPerBox = this.textH / textH;
	    int endLine = firstLine + linesPerBox;

	    g.setColor(8159636);
	    g.fillRoundRect(this.boxCenterX - (this.boxW >> 1), this.boxCenterY - (this.boxH >> 1), this.boxW, this.boxH, this.cornerRadius, this.cornerRadius);

	    g.setColor(11068128);
	    g.drawRoundRect(this.boxCenterX - (this.boxW >> 1), this.boxCenterY - (this.boxH >> 1), this.boxW, this.boxH, this.cornerRadius, this.cornerRadius);

		  for (int p = 0; p < this.pageLines.length; p++)
		  {
		    g.setClip(this.boxCenterX - (this.textW >> 1), this.boxCenterY - (this.textH >> 1), this.textW, this.textH);

		    String[] lines = this.pageLines[p];

		    g.setColor(16711422);

		    if (lines != null) {
		      for (int i = 0; i < lines.length; i++) {
		        if (lines[i] == null) continue;
		        if ((line >= firstLine) && (line < endLine))
		          g.drawString(lines[i], this.boxCenterX - (this.textW >> 1), this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH, Graphics.TOP | Graphics.LEFT);
		        line++;
		      }
		    }

		    int code = this.pageCodes[p];
		    int slots = 0;
		    int indent = 0;
		    if ((code > 0) && (code < 100))
		    {
		      slots = (drawPiece(code, 0, 0, null) + textH - 1) / textH;
		      // indent is half the reserved height, so the piece is placed at the middle of its
		      // slots.
		      indent = slots * textH >> 1;
		      if ((firstLine < line + slots) && (endLine > line)) drawPiece(code, this.boxCenterX, this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, g);
		      line += slots;
		    }
		    else if (code > 200)
		    {
		      int secondPiece = code - 200 - this.pageParams[p];

		      int firstPiece = this.pageParams[p];
		      int secondH = drawPiece(secondPiece, 0, 0, null);
			  int firstH = drawPiece(firstPiece, 0, 0, null);
			  int pieceH;

			  if (secondH > firstH) pieceH = secondH; else pieceH = firstH;
			  slots = (pieceH + textH - 1) / textH;
		      indent = slots * textH >> 1;
		      if ((firstLine < line + slots) && (endLine > line)) {
			  // The pair is drawn side by side, the second piece left and the first right of
			  // center, by a quarter of boxCenterX each way.
			  drawPiece(secondPiece, this.boxCenterX - (this.boxCenterX >> 2), this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, g);

			  drawPiece(firstPiece, this.boxCenterX + (this.boxCenterX >> 2), this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, g);
		      }
		      line += slots;
		    }
		    else
		    {
		      switch (code) {
		      case 100:
		        // new page: skip to the next page boundary
		        if (line % linesPerBox > 0) line += (linesPerBox - line % linesPerBox);
		        break;
		      case 101:
		        if (this.results[1] != null) {
		          int guideW = this.results[1][10];

		          slots = (guideW + textH - 1) / textH;
		          indent = slots * textH >> 1;
		          if ((firstLine < line + slots) && (endLine > line)) {
		            this.board.drawPreview(this.results[1], this.boxCenterX, this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, g, true);
		          }
		          line += slots;
		        }
		        break;
		      case 102:
		      {
		        Image icon = (Image)loadAsset( -2147483571);
		        slots = (icon.getHeight() + textH - 1) / textH;
		        // Centers the icon within its slots: a 20 pixel icon at 12 per line takes 2 slots,
		        // leaving 4 pixels, so it starts 2 down.
		        indent = slots * textH - icon.getHeight() >> 1;
		        if ((firstLine < line + slots) && (endLine > line)) {
		        	g.drawImage(icon, this.boxCenterX - (icon.getWidth() >> 1), this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, Graphics.TOP | Graphics.LEFT);
		        }
		        line += slots;
		        break;
		      }
		      case 103:
		      case 104:
		      {
		        Image flag = (Image)loadAsset( -2147483562);
		        slots = (flag.getHeight() + textH - 1) / textH;
		        indent = slots * textH >> 1;
		        // Code 103 draws the still flag (kind 0), 104 the animated one (kind 1).
		        if ((firstLine < line + slots) && (endLine > line)) drawArrow(this.boxCenterX, this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent + textH / 2, code - 103, g);
		        line += slots;
		        break;
		      }
		      case 105:
		      {
		        Image cheese = (Image)loadAsset( -2147483566);
		        slots = (cheese.getHeight() + textH - 1) / textH;
		        indent = slots * textH - cheese.getHeight() >> 1;
		        if ((firstLine < line + slots) && (endLine > line)) {
		          g.drawImage(cheese, this.boxCenterX - (cheese.getWidth() >> 1), this.boxCenterY - (this.textH >> 1) + (line - firstLine) * textH + indent, Graphics.TOP | Graphics.LEFT);
		        }
		        line += slots;
		        break;
		      }
		      default:
		        break;
		      }
		    }
		  }
	    this.visibleCount = line;
	    Image arrows = (Image)loadAsset( -2147483646);
	    int arrowSectionH = arrows.getHeight() / 3;
	    int arrowRight = arrows.getWidth();
	    int arrowPhase = arrowSectionH + (this.swayPhase * arrowSectionH >> 12);

	    int arrowX = this.boxCenterX - (arrowRight >> 1);
	    int textTop = this.boxCenterY - (this.textH >> 1);
	    int arrowSpan = (this.textH - arrowSectionH);
	    // Up arrow once the first page has been left.
	    if((this.selected != 0)){
	    	g.setClip(arrowX, textTop - arrowPhase, arrowRight, arrowSectionH);
		    g.drawImage(arrows, arrowX, textTop - arrowPhase, Graphics.TOP | Graphics.LEFT);
	    }

	    // Down arrow while lines remain below the page; otherwise, except in state 18, the third
	    // slice of the arrow image is drawn instead.
	    if (this.selected + linesPerBox < this.visibleCount)
	    {
	    	g.setClip(arrowX, textTop + arrowSpan +  arrowPhase, arrowRight, arrowSectionH);
		    g.drawImage(arrows, arrowX, textTop + arrowSpan + arrowPhase - arrowSectionH, Graphics.TOP | Graphics.LEFT);

			} else if (state != 18){
				g.setClip(arrowX, textTop + arrowSpan + arrowSectionH, arrowRight, arrowSectionH);
			    g.drawImage(arrows, arrowX, textTop + arrowSpan - arrowSectionH, Graphics.TOP | Graphics.LEFT);
			}
	    g.setClip(0, 0, screenWidth, screenHeight);
	    // Result pages also draw the speaker image.
	    if (pageFlag)
	    {
	      Image speakerIcon;
	      if (this.speakerFlag)
	    	  speakerIcon = (Image)loadAsset(-2147483557);
	      else {
	    	  speakerIcon = (Image)loadAsset(-2147483556);
	      }

	      g.drawImage(speakerIcon, this.tipX + 1, this.tipY + 1, Graphics.TOP | Graphics.LEFT);

	    }
	  }

	  /**
	   * Draws one of five frames laid side by side in the flag image; kind 1 picks swayPhase * 5
	   * >> 10, e.g. 600 gives frame 2, and kind 0 always frame 0. clipRect narrows the current
	   * clip, so callers reset it afterwards.
	   */
	  final void drawArrow(int x, int y, int kind, Graphics g)
	  {
	    Image arrows = (Image)loadAsset( -2147483562);
	    int arrowH = arrows.getHeight();
	    int arrowW = arrows.getWidth() / 5;
	    int offset;
	    if (kind == 1)
	      offset = this.swayPhase * 5 >> 10;
	    else {
	      offset = 0;
	    }

	    g.clipRect(x - (arrowW >> 1), y - arrowH, arrowW, arrowH);
	    g.drawImage(arrows, x - (arrowW >> 1) - offset * arrowW, y - arrowH, Graphics.TOP | Graphics.LEFT);
	  }

	  /**
	   * Moves one page of lines at a time: up goes back while not at the top, down or fire goes
	   * forward. Returns true when the next page would start at or after visibleCount. Example: 12
	   * lines, 5 per page: 0, 5, 10, then 15 is past the end. Keys are cleared either way.
	   */
	  public final boolean advanceText()
	  {
	    int advance = this.textH / menuFont.getHeight();
	    if ((this.upPressed) && (this.selected > 0)) {
	      this.selected -= advance;
	    }
	    if ((this.downPressed) || (this.firePressed)) {
	      if (this.selected + advance >= this.visibleCount) {
	    	  clearKeys();
	    	  return true;
	      }
	      this.selected += advance;
	    }

	    clearKeys();
	    return false;
	  }

	  /**
	   * Recomputes every star from the same fixed seed each frame, so stars keep their identity
	   * and only cycle moves them. Each gets a speed from 8 to 15, a vertical position that
	   * shrinks with time and wraps over h, and a side drift blended between two pseudo-random
	   * values. One type in four is drawn as a small cross, the rest as single pixels.
	   */
	  public static final void drawStarfield(int w, int h, int x, int y, int cycle, int maxStars, Graphics g)
	  {
	    int z = -1644122275;

	    g.setColor(11579646);

	    // x and y shift the field as fractions of w and h; paintBackground passes 0 for both.
	    int sphere = 1023 * x / w;
	    int tilex = 1023 * y / h;

	    for (int a = 0; a < maxStars; a++) {
		  z = (z + 1) * -1644122275;
		  int starKey = (z >> 24 & 0x7) + 8;
		  int bgKey = (cycle * starKey >> 8) + (z >> 8);
		  int mapKey = (-bgKey - tilex & 0x3FF) * h >> 10;
		  int starSeed = (z * (bgKey >> 10) >> 16);
		  int starX = 0;

		  starX = starSeed - sphere & 0x3FF;

		  starX = w * starX >> 10;

		  int tx = bgKey << 3 & 0x3FF;
		  int y1 = bgKey >> 7;

		  int y3 = y1 + 1;

		  int tile1 = y1 + (-1644122275 + starKey);
		  int tile2 = y3 + (-1644122275 + starKey);

		  int h1 = tile1 * -1644122275 & 0x3FF;
		  int h2 = tile2 * -1644122275 & 0x3FF;
		  // horizontal drift interpolated between two pseudo-random values
		  int mx = (w >> 5) - ((((h2 - h1) * tx >> 10) + h1) * w >> 14);

		  starX += mx;

		  int type = bgKey + z >> 4 & 0x3;

		  switch (type)
		  {
		  case 0:
		    g.drawLine(starX - 1, mapKey, starX + 1, mapKey);
		    g.drawLine(starX, mapKey - 1, starX, mapKey + 1);
		    break;
		  default:
		    g.drawLine(starX, mapKey, starX, mapKey);
		  }
		}
	  }

	  // builds the PLTE (and optional tRNS) chunks of a sprite image
	  public static final byte[] buildPng(int imageId, int variant)
	  {
	    // Returns the palette chunk, followed by an optional transparency chunk, for one variant
	    // of a sprite set, or null on a read error. Earlier variants are skipped by their stored
	    // sizes. Palette colors are 16-bit 5-6-5 values widened to 8 bits each, e.g. 0xF800 gives
	    // red 248, green 0, blue 0. Example: 16 colors make a 48 byte body and a 60 byte chunk.
	    try {
	      byte[] alphaStream = null;
	      DataInputStream is = DataTable.openStream(imageId);
		  int alphaLength = 0;

	      for (int a = 0; a < variant; a++) {
	        byte flag = is.readByte();
	        is.skip((is.read() << 1) + 4);
	        if (flag == 1) {
	        	is.skip(is.readByte() + 4);
	        }
	      }

	      int dataIdx = 2;
	      byte hasAlpha = is.readByte();
	      int paletteSize = is.read() * 3;
	      byte[] data = new byte[paletteSize + 12];

	      data[dataIdx++] = (byte)(paletteSize >> 8 & 0xFF);
	      data[dataIdx++] = (byte)(paletteSize & 0xFF);
	      data[dataIdx++] = 80;
	      data[dataIdx++] = 76;
	      data[dataIdx++] = 84;
	      data[dataIdx++] = 69;
	      for (int a = 0; a < paletteSize; a += 3) {
	        // RGB565 to 8-bit RGB
	        short colors = is.readShort();

	        byte red = (byte)((colors >> 11 & 0x1F) << 3);
	        byte green = (byte)((colors >> 5 & 0x3F) << 2);
	        byte blue = (byte)((colors & 0x1F) << 3);

	        data[(dataIdx++)] = red;
	        data[(dataIdx++)] = green;
	        data[(dataIdx++)] = blue;
	        }

	      int crc = is.readInt();
	      data[(dataIdx++)] = (byte)(crc >> 24 & 0xFF);
	      data[(dataIdx++)] = (byte)(crc >> 16 & 0xFF);
	      data[(dataIdx++)] = (byte)(crc >> 8 & 0xFF);
	      data[(dataIdx)] = (byte)(crc & 0xFF);

	      if (hasAlpha == 1) {
	        alphaLength = is.read();
	        alphaStream = new byte[alphaLength + 12];

	        // Only one length byte is written, so the transparency chunk body must be under 256
	        // bytes.
	        alphaStream[3] = (byte)alphaLength;

	        alphaStream[4] = 116;
	        alphaStream[5] = 82;
	        alphaStream[6] = 78;
	        alphaStream[7] = 83;

	        is.read(alphaStream, 8, alphaLength + 4);
	       }

	      is.close();

	      paletteSize += 12;

	      byte[] pngContainer;
	      if (hasAlpha == 1) {
	        alphaLength += 12;
	        pngContainer = new byte[paletteSize + alphaLength];
	        System.arraycopy(alphaStream, 0, pngContainer, paletteSize, alphaLength);
	      } else {
	        pngContainer = new byte[paletteSize];
	      }
	      System.arraycopy(data, 0, pngContainer, 0, paletteSize);

	      return pngContainer;
	    } catch (Exception e) {
	      return null;
	    }
	  }

	  /**
	   * Plays a sound command on the view, but never during loading state 1.
	   */
	  private void sendCommand(int command, int key)
	  {
	    if (this.state == 1) {
	      return;
	    }

	    if (this.sleepPending) {
	      try {
	        Thread.sleep(2000L);
	      }
	      catch (Exception e)
	      {
	      }
	      this.sleepPending = false;
	    }

	    this.view.play(command, key);
	  }

	  public final void onTick(int i)
	  {
	    super.onTick(i);
	  }

	/**
	 * True when either cheat flag is set.
	 */
	public static final boolean isCheatEnabled()
	  {
	    if ((cheatUnlocked) || (cheatActive)) {
	      return true;
	    }
	    return false;
	  }

}
