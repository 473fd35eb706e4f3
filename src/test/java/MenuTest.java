/*
 * Drives the in-game menu with key taps and checks hero stats, gold, inventory counts and which
 * hero leads. The tests write gold, ranks and items straight into PlayerStats and the inventory,
 * then open the menu, step down from row 0 to a fixed row and confirm with FIRE. The @After method
 * closes the menu, turns enemy AI back on and resets the keys, because several tests leave these
 * changed.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The menu (stat points, skill ranks, equipment, stat items, lead hero). */
public class MenuTest extends GameHarness {
    private static final int FIRE = 1 << 20;

    @After
    public void close() {
        Mission.menuOpen = false;
        Progress.enemyAiEnabled = true;
        GameDisplay.resetKeys();
    }

    /** Opens the menu and moves down to the row. */
    static void openAt(int row) {
        tap(GameDisplay.MENU_KEY);
        // The first MENU_KEY tap must open the menu; otherwise the later row taps would act on
        // play instead.
        assertTrue(Mission.isMenuOpen());
        for (int i = 0; i < row; i++) {
            tap(2);
        }
    }

    /**
     * Each call picks up a fresh ItemDef built from the template, so n calls make n separate
     * pickups.
     */
    static void give(int id, int n) {
        for (int i = 0; i < n; i++) {
            GameDisplay.pickUp(new ItemDef(ItemDef.byId(id)));
        }
    }

    /** Menu row 12 (lead): B, then the menu closes. */
    static void pickLeadB() {
        // Per the comment above, two taps of key 1 from row 0 reach row 12, key 8 moves the choice
        // to B, and FIRE confirms before the second MENU_KEY tap closes the menu.
        tap(GameDisplay.MENU_KEY);
        tap(1);
        tap(1);
        tap(8);
        tap(FIRE);
        tap(GameDisplay.MENU_KEY);
    }

    static int enemyXSum() {
        int sum = 0;
        for (int i = GameDisplay.firstActor; i >= 0; i = GameDisplay.nextActor[i]) {
            // The sum of every monster's xPos serves as a fingerprint of whether any enemy has
            // moved.
            sum += GameDisplay.isMonster(GameDisplay.actors[i]) ? GameDisplay.actors[i].xPos : 0;
        }
        return sum;
    }

    @Test
    public void menuPausesPlayAndSpendsAndRefundsPoints() {
        newGame();
        PlayerStats s = GameDisplay.heroStats[0];
        // Level 2 grants three points, so the expected total is the current count plus 3.
        int points = s.statPoints + 3;
        // One experience point more than expNeeded is enough to cross into level 2.
        s.addExperience(s.expNeeded + 1); // level 2: three more points
        assertEquals(points, s.statPoints);
        int maxHp = s.maxHp;
        // Lowering hp by 50 shows whether a higher maxHp also tops up hp, which it must not.
        int hp = s.hp - 50;
        s.hp = hp;
        openAt(0);
        int x = enemyXSum();
        ticks(40);
        assertEquals("play runs under the menu", x, enemyXSum());
        tap(2); // row 1: head +1
        tap(FIRE);
        assertEquals(points - 1, s.statPoints);
        assertEquals(1, s.headStat);
        // One point of head adds 10 to maxHp and leaves hp unchanged.
        assertEquals(maxHp + 10, s.maxHp);
        assertEquals(hp, s.hp);
        tap(2);
        tap(2);
        tap(2); // row 4: reset
        tap(FIRE);
        assertEquals(0, s.headStat);
        // The reset returns the spent point, so the count goes back to the full total.
        assertEquals("reset refunds more than was spent", points, s.statPoints);
        tap(GameDisplay.MENU_KEY);
        assertFalse(Mission.isMenuOpen());
        ticks(40);
        // Once the menu is closed, enemies move again and the fingerprint changes.
        assertTrue(x != enemyXSum());
    }

    @Test
    public void buyingARankTakesGoldAndRecordItemsAndRaisesTheSkill() {
        newGame();
        PlayerStats s = GameDisplay.heroStats[0];
        s.gold = 150;
        openAt(5); // skill one, rank 0: 100 gold and one Bone
        tap(FIRE);
        assertEquals(1, s.rankOneLevel());
        assertEquals(50, s.gold);
        // One Bone is spent, and one remains afterward.
        assertEquals(1, count(8));
        tap(GameDisplay.MENU_KEY);
        Progress.enemyAiEnabled = false;
        tap(2048); // key 7: skill one at rank 1
        // Key 7 uses skill one, which at rank 1 must show anim 41.
        assertEquals(41, lead().anim);
    }

    @Test
    public void purchaseIsRefusedWhenAnItemOrTheGoldIsShort() {
        newGame();
        PlayerStats s = GameDisplay.heroStats[0];
        s.rankOne = 1; // rank 1 asks two Bones and one Crystal: no Crystal held
        s.gold = 1000;
        openAt(5);
        tap(FIRE);
        assertEquals(1, s.rankOneLevel());
        // Without a Crystal nothing is taken: the rank, the gold and the two Bones all stay.
        assertEquals(1000, s.gold);
        assertEquals(2, count(8));
        give(9, 1);
        // With the items now held, 199 gold is just below the price, so only gold blocks this
        // purchase.
        s.gold = 199;
        tap(FIRE);
        assertEquals(1, s.rankOneLevel());
        assertEquals(199, s.gold);
        assertEquals(2, count(8));
        assertEquals(1, count(9));
    }

    @Test
    public void rankStopsAtFourAndTheTopRankIsNotSoldAgain() {
        newGame();
        PlayerStats s = GameDisplay.heroStats[0];
        s.rankOne = 3;
        s.gold = 3000;
        give(8, 2);
        give(9, 3);
        openAt(5);
        tap(FIRE);
        assertEquals(4, s.rankOneLevel());
        // Rank 3 to rank 4 costs prices[3]; count(8) of 0 shows every Bone held was used.
        assertEquals(3000 - GameDisplay.prices[3], s.gold);
        assertEquals(0, count(8));
        give(8, 5);
        give(9, 4);
        // At rank 4 a further FIRE must take neither gold nor items, even with plenty of both
        // held.
        tap(FIRE);
        assertEquals(4, s.rankOneLevel());
        assertEquals("gold taken for no rank", 3000 - GameDisplay.prices[3], s.gold);
        assertEquals(5, count(8));
    }

    @Test
    public void equipAWeaponAndUseAStatItem() {
        newGame();
        PlayerStats s = GameDisplay.heroStats[0];
        give(4, 1); // Iron Sword: attack 8, extra attack 4
        give(7, 1); // Head Tonic: head +1
        int attack = s.attack;
        int maxHp = s.maxHp;
        s.hp -= 30;
        int hp = s.hp;
        openAt(8);
        tap(FIRE);
        // The sword adds its attack of 8 plus its extra 4, 12 in all, and leaves the inventory.
        assertEquals(attack + 12, s.attack);
        assertEquals(4, s.items[0].id);
        assertEquals(0, count(4));
        assertEquals(hp, s.hp);
        tap(2); // row 9: use stat item
        tap(FIRE);
        assertEquals(1, s.headBonus);
        // One head point from the item adds the same 10 maxHp that a spent stat point does.
        assertEquals(maxHp + 10, s.maxHp);
        assertEquals(0, count(7));
    }

    @Test
    public void leadPickedInTheMenuTakesOverAtTheNextStage() {
        newGame();
        Progress.enemyAiEnabled = false;
        pickLeadB();
        // The choice takes effect only at the next stage load, so leadA still leads for now.
        assertSame(Actor.leadA, lead());
        GameDisplay.level.setStage(0); // the next stage load (stage 1 opens with a script)
        ticks(1);
        assertEquals(1, Actor.controlledHero);
        Actor b = lead();
        assertSame(Actor.leadB, b);
        int x = b.xPos;
        hold(8, 20);
        // The new lead answers to key 8 by moving right.
        assertTrue(b.xPos > x);
    }

    @Test
    public void aFallenAllyPickedAsLeadStandsAgain() {
        newGame();
        Progress.enemyAiEnabled = false;
        // Setting bit 0x400 marks B's placement as removed, as after a finished death.
        GameDisplay.actorStates[Actor.leadB.dataIndex] |= 0x400; // its dying ended: remove(true)
        GameDisplay.heroStats[1].hp = 0;
        pickLeadB();
        GameDisplay.loadStage();
        assertNotNull(Actor.leadB);
        assertSame(Actor.leadB, lead());
        // Loading a stage with the fallen hero chosen as lead puts it back in play with hp above
        // 0.
        assertTrue(GameDisplay.heroStats[1].hp > 0);
    }
}
