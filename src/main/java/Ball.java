/*
 * Simulates one tennis ball in screen coordinates with a separate height above the ground, and
 * draws it with a shadow dot, a landing marker and a shot effect sprite. setShot or serve first
 * sets the frame budget (flightLength) and the scatter width (spread). launch then picks a
 * scattered landing point, splits the distance into whole steps per frame plus remainders, and
 * plans a height curve that climbs and then falls. update advances the ball one frame at a time,
 * handling bounces, the in/out test, the court edges and the net, and it clears inPlay. The
 * accumulators in update are drained in units of flightLength, so launch must run before update
 * after every new shot.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ball {

    public int posX;         // Ball X position
    public int posY;         // Ball Y position
    public int height;       // Ball height
    /**
     * Side length of the grey ground square drawn under the ball in draw.
     */
    public int size = 3;
    private int stepX;       // X movement per frame
    private int stepY;       // Y movement per frame
    private int heightStep;  // Height movement per frame
    private int heightDelta; // Height change per frame
    private int remX;        // Remainder X movement
    private int remY;        // Remainder Y movement
    private int remHeight;   // Remainder height
    private int accX;        // Accumulated X
    private int accY;        // Accumulated Y
    private int accHeight;   // Accumulated height
    private int dirX;        // X direction
    private int dirY;        // Y direction
    private int dirHeight;   // Height direction

    public boolean hitNet;
    public boolean bounced;
    public boolean outOfBounds;
    public boolean inPlay;
    public boolean useAltSprite;
    /**
     * Set by each draw to the screen point of the ball image, which is posY raised by height.
     */
    private int[] lastPos;
    /**
     * Set to 10 by launch and counted down by one on each draw, stopping at zero.
     */
    private int flashTimer;
    private Image[] ballImages;
    /**
     * Fixed at launch to the hit point, raised by the height at that moment, and used as the spot
     * where the shot effect is drawn.
     */
    private int[] trailPos;
    private boolean effectActive = false; // Shot effect visibility

    public static int maxSpeed = 20;
    private static int angleFactor = 4;
    private static int baseRange = 23;
    private static int powerFactor = 2;
    private static int serveRange = 24;
    private static int serveFactor = 3;

    /**
     * Width of the random scatter around the aim point; a smaller value gives a more accurate
     * shot.
     */
    private int spread;
    /**
     * Counts down once per update; the ball climbs while this is above lowerBound and falls once
     * it reaches it.
     */
    public int framesLeft;
    /**
     * Frame budget set by setShot or serve; update also uses it as the divisor that turns summed
     * remainders into extra pixels.
     */
    private int flightLength;
    private int lowerBound;
    /**
     * Scattered landing point chosen by launch; draw shows the landing marker here.
     */
    public int[] target;   // Target position
    /**
     * Point past the target along the line of travel, pushed out by partial step times arcScale
     * and held at or below a minimum row.
     */
    public int[] arcPos;
    private Sprite sprite;
    private byte effectId;

    private Random random;
    public boolean topSpin;
    public boolean backSpin;
    public boolean lob;
    public boolean smashShot;
    private boolean shortBall;
    private boolean dipping;
    /**
     * Peak height at which update turns the ball downward; each bounce lowers it.
     */
    private int maxHeight = 30;
    private int[] serveVector;
    /**
     * Set by serve and cleared at the serve's first bounce; while it is set, launch halves spread
     * and update also checks the service rows.
     */
    boolean serving;
    /**
     * Position before this frame's move; update tests the bounce point against the court with
     * these values.
     */
    private int prevX;
    private int prevY;

    /**
     * Starts the ball at a fixed spot and height, then loads the images and the effect sprite. If
     * any load throws, ballImages becomes null and the steps after the failing one in the try
     * block never run.
     */
    public Ball(int x, int y) {
        posX = 55;
        posY = 80;
        height = 65;
        hitNet = false;
        bounced = false;
        outOfBounds = false;
        inPlay = true;

        lastPos = new int[2];
        target = new int[2];
        arcPos = new int[2];
        lastPos[0] = 0;
        lastPos[1] = 0;
        stepX = 0;
        stepY = 0;
        heightDelta = 0;
        random = new Random();

        try {
            ballImages = new Image[2];
            ballImages[0] = Image.createImage("/ball1.png");
            ballImages[1] = Image.createImage("/ball_Final.png");
            trailPos = new int[2];
            Image.createImage("/balltrail.png");
            sprite = new Sprite("/effects.png", "/sp_ef.bin");
            sprite.load();
            effectId = 4;
            sprite.resetFrame(effectId);
        } catch (Exception e) {
            ballImages = null;
            System.out.println("Error in loading Ball Image");
        }
    }

    /**
     * Returns a rectangle at the drawn ball position (ground position raised by height), sized
     * from the ball image, so the images must be loaded.
     */
    public final int[] getBounds() {
        return new int[]{posX, posY - height, ballImages[1].getWidth(), ballImages[1].getHeight()};
    }

    public final void setShot(int power, int accuracy) {
        flightLength = baseRange;
        // Higher power means fewer frames and so a faster shot; higher accuracy narrows the
        // scatter. Example: power 3 gives 23 - 6 = 17 frames. Large values can drive both to zero
        // or below, which launch() divides by.
        flightLength -= power * powerFactor;
        // Example: accuracy 2 gives spread 20 - 8 = 12.
        spread = maxSpeed;
        spread -= accuracy * angleFactor;
    }

    /**
     * Aims a shot from the current position toward coords. The flags select the scatter, frame
     * count, arc and height curve. Nothing changes when the ball is no longer in play.
     */
    public final void launch(int[] coords, boolean backSpin, boolean topSpin, boolean flatShot, boolean smash) {
        if (!inPlay) {
            return;
        }
        int targetX = coords[0];
        int targetY = coords[1];
        this.topSpin = topSpin;
        this.backSpin = backSpin;
        this.lob = flatShot;
        this.smashShot = smash;
        shortBall = false;
        useAltSprite = false;
        flashTimer = 10;
        int newX, newY;
        // Serves scatter at half width, on top of the reduction already made in serve.
        if (serving) {
            spread >>= 1;
        }
        if (smash) {
            newX = targetX != GameData.opponentServeTargets[0][0] && targetX != GameData.farCourtTargets[0][0]
                ? targetX - (GameUtils.randomMod(maxSpeed << 1) - 1)
                : targetX + (GameUtils.randomMod(maxSpeed << 1) + 1);

            newY = targetY != GameData.opponentServeTargets[0][1] && targetY != GameData.opponentServeTargets[1][1]
                ? targetY + (GameUtils.randomMod(maxSpeed << 1) + 1)
                : targetY - (GameUtils.randomMod(maxSpeed << 1) - 1);
        } else if (flatShot) {
            // Each shot type scatters the landing point around the aim by a random amount based on
            // spread. Smashes use twice maxSpeed and move away from particular target
            // columns and rows.
            if (GameUtils.randomMod(2) == 0) {
                // Flat shots take spread - 4 for the Y scatter, so they scatter less in depth than
                // across.
                newX = targetX + (GameUtils.randomMod(spread) + 1);
                newY = targetY + (GameUtils.randomMod(spread - 4) + 1);
            } else {
                newX = targetX - (GameUtils.randomMod(spread) - 1);
                newY = targetY - (GameUtils.randomMod(spread - 4) - 1);
            }
        } else if (topSpin) {
            if (GameUtils.randomMod(2) == 0) {
                // Topspin doubles the X scatter and keeps the Y scatter at spread.
                newX = targetX - (GameUtils.randomMod(spread << 1) - 1);
                newY = targetY - (GameUtils.randomMod(spread) - 1);
            } else {
                newX = targetX + (GameUtils.randomMod(spread << 1) + 1);
                newY = targetY + (GameUtils.randomMod(spread) + 1);
            }
        } else if (backSpin) {
            if (GameUtils.randomMod(2) == 0) {
                // Backspin uses 1.5 times spread, and the X and Y offsets take opposite signs, so
                // the scatter runs along a diagonal.
                newX = targetX - (GameUtils.randomMod(spread + (spread >> 1)) + 1);
                newY = targetY + (GameUtils.randomMod(spread + (spread >> 1)) + 1);
            } else {
                newX = targetX + (GameUtils.randomMod(spread + (spread >> 1)) + 1);
                newY = targetY - (GameUtils.randomMod(spread + (spread >> 1)) + 1);
            }
        } else {
            if (GameUtils.randomMod(2) == 0) {
                newX = targetX + (GameUtils.randomMod(spread) + 1);
                newY = targetY + (GameUtils.randomMod(spread) + 1);
            } else {
                newX = targetX - (GameUtils.randomMod(spread) - 1);
                newY = targetY - (GameUtils.randomMod(spread) - 1);
            }
        }
        // Only the first matching branch applies. The lob flag comes from flatShot, so it is
        // checked before topSpin. Example with flightLength 17: backspin 17 - 4 = 13, lob or
        // topspin 17 + 4 = 21, smash 17 - 5 = 12, serve 17 - 4 = 13.
        framesLeft = flightLength;
        if (backSpin) {
            framesLeft -= framesLeft >> 2;
        } else if (lob) {
            framesLeft += framesLeft >> 2;
        } else if (topSpin) {
            framesLeft += framesLeft >> 2;
        } else if (smash) {
            framesLeft -= framesLeft / 3;
        } else if (serving) {
            framesLeft -= framesLeft / 4;
        }
        dipping = false;
        // A non-flat shot that lands above row 129, the middle of the net band tested in update,
        // is shortened further. Hit from above nearCourtTargets[3][1] it loses half its frames (13
        // becomes 7). Hit from above row 162 it loses a third (13 becomes 9) and is marked
        // dipping.
        if (!flatShot && 129 > newY) {
            if (posY < GameData.nearCourtTargets[3][1]) {
                framesLeft -= framesLeft / 2;
            } else if (posY < 162) {
                dipping = true;
                framesLeft -= framesLeft / 3;
            }
        }
        // Each axis moves by a whole-pixel quotient every frame, and the remainder is added up in
        // update. Example: posX 55 to newX 95 over 12 frames gives stepX 3, remX 4 and dirX +1.
        stepX = Math.abs((newX - posX) / framesLeft);
        stepY = Math.abs((newY - posY) / framesLeft);
        remX = Math.abs((newX - posX) % framesLeft);
        remY = Math.abs((newY - posY) % framesLeft);
        target[0] = newX;
        target[1] = newY;
        accX = 0;
        accY = 0;
        dirX = newX < posX ? -1 : 1;
        dirY = newY < posY ? -1 : 1;
        int arcX = newX;
        int arcY = newY;
        int partialStepX = 0;
        int partialStepY = 0;
        // Partial steps set how far arcPos reaches past the target. Example for a lob before a
        // bounce with stepY 12: 12 - 60 / 6 = 2.
        if (topSpin) {
            partialStepX = stepX - (stepX >> 2);
            partialStepY = stepY - (stepY >> 2);
        } else if (lob) {
            if (!bounced) {
                partialStepX = stepX >> 1;
                partialStepY = stepY - 5 * stepY / 6;
            } else {
                partialStepX = stepX >> 2;
                partialStepY = stepY >> 2;
            }
        } else {
            partialStepX = stepX - stepX / 5;
            partialStepY = stepY - stepY / 5;
        }
        // Shots hit from above row 129 get a larger arc scale, and serves get the largest (25).
        // Shots from below it get smaller scales, down to 2 for dipping or short balls.
        int arcScale = 0;
        if (posY < 129) {
            if (serving) {
                arcScale = 25;
            } else if (lob) {
                arcScale = 15;
            } else if (topSpin) {
                arcScale = 13;
            } else {
                arcScale = 10;
            }
        } else if (serving) {
            arcScale = 6;
        } else if (!dipping && !shortBall) {
            if (backSpin) {
                arcScale = 3;
            } else {
                arcScale = 5;
            }
        } else {
            arcScale = 2;
        }
        arcPos[0] = arcX + partialStepX * dirX * arcScale;
        arcPos[1] = arcY + partialStepY * dirY * arcScale;
        // The arc point's row is held at no less than 70 for serves and 66 otherwise.
        if (serving && arcPos[1] < 70) {
            arcPos[1] = 70;
        } else if (arcPos[1] < 66) {
            arcPos[1] = 66;
        }
        // Topspin plans its height curve with 7 fewer frames and adds them back afterward. update
        // spends those 7 frames on its own rise just before the fall.
        if (topSpin) {
            framesLeft -= 7;
        }
        // Each shot type sets where the fall starts, the peak height and, for some types, a new
        // starting height. Example for a plain shot with framesLeft 12: lowerBound 4, maxHeight 31
        // and height 14.
        if (topSpin) {
            lowerBound = (framesLeft >> 1) + 1;
            maxHeight = 62;
        } else if (smash) {
            lowerBound = framesLeft / 4;
            height = 22;
            maxHeight = 18;
        } else if (serving) {
            lowerBound = framesLeft / 3;
            maxHeight = 45;
        } else if (flatShot) {
            lowerBound = framesLeft / 4;
            maxHeight = 27;
            height = 17;
        } else if (!flatShot && 129 < newY && posY < GameData.nearCourtTargets[3][1]) {
            lowerBound = framesLeft / 2;
            maxHeight = 22;
            shortBall = true;
        } else {
            lowerBound = framesLeft / 3;
            maxHeight = 31;
            height = 14;
        }
        // The climb in update uses heightDelta without reading this, so -1 only takes effect once
        // the fall starts.
        dirHeight = -1;
        // Serves and smashes start falling two frames earlier and flat shots one frame earlier,
        // which spreads the drop over more frames.
        if (serving) {
            lowerBound += 2;
        } else if (smash) {
            lowerBound += 2;
        } else if (flatShot) {
            lowerBound += 1;
        }
        // Height climbs by heightDelta per frame until framesLeft reaches lowerBound, then falls
        // by heightStep; with no frames left to climb it does not climb. A remainder above 5
        // rounds the climb up by one.
        heightDelta = 0;
        if (framesLeft != lowerBound) {
            heightDelta = (maxHeight - height) / (framesLeft - lowerBound);
            if ((maxHeight - height) % (framesLeft - lowerBound) > 5) {
                heightDelta += 1;
            }
        }
        // The fall must remove the starting height plus the whole climb over lowerBound frames.
        // Continuing the example: heightDelta = 17 / 8 = 2 (remainder 1, no round-up), heightStep
        // = (14 + 16) / 4 = 7 and remHeight = 2.
        heightStep = (height + heightDelta * (framesLeft - lowerBound)) / lowerBound;
        remHeight = (height + heightDelta * (framesLeft - lowerBound)) % lowerBound;
        accHeight = 0;
        if (topSpin) {
            framesLeft += 7;
        }
        // Clearing bounced makes the next ground contact count as a first bounce, which gets the
        // in/out test.
        bounced = false;
        effectActive = true;

        trailPos[0] = posX;
        trailPos[1] = posY - height;

        // Backspin and smash shots landing above row 129 get their own effect. Any other shot
        // picks one of two effects from Fighter.facingLeft.
        if (backSpin && target[1] < 129) {
            effectId = 1;
        } else if (smash && target[1] < 129) {
            effectId = 5;
        } else if (Fighter.facingLeft) {
            effectId = 0;
        } else {
            effectId = 2;
        }
        sprite.resetFrame(effectId);
    }

    /**
     * Places the ball at servePos at height 38, turns on serving and resets the flags, then
     * launches a shot with no spin toward target. Afterward it fills serveVector.
     */
    public final void serve(int serveStat, int accuracy, int[] target, int[] servePos, int meter) {
        posX = servePos[0];
        posY = servePos[1];
        height = 38;
        heightDelta = 0;
        serving = true;
        if (serveStat == 4) {
            meter = 100;
        }
        hitNet = false;
        bounced = false;
        outOfBounds = false;
        inPlay = true;
        flightLength = serveRange;
        // Serve frames shrink with the meter and the serve stat. A serve stat of 4 forces a full
        // meter.
        int calcVal = 1 + meter * (serveStat * serveFactor) / 100;
        flightLength -= calcVal;
        spread = maxSpeed;
        spread -= accuracy * angleFactor;
        // Spread loses a quarter here, and launch halves it again. Example with accuracy 2: 12
        // becomes 9, then 4.
        spread -= spread >> 2;
        launch(target, false, false, false, false);
        // Example with ratio 50 * 9 / 100 = 4: serveVector[0] = 75 + 320 / 12 = 101 and
        // serveVector[1] = 4 * (80 % 12) = 32. The largest ratio is 12 (serveStat 4 at a full
        // meter), which gives 75 + 80 = 155.
        int ratio = meter * (serveStat * serveFactor) / 100;
        serveVector = new int[2];
        serveVector[0] = 75 + ratio * 80 / (4 * serveFactor);
        serveVector[1] = ratio * (80 % (4 * serveFactor));

        // At the top value of 155, Java's signed remainder only takes away 0 to 3. Any other value
        // gets -5 to 5 added.
        if (serveVector[0] == 155) {
            serveVector[0] -= Math.abs(random.nextInt() % 4);
        } else {
            serveVector[0] += random.nextInt() % 6;
        }
        // Adds -9 to 9, then takes the absolute value.
        serveVector[1] += random.nextInt() % 10;
        serveVector[1] = Math.abs(serveVector[1]);
        // Forces the second value to two digits: 7 becomes 70, 120 becomes 12, and 32 stays as it
        // is.
        if (serveVector[1] / 10 == 0) {
            serveVector[1] *= 10;
        } else if (serveVector[1] / 100 != 0) {
            serveVector[1] /= 10;
        }
    }

    /**
     * Returns null until serve has run once.
     */
    public final int[] getServeVector() {
        return serveVector;
    }

    /**
     * Advances the ball one frame. Returns false when it leaves the court edges or has no steps
     * left, and true otherwise. The effect sprite stops showing once advanceFrame reports the end
     * of its animation.
     */
    public final boolean update() {
        if (effectActive && !sprite.advanceFrame(effectId)) {
            effectActive = false;
        }
        // The landing marker keeps animating only until the first bounce.
        if (!bounced) {
            if (useAltSprite) {
                sprite.nextFrame(3);
            } else {
                sprite.nextFrame(4);
            }
        }
        prevX = posX;
        prevY = posY;
        posX += stepX * dirX;
        posY += stepY * dirY;
        accX += remX;
        accY += remY;
        // Once the summed remainder reaches flightLength, the ball moves the extra whole pixels
        // and keeps the leftover for later frames.
        if (accX > flightLength - 1) {
            posX += dirX * (accX / flightLength);
            accX %= flightLength;
        }
        if (accY > flightLength - 1) {
            posY += dirY * (accY / flightLength);
            accY %= flightLength;
        }
        if (framesLeft <= lowerBound) {
            height += heightStep * dirHeight;
            accHeight += remHeight;
            if (accHeight > flightLength - 1) {
                height += dirHeight * (accHeight / flightLength);
                accHeight %= flightLength;
            }
            // A negative height means the ball hit the ground. The height is mirrored back above
            // zero, the remainders are cleared and the ball starts rising.
            if (height < 0) {
                remY = 0;
                remX = 0;
                remHeight = 0;
                dirHeight = 1;
                height = -height;
                int bx = prevX;
                int by = prevY;
                // Only the first bounce is judged. A landing point inside either sideline triangle
                // is out. So is one left of or right of the court corners, above or below the
                // court rows, or, on a serve, outside rows 97 to 162.
                if (!bounced) {
                    if (GameUtils.pointInTriangle(leftSideline, bx, by)) {
                        outOfBounds = true;
                        System.out.println("iBallx:" + bx + " iBally:" + by + " iBallZ:" + height);
                        System.out.println("X1:" + leftSideline[0][0] + " Y1:" + leftSideline[0][1]);
                        System.out.println("X2:" + leftSideline[1][0] + " Y2:" + leftSideline[1][1]);
                        System.out.println("X3:" + leftSideline[2][0] + " Y3:" + leftSideline[2][1]);
                        System.out.println("Colliding 40, 95");
                    } else if (GameUtils.pointInTriangle(rightSideline, bx, by)) {
                        outOfBounds = true;
                        System.out.println("iBallx:" + bx + " iBally:" + by);
                        System.out.println("X1:" + rightSideline[0][0] + " Y1:" + rightSideline[0][1]);
                        System.out.println("X2:" + rightSideline[1][0] + " Y2:" + rightSideline[1][1]);
                        System.out.println("X3:" + rightSideline[2][0] + " Y3:" + rightSideline[2][1]);
                        System.out.println("Colliding 36, 194");
                    } else if (bx < leftSideline[0][0]) {
                        outOfBounds = true;
                        System.out.println("Came OUT 1");
                    } else if (bx > rightSideline[0][0]) {
                        outOfBounds = true;
                        System.out.println("Came OUT 2");
                    } else if (by < leftSideline[0][1]) {
                        outOfBounds = true;
                        System.out.println("Came OUT 3 iBally:" + by);
                        System.out.println("Came OUT 3 iBallZ:" + height);
                    } else if (by > leftSideline[2][1]) {
                        outOfBounds = true;
                        System.out.println("Came OUT 4");
                    } else if (serving && (by < 97 || by > 162)) {
                        outOfBounds = true;
                        System.out.println("Came OUT 5 iBallZ:" + height);
                        System.out.println("iBallY:" + posY + " iServeLineTop:" + 97 + " iServeLineBottom:" + 162);
                    }
                }
                // After a bounce the speed, fall rate and peak shrink by an amount set by the shot
                // type. A ball that has already stopped (both directions 0) only loses height.
                // Example for a plain first bounce: stepX 10 becomes 8.
                if (dirX == 0 && dirY == 0) {
                    heightStep >>= 1;
                    maxHeight /= 3;
                } else if (topSpin) {
                    stepX -= stepX >> 2;
                    stepY -= stepY >> 2;
                    heightStep >>= 1;
                    maxHeight = 25;
                } else if (lob) {
                    if (!bounced) {
                        stepX >>= 1;
                        stepY -= 2 * stepY / 6;
                    } else {
                        stepX >>= 2;
                        stepY >>= 2;
                    }
                    heightStep -= 2 * heightStep / 3;
                    maxHeight >>= 2;
                } else if (serving) {
                    stepX -= stepX / 4;
                    stepY -= stepY / 4;
                    maxHeight /= 3;
                    heightStep >>= 2;
                    serving = false;
                } else {
                    maxHeight >>= 1;
                    if (backSpin) {
                        heightStep -= heightStep / 4;
                    } else {
                        heightStep -= heightStep / 6;
                    }
                    if (bounced) {
                        stepX -= stepX / 4;
                        stepY -= stepY / 4;
                    } else {
                        stepX -= stepX / 5;
                        stepY -= stepY / 5;
                    }
                }
                // A second bounce ends the rally.
                if (bounced) {
                    inPlay = false;
                }
                bounced = true;
            } else if (height >= maxHeight) {
                dirHeight = -1;
            }
        } else if (topSpin && framesLeft <= lowerBound + 7) {
            height += 3 - (lowerBound + 7 - framesLeft);
        } else {
            height += heightDelta;
        }
        framesLeft--;
        // Passing x 208 moving right or x 30 moving left stops the ball where it is and ends play.
        if ((dirX == 1 && posX > 208) || (dirX == -1 && posX < 30)) {
            dirX = 0;
            dirY = 0;
            dirHeight = -1;
            maxHeight /= 3;
            inPlay = false;
            return false;
        }
        // Passing the top or bottom limit stops the ball and clamps it to row 60 or 240.
        if ((dirY == 1 && posY > 240) || (dirY == -1 && posY < 60)) {
            dirX = 0;
            dirY = 0;
            dirHeight = -1;
            if (posY < 60) {
                posY = 60;
            } else {
                posY = 240;
            }
            maxHeight /= 3;
            inPlay = false;
            return false;
        }
        // A ball below height 12 inside the net band is held on the edge it came from. hitNet is
        // set only if the ball was still in play.
        if (posY > 124 && posY < 134 && height < 12) {
            if (inPlay) {
                hitNet = true;
            }
            if (dirY > 0) {
                posY = 124;
            } else {
                posY = 134;
            }
            dirX = 0;
            dirY = 0;
            dirHeight = -1;
            maxHeight /= 3;
        }
        if (hitNet || outOfBounds) {
            inPlay = false;
        }
        // Bounces keep cutting the steps, so a ball whose steps both reach zero has come to rest.
        if (stepX == 0 && stepY == 0) {
            return false;
        }
        return true;
    }

    public final void drawShadow(Graphics g, int x, int y) {
        // Anchor 3 is HCENTER|VCENTER, and the image is placed one and a half widths left of x.
        g.drawImage(ballImages[0], x - ballImages[0].getWidth() - (ballImages[0].getWidth() >> 1), y, 3);
    }

    public final void draw(Graphics g) {
        // The landing marker shows at the target only before the bounce and only for targets below
        // row 129.
        if (!bounced && target[1] > 129) {
            if (useAltSprite) {
                sprite.drawCurrent(g, 3, target[0], target[1]);
            } else {
                sprite.drawCurrent(g, 4, target[0], target[1]);
            }
        }
        g.setColor(70, 70, 70);
        // Grey square marking the ground position, centred on posX and posY.
        g.fillRect(posX - (size >> 1), posY - (size >> 1), size, size);
        g.setColor(255, 255, 0);
        if (flashTimer > 0) {
            flashTimer--;
        }

        // If drawing the image throws, for example because ballImages is null, a yellow 4x4 square
        // raised by a third of the height is drawn instead.
        try {
            g.setColor(255, 255, 0);
            g.drawImage(ballImages[1], posX, posY - height, 3);
        } catch (Exception e) {
            g.setColor(255, 255, 0);
            g.fillRect(posX - 2, posY - 2 - (height / 3), 4, 4);
        }
        if (effectActive) {
            sprite.drawCurrent(g, effectId, trailPos[0], trailPos[1]);
        }
        lastPos[0] = posX;
        lastPos[1] = posY - height;
    }

    /**
     * Taken from GameData. update treats a landing inside either triangle as out, and uses their
     * corners as the court's outer limits.
     */
    private static int[][] leftSideline = GameData.leftSideline;
    private static int[][] rightSideline = GameData.rightSideline;
}
