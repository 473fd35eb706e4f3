/*
 * Runs the whole game on one canvas. A thread calls step about every 50 ms. Each step folds queued
 * key presses into the tick's pressed bits, runs the current screen (title, play, game over or
 * result), then redraws the off-screen buffer that View.paint copies to the display. During play,
 * a fixed pool of actors is chained into a singly linked display list through nextActor; loadStage
 * rebuilds it from the selected stage's placement records, and it is re-sorted by depth every
 * tick. loadData must run first: it parses the text data into sprites, tiles, items and missions,
 * and selectStage later points the static stage fields at those missions' per-stage arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game: loads the data, owns the actor pool, the stage, input, the game loop and everything
 * drawn on the full-screen canvas. Its canvas is the nested View, since Canvas's own keyPressed
 * cannot share a name with the static key test the actors call.
 */
public final class GameDisplay implements Runnable {
    /**
     * Size of the actor pool. Slot number POOL itself marks the spare actor that take hands out
     * when every pool slot is bound.
     */
    static final int POOL = 96;
    static final int TITLE = 0;
    static final int PLAY = 1;
    /**
     * State numbers compared against gameState; step and render have branches only for these four.
     */
    static final int GAME_OVER = 19;
    static final int RESULT = 46;
    /** Key bits: the confirm mask of the death screen, the menu key. */
    static final int CONFIRM = 1114624;
    /**
     * Bit 15 lies above the digit bits 4 to 13, so keyBits produces it only for # and the right
     * soft key.
     */
    static final int MENU_KEY = 1 << 15;
    /**
     * Limits the number of stacks, not the total item count: isInventoryFull compares it with
     * inventory.size(), and pickUp merges equal ids into one InventorySlot.
     */
    static final int INVENTORY_SIZE = 8;

    // Actor pool and display list
    static Actor[] actors = new Actor[POOL];
    /**
     * Head slot of the display list, -1 when it is empty; nextActor[i] holds the slot after i, and
     * -1 ends the chain.
     */
    static int firstActor = -1;
    static short[] nextActor = new short[POOL];
    /**
     * A slot freed during a tick stays unusable until playTick or loadStage clears these flags, so
     * an actor freed while the list is being walked is not handed out again in the same pass.
     */
    private static boolean[] freedThisTick = new boolean[POOL];
    /**
     * Returned by take when no pool slot is free. It is never linked into the list, so the list
     * walks neither update nor draw it.
     */
    private static Actor spare = new Actor();
    /**
     * Per placement index, the slot of the actor that obtainActor placed for it, else -1;
     * freeActor and refreshPortals clear entries whose actor is gone.
     */
    static short[] doorActors = new short[0];

    // The current stage's placements
    static byte[] actorData;
    /**
     * Byte offset into actorData of each placement record, indexed by placement number.
     */
    static int[] actorDataOffsets;
    /**
     * Aliases the mission's stageStates for this stage, so bits written here persist across
     * reloads of the stage until startMission zeroes them.
     */
    static short[] actorStates;
    /**
     * Four shorts per placement: the box from its sprite's first frame, offset by the placement's
     * x and y, as getActorBox copies them out.
     */
    static short[] actorBoxes;
    /**
     * Tile index per row and column; -1 where a row character matched no tile.
     */
    private static byte[][] map;
    /**
     * One-element arrays that selectStage overwrites in place, so a reference to the array stays
     * current across stages.
     */
    static int[] mapCols = {15};
    static int[] mapRows = {20};
    /** Only row 2 is read: the tile's collision (-1 passable). */
    static byte[][] tileAttributes = new byte[3][0];
    /**
     * RGB fill colour per tile index, drawn by drawStage as a 16 x 16 square.
     */
    private static int[] tileColours = new int[0];
    /**
     * World pixel at the top left of the view. followLead steers cameraX after the lead, but only
     * clamps cameraY.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Camera rectangle as left, top, right and bottom in world pixels, rebuilt on each followLead.
     */
    static short[] viewBounds = new short[4];

    // Input
    private static int pending;
    /**
     * Keys pressed during this tick, cleared at the end of step; held keeps a key's bit until its
     * release event.
     */
    private static int pressed;
    private static int held;
    /**
     * Touch buttons hit since the last tick, bit 0 the left one and bit 1 the right one; cleared
     * at the end of step.
     */
    static int touchState;

    // Game state
    static int gameState = TITLE;
    /**
     * Set while the canvas is hidden; run then skips step and painting but keeps looping.
     */
    static boolean paused;
    static boolean running;
    static boolean previewMode;
    static int chapter;
    static int stage;
    static Mission level;
    /**
     * Stage index that the next loadStage will select; -1 means the current stage is simply
     * rebuilt.
     */
    static int pendingStage = -1;
    /**
     * When set, loadStage keeps spawnX, spawnY and spawnFlip for that one load and then clears the
     * flag; otherwise they reset to -1, -1 and false.
     */
    static boolean enteredByExit;
    static int spawnX = -1;
    static int spawnY = -1;
    static boolean spawnFlip;
    static boolean leadADown;
    static boolean leadBDown;
    static boolean leadCDown;
    /**
     * Stats of heroes A, B and C, indexed as heroIndex maps types 16, 13 and 14. The same objects
     * are handed to the hero actors of every stage.
     */
    static PlayerStats[] heroStats = new PlayerStats[3];
    private static String[] heroNames = {"A", "B", "C"};
    /**
     * Per hero, the cost list read from the data's hero line, passed to setSkillCosts on each new
     * game.
     */
    private static short[][] heroCosts = new short[3][];
    /**
     * Hero index that loadStage makes the controlled hero; menu row 12 changes it.
     */
    private static byte nextLead;
    /**
     * Gold per skill rank, indexed by the current rank 0 to 4; a prices line in the data replaces
     * the whole array.
     */
    static short[] prices = {100, 200, 400, 800, 1600};
    /**
     * The menu's left and right presses move choice without bounds; each reader reduces it modulo
     * its list length, so negative values wrap as well.
     */
    private static int menuRow;
    private static int choice;
    private static String notice = "";
    /** Ticks since the screen or message last changed; confirm waits for a fresh press. */
    private static int screenTicks;

    // Data
    private static short[][] tables = new short[64][];
    private static int[] variables = new int[64];
    /**
     * Sprite per actor type. It shares its frame data with its named definition but has its own
     * palette.
     */
    static Sprite[] sprites = new Sprite[64];
    static int[] spritePalettes = new int[64];
    static int spriteCount;
    /**
     * Pairs of item id and count, in that order, added to the inventory by newGame.
     */
    private static Vector startItems = new Vector();

    // Scripts
    static byte[][][] scripts;
    /**
     * For each script, the index of the placement declared just before its script line;
     * lookupIndex searches these.
     */
    private static short[] scriptKeys = new short[0];
    /**
     * Per script and track, the placement index whose actor plays that track.
     */
    private static short[][] trackOwners;
    /**
     * Script whose tracks scriptStep plays; loadStage sets it to -1.
     */
    static int scriptId;
    static Actor scriptActor;
    static boolean scriptActive;
    static int scriptDataIndex;
    static int scriptFrame;
    /**
     * Ticks of the running script; scriptFrame is this divided by 3, so one script frame lasts
     * three ticks.
     */
    static int scriptTick;
    static boolean stageEventDone;
    static boolean bossFlag;
    /**
     * Text of each say line, by event number; render shows "..." for an event without one.
     */
    private static String[] messages = new String[32];
    /**
     * Event whose message is on screen, -1 for none. While it is set, playTick does nothing but
     * wait for confirm.
     */
    private static int messageEvent = -1;

    // Drawing
    static Graphics graphics;
    /**
     * Off-screen frame that step draws into and View.paint copies to the display.
     */
    private static Image buffer;
    static Image shadowImage;
    static int shadowWidth = 10;
    static int shadowHeight = 6;
    static Image flashImage;
    static Image hpBarImage;
    /**
     * barImage sizes both the hp bar and the energy bar from the hp bar's width and height.
     */
    static int hpBarWidth = 64;
    static int hpBarHeight = 5;
    static Image energyBarImage;
    static int energyBarWidth = 64;
    static int energyBarHeight = 5;
    static Image statFrameImage;
    static int statFrameWidth = 58;
    static int statFrameHeight = 9;
    static Image expBarImage;
    static int expBarWidth = 136;
    static int expBarHeight = 4;
    /**
     * Live FloatingText objects; playTick drops each one whose update returns false.
     */
    static Vector effects = new Vector();
    /**
     * Remaining shake ticks; followLead shifts cameraX by 3 px, changing direction with the tick
     * parity.
     */
    private static int shakeTicks;
    private static Actor comboMarker;
    /**
     * Last tone id played, and the time before which playSound ignores that same id.
     */
    private static int lastSound = -1;
    private static long soundUntil;

    // Items
    static Vector inventory = new Vector();
    /**
     * Each quick slot holds an ItemDef rather than an index, so syncQuickSlots can find the item
     * again after the inventory shifts.
     */
    static Object[] quickSlots = new Object[2];
    /**
     * Two ints per quick slot: 1 when it holds an item, else 0, then the item's inventory index
     * plus one, 0 when empty.
     */
    static int[] quickSlotData = new int[4];

    /**
     * Holds the three hero types 16, 13 and 14, in heroIndex order.
     */
    static int[] enemyTypes = {16, 13, 14};
    static int[] hostileTypes = {};

    final View canvas;

    /**
     * Creates the full-screen canvas, then loads everything through init; start must be called
     * before anything ticks.
     */
    GameDisplay() {
        canvas = new View();
        canvas.setFullScreenMode(true);
        init();
    }

    /**
     * Builds the pool and HUD images and loads the game data; leaves the game on the title.
     */
    static void init() {
        // Actor's statics are prepared before any Actor is constructed for the pool.
        Actor.initStatics();
        for (int i = 0; i < POOL; i++) {
            actors[i] = new Actor();
        }
        // Empty list; actors are linked into it only by take.
        firstActor = -1;
        // The frame buffer is 240 px wide and as tall as the screen. The drawing code below uses
        // 240 as the width everywhere.
        buffer = Image.createImage(240, Screen.height);
        graphics = buffer.getGraphics();
        // 0x60000000 has a nonzero alpha byte, so solidImage keeps it as translucent black;
        // 0xffffff gets alpha 0xff and becomes opaque white.
        shadowImage = solidImage(0x60000000, shadowWidth, shadowHeight);
        flashImage = solidImage(0xffffff, 16, 16);
        hpBarImage = barImage(0xffe02020);
        energyBarImage = barImage(0xff2060e0);
        expBarImage = solidImage(0xe0c020, expBarWidth, expBarHeight);
        // The stat frame is two 58 x 9 cells stacked. In each cell, row 3, the last row and both
        // side columns form a light grey outline, and rows 0 to 2 stay fully clear because the
        // edge test also needs row >= 3.
        int[] frame = new int[statFrameWidth * statFrameHeight * 2];
        for (int y = 0; y < statFrameHeight * 2; y++) {
            for (int x = 0; x < statFrameWidth; x++) {
                int row = y % statFrameHeight;
                boolean edge = x == 0 || x == statFrameWidth - 1 || row == 3 || row == statFrameHeight - 1;
                frame[y * statFrameWidth + x] = edge && row >= 3 ? 0xffc0c0c0 : 0;
            }
        }
        // Twice statFrameHeight tall because of the two stacked cells.
        statFrameImage = Image.createRGBImage(frame, statFrameWidth, statFrameHeight * 2, true);
        // Must finish before newGame, which reads startItems, heroCosts and Mission.levels filled
        // from the data.
        loadData("/data/game.txt");
        PlayerStats.loadRecords("/data/records.bin");
        gameState = TITLE;
        Mission.menuOpen = false;
    }

    /**
     * Starts the tick thread; run stops looping once running is false, and returns if the thread
     * is interrupted.
     */
    void start() {
        running = true;
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            if (!paused) {
                step();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Aims for a 50 ms tick. A step that took 70 ms gives wait -20, so the thread still
            // sleeps 5 ms and the UI thread gets time to deliver events.
            long wait = 50 - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One tick: input, the current screen's logic, then drawing into the frame buffer.
     */
    static void step() {
        pollKeys();
        // For the first 9 ticks after game over, the result screen or a message appears, presses
        // are dropped, so a key still down from play does not confirm at once.
        if (++screenTicks < 10 && (gameState == GAME_OVER || gameState == RESULT || messageEvent >= 0)) {
            pressed = 0;
        }
        switch (gameState) {
            case TITLE:
                if (keyPressed(CONFIRM)) {
                    newGame();
                }
                break;
            case PLAY:
                playTick();
                break;
            case GAME_OVER:
                // Up, down, key 2 or key 8 toggles between Continue (choice 0) and Title (choice
                // 1).
                if (keyPressed(1 | 2 | 64 | 4096)) {
                    choice = 1 - choice;
                } else if (keyPressed(CONFIRM)) {
                    if (choice == 0) {
                        resume();
                    } else {
                        gameState = TITLE;
                    }
                }
                break;
            case RESULT:
                if (keyPressed(CONFIRM)) {
                    // Moves on to the next mission while one exists; after the last mission, play
                    // returns to the title.
                    if (level != null && level.index + 1 < Mission.levels.length) {
                        startMission(level.index + 1);
                    } else {
                        gameState = TITLE;
                    }
                }
                break;
            default:
                break;
        }
        // Drawing runs every tick on every screen, the title included.
        render();
        // pressed and touchState last one tick; held survives until the key's release event.
        pressed = 0;
        touchState = 0;
    }

    /**
     * Order matters here. The menu key toggles the menu, and an open menu or a waiting message
     * takes the whole tick. Otherwise actors update, or the script plays; then monsters recover,
     * deaths are checked, effects age and a pending stage loads. Only then is the list re-sorted
     * and the camera moved.
     */
    private static void playTick() {
        // The menu cannot open or close while a message waits for confirm.
        if (keyPressed(MENU_KEY) && messageEvent < 0) {
            Mission.menuOpen = !Mission.menuOpen;
            menuRow = 0;
            choice = 0;
            notice = "";
            return;
        }
        if (Mission.menuOpen) {
            menuTick();
            return;
        }
        if (messageEvent >= 0) {
            // Confirm closes the message and clears Actor.scriptTriggered, which scriptStep waits
            // on.
            if (keyPressed(CONFIRM)) {
                messageEvent = -1;
                Actor.scriptTriggered = false;
            }
            return;
        }
        // Slots freed during the previous tick become free again from here on.
        for (int i = 0; i < POOL; i++) {
            freedThisTick[i] = false;
        }
        if (scriptActive) {
            scriptStep();
        } else {
            // next is read before update, since update may free this actor and rewrite its link.
            for (int i = firstActor; i >= 0;) {
                int next = nextActor[i];
                actors[i].update();
                i = next;
            }
            // A second pass after all updates, so every actor has moved before recovery and death
            // checks run.
            for (int i = firstActor; i >= 0; i = nextActor[i]) {
                Actor a = actors[i];
                if (isMonster(a) && a.stats != null && a.params != null) {
                    HitEffect.recover(a.stats);
                }
                if ((isHeroType(a.type) || isMonster(a)) && a.stats != null && a.params != null) {
                    a.checkDead();
                }
            }
        }
        Actor.tickCutscene();
        // Walks backwards so that removing an element does not skip the one after it.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (!((FloatingText) effects.elementAt(i)).update()) {
                effects.removeElementAt(i);
            }
        }
        // After the lead's death sequence, confirm means game over, unless the lead is the actor
        // held in Actor.leadA.
        if (Actor.cutsceneFinished && gameState == PLAY && keyPressed(CONFIRM) && lead() != Actor.leadA) {
            setGameState(GAME_OVER);
        }
        // A stage change requested during this tick loads only if the tick left the game in play.
        if (pendingStage >= 0 && gameState == PLAY) {
            loadStage();
        }
        // Runs after any stage load, so new actors are ordered before they are drawn.
        sortActors();
        followLead();
    }

    // ---------------------------------------------------------------- game flow

    static void newGame() {
        // Every hero is rebuilt with 3 stat points and its cost list from the data.
        for (int k = 0; k < 3; k++) {
            heroStats[k] = new PlayerStats((short) 1);
            heroStats[k].setSkillCosts(heroCosts[k]);
            heroStats[k].statPoints = 3;
        }
        inventory.removeAllElements();
        // quickSlots is replaced before syncQuickSlots, so both slots end empty with data 0, 0.
        quickSlots = new Object[2];
        syncQuickSlots();
        // startItems holds id, count pairs, hence the step of 2. Each copy goes through pickUp, so
        // a count of 3 makes one stack of 3.
        for (int i = 0; i < startItems.size(); i += 2) {
            ItemDef item = ItemDef.byId(((Integer) startItems.elementAt(i)).intValue());
            int count = ((Integer) startItems.elementAt(i + 1)).intValue();
            for (int n = 0; n < count; n++) {
                pickUp(new ItemDef(item));
            }
        }
        // A new game is led by hero A and starts with the checkpoint cleared.
        nextLead = 0;
        Progress.checkpointStage[0] = 0;
        Progress.checkpointStage[1] = 0;
        startMission(0);
    }

    static void startMission(int index) {
        level = Mission.levels[index];
        // chapter is one-based: mission 0 is chapter 1, which resume compares with
        // checkpointStage[0].
        chapter = index + 1;
        level.kills = 0;
        level.itemTaken = false;
        Mission.enemyKills = 0;
        Mission.bossKills = 0;
        Mission.bestCombo = 0;
        Progress.heroBJoined = level.joinB;
        Progress.heroCJoined = level.joinC;
        // Zeroing every stage's state bits brings each placement back for this run of the mission.
        for (int s = 0; s < level.stageStates.length; s++) {
            for (int i = 0; i < level.stageStates[s].length; i++) {
                level.stageStates[s][i] = 0;
            }
        }
        refillAndLoad(0);
    }

    /**
     * After game over: the heroes are refilled and play goes on from the checkpoint when it lies
     * in this mission, else from the mission's first stage.
     */
    static void resume() {
        // With checkpoint (2, 3) and chapter 2, stage 3 reloads; in chapter 3 play restarts at
        // stage 0.
        refillAndLoad(Progress.checkpointStage[0] == chapter ? Progress.checkpointStage[1] : 0);
    }

    /**
     * Refills every hero, the downed ones included, then sets pendingStage so that loadStage
     * selects the stage, and enters play.
     */
    private static void refillAndLoad(int stage) {
        for (int k = 0; k < 3; k++) {
            heroStats[k].hp = heroStats[k].maxHp;
            heroStats[k].energy = heroStats[k].maxEnergy;
        }
        pendingStage = stage;
        loadStage();
        gameState = PLAY;
    }

    /**
     * Resetting screenTicks makes step ignore presses for the next ticks. It also resets the menu
     * choice and closes the menu.
     */
    static void setGameState(int state) {
        gameState = state;
        screenTicks = 0;
        choice = 0;
        Mission.menuOpen = false;
    }

    static void setCheckpoint(int chapter, int stage) {
        Progress.checkpointStage[0] = chapter;
        Progress.checkpointStage[1] = stage;
    }

    /**
     * Points the placement data, map and scripts at stage n of the mission.
     */
    static void selectStage(Mission m, int n) {
        // Every field set here aliases the mission's own arrays, so writes through actorStates
        // stay in the mission.
        stage = n;
        actorData = m.stageData[n];
        actorDataOffsets = m.stageOffsets[n];
        actorBoxes = m.stageBoxes[n];
        actorStates = m.stageStates[n];
        map = m.stageMaps[n];
        // The column count comes from row 0, while tileAt checks each row's own length.
        mapCols[0] = map[0].length;
        mapRows[0] = map.length;
        scripts = m.stageScripts[n];
        scriptKeys = m.stageScriptKeys[n];
        trackOwners = m.stageTrackOwners[n];
        m.levelBonus = m.stageBonus[n];
    }

    /**
     * Rebuilds the actors of the pending stage, or of the current one when none is pending: every
     * placement not done (0x400; heroes by their own rule), and not held
     * back (attribute 4) unless released (state 8); heroes only when they lead or have joined and
     * are standing.
     */
    static void loadStage() {
        // With no stage pending, the current stage's arrays stay and only its actors are rebuilt.
        if (pendingStage >= 0) {
            selectStage(level, pendingStage);
        }
        pendingStage = -1;
        // Every slot is released and its freed flag cleared, so the whole pool is available for
        // placing.
        for (int i = 0; i < POOL; i++) {
            actors[i].release();
            freedThisTick[i] = false;
        }
        firstActor = -1;
        spare.release();
        // One door entry per placement, all starting at -1.
        doorActors = new short[actorDataOffsets.length];
        for (int i = 0; i < doorActors.length; i++) {
            doorActors[i] = -1;
        }
        if (!enteredByExit) {
            spawnX = -1;
            spawnY = -1;
            spawnFlip = false;
        }
        enteredByExit = false;
        // nextLead takes effect here, which is why the menu's lead row says the change starts from
        // the next stage.
        Actor.controlledHero = nextLead;
        Actor.leadA = null;
        Actor.leadB = null;
        Actor.leadC = null;
        Actor.resetAi();
        Actor.resetCutscene();
        Actor.scriptTriggered = false;
        Actor.leadADefeated = false;
        Actor.comboCount = 0;
        Actor.aiAttackLimit = level.aiLimit;
        Actor.aiCooldown = level.aiCooldown;
        leadADown = false;
        leadBDown = false;
        leadCDown = false;
        scriptActive = false;
        scriptActor = null;
        scriptId = -1;
        scriptTick = -1;
        stageEventDone = false;
        bossFlag = false;
        messageEvent = -1;
        comboMarker = null;
        HitEffect.target = null;
        level.itemPickup = null;
        effects.removeAllElements();
        // The stage is stored one-based: stage 0 is saved as 1.
        Progress.checkpointPos[0] = chapter;
        Progress.checkpointPos[1] = stage + 1;
        for (int i = 0; i < actorDataOffsets.length; i++) {
            int o = actorDataOffsets[i];
            int type = actorData[o + 2];
            // Reads bytes 4 to 7 of the record big-endian. StageBuilder.place writes the data's
            // attributes only into byte 7, so the test sees their low byte.
            boolean heldBack = (readInt(actorData, o + 4, 4) & 4) != 0;
            // Reads as (non-hero and done) or (held back and not released); a held-back hero is
            // skipped too unless released.
            if (!isHeroType(type) && (actorStates[i] & 0x400) != 0 || heldBack && (actorStates[i] & 8) == 0) {
                continue;
            }
            if (isHeroType(type)) {
                int k = heroIndex(type);
                // Hero A always counts as joined.
                boolean joined = k == 0 || k == 1 && Progress.heroBJoined || k == 2 && Progress.heroCJoined;
                // The controlled hero is placed even when it has not joined or is down; any other
                // hero must have joined and have hp above 0.
                if (k != Actor.controlledHero && (!joined || heroStats[k].hp <= 0)) {
                    continue;
                }
                // A downed controlled hero comes back with 1 hp.
                if (heroStats[k].hp <= 0) {
                    heroStats[k].hp = 1;
                }
            }
            Actor a = place(i);
            // Hero actors use the shared PlayerStats objects, so hp and energy carry over between
            // stages.
            if (isHeroType(type)) {
                a.stats = heroStats[heroIndex(type)];
            }
        }
        for (int s = 0; scripts != null && s < scripts.length; s++) {
            for (int t = 0; t < scripts[s].length; t++) {
                for (int i = firstActor; i >= 0; i = nextActor[i]) {
                    if (actors[i].dataIndex == trackOwners[s][t] && s == scriptId) {
                        actors[i].scriptIndex = t;
                        actors[i].scriptStep = 0;
                    }
                }
            }
        }
        for (int k = 0; k < 3; k++) {
            heroStats[k].updateExpBar();
        }
        sortActors();
        followLead();
    }

    /**
     * A free actor bound to a slot and linked at the head of the list, loaded from the placement
     * when dataIndex >= 0. The pool never runs dry: past its end a spare actor that is never
     * updated is handed out.
     */
    private static Actor take(int dataIndex) {
        // freeSlot skips slots freed during this tick.
        int s = freeSlot();
        if (s < 0) {
            // The spare is reset for each caller, so whoever held it before loses its state.
            spare.release();
            spare.init(POOL, -1);
            return spare;
        }
        actors[s].init(s, dataIndex);
        actors[s].scriptIndex = -1;
        // A new actor goes to the head of the list; sortActors reorders it at the end of the tick.
        nextActor[s] = (short) firstActor;
        firstActor = s;
        return actors[s];
    }

    private static Actor place(int dataIndex) {
        Actor a = take(dataIndex);
        a.initType();
        return a;
    }

    static int heroIndex(int type) {
        // 16 is A (0) and 13 is B (1); any other type, 14 included, gives C (2).
        return type == 16 ? 0 : type == 13 ? 1 : 2;
    }

    static Actor lead() {
        // Actor.leadA, leadB or leadC by controlledHero; null after loadStage clears them and
        // before that hero is placed.
        return Actor.controlledHero == 0 ? Actor.leadA : Actor.controlledHero == 1 ? Actor.leadB : Actor.leadC;
    }

    private static void followLead() {
        Actor lead = lead();
        if (lead != null && lead.slot >= 0) {
            // Centres the lead: a lead at x 300 in a 40-column map gives 180, inside the limit 640
            // - 240 = 400. A map narrower than 240 px pins the camera to 0.
            int x = (lead.xPos >> 8) - 120;
            int maxX = (mapCols[0] << 4) - 240;
            cameraX = x < 0 ? 0 : x > maxX ? (maxX < 0 ? 0 : maxX) : x;
        }
        // Vertically the camera is only clamped: to 0 when the map is no taller than the screen,
        // otherwise to at most the last full screen.
        int maxY = (mapRows[0] << 4) - Screen.height;
        cameraY = maxY < 0 ? 0 : cameraY > maxY ? maxY : cameraY;
        if (shakeTicks > 0) {
            shakeTicks--;
            cameraX += (shakeTicks & 1) == 0 ? 3 : -3;
        }
        // Taken after the shake offset, so the bounds move with the shaking view.
        viewBounds[0] = (short) cameraX;
        viewBounds[1] = (short) cameraY;
        viewBounds[2] = (short) (cameraX + 240);
        viewBounds[3] = (short) (cameraY + Screen.height);
    }

    static boolean isAreaClear() {
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            // The area counts as clear when each monster on the list that has params is in mode
            // 28.
            if (isMonster(actors[i]) && actors[i].params != null && actors[i].mode != 28) {
                return false;
            }
        }
        return true;
    }

    /**
     * Forgets door entries whose actor has been freed by something else.
     */
    static void refreshPortals() {
        for (int d = 0; d < doorActors.length; d++) {
            if (doorActors[d] >= 0 && actors[doorActors[d]].slot != doorActors[d]) {
                doorActors[d] = -1;
            }
        }
    }

    /**
     * Flag 1 holds the enemy and ally AI while the lead's death sequence plays.
     */
    static boolean checkFlag(int n) {
        // Any n other than 1 reads false.
        return n == 1 && (Actor.cutsceneActive || Actor.cutsceneFinished);
    }

    static int getVariable(int n) {
        return variables[n];
    }

    static short[] table(int n) {
        // An undefined table reads as a single zero: index 0 gives 0, and any higher index throws
        // ArrayIndexOutOfBoundsException.
        return tables[n] != null ? tables[n] : new short[1];
    }

    static int getTableValue(int t, int i) {
        return table(t)[i];
    }

    // ---------------------------------------------------------------- actor pool

    private static int freeSlot() {
        // Linear scan for the lowest slot that is unbound (slot < 0) and not freed during this
        // tick; -1 when none is left.
        for (int i = 0; i < POOL; i++) {
            if (actors[i].slot < 0 && !freedThisTick[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * (-1, true) hands out a free actor for the caller to set up; (placement, false) places that
     * placement fully, as an exit does with its door.
     */
    static Actor obtainActor(int dataIndex, boolean runtime) {
        if (runtime) {
            return take(-1);
        }
        Actor a = place(dataIndex);
        // doorActors is indexed by placement and records only pool actors, never the spare.
        if (a != spare) {
            doorActors[dataIndex] = (short) a.slot;
        }
        return a;
    }

    static void freeActor(int slot) {
        // Slot POOL stands for the spare, which is only released, since it is never in the list.
        if (slot >= POOL) {
            spare.release();
        }
        if (slot < 0 || slot >= POOL) {
            return;
        }
        // Only an actor still bound to its slot is unlinked and flagged; freeing the slot a second
        // time skips the list walk.
        if (actors[slot].slot == slot) {
            if (firstActor == slot) {
                firstActor = nextActor[slot];
            } else {
                // The list is singly linked, so the predecessor is found by walking from the head.
                for (int i = firstActor; i >= 0; i = nextActor[i]) {
                    if (nextActor[i] == slot) {
                        nextActor[i] = nextActor[slot];
                        break;
                    }
                }
            }
            freedThisTick[slot] = true;
        }
        // Door entries pointing at this slot are cleared, so a later actor in the slot is not
        // taken for the door.
        for (int d = 0; d < doorActors.length; d++) {
            if (doorActors[d] == slot) {
                doorActors[d] = -1;
            }
        }
        actors[slot].release();
    }

    /**
     * Relinks the list in ascending depth, lower y first on equal depth; later is drawn in front.
     */
    private static void sortActors() {
        // Insertion sort over the current list. Each actor moves past earlier ones with greater
        // depth, or equal depth and greater yPos, so equal keys keep their list order. Depth/y
        // pairs 2/50, 1/80, 1/30 end up as 1/30, 1/80, 2/50.
        int n = 0;
        int[] order = new int[POOL];
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            Actor a = actors[i];
            int j = n++;
            while (j > 0 && (actors[order[j - 1]].depth > a.depth
                    || actors[order[j - 1]].depth == a.depth && actors[order[j - 1]].yPos > a.yPos)) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        // An empty list stays -1; otherwise the links are rewritten in sorted order.
        firstActor = n > 0 ? order[0] : -1;
        for (int j = 0; j < n; j++) {
            nextActor[order[j]] = (short) (j + 1 < n ? order[j + 1] : -1);
        }
    }

    static void getActorBox(int dataIndex, short[] out) {
        // Copies placement dataIndex's four box shorts; out needs room for four.
        System.arraycopy(actorBoxes, dataIndex << 2, out, 0, 4);
    }

    /**
     * Big-endian unsigned value of n bytes.
     */
    static int readInt(byte[] data, int offset, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Each byte is masked before shifting in, so bytes 0x01 0x02 give 258, not a
            // sign-extended value.
            v = v << 8 | data[offset + i] & 0xff;
        }
        return v;
    }

    static short toShort(byte b1, byte b2) {
        // b2 is masked so its sign does not spread: 0x01 and 0xFF give 511.
        return (short) (b1 << 8 | b2 & 0xff);
    }

    static int tileAt(int col, int row) {
        // Outside the map reads -1, the same value as a cell without a tile.
        if (row < 0 || col < 0 || row >= map.length || col >= map[row].length) {
            return -1;
        }
        return map[row][col];
    }

    // ---------------------------------------------------------------- types

    static boolean isHeroType(int type) {
        return type == 13 || type == 14 || type == 16;
    }

    static boolean isMonster(Actor a) {
        // Types 0 to 9.
        return a.type >= 0 && a.type <= 9;
    }

    static boolean isOverlayType(int type) {
        return type == 36;
    }

    static boolean isTargetable(Actor a) {
        // Only actors bound to a slot, and only heroes, monsters or type 15.
        return a.slot >= 0 && (isHeroType(a.type) || isMonster(a) || a.type == 15);
    }

    // ---------------------------------------------------------------- input

    static boolean keyPressed(int mask) {
        // True when any bit of the mask was pressed during this tick.
        return (pressed & mask) != 0;
    }

    static boolean keyHeld(int mask) {
        return (held & mask) != 0;
    }

    /**
     * Touch buttons 0 and 1 stand for keys 1 and 3.
     */
    static boolean softKeyPressed(int button, int state) {
        // Tests bit number button of a touch state such as touchState.
        return (state & 1 << button) != 0;
    }

    /**
     * Takes in the key presses that arrived since the tick began.
     */
    static void pollKeys() {
        // Presses that arrive while a tick runs wait in pending for the next tick.
        pressed |= pending;
        pending = 0;
    }

    private static void release(int mask) {
        // Clears the keys from both pressed and held, so a direction held down stops acting until
        // a new key event sets it again.
        pressed &= ~mask;
        held &= ~mask;
    }

    static void releaseLeft() {
        // 260 is LEFT (4) plus key 4 (1 << 8).
        release(260);
    }

    static void releaseRight() {
        // 1032 is RIGHT (8) plus key 6 (1 << 10).
        release(1032);
    }

    static void releaseUp() {
        // 65 is UP (1) plus key 2 (1 << 6).
        release(65);
    }

    static void releaseDown() {
        // 4098 is DOWN (2) plus key 8 (1 << 12).
        release(4098);
    }

    static void clearKeys(int state) {
        // Replaces the pressed bits with state and leaves held as it is.
        pressed = state;
    }

    static void resetKeys() {
        pressed = 0;
        held = 0;
        pending = 0;
    }

    /**
     * Maps a host key code to the game's key bits: digits n to 1 << (n + 4), the directions and
     * FIRE by game action, the left soft key and * to the confirm bit, # and the right soft key
     * to the menu.
     */
    static int keyBits(int keyCode, int gameAction) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes, so key 5 gives 1 << 9 = 512 and key 0 gives
        // 16.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0 + 4);
        }
        // Codes -6 and -7 are tested before the game action is consulted.
        if (keyCode == -6 || keyCode == Canvas.KEY_STAR) {
            return 1 << 16;
        }
        if (keyCode == -7 || keyCode == Canvas.KEY_POUND) {
            return MENU_KEY;
        }
        switch (gameAction) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 1 << 20;
            default:
                return 0;
        }
    }

    static void press(int bits) {
        // Called on the UI thread: held is set at once, and pending waits for the next pollKeys.
        pending |= bits;
        held |= bits;
    }

    static void unpress(int bits) {
        // Only held is cleared, so a press and release within one tick still counts as pressed for
        // that tick.
        held &= ~bits;
    }

    /**
     * Keys 1 and 3 use the quick slots, 7, 9 and 0 start hero A's skills.
     */
    static void heroCommand(Actor hero, int key) {
        switch (key) {
            case 1:
                useQuickSlot(0, hero);
                break;
            case 3:
                useQuickSlot(1, hero);
                break;
            case 7:
                hero.skillOne();
                break;
            case 9:
                hero.skillTwo();
                break;
            case 0:
                hero.skillThree();
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- scripts

    private static void scriptStep() {
        // While a trigger waits for its message, script time stands still.
        if (Actor.scriptTriggered) {
            return;
        }
        scriptTick++;
        // Three ticks per script frame: ticks 0 to 2 are frame 0.
        scriptFrame = scriptTick / 3;
        boolean more = false;
        for (int i = firstActor; i >= 0;) {
            int next = nextActor[i];
            Actor a = actors[i];
            // Only bound actors with a track take part.
            if (a.scriptIndex >= 0 && a.slot >= 0 && scripts != null) {
                byte[] track = scripts[scriptId][a.scriptIndex];
                // Each step record is 9 bytes, so track.length - 9 is the last record's first
                // byte, read unsigned and compared with scriptFrame. A value of 20 keeps the
                // script going up to scriptTick 62, since 62 / 3 = 20.
                more |= scriptFrame <= (track[track.length - 9] & 0xff);
                a.updateScript();
            }
            i = next;
        }
        // The script also keeps running if a trigger fired during this tick's updates. Once it
        // ends, every actor drops its track.
        if (!more && !Actor.scriptTriggered) {
            scriptActive = false;
            for (int i = firstActor; i >= 0; i = nextActor[i]) {
                actors[i].scriptIndex = -1;
            }
        }
    }

    static boolean isScripted() {
        return scriptActive;
    }

    static boolean isScriptedActor(Actor a) {
        // Also true for the one actor held in scriptActor, even without a track.
        return a.scriptIndex >= 0 || a == scriptActor;
    }

    /**
     * Shows the event's message; the sequence holds until the confirm key.
     */
    static void runScriptEvent(int event) {
        messageEvent = event;
        // screenTicks is reset, so confirm is ignored for the next 9 ticks.
        screenTicks = 0;
    }

    /**
     * The script number of a script placement, by its place among the stage's scripts; -1 when
     * the key is not one of them.
     */
    static int lookupIndex(int key) {
        // Linear search; the first match wins if two scripts share a key.
        for (int i = 0; i < scriptKeys.length; i++) {
            if (scriptKeys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    static void startStageEvent() {
        shakeScreen();
    }

    // ---------------------------------------------------------------- feedback

    static void shakeScreen() {
        // Restarts the count at 6 rather than adding to it.
        shakeTicks = 6;
    }

    static void notifyEffectEnd() {
        shakeScreen();
    }

    /**
     * The combo marker (type 36) shows while a combo runs; it removes itself when it lapses.
     */
    static void addCombo() {
        if (comboMarker == null || comboMarker.slot < 0 || comboMarker.type != 36) {
            // A new marker spawns only when there is none, or the old one was freed or its slot
            // now holds another type. The position 200, 40 is given in 8-bit fixed point, as xPos
            // >> 8 yields pixels elsewhere.
            comboMarker = Actor.spawn(36, 0, 200 << 8, 40 << 8, false);
        }
    }

    /**
     * A short tone per sound id; a sound already playing is not restarted, and a failing audio
     * device is ignored.
     */
    static void playSound(byte id) {
        long now = System.currentTimeMillis();
        // The same id repeats at most every 150 ms; a different id plays at once.
        if (id == lastSound && now < soundUntil) {
            return;
        }
        lastSound = id;
        soundUntil = now + 150;
        try {
            // Note 60 plus 4 per id, 120 ms long at volume 60; id 3 plays note 72.
            Manager.playTone(60 + id * 4, 120, 60);
        } catch (Throwable e) {
        }
    }

    // ---------------------------------------------------------------- items

    static InventorySlot inventoryItem(int index) {
        // null for an index outside the inventory, such as -1 from an empty quick slot.
        return index >= 0 && index < inventory.size() ? (InventorySlot) inventory.elementAt(index) : null;
    }

    static boolean isInventoryFull(int group) {
        return inventory.size() >= INVENTORY_SIZE;
    }

    /**
     * Stacks by item id.
     */
    static void pickUp(ItemDef item) {
        for (int i = 0; i < inventory.size(); i++) {
            InventorySlot s = (InventorySlot) inventory.elementAt(i);
            // Matches by id, so a different ItemDef object with the same id joins the existing
            // stack and is not itself stored.
            if (s.item.id == item.id) {
                s.count++;
                return;
            }
        }
        inventory.addElement(new InventorySlot(item, 1));
    }

    static void consumeItem(ItemDef item) {
        // Removes the stack holding this exact ItemDef object, then re-points the quick slots,
        // whose indexes may have shifted.
        for (int i = 0; i < inventory.size(); i++) {
            if (((InventorySlot) inventory.elementAt(i)).item == item) {
                inventory.removeElementAt(i);
                break;
            }
        }
        syncQuickSlots();
    }

    /**
     * Points each quick slot at the current inventory index of its item, or empties it.
     */
    static void syncQuickSlots() {
        // With its item at index 2, slot 0 gets data 1, 3; a slot whose item is no longer in the
        // inventory is emptied to 0, 0.
        for (int q = 0; q < quickSlots.length; q++) {
            int index = -1;
            // Compares by object, against the ItemDef the slot was set to.
            for (int i = 0; i < inventory.size() && quickSlots[q] != null; i++) {
                if (((InventorySlot) inventory.elementAt(i)).item == quickSlots[q]) {
                    index = i;
                }
            }
            if (index < 0) {
                quickSlots[q] = null;
            }
            quickSlotData[q << 1] = index < 0 ? 0 : 1;
            quickSlotData[(q << 1) + 1] = index + 1;
        }
    }

    /**
     * Takes one of the slot's items; an emptied slot leaves the inventory.
     */
    static void takeOne(InventorySlot slot) {
        // The stack leaves the inventory once its count reaches 0 or below.
        if (--slot.count <= 0) {
            consumeItem(slot.item);
        }
    }

    static void setQuickSlot(int q, int inventoryIndex) {
        // Needs a valid inventoryIndex, since inventoryItem returns null for any other.
        quickSlots[q] = inventoryItem(inventoryIndex).item;
        syncQuickSlots();
    }

    /**
     * A potion (category 0) in the slot heals hp and restores energy by its bonuses.
     */
    static void useQuickSlot(int q, Actor hero) {
        // The stored index is one-based, so an empty slot's 0 becomes -1 and yields null.
        InventorySlot s = inventoryItem(quickSlotData[(q << 1) + 1] - 1);
        if (quickSlotData[q << 1] != 1 || s == null || s.item.category != 0 || hero.stats == null) {
            return;
        }
        hero.stats.heal(s.item.getHpBonus());
        hero.stats.restoreEnergy(s.item.getEnergyBonus());
        // Applies the bonuses first, then takes one from the stack, which may empty it and
        // re-point the quick slots.
        takeOne(s);
    }

    // ---------------------------------------------------------------- menu

    private static final String[] MENU = {"Hero", "Head +1", "Torso +1", "Legs +1", "Reset points", "Skill one", "Skill two",
            "Skill three", "Equip", "Use item", "Quick slot 1", "Quick slot 2", "Lead", "Inventory"};

    /**
     * Up and down pick a row, left and right pick a hero or an item, FIRE/5 applies the row.
     */
    private static void menuTick() {
        int rows = MENU.length;
        // Left is LEFT or key 4 and right is RIGHT or key 6, as releaseLeft and releaseRight pair
        // them.
        int step = keyPressed(4 | 256) ? -1 : keyPressed(8 | 1024) ? 1 : 0;
        // Up (UP or key 2) and down (DOWN or key 8) wrap around the 14 rows: up from row 0 goes to
        // row 13. Changing rows resets choice.
        if (keyPressed(1 | 64)) {
            menuRow = (menuRow + rows - 1) % rows;
            choice = 0;
        } else if (keyPressed(2 | 4096)) {
            menuRow = (menuRow + 1) % rows;
            choice = 0;
        } else if (step != 0 && menuRow == 0) {
            heroChoice += step;
        } else if (step != 0) {
            choice += step;
        } else if (keyPressed(1049088)) {
            // The row always acts on the hero currently shown.
            notice = menuAction(menuRow, menuHero(), choice);
        }
    }

    /**
     * Unbounded counter that menuHero reduces modulo the joined hero count; it is kept across menu
     * openings.
     */
    private static int heroChoice;

    /**
     * The hero the menu shows, picked among the joined heroes on the first row.
     */
    static int menuHero() {
        int[] joined = joinedHeroes();
        // The double modulo keeps negative counters in range: -1 with 3 heroes gives (-1 % 3 + 3)
        // % 3 = 2.
        return joined[(heroChoice % joined.length + joined.length) % joined.length];
    }

    static int[] joinedHeroes() {
        // Hero 0 is always first, since slot 0 keeps its default 0; then 1 and 2 follow when
        // joined. With only C joined the result is {0, 2}.
        int n = 1 + (Progress.heroBJoined ? 1 : 0) + (Progress.heroCJoined ? 1 : 0);
        int[] joined = new int[n];
        n = 1;
        if (Progress.heroBJoined) {
            joined[n++] = 1;
        }
        if (Progress.heroCJoined) {
            joined[n] = 2;
        }
        return joined;
    }

    /**
     * The inventory indexes a row can pick from: equipment, stat items, or quick-slot items.
     */
    static int[] candidates(int row) {
        int n = 0;
        int[] found = new int[inventory.size()];
        for (int i = 0; i < inventory.size(); i++) {
            int c = ((InventorySlot) inventory.elementAt(i)).item.category;
            // Row 8 takes equipment, row 9 category 6, rows 10 and 11 categories 0 and 2, row 13
            // every stack; any other row gets an empty list.
            if (row == 8 && ItemDef.isEquipment(c) || row == 9 && c == 6 || (row == 10 || row == 11) && (c == 0 || c == 2) || row == 13) {
                found[n++] = i;
            }
        }
        // Trimmed to the number of matches.
        int[] list = new int[n];
        System.arraycopy(found, 0, list, 0, n);
        return list;
    }

    /**
     * Applies a menu row to hero k; the result is the line shown under the menu.
     */
    static String menuAction(int row, int k, int pick) {
        PlayerStats s = heroStats[k];
        switch (row) {
            case 1:
                return s.upgradeHead() ? "Head raised" : "No points";
            case 2:
                return s.upgradeTorso() ? "Torso raised" : "No points";
            case 3:
                return s.upgradeLegs() ? "Legs raised" : "No points";
            case 4:
                s.reset();
                return "Points refunded";
            case 5:
            case 6:
            case 7:
                return buySkill(s, row - 5);
            case 12:
                // The lead is picked among the joined heroes with the same wrapping as the menu
                // draws; the next loadStage applies it.
                int[] joined = joinedHeroes();
                nextLead = (byte) joined[(pick % joined.length + joined.length) % joined.length];
                return heroNames[nextLead] + " leads from the next stage";
            default:
                break;
        }
        int[] list = candidates(row);
        // Rows 0 and 13 only browse, and an empty list does nothing.
        if (list.length == 0 || row < 8 || row == 13) {
            return "";
        }
        // Wraps the pick like drawMenu does, so the item acted on is the one shown.
        int index = list[(pick % list.length + list.length) % list.length];
        InventorySlot slot = inventoryItem(index);
        if (row == 8) {
            equip(s, slot);
            return slot.item.name + " equipped";
        }
        if (row == 9) {
            // Uses the item on the hero, then takes one from its stack. The name is read from
            // slot, which stays referenced even after the stack leaves the inventory.
            s.applyItem(slot.item);
            takeOne(slot);
            return slot.item.name + " used";
        }
        // Rows 10 and 11 set quick slots 0 and 1.
        setQuickSlot(row - 10, index);
        return slot.item.name + " set";
    }

    /**
     * A skill rank costs gold from the price list and the items of its upgrade record (five
     * records a skill, one a rank).
     */
    static String buySkill(PlayerStats s, int skill) {
        // Ranks run 0 to 4; skill 1 at rank 2 reads record 1 * 5 + 2 = 7 and price prices[2].
        int rank = skill == 0 ? s.rankOneLevel() : skill == 1 ? s.rankTwoLevel() : s.rankThreeLevel();
        if (rank >= 4) {
            return "Top rank";
        }
        UpgradeEntry record = PlayerStats.records[skill * 5 + rank];
        // fillCounters runs before canAfford for the same record. Items are taken by
        // consumeCounters only after the gold purchase succeeds, so a failed purchase costs
        // nothing.
        UpgradeEntry.fillCounters(record);
        if (!UpgradeEntry.canAfford(record)) {
            return "Items missing";
        }
        boolean bought = skill == 0 ? s.tryBuyRankOne(prices) : skill == 1 ? s.tryBuyRankTwo(prices) : s.tryBuyRankThree(prices);
        if (!bought) {
            return "Not enough gold";
        }
        UpgradeEntry.consumeCounters(record);
        // The spent items may have left the inventory, so the quick slots are re-pointed.
        syncQuickSlots();
        return "Rank bought";
    }

    /**
     * Puts one of the item into the hero's slot for its category; the item there goes back to
     * the inventory. Current hp and energy are kept.
     */
    static void equip(PlayerStats s, InventorySlot slot) {
        int index = ItemDef.equipmentSlot(slot.item.category);
        ItemDef old = s.items[index];
        s.items[index] = slot.item;
        // The new item leaves its stack first; then the old one is stacked back into the inventory
        // by id.
        takeOne(slot);
        if (old != null) {
            pickUp(old);
        }
        // Saved before the recompute and clamped afterwards, so equipping neither refills nor
        // exceeds the new maxima: hp 50 with a new maxHp of 40 becomes 40.
        int hp = s.hp;
        short energy = s.energy;
        s.recomputeItemBonuses();
        s.recalculate((byte) 0);
        s.hp = Math.min(hp, s.maxHp);
        s.energy = (short) Math.min(energy, s.maxEnergy);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * A HUD bar: clear where it runs out from under the stat frame, which starts 6 px further right.
     */
    private static Image barImage(int argb) {
        int[] rgb = new int[hpBarWidth * hpBarHeight];
        for (int i = 0; i < rgb.length; i++) {
            // Each row is hpBarWidth wide and its first 6 pixels are clear, so a 64-wide bar shows
            // 58 coloured pixels, the stat frame's width.
            rgb[i] = i % hpBarWidth < 6 ? 0 : argb;
        }
        return Image.createRGBImage(rgb, hpBarWidth, hpBarHeight, true);
    }

    /**
     * A plain one-colour image; colours with an alpha byte keep it.
     */
    static Image solidImage(int colour, int w, int h) {
        int[] rgb = new int[w * h];
        // A zero alpha byte is read as opaque, so 0xffffff becomes 0xffffffff.
        int argb = (colour >>> 24) == 0 ? 0xff000000 | colour : colour;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // Skips empty regions before calling Graphics.drawRegion.
        if (w > 0 && h > 0) {
            graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    static void resetClip() {
        graphics.setClip(0, 0, 240, Screen.height);
    }

    /**
     * Tiles the image over the area.
     */
    static void drawImage(Graphics g, Image img, int x, int y, int w, int h) {
        // The clip crops the last partial tiles; anchor 20 is TOP | LEFT.
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, 20);
            }
        }
        // Afterwards the clip is the full screen, not the caller's clip.
        resetClip();
    }

    /**
     * Style 2 is a bar's frame at full width, style 3 its fill.
     */
    static void drawBar(Graphics g, int x, int y, int w, byte style) {
        // The frame is drawn one pixel outside the 6 px high area; any other style fills w pixels
        // in red and draws nothing for w of 0 or less.
        if (style == 2) {
            g.setColor(0x202020);
            g.fillRect(x, y, w, 6);
            g.setColor(0xc0c0c0);
            g.drawRect(x - 1, y - 1, w + 1, 7);
        } else if (w > 0) {
            g.setColor(0xd02020);
            g.fillRect(x, y, w, 6);
        }
    }

    private static void render() {
        Graphics g = graphics;
        // The whole buffer is cleared every frame; the stage is drawn beneath the game over,
        // result, menu and message overlays.
        resetClip();
        g.setColor(0);
        g.fillRect(0, 0, 240, Screen.height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        if (gameState == TITLE) {
            g.setColor(0xffffff);
            g.drawString("THREE HEROES", 120, 120, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press 5 or FIRE", 120, 170, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (level != null) {
            drawStage(g);
        }
        // drawStage and the FloatingText objects it draws may leave another font set.
        g.setFont(font);
        if (gameState == GAME_OVER) {
            g.setColor(0x200000);
            g.fillRect(40, 100, 160, 95);
            g.setColor(0xff4040);
            g.drawString("GAME OVER", 120, 110, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString((choice == 0 ? "> " : "  ") + "Continue", 80, 150, 20);
            g.drawString((choice == 1 ? "> " : "  ") + "Title", 80, 170, 20);
        } else if (gameState == RESULT) {
            g.setColor(0x202040);
            g.fillRect(20, 80, 200, 140);
            g.setColor(0xffffff);
            g.drawString("MISSION CLEAR", 120, 90, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Kills " + Mission.enemyKills, 40, 120, 20);
            g.drawString("Boss kills " + Mission.bossKills, 40, 140, 20);
            g.drawString("Best combo " + Mission.bestCombo, 40, 160, 20);
            g.drawString("Press 5 or FIRE", 120, 195, Graphics.TOP | Graphics.HCENTER);
        } else if (Mission.menuOpen) {
            // The menu covers the whole screen.
            drawMenu(g);
        } else if (messageEvent >= 0) {
            g.setColor(0x202040);
            g.fillRect(10, 200, 220, 50);
            g.setColor(0xffffff);
            String text = messageEvent < messages.length && messages[messageEvent] != null ? messages[messageEvent] : "...";
            g.drawString(text, 16, 206, 20);
            g.drawString("5: go on", 224, 230, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawStage(Graphics g) {
        // Only visible tiles are drawn: from column cameraX / 16 on, 16 columns (15 full ones
        // across 240 px plus one partial), and rows likewise by Screen.height.
        int c0 = cameraX < 0 ? 0 : cameraX >> 4;
        int r0 = cameraY >> 4;
        for (int r = r0; r <= r0 + (Screen.height >> 4) && r < map.length; r++) {
            for (int c = c0; c <= c0 + 15 && c < map[r].length; c++) {
                int t = map[r][c];
                // Cells without a tile (-1) keep the black background.
                if (t >= 0) {
                    g.setColor(tileColours[t]);
                    g.fillRect((c << 4) - cameraX, (r << 4) - cameraY, 16, 16);
                }
            }
        }
        // List order is sort order, so later actors paint over earlier ones.
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            actors[i].draw(g);
        }
        // Actors may change the clip; it is restored before the flash and overlays.
        resetClip();
        Actor.drawFlash(g);
        for (int i = 0; i < effects.size(); i++) {
            ((FloatingText) effects.elementAt(i)).draw(g);
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (Actor.cutsceneFinished && gameState == PLAY) {
            g.setColor(0xffffff);
            g.drawString("Press 5 to go on", 120, 150, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0x101010);
        // HUD strip from y 280 to the bottom of the screen.
        g.fillRect(0, 280, 240, Screen.height - 280);
        int j = 0;
        // Shown heroes are packed into 79 px columns: with B not joined, A uses x 4 and C x 83.
        // The controlled hero is shown even when it has not joined.
        for (int k = 0; k < 3; k++) {
            if (k != Actor.controlledHero && (k == 1 && !Progress.heroBJoined || k == 2 && !Progress.heroCJoined)) {
                continue;
            }
            int x = 4 + j++ * 79;
            g.setColor(k == Actor.controlledHero ? 0xffff00 : 0xc0c0c0);
            g.drawString(heroNames[k] + " " + heroStats[k].level, x, 281, 20);
            heroStats[k].drawStats(g, x + 10, 296);
        }
        Actor lead = lead();
        if (lead != null && lead.stats != null) {
            lead.stats.drawExpBar(g, 52, 313);
        }
        g.setColor(0xffffff);
        g.drawString("EXP", 4, 309, 20);
        if (Actor.comboCount > 1) {
            g.setColor(0xffc000);
            g.drawString(Actor.comboCount + " HITS", 236, 50, Graphics.TOP | Graphics.RIGHT);
        }
        HitEffect.draw(g);
        g.setColor(Mission.isCleared() ? 0x80ff80 : 0xc0c0c0);
        // The goal item is named until level.itemTaken is set. Kills are capped at the goal, so 12
        // kills against a goal of 10 read 10/10.
        ItemDef goalItem = level.itemId >= 0 && !level.itemTaken ? ItemDef.byId(level.itemId) : null;
        g.drawString("Goal " + Math.min(level.kills, level.goal) + "/" + level.goal + (goalItem != null ? " + " + goalItem.name : ""), 4, 2, 20);
        g.setColor(0x606060);
        // Outlines of the touch buttons for quick slots 1 and 3. View.pointerPressed treats y 258
        // to 277 from x 196 as these buttons, split at x 216.
        g.drawRect(196, 258, 18, 18);
        g.drawRect(218, 258, 18, 18);
        g.drawString("1", 205, 260, Graphics.TOP | Graphics.HCENTER);
        g.drawString("3", 227, 260, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawMenu(Graphics g) {
        int k = menuHero();
        PlayerStats s = heroStats[k];
        g.setColor(0x101030);
        g.fillRect(0, 0, 240, Screen.height);
        g.setColor(0xffffff);
        g.drawString("Hero " + heroNames[k] + "  Lv " + s.level + "  Gold " + s.gold + "  Points " + s.statPoints, 4, 2, 20);
        g.drawString("HP " + s.hp + "/" + s.maxHp + "  MP " + s.energy + "/" + s.maxEnergy, 4, 16, 20);
        g.drawString("Atk " + s.attack + " Def " + s.defense + " Crit " + s.critRate + " Eva " + s.evasion, 4, 30, 20);
        g.drawString("Head " + s.headStat + " Torso " + s.torsoStat + " Legs " + s.legStat, 4, 44, 20);
        for (int r = 0; r < MENU.length; r++) {
            String extra = "";
            // Skill rows show the rank and the price of the next one, or "top" at rank 4.
            if (r >= 5 && r <= 7) {
                int rank = r == 5 ? s.rankOneLevel() : r == 6 ? s.rankTwoLevel() : s.rankThreeLevel();
                extra = " rank " + rank + (rank < 4 ? "  " + prices[rank] + "g" : "  top");
            } else if (r >= 8 && r <= 13 && r != 12) {
                int[] list = candidates(r);
                // On the selected item row, the current pick is shown with the same wrapping as
                // menuAction uses. Other quick-slot rows show their set item.
                if (r == menuRow && list.length > 0) {
                    InventorySlot slot = inventoryItem(list[(choice % list.length + list.length) % list.length]);
                    extra = " < " + slot.item.name + " x" + slot.count + " >";
                } else if (r <= 11 && r >= 10 && quickSlots[r - 10] != null) {
                    extra = "  " + ((ItemDef) quickSlots[r - 10]).name;
                }
            } else if (r == 12) {
                int[] joined = joinedHeroes();
                // The selected lead row shows the pending pick; elsewhere it shows the current
                // nextLead.
                extra = "  " + heroNames[r == menuRow ? joined[(choice % joined.length + joined.length) % joined.length] : nextLead];
            }
            g.setColor(r == menuRow ? 0xffff00 : 0xc0c0c0);
            // Rows sit 16 px apart from y 62, so the 14 rows reach y 270 and the notice fits below
            // at 292.
            g.drawString((r == menuRow ? "> " : "  ") + MENU[r] + extra, 4, 62 + r * 16, 20);
        }
        g.setColor(0x80ff80);
        g.drawString(notice, 4, 292, 20);
        g.setColor(0x808080);
        g.drawString("F2/#: close", 236, 306, Graphics.TOP | Graphics.RIGHT);
    }

    // ---------------------------------------------------------------- data

    /**
     * Reads the game data: a text file of lines, each a keyword and its numbers; see README.
     */
    static void loadData(String name) {
        // A single pass over the lines. A sprite or type line closes the open sprite definition,
        // and a mission line closes the previous mission's stages; stage, row, place, script,
        // track and step lines add to the latest stage. Tiles must come before the rows that use
        // them, and type lines before the placements of that type.
        Vector missions = new Vector();
        Vector items = new Vector();
        Vector dropRows = new Vector();
        Hashtable defs = new Hashtable();
        Vector tiles = new Vector();
        Sprite def = null;
        Vector defBoxes = null;
        Mission mission = null;
        StageBuilder sb = null;
        Vector stages = new Vector();
        String text = readText(name);
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            int hash = line.indexOf('#');
            // Text after # is dropped, except on row and tile lines, where # can be a map
            // character.
            String[] w = words(hash >= 0 && !line.startsWith("row") && !line.startsWith("tile") ? line.substring(0, hash) : line);
            if (w.length == 0) {
                continue;
            }
            String k = w[0];
            if (k.equals("table")) {
                // table n values... stores the values as shorts under number n.
                tables[num(w[1])] = shorts(w, 2);
            } else if (k.equals("variable")) {
                variables[num(w[1])] = num(w[2]);
            } else if (k.equals("prices")) {
                prices = shorts(w, 1);
            } else if (k.equals("chance")) {
                ItemDef.chanceRange = num(w[1]);
            } else if (k.equals("droptable")) {
                dropRows.addElement(shorts(w, 1));
            } else if (k.equals("hero")) {
                heroNames[num(w[1])] = w[2];
                // hero n name costs...: the name and the cost list of hero n.
                heroCosts[num(w[1])] = shorts(w, 3);
            } else if (k.equals("start")) {
                startItems.addElement(new Integer(num(w[1])));
                startItems.addElement(new Integer(num(w[2])));
            } else if (k.equals("sprite")) {
                // A new sprite line first finishes the definition being read.
                finishSprite(def, defBoxes);
                def = new Sprite();
                def.frames = new byte[70][];
                def.frameCounts = new byte[70];
                def.motionIndex = new byte[70];
                def.motions = new short[64];
                defBoxes = new Vector();
                defs.put(w[1], def);
            } else if (k.equals("frame")) {
                // Frame boxes take 12 bytes each; only the first 8 come from the line, and the
                // rest stay 0.
                byte[] b = new byte[12];
                for (int i = 0; i < 8; i++) {
                    b[i] = (byte) num(w[i + 2]);
                }
                defBoxes.addElement(b);
            } else if (k.equals("motion")) {
                for (int i = 0; i < 4; i++) {
                    // Motion n occupies the four shorts starting at n * 4.
                    def.motions[num(w[1]) * 4 + i] = (short) num(w[i + 2]);
                }
            } else if (k.equals("anim")) {
                parseAnim(def, w);
            } else if (k.equals("type")) {
                finishSprite(def, defBoxes);
                def = null;
                // The type shares the definition's arrays, so types made from one definition
                // differ only in their hex palette.
                Sprite d = (Sprite) defs.get(w[2]);
                Sprite s = new Sprite();
                s.frames = d.frames;
                s.frameCounts = d.frameCounts;
                s.boxes = d.boxes;
                s.motionIndex = d.motionIndex;
                s.motions = d.motions;
                int t = num(w[1]);
                sprites[t] = s;
                spritePalettes[t] = Integer.parseInt(w[3], 16);
                s.palette = spritePalettes[t];
                // spriteCount is one past the highest type seen.
                spriteCount = Math.max(spriteCount, t + 1);
            } else if (k.equals("tile")) {
                tiles.addElement(w);
            } else if (k.equals("item")) {
                // Item lines hold numbers, then a name with underscores standing for spaces.
                items.addElement(new ItemDef(shorts(w, 1, w.length - 1), w[w.length - 1].replace('_', ' ')));
            } else if (k.equals("say")) {
                // The message is the rest of the line from its first word after the number, so its
                // inner spacing is kept.
                messages[num(w[1])] = line.substring(line.indexOf(w[2], line.indexOf(w[1]) + w[1].length()));
            } else if (k.equals("mission")) {
                // The previous mission gets its stages before a new one opens.
                buildStages(mission, stages);
                mission = new Mission(w[1].replace('_', ' '), num(w[2]));
                mission.index = missions.size();
                mission.aiLimit = (byte) num(w[3]);
                mission.aiCooldown = num(w[4]);
                mission.goal = num(w[5]);
                mission.itemId = num(w[6]);
                mission.joinB = num(w[7]) != 0;
                mission.joinC = num(w[8]) != 0;
                missions.addElement(mission);
            } else if (k.equals("stage")) {
                sb = new StageBuilder(num(w[1]), (byte) num(w[2]));
                stages.addElement(sb);
            } else if (k.equals("row")) {
                // Each character maps to the last tile declared with that character, or -1 when
                // none matches.
                byte[] row = new byte[w[1].length()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = -1;
                    for (int t = 0; t < tiles.size(); t++) {
                        if (((String[]) tiles.elementAt(t))[1].charAt(0) == w[1].charAt(i)) {
                            row[i] = (byte) t;
                        }
                    }
                }
                sb.rows.addElement(row);
            } else if (k.equals("place")) {
                sb.place(shorts(w, 1));
            } else if (k.equals("script")) {
                // A script belongs to the placement declared just before it, recorded by that
                // placement's index.
                sb.scriptKeys.addElement(new Integer(sb.count - 1));
                sb.scripts.addElement(new Vector());
                sb.owners.addElement(new Vector());
            } else if (k.equals("track")) {
                ((Vector) sb.scripts.lastElement()).addElement(new Vector());
                ((Vector) sb.owners.lastElement()).addElement(new Integer(num(w[1])));
            } else if (k.equals("step")) {
                short[] v = shorts(w, 1);
                // Step layout, 9 bytes: two single bytes, three big-endian shorts, then one byte.
                byte[] step = {(byte) v[0], (byte) v[1], (byte) (v[2] >> 8), (byte) v[2], (byte) (v[3] >> 8), (byte) v[3],
                        (byte) (v[4] >> 8), (byte) v[4], (byte) v[5]};
                ((Vector) ((Vector) sb.scripts.lastElement()).lastElement()).addElement(step);
            }
        }
        // At end of input, the last open sprite and mission are closed.
        finishSprite(def, defBoxes);
        buildStages(mission, stages);
        tileAttributes = new byte[3][tiles.size()];
        tileColours = new int[tiles.size()];
        for (int t = 0; t < tiles.size(); t++) {
            String[] tw = (String[]) tiles.elementAt(t);
            // Tile line: character, collision value (row 2 of tileAttributes), hex colour.
            tileAttributes[2][t] = (byte) num(tw[2]);
            tileColours[t] = Integer.parseInt(tw[3], 16);
        }
        ItemDef.all = new ItemDef[items.size()];
        items.copyInto(ItemDef.all);
        ItemDef.dropTable = new short[dropRows.size()][];
        dropRows.copyInto(ItemDef.dropTable);
        Mission.levels = new Mission[missions.size()];
        missions.copyInto(Mission.levels);
    }

    private static void parseAnim(Sprite def, String[] w) {
        // The anim field names one anim or a range a-b. The rest of the line holds an optional mN
        // motion and entries a:b, each packed as a << 5 | b in two big-endian bytes; 3:4 packs to
        // 100. Every anim in the range shares the same array.
        int dash = w[1].indexOf('-');
        int from = num(dash < 0 ? w[1] : w[1].substring(0, dash));
        int to = dash < 0 ? from : num(w[1].substring(dash + 1));
        int motion = 0;
        Vector entries = new Vector();
        for (int i = 2; i < w.length; i++) {
            if (w[i].charAt(0) == 'm') {
                motion = num(w[i].substring(1));
            } else {
                int colon = w[i].indexOf(':');
                entries.addElement(new Integer(num(w[i].substring(0, colon)) << 5 | num(w[i].substring(colon + 1))));
            }
        }
        byte[] f = new byte[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            int packed = ((Integer) entries.elementAt(i)).intValue();
            f[i * 2] = (byte) (packed >> 8);
            f[i * 2 + 1] = (byte) packed;
        }
        for (int a = from; a <= to; a++) {
            def.frames[a] = f;
            def.frameCounts[a] = (byte) entries.size();
            def.motionIndex[a] = (byte) motion;
        }
    }

    /**
     * Anims a sprite does not define play its anim 0.
     */
    private static void finishSprite(Sprite def, Vector boxes) {
        if (def == null) {
            return;
        }
        // Boxes are flattened at 12 bytes a frame, the layout StageBuilder.place indexes with
        // frame * 12.
        def.boxes = new byte[boxes.size() * 12];
        for (int i = 0; i < boxes.size(); i++) {
            System.arraycopy((byte[]) boxes.elementAt(i), 0, def.boxes, i * 12, 12);
        }
        // Filled from anim 0 only after all anim lines of the sprite have been read.
        for (int a = 0; a < def.frames.length; a++) {
            if (def.frames[a] == null) {
                def.frames[a] = def.frames[0];
                def.frameCounts[a] = def.frameCounts[0];
                def.motionIndex[a] = def.motionIndex[0];
            }
        }
    }

    /**
     * Turns the mission's collected stages into its per-stage arrays, and empties the list.
     */
    private static void buildStages(Mission m, Vector stages) {
        // Called with no mission before the first mission line, and then returns without building
        // anything.
        if (m == null) {
            return;
        }
        int n = stages.size();
        m.stageData = new byte[n][];
        m.stageOffsets = new int[n][];
        m.stageBoxes = new short[n][];
        m.stageStates = new short[n][];
        m.stageMaps = new byte[n][][];
        m.stageBonus = new int[n];
        m.stageSides = new byte[n];
        m.stageScripts = new byte[n][][][];
        m.stageScriptKeys = new short[n][];
        m.stageTrackOwners = new short[n][][];
        for (int j = 0; j < n; j++) {
            StageBuilder sb = (StageBuilder) stages.elementAt(j);
            m.stageData[j] = sb.data.toByteArray();
            m.stageOffsets[j] = new int[sb.count];
            m.stageBoxes[j] = new short[sb.count * 4];
            for (int i = 0; i < sb.count; i++) {
                m.stageOffsets[j][i] = ((Integer) sb.offsets.elementAt(i)).intValue();
                System.arraycopy((short[]) sb.boxes.elementAt(i), 0, m.stageBoxes[j], i * 4, 4);
            }
            // States start at zero, the same as after startMission.
            m.stageStates[j] = new short[sb.count];
            m.stageMaps[j] = new byte[sb.rows.size()][];
            sb.rows.copyInto(m.stageMaps[j]);
            m.stageBonus[j] = sb.bonus;
            m.stageSides[j] = sb.side;
            int scriptCount = sb.scripts.size();
            m.stageScripts[j] = new byte[scriptCount][][];
            m.stageScriptKeys[j] = new short[scriptCount];
            m.stageTrackOwners[j] = new short[scriptCount][];
            for (int sc = 0; sc < scriptCount; sc++) {
                m.stageScriptKeys[j][sc] = (short) ((Integer) sb.scriptKeys.elementAt(sc)).intValue();
                Vector tracks = (Vector) sb.scripts.elementAt(sc);
                Vector owners = (Vector) sb.owners.elementAt(sc);
                m.stageScripts[j][sc] = new byte[tracks.size()][];
                m.stageTrackOwners[j][sc] = new short[tracks.size()];
                for (int t = 0; t < tracks.size(); t++) {
                    Vector steps = (Vector) tracks.elementAt(t);
                    // Each track is flattened at 9 bytes a step, the layout scriptStep reads from
                    // its end.
                    byte[] track = new byte[steps.size() * 9];
                    for (int i = 0; i < steps.size(); i++) {
                        System.arraycopy((byte[]) steps.elementAt(i), 0, track, i * 9, 9);
                    }
                    m.stageScripts[j][sc][t] = track;
                    m.stageTrackOwners[j][sc][t] = (short) ((Integer) owners.elementAt(t)).intValue();
                }
            }
        }
        // Emptied for the next mission's stages.
        stages.removeAllElements();
    }

    /**
     * Collects one stage while the data is read: placement records in the layout Actor.init
     * reads, with each placement's world box taken from its sprite's first frame.
     */
    private static final class StageBuilder {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Vector offsets = new Vector();
        Vector boxes = new Vector();
        Vector rows = new Vector();
        Vector scripts = new Vector();
        Vector scriptKeys = new Vector();
        Vector owners = new Vector();
        /**
         * Number of placements so far, which is also the index of the next one.
         */
        int count;
        int bonus;
        byte side;

        StageBuilder(int bonus, byte side) {
            this.bonus = bonus;
            this.side = side;
        }

        /**
         * v: type, anim, attributes, depth, x, y, then the parameters.
         */
        void place(short[] v) {
            offsets.addElement(new Integer(data.size()));
            // Everything after the first six values is a parameter.
            int params = v.length - 6;
            // A 22-byte header, then two bytes per parameter; bytes not set here stay 0. Two
            // parameters give 26 bytes and rec[9] = 4.
            byte[] rec = new byte[22 + params * 2];
            rec[2] = (byte) v[0];
            rec[3] = (byte) v[1];
            rec[7] = (byte) v[2];
            rec[8] = (byte) v[3];
            rec[9] = (byte) (params * 2);
            // x and y are stored as big-endian shorts at bytes 10 and 12.
            rec[10] = (byte) (v[4] >> 8);
            rec[11] = (byte) v[4];
            rec[12] = (byte) (v[5] >> 8);
            rec[13] = (byte) v[5];
            for (int i = 0; i < params; i++) {
                rec[22 + i * 2] = (byte) (v[6 + i] >> 8);
                rec[23 + i * 2] = (byte) v[6 + i];
            }
            data.write(rec, 0, rec.length);
            Sprite s = sprites[v[0]];
            // The frame number is the upper bits of the anim's first packed entry, undoing
            // parseAnim's << 5: 100 gives frame 3.
            int frame = ((s.frames[v[1]][0] << 8) + (s.frames[v[1]][1] & 0xff)) >> 5;
            short[] box = new short[4];
            for (int i = 0; i < 4; i++) {
                // Even box values are offset by the placement's x, odd ones by its y.
                box[i] = (short) (s.boxes[frame * 12 + i] + ((i & 1) == 0 ? v[4] : v[5]));
            }
            boxes.addElement(box);
            count++;
        }
    }

    /**
     * Reads the resource in 4096-byte chunks as UTF-8. On any exception it prints the trace and
     * returns what was read so far, which may be empty.
     */
    private static String readText(String name) {
        StringBuffer sb = new StringBuffer();
        try {
            InputStream in = GameDisplay.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                sb.append(new String(buf, 0, n, "UTF-8"));
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static String[] words(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Every character up to and including space separates words, so tabs and carriage
            // returns do too, and runs of them give no empty words.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                v.addElement(line.substring(start, i));
            }
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static short[] shorts(String[] w, int from) {
        return shorts(w, from, w.length);
    }

    /**
     * Values are cast to short, so anything outside -32768 to 32767 wraps.
     */
    private static short[] shorts(String[] w, int from, int to) {
        short[] v = new short[to - from];
        for (int i = from; i < to; i++) {
            v[i - from] = (short) num(w[i]);
        }
        return v;
    }

    /**
     * The full-screen canvas: shows the frame buffer and turns key and pointer events into the
     * game's key bits.
     */
    final class View extends Canvas {
        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, 20);
        }

        protected void keyPressed(int keyCode) {
            // Unmapped keys give 0 and change nothing.
            press(keyBits(keyCode, action(keyCode)));
        }

        protected void keyReleased(int keyCode) {
            unpress(keyBits(keyCode, action(keyCode)));
        }

        private int action(int keyCode) {
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code; such
                // codes map to no action.
                return getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        /**
         * The two touch buttons above the HUD stand for keys 1 and 3.
         */
        protected void pointerPressed(int x, int y) {
            if (y >= 258 && y < 278 && x >= 196) {
                // x below 216 is button 0 (key 1), the rest button 1 (key 3); presses accumulate
                // until step clears touchState.
                touchState |= 1 << (x < 216 ? 0 : 1);
            }
        }

        protected void hideNotify() {
            // Hiding the canvas pauses ticking; showNotify resumes it.
            paused = true;
        }

        protected void showNotify() {
            paused = false;
        }
    }
}
