/*
 * Plays mission 1 through kills, exits and a scripted scene, then checks experience, the stage,
 * door actors, script state, checkpoints and the game state. The helpers find actors by type in
 * the linked actor list, kill an enemy by setting its hp to 1 and attacking from beside it, and
 * sweep up pickups. They also walk the lead into an exit until its door actor appears and skip a
 * running script by confirming its message. Many tests reach stage 1 first through
 * meetStageZeroQuota or useExit, so the order of kills and exits in those helpers sets the state
 * that later assertions read.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Experience, stages and exits, the scripted sequence and the checkpoint after a death, played on
 * mission 1: stage 0 (trigger quota 3, right exit at 930, door 9), stage 1 (left exit at 24 with
 * door 7, right exit with door 9, script 11 moving the NPC placement 10).
 */
public class ProgressTest extends GameHarness {
    static final int FIRE = 1 << 20;

    /** A left exit leaves spawnFlip set; clearing it keeps later tests' lead facing right. */
    @After
    public void faceRight() {
        GameDisplay.spawnFlip = false;
    }

    static Actor ofType(int type) {
        // Returns the first actor of the type that is not in mode 28, or null; kill and the tests
        // dereference the result, so the type must be present.
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            Actor a = GameDisplay.actors[i];
            if (a.type == type && a.mode != 28) {
                return a;
            }
        }
        return null;
    }

    /** Walks the lead beside the enemy and attacks until it dies; hp 1 makes any hit lethal. */
    static void kill(Actor e, boolean loot) {
        // The slot and the stage are captured so the loop can stop on any sign of a kill: the slot
        // changes, the mode becomes 28, or a kill that meets a quota moves the stage.
        int slot = e.slot;
        int stage = GameDisplay.stage;
        for (int n = 0; n < 40 && e.slot == slot && e.mode != 28 && GameDisplay.stage == stage; n++) {
            e.stats.hp = 1;
            lead().xPos = e.xPos - (20 << 8);
            lead().yPos = e.yPos;
            // Taps 8 to face right toward the enemy, then attacks for 4 ticks and waits 4 more, up
            // to 40 times.
            tap(8);
            hold(FIRE, 4);
            ticks(4);
        }
        assertTrue("enemy killed", e.slot != slot || e.mode == 28 || GameDisplay.stage != stage);
        // Loot is swept only while still in the same stage; after a stage change the pickups are
        // not in this list.
        if (loot && GameDisplay.stage == stage) {
            collect();
        }
    }

    /** Walks the lead over each pickup lying in the stage. */
    static void collect() {
        Actor p;
        // ofType(35) finds the first remaining pickup again each round, for at most 8 rounds,
        // until none is left.
        for (int n = 0; n < 8 && (p = ofType(35)) != null; n++) {
            lead().xPos = p.xPos - (16 << 8);
            lead().yPos = p.yPos;
            hold(8, 12);
        }
    }

    /** Walks into the exit holding dir until its door stands. */
    static void approach(int door, int dir) {
        // The lead starts at x 880 for a rightward exit or at 70 otherwise, at y 200, then steps
        // one tick at a time for up to 60 ticks until the door slot turns nonnegative.
        lead().xPos = (dir == 8 ? 880 : 70) << 8;
        lead().yPos = 200 << 8;
        for (int n = 0; GameDisplay.doorActors[door] < 0 && n < 60; n++) {
            hold(dir, 1);
        }
        assertEquals(19, GameDisplay.actors[GameDisplay.doorActors[door]].type);
    }

    /** Uses the exit with FIRE, then plays out the stage's script, confirming its message. */
    static void useExit(int door, int dir) {
        approach(door, dir);
        tap(FIRE);
        skipScript();
    }

    static void skipScript() {
        for (int n = 0; n < 300 && GameDisplay.scriptActive; n++) {
            // While the script is not waiting at an event, a tap with no key bits only lets time
            // pass.
            tap(Actor.scriptTriggered ? 1 << 16 : 0);
        }
    }

    /** A new game whose stage-0 quota of 3 kills is met; stage 1's script is played out. */
    static void meetStageZeroQuota(boolean loot) {
        newGame();
        // Killing types 2, 3 and 7 meets stage 0's quota of 3, and one tick later stage 1 loads.
        kill(ofType(2), loot);
        kill(ofType(3), loot);
        kill(ofType(7), loot);
        ticks(1);
        assertEquals(1, GameDisplay.stage);
        skipScript();
    }

    @Test
    public void killGivesExpToEachJoinedHero() {
        newGame();
        // With hero C marked as not joined, hero 2 must receive nothing, while heroes 0 and 1 each
        // receive the full reward rather than a share.
        Progress.heroCJoined = false;
        Actor e = ofType(2);
        int reward = e.stats.expReward;
        kill(e, false);
        assertTrue(reward > 0);
        assertEquals(reward, GameDisplay.heroStats[0].expProgress);
        assertEquals(reward, GameDisplay.heroStats[1].expProgress);
        assertEquals(0, GameDisplay.heroStats[2].expProgress);
    }

    @Test
    public void levelUpCarriesOverAndRefills() {
        newGame();
        PlayerStats a = GameDisplay.heroStats[0];
        int oldMax = a.maxHp;
        int points = a.statPoints;
        // Sitting 10 short of the threshold, the reward levels the hero up and carries reward
        // minus 10 into level 2, whose threshold is 400.
        a.expProgress = a.expNeeded - 10;
        a.hp = 10;
        Actor e = ofType(2);
        int reward = e.stats.expReward;
        kill(e, false);
        assertEquals(2, a.level);
        assertEquals(reward - 10, a.expProgress);
        assertEquals(400, a.expNeeded);
        assertEquals(points + 3, a.statPoints);
        assertTrue(a.maxHp > oldMax);
        assertEquals(a.maxHp, a.hp);
        assertNotNull("level-up aura", ofType(25));
    }

    @Test
    public void triggerWaitsForItsQuota() {
        newGame();
        kill(ofType(2), false);
        kill(ofType(3), false);
        // Two kills and three more ticks leave the stage unchanged; the third kill is what moves
        // it.
        ticks(3);
        assertEquals(0, GameDisplay.stage);
        kill(ofType(7), false);
        ticks(1);
        assertEquals(1, GameDisplay.stage);
        assertNotNull(ofType(0));
    }

    @Test
    public void triggerReleasesItsHeldPlacement() {
        newGame();
        GameDisplay.startMission(1);
        useExit(8, 8);
        assertEquals(1, GameDisplay.stage);
        // Entering stage 1 through the exit leaves placement 10 absent; the restarted run reaches
        // stage 1 through the trigger instead, and then the placement stands.
        assertFalse("held back when entered by the exit", standing(10));
        GameDisplay.startMission(1);
        kill(ofType(4), false);
        kill(ofType(6), false);
        kill(ofType(9), false);
        ticks(1);
        assertEquals(1, GameDisplay.stage);
        assertTrue("released by the trigger", standing(10));
    }

    static boolean standing(int dataIndex) {
        // Matches by dataIndex alone, whatever the actor's mode.
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            if (GameDisplay.actors[i].dataIndex == dataIndex) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitShowsDoorAndFireMovesOn() {
        newGame();
        approach(9, 8);
        // Walking away for 10 ticks clears the door slot back to -1.
        hold(4, 10);
        assertEquals("leaving frees the door", -1, GameDisplay.doorActors[9]);
        approach(9, 8);
        tap(FIRE);
        assertEquals(1, GameDisplay.stage);
        // The exit puts the lead at 44, 182 in stage 1, facing right.
        assertEquals(44, lead().xPos >> 8);
        assertEquals(182, lead().yPos >> 8);
        assertFalse(lead().flipX);
    }

    @Test
    public void exitSidesLeadBackAndNotPastTheLastArea() {
        newGame();
        useExit(9, 8);
        // The second right exit leaves from the last area; with the mission not cleared, the stage
        // and the play state stay as they are.
        useExit(9, 8);
        assertEquals("right exit of the last area, mission not cleared", 1, GameDisplay.stage);
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        useExit(7, 4);
        assertEquals(0, GameDisplay.stage);
        // Coming back by the left exit places the lead at x 600 and sets flipX.
        assertEquals(600, lead().xPos >> 8);
        assertTrue(lead().flipX);
        newGame();
        assertFalse("only an exit's entry turns the lead", lead().flipX);
    }

    @Test
    public void clearedMissionExitShowsResultThenNextMission() {
        meetStageZeroQuota(true);
        kill(ofType(0), true);
        kill(ofType(5), true);
        assertFalse(Mission.isCleared());
        kill(ofType(8), true);
        assertTrue(Mission.isCleared());
        assertEquals(1, Mission.bossKills);
        useExit(9, 8);
        assertEquals(GameDisplay.RESULT, GameDisplay.gameState);
        // Waits 10 ticks before confirming, as on the game-over screen.
        ticks(10);
        tap(FIRE);
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        assertSame(Mission.levels[1], GameDisplay.level);
        assertEquals(2, GameDisplay.chapter);
        assertEquals(0, GameDisplay.stage);
        // The next mission starts in chapter 2 at stage 0 with its boss count back at 0.
        assertEquals(0, Mission.bossKills);
    }

    @Test
    public void missionItemLeftBehindIsNotLost() {
        // Stage 0 is left without looting, so the mission item is picked up only after walking
        // back there.
        meetStageZeroQuota(false);
        kill(ofType(0), true);
        kill(ofType(5), true);
        kill(ofType(8), true);
        useExit(7, 4);
        collect();
        assertTrue("the mission can still be cleared", Mission.isCleared());
    }

    @Test
    public void firedTriggerDoesNotFireAgain() {
        meetStageZeroQuota(false);
        useExit(7, 4);
        assertEquals(0, GameDisplay.stage);
        // Back in stage 0 after its trigger has fired, killing a type-1 enemy does not move the
        // stage again.
        kill(ofType(1), false);
        ticks(3);
        assertEquals(0, GameDisplay.stage);
    }

    @Test
    public void scriptMovesItsActorAndHoldsAtItsEvent() {
        newGame();
        approach(9, 8);
        tap(FIRE);
        Actor npc = ofType(18);
        assertEquals(10, npc.dataIndex);
        assertTrue(GameDisplay.scriptActive);
        ticks(15);
        // Within 15 ticks the script has carried the NPC left of x 300 and below y 120.
        assertTrue(npc.xPos >> 8 < 300);
        assertTrue(npc.yPos >> 8 > 120);
        // Waits up to 60 ticks for the script to reach its event, which sits at frame 20.
        for (int n = 0; n < 60 && !Actor.scriptTriggered; n++) {
            ticks(1);
        }
        assertEquals(20, GameDisplay.scriptFrame);
        int x = npc.xPos;
        // For 10 ticks at the event, neither the frame nor the NPC moves until the message is
        // confirmed.
        ticks(10);
        assertTrue("holds at the event", Actor.scriptTriggered);
        assertEquals(20, GameDisplay.scriptFrame);
        assertEquals(x, npc.xPos);
        tap(1 << 16);
        assertFalse(Actor.scriptTriggered);
        ticks(40);
        assertFalse(GameDisplay.scriptActive);
        assertTrue("the track's last step removes the NPC", npc.slot < 0);
        // The NPC's placement carries bit 0x400 once the track removes it.
        assertTrue((GameDisplay.actorStates[10] & 0x400) != 0);
        int lx = lead().xPos;
        hold(8, 5);
        assertTrue("play goes on", lead().xPos > lx);
    }

    @Test
    public void continueAfterGameOverResumesAtCheckpoint() {
        newGame();
        useExit(9, 8);
        useExit(9, 8);
        // A first-mission exit stores the area it leaves: stage 1 of chapter 1.
        assertEquals(1, Progress.checkpointStage[0]);
        assertEquals(1, Progress.checkpointStage[1]);
        Actor e = ofType(5);
        // Caps hp at 1 and keeps the lead beside the type-5 enemy, confirming once the cutscene
        // finishes, for up to 400 taps until play ends in game over.
        for (int n = 0; n < 400 && GameDisplay.gameState == GameDisplay.PLAY; n++) {
            lead().stats.hp = Math.min(lead().stats.hp, 1);
            lead().xPos = e.xPos - (30 << 8);
            lead().yPos = e.yPos;
            tap(Actor.cutsceneFinished ? 1 << 16 : 0);
        }
        assertEquals(GameDisplay.GAME_OVER, GameDisplay.gameState);
        ticks(10);
        tap(1 << 16);
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        // Continuing resumes in stage 1, the checkpoint stored above, with full hp.
        assertEquals(1, GameDisplay.stage);
        assertEquals(GameDisplay.heroStats[0].maxHp, lead().stats.hp);
        e = ofType(5);
        // Waits up to 400 ticks beside the enemy to confirm that hits still cost hp after the
        // continue.
        for (int n = 0; n < 400 && lead().stats.hp == lead().stats.maxHp; n++) {
            lead().xPos = e.xPos - (30 << 8);
            lead().yPos = e.yPos;
            ticks(1);
        }
        assertTrue("enemy hits take hp at the checkpoint", lead().stats.hp < lead().stats.maxHp);
    }
}
