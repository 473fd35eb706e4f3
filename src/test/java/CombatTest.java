import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Attack, skills, breakables and feedback, and the damage and mp rules they rest on, played on
 * the first stage with the keys.
 */
public class CombatTest extends GameHarness {
    static final int FIRE = 512, SEVEN = 2048, NINE = 8192, ZERO = 16, RIGHT = 8;

    @After
    public void restore() {
        Progress.enemyAiEnabled = true;
    }

    /** A new game where the enemies stand still; only hero A when solo. */
    static void start(boolean solo) {
        newGame();
        if (solo) {
            Progress.heroBJoined = false;
            Progress.heroCJoined = false;
            GameDisplay.loadStage();
        }
        Progress.enemyAiEnabled = false;
    }

    /** The melee enemy (type 2) with 5000 hp and the lead 20 px to its left, facing it. */
    static Actor faceEnemy(Actor lead) {
        Actor e = placed(2);
        e.stats.hp = e.stats.maxHp = 5000;
        lead.xPos = e.xPos - (20 << 8);
        lead.yPos = e.yPos;
        return e;
    }

    static boolean shaking(Actor lead) {
        return GameDisplay.cameraX != (lead.xPos >> 8) - 120;
    }

    @Test
    public void fireRunsTheChainHitsAndCombos() {
        start(true);
        Actor a = Actor.leadA;
        Actor e = faceEnemy(a);
        boolean[] seen = new boolean[67];
        int combo = 0;
        boolean text = false, spark = false, stagger = false;
        for (int t = 0; t < 45; t++) {
            tap(FIRE);
            seen[a.anim] = true;
            combo = Math.max(combo, Actor.comboCount);
            text |= !GameDisplay.effects.isEmpty();
            spark |= find(22, false) != null;
            stagger |= e.mode == 8;
        }
        for (int anim = 34; anim <= 38; anim++) {
            assertTrue("anim " + anim, seen[anim]);
        }
        assertTrue(e.stats.hp < 5000);
        assertTrue(text && spark && stagger);
        assertTrue(combo >= 3);
        // The combo lapses 20 ticks after the last hit (the falling shots of anim 37 may still land).
        for (int t = 0; t < 100 && Actor.comboCount != 0; t++) {
            ticks(1);
        }
        assertEquals(0, Actor.comboCount);
    }

    @Test
    public void damageRuleFloorCritAndMiss() {
        // Defense far above attack still takes 1.
        FloatingText t = firstHit(0, (short) 10000, (short) 0);
        assertEquals("1", t.text);
        assertEquals(4999, placed(2).stats.hp);
        // A certain crit shows the critical look and takes what it shows.
        t = firstHit(1001, (short) 0, (short) 0);
        assertTrue(t.crit && t.text.endsWith("!"));
        assertEquals(5000 - Integer.parseInt(t.text.substring(0, t.text.length() - 1)), placed(2).stats.hp);
        // A certain evasion shows "miss" and leaves hp alone.
        t = firstHit(0, (short) 0, (short) 1001);
        assertEquals("miss", t.text);
        assertEquals(5000, placed(2).stats.hp);
    }

    static FloatingText firstHit(int critRate, short defense, short evasion) {
        start(true);
        Actor e = faceEnemy(Actor.leadA);
        Actor.leadA.stats.critRate = (short) critRate;
        e.stats.defense = defense;
        e.stats.evasion = evasion;
        for (int t = 0; t < 20 && GameDisplay.effects.isEmpty(); t++) {
            tap(FIRE);
        }
        assertEquals(1, GameDisplay.effects.size());
        return (FloatingText) GameDisplay.effects.elementAt(0);
    }

    /** From the start position (camera at 0), as a new player would; the skills run to their end. */
    @Test
    public void sevenNineZeroStartSkillsAndPayByRank() {
        start(false);
        Actor a = Actor.leadA;
        PlayerStats s = a.stats;
        s.rankOne = 1;
        int[] keys = {SEVEN, NINE, ZERO};
        int[] anims = {41, 49, 54};
        int[] costs = {s.skillCosts[0] + 20, s.skillCosts[1] + 10, s.skillCosts[2] + 10};
        for (int k = 0; k < 3; k++) {
            int before = s.energy;
            tap(keys[k]);
            assertEquals("skill " + k, anims[k], a.anim);
            assertEquals("skill " + k, before - costs[k], s.energy);
            for (int t = 0; t < 120 && a.mode != 0; t++) {
                ticks(1);
            }
            assertEquals(0, a.mode);
        }
    }

    @Test
    public void tooLittleMpStartsNothing() {
        start(false);
        PlayerStats s = Actor.leadA.stats;
        s.energy = (short) (s.skillCosts[0] + 9);
        tap(SEVEN);
        assertEquals(0, Actor.leadA.anim);
        assertEquals(s.skillCosts[0] + 9, s.energy);
        // Hero B leading with 1 mp: skill one (cost 25) must not start (its cost is tested against B's mp as it is).
        Actor.controlledHero = 1;
        GameDisplay.heroStats[1].energy = 1;
        tap(SEVEN);
        assertTrue(Actor.leadB.anim < 39);
        assertEquals(1, GameDisplay.heroStats[1].energy);
        // With mp enough for skill one (25) but not for skill three (35), skill three must not start.
        GameDisplay.heroStats[1].energy = 34;
        tap(ZERO);
        assertTrue(Actor.leadB.anim < 39);
        assertEquals(34, GameDisplay.heroStats[1].energy);
    }

    /** Skill two is priced by its own rank, not by skill one's. */
    @Test
    public void skillTwoTestsMpByItsOwnRank() {
        start(false);
        PlayerStats s = Actor.leadA.stats;
        s.rankOne = 1;
        s.energy = (short) (s.skillCosts[1] + 10);
        tap(NINE);
        assertEquals(49, Actor.leadA.anim);
        assertEquals(0, s.energy);
    }

    @Test
    public void blockerStopsTheHeroAndBreaks() {
        start(true);
        Actor a = Actor.leadA;
        Actor b = placed(15);
        int index = b.dataIndex;
        a.xPos = b.xPos - (40 << 8);
        a.yPos = b.yPos;
        hold(RIGHT, 15);
        assertTrue((a.xPos >> 8) <= (b.xPos >> 8) - 20);
        a.xPos = b.xPos - (30 << 8);
        a.yPos = b.yPos;
        for (int t = 0; t < 400 && b.anim != 1; t++) {
            tap(FIRE);
        }
        assertEquals(1, b.anim);
        ticks(30);
        assertNull(placed(15));
        assertTrue((GameDisplay.actorStates[index] & 0x400) != 0);
    }

    /** The frame is drawn into an image of ours, where the flash shows as a white corner. */
    @Test
    public void heavyHitShakesAndFlashFrameFlashes() {
        start(true);
        Actor a = Actor.leadA;
        faceEnemy(a);
        Graphics saved = GameDisplay.graphics;
        Image screen = Image.createImage(240, 320);
        GameDisplay.graphics = screen.getGraphics();
        int[] px = new int[1];
        int shakeAnim = -1;
        boolean flash = false;
        try {
            for (int t = 0; t < 40; t++) {
                tap(FIRE);
                if (shakeAnim < 0 && shaking(a)) {
                    shakeAnim = a.anim;
                }
                screen.getRGB(px, 0, 1, 2, 2, 1, 1);
                flash |= (px[0] & 0xffffff) == 0xffffff;
            }
        } finally {
            GameDisplay.graphics = saved;
        }
        assertEquals(38, shakeAnim);
        assertTrue(flash);
    }

    /** The other heroes wait far off, so only the lead's own hits can shake. */
    @Test
    public void heavyHitsShakeForLeadsBAndC() {
        for (int k = 1; k <= 2; k++) {
            start(false);
            Actor.controlledHero = (byte) k;
            Actor lead = GameDisplay.lead();
            Actor[] heroes = {Actor.leadA, Actor.leadB, Actor.leadC};
            for (int h = 0; h < 3; h++) {
                heroes[h].xPos = 40 << 8;
            }
            faceEnemy(lead);
            boolean shook = false;
            for (int t = 0; t < 40; t++) {
                tap(FIRE);
                shook |= shaking(lead);
            }
            assertTrue("lead " + k, shook);
        }
    }
}
