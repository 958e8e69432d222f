/**
 * Plays a match by keys as a person would: skips the camera tour and the hint, serves with the
 * gauge high, runs to where the ball lands and hits it back.
 */
public final class Player {

	final Suite s;

	private final Object game;

	private int moving;

	/** Keys for the serve's aim and the rally's shot. */
	public int aim = Suite.UP, shot = '5';

	/** The power the serve waits for on the gauge, 0..10. */
	public int power = 6;

	public int hits;

	/** After this many returns in a point the player lets the ball go, so every point ends. */
	public int maxHits = 3;

	private int pointHits;

	public Player(Suite s, Object game) {
		this.s = s;
		this.game = game;
	}

	public int state() throws Exception {
		return ((Integer) Suite.get(game, "state")).intValue();
	}

	public Object field(String name) throws Exception {
		return Suite.get(game, name);
	}

	public void set(String name, Object value) throws Exception {
		Suite.set(game, name, value);
	}

	public Object match(String name) throws Exception {
		return Suite.get(field("match"), name);
	}

	/** Waits, without a key, until the game's state is the state. */
	public void waitFor(int state, int millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; state() != state && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		if (state() != state) {
			throw new AssertionError("the game is in state " + state() + ", not " + state + ", thread alive " + s.alive());
		}
	}

	/** Plays until the player can move or serve: state 0 with the hint gone. */
	public void toPlay() throws Exception {
		for (int i = 0; i < 20 && !(state() == 0 && Suite.get(game, "introDone") == Boolean.TRUE); i++) {
			playUntil(new int[] { 0 }, 10000);
			if (Suite.get(game, "introDone") != Boolean.TRUE) {
				step(0);
			}
		}
	}

	/** Plays until the game's state is one of the states, or the time runs out. */
	public int playUntil(int[] states, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			int st = state();
			for (int i = 0; i < states.length; i++) {
				if (st == states[i]) {
					move(0);
					return st;
				}
			}
			step(st);
			Thread.sleep(30);
		}
		move(0);
		throw new AssertionError("the game stayed in state " + state() + ", thread alive " + s.alive());
	}

	private void step(int st) throws Exception {
		if (st == 7 || (st == 0 && Suite.get(game, "introDone") == Boolean.FALSE)) {
			s.press(Suite.FIRE);
		} else if (st == 0 && match("serveFirst") == Boolean.TRUE) {
			s.press(Suite.FIRE);
		} else if (st == 1 && match("serveFirst") == Boolean.TRUE && field("serveShot") == Boolean.FALSE) {
			Object hud = field("hudSprite");
			int frame = ((Integer) s.call(hud, "getCurrentFrame", 0)).intValue();
			int level = ((Integer) s.call(hud, "getSequenceModule", 0, frame)).intValue() - 7;
			if (level >= power) {
				s.press(aim);
			}
		} else if (st == 2) {
			rally();
		} else {
			pointHits = 0;
		}
	}

	private void rally() throws Exception {
		Object ball = field("ballPhysics");
		Object me = field("playerMarker");
		int[] target = (int[]) Suite.get(ball, "target");
		if (target[1] <= 125 || Suite.get(ball, "inPlay") != Boolean.TRUE || Suite.get(me, "busy") == Boolean.TRUE
				|| pointHits >= maxHits) {
			move(0);
		} else if (Suite.get(me, "stunned") == Boolean.TRUE) {
			move(0);
			if (((Integer) field("shotCode")).intValue() == -1) {
				s.press(shot);
				hits++;
				pointHits++;
			}
		} else {
			int[] pos = (int[]) s.call(me, "getPosition");
			int dx = target[0] - pos[0], dy = target[1] - pos[1];
			move(Math.abs(dx) > 8 ? (dx < 0 ? Suite.LEFT : Suite.RIGHT) : Math.abs(dy) > 12 ? (dy < 0 ? Suite.UP : Suite.DOWN) : 0);
		}
	}

	private void move(int key) throws Exception {
		if (key != moving) {
			if (moving != 0) {
				s.keyUp(moving);
			}
			if (key != 0) {
				s.keyDown(key);
			}
			moving = key;
		}
	}
}
