import javax.microedition.lcdui.Graphics;

/**
 * The hp gauge of the enemy hit last, shown while its hit timer runs, and the enemies' slow
 * recovery once that timer has run out.
 */
final class HitEffect {
    static PlayerStats target;

    static void play(PlayerStats stats) {
        target = stats;
    }

    /**
     * Once a tick per living enemy: the hit timer runs down, then the enemy regenerates one
     * hundredth of its max hp every 20 ticks.
     */
    static void recover(PlayerStats stats) {
        if (stats.hitTimer > 0) {
            stats.hitTimer--;
            return;
        }
        stats.regenerating = true;
        if (++stats.regenTick >= 20 && stats.hp > 0) {
            stats.regenTick = 0;
            stats.heal((short) (stats.maxHp / 100 + 1));
        }
    }

    static void draw(Graphics g) {
        if (target != null && target.hitTimer > 0 && target.hp > 0 && !target.isBoss) {
            GameDisplay.drawBar(g, 80, 6, 80, (byte) 2);
            GameDisplay.drawBar(g, 80, 6, 80 * target.hp / target.maxHp, (byte) 3);
        }
    }
}
