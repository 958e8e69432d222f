import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter {

	private int posX;
	private int posY;
	public int moveDir;

	public int attackLevel;
	private boolean isOpponent;
	public boolean attacking;
	public boolean busy, jumping, hitConfirmed;
	public boolean stunned;

	public static boolean facingLeft;

	private int maxX, minX, maxY, minY;
	int animId;
	private int pendingState;

	Sprite sprite;
	public int counter;

	/** Create a fighter at the given x,y; for a player 'type' selects the sprite data: 0 = pl_RB, 1 = pl_Cap, 2 = pl_Hair, 3 = pl_WB */
	public Fighter(int x, int y, boolean isOpponent, int type) {
		// -1 means no pending animation. updateState only switches to pendingState when it is not
		// -1.
		pendingState = -1;
		counter = 0;
		this.isOpponent = isOpponent;
		attacking = false;
		busy = false;
		setPosition(x, y);


		if (isOpponent) {
			sprite = new Sprite("/t_op.png", "/t_op.bin");
		} else {


			// Any other type leaves sprite null, and sprite.load() below then fails.
			if (type == 0)
				sprite = new Sprite("/t_pl.png", "/pl_RB.bin");
			else if(type==1)
				sprite = new Sprite("/t_pl.png", "/pl_Cap.bin");
			else if(type==2)
				sprite = new Sprite("/t_pl.png", "/pl_Hair.bin");
			else if (type==3)
				sprite = new Sprite("/t_pl.png", "/pl_WB.bin");

		}

		// Animation 2 is the default idle animation that every finished action returns to.
		animId = 2;

		sprite.load();
		sprite.resetFrame(animId);
	}

	/** Drops the reference to the sprite */
	public final void release() {
		sprite = null;
	}
	public final void setBounds(int xmax, int xmin, int ymax, int ymin) {
		maxX = xmax;
		minX = xmin;
		maxY = ymax;
		minY = ymin;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
		moveDir = 0;
	}

	public final int[] getHitBox() {
		// The offset array is modified in place, so it must be a fresh array for each call.
		int[] returnArray = sprite.getFrameOffset(animId);

		returnArray[0] += posX;
		returnArray[1] += posY;

		// Opponents get a wider margin than players: the opponent box grows by 19 by 25 pixels,
		// the player box by 8 on each axis.
		if (isOpponent) {
			returnArray[0] -= 12;
			returnArray[1] -= 6;
			returnArray[2] += 19;
			returnArray[3] += 25;
		} else {
			returnArray[0] -= 4;
			returnArray[1] -= 4;
			returnArray[2] += 8;
			returnArray[3] += 8;
		}

		return returnArray;
	}

	public final int[] getPartBox(int animation, int partIndex) {
		// The anchor array returned here is modified in place by the offsets below.
		int[] anchor = sprite.getAnchor(sprite.getSequenceModule(partIndex, animation));
		anchor[0] += sprite.getSequenceDx(partIndex, animation);
		anchor[1] += sprite.getSequenceDy(partIndex, animation);

		return anchor;
	}

	/** Moves the sprite horizontally by xAmount; yAmount is not applied */
	public final void translate(int xAmount, int yAmount) {
		posX += xAmount;
		posY = posY;
		moveDir = 0;

	}

	public final int[] getPosition() {
		int[] pos = {posX, posY};
		return pos;
	}

	/**
	 * Each call steps the current animation once. When a one-shot animation ends, it falls back to
	 * animId 2 and the flags are cleared.
	 */
	public final void update() {
		if (isOpponent) {
			if (attacking) {
				if (!sprite.advanceFrame(animId)) {
					// When an attack ends, its animation's displacement is applied to the real
					// position, so the sprite stays where the attack left it.
					if (animId == 15) {
						posX -= 25;
					} else if (animId == 14) {
						posX += 30;
					}

					attacking = false;
					busy = false;
					animId = 2;
				}
			} else if (busy) {				
				if (!sprite.advanceFrame(animId)) {
					animId = 2;
					busy = false;
				}
			} else if (!stunned) {
				if (animId == 7) {
					if (!sprite.advanceFrame(animId)) {
						animId = 2;
						jumping = false;
					} else {
						// Frame 7 of the jump animation is the one that registers a hit.
						if (sprite.getCurrentFrame(animId) == 7)
							hitConfirmed = true;
					}
				} else {
					sprite.nextFrame(animId);
				}
			}



		} else {

			if (attacking) {

				if (!sprite.advanceFrame(animId)) {
					if (animId == 20) {
						posX += 27;
					} else if (animId == 21) {
						posX -= 11;
					}

					attacking = false;
					busy = false;
					animId = 2;
				}
			} else if (busy) {
				// counter is only changed while it is already non-zero. Started at 1, it steps 1,
				// 2, 3 and then resets to 0, so it stalls the busy animation for three updates.
				if(counter == 0){
					if (!sprite.advanceFrame(animId)) {
						animId = 2;
						busy = false;
					}
				}else{
					counter++;
					if(counter>2)
						counter = 0;
				}

			} else if (stunned) {

				sprite.advanceFrame(animId);
			} else {
				if (animId == 3) {
					if (!sprite.advanceFrame(animId)) {
						animId = 2;
						jumping = false;
					} else {
						if (sprite.getCurrentFrame(animId) == 7)
							hitConfirmed = true;
					}
				} else {
					sprite.nextFrame(animId);
				}
			}
		}

		// Direction only lasts one frame, so movement has to be requested again every update.
		moveDir = 0;
	}

	public final void paint(Graphics g) {
		sprite.drawCurrent(g, animId, posX, posY);
	}

	/**
	 * Chooses animId from the state flags in priority order: jumping, attacking, busy, stunned,
	 * then movement. Bits 1, 2, 4 and 8 of moveDir mean left, right, up and down.
	 */
	public final void updateState(boolean keyIsDown,int targetX) {
		
	
		if (isOpponent) {
			   /////Opponent                      //////////////////////
			if(jumping) {
				if(keyIsDown && animId != 7) {
					hitConfirmed = false;
					animId = 7;	
					sprite.resetFrame(animId);
				} else if(!keyIsDown && animId!=0) {
					animId = 0;	
					sprite.resetFrame(animId);
				}
				
			} else if(attacking) {
				// While attacking, moveDir holds the attack kind set by startAttack rather than
				// direction bits.
				if(moveDir == 2 && animId != 15) {
					animId = 15;						
					sprite.resetFrame(animId);
				} else if(moveDir == 1 && animId != 14) {
					animId = 14;					
					sprite.resetFrame(animId);
				}
			} else if(busy) {
				if(pendingState != animId) {
					animId = pendingState;
					sprite.resetFrame(animId);
				}
			} else if(stunned) {
				// Stunned animIds are assigned without resetFrame.
				if(this.posX > targetX)
					animId = 64;
				else				
					animId = 71;
				
			} else {
				pendingState = -1;
				// Vertical movement outranks horizontal when both bits are set.
				if((moveDir & 4) == 4) {
					pendingState = 5;
				} else if((moveDir & 8) == 8) {
					pendingState = 6;
				} else if((moveDir & 1) == 1) {
					pendingState = 4;
				} else if((moveDir & 2) == 2) {
					pendingState = 3;					
				}	else if(facingLeft) {
					pendingState = 1;
				}else {
					pendingState = 2;
				}
				// Both the old and new animations are rewound, so going back to either starts from
				// frame 0.
				if((animId != pendingState) && ( pendingState != -1 )) {
					sprite.resetFrame(animId);					
					sprite.resetFrame(pendingState);
					animId = pendingState;					
				}
			}
		} else {
			if(jumping) {
				if(keyIsDown && animId != 3) {
					hitConfirmed = false;
					animId = 3;	
					sprite.resetFrame(animId);
				} else if(!keyIsDown) {
					pendingState = -1;	
					if((moveDir & 1) == 1) {
						pendingState = 9;
					}  else if((moveDir & 2) == 2){
						pendingState = 8;
					}else {
						pendingState = 0;
					}
					if((animId != pendingState) && (pendingState!=-1)) {
						sprite.resetFrame(animId);					
						sprite.resetFrame(pendingState);
						animId = pendingState;
					}
				}
			} else if(attacking) {
				if(moveDir == 2 && animId != 20) {
					animId = 20;						
					sprite.resetFrame(animId);
				} else if(moveDir == 1 && animId != 21) {
					animId = 21;					
					sprite.resetFrame(animId);
				}
			} else if(busy) {
				if(pendingState != animId) {
					animId = pendingState;
					sprite.resetFrame(animId);
				}
			} else if(stunned) {
				if(attackLevel == 1 && animId != 10) {
					animId = 10;					
					sprite.resetFrame(animId);
				} else if(attackLevel == 2 && animId != 15) {
					animId = 15;					
					sprite.resetFrame(animId);
				}
			} else {
				pendingState = -1;
				if((moveDir & 4) == 4) {
					pendingState = 4;
				} else if((moveDir & 8) == 8) {
					pendingState = 5;
				} else if((moveDir & 1) == 1) {
					pendingState = 7;
				} else if((moveDir & 2) == 2) {
					pendingState = 6;
				} else if(facingLeft) {
					pendingState = 1;
				}else {
					pendingState = 2;
				}
				if((animId != pendingState) && ( pendingState != -1 )) {
					sprite.resetFrame(animId);					
					sprite.resetFrame(pendingState);
					animId = pendingState;					
				}
			}
		}
	}

	/**
	 * updateState plays the queued state once while busy, and update clears busy when it finishes.
	 */
	public final void queueAction(int state) {
		moveDir = 0;
		pendingState = state;
		busy = true;
	}

	public final void startAttack(int attack) {
		attacking = true;
		busy = true;
		moveDir=attack;
	}

	public final void moveWithinBounds(int dirs, int speed) {
		if (attacking) return;

		moveDir = dirs;
		// At speed 4 the step is 5 pixels, or 2 while jumping. Diagonal movement then keeps the
		// larger half, so 5 becomes 3.
		int stepSize = 3 + (speed >> 1);

		if (jumping) {
			stepSize = stepSize >> 1;
		}

		// diagonal movement goes at half speed
		if (!((moveDir == 1) || (moveDir == 2) || (moveDir == 4) || (moveDir == 8))) {
			stepSize = stepSize - (stepSize >> 1);
		}

		if ((dirs & 1) == 1) {
			posX -= stepSize;
			if (posX < minX) posX = minX;
		}

		if ((dirs & 2) == 2) {
			posX += stepSize;
			if (posX > maxX) posX = maxX;
		}

		if ((dirs & 4) == 4) {
			posY -= stepSize;
			if (posY < minY) posY = minY;
		}

		if ((dirs & 8) == 8) {
			posY += stepSize;
			if (posY > maxY) posY = maxY;
		}
	}

	public final void moveToward(int x, int y, int speed) {
		if (attacking) return;

		int dirs = 0;
		// facingLeft is shared by all fighters, so it adds 4 to every chaser's speed.
		int stepSize = 2 + (facingLeft ? 4 : 0) + speed;

		if (posX < x) {
			dirs = 2;
		} else if (posX > x) {
			dirs = 1;
		}

		if (posY < y) {
			dirs = dirs | 8;
		} else if (posY > y) {
			dirs = dirs | 4;
		}

		// The step is clamped to the remaining distance so the fighter does not overshoot. One
		// step size covers both axes, so the smaller gap limits both.
		if (Math.abs(posX - x) < stepSize && Math.abs(posX - x) != 0) {
			stepSize = Math.abs(posX - x);
		}

		if (Math.abs(posY - y) < stepSize && Math.abs(posY - y) != 0) {
			stepSize = Math.abs(posY - y);
		}

		moveDir = dirs;

		if (moveDir != 0) {
			if ((dirs & 1) == 1) {
				posX -= stepSize;
				if (posX < minX) posX = minX;
			}

			if ((dirs & 2) == 2) {
				posX += stepSize;
				if (posX > maxX) posX = maxX;
			}

			if ((dirs & 4) == 4) {
				posY -= stepSize;
				if (posY < minY) posY = minY;
			}

			if ((dirs & 8) == 8) {
				posY  += stepSize;
				if (posY > maxY) posY = maxY;
			}
		}
	}

	public Fighter() {
	}

	/**
	 * Load an image as resource
	 */
	public static Image loadImage(String imageName)
	{
		Image img = null;
		try
		{
			img = Image.createImage(imageName);
		}
		catch(Exception e)
		{
			System.out.println("Exception while creating Image..."+imageName);
		}
		return img;
	}
	
}
