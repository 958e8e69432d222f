/*
 * Runs one tennis match as a frame-by-frame state machine: update() advances a frame and paint()
 * draws it, and paint() returns at once unless an update() has set GameCanvas.splashDone since the
 * last paint. The constructor only stores the match setup; update() spends its first twelve calls
 * loading assets one loadStep at a time, then dispatches on state: intro tour (7), between points
 * (0), serve (1), rally (2), out, net, fault and highlight banners, point award (6), score
 * banners, match end (10) and statistics (13). Static camera, message and result fields are shared
 * by update(), paint() and the Fighter and Ball objects.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TennisGame {
   /**
    * Court target tables taken from GameData by the constructor: serveTargets is indexed 0 to 8 by
    * the player's serve aim, opponentServeTargets is picked at random for the opponent's serve,
    * nearCourtTargets feeds the opponent's return choice in pickTarget, and farCourtTargets holds
    * the nine places a player shot can be sent.
    */
   private final int[][] serveTargets;
   private final int[][] nearCourtTargets;
   private final int[][] opponentServeTargets;
   private final int[][] farCourtTargets;
   /**
    * Camera offset in court pixels; paint translates by its negative, and updateCamera keeps camX
    * between 0 and courtWidth - 176, which is 0 to 66 for the 242 px court set at the first load
    * step.
    */
   private static int camX;
   private static int camY;
   private static int courtWidth;
   private static int courtHeight;
   /**
    * Set while a serve is being prepared and passed to both Fighter.updateState calls each frame;
    * the rally state clears it once neither marker is flagged as the server.
    */
   private static boolean inputLocked;
   /**
    * Makes paint draw the centred message bar with statusText; each timed banner state sets it
    * every frame and clears it when it leaves.
    */
   private static boolean showMessage;
   /**
    * False while the pre-point hint is on screen: state 0 then waits for key 16 before serving,
    * and paint draws the hint panel only in that case.
    */
   private static boolean introDone;
   private Random random;
   /**
    * Current state number dispatched by update() and paint(); previousState keeps the state that
    * the pause menu (9) resumes.
    */
   private int state;
   private int previousState;
   /**
    * Match result shared with other classes: 0 during play, 1 once the player has won, -1 once the
    * opponent has. Any non-zero value stops camera panning and marker updates in update().
    */
   public static byte sideFlag = 0;
   private Ball ballPhysics;
   private Image courtImage;
   private Image transparentBg;
   private Scoreboard match;
   private int setCount;
   private int gamesPerSet;
   private boolean gameReady;
   private boolean serveShot;
   private byte loadStep;
   private byte serveTimer;
   private byte rallyCount;
   private byte animTick;
   private byte playerId;
   private byte difficultyId;
   private byte aiReach;
   private byte opponentId;
   private byte aiSkill;
   private Fighter playerMarker;
   private Fighter opponentMarker;
   private GameUtils playerStats;
   private GameUtils opponentStats;
   private static BitmapFont smallFont;
   private static BitmapFont largeFont;
   private String speedText;
   private String statusText;
   private String hintText;
   private String fixedText;
   /**
    * Two points of the current ball flight, filled in swapped order depending on the hitter: after
    * a player hit [1] is the ball's position and [0] Ball.arcPos, after an opponent hit [0] is the
    * ball's position and [1] arcPos. setBallSide builds its triangles from these.
    */
   private int[][] ballPositions;
   /**
    * Four corners of the incoming ball's corridor, ballPositions shifted sideways by 30 px after
    * an opponent serve and 15 px after an opponent rally shot: [0] and [1] to the right, [2] and
    * [3] to the left. isBallNear and the automatic swings in updatePlayer test the player's
    * position against triangles over these corners.
    */
   private int[][] aiLanding;
   /**
    * Match statistics per side, index 0 for the player and 1 for the opponent, shown on the
    * statistics screen in state 13.
    */
   private byte[] winsByPlayer;
   private byte[] aceCounts;
   private byte[] faultCounts;
   private byte[] netCounts;
   private byte[] outCounts;
   /**
    * Counts the serves whose speed was recorded for each side; it divides serveSpeedSum for the
    * average and, while still zero, makes the next serve overwrite minSpeed and maxSpeed outright.
    */
   private byte[] rallyLength;
   /**
    * Speeds as pairs from Ball.getServeVector: [side][0] holds whole units and [side][1]
    * hundredths, with serveSpeedSum carrying hundredths above 99 into the whole part.
    */
   private int[][] serveSpeedSum;
   private int[][] minSpeed;
   private int[][] maxSpeed;
   private int[] statsPanelRect;
   private Sprite stadiumSprite;
   private Sprite netSprite;
   private Sprite hudSprite;
   private Sprite winSprite;
   private Sprite selectSprite;
   private Sprite pointSprite;
   private static RecordStore storage;
   /**
    * Persisted achievement counters read from record slots 3 to 6 at the first load step; each
    * award requires its counter to be 0, so each is granted at most once. achievementShown marks,
    * per achievement, a banner still to be shown.
    */
   private byte[] achievementFlags;
   private byte[] achievementShown;
   private boolean hasAchievement;
   private boolean isChampion;
   private Image loadingImage;
   private String[] achievementTitles;
   private boolean blinkOn;
   /**
    * Shot being prepared: -1 for none, 1 to 9 for a direction or confirm key, a doubled digit such
    * as 44 after a second press for a lob, 0 for a block and 10 for a smash. shotRepeat counts the
    * frames the same single key stays held.
    */
   private int shotCode;
   private int shotRepeat;
   private boolean targetChosen;
   /**
    * Remaining camera pan in pixels, with sign opposite to the pan direction: updateCamera moves
    * camX by up to 10 per frame and adds each step back until this reaches zero.
    */
   private int camVelocity;
   /**
    * Point the opponent runs toward: the arc position after a player shot, then a recovery
    * position from pickServeTarget once the opponent has committed to a swing.
    */
   private int[] targetXY;
   private byte aiWait;
   private boolean lobShot;
   private boolean dropShot;
   private boolean blockShot;
   private boolean smashShot;
   private boolean aiHitA;
   private boolean aiHitB;
   private boolean aiHitC;
   private boolean aiHitD;
   private boolean aiNear;
   private int[] shotTarget;
   private int aiAnim;
   private int[] aiTarget;
   /**
    * Offsets of a Fighter part box from getPartBox; [0] plus half of [2] (player) or half of [3]
    * (opponent) is lined up with the ball's x so the chosen part box is centred on the ball.
    */
   private int[] hitOffsets;
   private int waitFrames;
   private boolean speedRecorded;
   private int celebrateFrame;
   private int celebrateFrame2;
   private boolean playerLostPoint;
   private boolean pointDone;
   /**
    * Serve aim index into serveTargets, -1 until a key is pressed; shotPower is the serve power
    * and powerStep the direction the gauge counter moves.
    */
   private int selectedShot;
   private int shotPower;
   private int powerStep;
   /**
    * Horizontal offset of the serve gauge from the player: -20 on odd point numbers, 20 on even
    * ones.
    */
   private int markerOffset;
   public static boolean aceHit;
   private boolean bonusServe;
   private boolean showSpeed;
   private byte speedTimer;
   /**
    * Camera shake phase: 0 to 3 step through the shake in the rally state, -1 means no shake.
    */
   private int shakeStep;
   /**
    * Frame counter for timed states. Most start it at -9 and leave once it passes 9, so a banner
    * lasts 19 frames; state 6 waits until it passes 36 (46 frames) and match end runs from -36
    * until past 18 (55 frames).
    */
   private int stateTimer;
   private String playLabel;
   private String soundText;
   private String soundOnText;
   private String soundOffText;
   private String vibrationText;
   private String vibrationOnText;
   private String vibrationOffText;
   private String quitLabel;
   private String backLabel;
   private String softKeyLeft;
   private String softKeyRight;
   private String menuTitle;
   private String[] menuItems;
   private String[] menuVisible;
   private int menuIndex;
   private int menuPhase;
   private int visibleIndex;
   private Sprite menuSprite;
   private boolean menuReady;
   private int[] menuRect;
   private byte pointTextFrame;
   private int menuY;
   private int menuRowH;
   private String[] tmpLabels;
   private String[] statLabels;
   private String[] statHeaders;
   private int[] overlayRect;
   /**
    * overlayY is the achievement banner's vertical slide position; overlayRect is that banner
    * frame's rectangle from the HUD sprite.
    */
   private int overlayY;
   /**
    * Set when the player plays a smash and cleared on any other player shot and by resetRally; a
    * rally ending with it set, the ball aimed below y 125 and not out shows the Game Breaker
    * highlight.
    */
   private boolean gameBreaker;

   /**
    * Stores the match setup and loads only the two splash images; everything else is loaded later
    * by update(), one step per call, so paint() shows a loading bar until gameReady is set.
    */
   public TennisGame(byte gameMode, byte playerId, byte difficultyId, int gamesPerSet, int setCount, boolean isChampion, byte opponentId) {
      this.lobShot = false;
      this.dropShot = false;
      this.blockShot = false;
      this.smashShot = false;
      this.aiHitA = false;
      this.aiHitB = false;
      this.aiHitC = false;
      this.aiHitD = false;
      this.aiNear = false;
      this.waitFrames = 0;
      this.speedRecorded = false;
      this.selectedShot = -1;
      this.shotPower = 0;
      this.powerStep = 1;
      // updateIntro counts this up to 0 before its first camera move, so -7 holds the opening view
      // for seven frames.
      this.stateTimer = -7;
      this.menuIndex = 0;
      this.serveTargets = GameData.serveTargets;
      this.nearCourtTargets = GameData.nearCourtTargets;
      this.opponentServeTargets = GameData.opponentServeTargets;
      this.farCourtTargets = GameData.farCourtTargets;
      this.playerId = playerId;
      this.opponentId = opponentId;
      this.difficultyId = difficultyId;
      this.isChampion = isChampion;
      this.setCount = setCount;
      this.gamesPerSet = gamesPerSet;
      this.gameReady = false;
      this.loadStep = 0;
      this.animTick = 0;
      // State 7 is the intro camera tour; it only runs once the loading steps in update() have set
      // gameReady.
      this.state = 7;
      // The last match's result is not this one's: a new match starts even.
      sideFlag = 0;
      // aiReach widens how far past y 125 the ball may be before the opponent starts running (125
      // + aiReach), and aiSkill lowers the threshold in pickServeTarget to 40, 30 or 0, so on the
      // hardest level the opponent always recovers to the fixed spot. Any difficulty other than 0
      // or 1 gets the hardest values.
      if(this.difficultyId == 0) {
         this.aiReach = 10;
         this.aiSkill = 0;
      } else if(this.difficultyId == 1) {
         this.aiReach = 25;
         this.aiSkill = 1;
      } else {
         this.aiReach = 80;
         this.aiSkill = 4;
      }

      // A failed load is only logged, leaving the fields null for the loading bar and the tinted
      // overlays that use transparentBg.
      try {
         this.loadingImage = Fighter.loadImage("/loadingscreen.png");
         this.transparentBg = Fighter.loadImage("/Trans_BG.png");
      } catch (Exception e) {
         System.out.println(" ERROR LOADING SPLASH IMAGE " + e);
      }

   }

   /**
    * Saving previousState only when not already paused keeps a second pause from overwriting the
    * state the menu will resume.
    */
   public final void pauseGame() {
      if(this.state != 9) {
         this.previousState = this.state;
      }

      showMessage = false;
      this.state = 9;
   }

   /**
    * Advances one frame. Until gameReady it runs one load step per call and returns true;
    * afterwards it runs the current state's logic, then the shared camera, marker, animation and
    * timer updates. Returns false only for a confirmed quit in the pause menu or key 16 on the
    * statistics screen, telling the caller to end the match.
    */
   public final boolean update() {
      if(this.gameReady) {
         // The loading screen is no longer drawn once play starts, so its image is dropped.
         if(this.loadingImage != null) {
            this.loadingImage = null;
         }

         if(GameCanvas.isPressed(32)) {
            this.blinkOn = !this.blinkOn;
         }

         switch(this.state) {
         // State 0: between points. Until the hint is dismissed nothing else happens; afterwards
         // the match result is checked first, then the player may move, and whoever serves starts
         // the serve.
         case 0:
            if(introDone) {
               // sideFlag becomes 1 once the player has won more than half of the setCount
               // sets, -1 when the opponent has, else 0. Example: 3 sets give a threshold of 1, so
               // 2 won is decisive.
               sideFlag = (byte)(this.match.setsWon[0] > this.match.setCount >> 1?1:(this.match.setsWon[1] > this.match.setCount >> 1?-1:0));
               // Centre the camera for the end-of-match animation: (242 - 176) >> 1 = 33 and (241
               // - 220) >> 1 = 10.
               camX = courtWidth - 176 >> 1;
               camY = courtHeight - 220 >> 1;
               if(sideFlag != 0) {
                  // Match end counts stateTimer from -36 past 18, 55 frames, before the statistics
                  // screen.
                  this.stateTimer = -36;
                  if(sideFlag == 1) {
                     if(this.isChampion) {
                        this.statusText = "Champion";
                     } else {
                        this.statusText = "You  Won";
                     }
                  } else if(this.isChampion) {
                     this.statusText = "Tough  Luck";
                  } else {
                     this.statusText = "You  Lose";
                  }

                  // From here paint in state 10 draws winSprite frames at the markers' positions
                  // instead of the markers.
                  this.playerMarker.release();
                  this.opponentMarker.release();
                  // winSprite uses one frame file per character over the same image; only playerId
                  // 0 to 3 are covered.
                  if(this.playerId == 0) {
                     this.winSprite = new Sprite("/win.png", "/win_RB.bin");
                  } else if(this.playerId == 1) {
                     this.winSprite = new Sprite("/win.png", "/win_Cap.bin");
                  } else if(this.playerId == 2) {
                     this.winSprite = new Sprite("/win.png", "/win_Hair.bin");
                  } else if(this.playerId == 3) {
                     this.winSprite = new Sprite("/win.png", "/win_WB.bin");
                  }

                  this.winSprite.load();
                  this.selectSprite = new Sprite("/playerselection_sprite.png", "/playerSel.bin");
                  this.selectSprite.load();
                  // The statistics table in state 13 is laid out from frame 8 of the selection
                  // sprite: its bounds are tinted as a panel, rows start 6 px below its top and
                  // are 13 px apart.
                  this.statsPanelRect = new int[4];
                  this.statsPanelRect[0] = this.selectSprite.getMinX(8);
                  this.statsPanelRect[1] = this.selectSprite.getMinY(8);
                  this.statsPanelRect[2] = this.selectSprite.getWidth(8);
                  this.statsPanelRect[3] = this.selectSprite.getHeight(8);
                  this.menuY = this.selectSprite.getMinY(8);
                  this.menuY += 6;
                  this.menuRowH = 13;
                  this.state = 10;
                  break;
               }

               // Only one direction is taken per frame, in this fixed priority; key codes 1, 2, 8,
               // 4, 128, 256, 512 and 1024 map onto Fighter direction numbers 1, 2, 8, 4, 5, 6, 9
               // and 10. Key 64 pauses instead of moving.
               if(GameCanvas.isHeld(1)) {
                  this.playerMarker.moveWithinBounds(1, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(2)) {
                  this.playerMarker.moveWithinBounds(2, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(8)) {
                  this.playerMarker.moveWithinBounds(8, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(4)) {
                  this.playerMarker.moveWithinBounds(4, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(128)) {
                  this.playerMarker.moveWithinBounds(5, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(256)) {
                  this.playerMarker.moveWithinBounds(6, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(512)) {
                  this.playerMarker.moveWithinBounds(9, this.playerStats.getSpeed());
               } else if(GameCanvas.isHeld(1024)) {
                  this.playerMarker.moveWithinBounds(10, this.playerStats.getSpeed());
               } else if(GameCanvas.isPressed(64)) {
                  this.previousState = this.state;
                  this.state = 9;
               }

               // match.serveFirst set means the player serves. The jumping flag marks the server,
               // and the rally state unlocks input only once neither marker has it.
               if(this.match.serveFirst) {
                  this.playerMarker.jumping = true;
                  this.opponentMarker.jumping = false;
                  // Key 16 starts the player's serve in state 1 with a fresh gauge: aim cleared,
                  // power 0 and rising.
                  if(GameCanvas.isPressed(16)) {
                     this.selectedShot = -1;
                     this.shotPower = 0;
                     this.powerStep = 1;
                     this.state = 1;
                     this.hudSprite.resetFrame(0);
                     // Math.abs of nextInt() % 10 gives 0 to 9 about evenly, so only 8 or 9, about
                     // one serve in five, is a bonus serve that can turn into an ace.
                     if(Math.abs(this.random.nextInt() % 10) > 7) {
                        this.bonusServe = true;
                     } else {
                        this.bonusServe = false;
                     }

                     if(this.match.pointNumber % 2 != 0) {
                        this.markerOffset = -20;
                     } else {
                        this.markerOffset = 20;
                     }

                     aceHit = false;
                     this.serveShot = false;
                     // rallyCount counts serve attempts in the current point; updateFault reads 1
                     // as a first-serve fault and anything higher as a double fault, and state 6
                     // resets it to 0.
                     ++this.rallyCount;
                     this.waitFrames = 20;
                  }
               } else {
                  this.playerMarker.jumping = false;
                  this.opponentMarker.jumping = true;
                  // The opponent serves once serveTimer has counted down to 0, with power 70, 80,
                  // 90 or 100 from (0..3 + 7) * 10; the timer is then reloaded with 8 to 17
                  // frames.
                  if(this.serveTimer == 0) {
                     this.state = 1;
                     inputLocked = true;
                     this.shotPower = (Math.abs(this.random.nextInt() % 4) + 7) * 10;
                     this.waitFrames = 30;
                     aceHit = false;
                     this.bonusServe = false;
                     ++this.rallyCount;
                     this.serveTimer = (byte)(Math.abs(this.random.nextInt() % 10) + 8);
                  } else {
                     --this.serveTimer;
                  }
               }
            } else if(GameCanvas.isPressed(16)) {
               this.hintText = null;
               introDone = true;
            }
            break;
         // State 1: the serve. For the player it runs the gauge and aim choice, then waits for the
         // swing to connect; for the opponent it waits for its swing. Either way the ball is
         // served, both markers get rally bounds and play moves to state 2.
         case 1:
            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               this.state = 9;
            } else if(this.match.serveFirst) {
               if(!this.serveShot) {
                  aceHit = false;
                  // the power gauge swings between 0 and 10 until a direction is chosen
                  this.shotPower += this.powerStep;
                  if(this.shotPower == 10) {
                     this.powerStep = -1;
                  } else if(this.shotPower == 0) {
                     this.powerStep = 1;
                  }

                  // Direction keys map onto nine court targets indexed 0 to 8 in serveTargets, with
                  // confirm (16) choosing the centre, 4.
                  if(GameCanvas.isPressed(1)) {
                     this.selectedShot = 3;
                  } else if(GameCanvas.isPressed(2)) {
                     this.selectedShot = 5;
                  } else if(GameCanvas.isPressed(8)) {
                     this.selectedShot = 7;
                  } else if(GameCanvas.isPressed(4)) {
                     this.selectedShot = 1;
                  } else if(GameCanvas.isPressed(128)) {
                     this.selectedShot = 0;
                  } else if(GameCanvas.isPressed(256)) {
                     this.selectedShot = 2;
                  } else if(GameCanvas.isPressed(512)) {
                     this.selectedShot = 6;
                  } else if(GameCanvas.isPressed(1024)) {
                     this.selectedShot = 8;
                  } else if(GameCanvas.isPressed(16)) {
                     this.selectedShot = 4;
                  }

                  // Once an aim is chosen, power comes from the HUD gauge animation, its current
                  // frame's module index minus 7, not from the counter above.
                  if(this.selectedShot != -1) {
                     this.waitFrames = 2;
                     this.serveShot = true;
                     inputLocked = true;
                     this.shotPower = this.hudSprite.getSequenceModule(0, this.hudSprite.getCurrentFrame(0));
                     this.shotPower -= 7;
                     // On a bonus serve a power above 8 becomes an ace at power 12 and starts the
                     // camera shake; a lower one cancels any shake.
                     if(this.bonusServe) {
                        if(this.shotPower > 8) {
                           aceHit = true;
                           this.shakeStep = 0;
                           this.shotPower = 12;
                        } else {
                           this.shakeStep = -1;
                           aceHit = false;
                        }
                     } else {
                        aceHit = false;
                     }

                     // An ace aimed at entry 7 or 8 is moved 3 entries back, to 4 or 5.
                     if(aceHit && this.selectedShot > 6) {
                        this.selectedShot -= 3;
                     }
                  }

                  // When the gauge animation reports its end, waitFrames becomes -1 and the check
                  // at the end of this case drops back to state 0, so the serve must be started
                  // again.
                  if(!this.hudSprite.advanceFrame(0)) {
                     this.waitFrames = -1;
                  }
               } else if(this.playerMarker.hitConfirmed) {
                  if(GameCanvas.vibrationEnabled && aceHit) {
                     GameCanvas.vibrate(250);
                  }

                  GameCanvas.soundManager.play(1, 1);
                  // Odd point numbers serve to the chosen target as stored; even ones shift it 37
                  // px right (158 - 121). The ball starts 10 px above the player and power is
                  // scaled by 10, so the ace power 12 becomes 120.
                  if(this.match.pointNumber % 2 != 0) {
                     this.ballPhysics.serve(this.playerStats.getServe(), this.playerStats.getAccuracy(), this.serveTargets[this.selectedShot], new int[]{this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1] - 10}, this.shotPower * 10);
                  } else {
                     this.ballPhysics.serve(this.playerStats.getServe(), this.playerStats.getAccuracy(), new int[]{this.serveTargets[this.selectedShot][0] + 158 - 121, this.serveTargets[this.selectedShot][1]}, new int[]{this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1] - 10}, this.shotPower * 10);
                  }

                  // The opponent runs to the serve's arc position, and ballPositions records the
                  // flight with the player's end in [1] for the corridor tests.
                  this.targetXY[0] = this.ballPhysics.arcPos[0];
                  this.targetXY[1] = this.ballPhysics.arcPos[1];
                  this.ballPositions[1][0] = this.ballPhysics.posX;
                  this.ballPositions[1][1] = this.ballPhysics.posY;
                  this.ballPositions[0][0] = this.ballPhysics.arcPos[0];
                  this.ballPositions[0][1] = this.ballPhysics.arcPos[1];
                  System.out.println("iAIPlayerMoveTo[0]:" + this.targetXY[0]);
                  System.out.println("iAIPlayerMoveTo[1]:" + this.targetXY[1]);
                  // prepareOpponentRun picks the opponent's running animation and shifts targetXY
                  // by that animation's part box.
                  this.prepareOpponentRun();
                  this.serveShot = true;
                  this.speedRecorded = false;
                  this.opponentMarker.jumping = false;
                  Fighter.facingLeft = false;
                  this.showSpeed = true;
                  // speedTimer runs from -9 to past 27 while the speed panel slides in, holds and
                  // slides out; stateTimer -9 is the usual banner start.
                  this.speedTimer = -9;
                  this.speedText = "" + this.ballPhysics.getServeVector()[0];
                  this.stateTimer = -9;
                  this.state = 2;
                  this.targetChosen = false;
                  this.playerMarker.hitConfirmed = false;
                  // Both markers get their rally bounds now that the ball is in the air;
                  // resetRally restores the serving bounds for the next point.
                  this.placeMarkers();
               }
            } else if(this.opponentMarker.hitConfirmed) {
               // Any entry of opponentServeTargets may be chosen; Math.abs keeps the remainder
               // non-negative.
               int targetIndex = Math.abs(this.random.nextInt() % this.opponentServeTargets.length);
               GameCanvas.soundManager.play(1, 1);
               // As for the player, pointNumber's parity picks the side: even points shift the
               // target 55 px left (-115 + 60) and start the ball 10 px left of the opponent. The
               // opponent's power, 70 to 100, is passed unscaled.
               if(this.match.pointNumber % 2 != 0) {
                  this.ballPhysics.serve(this.opponentStats.getServe(), this.opponentStats.getAccuracy(), this.opponentServeTargets[targetIndex], this.opponentMarker.getPosition(), this.shotPower);
               } else {
                  this.ballPhysics.serve(this.opponentStats.getServe(), this.opponentStats.getAccuracy(), new int[]{this.opponentServeTargets[targetIndex][0] - 115 + 60, this.opponentServeTargets[targetIndex][1]}, new int[]{this.opponentMarker.getPosition()[0] - 10, this.opponentMarker.getPosition()[1]}, this.shotPower);
               }

               this.ballPositions[0][0] = this.ballPhysics.posX;
               this.ballPositions[0][1] = this.ballPhysics.posY;
               this.ballPositions[1][0] = this.ballPhysics.arcPos[0];
               this.ballPositions[1][1] = this.ballPhysics.arcPos[1];
               // The serve's corridor reaches 30 px to each side, twice the 15 px used for rally
               // shots in updateOpponent.
               this.aiLanding[0][0] = this.ballPositions[0][0] + 30;
               this.aiLanding[0][1] = this.ballPositions[0][1];
               this.aiLanding[1][0] = this.ballPositions[1][0] + 30;
               this.aiLanding[1][1] = this.ballPositions[1][1];
               this.aiLanding[2][0] = this.ballPositions[0][0] - 30;
               this.aiLanding[2][1] = this.ballPositions[0][1];
               this.aiLanding[3][0] = this.ballPositions[1][0] - 30;
               this.aiLanding[3][1] = this.ballPositions[1][1];
               this.speedText = "" + this.ballPhysics.getServeVector()[0];
               this.placeMarkers();
               this.serveShot = true;
               this.speedRecorded = false;
               this.targetXY = this.opponentMarker.getPosition();
               this.playerMarker.jumping = false;
               this.opponentMarker.jumping = false;
               Fighter.facingLeft = false;
               this.targetChosen = false;
               this.state = 2;
               this.showSpeed = true;
               this.speedTimer = -9;
               this.stateTimer = -9;
               // The next opponent serve waits 10 to 19 frames.
               this.serveTimer = (byte)(Math.abs(this.random.nextInt() % 10) + 10);
            }

            // waitFrames is set to 20, 30 or 2 when a serve starts or is aimed, so only the gauge
            // running out brings it below 1 here, which cancels the serve attempt and unlocks
            // input.
            if(this.waitFrames <= 0) {
               inputLocked = false;
               this.state = 0;
            }
            break;
         // State 2: the rally. Player and opponent act before the ball moves, so a hit this frame
         // changes the ball's path before it is stepped; then the ball's reports decide whether
         // the point ends in, as a fault, in the net or out.
         case 2:
            if(!this.playerMarker.jumping && !this.opponentMarker.jumping) {
               inputLocked = false;
            }

            this.updatePlayer();
            this.updateOpponent();
            // Ball.update() returning false ends the point with no net or out flag. If the ball is
            // still the player's serve, neither side touched it, so it counts as an ace.
            if(!this.ballPhysics.update()) {
               if(this.serveShot && this.match.serveFirst) {
                  aceHit = true;
               }

               this.choosePointAnimations();
               this.stateTimer = -9;
               this.playerMarker.stunned = false;
               this.pointDone = false;
               // Each award runs once: it needs its stored counter at 0, bumps it, flags its
               // banner and writes it through the open, load, write, save, close sequence on the
               // record store. Slot 3 holds the ace award.
               if(this.achievementFlags[0] == 0 && aceHit) {
                  this.hasAchievement = true;
                  ++this.achievementFlags[0];
                  this.achievementShown[0] = 1;
                  storage.open();
                  storage.load();
                  RecordStore.writeValue((byte)3, this.achievementFlags[0]);
                  storage.save();
                  storage.close();
               } else {
                  this.achievementShown[0] = 0;
               }

               // points[0] == 3 with the opponent on 0, and the player wins the point: the game is
               // won to love.
               if(this.achievementFlags[1] == 0 && !this.playerLostPoint && this.match.points[0] == 3 && this.match.points[1] == 0) {
                  this.hasAchievement = true;
                  ++this.achievementFlags[1];
                  this.achievementShown[1] = 1;
                  storage.open();
                  storage.load();
                  RecordStore.writeValue((byte)4, this.achievementFlags[1]);
                  storage.save();
                  storage.close();
               } else {
                  this.achievementShown[1] = 0;
               }

               // Slot 5: the player wins a point on 3 points while leading gamesPerSet - 1 or more
               // games to 0 in the current set, e.g. 5-0 with 6 games per set.
               if(this.achievementFlags[2] == 0 && !this.playerLostPoint && this.match.gameScores[0][this.match.gameIndex] >= this.match.gamesPerSet - 1 && this.match.gameScores[1][this.match.gameIndex] == 0 && this.match.points[0] == 3) {
                  this.hasAchievement = true;
                  ++this.achievementFlags[2];
                  this.achievementShown[2] = 1;
                  storage.open();
                  storage.load();
                  RecordStore.writeValue((byte)5, this.achievementFlags[2]);
                  storage.save();
                  storage.close();
               } else {
                  this.achievementShown[2] = 0;
               }

               if(this.achievementFlags[3] == 0 && !this.playerLostPoint) {
                  boolean unbeaten;
                  // Detects a match won without losing the last game, either on a tiebreak or by a
                  // margin of more than one game; the second branch covers matches needing more
                  // than one set, won without losing one when this point wins the match.
                  if(this.match.setCount == 1 && this.match.setsWon[0] == 0 && this.match.setsWon[1] == 0 && this.match.firstLastGameWon
                        && (this.match.points[0] == 3 && this.match.tiebreak && this.match.gameScores[0][this.match.gameIndex] + 1 > this.match.gamesPerSet && this.match.gameScores[0][this.match.gameIndex] - this.match.gameScores[1][this.match.gameIndex] > 0
                        || this.match.points[0] == 3 && this.match.gameScores[0][this.match.gameIndex] + 1 > this.match.gamesPerSet - 1 && this.match.gameScores[0][this.match.gameIndex] - this.match.gameScores[1][this.match.gameIndex] > 1)) {
                     unbeaten = true;
                  } else {
                     unbeaten = this.match.setCount > 1 && this.match.setsWon[0] + 1 > this.match.setCount >> 1 && this.match.setsWon[1] == 0 && this.match.firstLastGameWon
                           && this.match.refreshPointFlags() && this.match.firstWinsSet;
                  }

                  if(unbeaten) {
                     this.hasAchievement = true;
                     ++this.achievementFlags[3];
                     this.achievementShown[3] = 1;
                     storage.open();
                     storage.load();
                     RecordStore.writeValue((byte)6, this.achievementFlags[3]);
                     storage.save();
                     storage.close();
                  } else {
                     this.achievementShown[3] = 0;
                  }
               } else {
                  this.achievementShown[3] = 0;
               }

               // A highlight in state 15 replaces the plain point award: Game Breaker for a point
               // won off the player's smash, Ace for an untouched serve; both lead to state 6
               // after the banner.
               if(this.gameBreaker && this.ballPhysics.target[1] < 125 && !this.ballPhysics.outOfBounds) {
                  this.statusText = "Game Breaker";
                  this.state = 15;
               } else if(aceHit) {
                  this.statusText = "Ace";
                  this.state = 15;
               } else {
                  // Sound 0 plays only when the player wins the point.
                  if(!this.playerLostPoint) {
                     GameCanvas.soundManager.play(0, 1);
                  }

                  this.state = 6;
               }
            } else if(this.serveShot && (this.ballPhysics.hitNet || this.ballPhysics.outOfBounds)) {
               this.choosePointAnimations();
               this.stateTimer = -9;
               this.playerMarker.stunned = false;
               this.state = 11;
            } else if(this.ballPhysics.hitNet) {
               this.choosePointAnimations();
               this.stateTimer = -9;
               this.playerMarker.stunned = false;
               this.state = 4;
            } else if(this.ballPhysics.outOfBounds) {
               this.choosePointAnimations();
               this.stateTimer = -9;
               this.playerMarker.stunned = false;
               this.state = 3;
            } else if(this.serveShot && this.ballPhysics.bounced && !this.speedRecorded) {
               // serve speed statistics: index 0 is the player, 1 the opponent
               if(this.match.serveFirst) {
                  // Recorded once per serve, at its first bounce; speedRecorded is cleared again
                  // by the next serve.
                  this.serveSpeedSum[0][0] += this.ballPhysics.getServeVector()[0];
                  this.serveSpeedSum[0][1] += this.ballPhysics.getServeVector()[1];
                  // Carry hundredths into the whole part, e.g. 70 + 45 = 115 leaves 15 and adds 1.
                  if(this.serveSpeedSum[0][1] > 99) {
                     this.serveSpeedSum[0][1] -= 100;
                     ++this.serveSpeedSum[0][0];
                  }

                  // The first recorded serve (count still 0) always sets the minimum; later ones
                  // replace it only with a smaller whole part, or an equal one with fewer
                  // hundredths. The maximum below works the same way in the other direction.
                  if(this.minSpeed[0][0] <= this.ballPhysics.getServeVector()[0] && this.rallyLength[0] != 0) {
                     if(this.minSpeed[0][0] == this.ballPhysics.getServeVector()[0] && this.minSpeed[0][1] > this.ballPhysics.getServeVector()[1]) {
                        this.minSpeed[0][0] = this.ballPhysics.getServeVector()[0];
                        this.minSpeed[0][1] = this.ballPhysics.getServeVector()[1];
                     }
                  } else {
                     this.minSpeed[0][0] = this.ballPhysics.getServeVector()[0];
                     this.minSpeed[0][1] = this.ballPhysics.getServeVector()[1];
                  }

                  if(this.maxSpeed[0][0] >= this.ballPhysics.getServeVector()[0] && this.rallyLength[0] != 0) {
                     if(this.maxSpeed[0][0] == this.ballPhysics.getServeVector()[0] && this.maxSpeed[0][1] < this.ballPhysics.getServeVector()[1]) {
                        this.maxSpeed[0][0] = this.ballPhysics.getServeVector()[0];
                        this.maxSpeed[0][1] = this.ballPhysics.getServeVector()[1];
                     }
                  } else {
                     this.maxSpeed[0][0] = this.ballPhysics.getServeVector()[0];
                     this.maxSpeed[0][1] = this.ballPhysics.getServeVector()[1];
                  }

                  ++this.rallyLength[0];
               } else {
                  // The opponent's serve statistics use the same carry and minimum and maximum
                  // rules in row 1.
                  this.serveSpeedSum[1][0] += this.ballPhysics.getServeVector()[0];
                  this.serveSpeedSum[1][1] += this.ballPhysics.getServeVector()[1];
                  if(this.serveSpeedSum[1][1] > 99) {
                     this.serveSpeedSum[1][1] -= 100;
                     ++this.serveSpeedSum[1][0];
                  }

                  if(this.minSpeed[1][0] <= this.ballPhysics.getServeVector()[0] && this.rallyLength[1] != 0) {
                     if(this.minSpeed[1][0] == this.ballPhysics.getServeVector()[0] && this.minSpeed[1][1] > this.ballPhysics.getServeVector()[1]) {
                        this.minSpeed[1][0] = this.ballPhysics.getServeVector()[0];
                        this.minSpeed[1][1] = this.ballPhysics.getServeVector()[1];
                     }
                  } else {
                     this.minSpeed[1][0] = this.ballPhysics.getServeVector()[0];
                     this.minSpeed[1][1] = this.ballPhysics.getServeVector()[1];
                  }

                  if(this.maxSpeed[1][0] >= this.ballPhysics.getServeVector()[0] && this.rallyLength[1] != 0) {
                     if(this.maxSpeed[1][0] == this.ballPhysics.getServeVector()[0] && this.maxSpeed[1][1] < this.ballPhysics.getServeVector()[1]) {
                        this.maxSpeed[1][0] = this.ballPhysics.getServeVector()[0];
                        this.maxSpeed[1][1] = this.ballPhysics.getServeVector()[1];
                     }
                  } else {
                     this.maxSpeed[1][0] = this.ballPhysics.getServeVector()[0];
                     this.maxSpeed[1][1] = this.ballPhysics.getServeVector()[1];
                  }

                  ++this.rallyLength[1];
               }

               this.speedRecorded = true;
            }

            // short horizontal camera shake after a bonus serve
            if(this.shakeStep > -1) {
               // The four steps move +5, -5, -5, +5, so the camera ends where it started.
               if(this.shakeStep == 0) {
                  camX += 5;
                  this.shakeStep = 1;
               } else if(this.shakeStep == 1) {
                  camX -= 5;
                  this.shakeStep = 2;
               } else if(this.shakeStep == 2) {
                  camX -= 5;
                  this.shakeStep = 3;
               } else if(this.shakeStep == 3) {
                  camX += 5;
                  this.shakeStep = -1;
               }
            }

            if(GameCanvas.isPressed(64)) {
               System.out.println("pause************************");
               this.previousState = this.state;
               this.state = 9;
            }
            break;
         // State 3: OUT banner for 19 frames while the ball keeps moving, then the point is scored
         // in state 6.
         case 3:
            showMessage = true;
            this.statusText = "OUT";
            ++this.stateTimer;
            if(this.stateTimer > 9) {
               // An out ball aimed below y 125 is counted in index 0, the same case that state 6
               // scores for the opponent.
               if(this.ballPhysics.target[1] < 125) {
                  ++this.outCounts[0];
               } else {
                  ++this.outCounts[1];
               }

               this.stateTimer = -9;
               showMessage = false;
               this.pointDone = false;
               if(!this.playerLostPoint) {
                  GameCanvas.soundManager.play(0, 1);
               }

               this.state = 6;
            } else {
               this.ballPhysics.update();
            }

            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               showMessage = false;
               this.state = 9;
            }

            this.opponentMarker.update();
            this.playerMarker.update();
            break;
         // State 4: the same 19-frame banner and counting as state 3, for a ball in the net.
         case 4:
            showMessage = true;
            this.statusText = "NET";
            ++this.stateTimer;
            if(this.stateTimer > 9) {
               if(this.ballPhysics.target[1] < 125) {
                  ++this.netCounts[0];
               } else {
                  ++this.netCounts[1];
               }

               this.stateTimer = -9;
               showMessage = false;
               this.pointDone = false;
               if(!this.playerLostPoint) {
                  GameCanvas.soundManager.play(0, 1);
               }

               this.state = 6;
            } else {
               this.ballPhysics.update();
            }

            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               showMessage = false;
               this.state = 9;
            }

            this.opponentMarker.update();
            this.playerMarker.update();
            break;
         // State 6: award the point once, guarded by pointDone, then show the score for 46 frames
         // before choosing the next state.
         case 6:
            showMessage = true;
            if(!this.pointDone) {
               this.pointDone = true;
               // A clean ball aimed below y 125 is the player's winner and one aimed at or past it
               // the opponent's; for net or out balls the side is reversed. A serve still marked
               // serveShot when it wins is also counted in aceCounts.
               if(!this.ballPhysics.hitNet && !this.ballPhysics.outOfBounds) {
                  if(this.ballPhysics.target[1] < 125) {
                     ++this.winsByPlayer[0];
                     if(this.serveShot) {
                        ++this.aceCounts[0];
                     }

                     this.match.addFirstPoint();
                  } else {
                     ++this.winsByPlayer[1];
                     if(this.serveShot) {
                        ++this.aceCounts[1];
                     }

                     this.match.addSecondPoint();
                  }
               } else if(this.ballPhysics.target[1] < 125) {
                  ++this.winsByPlayer[1];
                  this.match.addSecondPoint();
               } else {
                  ++this.winsByPlayer[0];
                  this.match.addFirstPoint();
               }

               // Clearing rallyCount makes the next serve a first serve again.
               this.rallyCount = 0;
            }

            ++this.stateTimer;
            this.statusText = this.match.getScoreString();
            // Order of checks: a deuce or tiebreak score goes to state 8; otherwise, when
            // refreshPointFlags reports a pressure point, its label and HUD frame go to state 12;
            // otherwise an earned achievement shows in state 14, or play returns to state 0.
            if(this.stateTimer > 36) {
               this.stateTimer = -9;
               if(!this.match.isDeuce() && !this.match.tiebreak) {
                  // Label priority follows the flags: either WinsSet flag gives MATCH POINT, then
                  // either Advantage flag SET POINT, then the first side's serving or the second
                  // side's returning game point GAME POINT, and the other two game point flags
                  // BREAK POINT. With none of them statusText keeps the score string.
                  if(this.match.refreshPointFlags()) {
                     if(!this.match.firstWinsSet && !this.match.secondWinsSet) {
                        if(!this.match.firstAdvantage && !this.match.secondAdvantage) {
                           if(!this.match.firstGamePointServing && !this.match.secondGamePointReturning) {
                              if(this.match.firstGamePointReturning || this.match.secondGamePointServing) {
                                 this.statusText = "BREAK POINT";
                              }
                           } else {
                              this.statusText = "GAME POINT";
                           }
                        } else {
                           this.statusText = "SET POINT";
                        }
                     } else {
                        this.statusText = "MATCH POINT";
                     }

                     // pointTextFrame picks a HUD frame by who holds the point and by pointsToGo,
                     // the points the other side can still win (1 to 3). Outside 1 to 3 the
                     // previous frame is kept.
                     if(!this.match.firstWinsSet && !this.match.firstGamePointServing && !this.match.firstGamePointReturning) {
                        if(this.match.firstAdvantage) {
                           if(this.match.pointsToGo == 1) {
                              this.pointTextFrame = 26;
                           } else if(this.match.pointsToGo == 2) {
                              this.pointTextFrame = 27;
                           } else if(this.match.pointsToGo == 3) {
                              this.pointTextFrame = 28;
                           }
                        } else if(!this.match.secondWinsSet && !this.match.secondGamePointReturning && !this.match.secondGamePointServing) {
                           if(this.match.secondAdvantage) {
                              if(this.match.pointsToGo == 1) {
                                 this.pointTextFrame = 29;
                              } else if(this.match.pointsToGo == 2) {
                                 this.pointTextFrame = 30;
                              } else if(this.match.pointsToGo == 3) {
                                 this.pointTextFrame = 31;
                              }
                           }
                        } else if(this.match.pointsToGo == 1) {
                           this.pointTextFrame = 23;
                        } else if(this.match.pointsToGo == 2) {
                           this.pointTextFrame = 24;
                        } else if(this.match.pointsToGo == 3) {
                           this.pointTextFrame = 25;
                        }
                     } else if(this.match.pointsToGo == 1) {
                        this.pointTextFrame = 20;
                     } else if(this.match.pointsToGo == 2) {
                        this.pointTextFrame = 21;
                     } else if(this.match.pointsToGo == 3) {
                        this.pointTextFrame = 22;
                     }

                     this.state = 12;
                  } else if(this.hasAchievement) {
                     this.prepareAchievementBanner();
                     this.stateTimer = -18;
                     this.state = 14;
                  } else {
                     this.state = 0;
                     GameCanvas.soundManager.stopMusic();
                  }
               } else {
                  if(this.match.isDeuce()) {
                     this.statusText = "DEUCE";
                  } else {
                     this.statusText = "Tie Breaker";
                  }

                  this.state = 8;
               }

               showMessage = false;
               // resetRally runs after every award, placing both markers for the next point by
               // pointNumber's parity.
               this.resetRally();
            } else {
               // While the score is shown the ball keeps moving.
               this.ballPhysics.update();
            }

            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               showMessage = false;
               this.state = 9;
            }

            this.opponentMarker.update();
            this.playerMarker.update();
            break;
         case 7:
            this.updateIntro();
            break;
         // State 8: DEUCE or Tie Breaker banner for 19 frames, then back to state 0, or to an
         // achievement banner if one is pending.
         case 8:
            showMessage = true;
            ++this.stateTimer;
            if(this.stateTimer > 9) {
               this.stateTimer = -9;
               showMessage = false;
               this.state = 0;
               GameCanvas.soundManager.stopMusic();
               this.showPendingAchievement();
            }

            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               showMessage = false;
               this.state = 9;
            }

            this.opponentMarker.update();
            this.playerMarker.update();
            break;
         // State 9: the pause menu; updateMenu returns false only for a confirmed quit.
         case 9:
            if(!this.updateMenu()) {
               return false;
            }
            break;
         case 10:
            this.updateMatchEnd();
            break;
         case 11:
            this.updateFault();
            break;
         case 12:
            ++this.stateTimer;
            showMessage = true;
            if(this.stateTimer > 9) {
               this.stateTimer = -9;
               showMessage = false;
               this.state = 0;
               GameCanvas.soundManager.stopMusic();
               this.showPendingAchievement();
            }

            if(GameCanvas.isPressed(64)) {
               this.previousState = this.state;
               showMessage = false;
               this.state = 9;
            }

            this.opponentMarker.update();
            this.playerMarker.update();
            break;
         // State 13: statistics screen; key 16 ends the match.
         case 13:
            if(GameCanvas.isPressed(16)) {
               return false;
            }
            break;
         case 14:
            this.updateAchievementBanner();
            break;
         case 15:
            this.updateHighlight();
            break;
         default:
            break;
         }

         // pan the camera when the player walks towards the screen edge
         if(this.state != 7 && sideFlag == 0 && !this.playerMarker.busy) {
            // offset is the player's x on screen. Moving with moveDir 1, an offset below 11 pans
            // left by the shortfall, e.g. offset 5 adds 6 to camVelocity; an offset below 132
            // while the camera is right of centre pans back toward centre. moveDir 2 mirrors this
            // with 165 and 44.
            int offset = this.playerMarker.getPosition()[0] - camX;
            if(this.playerMarker.moveDir == 1) {
               if(offset < 11) {
                  this.camVelocity += 11 - offset;
               } else if(offset < 132 && camX > courtWidth - 176 >> 1) {
                  this.camVelocity += 132 - offset;
               }
            } else if(this.playerMarker.moveDir == 2) {
               if(offset > 165) {
                  this.camVelocity += 165 - offset;
               } else if(offset > 44 && camX < courtWidth - 176 >> 1) {
                  this.camVelocity += 44 - offset;
               }
            }

            this.updateCamera();
         }

         // Marker updates are skipped while paused and after the match is decided. A busy player
         // is stepped only while the ball is less than 25 px above its y or aimed below y 125, so
         // its swing animation waits for the ball.
         if(this.state != 9 && sideFlag == 0) {
            this.opponentMarker.updateState(inputLocked, this.ballPhysics.posX);
            this.opponentMarker.update();
            this.playerMarker.updateState(inputLocked, this.ballPhysics.posX);
            if(this.playerMarker.busy) {
               if(this.playerMarker.getPosition()[1] - this.ballPhysics.posY < 25 || this.ballPhysics.target[1] < 125) {
                  this.playerMarker.update();
               }
            } else {
               this.playerMarker.update();
            }

            // In state 6 the two point animations run in place of the markers.
            if(this.state == 6) {
               this.pointSprite.advanceFrame(this.celebrateFrame);
               this.pointSprite.advanceFrame(this.celebrateFrame2);
            }
         }

         if(this.state == 7 || this.state == 6) {
            this.netSprite.nextFrame(0);
         }

         // speedTimer stops at 28 and the panel hides; each serve restarts it at -9.
         if(this.speedTimer > 27) {
            this.showSpeed = false;
         } else {
            ++this.speedTimer;
         }

         // Lets the next paint() draw; paint() clears it again at its end, so a frame is painted
         // at most once per update.
         GameCanvas.splashDone = true;
         // Between rallies the near-ball memory and both markers' stunned flags are cleared.
         if(!this.ballPhysics.inPlay) {
            this.aiNear = false;
            this.playerMarker.stunned = false;
            this.opponentMarker.stunned = false;
         }

         // animTick cycles 0 to 10; paintHint shows its prompt only while it is 0 to 5.
         ++this.animTick;
         if(this.animTick > 10) {
            this.animTick = 0;
         }

         return true;
      } else {
         // Load step 0: court image and size, a fresh Ball, and the achievement counters.
         if(this.loadStep == 0) {
            this.courtImage = GameUtils.loadImage("/halfcourt.png");
            courtWidth = 242;
            courtHeight = 241;
            // introDone starts true so paint shows no hint during the intro tour; updateIntro
            // clears it when play begins.
            introDone = true;
            this.rallyCount = 0;
            this.serveShot = false;
            this.ballPhysics = new Ball(55, 80);
            storage = new RecordStore();
            this.achievementFlags = new byte[4];
            this.achievementShown = new byte[4];
            storage.open();
            storage.load();

            // Slots 3 to 6 hold the four achievement counters in order; the award code in the
            // rally state writes back to the same slots.
            for(int index = 0; index < this.achievementFlags.length; ++index) {
               this.achievementFlags[index] = RecordStore.readValue((byte)(index + 3));
            }

            storage.close();
         } else if(this.loadStep == 1) {
            this.playerStats = new GameUtils(GameData.characterNames[this.playerId]);
            System.out.println("******************bOpponentID:" + this.opponentId);
            // An opponentId of -1 picks a random name from GameData.playerNames.
            if(this.opponentId != -1) {
               this.opponentStats = new GameUtils(GameData.playerNames[this.opponentId]);
            } else {
               this.opponentStats = new GameUtils(GameData.playerNames[GameUtils.randomMod(GameData.playerNames.length)]);
            }

            System.out.println("bPlayerID" + this.playerId);
            System.out.println("bDifficultyID" + this.difficultyId);
            if(this.playerId == 0) {
               this.playerStats.speed = 2;
               this.playerStats.power = 3;
               this.playerStats.accuracy = 3;
               this.playerStats.serve = 3;
            } else if(this.playerId == 1) {
               this.playerStats.speed = 3;
               this.playerStats.power = 2;
               this.playerStats.accuracy = 2;
               this.playerStats.serve = 4;
            } else if(this.playerId == 2) {
               this.playerStats.setSpeed(4);
               this.playerStats.setPower(4);
               this.playerStats.setAccuracy(2);
               this.playerStats.setServe(2);
            } else if(this.playerId == 3) {
               this.playerStats.setSpeed(4);
               this.playerStats.setPower(2);
               this.playerStats.setAccuracy(2);
               this.playerStats.setServe(3);
            }

            // Opponent attributes follow the player's: easy is one slower, medium is equal, and
            // hard boosts one random attribute by one (and is slower too unless this is the
            // champion match).
            if(this.difficultyId == 0) {
               this.opponentStats.setSpeed(this.playerStats.speed - 1);
               this.opponentStats.setPower(this.playerStats.getPower());
               this.opponentStats.setAccuracy(this.playerStats.getAccuracy());
               this.opponentStats.setServe(this.playerStats.getServe());
            } else if(this.difficultyId == 1) {
               this.opponentStats.setSpeed(this.playerStats.getSpeed());
               this.opponentStats.setPower(this.playerStats.getPower());
               this.opponentStats.setAccuracy(this.playerStats.getAccuracy());
               this.opponentStats.setServe(this.playerStats.getServe());
            } else if(this.difficultyId == 2) {
               if(!this.isChampion) {
                  this.opponentStats.setSpeed(this.playerStats.getSpeed() - 1);
               }

               int boosted = GameUtils.randomMod(3);
               if(boosted == 0) {
                  this.opponentStats.setPower(this.playerStats.getPower() + 1);
               } else {
                  this.opponentStats.setPower(this.playerStats.getPower());
               }

               if(boosted == 1) {
                  this.opponentStats.setAccuracy(this.playerStats.getAccuracy() + 1);
               } else {
                  this.opponentStats.setAccuracy(this.playerStats.getAccuracy());
               }

               if(boosted == 2) {
                  this.opponentStats.setServe(this.playerStats.getServe() + 1);
               } else {
                  this.opponentStats.setServe(this.playerStats.getServe());
               }
            }

            this.playerMarker = new Fighter(120, 160, false, this.playerId);
            // The opponent is drawn as the next of the four characters, (playerId + 1) % 4, so for
            // playerId 0 to 3 it never shares the player's look.
            this.opponentMarker = new Fighter(65, 88, true, (this.playerId + 1) % 4);
         } else if(this.loadStep == 2) {
            // Load step 2 creates the Random that resetRally in step 3 needs, so these steps must
            // stay in this order; the camera starts at x 0 and the largest y for the intro tour.
            this.random = new Random();
            camX = 0;
            camY = courtHeight - 220;
            GameCanvas.soundManager.setMusic(true);
            this.fixedText = GameUtils.loadStringEntry(4);
            this.blinkOn = true;
         } else if(this.loadStep == 3) {
            // Load step 3: scoreboard, then the first serving positions, then the flight buffers;
            // resetRally needs the match and both markers from the earlier steps.
            this.match = new Scoreboard(this.playerStats, this.opponentStats, this.gamesPerSet, this.setCount);
            this.resetRally();
            this.targetXY = new int[2];
            this.ballPositions = new int[2][2];
            this.aiLanding = new int[4][2];
            this.shotCode = -1;
            this.shotRepeat = 0;
         } else if(this.loadStep == 4) {
            // Load step 4: fonts; the small font gets an extra recoloured frame.
            smallFont = new BitmapFont("/smallFont.png", "/smallFont.bin", (byte)3, (byte)2);
            smallFont.addRecoloredFrame(new int[]{-2}, new int[]{-16777216});
            largeFont = new BitmapFont("/largeFont.png", "/largeFont.bin", (byte)3, (byte)2);
         } else if(this.loadStep == 5) {
            // Load steps 5 to 7: stadium, net and HUD sprites, and the point animation file for
            // the chosen character.
            this.stadiumSprite = new Sprite("/stadium.png", "/stadium.bin");
            this.stadiumSprite.load();
         } else if(this.loadStep == 6) {
            this.netSprite = new Sprite("/net_umpire.png", "/net.bin");
            this.netSprite.load();
         } else if(this.loadStep == 7) {
            this.hudSprite = new Sprite("/hud.png", "/Hud.bin");
            this.hudSprite.load();
            if(this.playerId == 0) {
               this.pointSprite = new Sprite("/pointwinlose.png", "/point_Win_RB.bin");
            } else if(this.playerId == 1) {
               this.pointSprite = new Sprite("/pointwinlose.png", "/point_Win_Cap.bin");
            } else if(this.playerId == 2) {
               this.pointSprite = new Sprite("/pointwinlose.png", "/point_Win_Hair.bin");
            } else if(this.playerId == 3) {
               this.pointSprite = new Sprite("/pointwinlose.png", "/point_Win_WB.bin");
            }

            this.pointSprite.load();
         } else if(this.loadStep == 8) {
            // Load step 8: statistics arrays, zeroed for both sides.
            this.winsByPlayer = new byte[2];
            this.aceCounts = new byte[2];
            this.faultCounts = new byte[2];
            this.netCounts = new byte[2];
            this.outCounts = new byte[2];
            this.rallyLength = new byte[2];
            this.serveSpeedSum = new int[2][2];
            this.minSpeed = new int[2][2];
            this.maxSpeed = new int[2][2];
            this.shotTarget = new int[2];

            for(int side = 0; side <= 1; ++side) {
               this.winsByPlayer[side] = 0;
               this.aceCounts[side] = 0;
               this.faultCounts[side] = 0;
               this.netCounts[side] = 0;
               this.outCounts[side] = 0;
               this.rallyLength[side] = 0;
               this.serveSpeedSum[side][0] = 0;
               this.serveSpeedSum[side][1] = 0;
               this.minSpeed[side][0] = 0;
               this.minSpeed[side][1] = 0;
               this.maxSpeed[side][0] = 0;
               this.maxSpeed[side][1] = 0;
            }
         } else if(this.loadStep == 9) {
            // Load step 9: the seven statistics row labels (string entries 54 to 60) and three
            // column headers (51 to 53), read through a scratch array that is dropped afterwards.
            this.tmpLabels = new String[7];
            this.tmpLabels[0] = GameUtils.loadStringEntry(54);
            this.tmpLabels[1] = GameUtils.loadStringEntry(55);
            this.tmpLabels[2] = GameUtils.loadStringEntry(56);
            this.tmpLabels[3] = GameUtils.loadStringEntry(57);
            this.tmpLabels[4] = GameUtils.loadStringEntry(58);
            this.tmpLabels[5] = GameUtils.loadStringEntry(59);
            this.tmpLabels[6] = GameUtils.loadStringEntry(60);
            this.statLabels = new String[]{this.tmpLabels[0], this.tmpLabels[1], this.tmpLabels[2], this.tmpLabels[3], this.tmpLabels[4], this.tmpLabels[5], this.tmpLabels[6]};
            this.tmpLabels = null;
            this.tmpLabels = new String[3];
            this.tmpLabels[0] = GameUtils.loadStringEntry(51);
            this.tmpLabels[1] = GameUtils.loadStringEntry(52);
            this.tmpLabels[2] = GameUtils.loadStringEntry(53);
            this.statHeaders = new String[]{this.tmpLabels[0], this.tmpLabels[1], this.tmpLabels[2]};
            this.tmpLabels = null;
         } else if(this.loadStep == 10) {
            // Load step 10: the four achievement titles, indexed like achievementFlags.
            this.achievementTitles = new String[]{GameUtils.loadStringEntry(68), GameUtils.loadStringEntry(69), GameUtils.loadStringEntry(70), GameUtils.loadStringEntry(71)};
            this.showSpeed = false;
         }

         // Step 11 loads nothing, so play begins on the thirteenth call, after gameReady is set on
         // the twelfth.
         ++this.loadStep;
         if(this.loadStep == 12) {
            this.gameReady = true;
            GameCanvas.soundManager.play(0, 1);
         }

         return true;
      }
   }

   /**
    * Moves camX one step toward working off camVelocity, at most 10 px per frame. A step that
    * would cross the centre position stops exactly there and drops the rest, e.g. camX 30 with
    * step +10 lands on 33. camX is then clamped to the court.
    */
   private void updateCamera() {
      int direction = this.camVelocity < 0?1:-1;
      int step = direction * (Math.abs(this.camVelocity) < 10?Math.abs(this.camVelocity):10);
      if(camX < courtWidth - 176 >> 1 && camX + step > courtWidth - 176 >> 1) {
         camX = courtWidth - 176 >> 1;
         this.camVelocity = 0;
      } else if(camX > courtWidth - 176 >> 1 && camX + step < courtWidth - 176 >> 1) {
         camX = courtWidth - 176 >> 1;
         this.camVelocity = 0;
      } else {
         camX += step;
         this.camVelocity += step;
      }

      if(camX < 0) {
         camX = 0;
      } else if(camX + 176 > courtWidth) {
         camX = courtWidth - 176;
      }

   }

   /**
    * Opponent AI for the rally state while the ball is in play. A swinging opponent hits when its
    * hit box meets the ball, or else slides to line up with it; otherwise it runs toward targetXY
    * and, once per incoming shot, decides when to swing from the shot type and Ball.framesLeft.
    */
   private void updateOpponent() {
      if(this.state == 2 && this.ballPhysics.inPlay) {
         if(this.opponentMarker.busy) {
            // No return off an ace, and only for a ball aimed below y 125.
            if(!aceHit && GameUtils.rectArraysOverlap(this.opponentMarker.getHitBox(), this.ballPhysics.getBounds()) && this.ballPhysics.target[1] < 125) {
               this.serveShot = false;
               GameCanvas.soundManager.play(1, 1);
               this.ballPhysics.setShot(this.opponentStats.power, this.opponentStats.accuracy);
               // The ball goes to aiTarget from pickTarget as a plain shot; the corridor corners
               // are recomputed 15 px either side for the player's reach and block tests, and any
               // shot the player had prepared is cleared.
               this.ballPhysics.launch(this.aiTarget, false, false, false, false);
               this.ballPositions[0][0] = this.ballPhysics.posX;
               this.ballPositions[0][1] = this.ballPhysics.posY;
               this.ballPositions[1][0] = this.ballPhysics.arcPos[0];
               this.ballPositions[1][1] = this.ballPhysics.arcPos[1];
               this.aiLanding[0][0] = this.ballPositions[0][0] + 15;
               this.aiLanding[0][1] = this.ballPositions[0][1];
               this.aiLanding[1][0] = this.ballPositions[1][0] + 15;
               this.aiLanding[1][1] = this.ballPositions[1][1];
               this.aiLanding[2][0] = this.ballPositions[0][0] - 15;
               this.aiLanding[2][1] = this.ballPositions[0][1];
               this.aiLanding[3][0] = this.ballPositions[1][0] - 15;
               this.aiLanding[3][1] = this.ballPositions[1][1];
               this.shotCode = -1;
               this.shotRepeat = 0;
               this.aiHitB = false;
               this.aiHitC = false;
               this.aiHitA = false;
               this.aiHitD = false;
            } else if(this.ballPhysics.target[1] < 125) {
               // While swinging, the opponent slides 3 px a frame to centre its part box on the
               // ball, or 1 px against a topspin ball aimed at a y smaller than
               // nearCourtTargets[0]'s.
               int step = 3;
               if(this.ballPhysics.topSpin && this.ballPhysics.target[1] < GameData.nearCourtTargets[0][1]) {
                  step -= 2;
               }

               if(this.opponentMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[3] >> 1) - this.ballPhysics.posX < 1) {
                  this.opponentMarker.translate(step, 0);
               } else if(this.opponentMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[3] >> 1) - this.ballPhysics.posX > 1) {
                  this.opponentMarker.translate(-step, 0);
               }
            }
         } else if(this.targetXY[1] < 125) {
            // Not yet swinging: it runs during a serve, or once the ball's y is below 125 +
            // aiReach, e.g. 135 on the easiest level and 205 on the hardest; otherwise it waits
            // and aiWait counts the idle frames.
            if(this.serveShot) {
               this.opponentMarker.moveToward(this.targetXY[0], this.targetXY[1], this.opponentStats.speed);
            } else if(this.ballPhysics.posY < 125 + this.aiReach) {
               this.opponentMarker.moveToward(this.targetXY[0], this.targetXY[1], this.opponentStats.speed);
            } else {
               ++this.aiWait;
            }

            // targetChosen makes the swing decision once per incoming shot; a player hit clears
            // it. Every branch picks the return target with pickTarget, commits an animation and
            // replaces targetXY with a recovery position from pickServeTarget.
            if(!this.targetChosen) {
               // Serves and lobs swing at framesLeft 1, and only if the opponent stands exactly on
               // targetXY.
               if(this.ballPhysics.serving && this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft == 1) {
                  if(this.opponentMarker.getPosition()[0] == this.targetXY[0] && this.opponentMarker.getPosition()[1] == this.targetXY[1]) {
                     this.opponentMarker.stunned = false;
                     this.aiTarget = this.pickTarget();
                     this.targetChosen = true;
                     this.opponentMarker.queueAction(this.aiAnim);
                     this.targetXY = this.pickServeTarget();
                  }
               } else if(this.ballPhysics.lob && this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft == 1) {
                  if(this.opponentMarker.getPosition()[0] == this.targetXY[0] && this.opponentMarker.getPosition()[1] == this.targetXY[1]) {
                     this.opponentMarker.stunned = false;
                     this.aiTarget = this.pickTarget();
                     this.targetChosen = true;
                     this.opponentMarker.queueAction(this.aiAnim);
                     this.targetXY = this.pickServeTarget();
                  }
               } else {
                  // A topspin ball aimed deep, at a y below nearCourtTargets[0][1], is met at
                  // framesLeft 3 with a 3 px side step and animation 13 or 10, chosen by which
                  // side the arc position lies.
                  if(this.ballPhysics.topSpin && this.ballPhysics.target[1] < GameData.nearCourtTargets[0][1] && this.ballPhysics.framesLeft == 3) {
                     System.out.println("Came !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                     if(this.ballPhysics.arcPos[0] < this.opponentMarker.getPosition()[0]) {
                        this.opponentMarker.translate(-3, 0);
                        this.aiAnim = 13;
                     } else {
                        this.opponentMarker.translate(3, 0);
                        this.aiAnim = 10;
                     }

                     this.opponentMarker.stunned = false;
                     this.aiTarget = this.pickTarget();
                     this.targetChosen = true;
                     this.opponentMarker.queueAction(this.aiAnim);
                     this.targetXY = this.pickServeTarget();
                     return;
                  }

                  // Other topspin balls swing at framesLeft 2 and smashes at framesLeft 0, again
                  // only from exactly targetXY.
                  if(this.ballPhysics.topSpin && this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft == 2) {
                     if(this.opponentMarker.getPosition()[0] == this.targetXY[0] && this.opponentMarker.getPosition()[1] == this.targetXY[1]) {
                        this.opponentMarker.stunned = false;
                        this.aiTarget = this.pickTarget();
                        this.targetChosen = true;
                        this.opponentMarker.queueAction(this.aiAnim);
                        this.targetXY = this.pickServeTarget();
                     }
                  } else if(this.ballPhysics.smashShot && this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft == 0) {
                     if(this.opponentMarker.getPosition()[0] == this.targetXY[0] && this.opponentMarker.getPosition()[1] == this.targetXY[1]) {
                        this.opponentMarker.stunned = false;
                        this.aiTarget = this.pickTarget();
                        this.targetChosen = true;
                        this.opponentMarker.queueAction(this.aiAnim);
                        this.targetXY = this.pickServeTarget();
                     }
                  } else {
                     // Flat balls (not topspin, serve or lob) use framesLeft -1: a deep one gets
                     // the side step as above, a shorter one needs the opponent on targetXY.
                     if(!this.ballPhysics.topSpin && !this.ballPhysics.serving && !this.ballPhysics.lob && this.ballPhysics.target[1] < GameData.nearCourtTargets[0][1] && this.ballPhysics.framesLeft == -1) {
                        if(this.ballPhysics.arcPos[0] < this.opponentMarker.getPosition()[0]) {
                           this.opponentMarker.translate(-3, 0);
                           this.aiAnim = 13;
                        } else {
                           this.opponentMarker.translate(3, 0);
                           this.aiAnim = 10;
                        }

                        this.opponentMarker.stunned = false;
                        this.aiTarget = this.pickTarget();
                        this.targetChosen = true;
                        this.opponentMarker.queueAction(this.aiAnim);
                        this.targetXY = this.pickServeTarget();
                        return;
                     }

                     if(!this.ballPhysics.topSpin && !this.ballPhysics.serving && !this.ballPhysics.lob && this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft == -1) {
                        if(this.opponentMarker.getPosition()[0] == this.targetXY[0] && this.opponentMarker.getPosition()[1] == this.targetXY[1]) {
                           this.opponentMarker.stunned = false;
                           this.aiTarget = this.pickTarget();
                           this.targetChosen = true;
                           this.opponentMarker.queueAction(this.aiAnim);
                           this.targetXY = this.pickServeTarget();
                        }
                     } else if(this.ballPhysics.target[1] < 125 && this.ballPhysics.framesLeft < -1) {
                        if(Math.abs(this.opponentMarker.getPosition()[0] - this.targetXY[0] + this.opponentMarker.getPosition()[1] - this.targetXY[1]) < 8) {
                           if(this.ballPhysics.arcPos[0] < this.opponentMarker.getPosition()[0]) {
                              this.aiAnim = 18;
                           } else {
                              this.aiAnim = 17;
                           }

                           this.opponentMarker.stunned = false;
                           this.aiTarget = this.pickTarget();
                           this.targetChosen = true;
                           this.opponentMarker.queueAction(this.aiAnim);
                           this.targetXY = this.pickServeTarget();
                           return;
                        }

                        if(Math.abs(this.opponentMarker.getPosition()[0] - this.targetXY[0] + this.opponentMarker.getPosition()[1] - this.targetXY[1]) < 20) {
                           this.opponentMarker.stunned = false;
                           this.aiTarget = this.pickTarget();
                           this.targetChosen = true;
                           this.opponentMarker.startAttack(this.opponentMarker.getPosition()[0] < this.targetXY[0]?1:2);
                           this.targetXY = this.pickServeTarget();
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Player control for the rally state, in three cases: a swinging player hits the ball on
    * contact; a player the ball is near chooses a shot from the keys and swings when the ball
    * enters the reach box; a free player moves and may be swung automatically when standing in the
    * ball's corridor.
    */
   private void updatePlayer() {
      if(this.playerMarker.busy) {
         if(this.playerMarker.attacking) {
            // Contact during an attack animation: the shot uses the player's power and accuracy
            // with the target and flags chosen when the swing was queued.
            if(this.ballPhysics.inPlay && GameUtils.rectArraysOverlap(this.playerMarker.getHitBox(), this.ballPhysics.getBounds())) {
               GameCanvas.soundManager.play(1, 1);
               this.ballPhysics.setShot(this.playerStats.power, this.playerStats.accuracy);
               this.targetChosen = false;
               // Before the ball has bounced all special flags are dropped, so volleys are always
               // plain shots.
               if(!this.ballPhysics.bounced) {
                  this.lobShot = false;
                  this.dropShot = false;
                  this.blockShot = false;
                  this.smashShot = false;
               }

               this.ballPhysics.launch(this.shotTarget, this.dropShot, this.blockShot, this.lobShot, this.smashShot);
               // The player's end of the flight goes in [1]; the opponent then runs to the arc
               // position with aiWait restarted, and keys are cleared so a held key does not carry
               // into the next shot.
               this.ballPositions[1][0] = this.ballPhysics.posX;
               this.ballPositions[1][1] = this.ballPhysics.posY;
               this.ballPositions[0][0] = this.ballPhysics.arcPos[0];
               this.ballPositions[0][1] = this.ballPhysics.arcPos[1];
               this.serveShot = false;
               this.lobShot = false;
               this.dropShot = false;
               this.blockShot = false;
               this.smashShot = false;
               this.aiNear = false;
               this.targetXY[0] = this.ballPhysics.arcPos[0];
               this.targetXY[1] = this.ballPhysics.arcPos[1];
               this.aiWait = 0;
               this.prepareOpponentRun();
               GameCanvas.clearKeys();
            }
         } else if(this.playerMarker.getPosition()[1] - this.ballPhysics.posY < 15 && this.playerMarker.getPosition()[1] - this.ballPhysics.posY > -1 && this.ballPhysics.inPlay && this.ballPhysics.height < 30) {
            if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX < 1) {
               this.playerMarker.translate(2, 0);
            } else if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX > 1) {
               this.playerMarker.translate(-2, 0);
            }

            if(this.playerMarker.animId != 13 && this.playerMarker.animId != 18) {
               this.playerMarker.counter = 1;
            }

            GameCanvas.soundManager.play(1, 1);
            this.ballPhysics.setShot(this.playerStats.power, this.playerStats.accuracy);
            this.targetChosen = false;
            if(!this.ballPhysics.bounced) {
               this.lobShot = false;
               this.dropShot = false;
               this.blockShot = false;
               this.smashShot = false;
            }

            this.ballPhysics.launch(this.shotTarget, this.dropShot, this.blockShot, this.lobShot, this.smashShot);
            this.ballPositions[1][0] = this.ballPhysics.posX;
            this.ballPositions[1][1] = this.ballPhysics.posY;
            this.ballPositions[0][0] = this.ballPhysics.arcPos[0];
            this.ballPositions[0][1] = this.ballPhysics.arcPos[1];
            this.serveShot = false;
            this.lobShot = false;
            this.dropShot = false;
            this.blockShot = false;
            this.smashShot = false;
            this.aiNear = false;
            this.targetXY[0] = this.ballPhysics.arcPos[0];
            this.targetXY[1] = this.ballPhysics.arcPos[1];
            this.aiWait = 0;
            this.prepareOpponentRun();
            GameCanvas.clearKeys();
         } else if(!this.ballPhysics.inPlay) {
            this.playerMarker.busy = false;
         }

         // While the ball comes toward the player (target y above 125) and no attack runs, the
         // player keeps lining up with the ball's x by 2 px a frame.
         if(this.ballPhysics.target[1] > 125 && !this.playerMarker.attacking) {
            if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX < 1) {
               this.playerMarker.translate(2, 0);
            } else if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX > 1) {
               this.playerMarker.translate(-2, 0);
            }
         }
      } else if(this.isBallNear(this.playerMarker) && this.ballPhysics.target[1] > 125 && this.ballPhysics.inPlay) {
         this.ballPhysics.useAltSprite = true;
         if(!this.playerMarker.stunned) {
            this.setBallSide(this.playerMarker);
         }

         this.playerMarker.stunned = true;
         // a second press of the same key selects the lob variant (e.g. 44)
         if(GameCanvas.isPressed(1)) {
            if(this.shotCode % 10 == 4) {
               this.shotCode = 44;
            } else {
               this.shotCode = 4;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(2)) {
            if(this.shotCode % 10 == 6) {
               this.shotCode = 66;
            } else {
               this.shotCode = 6;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(8)) {
            if(this.shotCode % 10 == 8) {
               this.shotCode = 88;
            } else {
               this.shotCode = 8;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(4)) {
            if(this.shotCode % 10 == 2) {
               this.shotCode = 22;
            } else {
               this.shotCode = 2;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(128)) {
            if(this.shotCode % 10 == 1) {
               this.shotCode = 11;
            } else {
               this.shotCode = 1;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(256)) {
            if(this.shotCode % 10 == 3) {
               this.shotCode = 33;
            } else {
               this.shotCode = 3;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(512)) {
            if(this.shotCode % 10 == 7) {
               this.shotCode = 77;
            } else {
               this.shotCode = 7;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(1024)) {
            if(this.shotCode % 10 == 9) {
               this.shotCode = 99;
            } else {
               this.shotCode = 9;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(16)) {
            if(this.shotCode % 10 == 5) {
               this.shotCode = 55;
            } else {
               this.shotCode = 5;
               this.shotRepeat = 0;
            }
         } else if(GameCanvas.isPressed(2048)) {
            // Keys 2048 and 4096 choose block (0) and smash (10) directly, with no doubled code or
            // held count.
            this.shotCode = 0;
         } else if(GameCanvas.isPressed(4096)) {
            this.shotCode = 10;
         } else if(GameCanvas.isHeld(1) && this.shotCode == 4) {
            // Holding the key of the current single-digit code counts shotRepeat up; more than 3
            // held frames make a drop shot.
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(2) && this.shotCode == 6) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(8) && this.shotCode == 8) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(4) && this.shotCode == 2) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(128) && this.shotCode == 1) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(256) && this.shotCode == 3) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(512) && this.shotCode == 7) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(1024) && this.shotCode == 9) {
            ++this.shotRepeat;
         } else if(GameCanvas.isHeld(16) && this.shotCode == 5) {
            ++this.shotRepeat;
         }

         int[] position = this.playerMarker.getPosition();
         // Reach box: 70 by 20 px centred on the player's x and ending at its y; a shot must
         // already be chosen (shotCode not -1) for the swing to start.
         if(GameUtils.rectsOverlap(position[0] - 35, position[1] - 20, 70, 20, this.ballPhysics.posX - (this.ballPhysics.size >> 1), this.ballPhysics.posY - (this.ballPhysics.size >> 1), this.ballPhysics.size, this.ballPhysics.size) && this.shotCode != -1) {
            this.gameBreaker = false;
            this.lobShot = false;
            this.dropShot = false;
            this.blockShot = false;
            this.smashShot = false;
            this.playerMarker.stunned = false;
            // Block (0) and smash (10) use animation 11 or 16 by the attackLevel from setBallSide;
            // other codes pick a volley, lob or normal animation below.
            if(this.shotCode == 0) {
               this.blockShot = true;
               if(this.playerMarker.attackLevel == 1) {
                  this.playerMarker.queueAction(11);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 11);
               } else {
                  this.playerMarker.queueAction(16);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 16);
               }

               this.shotTarget[0] = this.farCourtTargets[1][0];
               this.shotTarget[1] = this.farCourtTargets[1][1];
            } else if(this.shotCode == 10) {
               this.smashShot = true;
               if(this.playerMarker.attackLevel == 1) {
                  this.playerMarker.queueAction(11);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 11);
               } else {
                  this.playerMarker.queueAction(16);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 16);
               }

               // aim at the corner farther away from the opponent
               if(Math.abs(GameData.farCorners[1][0] - this.opponentMarker.getPosition()[0]) < GameData.farCorners[0][0] - GameData.farCorners[1][0] >> 1) {
                  this.shotTarget[0] = GameData.farCorners[0][0];
                  this.shotTarget[1] = GameData.farCorners[0][1];
               } else {
                  this.shotTarget[0] = GameData.farCorners[1][0];
                  this.shotTarget[1] = GameData.farCorners[1][1];
               }

               this.gameBreaker = true;
            } else {
               // Codes above 9 here are the doubled digits 11 to 99, played as lobs; a single
               // digit held more than 3 frames is a drop shot.
               if(this.shotCode > 9) {
                  this.lobShot = true;
               } else if(this.shotCode < 11 && this.shotRepeat > 3) {
                  this.dropShot = true;
               }

               // A ball that has not bounced, met while the player's y is below 162, is volleyed
               // with animation 14 or 19.
               if(!this.ballPhysics.bounced && this.playerMarker.getPosition()[1] < 162) {
                  if(this.playerMarker.attackLevel == 1) {
                     this.playerMarker.queueAction(14);
                     this.hitOffsets = this.playerMarker.getPartBox(0, 14);
                  } else {
                     this.playerMarker.queueAction(19);
                     this.hitOffsets = this.playerMarker.getPartBox(0, 19);
                  }
               } else if(this.playerMarker.attackLevel == 1) {
                  if(this.lobShot) {
                     this.playerMarker.queueAction(12);
                     this.hitOffsets = this.playerMarker.getPartBox(1, 12);
                  } else {
                     this.playerMarker.queueAction(11);
                     this.hitOffsets = this.playerMarker.getPartBox(1, 11);
                  }
               } else if(this.lobShot) {
                  this.playerMarker.queueAction(17);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 17);
               } else {
                  this.playerMarker.queueAction(16);
                  this.hitOffsets = this.playerMarker.getPartBox(1, 16);
               }

               // Digit 1 to 9 selects farCourtTargets[digit - 1]; double digits reduce to the same
               // digit.
               switch(this.shotCode % 10) {
               case 1:
                  this.shotTarget[0] = this.farCourtTargets[0][0];
                  this.shotTarget[1] = this.farCourtTargets[0][1];
                  break;
               case 2:
                  this.shotTarget[0] = this.farCourtTargets[1][0];
                  this.shotTarget[1] = this.farCourtTargets[1][1];
                  break;
               case 3:
                  this.shotTarget[0] = this.farCourtTargets[2][0];
                  this.shotTarget[1] = this.farCourtTargets[2][1];
                  break;
               case 4:
                  this.shotTarget[0] = this.farCourtTargets[3][0];
                  this.shotTarget[1] = this.farCourtTargets[3][1];
                  break;
               case 5:
                  this.shotTarget[0] = this.farCourtTargets[4][0];
                  this.shotTarget[1] = this.farCourtTargets[4][1];
                  break;
               case 6:
                  this.shotTarget[0] = this.farCourtTargets[5][0];
                  this.shotTarget[1] = this.farCourtTargets[5][1];
                  break;
               case 7:
                  this.shotTarget[0] = this.farCourtTargets[6][0];
                  this.shotTarget[1] = this.farCourtTargets[6][1];
                  break;
               case 8:
                  this.shotTarget[0] = this.farCourtTargets[7][0];
                  this.shotTarget[1] = this.farCourtTargets[7][1];
                  break;
               case 9:
                  this.shotTarget[0] = this.farCourtTargets[8][0];
                  this.shotTarget[1] = this.farCourtTargets[8][1];
                  break;
               default:
                  break;
               }
            }

            // One 2 px step toward the ball after the swing is queued; the code is then cleared
            // for the next shot.
            if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX < 1) {
               this.playerMarker.translate(2, 0);
            } else if(this.playerMarker.getPosition()[0] + this.hitOffsets[0] + (this.hitOffsets[2] >> 1) - this.ballPhysics.posX > 1) {
               this.playerMarker.translate(-2, 0);
            }

            this.shotCode = -1;
            this.shotRepeat = 0;
         } else if(this.playerMarker.getPosition()[1] - this.ballPhysics.posY < 50 && this.playerMarker.getPosition()[1] - this.ballPhysics.posY > 0) {
            if(this.playerMarker.getHitBox()[0] + (this.playerMarker.getHitBox()[2] >> 1) - this.ballPhysics.posX < 1) {
               this.playerMarker.translate(2, 0);
            } else if(this.playerMarker.getHitBox()[0] + (this.playerMarker.getHitBox()[2] >> 1) - this.ballPhysics.posX > 1) {
               this.playerMarker.translate(-2, 0);
            }
         }
      } else if(!this.isBallNear(this.playerMarker) && !inputLocked) {
         this.playerMarker.stunned = false;
         this.shotCode = -1;
         this.shotRepeat = 0;
         // Movement is allowed while the ball goes to the opponent or is still at y 132 or less.
         // Each move also presets shotCode to that key's digit, so a key still held when the ball
         // arrives counts toward shotRepeat, and pressing it again gives the lob code.
         if(this.ballPhysics.target[1] >= 125 || this.ballPhysics.posY <= 132) {
            if(GameCanvas.isHeld(1)) {
               this.shotCode = 4;
               this.playerMarker.moveWithinBounds(1, this.playerStats.speed);
            } else if(GameCanvas.isHeld(2)) {
               this.shotCode = 6;
               this.playerMarker.moveWithinBounds(2, this.playerStats.speed);
            } else if(GameCanvas.isHeld(8)) {
               this.shotCode = 8;
               this.playerMarker.moveWithinBounds(8, this.playerStats.speed);
            } else if(GameCanvas.isHeld(4)) {
               this.shotCode = 2;
               this.playerMarker.moveWithinBounds(4, this.playerStats.speed);
            } else if(GameCanvas.isHeld(128)) {
               this.shotCode = 1;
               this.playerMarker.moveWithinBounds(5, this.playerStats.speed);
            } else if(GameCanvas.isHeld(256)) {
               this.shotCode = 3;
               this.playerMarker.moveWithinBounds(6, this.playerStats.speed);
            } else if(GameCanvas.isHeld(512)) {
               this.shotCode = 7;
               this.playerMarker.moveWithinBounds(9, this.playerStats.speed);
            } else if(GameCanvas.isHeld(1024)) {
               this.shotCode = 9;
               this.playerMarker.moveWithinBounds(10, this.playerStats.speed);
            }
         }

         this.lobShot = false;
         this.dropShot = false;
         this.blockShot = false;
         this.smashShot = false;
         // Automatic returns while the ball is 1 to 49 px above and coming to the player.
         if(this.playerMarker.getPosition()[1] - this.ballPhysics.posY < 50 && this.ballPhysics.inPlay && this.ballPhysics.target[1] > 125 && this.playerMarker.getPosition()[1] - this.ballPhysics.posY > 0) {
            // automatic block when the player stands in the widened flight corridor
            int[] position = this.playerMarker.getPosition();
            // Two triangles over aiLanding widened by 10 px form the block corridor; standing in
            // it queues a block swing aimed at farCourtTargets[1] and ends the method.
            boolean inCorridor;
            if(this.ballPhysics.posY >= 125 && this.ballPhysics.target[1] >= 125) {
               int[][] triangle = new int[3][2];
               triangle[0][0] = this.aiLanding[0][0] + 10;
               triangle[0][1] = this.aiLanding[0][1];
               triangle[1][0] = this.aiLanding[1][0] + 10;
               triangle[1][1] = this.aiLanding[1][1];
               triangle[2][0] = this.aiLanding[3][0] - 10;
               triangle[2][1] = this.aiLanding[3][1];
               boolean inside = GameUtils.pointInTriangle(triangle, position[0], position[1]);
               triangle[0][0] = this.aiLanding[2][0] - 10;
               triangle[0][1] = this.aiLanding[2][1];
               inCorridor = inside || GameUtils.pointInTriangle(triangle, position[0], position[1]);
            } else {
               inCorridor = false;
            }

            if(inCorridor) {
               this.setBallSide(this.playerMarker);
               if(this.playerMarker.attackLevel == 1) {
                  this.playerMarker.queueAction(13);
                  this.hitOffsets = this.playerMarker.getPartBox(2, 13);
               } else {
                  this.playerMarker.queueAction(18);
                  this.hitOffsets = this.playerMarker.getPartBox(2, 18);
               }

               this.shotTarget[0] = this.farCourtTargets[1][0];
               this.shotTarget[1] = this.farCourtTargets[1][1];
               this.lobShot = false;
               this.dropShot = false;
               this.blockShot = true;
               this.smashShot = false;
               return;
            }

            // A second, 20 px wider corridor plays a side action instead, aimed at
            // farCourtTargets[4].
            int[] currentPosition = this.playerMarker.getPosition();
            boolean inWideCorridor;
            if(this.ballPhysics.posY >= 125 && this.ballPhysics.target[1] >= 125) {
               int[][] triangle = new int[3][2];
               triangle[0][0] = this.aiLanding[0][0] + 20;
               triangle[0][1] = this.aiLanding[0][1];
               triangle[1][0] = this.aiLanding[1][0] + 20;
               triangle[1][1] = this.aiLanding[1][1];
               triangle[2][0] = this.aiLanding[3][0] - 20;
               triangle[2][1] = this.aiLanding[3][1];
               boolean inside = GameUtils.pointInTriangle(triangle, currentPosition[0], currentPosition[1]);
               triangle[0][0] = this.aiLanding[2][0] - 20;
               triangle[0][1] = this.aiLanding[2][1];
               inWideCorridor = inside || GameUtils.pointInTriangle(triangle, currentPosition[0], currentPosition[1]);
            } else {
               inWideCorridor = false;
            }

            if(inWideCorridor) {
               this.setBallSide(this.playerMarker);
               this.playerMarker.startAttack(this.playerMarker.attackLevel);
               this.hitOffsets = this.playerMarker.getPartBox(3, 16);
               this.shotTarget[0] = this.farCourtTargets[4][0];
               this.shotTarget[1] = this.farCourtTargets[4][1];
               this.lobShot = false;
               this.dropShot = false;
               this.blockShot = true;
               this.smashShot = false;
            }
         }
      }

   }

   /**
    * Decides whether the ball counts as near the fighter. A yes is stored in aiNear and returned
    * at once until a hit or the end of the rally clears it. Near means standing in a 30 by 40 px
    * box around the ball's target or, for a ball 30 or lower, moving and aimed at y 125 or more,
    * inside triangles (0, 1, 3) or (0, 2, 3) of aiLanding.
    */
   private boolean isBallNear(Fighter fighter) {
      if(this.aiNear) {
         return true;
      }

      int[] position = fighter.getPosition();
      if(GameUtils.pointInRect(position[0], position[1], this.ballPhysics.target[0] - 15, this.ballPhysics.target[1] - 20, 30, 40)) {
         this.aiNear = true;
         return true;
      } else if(this.ballPhysics.height > 30) {
         return false;
      } else {
         this.aiNear = false;
         if(this.ballPhysics.posY >= 125 && this.ballPhysics.target[1] >= 125) {
            int[][] triangle = new int[3][2];
            triangle[0][0] = this.aiLanding[0][0];
            triangle[0][1] = this.aiLanding[0][1];
            triangle[1][0] = this.aiLanding[1][0];
            triangle[1][1] = this.aiLanding[1][1];
            triangle[2][0] = this.aiLanding[3][0];
            triangle[2][1] = this.aiLanding[3][1];
            boolean inside = GameUtils.pointInTriangle(triangle, position[0], position[1]);
            triangle[1][0] = this.aiLanding[2][0];
            triangle[1][1] = this.aiLanding[2][1];
            boolean near = inside || GameUtils.pointInTriangle(triangle, position[0], position[1]);
            this.aiNear = near;
            return near;
         } else {
            return false;
         }
      }
   }

   /**
    * Sets up the next serve: opponent serve delay of 10 to 19 frames, serving bounds and positions
    * by pointNumber's parity, with the opponent's x moved 17 px (158 or 141, 83 or 100) by who
    * serves; then clears serve, message and highlight flags.
    */
   private void resetRally() {
      this.serveTimer = (byte)(Math.abs(this.random.nextInt() % 10) + 10);
      if(this.match.pointNumber % 2 == 0) {
         this.opponentMarker.setBounds(158, 124, 72, 70);
         if(!this.match.serveFirst) {
            this.opponentMarker.setPosition(141, 72);
         } else {
            this.opponentMarker.setPosition(158, 72);
         }

         this.playerMarker.setBounds(115, 60, 206, 206);
         this.playerMarker.setPosition(87, 206);
      } else {
         this.opponentMarker.setBounds(117, 83, 72, 70);
         if(!this.match.serveFirst) {
            this.opponentMarker.setPosition(100, 72);
         } else {
            this.opponentMarker.setPosition(83, 72);
         }

         this.playerMarker.setBounds(180, 125, 206, 206);
         this.playerMarker.setPosition(152, 206);
      }

      // Fighter.facingLeft is static, so it is one setting for both markers.
      inputLocked = false;
      Fighter.facingLeft = true;
      this.serveShot = false;
      showMessage = false;
      GameCanvas.clearKeys();
      this.hasAchievement = false;
      this.gameBreaker = false;
      this.shakeStep = -1;
      System.gc();
   }

   /**
    * Rally bounds for both markers, set right after a serve leaves.
    */
   private void placeMarkers() {
      this.opponentMarker.setBounds(courtWidth - 20, 20, 125, 66);
      this.playerMarker.setBounds(courtWidth - 20, 20, 235, 132);
   }

   /**
    * Picks the opponent's run animation, 11 when targetXY lies left of it and 8 otherwise, and
    * shifts targetXY's x by that animation's part box offset [0].
    */
   private void prepareOpponentRun() {
      GameUtils.randomMod(50);
      this.aiHitB = false;
      this.aiHitC = false;
      this.aiHitA = false;
      this.aiHitD = false;
      if(this.targetXY[0] < this.opponentMarker.getPosition()[0]) {
         this.aiAnim = 11;
      } else {
         this.aiAnim = 8;
      }

      this.hitOffsets = this.opponentMarker.getPartBox(6, this.aiAnim);
      if(this.hitOffsets[0] > 0) {
         this.targetXY[0] -= this.hitOffsets[0];
         return;
      }

      this.targetXY[0] -= this.hitOffsets[0];
   }

   /**
    * Chooses the opponent's return target. skill is -3, 1 or 5 by difficulty, so the threshold 30
    * - skill * 5 is 45, 25 or 5. A chance drawn by GameUtils.randomMod(50) at or above it aims at
    * a random other entry; below it, entries 0 to 2 map to index + 3 and the rest stay, aiming at
    * the player's own area.
    */
   private int[] pickTarget() {
      int[] target = this.playerMarker.getPosition();
      boolean found = false;
      int chance = GameUtils.randomMod(50);
      byte skill = 1;
      if(this.difficultyId == 0) {
         skill = -3;
      } else if(this.difficultyId == 1) {
         skill = this.difficultyId;
      } else if(this.difficultyId == 2) {
         skill = 5;
      }

      // Scanning from the last entry, the first one whose box of Ball.maxSpeed on each side holds
      // the player decides, so higher indices win where boxes overlap.
      for(int index = this.nearCourtTargets.length - 1; index > -1; --index) {
         if(GameUtils.pointInRect(target[0], target[1], this.nearCourtTargets[index][0] - Ball.maxSpeed, this.nearCourtTargets[index][1] - Ball.maxSpeed, Ball.maxSpeed << 1, Ball.maxSpeed << 1)) {
            if(chance >= 30 - skill * 5) {
               int other = Math.abs(this.random.nextInt() % this.nearCourtTargets.length);

               // Rerolls until the pick is neither the matched entry nor the one 3 below it.
               while(other == index || other == index - 3) {
                  other = Math.abs(this.random.nextInt() % this.nearCourtTargets.length);
               }

               target = this.nearCourtTargets[other];
            } else if(index < 3) {
               target = this.nearCourtTargets[index + 3];
            } else {
               target = this.nearCourtTargets[index];
            }

            found = true;
            break;
         }
      }

      if(!found) {
         // Assumes nearCourtTargets holds at least 9 entries.
         target = this.nearCourtTargets[GameUtils.randomMod(6) + 3];
      }

      return target;
   }

   /**
    * Recovery point after the opponent commits to a swing: the fixed spot (117, 70) when the
    * chance reaches 40 - aiSkill * 10, otherwise the opponent's current position.
    */
   private int[] pickServeTarget() {
      int chance = GameUtils.randomMod(50);
      int[] position = this.opponentMarker.getPosition();
      if(chance >= 40 - this.aiSkill * 10) {
         position[0] = 117;
         position[1] = 70;
      }

      return position;
   }

   /**
    * Sets attackLevel to 1 or 2 by which side of the ball's flight the fighter stands. The two
    * ballPositions points plus corner (x of [1], y of [0]) form a right triangle; inside it, the
    * order of the two x values picks the level. Right of both points gives 1; otherwise the
    * mirrored triangle with corner (x of [0], y of [1]) is tried, then left of both gives 2.
    * Matching none leaves 0.
    */
   private void setBallSide(Fighter fighter) {
      fighter.attackLevel = 0;
      int[][] triangle = new int[3][2];
      triangle[0][0] = this.ballPositions[0][0];
      triangle[0][1] = this.ballPositions[0][1];
      triangle[1][0] = this.ballPositions[1][0];
      triangle[1][1] = this.ballPositions[1][1];
      triangle[2][0] = this.ballPositions[1][0];
      triangle[2][1] = this.ballPositions[0][1];
      if(GameUtils.pointInTriangle(triangle, fighter.getPosition()[0], fighter.getPosition()[1])) {
         if(triangle[0][0] < triangle[1][0]) {
            fighter.attackLevel = 1;
         } else {
            fighter.attackLevel = 2;
         }

      } else if(fighter.getPosition()[0] > triangle[0][0] && fighter.getPosition()[0] > triangle[1][0]) {
         fighter.attackLevel = 1;
      } else {
         if(fighter.attackLevel == 0) {
            triangle[2][0] = this.ballPositions[0][0];
            triangle[2][1] = this.ballPositions[1][1];
            if(GameUtils.pointInTriangle(triangle, fighter.getPosition()[0], fighter.getPosition()[1])) {
               if(triangle[0][0] < triangle[1][0]) {
                  fighter.attackLevel = 2;
               } else {
                  fighter.attackLevel = 1;
               }

               return;
            }

            if(fighter.getPosition()[0] < triangle[0][0] && fighter.getPosition()[0] < triangle[1][0]) {
               fighter.attackLevel = 2;
               return;
            }

            if(fighter.attackLevel == 0) {
               System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
            }
         }

      }
   }

   /**
    * Draws the frame. Court, stadium, net, markers and ball are drawn in court coordinates under
    * the camera translation; HUD panels, banners and menus are drawn in screen coordinates after
    * translating back.
    */
   public final void paint(Graphics graphics) {
      if(!GameCanvas.splashDone) {
         return;
      }

      GameUtils.clearScreen(graphics);
      if(!this.gameReady) {
         graphics.setColor(255, 255, 255);
         // During loading only the progress bar for loadStep is drawn.
         GameUtils.drawLoadingBar(graphics, this.loadStep, this.loadingImage, this.transparentBg);
         return;
      }

      graphics.translate(-camX, -camY);
      graphics.drawImage(this.courtImage, 0, 57, 0);
      // The court image fills the left side and the same image mirrored (transform 2,
      // Sprite.TRANS_MIRROR) fills the right side from x equal to its width, both 57 px down.
      graphics.drawRegion(this.courtImage, 0, 0, this.courtImage.getWidth(), this.courtImage.getHeight(), 2, this.courtImage.getWidth(), 57, 20);
      this.stadiumSprite.draw(graphics, 0, 0, 0);
      if(this.state != 7 && this.state != 6) {
         this.netSprite.draw(graphics, 0, 0, 0);
      } else {
         this.netSprite.drawCurrent(graphics, 0, 0, 0);
      }

      this.netSprite.draw(graphics, 3, 0, 0);
      // While the match is undecided the opponent is drawn, or its point animation in state 6; the
      // player is drawn later, in front of the ball.
      if(sideFlag == 0) {
         if(this.state == 6) {
            this.pointSprite.drawCurrent(graphics, this.celebrateFrame2, this.opponentMarker.getPosition()[0], this.opponentMarker.getPosition()[1]);
         } else {
            this.opponentMarker.paint(graphics);
         }
      }

      // the net is drawn before or after the ball depending on its depth
      if(this.ballPhysics.posY > 129 && !aceHit) {
         this.paintCourtOverlay(graphics);
      }

      switch(this.state) {
      case 1:
         if(this.match.serveFirst && !this.serveShot) {
            // Serve gauge beside the player: frame 6, frame 34 as well on a bonus serve, then the
            // animated gauge.
            this.hudSprite.draw(graphics, 6, this.playerMarker.getPosition()[0] + this.markerOffset, this.playerMarker.getPosition()[1]);
            if(this.bonusServe) {
               this.hudSprite.draw(graphics, 34, this.playerMarker.getPosition()[0] + this.markerOffset, this.playerMarker.getPosition()[1]);
            }

            this.hudSprite.drawCurrent(graphics, 0, this.playerMarker.getPosition()[0] + this.markerOffset, this.playerMarker.getPosition()[1]);
         }

         // During an ace the whole 176 by 220 screen is tinted, drawn in screen coordinates by
         // undoing the camera translation for one call.
         if(aceHit) {
            graphics.translate(camX, camY);
            int[] screen = new int[]{0, 0, 176, 220};
            GameUtils.fillTiled(graphics, screen, this.transparentBg);
            graphics.translate(-camX, -camY);
         }
         break;
      case 2:
         this.ballPhysics.draw(graphics);
         break;
      case 3:
         this.ballPhysics.draw(graphics);
         break;
      case 4:
         this.ballPhysics.draw(graphics);
         break;
      case 8:
         this.ballPhysics.draw(graphics);
         break;
      // Match end: winSprite frames 0 to 3 over the opponent and 4 to 7 over the player, one pair
      // per outcome and champion flag; updateMatchEnd advances the same pairs.
      case 10:
         if(sideFlag == 1) {
            if(this.isChampion) {
               this.winSprite.drawCurrent(graphics, 1, this.opponentMarker.getPosition()[0], this.opponentMarker.getPosition()[1]);
               this.winSprite.drawCurrent(graphics, 5, this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1]);
            } else {
               this.winSprite.drawCurrent(graphics, 0, this.opponentMarker.getPosition()[0], this.opponentMarker.getPosition()[1]);
               this.winSprite.drawCurrent(graphics, 4, this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1]);
            }
         } else if(this.isChampion) {
            this.winSprite.drawCurrent(graphics, 3, this.opponentMarker.getPosition()[0], this.opponentMarker.getPosition()[1]);
            this.winSprite.drawCurrent(graphics, 6, this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1]);
         } else {
            this.winSprite.drawCurrent(graphics, 2, this.opponentMarker.getPosition()[0], this.opponentMarker.getPosition()[1]);
            this.winSprite.drawCurrent(graphics, 7, this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1]);
         }
         break;
      case 11:
         this.ballPhysics.draw(graphics);
         break;
      case 12:
         this.ballPhysics.draw(graphics);
         break;
      case 14:
         graphics.translate(camX, camY);
         this.hudSprite.draw(graphics, 37, 88, this.overlayY);
         smallFont.setFrame(1);
         // Banner text is wrapped to the frame's width and centred in it, with overlayY sliding
         // the whole banner.
         smallFont.drawWrapped(graphics, this.statusText, 88 + this.overlayRect[0] + (this.overlayRect[2] >> 1), this.overlayY + this.overlayRect[1] + (this.overlayRect[3] >> 1), 3, this.overlayRect[2]);
         graphics.translate(-camX, -camY);
         this.ballPhysics.draw(graphics);
         break;
      default:
         break;
      }

      if(this.ballPhysics.posY <= 129 && !aceHit) {
         this.paintCourtOverlay(graphics);
      }

      if(sideFlag == 0) {
         if(this.state == 6) {
            this.pointSprite.drawCurrent(graphics, this.celebrateFrame, this.playerMarker.getPosition()[0], this.playerMarker.getPosition()[1]);
         } else {
            this.playerMarker.paint(graphics);
         }
      }

      // speedTimer runs -9 to 27. On an even point the panel's x starts at 0: negative timers
      // place it a tenth of its width per step to the left, reaching 0 at timer 0; it holds until
      // 17 and slides left again from 18. Odd points mirror this from x 176. A 100 px panel sits
      // at -90 at timer -9.
      if(this.showSpeed && this.match.serveFirst) {
         // the speed panel slides in from the serving side and out again
         byte timer = this.speedTimer;
         int startX = 0;
         graphics.translate(camX, camY);
         int slide = timer;
         if(this.match.pointNumber % 2 != 0) {
            startX = 176;
         }

         int panelX;
         if(timer > -1) {
            if(timer < 18) {
               slide = 0;
            } else {
               slide -= 18;
            }

            if(this.match.pointNumber % 2 != 0) {
               panelX = startX + this.hudSprite.getWidth(18) / 10 * slide;
            } else {
               panelX = startX - this.hudSprite.getWidth(18) / 10 * slide;
            }
         } else if(this.match.pointNumber % 2 != 0) {
            panelX = startX - this.hudSprite.getWidth(18) / 10 * timer;
         } else {
            panelX = startX + this.hudSprite.getWidth(18) / 10 * timer;
         }

         if(this.match.pointNumber % 2 != 0) {
            int[] anchor = this.hudSprite.getAnchor(39);
            this.hudSprite.draw(graphics, 39, panelX, 191);
            int textX = panelX + anchor[0] + (anchor[2] >> 1);
            smallFont.setFrame(0);
            smallFont.drawString(graphics, "SPEED", textX, 191 - this.hudSprite.getFrameHeight(3) - 3 - anchor[3], 3);
            smallFont.setFrame(1);
            smallFont.drawString(graphics, this.speedText + " mph", textX, 191 + anchor[1] + (anchor[3] >> 1), 3);
         } else {
            int[] anchor = this.hudSprite.getAnchor(18);
            this.hudSprite.draw(graphics, 18, panelX, 191);
            int textX = panelX + anchor[0] + (anchor[2] >> 1);
            smallFont.setFrame(0);
            smallFont.drawString(graphics, "SPEED", textX, 191 - this.hudSprite.getFrameHeight(3) - 3 - anchor[3], 3);
            smallFont.setFrame(1);
            smallFont.drawString(graphics, this.speedText + " mph", textX, 191 + anchor[1] + (anchor[3] >> 1), 3);
         }

         graphics.translate(-camX, -camY);
      }

      // From here the graphics are in screen coordinates; states 6 and 15 switch back to court
      // coordinates only to draw the ball.
      graphics.translate(camX, camY);
      switch(this.state) {
      case 6:
         graphics.translate(-camX, -camY);
         this.ballPhysics.draw(graphics);
         // This call is made in court coordinates, so the scoreboard is placed at camX + 88 and
         // camY + 220 to land at the bottom centre of the screen.
         this.match.draw(graphics, camX + 88, camY + 220, smallFont, this.stateTimer, this.hudSprite, this.ballPhysics);
         graphics.translate(camX, camY);
         break;
      case 9:
         this.paintMenu(graphics);
         break;
      // Statistics table: labels in the middle column at x 88, the player's values at x 22 and the
      // opponent's at x 154, one row every menuRowH pixels from menuY.
      case 13:
         this.match.draw(graphics, 88, 0, smallFont, this.hudSprite, this.ballPhysics);
         int rowY = this.menuY;
         GameUtils.fillTiled(graphics, this.selectSprite.getAnchor(8), this.transparentBg);
         GameUtils.fillTiled(graphics, this.statsPanelRect, this.transparentBg);
         this.selectSprite.draw(graphics, 8, 0, 0);
         smallFont.setFrame(1);
         smallFont.drawString(graphics, this.statHeaders[0], 88, rowY, 3);
         smallFont.drawString(graphics, this.statHeaders[1], 22, rowY, 3);
         smallFont.drawString(graphics, this.statHeaders[2], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[0], 88, rowY, 3);
         smallFont.drawString(graphics, "" + this.winsByPlayer[0], 22, rowY, 3);
         smallFont.drawString(graphics, "" + this.winsByPlayer[1], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[1], 88, rowY, 3);
         smallFont.drawString(graphics, "" + this.aceCounts[0], 22, rowY, 3);
         smallFont.drawString(graphics, "" + this.aceCounts[1], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[2], 88, rowY, 3);
         // Average serve speed uses only the whole units of the sum, 0 when no serve was recorded,
         // e.g. 250 over 3 serves shows 83.
         smallFont.drawString(graphics, "" + (this.rallyLength[0] == 0?0:this.serveSpeedSum[0][0] / this.rallyLength[0]), 22, rowY, 3);
         smallFont.drawString(graphics, "" + (this.rallyLength[1] == 0?0:this.serveSpeedSum[1][0] / this.rallyLength[1]), 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[3], 88, rowY, 3);
         smallFont.drawString(graphics, "" + this.maxSpeed[0][0], 22, rowY, 3);
         smallFont.drawString(graphics, "" + this.maxSpeed[1][0], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[4], 88, rowY, 3);
         smallFont.drawString(graphics, "" + this.minSpeed[0][0], 22, rowY, 3);
         smallFont.drawString(graphics, "" + this.minSpeed[1][0], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[5], 88, rowY, 3);
         smallFont.drawString(graphics, "" + this.faultCounts[0], 22, rowY, 3);
         smallFont.drawString(graphics, "" + this.faultCounts[1], 154, rowY, 3);
         rowY += this.menuRowH;
         smallFont.setFrame(0);
         smallFont.drawString(graphics, this.statLabels[6], 88, rowY, 3);
         // The last row adds net and out errors.
         smallFont.drawString(graphics, "" + (this.netCounts[0] + this.outCounts[0]), 22, rowY, 3);
         smallFont.drawString(graphics, "" + (this.netCounts[1] + this.outCounts[1]), 154, rowY, 3);
         this.paintHint(graphics);
         break;
      // Highlight banner: HUD frame 38 with its rectangle grown 5 px on each side for the tinted
      // backing; the text is hidden whenever stateTimer is a multiple of 3, so it blinks.
      case 15:
         int[] banner = this.hudSprite.getAnchor(38);
         banner[0] += 88;
         banner[1] += 110;
         banner[0] -= 5;
         banner[1] -= 5;
         banner[2] += 10;
         banner[3] += 10;
         GameUtils.fillTiled(graphics, banner, this.transparentBg);
         this.hudSprite.draw(graphics, 38, 88, 110);
         if(this.stateTimer % 3 != 0) {
            largeFont.setFrame(0);
            largeFont.drawString(graphics, this.statusText, 88, 110, 3);
         }

         graphics.translate(-camX, -camY);
         this.ballPhysics.draw(graphics);
         graphics.translate(camX, camY);
         break;
      default:
         break;
      }

      // Message bar: state 12 uses the point frame chosen in state 6, state 10 frame 19 with a
      // taller bar, everything else frame 32; the tinted bar and frame box sit under the
      // large-font text at the screen centre (88, 110).
      if(showMessage) {
         if(this.state == 12) {
            int[] anchor = this.hudSprite.getAnchor(this.pointTextFrame);
            int frameHeight = this.hudSprite.getHeight(this.pointTextFrame);
            anchor[0] += 88;
            anchor[1] += 110;
            this.paintBar(graphics, frameHeight + 10);
            GameUtils.fillTiled(graphics, anchor, this.transparentBg);
            this.hudSprite.draw(graphics, this.pointTextFrame, 88, 110);
            largeFont.setFrame(0);
            largeFont.drawString(graphics, this.statusText, 88, 110, 3);
         } else {
            String message = this.statusText;
            int[] anchor;
            if(this.state == 10) {
               anchor = this.hudSprite.getAnchor(19);
            } else {
               anchor = this.hudSprite.getAnchor(32);
            }

            anchor[0] += 88;
            anchor[1] += 110;
            if(this.state == 10) {
               this.paintBar(graphics, anchor[3] + 30);
            } else {
               this.paintBar(graphics, anchor[3]);
            }

            GameUtils.fillTiled(graphics, anchor, this.transparentBg);
            if(this.state == 10) {
               this.hudSprite.draw(graphics, 19, 88, 110);
            } else {
               this.hudSprite.draw(graphics, 32, 88, 110);
            }

            largeFont.setFrame(0);
            largeFont.drawString(graphics, message, 88, 110, 3);
         }
      }

      // Hint panel while introDone is false: a heading four small-font line heights above the
      // centre, the hint text wrapped to 176 px at the centre, and the blinking prompt below.
      if(!introDone) {
         int[] hintRect = new int[]{0, 110 - (smallFont.getHeight() << 2) - smallFont.getHeight(), 176, smallFont.getHeight() << 1};
         this.paintBar(graphics, (smallFont.getHeight() << 3) + smallFont.getHeight());
         GameCanvas.font.setFrame(1);
         GameCanvas.font.drawString(graphics, "Hint", 88, hintRect[1] + (hintRect[3] >> 1), 3);
         smallFont.setFrame(0);
         smallFont.drawWrapped(graphics, this.hintText, 88, 110, 3, 176);
         this.paintHint(graphics);
      }

      // Soft keys are drawn in every state except 9 and 13.
      switch(this.state) {
      case 9:
      case 13:
         break;
      default:
         GameCanvas.drawSoftKeys(graphics, "", "IGM");
         break;
      }

      GameCanvas.splashDone = false;
   }

   private void paintCourtOverlay(Graphics graphics) {
      this.netSprite.draw(graphics, 3, 0, 0);
   }

   /**
    * Tints a full-width strip centred on the 220 px screen height, with 10 px above and below the
    * given height; e.g. height 30 gives a 50 px strip from y 85.
    */
   private void paintBar(Graphics graphics, int height) {
      int[] bar = this.hudSprite.getAnchor(19);
      bar[0] = 0;
      bar[1] = 220 - height - 20 >> 1;
      bar[2] = 176;
      bar[3] = height + 20;
      GameUtils.fillTiled(graphics, bar, this.transparentBg);
   }

   /**
    * Draws fixedText in a tinted box at the bottom of the screen, as wide as the text with a space
    * each side and two font heights tall.
    */
   private void paintHint(Graphics graphics) {
      // blinking prompt at the bottom of the screen
      if(this.animTick % 12 >= 6) {
         return;
      }

      // Hidden on ticks 6 to 10 of animTick's 0 to 10 cycle, so the prompt is shown 6 frames in
      // 11.
      int textWidth = smallFont.measureWidth(" " + this.fixedText + " ");
      int[] rect = new int[]{176 - textWidth >> 1, 220 - (smallFont.getHeight() << 1), textWidth, smallFont.getHeight() + smallFont.getHeight()};
      GameUtils.fillTiled(graphics, rect, this.transparentBg);
      smallFont.setFrame(0);
      smallFont.drawString(graphics, this.fixedText, 88, rect[1] + (rect[3] >> 1), 3);
   }

   /**
    * Decides who lost the point by the same rule as state 6 and picks the point animations:
    * celebrateFrame plays at the player's position and celebrateFrame2 at the opponent's,
    * celebrateFrame being 6 or 7 after a loss and 4 or 5 after a win. Both are reset so they start
    * from their first frame.
    */
   private void choosePointAnimations() {
      if(!this.ballPhysics.hitNet && !this.ballPhysics.outOfBounds) {
         if(this.ballPhysics.target[1] < 125) {
            this.playerLostPoint = false;
         } else {
            this.playerLostPoint = true;
         }
      } else if(this.ballPhysics.target[1] >= 125) {
         this.playerLostPoint = false;
      } else {
         this.playerLostPoint = true;
      }

      if(this.playerLostPoint) {
         if(Math.abs(this.random.nextInt() % 3) > 1) {
            this.celebrateFrame = 7;
         } else {
            this.celebrateFrame = 6;
         }

         if(Math.abs(this.random.nextInt() % 3) > 2) {
            this.celebrateFrame2 = 3;
         } else {
            this.celebrateFrame2 = 2;
         }
      } else {
         if(Math.abs(this.random.nextInt() % 3) > 1) {
            this.celebrateFrame = 5;
         } else {
            this.celebrateFrame = 4;
         }

         if(Math.abs(this.random.nextInt() % 3) > 2) {
            this.celebrateFrame2 = 1;
         } else {
            this.celebrateFrame2 = 0;
         }
      }

      this.pointSprite.resetFrame(this.celebrateFrame);
      this.pointSprite.resetFrame(this.celebrateFrame2);
   }

   /**
    * Intro tour stepped by stateTimer at 3 px a frame: 0 moves up to the top (7 frames from camY
    * 21), 1 right to the far edge, 2 down, 3 left to the centre x, 4 up to the centre y. Values 5
    * to 8 pause a frame each, and 9 starts play with hint string 83 plus GameUtils.randomMod(7).
    * Key 16 skips straight there.
    */
   private void updateIntro() {
      // camera tour around the stadium before the first point
      if(this.stateTimer == 0) {
         camY -= 3;
         if(camY <= 0) {
            camY = 0;
            ++this.stateTimer;
         }
      } else if(this.stateTimer == 1) {
         camX += 3;
         if(camX >= courtWidth - 176) {
            camX = courtWidth - 176;
            ++this.stateTimer;
         }
      } else if(this.stateTimer == 2) {
         camY += 3;
         if(camY >= courtHeight - 220) {
            camY = courtHeight - 220;
            ++this.stateTimer;
         }
      } else if(this.stateTimer == 3) {
         camX -= 3;
         if(camX <= courtWidth - 176 >> 1) {
            camX = courtWidth - 176 >> 1;
            ++this.stateTimer;
         }
      } else if(this.stateTimer == 4) {
         camY -= 3;
         if(camY <= courtHeight - 220 >> 1) {
            camY = courtHeight - 220 >> 1;
            ++this.stateTimer;
         }
      } else if(this.stateTimer == 9) {
         introDone = false;
         this.hintText = GameUtils.loadStringEntry(GameUtils.randomMod(7) + 83);
         GameCanvas.soundManager.stopMusic();
         this.state = 0;
      } else {
         ++this.stateTimer;
      }

      if(GameCanvas.isPressed(16)) {
         camX = courtWidth - 176 >> 1;
         camY = courtHeight - 220 >> 1;
         this.stateTimer = -9;
         this.hintText = GameUtils.loadStringEntry(GameUtils.randomMod(7) + 83);
         introDone = false;
         GameCanvas.soundManager.stopMusic();
         this.state = 0;
      } else if(GameCanvas.isPressed(64)) {
         this.previousState = this.state;
         this.state = 9;
      }
   }

   /**
    * Drops the pause menu's sprite and strings and resets the key-repeat state, so the next pause
    * rebuilds the menu from scratch.
    */
   private void clearState() {
      this.menuSprite = null;
      this.menuReady = false;
      this.playLabel = null;
      this.soundText = null;
      this.soundOnText = null;
      this.soundOffText = null;
      this.vibrationText = null;
      this.vibrationOnText = null;
      this.vibrationOffText = null;
      this.quitLabel = null;
      this.backLabel = null;
      this.menuItems = null;
      this.softKeyLeft = null;
      this.softKeyRight = null;
      this.menuTitle = null;
      this.menuRect = null;
      GameCanvas.keyRepeatFlags = null;
      GameCanvas.keyRepeatCount = 0;
   }

   /**
    * Pause menu logic. On first entry it loads the menu sprite and labels and sizes the visible
    * list; each frame it moves the selection, scrolls the visible window and acts on the chosen
    * item. Play and the two toggles act at once; quit and back first open a confirmation page
    * (menuPhase 1) where key 32 confirms and key 64 cancels.
    */
   private boolean updateMenu() {
      if(!this.menuReady) {
         this.menuPhase = 0;
         GameCanvas.soundManager.stopMusic();
         this.menuSprite = new Sprite("/menu.png", "/menu.bin");
         this.menuSprite.load();
         this.playLabel = GameUtils.loadStringEntry(44);
         this.soundOnText = GameUtils.loadStringEntry(33);
         this.soundOffText = GameUtils.loadStringEntry(34);
         this.vibrationOnText = GameUtils.loadStringEntry(35);
         this.vibrationOffText = GameUtils.loadStringEntry(36);
         if(GameCanvas.soundEnabled) {
            this.soundText = this.soundOnText;
         } else {
            this.soundText = this.soundOffText;
         }

         if(GameCanvas.vibrationEnabled) {
            this.vibrationText = this.vibrationOnText;
         } else {
            this.vibrationText = this.vibrationOffText;
         }

         this.quitLabel = GameUtils.loadStringEntry(45);
         this.backLabel = GameUtils.loadStringEntry(18);
         this.softKeyLeft = GameUtils.loadStringEntry(2);
         this.softKeyRight = GameUtils.loadStringEntry(3);
         this.menuTitle = GameUtils.loadStringEntry(46);
         this.menuItems = new String[]{this.playLabel, this.soundText, this.vibrationText, this.quitLabel};
         // menuVisible holds at most 4 rows; with the four items here it shows them all.
         if(4 > this.menuItems.length) {
            this.menuVisible = new String[this.menuItems.length];
         } else {
            this.menuVisible = new String[4];
         }

         this.menuReady = true;
         this.menuRect = new int[4];
         this.menuRect[0] = 88;
         this.menuRect[1] = this.menuSprite.getMinY(14) + (this.menuSprite.getHeight(14) >> 1);
         this.menuRect[2] = this.menuSprite.getWidth(14);
         this.menuRect[3] = this.menuSprite.getHeight(14);
         GameCanvas.keyRepeatFlags = new byte[2];
         GameCanvas.keyRepeatFlags[0] = -1;
         GameCanvas.keyRepeatFlags[1] = -1;
         GameCanvas.itemHeight = this.menuSprite.getHeight(2);
         GameCanvas.itemSpacing = GameCanvas.itemHeight + 2;
      }

      // Key 8 moves the selection down and key 4 up, clamped to the list, unless key 1 or 2 is
      // pressed the same frame; the repeat flags record the direction just used for paintMenu.
      if(!GameCanvas.isPressed(1) && !GameCanvas.isPressed(2)) {
         if(GameCanvas.isPressed(8)) {
            GameCanvas.keyRepeatFlags[1] = 0;
            ++this.menuIndex;
            if(this.menuIndex > this.menuItems.length - 1) {
               this.menuIndex = (byte)(this.menuItems.length - 1);
            }
         } else if(GameCanvas.isPressed(4)) {
            GameCanvas.keyRepeatFlags[0] = 0;
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = 0;
            }
         }
      }

      // With the selection past the visible rows, the window ends at it, e.g. with 6 items, 4 rows
      // and menuIndex 5 it shows items 2 to 5 with the highlight on the last row; otherwise the
      // first rows are shown and menuIndex is highlighted.
      if(this.menuIndex >= this.menuVisible.length) {
         for(int row = 0; row < this.menuVisible.length; ++row) {
            int itemIndex = this.menuIndex - (this.menuVisible.length - 1) + row;
            System.out.println("iIndex:" + itemIndex);
            this.menuVisible[row] = this.menuItems[itemIndex];
         }

         this.visibleIndex = this.menuVisible.length - 1;
      } else {
         for(int row = 0; row < this.menuVisible.length; ++row) {
            this.menuVisible[row] = this.menuItems[row];
         }

         this.visibleIndex = this.menuIndex;
      }

      if(GameCanvas.isPressed(64)) {
         if(this.menuPhase == 1) {
            this.menuPhase = 0;
         }
      } else if(GameCanvas.isPressed(32) && this.menuPhase == 1) {
         this.menuPhase = 0;
         // Items are compared by reference, which works because menuItems and menuVisible hold the
         // same String objects kept in the label fields.
         if(this.menuVisible[this.visibleIndex] == this.quitLabel) {
            // Quitting releases the match's large objects, resets the canvas load stage and stops
            // all sound before returning false.
            this.clearState();
            this.courtImage = null;
            this.ballPhysics = null;
            this.playerMarker = null;
            this.opponentMarker = null;
            this.playerStats = null;
            this.opponentStats = null;
            GameCanvas.loadStage = -1;
            GameCanvas.splashDone = true;
            this.stadiumSprite = null;
            this.netSprite = null;
            this.winSprite = null;
            this.pointSprite = null;
            this.selectSprite = null;
            GameCanvas.soundManager.stopAll();
            GameCanvas.splashDone = true;
            return false;
         }

         if(this.menuVisible[this.visibleIndex] == this.backLabel) {
            this.clearState();
         }
      }

      if(GameCanvas.isPressed(16) || GameCanvas.isPressed(32)) {
         // Resuming restores the saved state; the timed message states (out, net, point, deuce,
         // fault) get their message bar back, since pausing cleared it.
         if(this.menuVisible[this.visibleIndex] == this.playLabel) {
            this.state = this.previousState;
            if(this.previousState == 3 || this.previousState == 4 || this.previousState == 8 || this.previousState == 11 || this.previousState == 6) {
               showMessage = true;
            }

            this.clearState();
         } else if(this.menuVisible[this.visibleIndex] == this.soundText) {
            if(!GameCanvas.soundEnabled) {
               GameCanvas.soundEnabled = true;
               this.soundText = this.soundOnText;
               GameCanvas.soundManager.play(1, 1);
            } else {
               GameCanvas.soundEnabled = false;
               this.soundText = this.soundOffText;
               GameCanvas.soundManager.stopMusic();
            }

            // The toggled label replaces the item at menuIndex so the list shows the new setting.
            this.menuItems[this.menuIndex] = this.soundText;
         } else if(this.menuVisible[this.visibleIndex] == this.vibrationText) {
            if(!GameCanvas.vibrationEnabled) {
               GameCanvas.vibrationEnabled = true;
               this.vibrationText = this.vibrationOnText;
               GameCanvas.vibrate(100);
            } else {
               GameCanvas.vibrationEnabled = false;
               this.vibrationText = this.vibrationOffText;
            }

            this.menuItems[this.menuIndex] = this.vibrationText;
         } else if((this.menuVisible[this.visibleIndex] == this.quitLabel || this.menuVisible[this.visibleIndex] == this.backLabel) && this.menuPhase == 0) {
            ++this.menuPhase;
         }
      }

      // Once the repeat count reaches 4, any direction flag at 0 goes back to -1 and the count
      // restarts.
      if(GameCanvas.keyRepeatCount >= 4) {
         if(GameCanvas.keyRepeatFlags[0] == 0) {
            GameCanvas.keyRepeatFlags[0] = -1;
            GameCanvas.keyRepeatCount = 0;
         }

         if(GameCanvas.keyRepeatFlags[1] == 0) {
            GameCanvas.keyRepeatCount = 0;
            GameCanvas.keyRepeatFlags[1] = -1;
         }
      }

      return true;
   }

   /**
    * Draws the menu over a column of stripe images down the 220 px screen: the item list and its
    * two direction markers, each hidden while its repeat flag ticks, or on the confirmation page
    * the title text and soft keys.
    */
   private void paintMenu(Graphics graphics) {
      if(!this.menuReady) {
         return;
      }

      GameCanvas.font.setFrame(0);

      for(int stripe = 0; stripe < 220 / GameCanvas.stripeHeight; ++stripe) {
         graphics.drawImage(GameCanvas.stripeImage, 88, stripe * GameCanvas.stripeHeight, 17);
      }

      if(this.menuPhase == 0) {
         GameCanvas.drawMenuItems(graphics, this.menuVisible, this.visibleIndex, this.menuSprite, 83);
         if(!GameCanvas.tickRepeat(GameCanvas.keyRepeatFlags[0])) {
            this.menuSprite.draw(graphics, 17, 0, 0);
         }

         if(!GameCanvas.tickRepeat(GameCanvas.keyRepeatFlags[1])) {
            this.menuSprite.draw(graphics, 18, 0, 0);
         }
      } else if(this.menuPhase == 1) {
         this.menuSprite.draw(graphics, 14, 0, 0);
         GameCanvas.font.setFrame(1);
         GameCanvas.font.drawWrapped(graphics, this.menuTitle, this.menuRect[0], this.menuRect[1], 3, this.menuRect[2]);
         GameCanvas.drawSoftKeys(graphics, this.softKeyLeft, this.softKeyRight);
      }
   }

   /**
    * Match end animation: both win animations advance on every third frame, and after 55 frames
    * (stateTimer -36 to 19) the statistics screen (13) follows.
    */
   private void updateMatchEnd() {
      showMessage = true;
      ++this.stateTimer;
      if(this.stateTimer > 18) {
         this.stateTimer = -18;
         showMessage = false;
         this.state = 13;
      } else if(this.stateTimer % 3 == 0) {
         if(sideFlag == 1) {
            if(this.isChampion) {
               this.winSprite.advanceFrame(1);
               this.winSprite.advanceFrame(5);
            } else {
               this.winSprite.advanceFrame(0);
               this.winSprite.advanceFrame(4);
            }
         } else if(this.isChampion) {
            this.winSprite.advanceFrame(3);
            this.winSprite.advanceFrame(6);
         } else {
            this.winSprite.advanceFrame(2);
            this.winSprite.advanceFrame(7);
         }
      }

      if(GameCanvas.isPressed(64)) {
         this.previousState = this.state;
         showMessage = false;
         this.state = 9;
      }

   }

   /**
    * Fault banner for 19 frames. rallyCount 1 means the first serve failed: positions are reset
    * and state 0 serves again with rallyCount still 1, so the next serve makes it 2. A later
    * attempt is a double fault and goes to state 6, which scores it like an out or net ball.
    */
   private void updateFault() {
      showMessage = true;
      ++this.stateTimer;
      if(this.rallyCount == 1) {
         this.statusText = "FAULT";
      } else {
         this.statusText = "DOUBLE FAULT";
      }

      if(this.stateTimer > 9) {
         // A fault aimed below y 125 is counted for the player, like the out and net counts.
         if(this.ballPhysics.target[1] < 125) {
            ++this.faultCounts[0];
         } else {
            ++this.faultCounts[1];
         }

         this.stateTimer = -9;
         showMessage = false;
         if(this.rallyCount == 1) {
            this.resetRally();
            this.stateTimer = -9;
            this.state = 0;
            GameCanvas.soundManager.stopMusic();
         } else {
            this.pointDone = false;
            if(!this.playerLostPoint) {
               GameCanvas.soundManager.play(0, 1);
            }

            this.state = 6;
         }
      } else {
         this.ballPhysics.update();
      }

      if(GameCanvas.isPressed(64)) {
         showMessage = false;
         this.previousState = this.state;
         this.state = 9;
      }

      this.opponentMarker.update();
      this.playerMarker.update();
   }

   /**
    * Achievement banner: after 37 frames (stateTimer -18 past 18) the first pending flag is
    * cleared; another pending one restarts the banner at -9 with its title, else play returns to
    * state 0.
    */
   private void updateAchievementBanner() {
      ++this.stateTimer;
      if(this.stateTimer > 18) {
         for(int index = 0; index < this.achievementShown.length; ++index) {
            if(this.achievementShown[index] != 0) {
               this.achievementShown[index] = 0;
               break;
            }
         }

         boolean pending = false;

         for(int index = 0; index < this.achievementShown.length; ++index) {
            if(this.achievementShown[index] != 0) {
               pending = true;
               break;
            }
         }

         this.stateTimer = -9;
         if(!pending) {
            showMessage = false;
            this.state = 0;
            GameCanvas.soundManager.stopMusic();
         } else {
            this.prepareAchievementBanner();
         }
      }

      // the banner slides down, stays, then slides back up
      if(this.overlayY < 0 && this.stateTimer < 0) {
         this.overlayY += 10;
         if(this.overlayY > 0) {
            this.overlayY = 0;
         }
      }

      // After stateTimer passes 9 the banner rises 10 px a frame until its whole height is above
      // the screen.
      if(this.overlayY > -this.overlayRect[3] && this.stateTimer > 9) {
         this.overlayY -= 10;
      }

      if(GameCanvas.isPressed(64)) {
         this.previousState = this.state;
         showMessage = false;
         this.state = 9;
      }

      this.opponentMarker.update();
      this.playerMarker.update();
   }

   /**
    * After a point's banner, an achievement earned on the same point shows its own banner.
    */
   private void showPendingAchievement() {
      // Only the first pending banner is prepared here; updateAchievementBanner works through the
      // rest.
      for(int index = 0; index < this.achievementShown.length; ++index) {
         if(this.achievementShown[index] != 0) {
            this.prepareAchievementBanner();
            this.stateTimer = -18;
            this.state = 14;
            break;
         }
      }
   }

   /**
    * Takes the title of the first pending achievement and starts the banner (HUD frame 37) just
    * above the screen, its full height out of view.
    */
   private void prepareAchievementBanner() {
      for(int index = 0; index < this.achievementShown.length; ++index) {
         if(this.achievementShown[index] != 0) {
            if(index == 0) {
               this.statusText = this.achievementTitles[0];
            } else if(index == 1) {
               this.statusText = this.achievementTitles[1];
            } else if(index == 2) {
               this.statusText = this.achievementTitles[2];
            } else if(index == 3) {
               this.statusText = this.achievementTitles[3];
            }
            break;
         }
      }

      this.overlayRect = this.hudSprite.getAnchor(37);
      this.overlayY = -this.overlayRect[3];
   }

   /**
    * Ace or Game Breaker highlight for 19 frames with the ball still moving, then the point award
    * in state 6.
    */
   private void updateHighlight() {
      ++this.stateTimer;
      this.ballPhysics.update();
      if(this.stateTimer > 9) {
         this.stateTimer = -9;
         showMessage = false;
         if(!this.playerLostPoint) {
            GameCanvas.soundManager.play(0, 1);
         }

         this.state = 6;
      }

      if(GameCanvas.isPressed(64)) {
         this.previousState = this.state;
         showMessage = false;
         this.state = 9;
      }

      this.opponentMarker.update();
      this.playerMarker.update();
   }
}
