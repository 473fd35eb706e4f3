/*
 * Plays short item scenarios on a fresh game and checks inventory counts, pickup actors and hero
 * stats after each step. The helpers find the first live enemy by walking the linked actor list,
 * force a kill by parking a 1-hp enemy beside the lead and attacking, and walk the lead onto a
 * pickup. The tests mix these helpers with direct writes to static game state. The fields and the
 * @After method restore ItemDef's drop settings, the AI switch and the key state that tests
 * overwrite, so later tests start from the values held at construction.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Drops and pickups, quick slots, and death and game over. */
public class ItemTest extends GameHarness {
    /**
     * Captured when the test instance is built, before any test body runs, so restore can undo the
     * drop-roll overrides.
     */
    private final int chanceRange = ItemDef.chanceRange;
    /**
     * Only the array reference is kept, so restore puts back the original array object.
     */
    private final short[][] dropTable = ItemDef.dropTable;

    @After
    public void restore() {
        ItemDef.chanceRange = chanceRange;
        ItemDef.dropTable = dropTable;
        Progress.enemyAiEnabled = true;
        GameDisplay.resetKeys();
    }

    /**
     * Follows firstActor through nextActor until the index turns negative and returns the first
     * monster that has params and is not in mode 28. It returns null when none qualifies, and the
     * callers dereference the result without a check, so they need a live enemy in the stage.
     */
    static Actor enemy() {
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            Actor a = GameDisplay.actors[i];
            if (GameDisplay.isMonster(a) && a.params != null && a.mode != 28) {
                return a;
            }
        }
        return null;
    }

    /** The lead swings at an enemy with 1 hp in front of it until the kill is recorded. */
    static void killOne() {
        Actor e = enemy();
        // The recorded kill count is the loop's stop signal, so the loop ends as soon as one kill
        // registers.
        int kills = GameDisplay.level.kills;
        // The enemy is placed again and set back to 1 hp on each of up to 20 rounds of 12 ticks,
        // so every swing starts from the same setup.
        for (int t = 0; t < 20 && GameDisplay.level.kills == kills; t++) {
            // Positions carry 8 fractional bits, so 30 << 8 puts the enemy 30 whole units to the
            // right of the lead, on the same row.
            e.xPos = lead().xPos + (30 << 8);
            e.yPos = lead().yPos;
            e.stats.hp = 1;
            tap(1 << 20);
            ticks(12);
        }
        assertEquals(kills + 1, GameDisplay.level.kills);
    }

    /** The pickup's template, known by its icon anim (Actor.item is private). */
    static ItemDef itemOf(Actor p) {
        // The first template whose iconAnim matches wins, so two templates that share an icon anim
        // cannot be told apart. It returns null on no match, and pickups() dereferences the
        // result.
        for (int i = 0; i < ItemDef.all.length; i++) {
            if (ItemDef.all[i].iconAnim == p.anim) {
                return ItemDef.all[i];
            }
        }
        return null;
    }

    static int pickups(int category) {
        int n = 0;
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            Actor a = GameDisplay.actors[i];
            // Counts only actors of type 35, the pickups here, whose template is in the given
            // category.
            n += a.type == 35 && itemOf(a).category == category ? 1 : 0;
        }
        return n;
    }

    /** The lead walks right onto the pickup. */
    static void walkOnto(Actor p) {
        // Starts 24 units left of the pickup, on its row, and holds key 8, the right direction per
        // the comment above.
        lead().xPos = p.xPos - (24 << 8);
        lead().yPos = p.yPos;
        hold(8, 20);
    }

    /** Hurts the lead to 1 hp and lets the nearest enemy hit it until its hp changes. */
    static void lethalHit() {
        Actor a = lead();
        a.stats.hp = 1;
        a.stats.evasion = 0; // no evasion
        // Runs for up to 600 ticks and stops once hp leaves 1, either dropping to 0 or rising
        // again through a revive, which is why the revive test can use this helper as well.
        for (int t = 0; t < 600 && a.stats.hp == 1; t++) {
            Actor e = enemy();
            e.stats.hp = 30000; // the allies cannot kill it meanwhile
            e.xPos = a.xPos + (30 << 8);
            e.yPos = a.yPos;
            ticks(1);
        }
    }

    @Test
    public void killDropsAPickupThatWalkingOntoTakes() {
        Actor pickup = null;
        // Up to 10 fresh games of 4 kills each gives the 40 kills named in the failure message.
        for (int round = 0; round < 10 && pickup == null; round++) {
            newGame();
            Progress.enemyAiEnabled = false;
            for (int k = 0; k < 4 && pickup == null; k++) {
                killOne();
                for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
                    Actor a = GameDisplay.actors[i];
                    // Pickups of the level's own item id are skipped, so only a drop rolled from
                    // the kill counts.
                    if (a.type == 35 && itemOf(a).id != GameDisplay.level.itemId) {
                        pickup = a;
                    }
                }
            }
        }
        assertNotNull("no drop in 40 kills", pickup);
        int id = itemOf(pickup).id;
        int before = count(id);
        walkOnto(pickup);
        // Strictly greater rather than plus one, because a second drop of the same id may be taken
        // on the walk.
        assertTrue("another drop of the kind may lie on the way", count(id) > before);
        // A pickup that was taken either has a negative slot or is no longer of type 35.
        assertTrue(pickup.slot < 0 || pickup.type != 35);
    }

    @Test
    public void dropRollDrawsIndexPlusOneItemsOfTheGroup() {
        newGame();
        Progress.enemyAiEnabled = false;
        ItemDef.chanceRange = 0;
        // Every template is a candidate; group 0 (potions) stops at index 1: two items, group 1
        // (equipment) at index 0: one item, weights of 0 draw nothing.
        ItemDef.dropTable = new short[][] {{0, 101}, {101}, {0}, {0}, {0}};
        killOne();
        // Two pickups in category 0 means index 1 was drawn from group 0, giving index plus one
        // items. Categories 1, 3 and 4 together must hold the one equipment item.
        assertEquals(2, pickups(0));
        assertEquals(1, pickups(1) + pickups(3) + pickups(4));
        assertEquals(0, pickups(2) + pickups(6) + pickups(7));
    }

    @Test
    public void pickupStacksById() {
        newGame();
        Progress.enemyAiEnabled = false;
        walkOnto(Actor.dropItem(lead(), ItemDef.byId(1)));
        // The id-1 drop must merge into a slot that is already held, because the slot count stays
        // at 4 while count(1) reads 4.
        assertEquals(4, GameDisplay.inventory.size());
        assertEquals(4, count(1));
    }

    @Test
    public void fullInventoryShowsNoticeAndLeavesPickup() {
        newGame();
        Progress.enemyAiEnabled = false;
        while (GameDisplay.inventory.size() < GameDisplay.INVENTORY_SIZE) {
            GameDisplay.inventory.addElement(new InventorySlot(new ItemDef(ItemDef.byId(9)), 1));
        }
        // Cleared so that only notices raised by this walk are searched below.
        GameDisplay.effects.removeAllElements();
        Actor p = Actor.dropItem(lead(), ItemDef.byId(4));
        walkOnto(p);
        assertEquals(GameDisplay.INVENTORY_SIZE, GameDisplay.inventory.size());
        assertEquals(0, count(4));
        // The refused pickup stays in the stage as a type-35 actor with a live slot.
        assertTrue(p.slot >= 0 && p.type == 35);
        boolean notice = false;
        for (int i = 0; i < GameDisplay.effects.size(); i++) {
            notice |= "Inventory full".equals(((FloatingText) GameDisplay.effects.elementAt(i)).text);
        }
        assertTrue(notice);
        // Freeing the last slot lets the second walk over the same pickup take it.
        GameDisplay.inventory.removeElementAt(GameDisplay.INVENTORY_SIZE - 1);
        walkOnto(p);
        assertEquals(1, count(4));
    }

    @Test
    public void quickSlotsSetInTheMenuHealAndRestoreWithKeys1And3() {
        newGame();
        Progress.enemyAiEnabled = false;
        tap(GameDisplay.MENU_KEY);
        hold(1, 1);
        hold(1, 1);
        hold(1, 1);
        hold(1, 1); // row 10: quick slot 1
        // Confirms the first item offered for quick slot 1.
        tap(1 << 20); // Red Potion
        hold(2, 1); // row 11: quick slot 2
        // Moves the choice one item on before confirming.
        tap(8);
        tap(1 << 20); // Blue Potion
        tap(GameDisplay.MENU_KEY);
        assertFalse(Mission.isMenuOpen());
        PlayerStats s = lead().stats;
        // Takes 100 from both values so that the first heals fit under the maximums.
        s.hp -= 100;
        s.energy -= 100;
        int hp = s.hp;
        int energy = s.energy;
        tap(32);
        ticks(2);
        // The Red Potion restores 80 hp and leaves two in the inventory.
        assertEquals(hp + 80, s.hp);
        assertEquals(2, count(1));
        tap(128);
        ticks(2);
        assertEquals(energy + 60, s.energy);
        assertEquals(1, count(2));
        // Using up the Red Potion shifts the inventory; slot 2 still points at the Blue Potion.
        tap(32);
        ticks(2);
        tap(32);
        ticks(2);
        assertEquals(0, count(1));
        assertEquals(0, GameDisplay.quickSlotData[1]);
        tap(128);
        ticks(2);
        assertEquals(0, count(2));
        // Two Blue Potions add 100 energy in all, not 120: after 100 lost and 60 restored, the
        // second potion can return only the last 40 before the maximum.
        assertEquals(energy + 100, s.energy);
    }

    @Test
    public void reviveItemInAQuickSlotRevivesTheLeadOnceWhoThenPlaysOn() {
        newGame();
        // Quick slot 0 is set directly; count(3) reaching 0 below shows the item it holds is
        // consumed by the revive.
        GameDisplay.setQuickSlot(0, 2); // Phoenix Feather
        Actor a = lead();
        lethalHit();
        assertEquals(a.stats.maxHp, a.stats.hp);
        assertEquals(a.stats.maxEnergy, a.stats.energy);
        assertEquals(0, count(3));
        assertFalse(Actor.cutsceneActive);
        // Enemy AI is turned off only after the revive, so the movement check that follows is not
        // disturbed by attacks.
        Progress.enemyAiEnabled = false;
        ticks(30);
        int x = a.xPos;
        hold(4, 20);
        // Holding key 4 must move the lead left, which lowers xPos.
        assertTrue("the revived lead does not move", a.xPos < x);
    }

    @Test
    public void deathWithoutReviveEndsInGameOverThenPlayGoesOn() {
        newGame();
        Actor a = lead();
        lethalHit();
        assertEquals(0, a.stats.hp);
        // Waits up to 300 ticks for the death cutscene to finish with the lead in anim 12.
        for (int t = 0; t < 300 && !(Actor.cutsceneFinished && a.anim == 12); t++) {
            ticks(1);
        }
        assertEquals(12, a.anim);
        // The game-over screen does not open on its own; it needs the confirming press that
        // follows.
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        tap(1 << 16);
        assertEquals(GameDisplay.GAME_OVER, GameDisplay.gameState);
        tap(1 << 16);
        assertEquals("a press that arrives with the screen is not taken", GameDisplay.GAME_OVER, GameDisplay.gameState);
        // After 10 ticks a press is taken, and play resumes with a full-hp, living lead.
        ticks(10);
        tap(1 << 16);
        assertEquals(GameDisplay.PLAY, GameDisplay.gameState);
        assertEquals(lead().stats.maxHp, lead().stats.hp);
        assertFalse(lead().dead);
    }
}
