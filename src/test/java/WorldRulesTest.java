/*
 * Checks world rules by driving enemies and sprites directly, with no game thread stepping them.
 * Each test takes a game from GameTest.game(true) and enemies from GameTest.enemy, then calls hit,
 * update, tick or walk and asserts on health, guard, animation, state or position. GameTest.until
 * steps the game up to a given count of updates until a condition holds.
 */
import static org.junit.Assert.*;

import org.junit.*;

/** The game world's rules: enemy hits, hearing, fall damage, the yakuza's landing spot, walking, the map's edge, explosions. */
public class WorldRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		GameTest.boot();
	}

	@Test
	public void hitsBlockedAndClean() throws Exception {
		Game g = GameTest.game(true);
		Enemy soldier = GameTest.enemy(g, GameTest.SOLDIER);
		Sprite s = soldier.sprite;
		// An 8-point blocked hit leaves health 6 and guard 4, so a later 3-point blocked hit is
		// absorbed in full.
		assertTrue(soldier.hit(0, 8, false));
		assertEquals("blocked: damage less guard", 6, s.health);
		assertEquals("the guard wears", 4, soldier.guard);
		assertTrue("a small overshoot staggers", s.animation == 28 || s.animation == 29);
		soldier.hit(0, 3, false);
		assertEquals("all blocked", 6, s.health);
		// A clean hit ignores the guard: 4 points take health from 6 to 2, and the guard drops
		// from 4 to 3.
		soldier.hit(0, 4, true);
		assertEquals("clean: all of it", 2, s.health);
		assertEquals(3, soldier.guard);
		assertEquals(13, s.animation);
		// With the guard at 3, an 8-point hit overshoots it by 5, enough to knock back rather than
		// stagger.
		soldier.hit(0, 8, false);
		assertEquals("a large overshoot knocks back", 13, s.animation);
		assertTrue("a soldier dies when it lands", GameTest.until(g, 30, () -> soldier.state == GameTest.DEAD));

		// Each row gives an enemy type and the death animation it must show after a 100-point
		// clean hit.
		int[][] deaths = {{GameTest.BALL, 19}, {GameTest.CYBORG, 28}, {GameTest.YAKUZA, 13}};
		for (int[] death : deaths) {
			Enemy e = GameTest.enemy(g, death[0]);
			assertTrue(e.hit(0, 100, true));
			assertEquals(death[1], e.sprite.animation);
			assertEquals(GameTest.DEAD, e.state);
			assertFalse("the dead take no hits", e.hit(0, 100, true));
		}
		Enemy mine = GameTest.enemy(g, GameTest.MINE);
		assertFalse("no weapon harms a mine", mine.hit(0, 100, true));
		// The two-argument hit also reports no hit on a mine.
		assertFalse(mine.hit(0, 1));
		mine.sprite.active = true;
		mine.update();
		assertEquals("a touched mine blows up", GameTest.DEAD, mine.state);
	}

	@Test
	public void cyborgHearsTheNoisyPlayer() throws Exception {
		Game g = GameTest.game(true);
		Enemy cyborg = GameTest.enemy(g, GameTest.CYBORG);
		cyborg.sprite.active = true;
		cyborg.sprite.flip = 0;
		// It faces left and the player is behind it: only hearing wakes it.
		int[][] cellsNoiseState = {{10, 1000, 0}, {3, 18, 0}, {3, 19, 1}};
		for (int[] c : cellsNoiseState) {
			// The target is placed c[0] cells, 16 pixels each, to the right of the left-facing
			// cyborg.
			Enemy.setTarget(cyborg.sprite.x + c[0] * 16, cyborg.sprite.y, 0);
			g.player.noise = c[1];
			cyborg.update();
			assertEquals(c[2], cyborg.state);
		}
	}

	@Test
	public void soldierFallDamage() throws Exception {
		Game g = GameTest.game(true);
		Enemy soldier = GameTest.enemy(g, GameTest.SOLDIER);
		Sprite s = soldier.sprite;
		// The 1-point hit takes health to 29; the fall from 5 cells up then costs (5 - 2) * 5 =
		// 15, ending at 14.
		s.health = 30;
		s.y -= 5 * 16;
		soldier.hit(0, 1, true);
		assertTrue(GameTest.until(g, 60, () -> s.health < 29));
		assertEquals("five cells cost (5 - 2) * 5", 29 - 15, s.health);
	}

	@Test
	public void yakuzaLandsOnAFreeSpot() throws Exception {
		Game g = GameTest.game(true);
		Enemy yakuza = GameTest.enemy(g, GameTest.YAKUZA);
		Sprite s = yakuza.sprite, p = g.player.sprite;
		Grid grid = g.map.grid;
		// Clears columns 2 to 8 and rows 5 to 9, leaving a floor of tile 1 along row 9.
		for (int column = 2; column <= 8; column++)
			for (int row = 5; row <= 9; row++)
				grid.setTile(column, row, (short) (row == 9 ? 1 : 0));
		int x = grid.columnToX(5), y = 9 * 16;
		// A solid tile at column 3, row 8 takes away the spot left of x, so the first landing goes
		// right.
		grid.setTile(3, 8, (short) 1);
		p.setAnimation(1);
		reappear(yakuza, x, y);
		assertTrue(s.visible);
		assertArrayEquals("right, facing left", new int[] {x + 24, y, 0}, new int[] {s.x, s.y, s.flip});
		grid.setTile(7, 8, (short) 1);
		reappear(yakuza, x, y);
		assertFalse("no free spot", s.visible);
		// With the player in animation 0, the yakuza lands 32 pixels above the target in animation
		// 23.
		p.setAnimation(0);
		reappear(yakuza, x, y);
		assertArrayEquals("above a standing player", new int[] {x, y - 32, 23}, new int[] {s.x, s.y, s.animation});
		grid.setTile(3, 8, (short) 0);
		p.setAnimation(1);
		reappear(yakuza, x, y);
		assertArrayEquals("left, facing right", new int[] {x - 24, y, GameTest.MIRROR}, new int[] {s.x, s.y, s.flip});
	}

	/** After a hit the yakuza hides, then picks where to land by the target. */
	static void reappear(Enemy yakuza, int x, int y) {
		Enemy.setTarget(x, y, 0);
		// State 3 with animation 0 sets the yakuza as just hit; the first update hides it and the
		// second picks the spot.
		yakuza.state = 3;
		yakuza.sprite.setAnimation(0);
		yakuza.sprite.active = true;
		yakuza.update();
		assertFalse(yakuza.sprite.visible);
		yakuza.update();
	}

	@Test
	public void walkStepsOnlyOnANewImage() throws Exception {
		Sprite p = GameTest.game(true).player.sprite;
		int x = p.x;
		// Animation 0 has one image, so ticks never change it and walk never moves the sprite.
		p.setAnimation(0, true, true);
		for (int i = 0; i < 3; i++) {
			p.tick();
			p.walk();
		}
		assertEquals("standing has one image", x, p.x);
		p.setAnimation(1, true, true);
		p.tick();
		p.walk();
		// A single tick of animation 1 reaches a new image, so walk moves 2 pixels toward the
		// facing side, left when flip is 0.
		assertEquals(x + (p.flip == 0 ? -2 : 2), p.x);
	}

	@Test
	public void outsideTheMapIsSolid() throws Exception {
		Scene map = GameTest.game(true).map;
		Grid grid = map.grid;
		// Cell (0, 1) is cleared so it reads as empty, while each cell one step past any edge must
		// read as solid.
		grid.setTile(0, 1, (short) 0);
		assertFalse(map.isSolidCell(0, 1));
		assertTrue(map.isSolidCell(-1, 1) && map.isSolidCell(grid.columns, 1) && map.isSolidCell(0, -1) && map.isSolidCell(0, grid.rows));
		assertTrue("a pixel left of the map", map.isSolid(-1, 20));
	}

	@Test
	public void explosionSlotFreesAfterSixUpdates() throws Exception {
		EffectManager effects = new EffectManager(GameTest.game(true));
		// Effect type 4 is expected in slot 9; it stays active through five updates and is freed
		// on the sixth.
		effects.spawnEffect(4, 10, 10, 0, 0);
		for (int i = 0; i < 5; i++)
			effects.updateEffects();
		assertTrue(effects.effectActive[9]);
		effects.updateEffects();
		assertFalse(effects.effectActive[9]);
	}
}
