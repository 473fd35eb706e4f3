/**
 * Game-wide progress: the checkpoint, which heroes have joined, and play switches.
 */
final class Progress {
    /** 0 stores a checkpoint when an exit of the first mission is used. */
    static int checkpointMode = 0;
    /** The position the next checkpoint takes: {chapter, stage + 1}, kept by GameDisplay. */
    static int[] checkpointPos = {1, 1};
    /** The stored checkpoint {chapter, stage}; chapter 0 means none is stored yet. */
    static int[] checkpointStage = {0, 0};
    static boolean heroBJoined;
    static boolean heroCJoined;
    static boolean damageEnabled = true;
    static boolean enemyAiEnabled = true;
    /** Heroes listed here start their stage invincible. */
    static boolean[] heroActive = new boolean[3];

    static boolean isHeroActive(byte hero) {
        return heroActive[hero];
    }
}
