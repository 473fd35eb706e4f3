/**
 * One mission of the game: its stages (areas with a map and placements), enemy levels and goal.
 * The statics hold the mission list and the running mission's results.
 */
final class Mission {
    static Mission[] levels = new Mission[0];
    static short bestCombo;
    static int bossKills;
    static int enemyKills;
    static boolean menuOpen;

    String name;
    /** Position in levels; the chapter number is index + 1. */
    int index;
    private int base;
    int levelBonus;
    byte aiLimit;
    int aiCooldown;
    /** Kills that clear the mission. */
    int goal;
    /** The mission's own item (category 5 or 10) that must be picked up, or -1. */
    int itemId;
    boolean joinB;
    boolean joinC;
    int kills;
    boolean itemTaken;
    Actor itemPickup;

    /** Per stage: placement records, their offsets, world boxes and persistent states. */
    byte[][] stageData;
    int[][] stageOffsets;
    short[][] stageBoxes;
    short[][] stageStates;
    /** Per stage: map rows of tile indexes (-1 empty), level bonus and exit side. */
    byte[][][] stageMaps;
    int[] stageBonus;
    byte[] stageSides;
    /** Per stage: script tracks by script, the placement each script belongs to, and each track's actor. */
    byte[][][][] stageScripts;
    short[][] stageScriptKeys;
    short[][][] stageTrackOwners;

    Mission(String name, int base) {
        this.name = name;
        this.base = base;
    }

    int baseLevel() {
        return base;
    }

    static boolean isCleared() {
        Mission m = GameDisplay.level;
        return m != null && m.kills >= m.goal && (m.itemId < 0 || m.itemTaken);
    }

    static boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Counts the kill toward the mission goal and pays every hero gold by the victim's level.
     */
    static void recordKill(Mission level, Actor victim) {
        if (level != null) {
            level.kills++;
        }
        int gold = victim.stats != null ? victim.stats.level * 10 : 10;
        for (int i = 0; i < GameDisplay.heroStats.length; i++) {
            if (GameDisplay.heroStats[i] != null) {
                GameDisplay.heroStats[i].addGold(gold);
            }
        }
    }

    /**
     * Item owner classes are the enemy types.
     */
    static int classForType(int type) {
        return type;
    }

    void finish() {
        GameDisplay.pendingStage = -1;
    }

    void exitRight() {
        if (GameDisplay.stage + 1 < stageData.length) {
            GameDisplay.pendingStage = GameDisplay.stage + 1;
            GameDisplay.enteredByExit = true;
        }
    }

    void exitLeft() {
        if (GameDisplay.stage > 0) {
            GameDisplay.pendingStage = GameDisplay.stage - 1;
            GameDisplay.enteredByExit = true;
        }
    }

    /**
     * The stage trigger's call: the stage's triggers are spent (0x400), so that entering this
     * stage again does not send the player on at once. The placement data switches to stage n at
     * once, so the trigger can mark the new stage's placements; the actors are rebuilt at the end
     * of the tick.
     */
    void setStage(int n) {
        if (n >= 0 && n < stageData.length && n != GameDisplay.pendingStage) {
            for (int i = 0; i < GameDisplay.actorDataOffsets.length; i++) {
                if (GameDisplay.actorData[GameDisplay.actorDataOffsets[i] + 2] == 43) {
                    GameDisplay.actorStates[i] |= 0x400;
                }
            }
            GameDisplay.selectStage(this, n);
            GameDisplay.pendingStage = n;
        }
    }

    byte exitSide() {
        return stageSides[GameDisplay.stage];
    }

    void touch(Actor actor) {
        if (actor == itemPickup && actor.slot < 0) {
            itemTaken = true;
        }
    }

    /**
     * The mission item drops until it is picked up, while no pickup of it lies on the stage.
     */
    boolean canDrop(ItemDef item) {
        return item.id == itemId && !itemTaken && (itemPickup == null || itemPickup.slot < 0 || itemPickup.type != 35);
    }

    void dropItem(Actor victim, ItemDef item) {
        itemPickup = Actor.dropItem(victim, item);
    }
}
