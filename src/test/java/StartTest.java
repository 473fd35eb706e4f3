/*
 * Checks the title state, the state after a new game, and the lead's walking: its position,
 * animation and the camera that follows it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The title, a new game on the first stage, and walking the lead.
 */
public class StartTest extends GameHarness {
    @Test
    public void titleThenFirstStage() {
        assertEquals(GameDisplay.TITLE, GameDisplay.gameState);
        newGame();
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        assertSame(Mission.levels[0], GameDisplay.level);
        assertEquals(0, GameDisplay.stage);
        assertNotNull(Actor.leadA);
        assertNotNull(Actor.leadB);
        assertNotNull(Actor.leadC);
        assertSame(GameDisplay.heroStats[0], Actor.leadA.stats);
        assertFalse(GameDisplay.isAreaClear());
        // The first map row, at 16 units per column, spans more than 240 units, so the camera has
        // room to scroll.
        assertTrue(GameDisplay.mapCols[0] * 16 > 240);
    }

    @Test
    public void walkFollowAndBlock() {
        newGame();
        Progress.enemyAiEnabled = false;
        try {
            Actor a = Actor.leadA;
            a.xPos = 200 << 8;
            a.yPos = 230 << 8;
            hold(8, 20);
            assertEquals(1, a.anim);
            assertTrue((a.xPos >> 8) > 230);
            // The camera trails the lead by 120: lead x minus 120.
            assertEquals((a.xPos >> 8) - 120, GameDisplay.cameraX);
            hold(4096, 10);
            assertTrue((a.yPos >> 8) > 230);
            // Holding key 256 for 200 ticks reaches the left edge, where x is held between 0 and 8
            // and the camera sits at 0.
            hold(256, 200);
            assertTrue((a.xPos >> 8) <= 8 && (a.xPos >> 8) >= 0);
            assertEquals(0, GameDisplay.cameraX);
            // The blocking tiles of row 9 span x 352-415.
            a.xPos = 300 << 8;
            a.yPos = 165 << 8;
            hold(1024, 40);
            // The lead is stopped at 343, short of the blocking tiles that begin at 352.
            assertEquals(343, a.xPos >> 8);
            hold(2 | 4096, 1);
            ticks(5);
            // With the keys released, the lead returns to anim 0.
            assertEquals(0, a.anim);
        } finally {
            Progress.enemyAiEnabled = true;
        }
    }
}
