/*
 * Runs the game's single canvas as a state machine. A thread started by start() loops until
 * stop(). Each pass turns raw key events into per-frame edge bits, advances the current screen
 * state, then repaints synchronously and sleeps to hold roughly 111 ms per frame. Each menu state
 * builds its strings, sprites and bounds lazily while the shared loadStage is -1, and raises
 * loadStage once they are ready. On leaving, it nulls those fields and sets loadStage back to -1,
 * so the next state loads fresh on the following frame. Match and tournament states hand update
 * and paint to TennisGame or TournamentScreen until update returns false. Key callbacks on the UI
 * thread only set or clear bits in static masks that the loop reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the displayed canvas and the body of gameThread;
 * all states, resources and key masks live in this one instance and its statics.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by start() and cleared by stop(); the loop itself ends through stopRequested, not
	 * through this reference.
	 */
	private Thread gameThread;

	/**
	 * Owned only while state is 10; run() drops it and returns to the main menu once its update()
	 * returns false.
	 */
	private TournamentScreen tournamentScreen;

	/**
	 * Owned only while state is 6; dropped in the same way as tournamentScreen when its update()
	 * returns false.
	 */
	private TennisGame match;

	/**
	 * Shared bitmap font; callers pick a frame with setFrame before every draw, since the frame
	 * set by the previous draw carries over.
	 */
	public static BitmapFont font;

	/**
	 * Starts off; turned on by the left soft key on the intro prompt or by the settings toggle,
	 * and checked before menu music is restarted.
	 */
	public static boolean soundEnabled = false;

	public static boolean vibrationEnabled = true;

	/**
	 * The help, settings and statistics screens draw only while this is true and clear it after
	 * drawing; their update code sets it again every frame.
	 */
	public static boolean needsRedraw = true;

	/*
	 * Screen states: 0 splash, 1 main menu, 2 help, 3 settings, 4 about, 5 exit,
	 * 6 single game, 7 match type, 8 character, 9 match settings, 10 match,
	 * 12 statistics, 13 sound prompt and logo, 14 licence check, 15 resume prompt.
	 */
	private int state = -1;

	/**
	 * -1 means the current screen's resources are not built yet; each init step raises it to 0,
	 * and most menu cases in paint() draw nothing until then.
	 */
	public static int loadStage = -1;

	/**
	 * -1 selects a single game, anything else a tournament of that type; state 9 reads it to
	 * choose between TennisGame and TournamentScreen.
	 */
	private byte matchType;

	private byte playerId;

	private byte difficultyId;

	/**
	 * Set by hideNotify and cleared by showNotify; while true, run() skips state updates and
	 * paint() returns without drawing.
	 */
	private boolean paused;

	public static SoundManager soundManager;

	private static boolean stopRequested = false;

	/**
	 * End of the previous frame's sleep, used to measure how long the current frame's work took.
	 */
	private static long lastFrameTime = System.currentTimeMillis();

	/**
	 * Snapshot of keysActive taken at the start of the previous frame, used for edge detection.
	 */
	private static int keysPrevious;

	/**
	 * Bits of keys currently down, written by the key callbacks on the UI thread and read by the
	 * game loop.
	 */
	private static int keysActive;

	/** Keys that went down since the previous frame. */
	private static int keysAffected;

	/** Keys pressed since the previous frame, kept even when released before it. */
	private static int keysTapped;

	static {
		Font.getDefaultFont();
	}

	/**
	 * Loads the shared font and softkey sprite, then creates the sound manager that start() later
	 * starts.
	 */
	public GameCanvas() {

		font = new BitmapFont("/whitefont.png", "/whitefont.bin", (byte) 4, (byte) 2);
		// Adds a font frame that replaces one colour value with the same 180, 218, 79 green that
		// paint() uses for the title bar rules; the returned value is only logged.
		System.out.println("LoadFont:" + font.addRecoloredFrame(new int[] { 0xFFFFFFFE }, new int[] { 0xFFB4DA4F }));
		softkeySprite = new Sprite("/softkey.png", "softkey.bin");
		softkeySprite.load();

		// All layout in this class uses fixed coordinates for a 176 by 220 screen, with 88 as the
		// horizontal centre.
		setFullScreenMode(true);

		soundManager = new SoundManager();
	}

	public final void start() {

		// Cleared before the new thread starts so that a canvas stopped earlier can run its loop
		// again; each call creates a fresh thread.
		stopRequested = false;
		gameThread = new Thread(this);
		gameThread.start();
		soundManager.start();
	}

	public final void stop() {

		// Only requests the stop; the loop exits after it finishes the current frame and its
		// sleep.
		stopRequested = true;
		gameThread = null;
	}

	public final void showNotify() {

		// In match states (6 and 10), music is left to the game objects; elsewhere the last track
		// resumes with its last loop setting.
		if (state != 10 && state != 6) {
			soundManager.setPaused(false);
			soundManager.play(soundManager.lastTrack, soundManager.lastLoop);
		}

		paused = false;
	}

	public final void hideNotify() {

		// Audio stops before the keys are cleared, so a key held while the canvas was hidden is
		// not reported as a press when it returns.
		soundManager.stop();

		clearKeys();

		// A running tournament or single game is told to update or pause instead of having its
		// audio released.
		if (state == 10) {
			tournamentScreen.updateMatch();
		} else if (state == 6) {
			match.pauseGame();
		} else {
			soundManager.release();
		}

		paused = true;
	}

	private String statusText;

	private RecordStore recordStoreHandle;

	/**
	 * Runs the one-time start-up check, then the frame loop; the loop body runs until
	 * stopRequested is set.
	 */
	public final void run() {

		// State 14 paints statusText on black; if neither branch below moves to state 13, the loop
		// keeps showing this message, because run() has no case for 14.
		state = 14;

		/** key verify */
		recordStoreHandle = new RecordStore();
		String str = GameUtils.readPassword("/P.bin");
		String key = Sync_Tennis.midlet.getAppProperty("Synqua");
		statusText = "Hummmm Piracy";

		// Passes when the password read from the resource equals the application property, and
		// continues straight to the intro.
		if (str.equals(key)) {
			loadStage = -1;
			state = 13;
		} else {
			// With the property set to the literal Internal, start-up is counted in record 2. For
			// example, a stored 4 is written back as 5 and the game starts; the next launch reads
			// 5, skips the increment and stays in state 14.
			if (key.equals("Internal")) {
				recordStoreHandle.open();
				recordStoreHandle.load();
				byte playCount = RecordStore.readValue((byte) 2);

				if (playCount < 5) {
					RecordStore.writeValue((byte) 2, (byte) (playCount + 1));
					recordStoreHandle.save();
					loadStage = -1;
					state = 13;
				}

				// Set in both outcomes, but it is only visible while state remains 14.
				statusText = "Time Up";

				recordStoreHandle.close();
			}
		}

		recordStoreHandle = null;

		/** Game Loop */
		while (!stopRequested) {
			// Edge detection: a bit is set only if its key is down now and was up in the previous
			// frame, or was pressed and released between the two frames. For example, previous 4
			// and active 6 give affected 2. A key held across frames therefore counts as pressed
			// once.
			keysAffected = ~keysPrevious & keysActive | keysTapped;
			// Tapped bits are consumed once they are folded into keysAffected, so a quick press is
			// reported in exactly one frame.
			keysTapped = 0;
			// Snapshot taken after computing the edges, so the next frame compares against what
			// was down during this one.
			keysPrevious = keysActive;

			// States do not advance while paused, but repaint still runs below; paint() returns at
			// once in that case.
			if (!paused) {
				switch (state) {

				case 0: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initSplash();
					}

					// Fire (bit 16) leaves the splash only after paint() has drawn it once and set
					// splashDone. The splash images are released here; the backdrop is reloaded by
					// initMainMenu.
					if (isPressed(16)) {
						if (self.splashDone) {
							self.pressStartText = null;
							self.titleImage = null;
							loadStage = -1;
							self.transImageDark = null;
							self.state = 1;
						}
					}
					// Drives the blinking prompt: paint shows it while frameCounter % 12 is below
					// 6, giving 6 frames on and 6 off, about 0.67 s each at 111 ms per frame.
					self.frameCounter++;

					break;
				}

				// Main menu: bits 4 and 8 move the cursor without wrapping over menuItems, while
				// visibleMenuItems shows a four-row window of that list.
				case 1: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initMainMenu();
					}

					// Setting a repeat flag to 0 starts the blinking of that arrow, which
					// tickRepeat counts in paint().
					if (isPressed(4)) {
						keyRepeatFlags[0] = 0;
						if (--cursor < 0) {
							cursor = 0;
						}
					} else if (isPressed(8)) {
						keyRepeatFlags[1] = 0;
						if (++cursor > menuItems.length - 1) {
							cursor = (byte) (menuItems.length - 1);
						}
					}

					// scroll the visible window so the cursor stays on its last row
					if (cursor >= visibleMenuItems.length) {
						for (int i = 0; i < visibleMenuItems.length; i++) {
							// The window keeps the cursor on its last row. For example, with 7
							// items and 4 rows, cursor 5 gives iIndex 2 to 5 and selectedIndex 3.
							int iIndex = cursor - (visibleMenuItems.length - 1) + i;
							System.out.println("iIndex:" + iIndex);
							visibleMenuItems[i] = menuItems[iIndex];
						}
						self.selectedIndex = visibleMenuItems.length - 1;
					} else {

						for (int i = 0; i < visibleMenuItems.length; i++) {
							visibleMenuItems[i] = menuItems[i];
						}

						self.selectedIndex = cursor;

					}

					// The left soft key (32) or fire (16) selects. Entries are compared by
					// reference with the fields that built menuItems, so each branch matches only
					// the object stored in its field.
					if (isPressed(32) || isPressed(16)) {
						if (visibleMenuItems[self.selectedIndex] == self.playText) {
							// resumeAvailable comes from record 10 in initMainMenu; when it is
							// set, Play first asks whether to resume or start a new tournament.
							if (self.resumeAvailable) {
								self.state = 15;
							} else {
								self.state = 7;
								needsRedraw = true;
							}
						} else if (visibleMenuItems[self.selectedIndex] == self.optionsText) {
							// This entry leads to a single game: matchType -1 later makes state 9
							// build a TennisGame instead of a tournament.
							self.matchType = -1;
							self.state = 8;
							needsRedraw = true;
						} else if (visibleMenuItems[self.selectedIndex] == self.helpText) {
							self.state = 2;
						} else if (visibleMenuItems[self.selectedIndex] == self.gameTitle) {
							self.state = 3;
						} else if (visibleMenuItems[self.selectedIndex] == self.aboutText) {
							self.state = 4;
						} else if (visibleMenuItems[self.selectedIndex] == self.exitText) {
							self.state = 5;
						} else if (visibleMenuItems[self.selectedIndex] == self.creditsText) {
							self.state = 12;
						} else if (visibleMenuItems[self.selectedIndex] == self.resumeText) {
							self.releaseMenuImages();
							self.tournamentScreen = new TournamentScreen(self.matchType, self.playerId, self.difficultyId,
									GameData.matchOptions[1][self.selectedGames],
									GameData.matchOptions[2][self.selectedSets], true);
							self.state = 10;
						}

						// Leaving the menu frees its strings and resets loadStage so that the next
						// state's init runs on the next frame. menuSprite and splashImage are kept
						// because other menu screens draw the shared backdrop with them.
						if (self.state != 1) {
							// free memory ...
							self.playText = null;
							self.gameTitle = null;
							self.helpText = null;
							self.aboutText = null;
							self.exitText = null;
							self.creditsText = null;
							menuItems = null;
							loadStage = -1;
							self.resumeText = null;
							self.titleText = null;
							keyRepeatFlags = null;
							keyRepeatCount = 0;
						}
					}

					// After four blink ticks, any arrow that was blinking returns to the idle
					// value -1 and the counter restarts. The state check avoids keyRepeatFlags
					// after the cleanup above has nulled it.
					if (keyRepeatCount >= 4 && self.state == 1) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}

						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}
					break;

				}

				case 4: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initAbout();
					}

					// Held keys (isHeld) scroll continuously by 5 px per frame, but only in a
					// direction that drawScrollText has flagged as having room.
					if (isHeld(4)) {
						if (self.scrollAtTop) {
							self.scrollOffset -= 5;
						}
					} else if (isHeld(8)) {
						if (self.scrollAtBottom) {
							self.scrollOffset += 5;
						}
					} else if (isPressed(64)) {
						loadStage = -1;
						self.creditsBodyA = null;
						self.creditsBodyB = null;
						self.versionNumber = null;
						self.state = 1;
						needsRedraw = true;

						self.aboutText = null;
					}

					break;
				}

				// Help shows four pages. The first three draw an icon panel and wrapped small-font
				// text, and the last one draws scrolling text in the main font.
				case 2: {

					GameCanvas self = this;

					if (loadStage == -1) {

						self.smallFont = new BitmapFont("/smallFont.png", "/smallFont.bin", (byte) 4, (byte) 2);
						self.scrollIndex = 0;
						// menuSprite frames shown as the icon of help pages 0 to 2.
						self.iconIndices = new int[3];
						self.iconIndices[0] = 0;
						self.iconIndices[1] = 5;
						self.iconIndices[2] = 6;
						// Rectangle of menuSprite frame 0, filled with a solid colour behind each
						// page icon.
						self.panelBounds = new int[4];
						self.panelBounds[0] = self.menuSprite.getMinX(0);
						self.panelBounds[1] = self.menuSprite.getMinY(0);
						self.panelBounds[2] = self.menuSprite.getWidth(0);
						self.panelBounds[3] = self.menuSprite.getHeight(0);

						self.labelOne = GameUtils.loadStringEntry(47);
						self.labelTwo = GameUtils.loadStringEntry(48);
						self.labelThree = GameUtils.loadStringEntry(49);
						self.labelFour = GameUtils.loadStringEntry(50);
						self.optionLabels = new String[] { self.labelOne, self.labelTwo, self.labelThree, self.labelFour };

						// The array already holds the label references, so nulling the fields
						// keeps the labels; it only lets the same fields be reused for the page
						// texts below.
						self.labelFour = null;
						self.labelThree = null;
						self.labelTwo = null;
						self.labelOne = null;

						self.labelOne = GameUtils.loadStringEntry(29);
						self.labelTwo = GameUtils.loadStringEntry(30);
						self.labelThree = GameUtils.loadStringEntry(31);
						self.labelFour = GameUtils.loadStringEntry(32);
						self.optionValues = new String[] { self.labelOne, self.labelTwo, self.labelThree, self.labelFour };

						self.captionX = 88;
						// Here + binds tighter than >>, so this is the midpoint of the two tops.
						// For example, 40 and 60 give 50.
						self.captionY = self.menuSprite.getMinY(4) + self.panelBounds[1] >> 1;

						self.smallFont.measureWidth("S");
						self.optionBounds = new int[self.optionLabels.length];
						// The wrapped text is centred on x 88, starts 13 px below the panel, and
						// wraps at 1.25 times the panel width; for example, width 80 gives 100.
						self.optionBounds[0] = 88;
						self.optionBounds[1] = self.panelBounds[1] + self.panelBounds[3] + 13;
						self.optionBounds[2] = self.panelBounds[2] + (self.panelBounds[2] >> 2);
						self.optionBounds[3] = 45;
						keyRepeatFlags = new byte[2];
						keyRepeatFlags[0] = -1;
						keyRepeatFlags[1] = -1;

						if (loadStage == -1) {
							loadStage++;
						}
					}

					if (isPressed(64)) {
						loadStage = -1;
						self.state = 1;
						needsRedraw = true;

						self.smallFont = null;
						self.labelFour = null;
						self.labelThree = null;
						self.labelTwo = null;
						self.labelOne = null;
						self.optionBounds = null;
						keyRepeatFlags = null;
					} else if (isPressed(1)) {
						keyRepeatFlags[0] = 0;
						if (self.scrollIndex <= 0) {
							self.scrollIndex = self.optionLabels.length - 1;
						} else {
							self.scrollIndex--;
						}
					} else if (isPressed(2)) {
						keyRepeatFlags[1] = 0;
						if (self.scrollIndex >= self.optionLabels.length - 1) {
							self.scrollIndex = 0;
						} else {
							self.scrollIndex++;
						}
					}

					// The null check is needed because the back branch above has just cleared
					// keyRepeatFlags in this same frame.
					if (keyRepeatFlags != null && keyRepeatCount >= 4) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}
						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					// Set every frame because the help case in paint() draws only while this is
					// true and then clears it.
					needsRedraw = true;

					break;
				}

				// Settings toggle sound and vibration; each row's label is swapped between its on
				// and off strings so that the list shows the current value.
				case 3: {
					GameCanvas self = this;

					if (loadStage == -1) {
						cursor = 0;
						self.soundOnLabel = GameUtils.loadStringEntry(33);
						self.soundOffLabel = GameUtils.loadStringEntry(34);
						self.vibrationOnLabel = GameUtils.loadStringEntry(35);
						self.vibrationOffLabel = GameUtils.loadStringEntry(36);
						self.backLabel = GameUtils.loadStringEntry(37);
						GameUtils.loadStringEntry(19);
						self.gameTitle = GameUtils.loadStringEntry(16);

						// The initial labels mirror the static flags, so the screen shows settings
						// that were changed earlier.
						if (soundEnabled) {
							self.soundLabel = self.soundOnLabel;
						} else {
							self.soundLabel = self.soundOffLabel;
						}

						if (vibrationEnabled) {
							self.vibrationLabel = self.vibrationOnLabel;
						} else {
							self.vibrationLabel = self.vibrationOffLabel;
						}

						self.settingsItems = new String[] { self.soundLabel, self.vibrationLabel, self.backLabel };
						keyRepeatFlags = new byte[2];
						keyRepeatFlags[0] = -1;
						keyRepeatFlags[1] = -1;

						if (loadStage == -1) {
							loadStage++;
						}
					}

					// && binds tighter than ||, so this exits on the right soft key, or on select
					// while the cursor is on the back row.
					if (isPressed(64) || (isPressed(32) || isPressed(16)) && self.settingsItems[cursor] == self.backLabel) {
						loadStage = -1;
						self.state = 1;
						needsRedraw = true;

						self.settingsItems = null;
						self.soundLabel = null;
						self.vibrationLabel = null;
						self.soundOnLabel = null;
						self.soundOffLabel = null;
						self.vibrationOnLabel = null;
						self.vibrationOffLabel = null;
						self.backLabel = null;
						self.gameTitle = null;
						keyRepeatFlags = null;
						keyRepeatCount = 0;
						// Menu music restarts as track 0 with loop value -1 when leaving with
						// sound on, matching what initMainMenu plays.
						if (soundEnabled) {
							soundManager.play(0, -1);
						}
					} else if (isPressed(4)) {
						keyRepeatFlags[0] = 0;
						if (--cursor < 0) {
							cursor = (byte) (self.settingsItems.length - 1);
						}
					} else if (isPressed(8)) {
						keyRepeatFlags[1] = 0;
						if (++cursor > self.settingsItems.length - 1) {
							cursor = 0;
						}
					} else if (isPressed(32) || isPressed(16)) {
						// The new label replaces the array slot so that the next reference
						// comparison against soundLabel or vibrationLabel still finds the same
						// object.
						if (self.settingsItems[cursor] == self.soundLabel) {
							if (!soundEnabled) {
								soundEnabled = true;
								self.soundLabel = self.soundOnLabel;
								// Turning sound on plays track 1 with loop value 1, unlike the -1
								// used for menu music.
								soundManager.play(1, 1);
							} else {
								soundEnabled = false;
								self.soundLabel = self.soundOffLabel;
								soundManager.stop();
							}
							self.settingsItems[cursor] = self.soundLabel;
						} else if (self.settingsItems[cursor] == self.vibrationLabel) {
							if (!vibrationEnabled) {
								vibrationEnabled = true;
								self.vibrationLabel = self.vibrationOnLabel;
								// Vibrates for 100 ms as feedback when vibration is switched on.
								vibrate(100);
							} else {
								vibrationEnabled = false;
								self.vibrationLabel = self.vibrationOffLabel;
							}
							self.settingsItems[cursor] = self.vibrationLabel;
						}
					}

					if (keyRepeatFlags != null && keyRepeatCount >= 4) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}
						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					needsRedraw = true;

					break;
				}

				// Intro: the left soft key (32) enables sound and the right soft key (64) disables
				// it. Either one ends the prompt, after which the logo animation runs.
				case 13: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initIntro();
					}

					// Never changed, so it stands for false in the assignments below.
					boolean acceptInput = false;
					if (isPressed(32)) {
						if (self.introPending) {
							soundEnabled = true;
							self.introPending = acceptInput;
						}
					} else if (isPressed(64)) {
						if (self.introPending) {
							soundEnabled = acceptInput;
							self.introPending = acceptInput;
						}
					}

					if (!self.introPending) {
						self.frameCounter++;

						// After 32 animated frames (about 3.5 s at 111 ms each), the intro data is
						// freed and the state moves to the splash.
						if (self.introTicks >= 32) {
							introTitle = null;
							introLine1 = null;
							introLine2 = null;
							self.playerBounds = null;
							loadStage = -1;
							self.logoSprite = null;
							self.state = 0;
							break;
						}

						self.introTicks++;

						self.logoSprite.nextFrame(0);
					}

					break;
				}

				case 5: {
					// Runs on each frame that the state stays 5.
					Sync_Tennis.midlet.destroyApp(true);
					break;
				}

				// Statistics: left and right switch between the records page and the achievements
				// page, and each switch reloads the values from the record store.
				case 12: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initStats();
					}

					if (isPressed(64)) {
						loadStage = -1;
						self.state = 1;
						needsRedraw = true;

						menuItems = null;
						self.recordsLabel = null;
						self.achievementsLabel = null;
						self.playerBounds = null;
						self.transImage = null;
						self.creditsText = null;
						keyRepeatFlags = null;
						keyRepeatCount = 0;
					} else if (isPressed(1)) {
						keyRepeatFlags[0] = 0;
						// menuItems holds the two page titles here, so statsPage wraps between 0
						// and 1.
						if (self.statsPage <= 0) {
							self.statsPage = menuItems.length - 1;
						} else {
							self.statsPage--;
						}
						self.loadStats();

					} else if (isPressed(2)) {
						keyRepeatFlags[1] = 0;
						if (self.statsPage >= menuItems.length - 1) {
							self.statsPage = 0;
						} else {
							self.statsPage++;
						}
						self.loadStats();
					}

					if (keyRepeatFlags != null && keyRepeatCount >= 4) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}
						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					needsRedraw = true;

					break;
				}

				// Resume prompt: offers to continue a stored tournament or start a new one.
				case 15: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.resumeLabel = GameUtils.loadStringEntry(44);
						self.newTournamentLabel = GameUtils.loadStringEntry(90);
						menuItems = new String[] { self.resumeLabel, self.newTournamentLabel };

						cursor = 0;

						keyRepeatFlags = new byte[2];
						keyRepeatFlags[0] = -1;
						keyRepeatFlags[1] = -1;
						loadStage++;
					}

					if (isPressed(64)) {
						self.resetMenu();
						self.state = 1;
					}

					if (isPressed(4)) {
						keyRepeatFlags[0] = 0;
						// Clamped at both ends with no wrap, like the main menu.
						if (--cursor <= 0) {
							cursor = 0;
						}
					} else if (isPressed(8)) {
						keyRepeatFlags[1] = 0;
						if (++cursor >= menuItems.length - 1) {
							cursor = (byte) (menuItems.length - 1);
						}
					} else if (isPressed(32) || isPressed(16)) {
						// Resuming passes true as the last argument and uses the matchType,
						// playerId, difficultyId and option indices that the fields hold at this
						// point.
						if (menuItems[cursor] == self.resumeLabel) {
							self.resetMenu();
							self.releaseMenuImages();
							self.tournamentScreen = new TournamentScreen(self.matchType, self.playerId, self.difficultyId,
									GameData.matchOptions[1][self.selectedGames],
									GameData.matchOptions[2][self.selectedSets], true);
							self.state = 10;
						} else if (menuItems[cursor] == self.newTournamentLabel) {
							self.resetMenu();
							self.state = 7;
							needsRedraw = true;
						}
					}

					if (keyRepeatCount >= 4 && self.state == 1) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}

						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					break;
				}

				// On its first frame, this state sets matchType 0 and moves straight to character
				// select, so Play leads to a tournament setup.
				case 7: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.matchType = 0;
						self.state = 8;
						self.resetPlayerSelect();
					}

					if (isPressed(4)) {
						if (--cursor < 0) {
							cursor = (byte) (menuItems.length - 1);
						}
					} else if (isPressed(8)) {
						if (++cursor > menuItems.length - 1) {
							cursor = 0;
						}
					} else if (isPressed(64)) {
						self.state = 1;
						self.resetPlayerSelect();
					} else if (isPressed(32) || isPressed(16)) {
						// The cursor row becomes the tournament type.
						self.matchType = (byte) cursor;
						self.state = 8;
						self.resetPlayerSelect();
					}
					needsRedraw = true;
					break;
				}

				// Character select: left and right cycle through the four characters with wrap,
				// and select stores the index as playerId.
				case 8: {
					GameCanvas self = this;

					if (loadStage == -1) {
						self.initCharacterSelect();
					}

					// Handled first so that up or down in a frame blocks the other branches of the
					// chain.
					if (isPressed(4) || isPressed(8)) {
						// up and down are ignored on this screen
					} else if (isPressed(1)) {
						keyRepeatFlags[0] = 0;
						if (--cursor < 0) {
							cursor = (byte) (menuItems.length - 1);
						}
					} else if (isPressed(2)) {
						keyRepeatFlags[1] = 0;
						if (++cursor > menuItems.length - 1) {
							cursor = 0;
						}
					} else if (isPressed(64)) {
						self.state = 1;
						self.clearCharacterSelect();
					} else if (isPressed(32) || isPressed(16)) {
						// After clearCharacterSelect, playerSprite and transImage are still
						// loaded, and state 9 relies on both.
						self.playerId = (byte) cursor;
						self.state = 9;
						self.clearCharacterSelect();
					}

					if (keyRepeatFlags != null && keyRepeatCount >= 4) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}
						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					needsRedraw = true;

					break;
				}

				// Match settings: up and down pick one of three rows without wrap, and left and
				// right cycle the value of that row.
				case 9: {
					GameCanvas self = this;

					if (loadStage == -1) {
						if (loadStage == -1) {
							loadStage++;
						}

						self.firstRowLabel = GameUtils.loadStringEntry(77);
						self.secondRowLabel = GameUtils.loadStringEntry(78);
						self.thirdRowLabel = GameUtils.loadStringEntry(79);
						self.firstChoice = GameUtils.loadStringEntry(80);
						self.secondChoice = GameUtils.loadStringEntry(81);
						self.thirdChoice = GameUtils.loadStringEntry(82);
						self.rowLabels = new String[3];
						self.rowLabels[0] = self.firstRowLabel;
						self.rowLabels[1] = self.secondRowLabel;
						self.rowLabels[2] = self.thirdRowLabel;
						menuItems = new String[3];
						menuItems[0] = self.firstChoice;
						menuItems[1] = self.secondChoice;
						menuItems[2] = self.thirdChoice;
						self.listBounds = new int[4];
						// List rectangle of playerSprite frame 5, inset 1 px on each side; for
						// example, width 100 gives 98.
						self.listBounds[0] = self.playerSprite.getMinX(5) + 1;
						self.listBounds[1] = self.playerSprite.getMinY(5) + 1;
						self.listBounds[2] = self.playerSprite.getWidth(5) - 2;
						self.listBounds[3] = self.playerSprite.getHeight(5) - 2;
						self.headerText = GameUtils.loadStringEntry(41);
						cursor = 0;
						self.selectedDifficulty = 0;
						self.selectedSets = 0;
						self.selectedGames = 0;
						keyRepeatFlags = new byte[2];
						keyRepeatFlags[0] = -1;
						keyRepeatFlags[1] = -1;
					}

					if (isPressed(4)) {
						if (--cursor < 0) {
							cursor = 0;
						}
					} else if (isPressed(8)) {
						if (++cursor > self.rowLabels.length - 1) {
							cursor = (byte) (self.rowLabels.length - 1);
						}
					} else if (isPressed(1)) {
						keyRepeatFlags[0] = 0;
						// Row 0 cycles selectedDifficulty over the three choice strings in
						// menuItems.
						if (cursor == 0) {
							self.selectedDifficulty--;
							if (self.selectedDifficulty < 0) {
								self.selectedDifficulty = menuItems.length - 1;
							}
						} else if (cursor == 1) {
							self.selectedGames--;
							if (self.selectedGames < 0) {
								// Row 1 wraps over the ball options and row 2 over the court
								// options, both taken from GameData.matchOptions indexed by the
								// cursor row.
								self.selectedGames = GameData.matchOptions[cursor].length - 1;
							}
						} else if (cursor == 2) {
							self.selectedSets--;
							if (self.selectedSets < 0) {
								self.selectedSets = GameData.matchOptions[cursor].length - 1;
							}
						}
					} else if (isPressed(2)) {
						keyRepeatFlags[1] = 0;
						if (cursor == 0) {
							self.selectedDifficulty++;
							if (self.selectedDifficulty > menuItems.length - 1) {
								self.selectedDifficulty = 0;
							}
						} else if (cursor == 1) {
							self.selectedGames++;
							// Wraps at the length of matchOptions row 1; for example, a row of 3
							// goes 2 to 0.
							if (self.selectedGames > GameData.matchOptions[cursor].length - 1) {
								self.selectedGames = 0;
							}
						} else if (cursor == 2) {
							self.selectedSets++;
							if (self.selectedSets > GameData.matchOptions[cursor].length - 1) {
								self.selectedSets = 0;
							}
						}

					} else if (isPressed(64)) {

						/* Return to last screen */
						self.clearMatchSettings();
						self.state = 8;
					} else if (isPressed(32) || isPressed(16)) {

						// The first row's choice is passed on as the difficulty.
						self.difficultyId = (byte) self.selectedDifficulty;

						// Menu music is stopped and released before the match object takes over.
						soundManager.stop();
						soundManager.release();

						// matchType -1 builds a single TennisGame; any other value builds a
						// tournament. Both receive the option values at selectedGames and
						// selectedSets from matchOptions rows 1 and 2.
						if (self.matchType == -1) {
							self.match = new TennisGame(self.matchType, self.playerId, self.difficultyId,
									GameData.matchOptions[1][self.selectedGames],
									GameData.matchOptions[2][self.selectedSets], false, (byte) -1);
							self.releaseMenuImages();
							self.state = 6;
						} else {
							self.releaseMenuImages();
							self.tournamentScreen = new TournamentScreen(self.matchType, self.playerId, self.difficultyId,
									GameData.matchOptions[1][self.selectedGames],
									GameData.matchOptions[2][self.selectedSets], false);
							self.state = 10;
						}

						// Runs after the new state is set, freeing the settings data and unloading
						// playerSprite.
						self.clearMatchSettings();

					}

					if (keyRepeatFlags != null && keyRepeatCount >= 4) {
						if (keyRepeatFlags[0] == 0) {
							keyRepeatFlags[0] = -1;
							keyRepeatCount = 0;
						}
						if (keyRepeatFlags[1] == 0) {
							keyRepeatCount = 0;
							keyRepeatFlags[1] = -1;
						}
					}

					needsRedraw = true;

					break;
				}

				case 10: {
					// When update returns false the tournament is dropped; the menu init runs
					// again if loadStage is -1, reloading the menuSprite and splashImage that
					// releaseMenuImages freed.
					if (!tournamentScreen.update()) {
						tournamentScreen = null;
						state = 1;
					}
					break;
				}

				case 6: {
					if (!match.update()) {
						match = null;
						state = 1;
					}
					break;
				}

				default:
					break;
				}
			}

			repaint();
			// serviceRepaints blocks until paint() has finished, so drawing never overlaps the
			// next frame's state update.
			serviceRepaints();

			try {
				long time = System.currentTimeMillis();
				// Targets a frame period of 111 ms. For example, 40 ms of work gives a 71 ms
				// sleep. The next frame is timed from the end of this sleep, so its elapsed time
				// is its own work.
				long delta = 111L - (time - lastFrameTime);

				// Frames that overrun still sleep at least 10 ms. For example, 150 ms of work
				// gives -39, which is raised to 10.
				if (delta < 10) {
					delta = 10;
				}

				// Stores the time at which the sleep will end, so the next frame measures only its
				// own work.
				lastFrameTime = time + delta;
				Thread.sleep(delta);

			} catch (Exception e) {
			}

		}
	}

	private Image splashImage;

	private Image titleImage;

	private String pressStartText;

	private int frameCounter = 0;

	/**
	 * Set by the first loaded splash paint; until then, fire is ignored on the splash.
	 */
	static boolean splashDone = false;

	public final void keyPressed(int keyCode) {

		// Marks the key as both down and tapped, so a press that is released before the next frame
		// is still seen once.
		keysActive = keysActive | keyToMask(keyCode);
		keysTapped = keysTapped | keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {

		// Repeats only keep the key marked as down and add no tap, so a held key counts as one
		// press.
		keysActive = keysActive | keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {

		// Only the active bit is cleared; a tap recorded earlier still reaches keysAffected on the
		// next frame.
		keysActive = keysActive & ~keyToMask(keyCode);
	}

	/** Maps a key code to its bit in the key masks. */
	private static int keyToMask(int keyCode) {

		// Negative codes and the number keys 2, 4, 5, 6 and 8 share bits, so both work for
		// navigation. The other digits, star and pound get their own bits, and unknown codes map
		// to 0.
		switch (keyCode) {

		case -7:
			return 64;

		case -6:
			return 32;

		case -5:
		case KEY_NUM5:
			return 16;

		case -4:
		case KEY_NUM6:
			return 2;

		case -3:
		case KEY_NUM4:
			return 1;

		case -2:
		case KEY_NUM8:
			return 8;

		case -1:
		case KEY_NUM2:
			return 4;

		case KEY_POUND:
			return 8192;

		case KEY_STAR:
			return 4096;

		case KEY_NUM0:
			return 2048;

		case KEY_NUM1:
			return 128;

		case KEY_NUM3:
			return 256;

		case KEY_NUM7:
			return 512;

		case KEY_NUM9:
			return 1024;

		default:
			return 0;
		}
	}

	public static boolean isPressed(int iKeyboardIndex) {
		// Every bit of the mask must be set. For example, keysAffected 48 with mask 16 gives true;
		// a mask of 0 always gives true.
		if ((keysAffected & iKeyboardIndex) == iKeyboardIndex) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isHeld(int iKeyboardIndex) {
		// Same test against the keys currently down, so it stays true for as long as the key is
		// held.
		if ((keysActive & iKeyboardIndex) == iKeyboardIndex) {
			return true;
		} else {
			return false;
		}
	}

	public static void clearKeys() {
		// keysPrevious is left as it is; a later press still registers through keysTapped.
		keysAffected = keysActive = keysTapped = 0;
	}

	private static String introTitle;

	private static String introLine1;

	private static String introLine2;

	private byte introTicks;

	private boolean introPending;

	private Sprite logoSprite;

	/**
	 * Draws the shared menu backdrop first, then the state's own content on top.
	 */
	public final void paint(Graphics gr) {

		if (paused) {
			return;
		}

		// Loaded screens other than the intro and the splash get the splash background and the
		// translucent stripes. Every one except help also gets a black title bar between two 5 px
		// green rules.
		if (state != 13 && state != 0 && loadStage != -1) {
			gr.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// 220 / 3 gives 73 stripe rows, covering 219 px.
			for (int iRow = 0; iRow < (220 / stripeHeight); iRow++) {
				gr.drawImage(stripeImage, 88, iRow * stripeHeight, Graphics.HCENTER | Graphics.TOP);
			}

			// every screen except help has a title bar
			if (state != 2) {
				gr.setColor(0, 0, 0);
				gr.fillRect(0, 5, 176, 32);
				gr.setColor(180, 218, 79);
				gr.fillRect(0, 0, 176, 5);

				gr.setColor(180, 218, 79);
				gr.fillRect(0, 37, 176, 5);

				if (state == 1) {
					menuSprite.draw(gr, 15, 0, 0);
				} else {
					menuSprite.draw(gr, 1, 0, 0);
				}
			}
		}

		switch (state) {

		case 0: {
			GameCanvas self = this;

			if (loadStage != -1) {
				GameUtils.clearScreen(gr);

				gr.drawImage(self.splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				gr.drawImage(self.titleImage, 88, 220 - (font.getHeight() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
				// Set on the first loaded paint, which unlocks fire in run().
				self.splashDone = true;
				if (self.splashDone && self.frameCounter % 12 < 6) {
					int iStringWidth = font.measureWidth(self.pressStartText);
					// A box around the prompt with 5 px margins. For example, text 60 px wide
					// gives x 53 and width 70. The undo below restores y only by 2, so the text
					// centre sits 3 px above its own line.
					int[] iAnchor = new int[4];
					iAnchor[0] = (176 - iStringWidth) >> 1;
					iAnchor[1] = 220 - font.getHeight();
					iAnchor[2] = iStringWidth;
					iAnchor[3] = font.getHeight();

					iAnchor[0] -= 5;
					iAnchor[1] -= 5;
					iAnchor[2] += 10;
					iAnchor[3] += 10;
					GameUtils.fillTiled(gr, iAnchor, self.transImageDark);

					iAnchor[0] += 5;
					iAnchor[1] += 2;
					iAnchor[2] -= 10;
					iAnchor[3] -= 10;

					font.setFrame(0);
					font.drawString(gr, self.pressStartText, 88, iAnchor[1] + (iAnchor[3] >> 1),
							Graphics.HCENTER | Graphics.VCENTER);
				}

			}
			break;
		}

		case 1: {
			GameCanvas self = this;

			if (loadStage != -1) {
				font.setFrame(0);
				font.drawString(gr, self.titleText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);
				// Each arrow is hidden on alternate ticks after its key is used; tickRepeat
				// advances the shared counter.
				if (!tickRepeat(keyRepeatFlags[0])) {
					self.menuSprite.draw(gr, 17, 0, 0);
				}
				if (!tickRepeat(keyRepeatFlags[1])) {
					self.menuSprite.draw(gr, 18, 0, 0);
				}

				drawMenuItems(gr, visibleMenuItems, self.selectedIndex, self.menuSprite, 83);
			}

			break;
		}

		case 2: {
			GameCanvas self = this;

			if (needsRedraw && loadStage != -1) {

				self.menuSprite.draw(gr, 4, 0, 0);

				if (!tickRepeat(keyRepeatFlags[0])) {
					self.menuSprite.draw(gr, 9, 0, 0);
				}

				if (!tickRepeat(keyRepeatFlags[1])) {
					self.menuSprite.draw(gr, 10, 0, 0);
				}
				// The last help page has no icon panel; its text uses the scrolling overload that
				// takes a font.
				if (self.scrollIndex != self.optionLabels.length - 1) {
					gr.setColor(108, 128, 69);
					gr.fillRect(self.panelBounds[0], self.panelBounds[1], self.panelBounds[2], self.panelBounds[3]);

					self.menuSprite.draw(gr, self.iconIndices[self.scrollIndex], 0, 0);
				}

				font.setFrame(0);
				// Caption such as "label (2/4)" for scrollIndex 1 of four pages.
				font.drawString(gr, self.optionLabels[self.scrollIndex] + " (" + (self.scrollIndex + 1) + "/"
						+ self.optionLabels.length + ")", self.captionX, self.captionY, Graphics.HCENTER | Graphics.VCENTER);

				self.smallFont.setFrame(0);
				if (self.scrollIndex != self.optionLabels.length - 1) {
					self.smallFont.drawWrapped(gr, self.optionValues[self.scrollIndex], self.optionBounds[0],
							self.optionBounds[1], Graphics.HCENTER | Graphics.VCENTER, self.optionBounds[2]);
				} else {
					self.drawScrollText(gr, self.optionValues[self.scrollIndex], font);
				}
				drawSoftKeys(gr, "", footerText);

				needsRedraw = false;
			}
			break;
		}

		case 3: {
			GameCanvas self = this;

			if (needsRedraw && loadStage != -1) {
				font.setFrame(0);
				font.drawString(gr, self.gameTitle, 88, 21, Graphics.HCENTER | Graphics.VCENTER);
				if (!tickRepeat(keyRepeatFlags[0])) {
					self.menuSprite.draw(gr, 17, 0, 0);
				}
				if (!tickRepeat(keyRepeatFlags[1])) {
					self.menuSprite.draw(gr, 18, 0, 0);
				}

				drawMenuItems(gr, self.settingsItems, cursor, self.menuSprite, 98);
				drawSoftKeys(gr, "", footerText);

				needsRedraw = false;
			}

			break;
		}

		case 4: {
			GameCanvas self = this;

			if (loadStage != -1) {
				self.menuSprite.draw(gr, 11, 0, 0);

				font.setFrame(0);
				font.drawString(gr, self.aboutText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);
				// Builds a single string with header and break markers, holding a header line,
				// creditsBodyA, then the version number followed by creditsBodyB.
				self.drawScrollText(gr, "\\h2010\\n\\h" + self.creditsBodyA + "\\n" + self.versionNumber
						+ self.creditsBodyB);
			}

			break;
		}

		case 5: {
			break;
		}

		case 6: {
			match.paint(gr);
			break;
		}

		case 7: {
			GameCanvas self = this;

			if (loadStage != -1) {

				font.setFrame(0);
				font.drawString(gr, self.playText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);

				drawMenuItems(gr, menuItems, cursor, self.menuSprite, 83);
				drawSoftKeys(gr, "Select", "Back");
			}

			break;
		}

		case 8: {
			drawCharacterSelect(gr);
			break;
		}

		case 9: {
			drawMatchSettings(gr);
			break;
		}

		case 10: {
			tournamentScreen.paint(gr);
			break;
		}

		case 12: {
			drawStats(gr);
			break;
		}

		case 13: {
			GameCanvas self = this;

			if (loadStage != -1) {

				// The sound prompt is drawn over a dark tiled band, with the two prompt strings
				// used as soft key labels; after the prompt, the logo is drawn on white.
				if (self.introPending) {
					GameUtils.clearScreen(gr);

					font.setFrame(1);
					GameUtils.fillTiled(gr, self.playerBounds, self.transImageDark);
					font.drawString(gr, introTitle, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

					drawSoftKeys(gr, introLine1, introLine2);

				} else {
					gr.setColor(255, 255, 255);
					gr.fillRect(0, 0, 176, 220);
					self.logoSprite.drawCurrent(gr, 0, 0, 0);
				}
			}

			break;
		}

		case 14: {
			// Plain system-font status text on black, centred at x 88 with its top at y 110.
			gr.setColor(0);
			gr.fillRect(0, 0, 176, 220);
			gr.setColor(255, 255, 255);
			gr.drawString(statusText, 88, 110, Graphics.HCENTER | Graphics.TOP);
			break;
		}

		case 15: {
			GameCanvas self = this;

			if (loadStage != -1) {

				if (!tickRepeat(keyRepeatFlags[0])) {
					self.menuSprite.draw(gr, 17, 0, 0);
				}
				if (!tickRepeat(keyRepeatFlags[1])) {
					self.menuSprite.draw(gr, 18, 0, 0);
				}

				drawMenuItems(gr, menuItems, cursor, self.menuSprite, 108);

				drawSoftKeys(gr, "Select", "Back");
			}
			break;
		}

		default:
			break;
		}
	}

	private void initIntro() {

		introPending = true;

		// Kept in statics and freed when the intro ends.
		introTitle = GameUtils.loadStringEntry(6);
		introLine1 = GameUtils.loadStringEntry(2);
		introLine2 = GameUtils.loadStringEntry(3);

		playerBounds = new int[4];
		playerBounds[0] = 0;
		// A band four font heights tall centred on y 110; for example, height 10 gives y 90 to
		// 130.
		playerBounds[1] = 110 - (font.getHeight() << 1);
		playerBounds[2] = 176;
		playerBounds[3] = font.getHeight() << 2;

		try {
			transImageDark = GameUtils.loadImage("/Trans_BG.png");
		} catch (Exception e) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + e);
		}

		// The prompt lets the player switch sound on, so the sound manager is unpaused before any
		// track can play.
		soundManager.setPaused(false);

		logoSprite = new Sprite("/logo.png", "/logo.bin");
		logoSprite.load();
		introTicks = 0;

		// Raised from -1 to 0 only after everything above is set, which lets paint() draw the
		// intro.
		loadStage++;
	}

	public static void vibrate(int duration) {
		Sync_Tennis.display.vibrate(duration);
	}

	private void initSplash() {

		try {
			splashImage = GameUtils.loadImage("/splash.png");
			titleImage = GameUtils.loadImage("/tittle.png");
		} catch (Exception e) {
			System.out.println(" ERROR LOADING SPLASH IMAGE " + e);
		}

		// footerText is static and outlives the splash; later screens pass it as their right soft
		// key label.
		pressStartText = GameUtils.loadStringEntry(4);
		GameUtils.loadStringEntry(19);
		footerText = GameUtils.loadStringEntry(20);
		loadStage++;
	}

	private String titleText, playText, optionsText, creditsText, gameTitle;

	private static String footerText;

	private static String[] menuItems;

	private static String[] visibleMenuItems;

	private boolean resumeAvailable;

	private void initMainMenu() {

		// Loads menuSprite and, if needed, splashImage, since both are cleared by
		// releaseMenuImages before a match.
		soundManager.setPaused(false);
		menuSprite = new Sprite("/menu.png", "/menu.bin");
		menuSprite.load();

		try {
			if (splashImage == null) {
				splashImage = GameUtils.loadImage("/splash.png");
			}
		} catch (Exception e) {
			System.out.println(" ERROR LOADING SPLASH IMAGE " + e);
		}

		// translucent white stripe drawn over the background
		stripeHeight = 3;
		// A translucent white stripe 176 by 3 px with alpha 0xBF, tiled down the screen by
		// paint().
		int[] aStripe = new int[176 * stripeHeight];
		for (int i = 0; i < aStripe.length; i++) {
			aStripe[i] = 0xBFFFFFFF;
		}

		stripeImage = Image.createRGBImage(aStripe, 176, stripeHeight, true);

		recordStoreHandle = new RecordStore();
		recordStoreHandle.open();
		recordStoreHandle.load();
		// Record 10 holds -1 when no tournament is stored; any other value enables the resume
		// prompt.
		byte isResume = RecordStore.readValue((byte) 10);
		recordStoreHandle.close();
		recordStoreHandle = null;

		playText = GameUtils.loadStringEntry(13);
		gameTitle = GameUtils.loadStringEntry(16);
		helpText = GameUtils.loadStringEntry(15);
		aboutText = GameUtils.loadStringEntry(17);
		exitText = GameUtils.loadStringEntry(18);
		optionsText = GameUtils.loadStringEntry(14);
		resumeText = GameUtils.loadStringEntry(72);
		titleText = GameUtils.loadStringEntry(22);
		GameUtils.loadStringEntry(19);
		creditsText = GameUtils.loadStringEntry(38);

		// Resetting these before each menu visit means a new setup starts with no previous
		// choices.
		matchType = -1;
		playerId = -1;
		this.difficultyId = -1;

		// Both branches build the same seven-entry list; only resumeAvailable differs.
		if (isResume == -1) {
			resumeAvailable = false;
			System.out.println(" 111111111 isResume " + resumeAvailable);
			menuItems = new String[] { optionsText, playText, creditsText, gameTitle, helpText, aboutText, exitText };
		} else {
			resumeAvailable = true;
			System.out.println(" 2222222222 isResume " + resumeAvailable);
			menuItems = new String[] { optionsText, playText, creditsText, gameTitle, helpText, aboutText, exitText };
		}

		visibleMenuItems = new String[4];

		keyRepeatFlags = new byte[2];
		keyRepeatFlags[0] = -1;
		keyRepeatFlags[1] = -1;
		// Row height comes from menuSprite frame 2 with 2 px between rows; for example, 20 gives
		// rows at 83, 105, 127 and 149.
		itemHeight = menuSprite.getHeight(2);
		itemSpacing = itemHeight + 2;
		loadStage++;

		soundManager.play(0, -1);
	}

	private int selectedIndex;

	/**
	 * Frees the backdrop resources before a match; initMainMenu reloads them afterwards.
	 */
	private void releaseMenuImages() {
		splashImage = null;
		menuSprite = null;
	}

	private Sprite menuSprite;

	private static Sprite softkeySprite;

	static Image stripeImage;

	static int stripeHeight;

	static int itemHeight;

	static int itemSpacing;

	/**
	 * Shared by every list screen and reset by their init and cleanup code; it is a byte, so
	 * screens cast when assigning lengths.
	 */
	private static byte cursor;

	/**
	 * The selected row uses sprite frame 3 and font frame 0, and the other rows use frame 2 and
	 * font frame 1. Text sits at x 5, centred vertically within its row.
	 */
	public static void drawMenuItems(Graphics gr, String[] itemArray, int selectedItem, Sprite menuSprite, int yOffset) {
		for (int i = 0; i < itemArray.length; i++) {

			font.setFrame(1);

			if (i == selectedItem) {

				font.setFrame(0);
				menuSprite.draw(gr, 3, 0, yOffset + i * itemSpacing);
			} else {
				menuSprite.draw(gr, 2, 0, yOffset + i * itemSpacing);
			}

			font.drawString(gr, itemArray[i], 5, yOffset + (itemHeight >> 1) + i * itemSpacing,
					Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Counts blink ticks for both arrows together; run() clears it once it reaches 4.
	 */
	static int keyRepeatCount;

	/**
	 * Index 0 is the backward arrow and index 1 the forward one; -1 means idle and 0 means
	 * blinking. Screens null it on exit, so paint only reads it once loadStage is not -1.
	 */
	static byte[] keyRepeatFlags;

	public static void drawSoftKeys(Graphics gr, String softKeyLeft, String softKeyRight) {

		// Labels are matched case-insensitively to softkey sprite frames. Any other label,
		// including an empty one, draws nothing on that side.
		if (softKeyLeft.equalsIgnoreCase("Yes") || softKeyLeft.equalsIgnoreCase("Select")) {
			softkeySprite.draw(gr, 3, 1, 219);
		} else if (softKeyLeft.equalsIgnoreCase("Next")) {
			softkeySprite.draw(gr, 1, 1, 219);
		}

		if (softKeyRight.equalsIgnoreCase("No")) {
			softkeySprite.draw(gr, 4, 175, 219);
		} else if (softKeyRight.equalsIgnoreCase("Back")) {
			softkeySprite.draw(gr, 0, 175, 219);
		} else if (softKeyRight.equalsIgnoreCase("IGM")) {
			softkeySprite.draw(gr, 2, 175, 219);
		}

	}

	private int statsPage;

	private String recordsLabel, achievementsLabel;

	private String[] settingsItems;

	private String soundLabel, vibrationLabel, soundOnLabel, soundOffLabel, vibrationOnLabel, vibrationOffLabel, backLabel;

	private int scrollOffset = 0;

	private boolean scrollAtTop;

	private boolean scrollAtBottom;

	private int scrollY = 220;

	private int scrollStep;

	private int[] scrollClip;

	private BitmapFont smallFont;

	private int[] iconIndices;

	private int[] panelBounds;

	private String[] optionLabels;

	private String[] optionValues;

	private String labelOne, labelTwo, labelThree, labelFour;

	private int scrollIndex;

	private int captionX, captionY;

	private int[] optionBounds;

	/**
	 * Creates a record store handle that stays open for loadStats calls while the page changes.
	 */
	private void initStats() {

		statsPage = 0;

		recordStoreHandle = new RecordStore();
		loadStats();

		recordsLabel = GameUtils.loadStringEntry(39);
		achievementsLabel = GameUtils.loadStringEntry(40);
		creditsText = GameUtils.loadStringEntry(38);

		menuItems = new String[] { recordsLabel, achievementsLabel };

		playerSelSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
		playerSelSprite.load();

		try {
			transImage = GameUtils.loadImage("/Trans_BG.png");
		} catch (Exception e) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + e);
		}

		playerBounds = new int[4];
		playerBounds[0] = playerSelSprite.getMinX(10);
		playerBounds[1] = playerSelSprite.getMinY(10);
		playerBounds[2] = playerSelSprite.getWidth(10);
		playerBounds[3] = playerSelSprite.getHeight(10);

		keyRepeatFlags = new byte[2];
		keyRepeatFlags[0] = -1;
		keyRepeatFlags[1] = -1;

		loadStage++;

	}

	private String[][] statTable;

	/**
	 * Opens, loads and closes the record store on each call, so the values shown are always
	 * re-read after a page switch.
	 */
	private void loadStats() {

		if (statsPage == 0) {
			statTable = new String[3][2];
			recordStoreHandle.open();
			recordStoreHandle.load();
			for (int i = 0; i < statTable.length; i++) {
				if (i == 0) {
					statTable[i][0] = "Total Aces";
				} else if (i == 1) {
					statTable[i][0] = "Match Won";
				} else if (i == 2) {
					statTable[i][0] = "Match Lost";
				}
				// Page 0 shows records 4..6; the achievements page shows records 3..6.
				statTable[i][1] = "" + RecordStore.readValue((byte) (i + 4));
			}
			recordStoreHandle.close();
		} else {
			statTable = new String[4][2];
			recordStoreHandle.open();
			recordStoreHandle.load();
			for (int i = 0; i < statTable.length; i++) {
				if (i == 0) {
					statTable[i][0] = "Ace Serve";
				} else if (i == 1) {
					statTable[i][0] = "Love Game";
				} else if (i == 2) {
					statTable[i][0] = "Love Set";
				} else if (i == 3) {
					statTable[i][0] = "Love Match";
				}
				// The achievements page reads records 3 to 6, so its three later rows share
				// records with the first page's rows.
				statTable[i][1] = "" + RecordStore.readValue((byte) (i + 3));
			}
			recordStoreHandle.close();
		}

	}

	private Sprite playerSelSprite;

	/**
	 * Draws only when needsRedraw is set and the screen is loaded; it then clears needsRedraw, so
	 * an unchanged page is not drawn again.
	 */
	private void drawStats(Graphics gr) {

		if (!needsRedraw) {
			return;
		}
		if (loadStage == -1) {
			return;
		}

		font.setFrame(0);
		font.drawString(gr, creditsText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);

		GameUtils.fillTiled(gr, playerSelSprite.getAnchor(10), transImage);
		playerSelSprite.draw(gr, 10, 0, 0);

		if (!tickRepeat(keyRepeatFlags[0])) {
			menuSprite.draw(gr, 12, 0, 0);
		}
		if (!tickRepeat(keyRepeatFlags[1])) {
			menuSprite.draw(gr, 13, 0, 0);
		}
		font.setFrame(1);
		font.drawString(gr, menuItems[this.statsPage], 88, playerBounds[1] - 6, Graphics.HCENTER | Graphics.VCENTER);

		int[] iStatColumns = new int[2];
		// Two column centres inside the panel. For example, x 20 and width 136 give 58 and 122.
		iStatColumns[0] = (playerBounds[0] + (playerBounds[2] >> 2)) + 4;
		iStatColumns[1] = playerBounds[0] + ((playerBounds[2] >> 1) + (playerBounds[2] >> 2));

		for (int iRow = 0; iRow < statTable.length; iRow++) {
			for (int iColumn = 0; iColumn < iStatColumns.length; iColumn++) {
				// Rows are 13 px apart, starting 6 px below the panel top.
				int playerY2 = playerBounds[1] + 6 + iRow * 13;
				font.setFrame(0);
				font.drawString(gr, statTable[iRow][iColumn], iStatColumns[iColumn], playerY2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		drawSoftKeys(gr, "", footerText);
		needsRedraw = false;
	}

	private void initAbout() {

		creditsBodyA = GameUtils.loadStringEntry(94);
		String s = GameUtils.loadStringEntry(28);
		creditsBodyB = s;
		aboutText = GameUtils.loadStringEntry(17);

		try {
			// Falls back to the string 100 if reading the property throws.
			versionNumber = Sync_Tennis.midlet.getAppProperty("MIDlet-Version");
		} catch (Exception e) {
			versionNumber = "100";
		}

		// The clip rectangle and scroll origin come from menuSprite frame 11's anchor, used as x,
		// y, width and height.
		scrollClip = menuSprite.getAnchor(11);
		scrollOffset = 0;
		loadStage++;
	}

	/**
	 * Draws text with "\h" (header) and "\n" (line break) markers, clipped and
	 * scrolled inside the about panel.
	 */
	private void drawScrollText(Graphics gr, String s) {

		drawSoftKeys(gr, "", footerText);
		gr.setClip(scrollClip[0], scrollClip[1], scrollClip[2], scrollClip[3]);

		// The first line starts one font height below the clip top, moved up by the current
		// offset.
		scrollY = (scrollClip[1] + font.getHeight()) - scrollOffset;
		if (scrollY >= (scrollClip[1] + font.getHeight())) {
			scrollStep = 1;
		}

		if (scrollY < (scrollClip[1] + font.getHeight())) {
			scrollAtTop = true;
		} else {
			scrollAtTop = false;
		}

		// A backslash bumps both counters. A following n makes n reach 2 and advances one line by
		// font height plus 3. A following h makes h reach 2, switches to heading frame 0 and skips
		// the letter. For example, "\hAB\nCD" draws AB as a heading, then CD on the next line.
		int n = 0;
		int h = 0;

		for (int i = 0; i < s.length(); i++) {
			font.setFrame(1);
			String line = "";

			if (s.charAt(i) == '\\') {
				n++;
				h++;
			} else {
				if (s.charAt(i) == 'n') {
					n++;
				}
				if (s.charAt(i) == 'h') {
					h++;
				}
				if (n == 2) {
					n = 0;
					h = 0;
					scrollY += font.getHeight() + 3;
				} else {
					if (h == 2) {
						n = 0;
						h = 0;
						font.setFrame(0);
						i++;
					}

					while (i < s.length() && s.charAt(i) != '\\') {
						line += s.charAt(i);
						i++;
					}

					font.drawString(gr, line, 88, scrollY, Graphics.HCENTER | Graphics.VCENTER);
					// Steps back so that the loop's increment lands on the backslash that ended
					// the text run.
					i--;
				}
			}
		}

		// Auto-scroll swings back and forth: the text rises one pixel per paint until its last
		// line is inside the bottom edge, then moves back until the offset returns to the start.
		// Held keys add 5 px on top of this.
		scrollOffset += scrollStep;
		if (scrollY <= scrollClip[1] + scrollClip[3] - font.getHeight()) {
			scrollStep = -1;
		}
		// True while the last line is still below the clip bottom less 5 px, which lets the down
		// key scroll further.
		if (scrollY > scrollClip[1] + scrollClip[3] - 5) {
			scrollAtBottom = true;
		} else {
			scrollAtBottom = false;
		}
		// Restores the full-screen clip so that later drawing in this paint is not cut off.
		gr.setClip(0, 0, 176, 220);
	}

	private String creditsBodyA, versionNumber, creditsBodyB;

	/**
	 * The help-page variant: a fixed top of 55 with no clipping and no automatic stepping. The
	 * offset jumps back to 0 once the last line rises above y 55.
	 */
	private void drawScrollText(Graphics gr, String s, BitmapFont textFont) {

		drawSoftKeys(gr, "", footerText);
		// For example, a font height of 12 and offset 0 start the text at y 31.
		scrollY = 55 - 2 * textFont.getHeight() - scrollOffset;

		if (scrollY < 55 + textFont.getHeight()) {
			scrollAtTop = true;
		} else {
			scrollAtTop = false;
		}

		int n = 0;
		int h = 0;

		for (int i = 0; i < s.length(); i++) {
			textFont.setFrame(0);
			String line = "";
			if (s.charAt(i) == '\\') {
				n++;
				h++;
			} else {
				if (s.charAt(i) == 'n') {
					n++;
				}
				if (s.charAt(i) == 'h') {
					h++;
				}
				if (n == 2) {
					n = 0;
					h = 0;
					scrollY += textFont.getHeight() + 3;
				} else {
					if (h == 2) {
						n = 0;
						h = 0;
						// Headings use frame 1 here, the opposite of the about-screen overload.
						textFont.setFrame(1);
						i++;
					}
					while (i < s.length() && s.charAt(i) != '\\') {
						line += s.charAt(i);
						i++;
					}
					textFont.drawString(gr, line, 88, scrollY, Graphics.HCENTER | Graphics.VCENTER);
					i--;
				}
			}
		}

		if (scrollY < 55) {
			scrollOffset = 0;
		}
		if (scrollY > 165) {
			scrollAtBottom = true;
		} else {
			scrollAtBottom = false;
		}
	}

	private String resumeLabel, newTournamentLabel;

	/**
	 * Frees the resume prompt and sets the shared list state so that the next state's init runs.
	 */
	private void resetMenu() {
		resumeLabel = null;
		newTournamentLabel = null;
		loadStage = -1;

		needsRedraw = true;

		menuItems = null;
		keyRepeatFlags = null;
		keyRepeatCount = 0;
	}

	private String aboutText, exitText, resumeText, helpText;

	private int listX, listSpacing;

	/**
	 * Also clears playText, which the match type screen draws as its title.
	 */
	private void resetPlayerSelect() {

		loadStage = -1;
		menuItems = null;
		cursor = 0;

		needsRedraw = true;

		playText = null;
	}

	private String speedLabel, powerLabel, accuracyLabel;

	private String[] rowLabels;

	/**
	 * Raises loadStage first, then loads the four character names, four stat labels, sprites and
	 * panels.
	 */
	private void initCharacterSelect() {

		if (loadStage == -1) {
			loadStage++;
		}

		headerText = GameUtils.loadStringEntry(42);

		menuItems = new String[4];
		menuItems[0] = GameData.characterNames[0];
		menuItems[1] = GameData.characterNames[1];
		menuItems[2] = GameData.characterNames[2];
		menuItems[3] = GameData.characterNames[3];
		speedLabel = GameUtils.loadStringEntry(73);
		powerLabel = GameUtils.loadStringEntry(74);
		accuracyLabel = GameUtils.loadStringEntry(75);
		// labelTwo is reused as the fourth stat label and cleared again by clearCharacterSelect.
		labelTwo = GameUtils.loadStringEntry(76);
		rowLabels = new String[4];
		rowLabels[0] = speedLabel;
		rowLabels[1] = powerLabel;
		rowLabels[2] = accuracyLabel;
		rowLabels[3] = labelTwo;
		cursor = 0;

		keyRepeatCount = 0;
		playerSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
		playerSprite.load();
		characterSprite = new Sprite("/character.png", "/character.bin");
		characterSprite.load();

		try {
			transImageDark = GameUtils.loadImage("/Trans_BG_Dark.png");
			transImage = GameUtils.loadImage("/Trans_BG.png");
		} catch (Exception e) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + e);
		}

		playerBounds = new int[4];
		playerBounds[0] = playerSprite.getMinX(6) + 1;
		playerBounds[1] = playerSprite.getMinY(6) + 1;
		playerBounds[2] = playerSprite.getWidth(6) - 2;
		playerBounds[3] = playerSprite.getHeight(6) - 2;

		listBounds = new int[4];
		listBounds[0] = playerSprite.getMinX(7) + 1;
		listBounds[1] = playerSprite.getMinY(7) + 1;
		listBounds[2] = playerSprite.getWidth(7) - 2;
		listBounds[3] = playerSprite.getHeight(7) - 2;

		keyRepeatFlags = new byte[2];
		keyRepeatFlags[0] = -1;
		keyRepeatFlags[1] = -1;

		// listX is used as a y coordinate: the centre of playerSprite frame 0, with rows
		// listSpacing apart.
		listX = (playerSprite.getMinY(0) + (playerSprite.getHeight(0) >> 1));
		listSpacing = playerSprite.getHeight(0) + 2;

	}

	private Sprite playerSprite;

	private Sprite characterSprite;

	private Image transImage;

	private Image transImageDark;

	private int[] playerBounds;

	private int[] listBounds;

	private String headerText;

	/**
	 * Keeps playerSprite, transImage and rowLabels. State 9 reads playerSprite frame 5 during its
	 * init and draws with transImage, and it rebuilds rowLabels.
	 */
	private void clearCharacterSelect() {

		loadStage = -1;
		menuItems = null;
		cursor = 0;
		needsRedraw = true;
		transImageDark = null;
		listBounds = null;
		playerBounds = null;
		headerText = null;
		characterSprite = null;
		keyRepeatFlags = null;
		speedLabel = null;
		powerLabel = null;
		accuracyLabel = null;
		labelTwo = null;
		keyRepeatCount = 0;
	}

	private void drawCharacterSelect(Graphics gr) {

		if (loadStage == -1) {
			return;
		}

		font.setFrame(0);
		font.drawString(gr, headerText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);

		GameUtils.fillTiled(gr, playerBounds, transImageDark);
		GameUtils.fillTiled(gr, listBounds, transImage);

		playerSprite.draw(gr, 6, 0, 0);
		// The characterSprite frame index equals the character index, drawn centred at 88, 99.
		characterSprite.draw(gr, cursor, 88, 99);

		playerSprite.draw(gr, 7, 0, 0);

		font.setFrame(0);
		font.drawString(gr, menuItems[cursor], 88, playerBounds[1] + (playerBounds[3] >> 2), Graphics.HCENTER
				| Graphics.BOTTOM);

		if (!tickRepeat(keyRepeatFlags[0])) {
			menuSprite.draw(gr, 19, 0, 0);
		}
		if (!tickRepeat(keyRepeatFlags[1])) {
			menuSprite.draw(gr, 20, 0, 0);
		}

		font.setFrame(1);
		// Each stat row's bar comes from playerSprite frames offset by GameData.characterStats for
		// the current character.
		for (int i = 0; i < rowLabels.length; i++) {
			font.drawString(gr, rowLabels[i], listBounds[0] + 5, listX + (i * listSpacing),
					Graphics.LEFT | Graphics.VCENTER);
			// Per-character frame offsets from GameData.characterStats choose the sprite frame
			// for each stat row.
			playerSprite.draw(gr, 0 + GameData.characterStats[cursor][i], 0, i * (playerSprite.getHeight(0) + 2));
		}

		drawSoftKeys(gr, "Select", "Back");
	}

	private int selectedDifficulty, selectedSets, selectedGames;

	/**
	 * Advances the blink counter of a scroll arrow whose key was just used;
	 * true hides the arrow for this frame.
	 */
	public static boolean tickRepeat(byte keyIndex) {

		if (keyIndex == 0) {
			// With flag 0 the counter goes 1, 2, 3, 4, hiding the arrow on 2 and 4; from 4 on it
			// is shown until run() resets it.
			if (keyRepeatCount >= 4) {
				return false;
			} else if ((++keyRepeatCount % 2) == 0) {
				return true;
			}
		}

		return false;
	}

	private void clearMatchSettings() {

		loadStage = -1;
		menuItems = null;
		rowLabels = null;
		cursor = 0;
		needsRedraw = true;
		// Unloaded here; returning to character select builds a new playerSprite in
		// initCharacterSelect.
		playerSprite.unload();
		transImage = null;
		listBounds = null;
		headerText = null;
		keyRepeatFlags = null;
		firstRowLabel = null;
		secondRowLabel = null;
		thirdRowLabel = null;
		firstChoice = null;
		secondChoice = null;
		thirdChoice = null;
		keyRepeatCount = 0;
	}

	private String firstRowLabel, secondRowLabel, thirdRowLabel;

	private String firstChoice, secondChoice, thirdChoice;

	private void drawMatchSettings(Graphics gr) {

		if (loadStage == -1) {
			return;
		}

		font.setFrame(0);
		font.drawString(gr, headerText, 88, 21, Graphics.HCENTER | Graphics.VCENTER);

		GameUtils.fillTiled(gr, listBounds, transImage);

		playerSprite.draw(gr, 5, 0, 0);

		for (int i = 0; i < rowLabels.length; i++) {
			font.setFrame(1);
			// Row labels sit 44 px apart from y 65, and each row's value is drawn 22 px lower.
			font.drawString(gr, rowLabels[i], 88, 65 + (i * 44), Graphics.HCENTER | Graphics.TOP);
		}

		for (int i = 0; i < GameData.matchOptions.length; i++) {
			font.setFrame(0);

			if (i == cursor) {
				// Arrows are drawn only beside the current row, shifted down by the row index
				// times 44.
				if (!tickRepeat(keyRepeatFlags[0])) {
					menuSprite.draw(gr, 21, 0, i * 44);
				}
				if (!tickRepeat(keyRepeatFlags[1])) {
					menuSprite.draw(gr, 22, 0, i * 44);
				}
			}

			if (i == 0) {
				// The difficulty value goes through matchOptions row 0 to index menuItems, while
				// the other rows print their option values directly.
				font.drawString(gr, menuItems[GameData.matchOptions[0][selectedDifficulty]], 88, 87 + i * 44,
						Graphics.HCENTER | Graphics.TOP);
			} else if (i == 1) {
				font.drawString(gr, "" + GameData.matchOptions[1][selectedGames], 88, 87 + i * 44,
						Graphics.HCENTER | Graphics.TOP);
			} else if (i == 2) {
				font.drawString(gr, "" + GameData.matchOptions[2][selectedSets], 88, 87 + i * 44,
						Graphics.HCENTER | Graphics.TOP);
			}
		}

		drawSoftKeys(gr, "Select", "Back");
	}
}
