/*
 * Drives the first mission through GameHarness with key bits and plain ticks to check that enemies
 * close in and hurt the heroes, that shots fly, that a boss's hp bar is drawn and then removed,
 * that allies follow and fight, and that the mission's attack quota and the freeze hold. The
 * helpers read the live actor list (firstActor through nextActor) and the hero stats that
 * GameDisplay shares. Tests that draw swap in their own Image as GameDisplay.graphics and put the
 * old one back in a finally block. thaw runs after each test and also between the leads of the
 * three-lead freeze test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Enemies and allies, the AI attack quota and the freeze; stats are set only where luck would decide. */
public class EnemyTest extends GameHarness {
    /**
     * FIRE is the same bit newGame taps to leave the title; LEFT and RIGHT are direction bits
     * passed to GameDisplay.press.
     */
    static final int FIRE = 1 << 20, LEFT = 4, RIGHT = 8;

    /** Melting ice thaws every hero: no freeze outlives a test. */
    @After
    public void thaw() {
        // This runs only while in play with a lead, so a test that ended on the title spawns
        // nothing. It spawns one more ice actor at the lead, then ticks until no type 31 actor is
        // left, at most 200 ticks.
        if (GameDisplay.gameState == GameDisplay.PLAY && lead() != null) {
            Actor.spawn(31, 0, lead().xPos, lead().yPos, false);
            for (int t = 0; t < 200 && inPlay(31) > 0; t++) {
                ticks(1);
            }
        }
    }

    static Actor[] inPlay() {
        // The list ends at a negative index; an array of POOL entries holds it, and copyOf trims
        // it to the n actors found, in list order.
        Actor[] all = new Actor[GameDisplay.POOL];
        int n = 0;
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            all[n++] = GameDisplay.actors[i];
        }
        return java.util.Arrays.copyOf(all, n);
    }

    static int inPlay(int type) {
        int n = 0;
        for (Actor a : inPlay()) {
            n += a.type == type ? 1 : 0;
        }
        return n;
    }

    /** 1: heroes outlast the test and never evade; 2: enemies outlast the test and never crit. */
    static void sturdy(int who) {
        // The who & 1 test sits in the loop condition, so the loop runs three times or not at all.
        for (int k = 0; k < 3 && (who & 1) != 0; k++) {
            GameDisplay.heroStats[k].hp = GameDisplay.heroStats[k].maxHp = 30000;
            GameDisplay.heroStats[k].evasion = 0;
        }
        for (Actor a : inPlay()) {
            if ((who & 2) != 0 && GameDisplay.isMonster(a)) {
                a.stats.hp = a.stats.maxHp = 30000;
                a.stats.critRate = 0;
            }
        }
    }

    static int heroHp() {
        return GameDisplay.heroStats[0].hp + GameDisplay.heroStats[1].hp + GameDisplay.heroStats[2].hp;
    }

    /** Stage 0 with hero k alone (the others down), picked as lead by the menu's Lead row. */
    static Actor alone(int k) {
        newGame();
        GameDisplay.menuAction(12, 0, k);
        // The hp values are set before setStage(0) and the tick after it, because the stage's
        // actors are rebuilt at the end of that tick; sturdy then raises all three heroes' hp.
        for (int j = 0; j < 3; j++) {
            GameDisplay.heroStats[j].hp = j == k ? 1 : 0;
        }
        GameDisplay.level.setStage(0);
        ticks(1);
        sturdy(1);
        return lead();
    }

    /** Stage 1 of the first mission (the boss's), past its opening script. */
    static void stageOne() {
        newGame();
        GameDisplay.level.setStage(1);
        // i == 0 forces one tap even though scriptActive is read before the first tick rebuilds
        // the stage; after that 1 << 16 is tapped until the script ends, at most 300 taps.
        for (int i = 0; i < 300 && (i == 0 || GameDisplay.scriptActive); i++) {
            tap(1 << 16);
        }
    }

    static void near(Actor hero, Actor enemy) {
        // Positions are in 1/256 px, so 30 << 8 is 30 pixels.
        hero.xPos = enemy.xPos - (30 << 8);
        hero.yPos = enemy.yPos;
    }

    @Test
    public void enemiesWalkToTheHeroesAndHitThem() {
        newGame();
        sturdy(2);
        Actor enemy = placed(2);
        int x = enemy.xPos;
        int hp = heroHp();
        // Walking right for 60 ticks brings the heroes toward the enemy; then up to 1000 ticks
        // wait for the first hero hp loss.
        hold(RIGHT, 60);
        for (int t = 0; t < 1000 && heroHp() == hp; t++) {
            ticks(1);
        }
        // The heroes start to the enemy's left, so a smaller x means it walked toward them.
        assertTrue("the enemy walks to the heroes", enemy.xPos < x);
        assertTrue("a hero loses hp", heroHp() < hp);
        boolean red = false;
        for (Object o : GameDisplay.effects) {
            red |= ((FloatingText) o).world && ((FloatingText) o).colour == 0xff4040;
        }
        assertTrue("a style-2 damage number", red);
    }

    @Test
    public void aRangedShotFliesAndHurts() {
        stageOne();
        sturdy(3);
        Actor hero = lead();
        near(hero, placed(0));
        // The hero ends 60 px left of the type 0 enemy.
        hero.xPos -= 30 << 8;
        boolean flew = false;
        boolean hurt = false;
        for (int t = 0; t < 2000 && !hurt; t++) {
            Actor shot = null;
            for (Actor a : inPlay()) {
                // The loop keeps the last spawned (params null) actor of type 0, 32 or 33 in list
                // order, so one shot is followed at a time.
                shot = a.params == null && (a.type == 0 || a.type == 32 || a.type == 33) ? a : shot;
            }
            int x = shot == null ? 0 : shot.xPos;
            int hp = heroHp();
            ticks(1);
            // A shot flies when it is still in the pool (slot >= 0) after the tick and its x has
            // changed.
            flew |= shot != null && shot.slot >= 0 && shot.xPos != x;
            for (Actor h : new Actor[] {Actor.leadA, Actor.leadB, Actor.leadC}) {
                // A shot hurts when it left the pool during the tick, the heroes' total hp fell,
                // and its last x was within 30 px of some hero.
                hurt |= shot != null && shot.slot < 0 && heroHp() < hp && Math.abs(x - h.xPos) < 30 << 8;
            }
        }
        assertTrue("the shot flies", flew);
        assertTrue("the shot hurts the hero it reaches", hurt);
    }

    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    @Test
    public void theBossShowsItsHpBarUntilItDies() {
        stageOne();
        sturdy(1);
        Actor boss = placed(8);
        // For a level 5 boss the expected hpGain is 150.
        assertEquals("a boss gains by its level", boss.stats.level * 30, boss.stats.hpGain);
        Actor hero = lead();
        // Attack is set a tenth of the max hp above the boss's defense; for defense 40 and max hp
        // 2000 that is 240.
        hero.stats.attack = (short) (boss.stats.defense + boss.stats.maxHp / 10);
        near(hero, boss);
        Image screen = Image.createImage(240, 320);
        Graphics g = GameDisplay.graphics;
        GameDisplay.graphics = screen.getGraphics();
        try {
            tap(FIRE);
            for (int t = 0; t < 40 && boss.stats.hp == boss.stats.maxHp; t++) {
                ticks(1);
            }
            // (9, 19) lies on the bar's grey frame, (12, 22) at the left end of the red fill, and
            // (228, 22) near its right end, which turns dark once the fill has shrunk.
            assertEquals("bar frame", 0xc0c0c0, pixel(screen, 9, 19));
            assertEquals("bar fill", 0xd02020, pixel(screen, 12, 22));
            assertEquals("the fill has shrunk", 0x202020, pixel(screen, 228, 22));
            boss.stats.hp = 1;
            // Any hit that lands takes at least 1 hp, so with hp 1 one landed hit kills; fire is
            // held 3 ticks at a time, up to 100 times.
            for (int t = 0; t < 100 && Mission.bossKills == 0; t++) {
                hold(FIRE, 3);
            }
            assertEquals(1, Mission.bossKills);
            assertTrue("the bar goes", pixel(screen, 9, 19) != 0xc0c0c0 && pixel(screen, 12, 22) != 0xd02020);
        } finally {
            GameDisplay.graphics = g;
        }
    }

    @Test
    public void alliesFollowTheLeadAndBeatAnEnemyOnTheirOwnStats() throws Exception {
        newGame();
        Actor hero = lead();
        Actor enemy = placed(2);
        for (Actor a : inPlay()) {
            // Every monster moves 600 px right so none meets the heroes while they walk.
            a.xPos += GameDisplay.isMonster(a) ? 600 << 8 : 0;
        }
        Actor[] allies = {Actor.leadB, Actor.leadC};
        int[] from = {allies[0].xPos, allies[1].xPos};
        hold(RIGHT, 100);
        ticks(40);
        for (int k = 0; k < 2; k++) {
            assertTrue("ally " + k + " follows", allies[k].xPos - from[k] > 80 << 8);
            assertTrue("ally " + k + " stays near", Math.abs(allies[k].xPos - hero.xPos) < 120 << 8);
        }
        // The enemy is put 150 px behind the lead and the lead gets no keys, so an anim below 34,
        // the fire chain's first, and an unchanged x show the kill is the allies'.
        enemy.xPos = hero.xPos - (150 << 8);
        enemy.yPos = hero.yPos;
        int x = hero.xPos;
        int slot = enemy.slot;
        for (int t = 0; t < 1500 && Mission.enemyKills == 0; t++) {
            ticks(1);
            assertTrue("the lead does not attack", hero.anim < 34);
        }
        assertEquals("the allies' kill", 1, Mission.enemyKills);
        assertEquals(x, hero.xPos);
        assertSame("B on its own stats", GameDisplay.heroStats[1], Actor.leadB.stats);
        assertSame(GameDisplay.heroStats[2], Actor.leadC.stats);
        // targetSlot is private to Actor, so reflection reads it; neither ally may still hold the
        // dead enemy's slot.
        java.lang.reflect.Field target = Actor.class.getDeclaredField("targetSlot");
        target.setAccessible(true);
        for (int k = 0; k < 2; k++) {
            assertTrue("ally " + k + " drops the killed enemy", target.getInt(allies[k]) != slot);
        }
    }

    @Test
    public void noStandOffAtTheEdgeOfSight() {
        stageOne();
        hold(RIGHT, 90);
        Actor enemy = placed(0);
        int[] x = {enemy.xPos, Actor.leadB.xPos};
        ticks(300);
        assertTrue("the enemy 130 px off engages", enemy.xPos != x[0]);
        assertTrue("B follows the lead", Actor.leadB.xPos != x[1]);
    }

    static int waits;

    /** One tick: placed enemies that start an attack from modes 0-4; those sent to wait (mode 40) add to waits. */
    static int attackStarts() {
        // before is indexed by pool slot, so before[a.slot] gives each actor's mode from before
        // the tick.
        int[] before = new int[GameDisplay.POOL];
        for (int i = 0; i < before.length; i++) {
            before[i] = GameDisplay.actors[i].mode;
        }
        ticks(1);
        int n = 0;
        for (Actor a : inPlay()) {
            int m = a.mode;
            // Only placed monsters in modes 0 to 4 before the tick count; mode 40 after it counts
            // as a wait, modes 5, 6, 33, 35, 38 and 42 to 45 as an attack start.
            if (GameDisplay.isMonster(a) && a.params != null && before[a.slot] <= 4) {
                waits += m == 40 ? 1 : 0;
                n += m == 5 || m == 6 || m == 33 || m == 35 || m == 38 || m >= 42 && m <= 45 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void enemyAttacksKeepToTheMissionQuotaUntilTheCooldownEnds() {
        newGame();
        Mission m = GameDisplay.level;
        sturdy(3);
        // The mission's own aiCooldown replaces this 100000 only after the 300 quiet ticks, and
        // attacks must then start again within 3000 ticks.
        Actor.aiCooldown = 100000;
        waits = 0;
        int starts = 0;
        GameDisplay.press(RIGHT);
        // Right is held for the first 60 ticks to close in; the loop stops at the first enemy sent
        // to wait, when the starts must equal aiLimit.
        for (int t = 0; t < 3000 && waits == 0; t++) {
            if (t == 60) {
                GameDisplay.unpress(RIGHT);
            }
            starts += attackStarts();
        }
        GameDisplay.unpress(RIGHT);
        assertEquals("attacks started before an enemy had to wait", m.aiLimit, starts);
        for (int t = 0; t < 300; t++) {
            starts += attackStarts();
        }
        assertEquals("none while the cooldown runs", m.aiLimit, starts);
        Actor.aiCooldown = m.aiCooldown;
        for (int t = 0; t < 3000 && starts == m.aiLimit; t++) {
            starts += attackStarts();
        }
        assertTrue("attacks start again after the cooldown", starts > m.aiLimit);
    }

    /** Beside the type 7 enemy until its freeze places the ice (two type 31 actors). */
    static boolean freeze(Actor hero) {
        near(hero, placed(7));
        for (int t = 0; t < 5000 && inPlay(31) == 0; t++) {
            ticks(1);
        }
        return inPlay(31) > 0;
    }

    @Test
    public void aFrozenLeadStandsStillUntilTheIceEnds() {
        String walked = "";
        for (int k = 0; k < 3; k++) {
            Actor hero = alone(k);
            assertTrue(freeze(hero));
            int x = hero.xPos;
            GameDisplay.press(LEFT);
            boolean moved = false;
            // The loop ticks once before testing and keeps ticking while any ice remains; left
            // stays pressed throughout, so any x change means a frozen lead walked.
            for (ticks(1); inPlay(31) > 0; ticks(1)) {
                moved |= hero.xPos != x;
            }
            // Each lead that moved while frozen adds its letter, so a failure names them, for
            // example "AC".
            walked += moved ? "ABC".substring(k, k + 1) : "";
            x = hero.xPos;
            ticks(20);
            GameDisplay.unpress(LEFT);
            assertTrue("lead " + k + " walks once the ice has gone", hero.xPos != x);
            // @After runs only once the whole test ends, so the ice is cleared here before the
            // next lead's new game.
            thaw();
        }
        assertEquals("frozen leads that walked", "", walked);
    }

    @Test
    public void aFrozenAllyStandsStillUntilTheIceEnds() {
        newGame();
        sturdy(1);
        Actor a = Actor.leadA;
        Actor b = Actor.leadB;
        near(a, placed(7));
        for (int t = 0; t < 5000 && inPlay(31) < 4; t++) {
            // B waits at (40, 150) px until the first ice appears, then is kept on A's spot each
            // tick; four ice actors, two per frozen hero, mean both are frozen.
            b.xPos = inPlay(31) == 0 ? 40 << 8 : a.xPos;
            b.yPos = inPlay(31) == 0 ? 150 << 8 : a.yPos;
            ticks(1);
        }
        assertEquals("the blow that froze A froze B", 4, inPlay(31));
        for (int x = b.xPos; inPlay(31) == 4; ticks(1)) {
            assertEquals("B does not walk", x, b.xPos);
            // Modes 5 and 10 to 26 count as attacking here.
            assertFalse("B does not attack", b.mode == 5 || b.mode >= 10 && b.mode <= 26);
        }
    }

    @Test
    public void theIceEndsWithItsStage() {
        assertTrue(freeze(alone(0)));
        // Reloading stage 0 rebuilds the actors, so lead() is read again after the tick.
        GameDisplay.level.setStage(0);
        ticks(1);
        int x = lead().xPos;
        hold(LEFT, 30);
        assertTrue("the reloaded lead walks", lead().xPos != x);
    }

    @Test
    public void leadCSteersItsSkillThree() {
        Actor c = alone(2);
        c.xPos = 140 << 8;
        c.yPos = 200 << 8;
        // Key 16 is the skill-three key; the steering anim is 57 + rankThree, 58 at rank 1, and
        // the start at (140, 200) px leaves room to turn left.
        tap(16);
        GameDisplay.press(LEFT);
        for (int t = 0; t < 60 && c.anim != 57 + c.stats.rankThree; t++) {
            ticks(1);
        }
        int x = c.xPos;
        ticks(4);
        GameDisplay.unpress(LEFT);
        assertEquals(57 + c.stats.rankThree, c.anim);
        assertTrue("C turns left in its steering anim", c.xPos < x);
    }
}
