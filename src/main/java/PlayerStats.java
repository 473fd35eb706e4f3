/*
 * Tracks one character's stat points, experience, gold and purchase ranks, and turns them into
 * combat values. Each constructor sets level-based gains through recalcMaxStats() before
 * recalculate() reads them to derive hp, energy, attack, defense, crit, ranged and evasion values.
 * The upgrade methods and applyItem() change an input, rerun recalculate() and then put back the
 * current hp and energy, so maxima rise without healing. recomputeItemBonuses() sums equipped
 * items into item-bonus fields that only the next recalculate() reads. The draw methods scale the
 * hp, energy and experience bars by current over maximum, and loadRecords() fills the static
 * records array shared by all instances.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one character's stats: raw head/torso/legs points, equipment and item bonuses, and the
 * values recalculate() derives from them (hp, energy, attack, defense, the crit range and
 * rate, ranged attack and crit rate, and evasion).
 */
public final class PlayerStats {
    boolean isBoss;
    short headStat;
    short torsoStat;
    short legStat;
    short level;
    int gold;
    int expProgress;
    private short expBarPixels;
    short statPoints;
    short headBonus;
    short torsoBonus;
    short legBonus;
    short attackBonus;
    short defenseBonus;
    short speedBonus;
    int maxGold;
    short bonusCount;
    int hp;
    short energy;
    short critMin;
    short attack;
    short defense;
    short critMax;
    short critRate;
    short rangedAttack;
    short evasion;
    short rangedCritRate;
    int maxHp;
    short maxEnergy;
    int expNeeded;
    /**
     * The one-argument constructor leaves this at 1, so a player gets the gains recalcMaxStats()
     * computes for base level 1 (hpGain 30, attackGain 10 and so on).
     */
    short baseLevel = 1;
    short hpGain;
    short energyGain;
    private short critMinGain;
    short attackGain;
    short critRateGain;
    short rangedAttackGain;
    short evasionGain;
    short expStepBase;
    short totalExpScale;
    short rankOne = 0;
    short rankTwo = 0;
    short rankThree = 0;
    private short hpItemBonus;
    private short energyItemBonus;
    private short attackItemBonus;
    private short defenseItemBonus;
    private short speedItemBonus;
    private short luckItemBonus;
    short headItemBonus;
    short torsoItemBonus;
    short legItemBonus;
    short[] skillCosts;
    short barWidth;
    short expReward;
    short extraStat;
    int characterClass = -1;
    ItemDef[] items = null;
    static UpgradeEntry[] records;
    /**
     * recalculate() doubles maxHp when this is 1 or 2, and sets maxHp to hp otherwise.
     */
    private byte lastState = -1;
    boolean dirty = false;
    byte flag = 0;
    short hitTimer;
    boolean regenerating;
    short regenTick;
    
    PlayerStats(short level, short maxHp) {
        this.lastState = -1;
        this.isBoss = false;
        this.init(level, maxHp, this.isBoss);
    }
    
    /**
     * An actor whose second placement parameter is set is a boss, and its bar width is 220.
     */
    PlayerStats(final short level, short maxHp, final Actor actor) {
        this.lastState = -1;
        this.isBoss = false;
        if (actor.params != null && actor.params.length >= 2 && actor.params[1] != -1) {
            maxHp = 220;
            this.isBoss = true;
        }
        this.characterClass = actor.type;
        this.init(level, maxHp, this.isBoss);
    }
    
    /**
     * Level is clamped to 1..200, so 0 or a negative level becomes 1 and gets expReward 25.
     * recalcMaxStats() must run before recalculate() because recalculate() adds the gains it sets.
     */
    private void init(short level, final short maxHp, final boolean boss) {
        if (level > 200) {
            level = 200;
        }
        else if (level <= 0) {
            level = 1;
        }
        this.level = level;
        this.expReward = (short)(this.level * 5 + 20);
        this.maxHp = this.hp;
        // The bar width takes the maxHp argument, which is 220 for a boss.
        this.barWidth = maxHp;
        // result is discarded
        MathUtil.random(level << 1, (level << 1) + 5);
        if (this.isBoss) {
            this.baseLevel = this.level;
        }
        else {
            // A non-boss gets a random base level between 0 and half its level, while a boss uses
            // its full level, so bosses get larger gains.
            this.baseLevel = (short)MathUtil.random(0, this.level >> 1);
        }
        this.recalcMaxStats();
        // Points are split so the three stats share level * 3. Torso draws from 0..statPoints/4
        // and head from what legs hold, and legs keep the rest. For example, at level 10 that is
        // 30 points, torso 5 leaves 25, head 10 leaves legs 15.
        this.statPoints = (short)(this.level * 3);
        this.torsoStat = (short)MathUtil.random(0, this.statPoints >> 2);
        this.legStat = (short)(this.statPoints - this.torsoStat);
        this.headStat = (short)MathUtil.random(0, this.legStat);
        this.legStat -= this.headStat;
        if (this.isBoss) {
            // Mode 2 takes base hp from table 13 column 1 and mode 1 from column 0, instead of the
            // fixed 200.
            this.recalculate((byte)2);
        }
        else {
            this.recalculate((byte)1);
        }
        // This halving lasts only until the next recalculate(), which rebuilds rangedAttack from
        // the stats.
        this.rangedAttack >>= 1;
        // Classes 6 and 7 get a bonus scaled from game variable 32. A boss of classes 0-5
        // and 8 instead gets a tenth of it, and other classes get nothing.
        int hpBonus = 0;
        if (this.characterClass == 6) {
            hpBonus = GameDisplay.getVariable(32) * 10;
        }
        else if (this.characterClass == 7) {
            hpBonus = GameDisplay.getVariable(32) + 1000;
        }
        if (boss) {
            switch (this.characterClass) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8: {
                    hpBonus = GameDisplay.getVariable(32) / 10;
                    break;
                }
            }
        }
        this.hp += hpBonus;
        // maxHp is set after the bonus so the character starts at full hp.
        this.maxHp = this.hp;
    }
    
    /**
     * Unlike init(), this path does not clamp the level or randomize stats. The raw stats stay 0,
     * and statPoints is set after recalculate(), so level 1 starts with 0 points and level 5 with
     * 12.
     */
    PlayerStats(final short level) {
        this.level = level;
        this.lastState = -1;
        this.recalcMaxStats();
        this.recalculate((byte)0);
        this.statPoints = (short)((this.level - 1) * 3);
        this.items = new ItemDef[5];
    }
    
    final void setSkillCosts(final short[] array) {
        // Copies the array, so later writes to the caller's array do not change these costs.
        this.skillCosts = new short[array.length];
        System.arraycopy(array, 0, this.skillCosts, 0, this.skillCosts.length);
    }
    
    /**
     * Rebuilds every derived value from scratch and refills hp and energy to their new maxima.
     * Callers that must keep current hp and energy save and restore them around the call. For
     * example, at level 1 with zero stats, no bonuses and base level 1, head, legs and torso each
     * come to 1. baseHp is 200 + 10 + 2 = 212, and hp is 212 + 30 = 242. Energy is 207 + 10 = 217
     * and attack is 2 + 10 = 12.
     */
    final void recalculate(final byte mode) {
        // The level is added to each body part, so even unassigned stats grow with level.
        final int head = this.headStat + this.headBonus + this.headItemBonus + this.level;
        final int legs = this.legStat + this.legBonus + this.legItemBonus + this.level;
        final int torso = this.torsoStat + this.torsoBonus + this.torsoItemBonus + this.level;
        short baseHp = (short)(200 + (head * 10 + (this.level << 1)));
        if (mode == 1) {
            baseHp = (short)(GameDisplay.getTableValue(13, 0) + (head * 10 + (this.level << 1)));
        }
        else if (mode == 2) {
            baseHp = (short)(GameDisplay.getTableValue(13, 1) + (head * 10 + (this.level << 1)));
        }
        final short baseEnergy = (short)(200 + (torso * 5 + (legs >> 1) + (this.level << 1) + (head >> 1)));
        final short baseCritMin = (short)((head >> 1) + (legs >> 1));
        final short baseAttack = (short)((head << 1) + (legs >> 1));
        final short baseRangedAttack = (short)(torso * 5 + (legs >> 1));
        final short baseEvasion = (short)(legs * 3);
        final short baseRangedCritRate = (short)(this.level + (torso << 1));
        this.defense = (short)((head >> 1) + (legs >> 1) + head);
        this.critMax = (short)((head >> 1) + (legs >> 1) + head + legs);
        this.critRate = (short)(legs + (head << 1) + this.critRateGain + this.speedBonus + this.speedItemBonus);
        // hp is an int, but baseHp has already been cut to a short before the gains are added.
        this.hp = baseHp + this.hpGain + this.hpItemBonus;
        this.energy = (short)(baseEnergy + this.energyGain + this.energyItemBonus);
        this.critMin = (short)(baseCritMin + this.critMinGain + this.defenseBonus + this.defenseItemBonus);
        this.attack = (short)(baseAttack + this.attackGain + this.attackBonus + this.attackItemBonus);
        // Rebuilding rangedAttack and evasion here drops any item extras that
        // recomputeItemBonuses() added to them directly.
        this.rangedAttack = (short)(baseRangedAttack + this.rangedAttackGain);
        this.evasion = (short)(baseEvasion + this.evasionGain);
        this.rangedCritRate = (short)(baseRangedCritRate + this.luckItemBonus);
        if (this.lastState == 1 || this.lastState == 2) {
            this.maxHp = this.hp << 1;
        }
        else {
            this.maxHp = this.hp;
        }
        this.maxEnergy = this.energy;
        // The level-up threshold grows by 300 per level: level 1 needs 100 and level 10 needs
        // 2800.
        this.expNeeded = this.level * 300 - 200;
    }
    
    /**
     * With base level 1 this gives hpGain 30, energyGain 10, critMinGain 2, attackGain 10,
     * rangedAttackGain 15, critRateGain 5, evasionGain 2, expStepBase 1000 and totalExpScale 350.
     * The values only take effect at the next recalculate().
     */
    final void recalcMaxStats() {
        this.hpGain = (short)(this.baseLevel * 30);
        this.energyGain = (short)(this.baseLevel * 10);
        this.critMinGain = (short)(this.baseLevel << 1);
        this.attackGain = (short)(this.baseLevel * 10);
        this.rangedAttackGain = (short)(this.baseLevel * 15);
        this.critRateGain = (short)(this.baseLevel * 5);
        this.evasionGain = (short)(this.baseLevel << 1);
        this.expStepBase = (short)(1005 - this.baseLevel * 5);
        // 1005 - 5 * baseLevel drops below 10 from base level 200, so the floor holds it at 10
        // there.
        if (this.expStepBase < 10) {
            this.expStepBase = 10;
        }
        this.totalExpScale = (short)(this.hpGain * 10 + this.energyGain * 3 + this.critMinGain * 10);
    }
    
    /**
     * Spends one stat point on head and returns false, changing nothing, when none are left.
     * upgradeTorso() and upgradeLegs() work the same way for their stats.
     */
    final boolean upgradeHead() {
        if (this.statPoints <= 0) {
            return false;
        }
        --this.statPoints;
        ++this.headStat;
        // recalculate() would refill hp and energy, so the current values are saved and restored,
        // and the point raises only the maxima.
        final int hp = this.hp;
        final short energy = this.energy;
        this.recalculate((byte)0);
        this.hp = hp;
        this.energy = energy;
        return true;
    }
    
    final boolean upgradeTorso() {
        if (this.statPoints <= 0) {
            return false;
        }
        --this.statPoints;
        ++this.torsoStat;
        final int hp = this.hp;
        final short energy = this.energy;
        this.recalculate((byte)0);
        this.hp = hp;
        this.energy = energy;
        return true;
    }
    
    final boolean upgradeLegs() {
        if (this.statPoints <= 0) {
            return false;
        }
        --this.statPoints;
        ++this.legStat;
        final int hp = this.hp;
        final short energy = this.energy;
        this.recalculate((byte)0);
        this.hp = hp;
        this.energy = energy;
        return true;
    }
    
    /**
     * Gains at most one level per call, and the excess over the threshold carries into the next
     * level. With progress 90 of 100, gaining 30 leaves progress 20 at the next level. Reaching
     * exactly expNeeded does not level up, because the test is strictly greater.
     */
    final boolean addExperience(final int amount) {
        // At the level cap the bar is pinned full and no experience is stored.
        if (this.level >= 99) {
            this.expProgress = this.expNeeded;
            return false;
        }
        if (this.expProgress + amount > this.expNeeded) {
            this.expProgress = this.expProgress + amount - this.expNeeded;
            ++this.level;
            if (this.level > 99) {
                this.level = 99;
            }
            else {
                this.statPoints += 3;
            }
            // Unlike the upgrade methods, a level-up lets recalculate() refill hp and energy, and
            // it raises expNeeded for the new level.
            this.recalculate((byte)0);
            // Zeroing the bar makes drawExpBar() grow it again from the left for the new level.
            this.expBarPixels = 0;
            return true;
        }
        this.expProgress += amount;
        return false;
    }
    
    /**
     * Only positive values are added, and they accumulate on every call.
     */
    final void applyItem(final ItemDef itemDef) {
        if (itemDef.getHeadBonus() > 0) {
            this.headBonus += itemDef.getHeadBonus();
        }
        if (itemDef.getTorsoBonus() > 0) {
            this.torsoBonus += itemDef.getTorsoBonus();
        }
        if (itemDef.getLegBonus() > 0) {
            this.legBonus += itemDef.getLegBonus();
        }
        if (itemDef.getAttackBonus() > 0) {
            this.attackBonus += itemDef.getAttackBonus();
        }
        if (itemDef.getDefenseBonus() > 0) {
            this.defenseBonus += itemDef.getDefenseBonus();
        }
        if (itemDef.getSpeedBonus() > 0) {
            this.speedBonus += itemDef.getSpeedBonus();
        }
        // The current hp and energy are kept across the recalculation, as in the upgrade methods.
        final int hp = this.hp;
        final short energy = this.energy;
        this.recalculate((byte)0);
        this.hp = hp;
        this.energy = energy;
    }
    
    final void reset() {
        // This refunds level * 3 points, whereas the one-argument constructor grants (level - 1) *
        // 3. The recalculation also refills hp and energy.
        this.statPoints = (short)(this.level * 3);
        this.legStat = 0;
        this.torsoStat = 0;
        this.headStat = 0;
        this.recalculate((byte)0);
    }
    
    /**
     * Sums the bonuses of every non-null slot in items, so it needs the array from the
     * one-argument constructor. The new values only affect derived stats at the next
     * recalculate().
     */
    final void recomputeItemBonuses() {
        this.luckItemBonus = 0;
        this.speedItemBonus = 0;
        this.defenseItemBonus = 0;
        this.attackItemBonus = 0;
        this.legItemBonus = 0;
        this.torsoItemBonus = 0;
        this.headItemBonus = 0;
        this.energyItemBonus = 0;
        this.hpItemBonus = 0;
        for (byte slot = 0; slot < this.items.length; ++slot) {
            if (this.items[slot] != null) {
                short extraHp = 0;
                short extraEnergy = 0;
                short extraAttack = 0;
                short extraDefense = 0;
                short extraRangedAttack = 0;
                short extraSpeed = 0;
                short extraEvasion = 0;
                short extraLuck = 0;
                // When extraBonuses is present it is read at indexes 0..7, so it needs at least
                // eight entries. Negative entries are treated as 0.
                if (this.items[slot].extraBonuses != null) {
                    if (this.items[slot].extraBonuses[0] > 0) {
                        extraHp = this.items[slot].extraBonuses[0];
                    }
                    if (this.items[slot].extraBonuses[1] > 0) {
                        extraEnergy = this.items[slot].extraBonuses[1];
                    }
                    if (this.items[slot].extraBonuses[2] > 0) {
                        extraAttack = this.items[slot].extraBonuses[2];
                    }
                    if (this.items[slot].extraBonuses[3] > 0) {
                        extraDefense = this.items[slot].extraBonuses[3];
                    }
                    if (this.items[slot].extraBonuses[4] > 0) {
                        extraRangedAttack = this.items[slot].extraBonuses[4];
                    }
                    if (this.items[slot].extraBonuses[5] > 0) {
                        extraSpeed = this.items[slot].extraBonuses[5];
                    }
                    if (this.items[slot].extraBonuses[6] > 0) {
                        extraEvasion = this.items[slot].extraBonuses[6];
                    }
                    if (this.items[slot].extraBonuses[7] > 0) {
                        extraLuck = this.items[slot].extraBonuses[7];
                    }
                }
                // An extra only counts when the item's matching base bonus is positive. For
                // example, hp bonus 50 with extra 10 adds 60, but hp bonus 0 with extra 10 adds
                // nothing.
                if (this.items[slot].getHpBonus() > 0) {
                    this.hpItemBonus += this.items[slot].getHpBonus() + extraHp;
                }
                if (this.items[slot].getEnergyBonus() > 0) {
                    this.energyItemBonus += this.items[slot].getEnergyBonus() + extraEnergy;
                }
                // Head, torso and leg bonuses take no extras.
                if (this.items[slot].getHeadBonus() > 0) {
                    this.headItemBonus += this.items[slot].getHeadBonus();
                }
                if (this.items[slot].getTorsoBonus() > 0) {
                    this.torsoItemBonus += this.items[slot].getTorsoBonus();
                }
                if (this.items[slot].getLegBonus() > 0) {
                    this.legItemBonus += this.items[slot].getLegBonus();
                }
                if (this.items[slot].getAttackBonus() > 0) {
                    this.attackItemBonus += this.items[slot].getAttackBonus() + extraAttack;
                }
                if (this.items[slot].getDefenseBonus() > 0) {
                    this.defenseItemBonus += this.items[slot].getDefenseBonus() + extraDefense;
                }
                if (this.items[slot].getSpeedBonus() > 0) {
                    this.speedItemBonus += this.items[slot].getSpeedBonus() + extraSpeed;
                }
                if (this.items[slot].getLuckBonus() > 0) {
                    this.luckItemBonus += this.items[slot].getLuckBonus() + extraLuck;
                }
                // These two values are added to directly and are not reset above, so repeated calls
                // without recalculate() stack them.
                if (extraRangedAttack > 0) {
                    this.rangedAttack += extraRangedAttack;
                }
                if (extraEvasion > 0) {
                    this.evasion += extraEvasion;
                }
            }
        }
    }
    
    /**
     * The price is indexed by the rank, which is capped at 4, so the array needs at least
     * five entries. Once capped, further purchases still charge array[4].
     */
    final boolean tryBuyRankOne(final short[] array) {
        // Example: with gold 100 and array[0] = 80, the purchase leaves 20 gold and rank 1.
        if (this.gold >= array[this.rankOne]) {
            this.gold -= array[this.rankOne];
            ++this.rankOne;
            if (this.rankOne > 4) {
                this.rankOne = 4;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as tryBuyRankOne(), using the rankTwo counter.
     */
    final boolean tryBuyRankTwo(final short[] array) {
        if (this.gold >= array[this.rankTwo]) {
            this.gold -= array[this.rankTwo];
            ++this.rankTwo;
            if (this.rankTwo > 4) {
                this.rankTwo = 4;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as tryBuyRankOne(), using the rankThree counter.
     */
    final boolean tryBuyRankThree(final short[] array) {
        if (this.gold >= array[this.rankThree]) {
            this.gold -= array[this.rankThree];
            ++this.rankThree;
            if (this.rankThree > 4) {
                this.rankThree = 4;
            }
            return true;
        }
        return false;
    }
    
    final short rankOneLevel() {
        return this.rankOne;
    }
    
    final short rankTwoLevel() {
        return this.rankTwo;
    }
    
    final short rankThreeLevel() {
        return this.rankThree;
    }
    
    /**
     * Needs maxHp and maxEnergy to be nonzero because they are divisors. Scaling by 1000000 before
     * dividing keeps the fraction in integer math. For example, width 60 with hp 121 of 242 gives
     * 60000000 / 242 = 247933, times 121 over 1000000 is 29, and adding 1 gives a 30-pixel clip.
     */
    final void drawStats(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x + 1, y + 1, GameDisplay.hpBarWidth * 1000000 / this.maxHp * this.hp / 1000000 + 1, GameDisplay.hpBarHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left corner.
        GameDisplay.drawRegion(GameDisplay.hpBarImage, 0, 0, GameDisplay.hpBarWidth, GameDisplay.hpBarHeight, 0, x + 1, y + 1, 20);
        graphics.setClip(x + 1, y + 10, GameDisplay.energyBarWidth * 1000000 / this.maxEnergy * this.energy / 1000000 + 1, GameDisplay.energyBarHeight);
        GameDisplay.drawRegion(GameDisplay.energyBarImage, 0, 0, GameDisplay.energyBarWidth, GameDisplay.energyBarHeight, 0, x + 1, y + 10, 20);
        GameDisplay.resetClip();
        GameDisplay.drawRegion(GameDisplay.statFrameImage, 0, 0, GameDisplay.statFrameWidth, GameDisplay.statFrameHeight, 0, x + 7, y - 3, 20);
        // The second frame row of the image is drawn 6 pixels below the first, over the energy
        // bar.
        GameDisplay.drawRegion(GameDisplay.statFrameImage, 0, GameDisplay.statFrameHeight, GameDisplay.statFrameWidth, GameDisplay.statFrameHeight, 0, x + 7, y + 10 - 1 - 3, 20);
    }
    
    final void drawExpBar(final Graphics graphics, final int x, final int y) {
        if (this.level >= 99) {
            this.expProgress = this.expNeeded;
        }
        // Holds the target width times 1000000. With bar width 100 and progress 50 of 100, the
        // target is 50 pixels.
        final int scaledWidth = GameDisplay.expBarWidth * 1000000 / this.expNeeded * this.expProgress;
        // the bar grows by 4 pixels per frame until it reaches its target width
        if (this.expBarPixels < scaledWidth / 1000000) {
            this.expBarPixels += 4;
        }
        else {
            // When the bar has reached or passed the target, it snaps to the exact target, so
            // overshoot from the 4-pixel steps is trimmed.
            this.expBarPixels = (short)(scaledWidth / 1000000);
        }
        // The bar body is clipped 2 pixels short, and the image's last two columns are then drawn
        // at the current end as a cap.
        graphics.setClip(52, 313, this.expBarPixels - 2, GameDisplay.expBarHeight);
        GameDisplay.drawRegion(GameDisplay.expBarImage, 0, 0, GameDisplay.expBarWidth, GameDisplay.expBarHeight, 0, 52, 313, 20);
        graphics.setClip(52 + this.expBarPixels - 2, 313, 2, GameDisplay.expBarHeight);
        GameDisplay.drawRegion(GameDisplay.expBarImage, GameDisplay.expBarWidth - 2, 0, 2, GameDisplay.expBarHeight, 0, 52 + this.expBarPixels - 2, 313, 20);
        GameDisplay.resetClip();
    }
    
    /**
     * Sets the bar straight to its target width, skipping the 4-pixel growth in drawExpBar().
     */
    final void updateExpBar() {
        this.expBarPixels = (short)(GameDisplay.expBarWidth * 1000000 / this.expNeeded * this.expProgress / 1000000);
    }
    
    public final void heal(final short amount) {
        // A negative amount is ignored, and the result is capped at maxHp.
        if (amount < 0) {
            return;
        }
        if (this.hp + amount > this.maxHp) {
            this.hp = this.maxHp;
            return;
        }
        this.hp += amount;
    }
    
    public final void restoreEnergy(final short amount) {
        // Same rule as heal(), capped at maxEnergy.
        if (amount < 0) {
            return;
        }
        if (this.energy + amount > this.maxEnergy) {
            this.energy = this.maxEnergy;
            return;
        }
        this.energy += amount;
    }
    
    /**
     * maxGold is not checked here, so gold can grow without limit and a negative amount lowers it.
     */
    public final void addGold(final int amount) {
        this.gold += amount;
    }
    
    /**
     * The format is an unsigned-short count, then for each record an unsigned short that is
     * skipped, followed by the record itself. The name resolves relative to this class, so it
     * needs a leading slash. Errors are printed and swallowed, which can leave records partly
     * filled.
     */
    static void loadRecords(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(PlayerStats.class.getResourceAsStream(s));
            final int count = dataInputStream.readUnsignedShort();
            PlayerStats.records = new UpgradeEntry[count];
            for (int i = 0; i < count; ++i) {
                dataInputStream.readUnsignedShort();
                PlayerStats.records[i] = new UpgradeEntry(dataInputStream);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
