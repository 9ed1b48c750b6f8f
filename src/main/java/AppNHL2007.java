/*
 * Runs the whole game application: it owns the loop thread, a stack of screen panels, shared
 * assets and all saved data. startApp shows the canvas and starts run, which every 50 ms calls
 * tick; tick plays the timed splash images and afterwards hands each frame to updateFrame, while
 * the canvas paints through paintScreen. Panels enter through addEntity into a pending queue, are
 * staged one at a time until their start step reports 100, then join activeEntities, and leave
 * only through the removedEntities queue that updateFrame drains at the top of a frame. Key input
 * reaches the top panels through setFlags, and menu actions are queued as pendingCommand values
 * that handleMessage(10) carries out once the stack has been emptied. The static helpers (12-bit
 * fixed-point math, run-length packing, CRC-32, zero-terminated byte strings, resource tables)
 * reach assets through the static instance, so the constructor must have run first.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class AppNHL2007 extends MIDlet implements Runnable {
	public boolean loaded = false;
	public boolean running = false;
	/**
	 * activeMasks points at either defaultMasks or savedMasks; setFlags scans only its first
	 * activeMaskCount entries, so the array and its count are always switched together, as
	 * useDefaultMasks and useSavedMasks do.
	 */
	private int[] activeMasks;
	private int activeMaskCount;
	private int[] defaultMasks;
	private int defaultMaskCount;
	public int[] savedMasks;
	public int savedMaskCount;
	/**
	 * Bits of the active masks that setFlags currently treats as held: a mask is set here on the
	 * press it reported and cleared on the release. addEntity and removeTopEntity zero it, so keys
	 * still down show up as fresh presses to the new top panel.
	 */
	public int stateFlags;
	/**
	 * Any nonzero value while a splash image shows makes tick end that image early; startApp and
	 * panel staging reset it to 0.
	 */
	public int pendingInput;
	public boolean pauseRequested;
	private boolean menuPending;
	private boolean menuToggle;
	/**
	 * activeEntities is the drawn panel stack, bottom first. pendingEntities holds panels waiting
	 * to be staged and removedEntities panels waiting to be torn down; updateFrame drains both, so
	 * changes made during a frame take effect on a later one.
	 */
	public ObjectList activeEntities = new ObjectList();
	public ObjectList pendingEntities = new ObjectList();
	public ObjectList removedEntities = new ObjectList();
	/**
	 * The panel being staged: updateFrame feeds currentProgress back into its start method each
	 * frame until it returns 100 (pushed onto the stack) or -1 (dropped).
	 */
	public WidgetPanel currentEntity;
	public int currentProgress;
	/**
	 * Number of stack entries that count as live. removeTopEntity lowers it at once while the
	 * entry stays in activeEntities until the removal queue is drained, so code that walks the
	 * stack starts from activeCount, not activeEntities.size.
	 */
	public int activeCount;
	/**
	 * Makes the next paintScreen draw from the bottom of the stack instead of from the search
	 * start; paintScreen clears it after use.
	 */
	public boolean redrawAll;
	/**
	 * Set on the frame a staged panel joins the stack, which makes paintScreen skip the stack that
	 * frame; cleared when updateFrame next runs the active panels' update.
	 */
	public boolean matchEnded;
	public MediaManager engine;
	public int lastState;
	public boolean destroyed;
	private ObjectList attributes = new ObjectList();
	/**
	 * Image cache of 32 slots in parallel arrays: id 0 marks a free slot, a hit needs both the id
	 * and the second loadImage argument to match, and the count records how many loadImage calls
	 * still await a releaseImage.
	 */
	private int[] imageIds = new int[32];
	private int[] imageSizes = new int[32];
	private int[] imageRefCounts = new int[32];
	private Image[] imageCache = new Image[32];
	public byte[] resourceData;
	public int resourceId;
	/**
	 * Milliseconds left on the current splash image. 0 means the splash is over and normal frames
	 * run; -1 is written to force the next splash step on the next tick.
	 */
	public int splashTimer;
	public Random random;
	public AnimatedSprite arena;
	public byte[][] charTable = new byte[10][];
	/**
	 * Text strips along the bottom edge, drawn over everything; bit 0x2 of their flags decides
	 * whether paintScreen draws them.
	 */
	public TextArea homeIndicator;
	public TextArea awayIndicator;
	/**
	 * Text resource ids; while a panel is being staged after the splash, getBackLabel supplies the
	 * home indicator text.
	 */
	public int backLabel;
	public int selectLabel;
	/**
	 * Static handle used by the static resource and string helpers, which need it set; destroyApp
	 * clears it.
	 */
	public static AppNHL2007 instance;
	public GameCanvas canvas = new GameCanvas(this);
	public int screenHeight;
	public int screenWidth;
	private Thread gameThread;
	/**
	 * Milliseconds between the two latest loop passes; updateFrame caps what it uses at 500.
	 */
	private int frameDelta;
	private long lastFrameTime = 0L;
	public static byte[] appVersion;
	/**
	 * When true the away indicator takes the left half and the home indicator the right;
	 * loadGameAssets reads it only when it creates them.
	 */
	public static boolean flipped = true;
	/**
	 * Lookup table for computeCrc32, built once when the class loads.
	 */
	private static final long[] crcTable = buildCrcTable();
	public boolean firstStart = true;
	/**
	 * A dialog requested through setPendingValue. tick adds it and, once it is on top with flag
	 * 0x10000, builds the stats panel for pendingValue and clears these fields.
	 */
	private DialogPanel pendingDialog;
	private int pendingValue;
	private boolean dialogPending;
	private Coach homeRoster;
	private Coach awayRoster;
	/**
	 * Up to three player slots picked by selectTopPlayers; the sign bit marks a slot of the first
	 * team passed in.
	 */
	public int[] selectedSlots;
	/**
	 * Command run by handleMessage(10) after the stack empties: 0 starts a match, 1 a match
	 * between the merged rosters, 2 shows the menu, 3 reloads the text resource and shows the
	 * menu, 4 queues a load screen; -1 means none. commandArg carries the command's bit flags or
	 * value.
	 */
	private int pendingCommand;
	private int commandArg;
	private int homeIndex;
	private int awayIndex;
	private int indicatorBase;
	/**
	 * Resource ids for the main and roster data; openResource names the file from the low 12 bits
	 * and getResourceSize reads a size from bits 12 and up when they are nonzero.
	 */
	public int mainResourceId;
	public int rosterResourceId;
	public int speedStep;
	public int playerCount;
	public int timeLimit;
	public int teamCount;
	public int divisionCount;
	public int rosterSize;
	public AnimatedSprite[] spriteCache = new AnimatedSprite[32];
	/**
	 * Per table: entry count, end of its data, and entry start offsets. Tables 0 to 2 come from
	 * the main resource and table 3 from the roster data; readResourceChunk needs all three to cut
	 * out an entry.
	 */
	public int[] resourceCounts = new int[4];
	public int[] resourceSizes = new int[4];
	public int[][] resourceIndex = new int[4][];
	public byte[] mainResourceData;
	public byte[] rosterResourceData;
	/**
	 * Shared output of readResourceChunk, returned by every call; a caller must finish with it
	 * before the next call, and an entry must fit in the 1020 bytes after the 4-byte length
	 * prefix.
	 */
	private byte[] chunkBuffer = new byte[1024];
	public int zoomScale;
	public int cameraScale;
	public int maxDistance;
	public int homeClip;
	public int cameraDistance;
	public int minDistance;
	public int awayClip;
	public Game currentMatch;
	public boolean matchRestart;
	public boolean showShotClock;
	public boolean transitionPending;
	public TickerStrip currentMenu;
	public ScoreClock currentPanel;
	public PlayoffBracket league;
	public boolean inputLocked;
	public int rightBarImageId;
	public int leftBarImageId;
	public int loadProgress;
	public int arenaResourceId;
	/**
	 * Up to four splash images, each with a fill colour at the same index; an id of -1 skips that
	 * phase.
	 */
	public int[] splashImageIds = new int[4];
	public int[] backgroundColors = new int[4];
	public int currentPhase;
	public Image splashImage;
	public Image overlayImage;
	/**
	 * Number of lineup slots per position group; mergeLineup reserves positionCodes[group]
	 * consecutive slots starting where a group first appears.
	 */
	public byte[] positionCodes = new byte[32];
	public byte[] textResource;
	/**
	 * Option bytes. Only bytes 0 to 63 are written to and read from the options record, so the
	 * values the constructor sets at 64 to 70 are the ones in use on every start. getSettingValue
	 * turns some indices into game values.
	 */
	public byte[] settings = new byte[72];
	public int dateStamp;
	public byte[] nameBuffer = new byte[16];
	public byte[] teamBuffer = new byte[16];
	public byte[] coachBuffer = new byte[16];
	public int recordStamp;
	public int indicatorResourceId;
	public AnimatedSprite indicatorSprite;
	public int fillColor;
	/**
	 * Set once a combined-roster match starts; it picks record 8 over 2 in loadSavedGame and 7
	 * over 1 in resetSaveRecord, and gates the league bits in startMatch.
	 */
	public boolean hasRosters;
	public Coach awayRosterSaved;
	public Coach homeRosterSaved;

	public final void useDefaultMasks() {
		this.activeMasks = defaultMasks;
		this.activeMaskCount = defaultMaskCount;
	}

	public final void useSavedMasks() {
		this.activeMasks = savedMasks;
		this.activeMaskCount = savedMaskCount;
	}

	/**
	 * instance is set before init and everything else so that code reached from here can already
	 * use the static helpers.
	 */
	public AppNHL2007() {
		instance = this;
		this.init();
		this.random = new Random();
		instance = this;
		splashTimer = 2000;
		mainResourceId = 20205595;
		rosterResourceId = 38195228;
		currentPhase = -1;
		loadProgress = -1;
		recordStamp = -1;
		// Distances are 12-bit fixed point (4096 is 1.0): cameraScale 114688 is 28.0, zoomScale is
		// 4096 / 8192 = 2048 (0.5) and maxDistance is 8192 (2.0).
		cameraScale = 114688;
		zoomScale = fixedDivide(4096, 8192);
		maxDistance = fixedDivide(8192000, 4096000);
		// cameraDistance starts at 1.8, truncated to 7372, and is scaled by 28.0 to 7372 * 114688
		// >> 12 = 206416.
		cameraDistance = fixedDivide(7372800, 4096000);
		cameraDistance = fixedMultiply(cameraDistance, cameraScale);
		// minDistance is 2.5 (10240) times cameraScale / 204800 = 2293, so 10240 * 2293 >> 12 =
		// 5732, about 1.4.
		minDistance = fixedDivide(10240000, 4096000);
		int scaleFactor = fixedDivide(cameraScale, 204800);
		minDistance = fixedMultiply(minDistance, scaleFactor);
		divisionCount = 6;
		settings[0] = 1;
		settings[1] = 0;
		settings[2] = 0;
		settings[3] = 0;
		settings[4] = 0;
		settings[5] = 2;
		settings[6] = 1;
		settings[11] = 1;
		// settings[6] was just set to 1, so this sets settings[7] to 1 here; loadOptions may
		// replace both later.
		if (settings[6] == 0) {
			settings[7] = 0;
		} else {
			settings[7] = 1;
		}
		settings[8] = 1;
		settings[9] = 1;
		settings[10] = 0;
		settings[11] = 1;
		settings[12] = 1;
		settings[13] = 1;
		settings[14] = 1;
		settings[15] = 0;
		settings[64] = 0;
		settings[65] = 0;
		settings[66] = 1;
		settings[67] = 1;
		settings[68] = 1;
		settings[69] = 1;
		settings[70] = 0;
		backLabel = 134;
		selectLabel = 168;
		fillColor = 0;
		this.positionCodes[0] = 0;
		this.positionCodes[1] = 3;
		this.positionCodes[2] = 3;
		this.positionCodes[3] = 3;
		this.positionCodes[4] = 3;
		this.positionCodes[5] = 3;
		this.positionCodes[6] = 1;
		this.selectedSlots = null;
		this.initCharTable();
		pendingCommand = -1;
		commandArg = 0;
		homeIndex = -1;
		awayIndex = -1;
		splashImageIds[0] = 49778733;
		backgroundColors[0] = 0;
		splashImageIds[1] = 17612846;
		backgroundColors[1] = 16777215;
		splashImageIds[2] = 8777772;
		backgroundColors[2] = 0;
		splashImageIds[3] = 7598123;
		backgroundColors[3] = 10528980;
		resourceId = 42877027;
		speedStep = 4;
		playerCount = 26;
		teamCount = 30;
		indicatorBase = 3276847;
		rosterSize = 76;
		rightBarImageId = -1;
		leftBarImageId = 3911710;
		arenaResourceId = 29552662;
		indicatorResourceId = 64606231;
		pendingValue = -1;
		dialogPending = false;
		pendingDialog = null;
		homeRoster = null;
		awayRoster = null;
		dateStamp = 20000101;
		// getAppProperty returns null when the attribute is absent, so getBytes throws and the
		// fallback bytes are stored; replaceVersionTag writes these bytes into text entry 153.
		try {
			appVersion = this.getAppProperty("MIDlet-Version").getBytes();
		} catch (Exception e) {
			appVersion = "1.0.0".getBytes();
		}
	}

	/**
	 * Marks the app destroyed first so onHide and startApp ignore late calls, then stops the loop,
	 * ends any match, saves options and stops the media manager. Failures in those steps are
	 * swallowed so the display and instance are still cleared.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.destroyed = true;
		if (this.running) {
			this.running = false;
			// The loop thread checks running after its sleep and after each tick, so yielding only
			// gives it a chance to see the change; nothing here waits for it to finish.
			Thread.yield();
		}
		try {
			this.handleMessage(this, 1, null, 0);
		} catch (Exception e) { }
		try {
			this.releaseResources();
		} catch (Exception e) { }
		if (this.engine != null) {
			this.engine.stop();
			this.engine = null;
		}
		Display.getDisplay(this).setCurrent(null);
		instance = null;
	}

	/**
	 * Ends the current match, if any, and writes the options record; destroyApp calls it on
	 * shutdown.
	 */
	public final void releaseResources() {
		if (this.currentMatch != null) {
			this.currentMatch.leaveMatch();
		}
		this.saveOptions();
	}

	public final void pauseApp() { }

	/**
	 * Ignored after destroyApp. Otherwise asks a running match to open menu 131 and sends event 6
	 * to the last panel in activeEntities, which may be one already counted out by activeCount.
	 */
	public final void onHide() {
		if (this.destroyed) {
			return;
		}
		if (this.currentMatch != null) {
			this.currentMatch.openMenu(131);
		}
		WidgetPanel entity = null;
		if (this.activeEntities != null && this.activeEntities.size != 0) {
			entity = (WidgetPanel) this.activeEntities.last();
		}
		if (entity != null) {
			entity.handleEvent(entity, 6, null, 0);
		}
	}

	/**
	 * Acts only on the first call: firstStart is cleared before anything else, so later resumes
	 * return at once. It shows the canvas, starts the loop thread, clears input state, sends event
	 * 7 to the last stack panel and loads the first splash image whose id is not -1. Any exception
	 * ends the call quietly.
	 */
	public final void startApp() {
		try {
			if (!this.firstStart) {
				return;
			}
			this.firstStart = false;
			if (this.destroyed) {
				return;
			}
			if (this.gameThread == null) {
				if (this.canvas != null) {
					Display.getDisplay(this).setCurrent(this.canvas);
				}
				if (instance == null) {
					instance = this;
				}
				this.running = true;
				this.gameThread = new Thread(this);
				this.gameThread.start();
				this.lastState = 0;
			}
			this.pendingInput = 0;
			this.lastState = 0;
			this.stateFlags = 0;
			WidgetPanel entity = null;
			if (this.activeEntities != null && this.activeEntities.size != 0) {
				entity = (WidgetPanel) this.activeEntities.last();
			}
			if (entity != null) {
				entity.handleEvent(entity, 7, null, 0);
			}
			System.currentTimeMillis();
			if (!this.loaded) {
				// skip splash screens without an image
				for (this.currentPhase = 0; this.currentPhase < 4 && this.splashImageIds[this.currentPhase] == -1; ++this.currentPhase) { }
				if (this.currentPhase < 4) {
					this.splashImage = this.loadImage(this.splashImageIds[this.currentPhase], 0);
					this.splashTimer = 2000;
					return;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Called once from updateFrame on the first frame. It builds the indicators, the key masks and
	 * the camera clip values, loads the options and the text resource chosen by settings[28], and
	 * pushes loadProgress from 10 up to 95 with a repaint after each step. Checking running
	 * between steps lets a shutdown cut the load short; any exception ends it silently.
	 */
	public final void loadGameAssets() {
		try {
			if (!this.running) {
				return;
			}
			this.createIndicators();
			this.loadProgress = 10;
			this.repaintCanvas();
			if (!this.running) {
				return;
			}
			try {
				this.loadProgress = 50;
				this.repaintCanvas();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Default masks map one raw key bit each. savedMasks replaces them a few steps below,
			// so they apply only after a later useDefaultMasks call.
			this.defaultMaskCount = 20;
			this.defaultMasks = new int[this.defaultMaskCount];
			this.defaultMasks[0] = 1;
			this.defaultMasks[1] = 2;
			this.defaultMasks[2] = 4;
			this.defaultMasks[3] = 8;
			this.defaultMasks[4] = 16;
			this.defaultMasks[5] = 32;
			this.defaultMasks[6] = 64;
			this.defaultMasks[7] = 128;
			this.defaultMasks[8] = 256;
			this.defaultMasks[9] = 512;
			this.defaultMasks[10] = 131072;
			this.defaultMasks[11] = 262144;
			this.defaultMasks[12] = 524288;
			this.defaultMasks[13] = 2048;
			this.defaultMasks[14] = 1024;
			this.defaultMasks[15] = 4096;
			this.defaultMasks[16] = 8192;
			this.defaultMasks[17] = 16384;
			this.defaultMasks[18] = 32768;
			this.defaultMasks[19] = 65536;
			this.useDefaultMasks();
			if (this.arena != null) {
				// n is half the screen width in fixed point (screenWidth << 12 >> 1) and n2 the
				// arena sprite height plus 2 pixels, so each indicator covers one half of a strip
				// along the bottom edge.
				final int n = this.screenWidth << 11;
				final int n2 = this.arena.height + 8192;
				if (this.awayIndicator == null) {
					this.awayIndicator = new TextArea(this.arena);
					if (this.awayIndicator != null) {
						this.awayIndicator.start(0);
						this.awayIndicator.setSize(n, n2, 0);
						// flipped decides which half each indicator takes; alignment 2 goes with
						// the right half and 0 with the left.
						if (!flipped) {
							this.awayIndicator.setPosition(n, (this.screenHeight << 12) - n2, 0);
							this.awayIndicator.alignment = 2;
						} else {
							this.awayIndicator.setPosition(0, (this.screenHeight << 12) - n2, 0);
							this.awayIndicator.alignment = 0;
						}
						this.awayIndicator.verticalAlign = 1;
					}
				}
				if (this.homeIndicator == null) {
					this.homeIndicator = new TextArea(this.arena);
					if (this.homeIndicator != null) {
						this.homeIndicator.start(0);
						this.homeIndicator.setSize(n, n2, 0);
						if (!flipped) {
							this.homeIndicator.setPosition(0, (this.screenHeight << 12) - n2, 0);
							this.homeIndicator.alignment = 0;
						} else {
							this.homeIndicator.setPosition(n, (this.screenHeight << 12) - n2, 0);
							this.homeIndicator.alignment = 2;
						}
						this.homeIndicator.verticalAlign = 1;
					}
				}
			}
			this.menuToggle = false;
			if (!this.running) {
				return;
			}
			this.loadProgress = 55;
			this.repaintCanvas();
			// Saved masks fold several raw key bits into one logical key: 65792 is 65536 | 256,
			// 8208 is 8192 | 16, 4128 is 4096 | 32, 16448 is 16384 | 64, 32772 is 32768 | 4 and
			// 393216 is 262144 | 131072. setFlags reports the whole mask as one key when either
			// bit changes.
			this.savedMasks = new int[20];
			this.savedMasks[0] = 1;
			this.savedMasks[1] = 2;
			this.savedMasks[2] = 65792;
			this.savedMasks[3] = 8;
			this.savedMasks[4] = 8208;
			this.savedMasks[5] = 4128;
			this.savedMasks[6] = 16448;
			this.savedMasks[7] = 128;
			this.savedMasks[8] = 32772;
			this.savedMasks[9] = 512;
			this.savedMasks[10] = 393216;
			this.savedMasks[11] = 524288;
			this.savedMasks[12] = 2048;
			this.savedMasks[13] = 1024;
			this.savedMaskCount = 14;
			this.stateFlags = 0;
			this.lastState = 0;
			this.useSavedMasks();
			// homeClip is 28.0 / 2.0 = 57344 (14.0) and awayClip is (114688 << 12) / 5732 = 81954,
			// about 20.0.
			this.homeClip = fixedDivide(this.cameraScale, this.maxDistance);
			this.awayClip = fixedDivide(this.cameraScale, this.minDistance);
			if (!this.running) {
				return;
			}
			// Options are loaded before the resource is chosen because settings[28] comes from the
			// saved record; values outside 0 to 3 keep the id set in the constructor.
			this.loadOptions();
			switch (this.settings[28]) {
				case 0:
				case 1: {
					this.resourceId = 42877027;
					break;
				}
				case 2: {
					this.resourceId = 46555236;
					break;
				}
				case 3: {
					this.resourceId = 44949605;
					break;
				}
				default:
					break;
			}
			this.loadResourceData();
			// Entry 258 is cut from resourceData, so loadResourceData must come first.
			this.textResource = loadResourceEntry(258);
			if (!this.running) {
				return;
			}
			this.loadProgress = 60;
			this.repaintCanvas();
			if (!this.running) {
				return;
			}
			this.loadProgress = 95;
			this.repaintCanvas();
			System.gc();
		} catch (Exception e) { }
		if (!this.running) {
			return;
		}
		this.loadProgress = 95;
		this.repaintCanvas();
	}

	/**
	 * Loop thread body. Each pass sleeps 50 ms, measures the real time since the last pass and,
	 * unless the canvas reports a pause, runs one tick and forces an immediate repaint. Time keeps
	 * being measured during a pause, so the first tick after it sees only the last pass's gap, not
	 * the whole pause. Exceptions are printed and the loop goes on; when running turns false the
	 * app destroys itself unless destroyApp already ran.
	 */
	public final void run() {
		this.canvas.repaint();
		if (this.lastFrameTime == 0L) {
			this.lastFrameTime = System.currentTimeMillis();
		}
		while (this.running) {
			try {
				Thread.sleep(50L);
				this.frameDelta = (int) (System.currentTimeMillis() - this.lastFrameTime);
				this.lastFrameTime = System.currentTimeMillis();
				if (GameCanvas.paused) {
					continue;
				}
				this.tick(this.frameDelta);
				if (!this.running) {
					break;
				}
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!this.destroyed) {
			try {
				this.destroyApp(true);
				this.notifyDestroyed();
			} catch (Exception e) { }
		}
	}

	/**
	 * Sizes resourceData from the id (or by measuring) and fills it with repeated reads, because
	 * one read may return fewer bytes than asked. If the stream is missing or ends early the rest
	 * of the array stays zero; read and close errors are swallowed.
	 */
	public final void loadResourceData() {
		this.resourceData = new byte[getResourceSize(this.resourceId)];
		final InputStream openResource;
		if ((openResource = openResource(this.resourceId)) != null) {
			try {
				for (int n = 0, r; n < this.resourceData.length && (r = openResource.read(this.resourceData, n, this.resourceData.length - n)) > 0; n += r) { }
				openResource.close();
			} catch (Exception ex) { }
		}
	}

	/**
	 * One logic frame for the panel stack, in fixed order: drain the removal queue, run a queued
	 * menu command, advance the panel being staged or stage the next pending one, otherwise update
	 * the top panels. The very first call only loads assets. The app stops when nothing is live,
	 * queued or staging and no command waits, and the indicators are refreshed whenever the stack
	 * changed this frame.
	 */
	public final void updateFrame(int elapsed) {
		boolean stackChanged = false;
		int homeText = -1;
		int awayText = -1;
		// Capping at 500 ms keeps a long stall, such as a garbage collection or a pause, from
		// becoming one huge update step.
		if (elapsed > 500) {
			elapsed = 500;
		}
		if (!this.loaded) {
			this.loadGameAssets();
			this.loaded = true;
			return;
		}
		if (!this.removedEntities.isEmpty()) {
			stackChanged = true;
			while (!this.removedEntities.isEmpty()) {
				WidgetPanel widgetPanel;
				if ((widgetPanel = (WidgetPanel) this.removedEntities.first()) != null) {
					boolean wasLoading = false;
					// Each removed panel leaves activeEntities, activeCount is clamped to the
					// shorter list, and the panel gets event 1 with param 1 when it was the one
					// being staged, 0 otherwise.
					this.removedEntities.removeAt(0);
					if (this.activeEntities.remove(widgetPanel) && this.activeCount > this.activeEntities.size) {
						this.activeCount = this.activeEntities.size;
					}
					if (widgetPanel == this.currentEntity) {
						this.currentEntity = null;
						this.currentProgress = 0;
						wasLoading = true;
					}
					widgetPanel.handleEvent(widgetPanel, 1, null, wasLoading ? 1 : 0);
					widgetPanel.pruneChildren();
					System.gc();
				}
			}
			// The walk goes on downward while the panel just notified has flag 0x80, ending at the
			// first panel without it. The topmost panel's focusX and focusY become the texts for
			// the home and away indicators.
			if (!this.activeEntities.isEmpty()) {
				int index = this.activeCount - 1;
				stackChanged = true;
				homeText = -1;
				awayText = -1;
				WidgetPanel widgetPanel;
				// notify the top entity and every overlay below it
				do {
					widgetPanel = (WidgetPanel) this.activeEntities.get(index--);
					if (homeText == -1 && awayText == -1) {
						homeText = widgetPanel.focusX;
						awayText = widgetPanel.focusY;
					}
					widgetPanel.handleEvent(widgetPanel, 304, null, 0);
				} while ((widgetPanel.flags & 0x80) != 0 && index >= 0);
			}
		}
		// pauseRequested shows the menu at once. A queued command takes two frames: the first only
		// runs the garbage collector after clearPending emptied the stack, the second executes
		// pendingCommand through handleMessage(10).
		if (this.pauseRequested) {
			this.pauseRequested = false;
			this.showMenu(false);
		} else if (this.menuPending) {
			if (!this.menuToggle) {
				System.gc();
				this.menuToggle = true;
			} else {
				this.menuToggle = false;
				this.handleMessage(null, 10, null, 0);
			}
		}
		if (this.currentEntity != null) {
			// A staged panel already queued for removal is left alone; the removal step on a later
			// frame clears currentEntity.
			if (!this.removedEntities.contains(this.currentEntity)) {
				this.currentProgress = this.currentEntity.start(this.currentProgress);
				// start returns the new progress. At 100 the panel is pushed and gets event 0,
				// input state is reset, and every panel on the stack gets event 303; -1 discards
				// the panel without pushing it.
				if (this.currentEntity != null && this.currentProgress == 100) {
					this.activeEntities.add(this.currentEntity);
					++this.activeCount;
					this.currentEntity.handleEvent(this.currentEntity, 0, null, 0);
					this.currentEntity = null;
					this.currentProgress = 0;
					this.pendingInput = 0;
					this.lastState = 0;
					this.stateFlags = 0;
					System.gc();
					this.matchEnded = true;
					stackChanged = true;
					int index = this.activeEntities.size - 1;
					do {
						WidgetPanel widgetPanel = (WidgetPanel) this.activeEntities.get(index--);
						if (homeText == -1 && awayText == -1) {
							homeText = widgetPanel.focusX;
							awayText = widgetPanel.focusY;
						}
						widgetPanel.handleEvent(widgetPanel, 303, null, 0);
					} while (index >= 0);
				} else if (this.currentProgress == -1) {
					this.currentEntity = null;
				}
			}
		} else if (!this.pendingEntities.isEmpty()) {
			// Only one panel is staged at a time; the rest stay queued. After the splash, the back
			// label goes on the home indicator and the away indicator is hidden while staging
			// runs.
			this.currentEntity = (WidgetPanel) this.pendingEntities.first();
			this.pendingEntities.remove(this.currentEntity);
			this.currentProgress = 0;
			if (this.splashTimer == 0) {
				stackChanged = true;
				homeText = this.getBackLabel();
				awayText = -1;
			}
			// A new overlay (flag 0x80) sends event 303 to the panels it will cover, walking down
			// through existing overlays to the first panel without the flag.
			if (!this.activeEntities.isEmpty() && (this.currentEntity.flags & 0x80) != 0) {
				int index = this.activeCount - 1;
				WidgetPanel widgetPanel;
				do {
					widgetPanel = (WidgetPanel) this.activeEntities.get(index--);
					widgetPanel.handleEvent(widgetPanel, 303, null, 0);
				} while ((widgetPanel.flags & 0x80) != 0 && index >= 0);
			}
		} else if (!this.activeEntities.isEmpty()) {
			// Only the top panel is updated, plus the panels below it for as long as each updated
			// one has flag 0x80; the first panel without the flag is updated too and the walk
			// stops there.
			this.matchEnded = false;
			int index = this.activeCount - 1;
			WidgetPanel widgetPanel;
			do {
				widgetPanel = (WidgetPanel) this.activeEntities.get(index--);
				widgetPanel.update(elapsed);
			} while ((widgetPanel.flags & 0x80) != 0 && index >= 0);
		}
		// menuPending is checked because clearPending empties every list just before a command
		// runs; the loop must not stop in that gap.
		if (this.activeEntities.isEmpty() && this.removedEntities.isEmpty() && this.currentEntity == null && !this.menuPending) {
			this.running = false;
		}
		if (this.engine != null) {
			this.engine.tick(elapsed);
		}
		// A value of 0 or below, such as -1, hides that indicator.
		if (stackChanged) {
			this.setHomeIndicatorValue(homeText);
			this.setAwayIndicatorValue(awayText);
		}
	}

	/**
	 * Frame entry point called by run. While splashTimer is nonzero it runs the splash sequence,
	 * loading assets and staging the menu on the first splash frame; afterwards it handles a
	 * pending stats dialog and then runs updateFrame.
	 */
	public final void tick(final int elapsed) {
		if (this.splashTimer != 0) {
			// First splash frame: updateFrame only loads assets and sets loaded, showMenu queues
			// the menu and the second updateFrame moves it into staging, so the menu is being
			// prepared while the splash shows.
			if (!this.loaded) {
				if (!this.running) {
					return;
				}
				this.updateFrame(elapsed);
				if (!this.running) {
					return;
				}
				this.loadProgress = 95;
				this.repaintCanvas();
				if (!this.running) {
					return;
				}
				this.showMenu(false);
				if (!this.running) {
					return;
				}
				this.updateFrame(elapsed);
				if (!this.running) {
					return;
				}
				this.loadProgress = 100;
				this.repaintCanvas();
			}
			// When time runs out the next phase whose id is not -1 is loaded for 2000 ms; past the
			// last phase the splash ends with splashTimer 0, the image is released and the
			// indicator sprites are made if missing. With ids only at phases 0 and 2, phase 0 is
			// followed by phase 2 and then the end.
			this.splashTimer -= elapsed;
			if (this.splashTimer <= 0) {
				do {
					++this.currentPhase;
				} while (this.currentPhase < 4 && this.splashImageIds[this.currentPhase] == -1);
				if (this.currentPhase < 4) {
					this.loadProgress = -1;
					this.releaseImage(this.splashImage);
					this.splashImage = null;
					System.gc();
					this.splashImage = this.loadImage(this.splashImageIds[this.currentPhase], 0);
					this.splashTimer = 2000;
					return;
				}
				this.splashTimer = 0;
				if (this.splashImage != null) {
					this.releaseImage(this.splashImage);
					this.splashImage = null;
					System.gc();
				}
				this.createIndicators();
				return;
			}
			// Any key ends the current image early: -1 makes the next tick's countdown drop to 0
			// or below at once.
			if (this.pendingInput != 0) {
				this.splashTimer = -1;
				this.pendingInput = 0;
				return;
			}
		} else {
			// Dialog flow: the dialog is added on the first frame; once it is on top with flag
			// 0x10000 and a value is set, a frame runs, the stats panel for pendingValue is built
			// and queued, and the request is cleared. A dialog that ends up queued for removal
			// without reaching that point just clears the request.
			if (this.dialogPending) {
				if (this.pendingDialog == null) {
					this.pendingDialog = new DialogPanel(377, null, null);
					if (this.pendingDialog != null) {
						this.addEntity(this.pendingDialog);
					} else {
						this.pendingValue = -1;
						this.dialogPending = false;
					}
				} else {
					if (this.pendingDialog != null && this.pendingDialog == this.topEntity() && (this.pendingDialog.flags & 0x10000) != 0 && this.pendingValue > -1) {
						this.updateFrame(elapsed);
						this.buildStatsPanel(this.league.teams, this.teamCount, this.pendingValue);
						// When the dialog is the only panel queued for removal, the first pending
						// panel goes to tryAdd, which takes it out of the pending queue and puts
						// it in the removal queue; with nothing pending the top panel is removed
						// instead.
						if (this.removedEntities.size == 1 && this.removedEntities.contains(this.pendingDialog)) {
							if (this.pendingEntities.size > 0) {
								final WidgetPanel widgetPanel = (WidgetPanel) this.pendingEntities.first();
								this.pendingEntities.removeAt(0);
								this.tryAdd(widgetPanel);
							} else {
								this.removeTopEntity();
							}
						}
						this.dialogPending = false;
						this.pendingDialog = null;
						this.pendingValue = -1;
						return;
					}
					if (this.removedEntities.contains(this.pendingDialog)) {
						this.pendingValue = -1;
						this.dialogPending = false;
						this.pendingDialog = null;
					}
				}
			}
			this.updateFrame(elapsed);
		}
	}

	/**
	 * Draws either the splash screen or the panel stack from its start index up to activeCount,
	 * then the staging overlay and the two indicators.
	 */
	public final void paintScreen(final Graphics graphics) {
		if (this.splashImage != null) {
			// The splash image is centred by halving both screen and image sizes; the fill colour
			// comes from the same phase index.
			final int imageX = (this.screenWidth >> 1) - (this.splashImage.getWidth() >> 1);
			final int imageY = (this.screenHeight >> 1) - (this.splashImage.getHeight() >> 1);
			graphics.setColor(this.backgroundColors[this.currentPhase]);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.splashImage, imageX, imageY, 0);
			if (this.homeIndicator != null && (this.homeIndicator.flags & 0x2) != 0x0) {
				this.homeIndicator.draw(graphics);
			}
			if (this.awayIndicator != null && (this.awayIndicator.flags & 0x2) != 0x0) {
				this.awayIndicator.draw(graphics);
			}
			if (this.loadProgress != -1) {
				// progress bar at the bottom of the splash screen
				final AppNHL2007 app = instance;
				int x = app.screenWidth - 60 >> 1;
				int y = app.screenHeight - 6;
				graphics.setColor(16777215);
				graphics.drawRect(x - 2, y - 2, 62, 6);
				graphics.setColor(4934475);
				graphics.drawLine(x - 1, y - 1, x + 60 - 1, y - 1);
				graphics.drawLine(x - 1, y - 1, x - 1, y + 4 - 1);
				graphics.setColor(0);
				graphics.drawLine(x - 1, y + 4 + 1, x + 60 + 1, y + 4 + 1);
				graphics.drawLine(x + 60 + 1, y - 1, x + 60 + 1, y + 4 + 1);
				graphics.setColor(5592405);
				graphics.fillRect(x, y, 60, 4);
				x++;
				y++;
				// At full progress the fill is 98% of the 60-pixel bar: at 95 it is 98 * 95 / 100
				// = 93, then 93 * 60 / 100 = 55 pixels; at 100 it is 58.
				final int fillWidth = 98 * this.loadProgress / 100 * 60 / 100;
				graphics.setColor(32767);
				graphics.fillRect(x, y, fillWidth, 2);
			}
		} else {
			// The frame on which a staged panel joined the stack draws no panels, only the overlay
			// and indicators below.
			if (this.matchEnded) {
				return;
			}
			if (!this.activeEntities.isEmpty()) {
				final int count;
				int i = (count = this.activeCount) - 1;
				final int screenWidthFixed = this.getScreenWidthFixed();
				final int screenHeightFixed = this.getScreenHeightFixed();
				if (i < 0) {
					return;
				}
				// Without redrawAll, the search runs only when no panel is staging; with one
				// staging, drawing starts at activeCount - 1, the top panel only. With redrawAll
				// it starts at 0.
				if (!this.redrawAll) {
					if (this.currentEntity == null) {
						// find the topmost opaque full-screen entity to start drawing from
						for (; i > 0 && i <= this.activeEntities.size; i--) {
							final WidgetPanel widgetPanel = (WidgetPanel) this.activeEntities.get(i);
							if (widgetPanel.clipWidth >= screenWidthFixed && widgetPanel.clipHeight >= screenHeightFixed && (widgetPanel.flags & 0x80) == 0) {
								// A match at index i lowers i once more before the break; if no
								// panel matches the loop ends at 0.
								i--;
								break;
							}
						}
					}
				} else {
					i = 0;
					this.redrawAll = false;
				}
				do {
					if (i + 1 > this.activeEntities.size) {
						break;
					}
					final WidgetPanel widgetPanel = (WidgetPanel) this.activeEntities.get(i++);
					// The clip comes from the panel's fixed-point rectangle converted back to
					// pixels, so each panel paints only inside its own area.
					graphics.setClip(fromFixed(widgetPanel.clipRect[0]), fromFixed(widgetPanel.clipRect[1]), fromFixed(widgetPanel.clipWidth), fromFixed(widgetPanel.clipHeight));
					widgetPanel.draw(graphics);
				} while (i < count);
			}
		}
		// The staging panel's overlay gets its progress so far and is drawn above all panels but
		// under the indicators.
		if (this.currentEntity != null) {
			this.currentEntity.paintOverlay(graphics, this.currentProgress);
		}
		// The full-screen clip is restored so the indicators, drawn last, are not cut by the last
		// panel's clip.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.homeIndicator != null && (this.homeIndicator.flags & 0x2) != 0x0) {
			this.homeIndicator.draw(graphics);
		}
		if (this.awayIndicator != null && (this.awayIndicator.flags & 0x2) != 0x0) {
			this.awayIndicator.draw(graphics);
		}
	}

	/**
	 * Screen size in 12-bit fixed point, the unit of panel clip sizes.
	 */
	public final int getScreenWidthFixed() {
		return toFixed(this.screenWidth);
	}

	public final int getScreenHeightFixed() {
		return toFixed(this.screenHeight);
	}

	/**
	 * Opens a bundled file named by the decimal value of the id's low 12 bits, looked up relative
	 * to this class; the name is also printed. The result is null when no such file exists.
	 */
	public static final InputStream openResource(final int n) {
		final InputStream resourceAsStream = instance.getClass().getResourceAsStream(String.valueOf(n & 0xFFF));
		System.out.println(String.valueOf(n & 0xFFF));
		return resourceAsStream;
	}

	/**
	 * Top by activeCount, so an entry that removeTopEntity already queued for removal is not
	 * returned.
	 */
	public final WidgetPanel topEntity() {
		if (this.activeCount == 0) {
			return null;
		}
		return (WidgetPanel) this.activeEntities.get(this.activeCount - 1);
	}

	public final void addEntity(final WidgetPanel widgetPanel) {
		this.stateFlags = 0;
		this.lastState = 0;
		int index;
		// An entity already on the stack is moved to the top, past any removals still queued, so
		// all the list counts until they go. Others wait in pendingEntities until updateFrame
		// loads them.
		if ((index = this.activeEntities.indexOf(widgetPanel)) != -1) {
			this.activeEntities.removeAt(index);
			this.activeEntities.add(widgetPanel);
			this.activeCount = this.activeEntities.size;
		} else {
			this.pendingEntities.add(widgetPanel);
		}
		this.redrawAll = true;
	}

	/**
	 * Queues the staging panel for removal first if there is one; otherwise lowers activeCount and
	 * queues the panel that was on top. It returns true while more remains, which lets
	 * clearPending loop until everything is queued. Nothing is torn down until updateFrame drains
	 * removedEntities.
	 */
	public final boolean removeTopEntity() {
		this.stateFlags = 0;
		this.lastState = 0;
		if (this.currentEntity != null && !this.removedEntities.contains(this.currentEntity)) {
			this.removedEntities.add(this.currentEntity);
			return true;
		}
		if (this.activeCount > 0) {
			final WidgetPanel entity = (WidgetPanel) this.activeEntities.get(this.activeCount - 1);
			--this.activeCount;
			this.removedEntities.add(entity);
			if (this.activeCount != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Empties the screen: every pending panel and, through repeated removeTopEntity calls, the
	 * staging panel and every live stack entry are queued for removal, to be torn down on the next
	 * frame.
	 */
	public final void clearPending() {
		while (!this.pendingEntities.isEmpty()) {
			final WidgetPanel entity = (WidgetPanel) this.pendingEntities.get(0);
			this.removedEntities.add(entity);
			this.pendingEntities.remove(entity);
		}
		while (this.removeTopEntity()) { }
	}

	/**
	 * Moves o into the removal queue from whichever list holds it; an object already in that queue
	 * ends up there once, and one found in no list is left alone and false is returned.
	 */
	public final boolean tryAdd(final Object o) {
		if (this.tryRemove(o)) {
			this.removedEntities.add(o);
			return true;
		}
		return false;
	}

	/**
	 * Looks in the removal queue, then pending, then the stack, and takes o out of the first list
	 * that holds it; only a stack removal lowers activeCount.
	 */
	public final boolean tryRemove(final Object o) {
		if (this.removedEntities.contains(o)) {
			this.removedEntities.remove(o);
			return true;
		}
		if (this.pendingEntities.contains(o)) {
			this.pendingEntities.remove(o);
			return true;
		}
		if (this.activeEntities.contains(o)) {
			this.activeEntities.remove(o);
			--this.activeCount;
			return true;
		}
		return false;
	}

	/**
	 * Turns the raw key bit set into press (event 4) and release (event 5) events, one per active
	 * mask whose state changed. With no panel live or staging, bits 0x60000 go to handleMessage as
	 * event 4, which stops the app during the splash when exactly one of them is set. A staging
	 * panel gets the events alone; otherwise the top panel and the overlays under it do. Example:
	 * pressing bit 256 gives held 0 but buttons & 65792 = 256, so 65792 is set in stateFlags and
	 * sent as a press.
	 */
	public final void setFlags(int buttons) {
		WidgetPanel topEntity = null;
		final int changed = this.lastState ^ buttons;
		if (this.activeCount <= 0 && this.currentEntity == null) {
			this.handleMessage(this, 4, null, buttons & 0x60000);
			return;
		}
		if (changed == 0) {
			return;
		}
		for (int i = 0; i < this.activeMaskCount; ++i) {
			boolean blocked = false;
			final int held = this.stateFlags & this.activeMasks[i];
			if (held != (buttons & this.activeMasks[i])) {
				if (this.currentEntity == null) {
					int j = this.activeCount - 1;
					do {
						if (j < this.activeCount) {
							boolean skip = false;
							topEntity = (WidgetPanel) this.activeEntities.get(j);
							// After the splash, mask 262144 is not delivered to a panel whose
							// focusX is -1, nor 524288 to one whose focusY is -1, and the bit is
							// not recorded in stateFlags.
							if (topEntity.focusX == -1 && this.activeMasks[i] == 262144 && this.splashTimer == 0) {
								skip = true;
							}
							if (topEntity.focusY == -1 && this.activeMasks[i] == 524288 && this.splashTimer == 0) {
								skip = true;
							}
							if (!skip) {
								if (held == 0) {
									this.stateFlags |= this.activeMasks[i];
									// The state is recorded even while removals or pending panels
									// wait, but the event is sent only when both queues are empty,
									// so panels are not sent keys while the stack is about to
									// change.
									if (this.removedEntities.isEmpty() && this.pendingEntities.isEmpty()) {
										topEntity.handleEvent(this.currentEntity, 4, null, this.activeMasks[i]);
									}
								} else {
									this.stateFlags &= ~this.activeMasks[i];
									if (this.removedEntities.isEmpty() && this.pendingEntities.isEmpty()) {
										topEntity.handleEvent(topEntity, 5, null, this.activeMasks[i]);
									}
								}
							}
						}
						--j;
					} while ((topEntity.flags & 0x80) != 0 && j >= 0);
					continue;
				}
				if (this.currentEntity.focusX == -1 && this.activeMasks[i] == 262144 && this.splashTimer == 0) {
					blocked = true;
				}
				if (this.currentEntity.focusY == -1 && this.activeMasks[i] == 524288 && this.splashTimer == 0) {
					blocked = true;
				}
				if (!blocked) {
					if (held == 0) {
						this.stateFlags |= this.activeMasks[i];
						this.currentEntity.handleEvent(this.currentEntity, 4, null, this.activeMasks[i]);
					} else {
						this.stateFlags &= ~this.activeMasks[i];
						this.currentEntity.handleEvent(this.currentEntity, 5, null, this.activeMasks[i]);
					}
				}
			}
		}
		// lastState updates only after a full pass, so a call with the same bits as last time
		// returns early at the changed check.
		this.lastState = buttons;
	}

	/**
	 * Finds the first stored object with the same index whose lastIndex matches, or is 0 when the
	 * given one is -1, copies its data into gameObject and returns true.
	 */
	public final boolean mergeAttribute(final GameObject gameObject) {
		Object o = null;
		boolean b = false;
		if (gameObject != null) {
			for (int i = 0; i < this.attributes.size; ++i) {
				o = this.attributes.get(i);
				if (o != null) {
					if (((GameObject) o).index == gameObject.index) {
						if (((GameObject) o).lastIndex == gameObject.lastIndex || (((GameObject) o).lastIndex == 0 && gameObject.lastIndex == -1)) {
							b = true;
							gameObject.copyFrom((GameObject) o);
							break;
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * Stores an object at most once; null is ignored.
	 */
	public final void addAttribute(final GameObject gameObject) {
		if (gameObject != null && !this.attributes.contains(gameObject)) {
			this.attributes.add(gameObject);
		}
	}

	public final boolean removeAttribute(final GameObject gameObject) {
		boolean remove = false;
		if (gameObject != null) {
			remove = this.attributes.remove(gameObject);
		}
		return remove;
	}

	public final boolean hasAttribute(final GameObject gameObject) {
		boolean contains = false;
		if (gameObject != null) {
			contains = this.attributes.contains(gameObject);
		}
		return contains;
	}

	// The size is packed into bits 12..31 of the id; when absent it is measured from the stream.
	public static final int getResourceSize(final int resourceId) {
		int size;
		// Example: an id whose bits 12 and up read 300 gives 300 without opening anything. With 0
		// there, skip is asked to pass 5000000 bytes and its return is taken as the length; if the
		// file is missing both calls throw, are swallowed, and 0 comes back.
		if ((size = resourceId >> 12 & 0xFFFFF) == 0) {
			final InputStream openResource = openResource(resourceId);
			try {
				size = (int) openResource.skip(5000000L);
			} catch (Exception ex) { }
			try {
				openResource.close();
			} catch (Exception ex2) { }
			System.gc();
		}
		return size;
	}

	/**
	 * Each successful call, hit or miss, adds one reference that releaseImage must drop. On a miss
	 * the file named '/' plus the id's low 12 bits is decoded; if that fails null is returned and
	 * no slot is used.
	 */
	public final Image loadImage(final int imageId, final int n) {
		Image image = null;
		int freeSlot = -1;
		// Picks the first free slot and keeps scanning for a cached copy. If all 32 slots are
		// taken and nothing matches, freeSlot stays -1 and storing the image would throw.
		for (int i = 0; i < 32; ++i) {
			if (freeSlot == -1 && this.imageIds[i] == 0) {
				freeSlot = i;
			} else if (this.imageIds[i] == imageId && this.imageSizes[i] == n) {
				++this.imageRefCounts[i];
				return this.imageCache[i];
			}
		}
		try {
			image = Image.createImage("/" + (imageId & 0xFFF));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (image != null) {
			this.imageIds[freeSlot] = imageId;
			this.imageSizes[freeSlot] = n;
			this.imageRefCounts[freeSlot] = 1;
			this.imageCache[freeSlot] = image;
		}
		System.gc();
		return image;
	}

	/**
	 * Drops one reference to the slot holding this exact Image object; the slot is freed, id back
	 * to 0, only when its count reaches 0. An image not in the cache is ignored.
	 */
	public final void releaseImage(final Image image) {
		for (int i = 0; i < 32; ++i) {
			if (this.imageCache[i] == image) {
				--this.imageRefCounts[i];
				if (this.imageRefCounts[i] <= 0) {
					this.imageIds[i] = 0;
					this.imageSizes[i] = 0;
					this.imageRefCounts[i] = 0;
					this.imageCache[i] = null;
					return;
				}
			}
		}
	}

	public final int getBackLabel() {
		return this.backLabel;
	}

	public final int getSelectLabel() {
		return this.selectLabel;
	}

	/**
	 * A value of 0 or below clears bit 0x2, the flag paintScreen checks before drawing, and
	 * requests a full redraw so the area it covered is repainted; otherwise the text resource is
	 * set and the flag raised. awayIndicator must already exist, so this needs loadGameAssets to
	 * have run with an arena sprite.
	 */
	public final void setAwayIndicatorValue(final int n) {
		if (n <= 0) {
			this.awayIndicator.flags &= -3;
			this.redrawAll = true;
			return;
		}
		this.awayIndicator.setTextResource(n);
		this.awayIndicator.setFlag(2);
	}

	/**
	 * Same rule for the home indicator: 0 or below hides it, anything else shows that text
	 * resource.
	 */
	public final void setHomeIndicatorValue(final int n) {
		if (n <= 0) {
			this.homeIndicator.flags &= -3;
			this.redrawAll = true;
			return;
		}
		this.homeIndicator.setTextResource(n);
		this.homeIndicator.setFlag(2);
	}

	public static final int absValue(final int n) {
		if (n < 0) {
			return -n;
		}
		return n;
	}

	public static final int maxInt(final int n, final int n2) {
		if (n > n2) {
			return n;
		}
		return n2;
	}

	public static final int minInt(final int n, final int n2) {
		if (n < n2) {
			return n;
		}
		return n2;
	}

	/**
	 * Integer power by repeated multiplication. A negative exponent is used by its magnitude, base
	 * 0 gives 0 even for exponent 0, and overflow wraps as Java ints do; powerInt(3, 4) = 81.
	 */
	public static final int powerInt(final int n, final int n2) {
		if (n == 0) {
			return 0;
		}
		if (n2 == 0) {
			return 1;
		}
		if (n2 == 1) {
			return n;
		}
		int n3 = n;
		for (int i = 1; i < absValue(n2); ++i) {
			n3 *= n;
		}
		return n3;
	}

	/**
	 * 12-bit fixed point: 1 becomes 4096. fromFixed shifts arithmetically, so it rounds toward
	 * negative infinity: fromFixed(-1) is -1, not 0.
	 */
	public static final int toFixed(final int n) {
		return n << 12;
	}

	public static final int fromFixed(final int n) {
		return n >> 12;
	}

	/**
	 * Multiplies in 64 bits before dropping the 12 fraction bits so the product cannot overflow
	 * midway; 1.5 * 2.0 is 6144 * 8192 >> 12 = 12288 (3.0). A result beyond int range is truncated
	 * by the cast.
	 */
	public static final int fixedMultiply(final int n, final int n2) {
		return (int) ((long) n * n2 >> 12);
	}

	/**
	 * Shifts the dividend up in 64 bits so the quotient keeps 12 fraction bits: fixedDivide(4096,
	 * 8192) = 2048 (0.5). The quotient rounds toward zero and a zero divisor throws
	 * ArithmeticException.
	 */
	public static final int fixedDivide(final int n, final int n2) {
		return (int) (((long) n << 12) / n2);
	}

	/**
	 * Digit-by-digit square root. The loop body runs 22 times (the counter is tested from 21 down
	 * to 0) and takes 44 bits: the 32 of value, read as unsigned, then 12 zero bits, so the result
	 * is sqrt(value * 4096). For a fixed-point input that is its fixed-point root: 16384 (4.0)
	 * gives 8192 (2.0).
	 */
	public static final int integerSqrt(final int value) {
		int root = 0;
		int remainder = 0;
		int bits = value;
		int iterations = 21;
		// bitwise square root, two input bits per step
		do {
			remainder = remainder << 2 | bits >> 30 & 0x3;
			bits <<= 2;
			root <<= 1;
			final int trial = (root << 1) + 1;
			if ((remainder & 0xFFFFFFFFL) >= (trial & 0xFFFFFFFFL)) {
				remainder -= trial;
				++root;
			}
		} while (iterations-- != 0);
		return root;
	}

	/**
	 * Fixed-point power by repeated fixed-point multiplication; exponent 0 gives 4096 (1.0) and a
	 * negative exponent takes the reciprocal 4096 * 4096 / result. Example: fixedPow(8192, -2)
	 * squares 2.0 to 16384 and returns 16777216 / 16384 = 1024 (0.25).
	 */
	public static final int fixedPow(final int n, final int n2) {
		if (n == 0) {
			return 0;
		}
		if (n2 == 0) {
			return 4096;
		}
		if (n2 == 1) {
			return n;
		}
		int n3 = n;
		for (int i = 1; i < absValue(n2); ++i) {
			n3 = (int) ((long) n3 * n >> 12);
		}
		if (n2 < 0) {
			n3 = 16777216 / n3;
		}
		return n3;
	}

	// Angles in 12-bit fixed point (25736 is a full turn); polynomial approximation per quadrant.
	public static final int fixedSin(final int angle) {
		int reduced = 0;
		int wrapped;
		// Example: -6434 wraps to 19302, which fixedDivide by the quarter turn 6434 puts in
		// quadrant 3, so reduced is 25736 - 19302 = 6434.
		if ((wrapped = angle % 25736) < 0) {
			wrapped += 25736;
		}
		final int quadrant;
		switch (quadrant = fromFixed(fixedDivide(wrapped, 6434))) {
			case 0: {
				reduced = wrapped;
				break;
			}
			case 1: {
				reduced = 12868 - wrapped;
				break;
			}
			case 2: {
				reduced = wrapped - 12868;
				break;
			}
			case 3: {
				reduced = 25736 - wrapped;
				break;
			}
			default: {
				break;
			}
		}
		// reduced is shifted to 24 fraction bits and squared; the polynomial 16767201 - 8314464
		// x^2 + 617261 x^4 in 24-bit coefficients follows 1 - x^2/2 + x^4/24, so angle 0 gives
		// 16767201 >> 12 = 4093, about 1.0. With the sign flipped in quadrants 1 and 2 the output
		// traces the cosine curve.
		final int n3 = reduced << 12;
		final int n4 = (int) ((long) n3 * n3 >> 24);
		int result = (int) (16767201L + (n4 * (-8314464L + (617261L * n4 >> 24)) >> 24)) >> 12;
		if (quadrant == 1 || quadrant == 2) {
			result = -result;
		}
		return result;
	}

	/**
	 * Evaluates fixedSin a quarter turn back, at 6434 - n; since fixedSin(0) is about 4096,
	 * fixedCos(6434) is about 4093 and fixedCos(0) is near 0.
	 */
	public static final int fixedCos(final int n) {
		return fixedSin(6434 - n);
	}

	/**
	 * Writes the first two components of array2 times the fixed-point factor n into array; the
	 * 64-bit products keep the multiplication from overflowing.
	 */
	public static final void scaleVector(final int[] array, final int[] array2, final int n) {
		array[0] = (int) ((long) n * array2[0] >> 12);
		array[1] = (int) ((long) n * array2[1] >> 12);
	}

	/**
	 * Fixed-point dot product of 2D vectors; each product is shifted back to 12 fraction bits
	 * before adding, so (4096, 0) dot (8192, 4096) = 8192.
	 */
	public static final int dotProduct(final int[] array, final int[] array2) {
		return (int) ((long) array[0] * array2[0] >> 12) + (int) ((long) array[1] * array2[1] >> 12);
	}

	public final int nextRandom() {
		return this.random.nextInt();
	}

	// Packs in place: header holds unpacked and packed length (little-endian), runs are 127, count hi, count lo, value.
	public static final byte[] rleEncode(final byte[] array, final int n) {
		// Literal bytes and 4-byte run records collect in a 256-byte staging buffer; when it lacks
		// room, its first 128 bytes go to out and the rest slides down. n must be at least 1,
		// since the first byte is read before the loop.
		final byte[] buffer = new byte[256];
		int bufferPos = 0;
		final byte[] out = array;
		int outPos = 4;
		short runLength = 1;
		int readPos = 0;
		byte current = array[readPos++];
		for (int i = 1; i < n; ++i) {
			byte next;
			if ((next = array[readPos++]) == current) {
				++runLength;
			} else {
				// Runs shorter than 4 stay literal because a run record takes 4 bytes, but a 127
				// byte is always written as a run record, even alone, so the decoder never
				// mistakes it for a record marker. Example: 5 5 5 5 5 9 becomes 127 0 5 5 and then
				// 9.
				if (runLength < 4 && current != 127) {
					if (256 - bufferPos < runLength) {
						System.arraycopy(buffer, 0, out, outPos, 128);
						outPos += 128;
						bufferPos -= 128;
						System.arraycopy(buffer, 128, buffer, 0, 128);
					}
					for (int j = 0; j < runLength; ++j) {
						buffer[bufferPos++] = current;
					}
				} else {
					if (256 - bufferPos < 4) {
						System.arraycopy(buffer, 0, out, outPos, 128);
						outPos += 128;
						bufferPos -= 128;
						System.arraycopy(buffer, 128, buffer, 0, 128);
					}
					buffer[bufferPos++] = Byte.MAX_VALUE;
					buffer[bufferPos++] = (byte) (runLength >> 8 & 0xFF);
					buffer[bufferPos++] = (byte) (runLength & 0xFF);
					buffer[bufferPos++] = current;
				}
				current = next;
				runLength = 1;
			}
		}
		// The last run is still open when the loop ends and is flushed by the same rule.
		if (runLength < 4 && current != 127) {
			if (256 - bufferPos < runLength) {
				System.arraycopy(buffer, 0, out, outPos, 128);
				outPos += 128;
				bufferPos -= 128;
				System.arraycopy(buffer, 128, buffer, 0, 128);
			}
			for (int j = 0; j < runLength; ++j) {
				buffer[bufferPos++] = current;
			}
		} else {
			if (256 - bufferPos < 4) {
				System.arraycopy(buffer, 0, out, outPos, 128);
				outPos += 128;
				bufferPos -= 128;
				System.arraycopy(buffer, 128, buffer, 0, 128);
			}
			buffer[bufferPos++] = Byte.MAX_VALUE;
			buffer[bufferPos++] = (byte) (runLength >> 8 & 0xFF);
			buffer[bufferPos++] = (byte) (runLength & 0xFF);
			buffer[bufferPos++] = current;
		}
		// Header: bytes 0-1 hold n and bytes 2-3 the packed length including these 4 bytes; for
		// the 6-byte example the header is 6 0 9 0.
		System.arraycopy(buffer, 0, out, outPos, bufferPos);
		final int packedLength = outPos + bufferPos;
		out[0] = (byte) (n >> 0 & 0xFF);
		out[1] = (byte) (n >> 8 & 0xFF);
		out[2] = (byte) (packedLength >> 0 & 0xFF);
		out[3] = (byte) (packedLength >> 8 & 0xFF);
		return out;
	}

	/**
	 * Takes the unpacked length from bytes 0-1 and reads records from byte 4; the packed length in
	 * bytes 2-3 is not consulted. i counts output bytes, so a run record advances it by its count.
	 * Decoding 6 0 9 0 127 0 5 5 9 gives 5 5 5 5 5 9; literal bytes past the stated length are
	 * skipped rather than stored.
	 */
	public static final byte[] rleDecode(final byte[] array) {
		final int n = (array[0] & 0xFF) << 0 | (array[1] & 0xFF) << 8;
		final byte[] array2 = new byte[n];
		int readPos = 4;
		int writePos = 0;
		for (int i = 0; i < n; ++i) {
			final byte b;
			if ((b = array[readPos++]) == Byte.MAX_VALUE) {
				short count = (short) ((array[readPos] & 0xFF) << 8 | array[readPos + 1] & 0xFF);
				i += count - 1;
				final byte repeated = array[readPos + 2];
				while (count-- > 0) {
					array2[writePos++] = repeated;
				}
				readPos += 3;
			} else if (writePos < array2.length) {
				array2[writePos++] = b;
			} else {
				++writePos;
			}
		}
		return array2;
	}

	/**
	 * Sorts whole rows by the given column, largest first, when no index array is passed; with one
	 * it does nothing.
	 */
	public static final void sortRows(final int[][] array, final int[] array2, final int count, final int passThrough, final int column) {
		if (array2 == null) {
			quickSortRows(array, passThrough, 0, count - 1, column);
		}
	}

	/**
	 * Reorders only the index array, comparing keys at array[index * stride + column]; the data
	 * array is untouched. Without an index array nothing happens.
	 */
	public static final void heapSortIndexed(final int[] array, final int[] array2, final int count, final int stride, final int column) {
		if (array2 != null) {
			buildIndexHeap(array, array2, count, stride, column);
		}
	}

	/**
	 * Same as heapSortIndexed for short keys.
	 */
	public static final void heapSortShortIndexed(final short[] array, final int[] array2, final int count, final int stride, final int column) {
		if (array2 != null) {
			buildShortIndexHeap(array, array2, count, stride, column);
		}
	}

	// Sorts rows in descending order of the given column.
	private static final void quickSortRows(final int[][] array, final int passThrough, final int low, final int high, final int column) {
		// Two rows are swapped directly if out of order. Otherwise the middle row is the pivot,
		// parked at high; left stops at a smaller key and right at a larger one, those rows swap,
		// and when the pointers meet the pivot goes to that position and each side is sorted
		// recursively.
		int left = low;
		int right = high;
		if (left >= right) {
			return;
		}
		if (left == right - 1) {
			if (array[left][column] < array[right][column]) {
				final int[] swap = array[left];
				array[left] = array[right];
				array[right] = swap;
			}
			return;
		}
		final int[] pivot = array[left + right >> 1];
		array[left + right >> 1] = array[right];
		array[right] = pivot;
		while (left < right) {
			while (array[left][column] >= pivot[column] && left < right) {
				++left;
			}
			while (pivot[column] >= array[right][column] && left < right) {
				--right;
			}
			if (left < right) {
				final int[] swap = array[left];
				array[left] = array[right];
				array[right] = swap;
			}
		}
		array[high] = array[right];
		array[right] = pivot;
		quickSortRows(array, passThrough, low, left - 1, column);
		quickSortRows(array, passThrough, right + 1, high, column);
	}

	/**
	 * Heap pass over the index array: first sifts down every node from the middle back to 0, then
	 * repeatedly swaps position 0 with the end of the shrinking range and sifts the new position 0
	 * down.
	 */
	private static final void buildIndexHeap(final int[] array, final int[] array2, final int n, final int n2, final int n3) {
		for (int i = (n >> 1) - 1; i >= 0; --i) {
			siftDownIndexed(array, array2, n2, i, n - 1, n3);
		}
		for (int n4 = n - 1; n4 >= 1; --n4) {
			final int n5 = array2[0];
			array2[0] = array2[n4];
			array2[n4] = n5;
			siftDownIndexed(array, array2, n2, 0, n4 - 1, n3);
		}
	}

	/**
	 * Children of i are 2i and 2i + 1, limited to n3. The child with the smaller key is chosen and
	 * swapped with i while i's key is larger, so smaller keys move toward position 0.
	 */
	private static final void siftDownIndexed(final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4) {
		int i = n2;
		boolean done = false;
		while (i << 1 <= n3 && !done) {
			final int left = i << 1;
			final int child;
			if (left == n3) {
				child = left;
			} else if (array[array2[left] * n + n4] < array[array2[left + 1] * n + n4]) {
				child = left;
			} else {
				child = left + 1;
			}
			if (array[array2[i] * n + n4] > array[array2[child] * n + n4]) {
				final int n10 = array2[i];
				array2[i] = array2[child];
				array2[child] = n10;
				i = child;
				continue;
			}
			done = true;
		}
	}

	/**
	 * Same heap pass as buildIndexHeap, with short keys.
	 */
	private static final void buildShortIndexHeap(final short[] array, final int[] array2, final int n, final int n2, final int n3) {
		for (int i = (n >> 1) - 1; i >= 0; --i) {
			siftDownShortIndexed(array, array2, n2, i, n - 1, n3);
		}
		for (int n4 = n - 1; n4 >= 1; --n4) {
			final int n5 = array2[0];
			array2[0] = array2[n4];
			array2[n4] = n5;
			siftDownShortIndexed(array, array2, n2, 0, n4 - 1, n3);
		}
	}

	/**
	 * Same sift as siftDownIndexed, with short keys.
	 */
	private static final void siftDownShortIndexed(final short[] array, final int[] array2, final int n, final int n2, final int n3, final int n4) {
		int i = n2;
		boolean done = false;
		while (i << 1 <= n3 && !done) {
			final int left = i << 1;
			final int child;
			if (left == n3) {
				child = left;
			} else if (array[array2[left] * n + n4] < array[array2[left + 1] * n + n4]) {
				child = left;
			} else {
				child = left + 1;
			}
			if (array[array2[i] * n + n4] > array[array2[child] * n + n4]) {
				final int n10 = array2[i];
				array2[i] = array2[child];
				array2[child] = n10;
				i = child;
				continue;
			}
			done = true;
		}
	}

	/**
	 * Little-endian: 0x01020304 is stored as 04 03 02 01 at offsets n2 to n2 + 3.
	 */
	public static final void writeInt(int n, final byte[] array, int n2) {
		for (int i = 0; i < 4; ++i) {
			array[n2] = (byte) (n & 0xFF);
			n >>= 8;
			++n2;
		}
	}

	/**
	 * Reads the four bytes from the highest one down, so it undoes writeInt.
	 */
	public static final int readInt(final byte[] array, int n) {
		int n2 = 0;
		n += 4;
		for (int i = 0; i < 4; ++i) {
			n2 <<= 8;
			n2 |= (array[--n] & 0xFF);
		}
		return n2;
	}

	/**
	 * Two bytes, low byte first.
	 */
	public static final void writeShort(short n, final byte[] array, int n2) {
		for (int i = 0; i < 2; ++i) {
			array[n2] = (byte) (n & 0xFF);
			n >>= 8;
			++n2;
		}
	}

	/**
	 * The high byte lands in the sign position, so bytes FF FF read back as -1.
	 */
	public static final short readShort(final byte[] array, int n) {
		short n2 = 0;
		n += 2;
		for (int i = 0; i < 2; ++i) {
			n2 <<= 8;
			n2 |= (short) ((short) array[--n] & 0xFF);
		}
		return n2;
	}

	/**
	 * Counts digits by growing a power of ten until n divided by it is 0, plus one for a minus
	 * sign: -45 gives 3. Zero gives 0, which intToBytes handles separately.
	 */
	private static final int decimalDigitCount(int n) {
		int n2 = 0;
		int n3 = 1;
		if (n < 0) {
			++n2;
			n = -n;
		}
		while (n / n3 != 0) {
			n3 *= 10;
			++n2;
		}
		return n2;
	}

	/**
	 * Returns a zeroed buffer one byte longer than n so a terminator always fits; n of 0 gives
	 * null.
	 */
	public static final byte[] newByteArray(final int n) {
		if (n == 0) {
			return null;
		}
		final byte[] array = new byte[n + 1];
		for (int i = 0; i < array.length; ++i) {
			array[i] = 0;
		}
		return array;
	}

	/**
	 * Allocates an empty buffer sized for the C string in array; it copies nothing, cloneCString
	 * does that afterwards.
	 */
	public static final byte[] copyByteArray(final byte[] array) {
		return newByteArray(cStringLength(array));
	}

	public static final byte[] allocStringBytes(final String s) {
		return newByteArray(s.length());
	}

	/**
	 * Copies the bytes up to the terminator into a fresh buffer with one extra zero byte; null
	 * gives null.
	 */
	public static final byte[] cloneCString(final byte[] array) {
		if (array == null) {
			return null;
		}
		final int cStringLength = cStringLength(array);
		final byte[] copy = copyByteArray(array);
		System.arraycopy(array, 0, copy, 0, cStringLength);
		return copy;
	}

	/**
	 * Length up to the first zero byte, scanning from index 1, so any non-null array reports at
	 * least 1 even if it starts with 0; an array with no zero gives its full length, and null
	 * gives 0.
	 */
	public static final int cStringLength(final byte[] array) {
		if (array == null) {
			return 0;
		}
		int n;
		for (n = 1; n < array.length && array[n] != 0; ++n) { }
		return n;
	}

	/**
	 * Joins two C strings into a new array. If one is null the other is cloned, and null comes
	 * back only when both are. When the first array has room after its text, all of it is copied
	 * and the second string written after the text; otherwise a buffer of exactly both lengths
	 * plus a terminator is made.
	 */
	public static final byte[] concatCStrings(final byte[] array, final byte[] array2, final boolean b) {
		int n = 0;
		boolean both = true;
		final int n2 = cStringLength(array);
		final int cStringLength = cStringLength(array2);
		final int n4 = n2 + cStringLength;
		byte[] cloneCString = null;
		if (array == null && array2 == null) {
			return null;
		}
		if (array == null) {
			cloneCString = cloneCString(array2);
			both = false;
		}
		if (array2 == null) {
			cloneCString = cloneCString(array);
			both = false;
		}
		if (both) {
			if (array.length - n2 - 1 < cStringLength) {
				cloneCString = newByteArray(n4);
				System.arraycopy(array, 0, cloneCString, 0, n2);
			} else {
				cloneCString = copyRange(array, 0, array.length);
			}
			int n5;
			for (n5 = n2; n5 < n4; ++n5) {
				cloneCString[n5] = array2[n++];
			}
			cloneCString[n5] = 0;
		}
		return cloneCString;
	}

	/**
	 * Writes digits from the right end leftward, with 45 ('-') in front for negatives: -45 becomes
	 * 45, 52, 53 and a zero terminator. Zero yields the single digit 48.
	 */
	public static final byte[] intToBytes(final int n) {
		int n2 = 0;
		byte[] newByteArray = null;
		final int n3;
		if ((n3 = decimalDigitCount(n)) == 0) {
			(newByteArray = newByteArray(1))[0] = 48;
		} else {
			newByteArray = newByteArray(n3);
			int n4 = n;
			if (n4 < 0) {
				newByteArray[0] = 45;
				n2 = 1;
				n4 = -n4;
			}
			int n5 = n3 - 1;
			while (n5 >= n2) {
				newByteArray[n5] = (byte) (48 + (n4 - 10 * (n4 / 10)));
				n4 /= 10;
				--n5;
			}
		}
		return newByteArray;
	}

	/**
	 * Keeps only the low 8 bits of each char, so the bytes match the text only for characters
	 * below 256.
	 */
	public static final byte[] stringToBytes(final String s) {
		final byte[] allocStringBytes = allocStringBytes(s);
		final int length = s.length();
		for (int i = 0; i < length; ++i) {
			allocStringBytes[i] = (byte) s.charAt(i);
		}
		return allocStringBytes;
	}

	/**
	 * Copies n2 bytes from offset n into a terminated buffer. If the copy fails, including when n2
	 * is 0 and no buffer was made, three zero bytes come back, which read as an empty C string.
	 */
	public static final byte[] copyRange(final byte[] array, final int n, final int n2) {
		final byte[] array2 = newByteArray(n2);
		final byte[] array3 = { 0, 0, 0 };
		try {
			System.arraycopy(array, n, array2, 0, n2);
		}
		catch (Exception ex) {
			return array3;
		}
		return array2;
	}

	/**
	 * Decodes the entry with the platform's default charset up to its terminator; because
	 * cStringLength returns at least 1, an empty entry still yields one character.
	 */
	public static final String loadString(final int n) {
		final byte[] loadResourceEntry = loadResourceEntry(n);
		return new String(loadResourceEntry, 0, cStringLength(loadResourceEntry));
	}

	// The resource data starts with a table of 16-bit big-endian offsets at byte 3.
	public static final byte[] loadResourceEntry(final int n) {
		byte[] entry = null;
		if (n != -1 && instance.resourceData != null) {
			// Entry n starts at the offset stored at 3 + 2n and ends where entry n + 1 starts, so
			// the table holds one more offset than entries. Example: offsets 40 and 52 at bytes
			// 7-10 make entry 2 the 12 bytes at 40 to 51. Entry 153 gets the version patched in; n
			// of -1 or no loaded data gives null.
			final short indexPos = (short) (3 + n * 2);
			final byte[] data = instance.resourceData;
			final short start = (short) ((short) (data[indexPos] & 0xFF) << 8 | (short) (data[(short) (indexPos + 1)] & 0xFF));
			final short end = (short) ((short) (data[(short) (indexPos + 2)] & 0xFF) << 8 | (short) (data[(short) (indexPos + 3)] & 0xFF));
			entry = copyRange(data, start, (short) (end - start));
		}
		if (n == 153) {
			replaceVersionTag(entry);
		}
		return entry;
	}

	/**
	 * Finds the first copy of a fixed nine-byte marker and overwrites it in place with appVersion,
	 * padding with spaces (32) up to nine bytes so the entry keeps its length.
	 */
	private static final void replaceVersionTag(final byte[] array) {
		if (AppNHL2007.appVersion == null) {
			return;
		}
		for (int i = 0; i < array.length - 9; ++i) {
			if ((array[i] & 0xFF) == 0x25 && (array[i + 1] & 0xFF) == 0x56 && (array[i + 2] & 0xFF) == 0x45 && (array[i + 3] & 0xFF) == 0x52 && (array[i + 4] & 0xFF) == 0x53 && (array[i + 5] & 0xFF) == 0x49 && (array[i + 6] & 0xFF) == 0x4F && (array[i + 7] & 0xFF) == 0x4E && (array[i + 8] & 0xFF) == 0x25) {
				int j = 0;
				while (j < AppNHL2007.appVersion.length) {
					array[i + j] = AppNHL2007.appVersion[j];
					++j;
				}
				for (int k = j; k <= 8; ++k) {
					array[i + k] = 32;
				}
				return;
			}
		}
	}

	/**
	 * Copies at most n bytes, stopping at the source terminator; a terminator is written only if
	 * fewer than n bytes were copied, so a source of n or more characters leaves no terminator
	 * within those n bytes.
	 */
	public static final void copyCString(final byte[] array, final byte[] array2, final int n) {
		int i = 0;
		while (i < n && array2[i] != 0) {
			array[i] = array2[i];
			++i;
		}
		if (i < n) {
			array[i] = 0;
		}
	}

	/**
	 * Template text is given; the replacement is resource entry n.
	 */
	public static final byte[] replaceTokenWithResource(final byte[] array, final int n, final char c) {
		return replaceTokenWithBytes(array, loadResourceEntry(n), c);
	}

	/**
	 * Template is resource entry n and the replacement resource entry n2.
	 */
	public static final byte[] replaceTokenWithResourceId(final int n, final int n2, final char c) {
		return replaceTokenWithResourceBytes(n, loadResourceEntry(n2), c);
	}

	/**
	 * Template is resource entry n; the replacement bytes are given.
	 */
	public static final byte[] replaceTokenWithResourceBytes(final int n, final byte[] array, final char c) {
		return replaceTokenWithBytes(loadResourceEntry(n), array, c);
	}

	// Replaces the first token character and the character after it with the given text.
	public static final byte[] replaceTokenWithBytes(final byte[] array, final byte[] array2, final char c) {
		if (array == null) {
			return null;
		}
		int n = 0;
		while (array[n] != c) {
			++n;
			if (n >= array.length) {
				return array;
			}
		}
		final byte[] prefix;
		if ((prefix = newByteArray(n)) != null) {
			System.arraycopy(array, 0, prefix, 0, n);
		}
		// The token is two bytes, the marker c and the one after it: with c = '%', A%1B yields
		// prefix A and suffix B around the new text. A template without c comes back unchanged,
		// and a token at index 0 gives a null prefix, so concatCStrings just clones the new text.
		n += 2;
		final byte[] suffix = newByteArray(array.length - n);
		System.arraycopy(array, n, suffix, 0, array.length - n);
		return concatCStrings(concatCStrings(prefix, array2, false), suffix, true);
	}

	/**
	 * Standard reflected CRC-32 table for polynomial 0xEDB88320, one entry per byte value.
	 */
	private static final long[] buildCrcTable() {
		final long[] array = new long[256];
		for (int i = 0; i < 256; ++i) {
			long n = i;
			for (int j = 0; j < 8; ++j) {
				if ((n & 0x1L) != 0x0L) {
					n = 0xEDB88320L ^ n >> 1;
				} else {
					n >>= 1;
				}
			}
			array[i] = n;
		}
		return array;
	}

	/**
	 * Standard CRC-32 over n2 bytes from offset n, starting from all ones and inverting at the
	 * end; the ASCII digits 1 to 9 give the well-known check value 0xCBF43926.
	 */
	public static final int computeCrc32(final byte[] array, final int n, final int n2) {
		long crc = 0xFFFFFFFFL;
		for (int i = n; i < n + n2; ++i) {
			crc = crcTable[(int) ((crc ^ array[i] & 0xFF) & 0xFFL)] ^ crc >> 8;
		}
		return (int) (crc ^ 0xFFFFFFFFL);
	}

	public final void repaintCanvas() {
		this.canvas.repaint();
	}

	/**
	 * Queues the main menu panel; settings[28] = 0 picks one layout resource and any other value
	 * the second.
	 */
	public final void showMenu(final boolean b) {
		MenuSprite menu;
		if (this.settings[28] == 0) {
			menu = new MenuSprite(540768);
		} else {
			menu = new MenuSprite(737283);
		}
		this.addEntity(menu);
	}

	/**
	 * Empties the stack and schedules command 2; updateFrame runs it two frames later through
	 * handleMessage(10).
	 */
	public final void queueMenuCommand() {
		this.clearPending();
		this.pendingCommand = 2;
		this.menuPending = true;
	}

	/**
	 * Schedules command 3; a nonzero commandArg adds an options screen over the menu when it runs.
	 */
	public final void queueCommandWithArg(final int commandArg) {
		this.clearPending();
		this.commandArg = commandArg;
		this.pendingCommand = 3;
		this.menuPending = true;
	}

	/**
	 * Builds and starts a team object for index n with -1 as its second argument; loadGame uses it
	 * when no saved roster exists yet.
	 */
	public final Coach createRoster(final int n) {
		final Coach coach = new Coach(n, -1);
		coach.start(0);
		return coach;
	}

	/**
	 * Queues command 0 to start a match and sets commandArg bits that handleMessage copies into
	 * the Game flags, all but bit 0, which becomes the constructor's user-is-home argument. Bits
	 * already in commandArg are kept; handleMessage resets it after running.
	 */
	public final void startMatch(final int homeIndex, final int awayIndex, final boolean userIsHome, final boolean clearCoachingRecords) {
		// Clearing writes four 0xFF bytes to records 3 and 4 of the coaching store; if the store
		// is missing the exception is swallowed and nothing changes.
		if (clearCoachingRecords) {
			try {
				RecordStore openRecordStore;
				if ((openRecordStore = RecordStore.openRecordStore("coaching.sav", false)) != null) {
					final byte[] array = new byte[4];
					array[0] = -1;
					array[1] = -1;
					array[2] = -1;
					array[3] = -1;
					openRecordStore.setRecord(3, array, 0, 4);
					openRecordStore.setRecord(4, array, 0, 4);
					openRecordStore.closeRecordStore();
					System.gc();
				}
			} catch (Exception ex) { }
		}
		this.clearPending();
		this.homeIndex = homeIndex;
		this.awayIndex = awayIndex;
		if (userIsHome) {
			this.commandArg |= 0x1;
		}
		if (this.hasRosters && this.league != null) {
			// Once the user's game count reaches maxGames, 0x4000 is set. If both teams are the
			// pair at bracket[3][0], each team whose flags2 equals getSettingValue(5) >> 1 adds
			// 262144 (home) or 524288 (away): with settings[5] = 1 the value is 5, so flags2 must
			// be 2.
			if (this.league.userGameCount >= this.league.maxGames) {
				this.commandArg |= 0x4000;
				if ((this.league.bracket[3][0][0] == homeIndex || this.league.bracket[3][0][0] == awayIndex)
						&& (this.league.bracket[3][0][1] == homeIndex || this.league.bracket[3][0][1] == awayIndex)) {
					if (this.league.teams[homeIndex].flags2 + 1 == (this.getSettingValue(5) >> 1) + 1) {
						this.commandArg |= 262144;
					}
					if (this.league.teams[awayIndex].flags2 + 1 == (this.getSettingValue(5) >> 1) + 1) {
						this.commandArg |= 524288;
					}
				}
			} else if (!this.league.isEligible(homeIndex)) {
				// Before that limit, a home team that isEligible rejects adds 65536.
				this.commandArg |= 65536;
			}
		}
		this.pendingCommand = 0;
		this.menuPending = true;
	}

	/**
	 * Reads record 8 of the save store when combined rosters are in use, otherwise record 2, and
	 * starts that match without clearing coaching records.
	 */
	public final void loadSavedGame() {
		RecordStore openRecordStore = null;
		final byte[] array = new byte[12];
		int pos = 0;
		int recordId = 2;
		if (this.hasRosters) {
			recordId = 8;
		}
		try {
			openRecordStore = RecordStore.openRecordStore("savegame.sav", false);
		} catch (Exception ex) { }
		try {
			// pos becomes the record length, so the three ints are the record's last 12 bytes:
			// away team at the end, home team before it, and the user-is-home flag first.
			pos = openRecordStore.getRecord(recordId, array, 0);
		} catch (Exception ex2) { }
		// three little-endian ints, read backwards from the end of the record
		final int awayTeam = ((array[--pos] & 0xFF) << 24) | ((array[--pos] & 0xFF) << 16) | ((array[--pos] & 0xFF) << 8) | ((array[--pos] & 0xFF) << 0);
		final int homeTeam = ((array[--pos] & 0xFF) << 24) | ((array[--pos] & 0xFF) << 16) | ((array[--pos] & 0xFF) << 8) | ((array[--pos] & 0xFF) << 0);
		final int flag = ((array[--pos] & 0xFF) << 24) | ((array[--pos] & 0xFF) << 16) | ((array[--pos] & 0xFF) << 8) | ((array[--pos] & 0xFF) << 0);
		try {
			openRecordStore.closeRecordStore();
		} catch (Exception ex3) { }
		System.gc();
		this.startMatch(homeTeam, awayTeam, flag != 0, false);
	}

	public final void queueLoadScreen(final int n) {
		// The screen is made before the stack is emptied: a tick that finds nothing on it ends the
		// app, and the first load of a class can take that long.
		final Command command = new Command(1327181, n);
		this.clearPending();
		if (n != -1) {
			// A real load screen, n not -1, zeroes option bytes 15 to 27.
			this.settings[15] = 0;
			this.settings[16] = 0;
			this.settings[17] = 0;
			this.settings[18] = 0;
			this.settings[19] = 0;
			this.settings[20] = 0;
			this.settings[21] = 0;
			this.settings[22] = 0;
			this.settings[23] = 0;
			this.settings[24] = 0;
			this.settings[25] = 0;
			this.settings[26] = 0;
			this.settings[27] = 0;
		}
		this.addEntity(command);
	}

	/**
	 * Schedules command 4, which calls queueLoadScreen with this value once the stack has emptied.
	 */
	public final void queueCommandWithValue(final int commandArg) {
		this.clearPending();
		this.commandArg = commandArg;
		this.pendingCommand = 4;
		this.menuPending = true;
	}

	// Merges the best players of a team into a combined lineup, slot by slot within each position group.
	public final Coach mergeLineup(Coach coach, final Coach coach2, final int tier) {
		final int[] scores;
		// With no lineup yet, a new team object is set up (id 30 for tier 2, 31 otherwise); each
		// slot gets a baseline score of its weight percent in bits 16-23 and takes the new team's
		// own code.
		if (coach == null) {
			if (tier == 2) {
				coach = new Coach(30, -1);
			} else {
				coach = new Coach(31, -1);
			}
			coach.start(0);
			coach.setupTeam(true, true);
			scores = coach.formation.partDepth;
			for (int i = coach.formation.partCount - 1; i >= 0; --i) {
				// Weight percent treats partPivotZ as a fixed-point fraction: 3072 (0.75) gives
				// 100 * 3072 >> 12 = 75.
				final int weightBits = (100 * coach.formation.partPivotZ[i] >> 12 & 0xFF) << 16;
				scores[i] = 0 + weightBits + 0;
				copyCString(coach.formation.teamCode[i], coach.nameBytes, 4);
			}
		} else {
			scores = coach.formation.partDepth;
		}
		coach2.setupTeam(true, true);
		int groupStart = 0;
		int currentGroup = -1;
		int groupEnd = 0;
		final int[] order = new int[coach2.formation.partCount];
		for (int i = 0; i < coach2.formation.partCount; ++i) {
			order[i] = i;
		}
		// Slots of one position group run from groupStart for positionCodes[group] entries; a new
		// group begins whenever coach2's position value changes, so slot ranges follow coach2's
		// layout.
		for (int j = 0; j < coach2.formation.partCount; ++j) {
			final int group = coach2.formation.position[j];
			if (currentGroup != group) {
				currentGroup = group;
				groupStart = j;
				groupEnd = j + this.positionCodes[group];
			}
			// The score packs the award count from packPlayerStats' top byte into bits 24-30, the
			// weight percent into bits 16-23 and ratings 0 + 3 into the low 16 bits, so awards
			// outrank weight and weight outranks that sum.
			final int score = ((packPlayerStats(coach2, j) >> 24 & 0x7F) << 24) + ((100 * coach2.formation.partPivotZ[j] >> 12 & 0xFF) << 16) + ((coach2.attributeRatings[j][0] + coach2.attributeRatings[j][3] & 0xFFFF) >> 0);
			int k = groupStart;
			while (k < groupEnd) {
				// The player takes the first slot in its range with the same position and a lower
				// score; later slots shift down one and the last falls out. -(j + 1) marks a slot
				// filled from coach2: with three slots and a win at slot 1, slot 2 gets slot 1's
				// old entry and slot 1 the new player.
				if (coach2.formation.position[j] != coach.formation.position[k] || score <= scores[k]) {
					++k;
					continue;
				}
				if (groupStart + groupEnd - k - 1 < coach2.formation.partCount) {
					for (int m = groupEnd - groupStart - 1; m > k - groupStart; --m) {
						order[groupStart + m] = order[groupStart + m - 1];
						scores[groupStart + m] = scores[groupStart + m - 1];
					}
				}
				order[k] = -(j + 1);
				scores[k] = score;
				break;
			}
		}
		// Existing players that moved are copied from their old slot to the new one. Shifts only
		// move entries to higher slots, so walking from the top down reads each source before it
		// is overwritten.
		for (int l = coach.formation.partCount - 1; l >= 0; --l) {
			if (order[l] >= 0 && order[l] != l) {
				final int from = order[l];
				copyCString(coach.formation.playerName[l], coach.formation.playerName[from], 16);
				coach.formation.jerseyNumber[l] = coach.formation.jerseyNumber[from];
				copyCString(coach.formation.teamCode[l], coach.formation.teamCode[from], 4);
				coach.formation.partScaleX[l] = coach.formation.partScaleX[from];
				coach.formation.partScaleY[l] = coach.formation.partScaleY[from];
				coach.formation.partAngleX[l] = coach.formation.partAngleX[from];
				coach.formation.partAngleY[l] = coach.formation.partAngleY[from];
				coach.formation.partAngleZ[l] = coach.formation.partAngleZ[from];
				coach.formation.partPivotX[l] = coach.formation.partPivotX[from];
				coach.formation.partPivotY[l] = coach.formation.partPivotY[from];
				coach.formation.partPivotZ[l] = coach.formation.partPivotZ[from];
				coach.attributeRatings[l][6] = coach.attributeRatings[from][6];
			}
		}
		// Then the marked slots receive coach2's players, with coach2's own code as team code;
		// coach2's formation is released at the end, so it must be set up again before further
		// use.
		for (int slot = 0; slot < coach2.formation.partCount; ++slot) {
			if (order[slot] < 0) {
				final int source = absValue(order[slot]) - 1;
				copyCString(coach.formation.playerName[slot], coach2.formation.playerName[source], 16);
				coach.formation.jerseyNumber[slot] = coach2.formation.jerseyNumber[source];
				copyCString(coach.formation.teamCode[slot], coach2.nameBytes, 4);
				coach.formation.partScaleX[slot] = coach2.formation.partScaleX[source];
				coach.formation.partScaleY[slot] = coach2.formation.partScaleY[source];
				coach.formation.partAngleX[slot] = coach2.formation.partAngleX[source];
				coach.formation.partAngleY[slot] = coach2.formation.partAngleY[source];
				coach.formation.partAngleZ[slot] = coach2.formation.partAngleZ[source];
				coach.formation.partPivotX[slot] = coach2.formation.partPivotX[source];
				coach.formation.partPivotY[slot] = coach2.formation.partPivotY[source];
				coach.formation.partPivotZ[slot] = coach2.formation.partPivotZ[source];
				coach.attributeRatings[slot][6] = coach2.attributeRatings[source][6];
			}
		}
		coach2.releaseFormation();
		return coach;
	}

	/**
	 * Creates the media manager; the constructor calls this before anything uses engine.
	 */
	public final void init() {
		this.engine = new MediaManager();
	}

	/**
	 * Dispatches app-level messages by eventId: 1001 closes the current match screens, 10 runs the
	 * queued command, and 4 with key value 262144 or 131072 during the splash stops the loop.
	 * Other ids change nothing.
	 */
	public final void handleMessage(final AppNHL2007 sender, final int eventId, final Object data, final int param) {
		if (eventId == 1001) {
			if (this.selectedSlots != null) {
				this.selectedSlots = null;
			}
			if (this.currentPanel != null) {
				// The score panel and ticker strip move to the removal queue and the match
				// reference is dropped.
				this.tryAdd(this.currentPanel);
				this.currentPanel = null;
			}
			if (this.currentMenu != null) {
				this.tryAdd(this.currentMenu);
				this.currentMenu = null;
			}
			this.currentMatch = null;
			return;
		}
		// run the command queued from the menus
		if (eventId == 10) {
			switch (this.pendingCommand) {
				case 0: {
					// Command 0 unloads the roster and main resource data before building the
					// Game; bit 0 of commandArg is its user-is-home argument and the other bits
					// are ORed into its flags.
					this.releaseRosterResource();
					this.releaseMainResource();
					System.gc();
					this.currentMatch = new Game(this.homeIndex, this.awayIndex, (this.commandArg & 0x1) != 0x0);
					if (this.currentMatch != null) {
						this.addEntity(this.currentMatch);
						this.currentMatch.flags |= this.commandArg & ~1;
					}
					break;
				}
				case 1: {
					// Command 1 plays the two merged rosters built by startGameSetup: user-is-home
					// is commandArg == 1, flag 0x20000 marks the match, both rosters load the same
					// stream and become the match's coaches, and the fields are released.
					this.currentMatch = new Game(this.homeRoster.index, this.awayRoster.index, this.commandArg == 1);
					if (this.currentMatch != null) {
						this.addEntity(this.currentMatch);
						this.currentMatch.flags |= 0x20000;
						this.homeRoster.resourceId = 483370;
						this.awayRoster.resourceId = 483370;
						this.homeRoster.loadStream(483370);
						this.awayRoster.loadStream(483370);
						this.currentMatch.homeCoach = this.homeRoster;
						this.currentMatch.awayCoach = this.awayRoster;
						this.hasRosters = true;
					}
					this.homeRoster = null;
					this.awayRoster = null;
					break;
				}
				case 2: {
					this.showMenu(false);
					break;
				}
				case 3: {
					// Command 3 reloads the text resource only when resourceId is -1, picking it
					// from settings[28] as loadGameAssets does and clearing both indicator texts
					// first.
					if (this.resourceId == -1) {
						switch (this.settings[28]) {
							case 0:
							case 1: {
								this.resourceId = 42877027;
								break;
							}
							case 2: {
								this.resourceId = 46555236;
								break;
							}
							case 3: {
								this.resourceId = 44949605;
								break;
							}
							default:
								break;
						}
						this.homeIndicator.setTextResource(-1);
						this.awayIndicator.setTextResource(-1);
						System.out.println("m_iResFileName : " + this.resourceId);
						this.loadResourceData();
					}
					this.showMenu(false);
					if (this.commandArg != 0) {
						this.addEntity(new OptionsScreen(958470));
					}
					break;
				}
				case 4: {
					this.queueLoadScreen(this.commandArg);
					break;
				}
				default:
					break;
			}
			// Every command leaves the queue empty and both team indices unset, so no value
			// carries over into the next command.
			this.homeIndex = -1;
			this.awayIndex = -1;
			this.menuPending = false;
			this.pendingCommand = -1;
			this.commandArg = 0;
			return;
		}
		if (eventId == 4 && (param == 262144 || param == 131072) && this.splashTimer > 0) {
			try {
				this.running = false;
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Builds dialog 133 for widgetPanel with three resource items carrying values 0, 1 and -1.
	 */
	public final void showItemDialog(final WidgetPanel widgetPanel) {
		final DialogPanel dialogPanel = new DialogPanel(133, null, widgetPanel);
		dialogPanel.addItemFromResource(50, 0);
		dialogPanel.addItemFromResource(61, 1);
		dialogPanel.addItemFromResource(134, -1);
		this.addEntity(dialogPanel);
	}

	// Mode 0 lists skaters, mode 1 lists the first goalie of each team.
	public final void buildStatsPanel(final Coach[] teams, final int teamCount, final int mode) {
		int[] array2 = null;
		int rows = 0;
		int columns = 0;
		int rowIndex = 0;
		int scale = 0;
		// Column 0 of each row holds the slot and column 1 the team index; the header array holds
		// the resource id of each column title. Mode 0 reserves 15 rows per team, so each team may
		// list at most 15 matching players.
		switch (mode) {
			case 0: {
				columns = 12;
				scale = 3072;
				(array2 = new int[12])[0] = 50;
				array2[1] = 51;
				array2[2] = 52;
				array2[3] = 55;
				array2[4] = 353;
				array2[5] = 60;
				array2[6] = 56;
				array2[7] = 54;
				array2[8] = 53;
				array2[9] = 57;
				array2[10] = 58;
				array2[11] = 59;
				break;
			}
			case 1: {
				rows = teamCount;
				columns = 9;
				// During a match mode 1 has 8 columns, without the one filled from rating 9 below.
				if (this.currentMatch != null) {
					--columns;
				}
				scale = 16;
				(array2 = new int[columns])[0] = 61;
				array2[1] = 51;
				array2[2] = 62;
				array2[3] = 63;
				array2[4] = 64;
				if (columns == 9) {
					array2[5] = 268;
					array2[6] = 52;
					array2[7] = 55;
					array2[8] = 353;
					break;
				}
				array2[5] = 52;
				array2[6] = 55;
				array2[7] = 353;
				break;
			}
			default:
				break;
		}
		if (mode == 0) {
			rows = 15 * teamCount;
		}
		final short[] array3 = new short[rows * columns];
		// Teams without a formation are set up first; when a league exists each formation is
		// released again after its rows are read.
		for (int i = 0; i < teamCount; ++i) {
			final Coach coach = teams[i];
			final int index = coach.index;
			if (coach.formation == null) {
				coach.setupTeam(true, false);
			}
			for (int j = 0; j < coach.formation.partCount; ++j) {
				final int group = coach.formation.position[j];
				boolean include = false;
				switch (mode) {
					case 0: {
						include = group == 1 || group == 2 || group == 3 || group == 4 || group == 5;
						break;
					}
					case 1: {
						include = group == 6;
						break;
					}
					default:
						break;
				}
				if (include) {
					final int n6 = rowIndex * columns;
					array3[n6 + 0] = (short) j;
					array3[n6 + 1] = (short) index;
					switch (mode) {
						case 0: {
							int goals = coach.attributeRatings[j][0];
							final Game currentMatch;
							// While a match with flag 0x8000 runs, the live per-slot offset of the
							// matching side is added to rating 0.
							if (this.currentMatch != null && ((currentMatch = this.currentMatch).flags & 0x8000) != 0x0) {
								if (coach == currentMatch.homeCoach) {
									goals += currentMatch.homeOffsets[j];
								} else {
									goals += currentMatch.awayOffsets[j];
								}
							}
							array3[n6 + 2] = (short) goals;
							array3[n6 + 3] = coach.attributeRatings[j][3];
							array3[n6 + 4] = (short) (array3[n6 + 2] + array3[n6 + 3]);
							array3[n6 + 5] = coach.attributeRatings[j][7];
							array3[n6 + 6] = coach.attributeRatings[j][4];
							array3[n6 + 7] = coach.attributeRatings[j][2];
							array3[n6 + 8] = coach.attributeRatings[j][1];
							array3[n6 + 9] = coach.attributeRatings[j][5];
							// Columns 10 and 11 are per-mille ratios, with 0 for a zero divisor:
							// 12 in column 2 over 80 in column 9 gives 12 * 1000 / 80 = 150.
							if (array3[n6 + 9] != 0) {
								array3[n6 + 10] = (short) (array3[n6 + 2] * 1000 / array3[n6 + 9]);
							} else {
								array3[n6 + 10] = 0;
							}
							if (coach.attributeRatings[j][8] != 0) {
								array3[n6 + 11] = (short) (coach.attributeRatings[j][9] * 1000 / coach.attributeRatings[j][8]);
								break;
							}
							array3[n6 + 11] = 0;
							break;
						}
						case 1: {
							array3[n6 + 2] = coach.attributeRatings[j][7];
							array3[n6 + 3] = coach.attributeRatings[j][8];
							if (array3[n6 + 3] != 0) {
								// Goalie ratio: with rating 8 = 30 and rating 7 = 3, (30 - 3) *
								// 1000 / 30 = 900, then bit 0x8000 is set on the stored value.
								array3[n6 + 4] = (short) ((array3[n6 + 3] - array3[n6 + 2]) * 1000 / array3[n6 + 3]);
								array3[n6 + 4] |= 0x8000;
							} else {
								array3[n6 + 4] = 0;
							}
							if (columns == 9) {
								array3[n6 + 5] = coach.attributeRatings[j][9];
								array3[n6 + 6] = coach.attributeRatings[j][0];
								array3[n6 + 7] = coach.attributeRatings[j][3];
								array3[n6 + 8] = (short) (array3[n6 + 6] + array3[n6 + 7]);
							} else {
								array3[n6 + 5] = coach.attributeRatings[j][0];
								array3[n6 + 6] = coach.attributeRatings[j][3];
								array3[n6 + 7] = (short) (array3[n6 + 5] + array3[n6 + 6]);
							}
							// Setting j to partCount ends the slot loop, so only the first
							// matching slot of each team gets a row.
							j = coach.formation.partCount;
							break;
						}
						default:
							break;
					}
					++rowIndex;
				}
			}
			if (this.league != null && coach.formation != null) {
				coach.releaseFormation();
			}
		}
		final RosterPanel rosterPanel = new RosterPanel(2801761, array2, array3, columns, rows, 0, scale, null);
		// Mode 1 panels get scale 3; flag 0x200000 marks a panel built for the pending dialog and
		// 0x100000 is always set.
		if (mode == 1) {
			rosterPanel.setScale(3);
		}
		if (this.dialogPending) {
			rosterPanel.flags |= 0x200000;
		}
		rosterPanel.flags |= 0x100000;
		this.addEntity(rosterPanel);
	}

	/**
	 * Requests the stats dialog; tick adds the dialog and later builds the panel for this mode.
	 */
	public final void setPendingValue(final int pendingValue) {
		this.pendingValue = pendingValue;
		this.dialogPending = true;
	}

	/**
	 * Builds two combined teams from the league: a coin flip from nextRandom decides whether id 30
	 * or 31 is home, and each team goes into the home roster when its division's tier equals
	 * homeTier, otherwise into the away one. The user is home when the user's tier matches. It
	 * then queues command 1 and empties the stack. Each tier needs at least one team, or the other
	 * roster stays null and the writes below throw.
	 */
	public final void startGameSetup() {
		final int userDivision = this.league.teams[this.league.userTeam].division;
		final int userTier = this.league.tierRanks[userDivision];
		final int homeId;
		final int awayId;
		final boolean userIsHome;
		final int homeTier;
		if ((this.nextRandom() & 1) == 0) {
			homeId = 30;
			awayId = 31;
			userIsHome = userTier == 2;
			homeTier = 2;
		} else {
			awayId = 30;
			homeId = 31;
			userIsHome = userTier == 1;
			homeTier = 1;
		}
		for (int i = 0; i < this.teamCount; ++i) {
			final Coach coach = this.league.teams[i];
			final int tier;
			if ((tier = this.league.tierRanks[coach.division]) == homeTier) {
				this.homeRoster = this.mergeLineup(this.homeRoster, coach, tier);
			} else {
				this.awayRoster = this.mergeLineup(this.awayRoster, coach, tier);
			}
		}
		this.homeRoster.flags |= 0x80;
		this.homeRoster.index = homeId;
		this.awayRoster.index = awayId;
		this.hasRosters = true;
		this.commandArg = userIsHome ? 1 : 0;
		this.pendingCommand = 1;
		this.menuPending = true;
		this.clearPending();
	}

	// Ranks all players of both teams and credits the top three; the high bit marks the first team.
	public final void selectTopPlayers(final Coach coach, final Coach coach2, final boolean keepSelection, final boolean countAward) {
		if (this.selectedSlots == null) {
			this.selectedSlots = new int[3];
		}
		final int total;
		// Every player of both teams goes through an insertion sort, best first: a player is
		// inserted at the first position it beats and everything after moves down one.
		final int[] ids = new int[total = coach.formation.partCount + coach2.formation.partCount];
		final int[] ranks = new int[total];
		final int[] points = new int[total];
		final int[] groups = new int[total];
		final int[] goals = new int[total];
		final int[] ratingSeven = new int[total];
		final int[] ratingFive = new int[total];
		final int[] ratios = new int[total];
		final int[] weights = new int[total];
		for (int i = 0; i < total; ++i) {
			ranks[i] = -1;
			ids[i] = -1;
			goals[i] = 0;
			points[i] = 0;
		}
		for (int j = 0; j < 2; ++j) {
			final Coach team = (j == 0) ? coach : coach2;
			for (int k = 0; k < team.formation.partCount; ++k) {
				final int rank = team.computeRank(k);
				final short goalCount = team.attributeRatings[k][0];
				final int pointCount = goalCount + team.attributeRatings[k][3];
				final short rating7 = team.attributeRatings[k][7];
				final int group = team.formation.position[k];
				final short rating5 = team.attributeRatings[k][5];
				int ratio = 0;
				if (team.attributeRatings[k][8] != 0) {
					ratio = fixedDivide(team.attributeRatings[k][9] << 12, team.attributeRatings[k][8] << 12);
				}
				final int weight = team.formation.partPivotZ[k];
				int l = 0;
				while (l < total) {
					final boolean better;
					// Keys in order: computeRank, then points (ratings 0 + 3); on equal nonzero
					// points a new player in group 4 or higher beats one below 4; then goals,
					// rating 7, rating 5, rating 9 / rating 8 as a fixed-point ratio, and finally
					// weight.
					if (rank == ranks[l]) {
						if (pointCount == points[l]) {
							if (pointCount != 0 && group >= 4 && groups[l] < 4) {
								better = group > groups[l] && group >= 4;
							} else if (goalCount == goals[l]) {
								if (rating7 == ratingSeven[l]) {
									if (rating5 == ratingFive[l]) {
										if (ratio == ratios[l]) {
											better = weight > weights[l];
										} else {
											better = ratio > ratios[l];
										}
									} else {
										better = rating5 > ratingFive[l];
									}
								} else {
									better = rating7 > ratingSeven[l];
								}
							} else {
								better = goalCount > goals[l];
							}
						} else {
							better = pointCount > points[l];
						}
					} else {
						better = rank > ranks[l];
					}
					if (!better) {
						++l;
						continue;
					}
					for (int m = total - 2; m >= l; --m) {
						ids[m + 1] = ids[m];
						ranks[m + 1] = ranks[m];
						points[m + 1] = points[m];
						goals[m + 1] = goals[m];
						ratingSeven[m + 1] = ratingSeven[m];
						groups[m + 1] = groups[m];
						ratingFive[m + 1] = ratingFive[m];
						ratios[m + 1] = ratios[m];
						weights[m + 1] = weights[m];
					}
					ids[l] = k;
					ranks[l] = rank;
					points[l] = pointCount;
					goals[l] = goalCount;
					ratingSeven[l] = rating7;
					groups[l] = group;
					ratingFive[l] = rating5;
					ratios[l] = ratio;
					weights[l] = weight;
					ids[l] |= (j == 0) ? Integer.MIN_VALUE : 0;
					break;
				}
			}
		}
		// Needs at least three players in total. Each of the three picked gets one more game in
		// the low byte of rating 6 and, with countAward, one more award in the high byte: 0x0203
		// becomes 0x0304.
		for (int i = 0; i < 3; ++i) {
			this.selectedSlots[i] = ids[i];
		}
		for (int i = 0; i < 3; ++i) {
			int slot = this.selectedSlots[i];
			final Coach owner;
			if ((this.selectedSlots[i] & 0x80000000) != 0) {
				owner = coach;
				slot &= Integer.MAX_VALUE;
			} else {
				owner = coach2;
			}
			int games = owner.attributeRatings[slot][6] & 0xFF;
			int awards = owner.attributeRatings[slot][6] >> 8 & 0xFF;
			++games;
			if (countAward) {
				++awards;
			}
			owner.attributeRatings[slot][6] = (short) games;
			owner.attributeRatings[slot][6] |= awards << 8 & 0xFF00;
		}
		// Without keepSelection the slots serve only this credit and are dropped.
		if (!keepSelection) {
			this.selectedSlots = null;
		}
	}

	/**
	 * Packs one player into an int: bits 24-31 the award byte from rating 6, bits 12-23 a middle
	 * value and bits 0-11 a low value, each masked to its width. Groups 1-3 use points and rating
	 * 0, groups 4-5 rating 7 (at least 0) and points, group 6 the per-mille (rating 8 - rating 7)
	 * / rating 8. Example: 2 awards, group 1, rating 0 = 10 and rating 3 = 5 gives 2 << 24 | 15 <<
	 * 12 | 10 = 0x0200F00A.
	 */
	public final int packPlayerStats(final Coach coach, final int n) {
		int middle = 0;
		int low = 0;
		final int n4 = coach.attributeRatings[n][6] >> 8 & 0xFF;
		switch (coach.formation.position[n]) {
			case 1:
			case 2:
			case 3: {
				middle = (low = coach.attributeRatings[n][0]) + coach.attributeRatings[n][3];
				break;
			}
			case 4:
			case 5: {
				if ((middle = coach.attributeRatings[n][7]) < 0) {
					middle = 0;
				}
				low = coach.attributeRatings[n][0] + coach.attributeRatings[n][3];
				break;
			}
			case 6: {
				final short shots;
				if ((shots = coach.attributeRatings[n][8]) != 0) {
					middle = 1000 * (shots - coach.attributeRatings[n][7]) / shots;
				} else {
					middle = 0;
				}
				low = 0;
				break;
			}
			default:
				break;
		}
		return n4 << 24 & ~0xFFFFFF | middle << 12 & 0xFFF000 | low & 0xFFF;
	}

	/**
	 * In a match, flag 0x400 selects the home side's team and otherwise the away side; outside a
	 * match the user's league team; null with neither.
	 */
	public final Coach currentRoster() {
		Coach coach = null;
		if (this.currentMatch != null) {
			if ((this.currentMatch.flags & 0x400) != 0x0) {
				coach = this.currentMatch.homeCoach;
			} else {
				coach = this.currentMatch.awayCoach;
			}
		} else if (this.league != null) {
			coach = this.league.teams[this.league.userTeam];
		}
		return coach;
	}

	/**
	 * Turns option choices into values: index 4 maps 0, 1, 2 to 22, 36, 82, index 5 to 3, 5, 7,
	 * and indices 8 and 9 map 0 to 3 onto 2, 5, 10, 20. Any other index, or a choice outside those
	 * lists, returns the raw byte.
	 */
	public final int getSettingValue(final int n) {
		switch (n) {
			case 4: {
				if (this.settings[n] == 0) {
					return 22;
				}
				if (this.settings[n] == 1) {
					return 36;
				}
				if (this.settings[n] == 2) {
					return 82;
				}
				break;
			}
			case 5: {
				if (this.settings[n] == 0) {
					return 3;
				}
				if (this.settings[n] == 1) {
					return 5;
				}
				if (this.settings[n] == 2) {
					return 7;
				}
				break;
			}
			case 8:
			case 9: {
				if (this.settings[n] == 0) {
					return 2;
				}
				if (this.settings[n] == 1) {
					return 5;
				}
				if (this.settings[n] == 2) {
					return 10;
				}
				if (this.settings[n] == 3) {
					return 20;
				}
				break;
			}
			default:
				break;
		}
		return this.settings[n];
	}

	/**
	 * Creates and starts the sprite for slot n on first use, with a resource id offset from
	 * indicatorBase by n, and keeps it cached until released; n must be below 32.
	 */
	public final AnimatedSprite getOrCreateSprite(final int n) {
		if (this.spriteCache[n] == null) {
			this.spriteCache[n] = new AnimatedSprite(this.indicatorBase + n + 4194304, -1, -1);
			if (this.spriteCache[n] != null) {
				this.spriteCache[n].start(0);
			}
		}
		return this.spriteCache[n];
	}

	/**
	 * Sends event 98765432 to the sprite before dropping it; a later getOrCreateSprite for this
	 * slot builds a new one.
	 */
	public final void releaseSprite(final int n) {
		if (this.spriteCache[n] != null) {
			this.spriteCache[n].handleEvent(this.spriteCache[n], 98765432, null, 0);
			this.spriteCache[n] = null;
			System.gc();
		}
	}

	/**
	 * Same release for slots 0 to 29 other than n; slots 30 and 31 are left as they are.
	 */
	public final void releaseSpritesExcept(final int n) {
		for (int n2 = 0; n2 < 30; ++n2) {
			if (this.spriteCache[n2] != null && n2 != n) {
				this.spriteCache[n2].handleEvent(this.spriteCache[n2], 98765432, null, 0);
				this.spriteCache[n2] = null;
			}
		}
		System.gc();
	}

	/**
	 * Moves the cached sprite for slot n3 to (n, n2) and draws it; an empty slot draws nothing.
	 */
	public final void drawSprite(final Graphics graphics, final int n, final int n2, final int n3) {
		if (this.spriteCache[n3] != null) {
			this.spriteCache[n3].setPosition(n, n2, 0);
			this.spriteCache[n3].draw(graphics);
		}
	}

	/**
	 * Reports whether record 10 of the save store starts with a nonzero little-endian int, which
	 * saveGame's packed header gives since its unpacked length is 824. With b set, record 10 is
	 * then overwritten with zero bytes of data. Missing stores or records read as false.
	 */
	public final boolean hasSavedGame(final boolean b) {
		int value = 0;
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("savegame.sav", false)) != null) {
				final byte[] array = new byte[768];
				if (recordStore.getRecord(10, array, 0) != 0) {
					value = (array[3] & 0xFF) << 24 | (array[2] & 0xFF) << 16 | (array[1] & 0xFF) << 8 | (array[0] & 0xFF) << 0;
				}
				if (b) {
					writeInt(0, array, 0);
					recordStore.setRecord(10, array, 0, 0);
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
				System.gc();
			}
		} catch (Exception ex) { }
		if (value != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Serialises the two saved rosters into an 824-byte buffer, packs it with rleEncode and stores
	 * it as record 10 of an existing save store, passing the packed length plus one as the record
	 * size. Both saved rosters must be set.
	 */
	public final void saveGame() {
		final byte[] array2 = new byte[824];
		int n2 = 0;
		for (int i = 0; i < 2; ++i) {
			final Coach ref;
			if (i == 0) {
				ref = this.homeRosterSaved;
			} else {
				ref = this.awayRosterSaved;
			}
			// Per team: index, goals, statusFlags, 10 tactic ints, then 16x10 shorts. That is 12
			// + 40 + 320 = 372 bytes, so 744 of the 824 bytes are used.
			writeInt(ref.index, array2, n2);
			n2 += 4;
			writeInt(ref.goals, array2, n2);
			n2 += 4;
			writeInt(ref.statusFlags, array2, n2);
			n2 += 4;
			for (int n = 0; n < 10; ++n) {
				writeInt(ref.tacticValues[0][n], array2, n2);
				n2 += 4;
			}
			for (int n = 0; n < 16; ++n) {
				for (int j = 0; j < 10; ++j) {
					writeShort(ref.attributeRatings[n][j], array2, n2);
					n2 += 2;
				}
			}
		}
		final byte[] array;
		int n = ((array = rleEncode(array2, 824))[2] & 0xFF) << 0 | (array[3] & 0xFF) << 8;
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("savegame.sav", false)) != null) {
				++n;
				recordStore.setRecord(10, array, 0, n);
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reverses saveGame: reads record 10 into 768 bytes, unpacks it and fills each saved roster in
	 * the same field order, creating one with createRoster from the stored index when it is
	 * missing. Rosters that already exist keep their own index.
	 */
	public final void loadGame() {
		final byte[] array = new byte[768];
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("savegame.sav", false)) != null) {
				recordStore.getRecord(10, array, 0);
				final byte[] data = rleDecode(array);
				int n2 = 0;
				for (int i = 0; i < 2; ++i) {
					Coach ref;
					if (i == 0) {
						ref = this.homeRosterSaved;
					} else {
						ref = this.awayRosterSaved;
					}
					final int index = readInt(data, n2);
					n2 += 4;
					if (ref == null) {
						ref = this.createRoster(index);
					}
					ref.goals = readInt(data, n2);
					n2 += 4;
					ref.statusFlags = readInt(data, n2);
					n2 += 4;
					for (int n4 = 0; n4 < 10; ++n4) {
						ref.tacticValues[0][n4] = readInt(data, n2);
						n2 += 4;
					}
					for (int n4 = 0; n4 < 16; ++n4) {
						for (int j = 0; j < 10; ++j) {
							ref.attributeRatings[n4][j] = readShort(data, n2);
							n2 += 2;
						}
					}
					if (i == 0) {
						if (this.homeRosterSaved == null) {
							this.homeRosterSaved = ref;
						}
					} else if (this.awayRosterSaved == null) {
						this.awayRosterSaved = ref;
					}
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
				System.gc();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Slots 0, 1 and 2 map to records 1, 4 and 7. If the save store does not exist it is created
	 * with ten one-byte zero records and the result is false. Otherwise the slot holds a save when
	 * its record starts with a nonzero little-endian int; a record too long for the 4-byte buffer
	 * makes getRecord throw, which is swallowed and reads as empty.
	 */
	public final boolean checkSaveSlot(final int n) {
		String anObject = null;
		RecordStore recordStore = null;
		int recordId = 1;
		int value = 0;
		switch (n) {
			case 0:
			case 1:
			case 2: {
				anObject = "savegame.sav";
				break;
			}
			default:
				break;
		}
		try {
			recordStore = RecordStore.openRecordStore(anObject, false);
		} catch (Exception ex) { }
		switch (n) {
			case 0: {
				recordId = 1;
				break;
			}
			case 1: {
				recordId = 4;
				break;
			}
			case 2: {
				recordId = 7;
				break;
			}
			default:
				break;
		}
		try {
			if (recordStore == null) {
				final byte[] array = new byte[4];
				if ((recordStore = RecordStore.openRecordStore(anObject, true)) != null) {
					array[0] = 0;
					array[1] = 0;
					array[2] = 0;
					array[3] = 0;
					for (int i = 0; i < 10; ++i) {
						recordStore.addRecord(array, 0, 1);
					}
				}
			} else if (recordStore.getNumRecords() >= recordId) {
				final byte[] array = new byte[4];
				recordStore.getRecord(recordId, array, 0);
				value = (array[3] & 0xFF) << 24 | (array[2] & 0xFF) << 16 | (array[1] & 0xFF) << 8 | (array[0] & 0xFF) << 0;
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex2) { }
		System.gc();
		if (value != 0) {
			return true;
		}
		return false;
	}

	public final boolean hasSeasonSave() {
		boolean b = false;
		try {
			RecordStore recordStore;
			if (b = ((recordStore = RecordStore.openRecordStore("season.sav", false)) != null)) {
				// The season save counts as valid only with exactly teamCount + 3 records and
				// a final byte of -51 (0xCD).
				if (recordStore.getNumRecords() == this.teamCount + 3) {
					final byte[] array = new byte[1];
					recordStore.getRecord(this.teamCount + 3, array, 0);
					b = (array[0] == -51);
				} else {
					b = false;
				}
			}
			if (recordStore != null) {
				recordStore.closeRecordStore();
				System.gc();
			}
		} catch (Exception ex) { }
		return b;
	}

	/**
	 * Loads the main resource once; later calls return at once until releaseMainResource clears
	 * it. After reading it parses the three offset tables and records the full size as table 2's
	 * end, which readResourceChunk needs to size table 2's last entry.
	 */
	public final void loadMainResource() {
		if (this.mainResourceData != null) {
			return;
		}
		final int resourceSize = getResourceSize(this.mainResourceId);
		final InputStream openResource = openResource(this.mainResourceId);
		try {
			if ((this.mainResourceData = new byte[resourceSize]) != null) {
				for (int n = 0, r; n < resourceSize && (r = openResource.read(this.mainResourceData, n, resourceSize - n)) > 0; n += r) { }
			}
			openResource.close();
		} catch (Exception ex) { }
		this.parseMainResourceIndex();
		this.resourceSizes[2] = resourceSize;
		System.gc();
	}

	/**
	 * Drops the data and tables 0 to 2; the next readResourceChunk on them loads everything again.
	 */
	public final void releaseMainResource() {
		if (this.mainResourceData != null) {
			this.mainResourceData = null;
		}
		for (int i = 0; i < 3; ++i) {
			this.resourceIndex[i] = null;
		}
		System.gc();
	}

	/**
	 * A roster store with exactly one record takes priority over the bundled roster resource,
	 * which is read only if the store is missing, has another record count, or fails. Either way
	 * table 3 is parsed and the data size recorded as its end.
	 */
	public final void loadRosterResource() {
		if (this.rosterResourceData != null) {
			return;
		}
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("roster.sav", false)) != null && recordStore.getNumRecords() == 1) {
				final int recordSize = recordStore.getRecordSize(1);
				this.rosterResourceData = new byte[recordSize];
				if (this.rosterResourceData != null) {
					recordStore.getRecord(1, this.rosterResourceData, 0);
					this.parseRosterIndex();
					this.resourceSizes[3] = recordSize;
				}
				recordStore.closeRecordStore();
			} else if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) { }
		if (this.rosterResourceData != null) {
			return;
		}
		final int resourceSize = getResourceSize(this.rosterResourceId);
		final InputStream openResource = openResource(this.rosterResourceId);
		try {
			if ((this.rosterResourceData = new byte[resourceSize]) != null) {
				for (int n = 0, r; n < resourceSize && (r = openResource.read(this.rosterResourceData, n, resourceSize - n)) > 0; n += r) { }
			}
			openResource.close();
		} catch (Exception ex2) { }
		this.parseRosterIndex();
		// This replaces the last offset that parseRosterIndex stored, so the last entry is
		// measured to the end of the data.
		this.resourceSizes[3] = resourceSize;
		System.gc();
	}

	public final void releaseRosterResource() {
		if (this.rosterResourceData != null) {
			this.rosterResourceData = null;
		}
		this.resourceIndex[3] = null;
		System.gc();
	}

	// Returns the entry prefixed with its big-endian length.
	public final byte[] readResourceChunk(final int table, final int entry) {
		if (table == 3) {
			this.loadRosterResource();
		} else {
			this.loadMainResource();
		}
		// An entry ends where the next one starts and the last ends at the table's recorded size.
		// Example: offsets 100 and 160 give a 60-byte entry, stored after the length bytes 0 0 0
		// 60.
		final int offset = this.resourceIndex[table][entry];
		final int length;
		if (entry + 1 >= this.resourceCounts[table]) {
			length = this.resourceSizes[table] - offset;
		} else {
			length = this.resourceIndex[table][entry + 1] - offset;
		}
		this.chunkBuffer[0] = (byte) (length >> 24 & 0xFF);
		this.chunkBuffer[1] = (byte) (length >> 16 & 0xFF);
		this.chunkBuffer[2] = (byte) (length >> 8 & 0xFF);
		this.chunkBuffer[3] = (byte) (length & 0xFF);
		if (table == 3) {
			System.arraycopy(this.rosterResourceData, offset, this.chunkBuffer, 4, length);
		} else {
			System.arraycopy(this.mainResourceData, offset, this.chunkBuffer, 4, length);
		}
		return this.chunkBuffer;
	}

	// Reads the three offset tables from the big-endian header of the main resource.
	private final void parseMainResourceIndex() {
		for (int i = 0; i < 3; ++i) {
			// Table i's start offset is the big-endian int at bytes 4 + 4i and its end is table i
			// + 1's start at 8 + 4i, so the header holds four offsets at bytes 4-19. Example:
			// starts 16 and 24 give (24 - 16) / 4 = 2 entries, big-endian ints at 16 and 20.
			int pos = (i + 1 << 2) + 4;
			final int n2 = (this.mainResourceData[--pos] & 0xFF) << 0 | (this.mainResourceData[--pos] & 0xFF) << 8 | (this.mainResourceData[--pos] & 0xFF) << 16 | (this.mainResourceData[--pos] & 0xFF) << 24;
			int endPos = (i + 2 << 2) + 4;
			final int n4 = (this.mainResourceData[--endPos] & 0xFF) << 0 | (this.mainResourceData[--endPos] & 0xFF) << 8 | (this.mainResourceData[--endPos] & 0xFF) << 16 | (this.mainResourceData[--endPos] & 0xFF) << 24;
			final int n5 = n4 - n2 >> 2;
			this.resourceCounts[i] = n5;
			if (this.resourceIndex[i] == null) {
				this.resourceIndex[i] = new int[n5];
			}
			if (this.resourceIndex[i] != null) {
				final int n6 = n2 >> 2;
				for (int j = 0; j < n5; ++j) {
					int n7 = (n6 + j << 2) + 4;
					this.resourceIndex[i][j] = (this.mainResourceData[--n7] & 0xFF) << 0 | (this.mainResourceData[--n7] & 0xFF) << 8 | (this.mainResourceData[--n7] & 0xFF) << 16 | (this.mainResourceData[--n7] & 0xFF) << 24;
				}
			}
			// The first entry of table i is taken as the end of table i - 1's data, for sizing
			// that table's last entry.
			if (i != 0) {
				this.resourceSizes[i - 1] = this.resourceIndex[i][0];
			}
		}
	}

	/**
	 * Roster header: big-endian table offset at bytes 4-7 and entry count at bytes 8-11; the
	 * entries are big-endian ints read from that offset. The last entry's offset is stored as the
	 * size until the caller replaces it.
	 */
	private final void parseRosterIndex() {
		final int n = (this.rosterResourceData[7] & 0xFF) << 0 | (this.rosterResourceData[6] & 0xFF) << 8 | (this.rosterResourceData[5] & 0xFF) << 16 | (this.rosterResourceData[4] & 0xFF) << 24;
		final int n2 = (this.rosterResourceData[11] & 0xFF) << 0 | (this.rosterResourceData[10] & 0xFF) << 8 | (this.rosterResourceData[9] & 0xFF) << 16 | (this.rosterResourceData[8] & 0xFF) << 24;
		this.resourceCounts[3] = n2;
		this.resourceIndex[3] = new int[n2];
		if (this.resourceIndex[3] != null) {
			final int n3 = n >> 2;
			int n4;
			for (n4 = 0; n4 < n2; ++n4) {
				int n5 = (n3 + n4 << 2) + 4;
				this.resourceIndex[3][n4] = (this.rosterResourceData[--n5] & 0xFF) << 0 | (this.rosterResourceData[--n5] & 0xFF) << 8 | (this.rosterResourceData[--n5] & 0xFF) << 16 | (this.rosterResourceData[--n5] & 0xFF) << 24;
			}
			this.resourceSizes[3] = this.resourceIndex[3][n4 - 1];
		}
	}

	/**
	 * Reads the single 115-byte options record: bytes 0-63 settings, 64-67 dateStamp, 68-78 name,
	 * 79-94 team, 95-110 coach, 111-114 recordStamp, ints little-endian. A missing store or an
	 * error writes the current values back through saveOptions; a record of another size is
	 * ignored and nothing is written.
	 */
	public final void loadOptions() {
		RecordStore recordStore = null;
		boolean b = false;
		try {
			if ((recordStore = RecordStore.openRecordStore(new String("options.sav"), false)) != null) {
				if (recordStore.getNumRecords() == 1 && recordStore.getRecordSize(1) == 115) {
					final byte[] array = new byte[115];
					recordStore.getRecord(1, array, 0);
					System.arraycopy(array, 0, this.settings, 0, 64);
					this.dateStamp = readInt(array, 64);
					System.arraycopy(array, 68, this.nameBuffer, 0, 11);
					System.arraycopy(array, 79, this.teamBuffer, 0, 16);
					System.arraycopy(array, 95, this.coachBuffer, 0, 16);
					this.recordStamp = readInt(array, 111);
				}
			} else {
				b = true;
			}
		} catch (Exception ex) {
			b = true;
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
			if (b) {
				this.saveOptions();
			}
		} catch (Exception ex2) { }
		System.gc();
	}

	/**
	 * Writes the same 115-byte layout, creating the store if needed. It keeps exactly one record:
	 * the first save adds it, later saves overwrite it, and a store with more records is deleted
	 * and recreated so loadOptions accepts it again.
	 */
	public final void saveOptions() {
		final String s = new String("options.sav");
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore(s, true)) != null) {
				final byte[] array = new byte[115];
				System.arraycopy(this.settings, 0, array, 0, 64);
				writeInt(this.dateStamp, array, 64);
				System.arraycopy(this.nameBuffer, 0, array, 68, 11);
				System.arraycopy(this.teamBuffer, 0, array, 79, 16);
				System.arraycopy(this.coachBuffer, 0, array, 95, 16);
				writeInt(this.recordStamp, array, 111);
				final int numRecords;
				if ((numRecords = recordStore.getNumRecords()) == 0) {
					recordStore.addRecord(array, 0, 115);
				} else if (numRecords == 1) {
					recordStore.setRecord(1, array, 0, 115);
				} else {
					RecordStore.deleteRecordStore(s);
					if ((recordStore = RecordStore.openRecordStore(s, true)) != null) {
						recordStore.addRecord(array, 0, 115);
					}
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates each sprite once, when its resource id is nonzero, started and set to frame 65; tick
	 * also calls this when the splash ends, and sprites that already exist are kept.
	 */
	private final void createIndicators() {
		if (this.indicatorSprite == null && this.indicatorResourceId != 0) {
			this.indicatorSprite = new AnimatedSprite(this.indicatorResourceId, -1, -1);
			if (this.indicatorSprite != null) {
				this.indicatorSprite.start(0);
				this.indicatorSprite.setFrame(65);
			}
		}
		if (this.arena == null && this.arenaResourceId != 0) {
			this.arena = new AnimatedSprite(this.arenaResourceId, -1, -1);
			if (this.arena != null) {
				this.arena.start(0);
				this.arena.setFrame(65);
			}
		}
	}

	/**
	 * Draws a panel background in pixels over the whole screen clip: a size within 4 pixels of the
	 * screen gets a plain black fill, anything smaller a framed box of three colour layers inset
	 * by one or two pixels. The caller's clip is restored, and with applyViewOffset the horizontal
	 * view offset applies during drawing and is undone after.
	 */
	public final void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean applyViewOffset) {
		if (applyViewOffset) {
			graphics.translate(GameCanvas.viewOffsetX, 0);
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (height >= this.screenHeight - 4 && width >= this.screenWidth - 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
		} else {
			graphics.setColor(5197647);
			graphics.drawRect(x + 2, y - 1, width - 4, height + 2);
			graphics.fillRect(x + 3, y - 2, width - 5, height + 5);
			graphics.fillRect(x + 1, y, width - 1, height + 1);
			graphics.setColor(13619151);
			graphics.drawRect(x + 2, y - 1, width - 5, height + 1);
			graphics.fillRect(x + 3, y - 2, width - 6, height + 4);
			graphics.fillRect(x + 1, y, width - 2, height);
			graphics.setColor(986895);
			graphics.fillRect(x + 4, y, width - 8, height);
			graphics.fillRect(x + 3, y + 1, width - 6, height - 2);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		if (applyViewOffset) {
			graphics.translate(-GameCanvas.viewOffsetX, 0);
		}
	}

	/**
	 * Prefers indicatorSprite and falls back to the arena sprite; null until createIndicators has
	 * made one.
	 */
	public final AnimatedSprite getActiveIndicator() {
		if (this.indicatorSprite != null) {
			return this.indicatorSprite;
		}
		return this.arena;
	}

	/**
	 * Zeroes record 7 with combined rosters, else record 1; those are the records checkSaveSlot
	 * reads for slots 2 and 0.
	 */
	public final void resetSaveRecord() {
		try {
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore("savegame.sav", false)) != null) {
				final int n = this.hasRosters ? 7 : 1;
				final byte[] array = new byte[4];
				for (int i = 0; i < 4; ++i) {
					array[i] = 0;
				}
				recordStore.setRecord(n, array, 0, 4);
				recordStore.closeRecordStore();
			}
			System.gc();
		} catch (Exception ex) { }
	}

	// Characters reachable on each phone keypad digit.
	public final void initCharTable() {
		this.charTable[0] = new byte[] { 48 };
		this.charTable[1] = new byte[] { 49 };
		this.charTable[2] = new byte[] { 97, 98, 99, 50 };
		this.charTable[3] = new byte[] { 100, 101, 102, 51 };
		this.charTable[4] = new byte[] { 103, 104, 105, 52 };
		this.charTable[5] = new byte[] { 106, 107, 108, 53 };
		this.charTable[6] = new byte[] { 109, 110, 111, 54 };
		this.charTable[7] = new byte[] { 112, 113, 114, 115, 55 };
		this.charTable[8] = new byte[] { 116, 117, 118, 56 };
		this.charTable[9] = new byte[] { 119, 120, 121, 122, 57 };
	}
}
