/*
 * Runs a four-round tournament screen. A loading bar advances one phase per update. State 0 then
 * shows the bracket or the final result, and state 1 hands update and paint to a TennisGame match.
 * The bracket is kept in selectedIds as indexes into names, where index 0 is the player. It is
 * saved to RecordStore slots 10 to 17 before each match and reset to -1 once the tournament is won
 * or lost. Assets are released whenever a match starts and reloaded through loadAssets when phase
 * is -1, which also tells paint to skip drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TournamentScreen
{
	/**
	 * -1 while loading, 0 for the bracket or result view, 1 while a match runs.
	 */
	private byte state;
	private boolean loaded;
	/**
	 * Counts loading steps 0 to 11. Afterwards, -1 means state 0's assets must be (re)loaded and 0
	 * means they are ready.
	 */
	private byte phase;
	private String[] names;
	private byte entryCount;
	private TennisGame match;
	private boolean isChampion;
	private boolean resume;
	/**
	 * Static, so it is shared by all instances: 0 while the tournament is running, 1 after the
	 * final is won, -1 after a loss. Loading phase 0 resets it.
	 */
	private static byte outcome = 0;
	private byte gameMode;
	private byte character;
	private byte difficultyId;
	/**
	 * Holds up to four opponents as indexes into names, with unused slots set to -1. entryCount is
	 * how many are set, and the last one set is the next opponent.
	 */
	private byte[] selectedIds;
	private byte gamesPerSet;
	private byte setCount;
	private Image loadingImage;
	private Image splashImage;
	private Sprite menuSprite;
	private RecordStore saveData;
	private Sprite selectSprite;
	private Image darkBackground;
	private Image transBackground;
	/**
	 * boxA, boxB and boxC are x, y, width and height rectangles for the three bracket columns, or
	 * for the result banner in boxA alone.
	 */
	private int[] boxA;
	private int[] boxB;
	private int[] boxC;
	private String title;
	private String championText;
	private String toughLuckText;
	private String separator;
	private String footerText;
	private String[] headerLabels;
	private Image highlightImage;
	private Image badgeImage;

	public TournamentScreen(byte gameMode, byte character, byte difficultyId, int gamesPerSet, int setCount, boolean resume) {
		this.state = -1;
		Font.getDefaultFont();
		this.isChampion = false;

		this.gameMode = gameMode;
		this.character = character;
		this.difficultyId = difficultyId;
		this.gamesPerSet = (byte) gamesPerSet;
		this.setCount = (byte) setCount;
		this.resume = resume;

		try {
			this.loadingImage = Fighter.loadImage("/loadingscreen.png");
			this.transBackground = Fighter.loadImage("/Trans_BG.png");
		} catch (Exception e) {
			System.out.println(" ERROR LOADING SPLASH IMAGE " + e);
		}

		this.phase = 0;
	}

	public final boolean update() {
		if (!this.loaded) {
			// Loading runs one step per call until phase 12 is reached.
			TournamentScreen self = this;
			// Phases 4 to 11 do nothing except advance the loading bar drawn in paint.
			if (self.phase == 0) {
				self.outcome = 0;
			} else if (self.phase == 1) {
				if (!self.resume) {
					String[] names = new String[GameData.playerNames.length];
					for (int i = 0; i < GameData.playerNames.length; ++i) {
						names[i] = GameData.playerNames[i];
					}

					// Sixteen slots hold the player's name at index 0 and GameData.playerNames
					// from index 1, so at most fifteen such names fit.
					self.names = new String[16];
					if (self.character == 0) {
						self.names[0] = "Liam Smith";
					} else if (self.character == 1) {
						self.names[0] = "Andy Rodham";
					} else if (self.character == 2) {
						self.names[0] = "Micheal Stuart";
					} else if (self.character == 3) {
						self.names[0] = "Rafael Ramos";
					}

					for (int i = 0; i < names.length; ++i) {
						self.names[i + 1] = names[i];
					}

					self.selectedIds = new byte[4];
					// The first opponent is drawn from the index range past 0, so the player is
					// not meant to face themselves.
					self.selectedIds[0] = (byte) (GameUtils.randomMod(self.names.length - 1) + 1);
					self.selectedIds[1] = -1;
					self.selectedIds[2] = -1;
					self.selectedIds[3] = -1;
					self.entryCount = 1;
					self.isChampion = false;
				}
			} else if (self.phase == 2) {
				if (self.resume) {
					self.saveData = new RecordStore();
					self.selectedIds = new byte[4];
					self.saveData.open();
					self.saveData.load();

					// Slots 10 to 13 hold the bracket and 14 to 17 the match settings, in the same
					// order resetToMenu writes them.
					self.selectedIds[0] = RecordStore.readValue((byte) 10);
					self.selectedIds[1] = RecordStore.readValue((byte) 11);
					self.selectedIds[2] = RecordStore.readValue((byte) 12);
					self.selectedIds[3] = RecordStore.readValue((byte) 13);
					self.character = RecordStore.readValue((byte) 14);
					self.difficultyId = RecordStore.readValue((byte) 15);
					self.gamesPerSet = RecordStore.readValue((byte) 16);
					self.setCount = RecordStore.readValue((byte) 17);

					String[] names = new String[GameData.playerNames.length];
					for (int i = 0; i < GameData.playerNames.length; ++i) {
						names[i] = GameData.playerNames[i];
					}

					self.names = new String[16];

					if (self.character == 0) {
						self.names[0] = "Liam Smith";
					} else if (self.character == 1) {
						self.names[0] = "Andy Rodham";
					} else if (self.character == 2) {
						self.names[0] = "Micheal Stuart";
					} else if (self.character == 3) {
						self.names[0] = "Rafael Ramos";
					}

					for (int i = 0; i < names.length; ++i) {
						self.names[i + 1] = names[i];
					}

					self.entryCount = 0;
					// Counting stops at the first -1, so a bracket cleared by clearSaveData
					// resumes with no entries.
					for (int i = 0; i < self.selectedIds.length && self.selectedIds[i] != -1; ++i) {
						++self.entryCount;
					}

					// Four recorded opponents means the next match is the final.
					if (self.entryCount == 4) {
						self.isChampion = true;
					} else {
						self.isChampion = false;
					}

					self.saveData.close();
					self.saveData = null;
				}
			} else if (self.phase == 3) {
				self.menuSprite = new Sprite("/menu.png", "/menu.bin");
				self.menuSprite.load();

				try {
					self.splashImage = Fighter.loadImage("/splash.png");
				} catch (Exception e) {
					System.out.println(" ERROR LOADING SPLASH IMAGE " + e);
				}
			}

			++self.phase;
			// On the last step, phase drops to -1 so the first state-0 update calls loadAssets
			// before anything is painted.
			if (self.phase == 12) {
				self.loaded = true;
				self.phase = -1;
				self.state = 0;
			}

			return true;
		}

		switch (this.state) {
			case 0:
				TournamentScreen self = this;
				if (self.phase == -1) {
					self.loadAssets();
				}

				// This exit path also saves progress through resetToMenu, and returning false
				// tells the caller the screen is done.
				if (GameCanvas.isPressed(64)) {
					self.resetToMenu();
					return false;
				}

				// Starting a match needs outcome 0, so on the result view only the exit key has
				// any effect.
				if ((GameCanvas.isPressed(32) || GameCanvas.isPressed(16))
						&& self.outcome == 0) {
					// Before the match, progress is saved and bracket assets are dropped, freeing
					// memory while the match runs.
					self.resetToMenu();
					if (self.entryCount == 4) {
						self.isChampion = true;
					} else {
						self.isChampion = false;
					}

					self.match = new TennisGame(self.gameMode, self.character, self.difficultyId,
							self.gamesPerSet, self.setCount, self.isChampion,
							(byte) (self.selectedIds[self.entryCount - 1] - 1));
					self.state = 1;
				}

				// Setting splashDone lets the next paint call draw; paint clears it again
				// afterwards.
				GameCanvas.splashDone = true;
				return true;
			case 1:
				if (!this.resolveRound()) {
					// When the match ends, phase -1 makes the next state-0 update rebuild the
					// assets resetToMenu released.
					this.state = 0;
					this.phase = -1;
				}
		}

		return true;
	}

	/**
	 * The phone hides the game: a running match drops into its pause menu; on the bracket, result
	 * view or loading bar, where no match runs, the sound player is released as on other screens.
	 */
	public final void updateMatch() {
		if (this.match != null) {
			this.match.pauseGame();
		} else {
			GameCanvas.soundManager.release();
		}
	}

	public final void paint(Graphics graphics) {
		// Drawing happens only after an update has set splashDone, and never while state 0's
		// assets are unloaded.
		if (GameCanvas.splashDone && this.phase != -1) {
			GameUtils.clearScreen(graphics);
			if (this.state == 0) {
				Graphics g = graphics;
				g.drawImage(this.splashImage, 0, 0, 20);

				// The 220 px screen height is divided into whole stripes; each stripe is centred
				// at x 88, half of the 176 px width.
				int stripeCount = 220 / GameCanvas.stripeHeight;
				for (int i = 0; i < stripeCount; ++i) {
					g.drawImage(GameCanvas.stripeImage, 88, i * GameCanvas.stripeHeight, 17);
				}

				g = graphics;
				TournamentScreen self = this;
				g.setColor(0, 0, 0);
				g.fillRect(0, 5, 176, 32);
				g.setColor(180, 218, 79);
				g.fillRect(0, 0, 176, 5);
				g.setColor(180, 218, 79);
				g.fillRect(0, 37, 176, 5);
				self.menuSprite.draw(g, 1, 0, 0);
			}

			if (!this.loaded) {
				graphics.setColor(255, 255, 255);
				GameUtils.drawLoadingBar(graphics, this.phase,
						this.loadingImage, this.transBackground);
				return;
			}

			int[] playerColX;
			switch (this.state) {
				case 0:
					Graphics g = graphics;
					TournamentScreen self = this;
					if (self.phase != -1) {
						GameCanvas.font.setFrame(0);
						GameCanvas.font.drawString(g, self.title, 88, 21, 3);
						GameCanvas.font.setFrame(1);

						int textY = self.boxA[1] + (self.boxA[3] >> 1);
						if (outcome != 0) {
							g.setColor(0);
							g.drawImage(self.highlightImage, 88, 110, 3);
							g.drawImage(self.badgeImage, 88, 110, 3);
							// The three nested rectangles each grow by 1 px per side, framing the
							// centred highlight image with a 3 px black border.
							g.drawRect((176 - self.highlightImage.getWidth() >> 1) - 1, (220 - self.highlightImage.getHeight() >> 1) - 1, self.highlightImage.getWidth() + 1, self.highlightImage.getHeight() + 1);
							g.drawRect((176 - self.highlightImage.getWidth() >> 1) - 2, (220 - self.highlightImage.getHeight() >> 1) - 2, self.highlightImage.getWidth() + 3, self.highlightImage.getHeight() + 3);
							g.drawRect((176 - self.highlightImage.getWidth() >> 1) - 3, (220 - self.highlightImage.getHeight() >> 1) - 3, self.highlightImage.getWidth() + 5, self.highlightImage.getHeight() + 5);
							GameUtils.fillTiled(g, self.boxA, self.transBackground);
							GameCanvas.font.setFrame(0);
							if (outcome == 1) {
								GameCanvas.font.drawString(g, self.championText, 88, textY, 3);
							} else if (outcome == -1) {
								GameCanvas.font.drawString(g, self.toughLuckText, 88, textY, 3);
							}
						} else {
							GameUtils.fillTiled(g, self.boxA, self.transBackground);
							GameUtils.fillTiled(g, self.boxB, self.darkBackground);
							GameUtils.fillTiled(g, self.boxC, self.transBackground);
							self.selectSprite.draw(g, 9, 0, 0);

							playerColX = new int[3];
							playerColX[0] = self.boxA[0] + (self.boxA[2] >> 1);
							playerColX[1] = self.boxB[0] + (self.boxB[2] >> 1);
							playerColX[2] = self.boxC[0] + (self.boxC[2] >> 1);

							for (int i = 0; i < self.entryCount; ++i) {
								// Rows are 13 px apart, and the header row uses the spare 13 px
								// above the first round.
								int rowY = self.boxA[1] + 6 + (i + 1) * 13;
								GameCanvas.font.setFrame(1);
								if (i == 0) {
									GameCanvas.font.drawString(g, self.headerLabels[0], playerColX[0], rowY - 13, 3);
									GameCanvas.font.drawString(g, self.headerLabels[1], playerColX[1], rowY - 13, 3);
									GameCanvas.font.drawString(g, self.headerLabels[2], playerColX[2], rowY - 13, 3);
								}

								GameCanvas.font.drawString(g, GameData.roundNames[i], playerColX[0], rowY, 3);
								GameCanvas.font.setFrame(0);
								GameCanvas.font.drawString(g, self.names[self.selectedIds[i]], playerColX[1], rowY, 3);
								// The separator string is drawn on every row except the last one.
								if (i < self.entryCount - 1) {
									GameCanvas.font.drawString(g, self.separator, playerColX[2], rowY, 3);
								}
							}
						}

						if (outcome != 0) {
							GameCanvas.drawSoftKeys(g, "", self.footerText);
						} else {
							GameCanvas.drawSoftKeys(g, "Select", self.footerText);
						}
					}
					break;
				case 1:
					Graphics g1 = graphics;
					TournamentScreen self1 = this;
					if (self1.phase != -1) {
						self1.match.paint(g1);
					}
			}

			Graphics g = graphics;
			TournamentScreen self = this;
			switch (self.state) {
				case 0:
					GameCanvas.drawSoftKeys(g, "", "Back");
			}

			GameCanvas.splashDone = false;
		}
	}

	/**
	 * Builds either the bracket view, when outcome is 0, or the champion or loss view. It ends by
	 * moving phase from -1 to 0 so update and paint treat the assets as ready.
	 */
	private void loadAssets() {
		this.footerText = GameUtils.loadStringEntry(20);
		if (outcome == 0) {
			this.separator = GameUtils.loadStringEntry(66);
			this.title = GameUtils.loadStringEntry(43);
			this.headerLabels = new String[] { GameUtils.loadStringEntry(63), GameUtils.loadStringEntry(64), GameUtils.loadStringEntry(65) };

			try {
				if (this.darkBackground == null) {
					this.darkBackground = Fighter.loadImage("/Trans_BG_Dark.png");
				}

				if (this.transBackground == null) {
					this.transBackground = Fighter.loadImage("/Trans_BG.png");
				}

				if (this.splashImage == null) {
					this.splashImage = Fighter.loadImage("/splash.png");
				}
			} catch (Exception e) {
				System.out.println(" ERROR LOADING TRANS IMAGE " + e);
			}

			this.selectSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
			this.selectSprite.load();

			Object player;
			player = null;
			// Frame 9 of the selection sprite defines the middle column. The left column runs from
			// the frame's minimum x to the middle column's x, and the right column from the middle
			// column's right edge to the 176 px screen edge.
			int[] anchor = this.selectSprite.getAnchor(9);

			this.boxA = new int[4];
			this.boxA[0] = this.selectSprite.getMinX(9);
			this.boxA[1] = this.selectSprite.getMinY(9);
			this.boxA[2] = anchor[0] - this.selectSprite.getMinX(9);
			this.boxA[3] = this.selectSprite.getHeight(9);

			this.boxB = new int[4];
			this.boxB[0] = anchor[0];
			this.boxB[1] = anchor[1];
			this.boxB[2] = anchor[2];
			this.boxB[3] = anchor[3];

			this.boxC = new int[4];
			this.boxC[0] = anchor[0] + anchor[2];
			this.boxC[1] = this.selectSprite.getMinY(9);
			this.boxC[2] = 176 - (anchor[0] + anchor[2]);
			this.boxC[3] = this.selectSprite.getHeight(9);
		} else {
			try {
				if (outcome == 1) {
					this.transBackground = Fighter.loadImage("/BG_Grey.png");
				} else {
					this.transBackground = Fighter.loadImage("/BG_Red.png");
				}

				if (this.splashImage == null) {
					this.splashImage = Fighter.loadImage("/splash.png");
				}
			} catch (Exception e) {
				System.out.println(" ERROR LOADING TRANS IMAGE " + e);
			}

			this.boxA = new int[4];
			this.boxA[0] = 0;
			// The banner is two font heights tall and starts 165 − 1.5 × height down the screen.
			// For example, font height 10 gives top 150, height 20 and a text centre at 160.
			this.boxA[1] = 165 - GameCanvas.font.getHeight() - (GameCanvas.font.getHeight() >> 1);
			this.boxA[2] = 176;
			this.boxA[3] = GameCanvas.font.getHeight() << 1;

			this.championText = "Champion";
			this.toughLuckText = "Tough Luck";
			this.highlightImage = Fighter.loadImage("/wlBG.png");

			if (outcome == 1) {
				this.title = GameUtils.loadStringEntry(61);
				this.badgeImage = Fighter.loadImage("/pw0.png");
			} else {
				this.title = GameUtils.loadStringEntry(62);
				this.badgeImage = Fighter.loadImage("/pl0.png");
			}
		}

		if (this.menuSprite == null) {
			this.menuSprite = new Sprite("/menu.png", "/menu.bin");
			this.menuSprite.load();
		}

		if (this.phase == -1) {
			++this.phase;
		}
	}

	/**
	 * Clears the references that loadAssets and loading set up. While the tournament is still
	 * running, it also writes the bracket and settings to slots 10 to 17.
	 */
	private void resetToMenu() {
		this.phase = -1;
		GameCanvas.splashDone = true;

		this.selectSprite = null;
		this.transBackground = null;
		this.darkBackground = null;
		this.boxA = this.boxB = this.boxC = null;
		TournamentScreen self = this;
		self.menuSprite = null;
		self.splashImage = null;
		self.title = null;

		if (outcome == 0) {
			self.saveData = new RecordStore();
			self.saveData.open();
			self.saveData.load();

			RecordStore.writeValue((byte) 10, self.selectedIds[0]);
			RecordStore.writeValue((byte) 11, self.selectedIds[1]);
			RecordStore.writeValue((byte) 12, self.selectedIds[2]);
			RecordStore.writeValue((byte) 13, self.selectedIds[3]);
			RecordStore.writeValue((byte) 14, self.character);
			RecordStore.writeValue((byte) 15, self.difficultyId);
			RecordStore.writeValue((byte) 16, self.gamesPerSet);
			RecordStore.writeValue((byte) 17, self.setCount);

			self.saveData.save();
			self.saveData.close();
			self.saveData = null;
		}

		self.headerLabels = null;
		self.toughLuckText = null;
		self.championText = null;
		self.separator = null;
		self.footerText = null;
		self.highlightImage = null;
		self.badgeImage = null;
	}

	/**
	 * Writes -1 to every tournament slot so a later resume finds no bracket in progress.
	 */
	private void clearSaveData() {
		this.saveData = new RecordStore();
		this.saveData.open();
		this.saveData.load();

		RecordStore.writeValue((byte) 10, (byte) -1);
		RecordStore.writeValue((byte) 11, (byte) -1);
		RecordStore.writeValue((byte) 12, (byte) -1);
		RecordStore.writeValue((byte) 13, (byte) -1);
		RecordStore.writeValue((byte) 14, (byte) -1);
		RecordStore.writeValue((byte) 15, (byte) -1);
		RecordStore.writeValue((byte) 16, (byte) -1);
		RecordStore.writeValue((byte) 17, (byte) -1);

		this.saveData.save();
		this.saveData.close();
		this.saveData = null;
	}

	private boolean resolveRound() {
		if (this.phase == -1) {
			TournamentScreen self = this;
			if (self.phase == -1) {
				++self.phase;
			}
		}

		GameCanvas.splashDone = true;
		// A false result from match.update means the match is over. TennisGame.sideFlag then tells
		// whether the player advanced (1) or lost (-1).
		if (!this.match.update()) {
			new Random();
			String[] opponentNames = new String[this.names.length >> 1];

			if (TennisGame.sideFlag == 1) {
				// Pick a random opponent not yet met in this tournament.
				int opponent = GameUtils.randomMod(this.names.length - 1) + 1;
				boolean alreadyPlayed;

				// The opponent is redrawn until it matches none of the first entryCount bracket
				// entries.
				for (boolean taken = false;; taken = false) {
					alreadyPlayed = taken;

					for (int i = 0; i < this.entryCount; ++i) {
						if (this.selectedIds[i] == opponent) {
							alreadyPlayed = true;
							break;
						}
					}

					if (!alreadyPlayed) {
						break;
					}

					opponent = GameUtils.randomMod(this.names.length - 1) + 1;
				}

				// After the fourth win there is no slot left, so nothing is stored, but entryCount
				// still becomes 5.
				if (this.entryCount < this.selectedIds.length) {
					this.selectedIds[this.entryCount] = (byte) opponent;
				}

				++this.entryCount;
				opponentNames[0] = this.names[0];
			}

			// Reaching five entries means the final was won; any result sets the outcome and
			// clears the saved bracket.
			if (TennisGame.sideFlag == 1 && this.entryCount == 5) {
				System.out.println("came in Tour Win");
				this.outcome = 1;
				this.clearSaveData();
			} else if (TennisGame.sideFlag == -1) {
				this.outcome = -1;
				this.clearSaveData();
			}

			// The match is dropped, and returning false sends update back to state 0 with phase
			// -1.
			this.match = null;
			return false;
		}

		return true;
	}
}
