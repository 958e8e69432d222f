import static org.junit.Assert.*;

import org.junit.Test;

/** Scoreboard's rules on their own: points, games, sets, tiebreaks and the point flags. */
public class ScoringTest {

	private static Scoreboard match(int gamesPerSet, int sets) {
		return new Scoreboard(new GameUtils("You"), new GameUtils("Cpu"), gamesPerSet, sets);
	}

	private static void first(Scoreboard m, int points) {
		for (int i = 0; i < points; i++) {
			m.addFirstPoint();
		}
	}

	private static void second(Scoreboard m, int points) {
		for (int i = 0; i < points; i++) {
			m.addSecondPoint();
		}
	}

	@Test
	public void pointsDeuceAndAdvantageBothWays() {
		Scoreboard m = match(6, 1);
		assertEquals("Game Won", m.getScoreString());
		first(m, 1);
		assertEquals("15 - 0", m.getScoreString());
		second(m, 2);
		assertEquals("15 - 30", m.getScoreString());
		first(m, 2);
		second(m, 1);
		assertTrue(m.isDeuce());
		assertFalse(m.addFirstPoint());
		assertEquals("A - 40", m.getScoreString());
		assertFalse(m.addSecondPoint());
		assertTrue(m.isDeuce());
		assertFalse(m.addSecondPoint());
		assertEquals(4, m.points[1]);
		assertTrue(m.addSecondPoint());
		assertEquals(1, m.gameScores[1][0]);
		assertFalse(m.serveFirst);
		assertEquals("Game Won", m.getScoreString());

		// the receiver's score reads first once the serve has passed
		first(m, 1);
		assertEquals("0 - 15", m.getScoreString());
		first(m, 3);
		assertEquals(1, m.gameScores[0][0]);
		assertTrue(m.serveFirst);
	}

	@Test
	public void aSetNeedsTwoGamesMoreAndATiebreakDecidesAtGamesAll() {
		Scoreboard m = match(3, 3);
		for (int g = 0; g < 2; g++) {
			first(m, 4);
			second(m, 4);
		}
		first(m, 4);
		assertEquals(0, m.setsWon[0]);
		assertEquals(3, m.gameScores[0][0]);
		second(m, 4);
		assertTrue(m.tiebreak);
		assertEquals(3, m.gameScores[1][0]);

		// the serve passes after the tiebreak's first point, then every two
		boolean serve = m.serveFirst;
		first(m, 1);
		assertEquals(!serve, m.serveFirst);
		second(m, 1);
		assertEquals(!serve, m.serveFirst);
		second(m, 1);
		assertEquals(serve, m.serveFirst);

		// tiebreak points are counts: 3-2 is no game point, 6-2 is one that wins the set
		first(m, 2);
		assertFalse(m.refreshPointFlags());
		first(m, 3);
		assertEquals(6, m.points[0]);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.firstAdvantage);
		assertEquals(4, m.pointsToGo);
		second(m, 4);
		first(m, 1);
		assertEquals("7 - 6", m.points[0] + " - " + m.points[1]);
		assertFalse(m.addSecondPoint());
		assertFalse(m.addFirstPoint());
		assertTrue(m.tiebreak);
		assertTrue(m.addFirstPoint());
		assertFalse(m.tiebreak);
		assertEquals(4, m.gameScores[0][0]);
		assertEquals(1, m.setsWon[0]);
		assertEquals(1, m.gameIndex);

		// second set 3-0 to the second player
		second(m, 12);
		assertEquals(3, m.gameScores[1][1]);
		assertEquals(1, m.setsWon[1]);
		assertEquals(2, m.gameIndex);
	}

	@Test
	public void gameBreakSetAndMatchPoints() {
		Scoreboard m = match(6, 3);
		first(m, 3);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.firstGamePointServing);
		assertFalse(m.firstAdvantage);
		assertEquals(3, m.pointsToGo);
		m.addSecondPoint();
		m.refreshPointFlags();
		assertEquals(2, m.pointsToGo);
		m.addFirstPoint();

		// the second player serves: 0-40 is a break point for the first
		first(m, 3);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.firstGamePointReturning);
		assertFalse(m.firstGamePointServing);
		m.addFirstPoint();

		// 2-0, the first player serving at 0-40: break point for the second
		second(m, 3);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.secondGamePointServing);
		assertFalse(m.secondGamePointReturning);
		assertFalse(m.firstGamePointServing);
		second(m, 1);
		m.refreshPointFlags();
		assertFalse(m.secondAdvantage);

		// 5-3: a game point that would win the set
		m.gameScores[0][0] = 5;
		m.gameScores[1][0] = 3;
		first(m, 3);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.firstAdvantage);
		assertFalse(m.firstWinsSet);
		m.addFirstPoint();
		assertEquals(1, m.setsWon[0]);

		// a set up, 5-4: winning the game wins the set and the match
		m.gameScores[0][1] = 5;
		m.gameScores[1][1] = 4;
		first(m, 3);
		assertTrue(m.refreshPointFlags());
		assertTrue(m.firstAdvantage);
		assertTrue(m.firstWinsSet);
		m.addSecondPoint();
		m.addSecondPoint();
		m.addSecondPoint();
		assertFalse(m.refreshPointFlags());

		// the second player at 4-6 in a one-set match holds set and match point
		Scoreboard one = match(6, 1);
		one.gameScores[0][0] = 2;
		one.gameScores[1][0] = 5;
		second(one, 3);
		assertTrue(one.refreshPointFlags());
		assertTrue(one.secondAdvantage);
		assertTrue(one.secondWinsSet);
	}
}
