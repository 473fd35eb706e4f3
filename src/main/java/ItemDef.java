/**
 * An item template from the game data, or a copy of one held as a drop, pickup or inventory item.
 * Categories: 0 potion, 1 weapon, 2 revive, 3 armour, 4 ring, 5 and 10 mission items, 6 stat
 * item, 7 material.
 */
final class ItemDef {
    /** The drop templates, in data order. */
    static ItemDef[] all = new ItemDef[0];
    /** A template drops when random(0, chanceRange) is below its dropChance. */
    static int chanceRange = 1000;
    /** Weights per drop group, see Actor.applyDamage. */
    static short[][] dropTable = new short[0][];
    /** Equipment categories, listed in the order of the hero's item slots. */
    static byte[] equipmentSlots = {1, 3, 4, 8, 9};

    short id;
    byte category;
    String name;
    short iconAnim;
    short minLevel;
    short maxLevel;
    short dropChance;
    short ownerClass;
    byte quality;
    byte bonus;
    /** hp, energy, head, torso, legs, attack, defense, speed, luck. */
    private short[] bonuses = new short[9];
    short[] extraBonuses;

    /**
     * A template from a data line: id, category, icon anim, min and max level, drop chance, owner
     * class, the nine bonuses and, when more follow, the eight extra bonuses.
     */
    ItemDef(short[] v, String name) {
        this.name = name;
        id = v[0];
        category = (byte) v[1];
        iconAnim = v[2];
        minLevel = v[3];
        maxLevel = v[4];
        dropChance = v[5];
        ownerClass = v[6];
        System.arraycopy(v, 7, bonuses, 0, 9);
        if (v.length >= 24) {
            extraBonuses = new short[8];
            System.arraycopy(v, 16, extraBonuses, 0, 8);
        }
    }

    /**
     * An exact copy: quality and bonus 0 leave the bonuses as they are.
     */
    ItemDef(ItemDef template) {
        this(template, (byte) 0, (byte) 0);
        quality = template.quality;
        bonus = template.bonus;
    }

    /**
     * A rolled copy: each positive bonus grows by a quarter per quality step, plus the bonus.
     */
    ItemDef(ItemDef template, byte quality, byte bonus) {
        id = template.id;
        category = template.category;
        name = template.name;
        iconAnim = template.iconAnim;
        minLevel = template.minLevel;
        maxLevel = template.maxLevel;
        dropChance = template.dropChance;
        ownerClass = template.ownerClass;
        extraBonuses = template.extraBonuses;
        this.quality = quality;
        this.bonus = bonus;
        for (int i = 0; i < 9; i++) {
            short v = template.bonuses[i];
            bonuses[i] = v > 0 ? (short) (v + v * quality / 4 + bonus) : v;
        }
    }

    static ItemDef byId(int id) {
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                return all[i];
            }
        }
        return null;
    }

    static boolean isEquipment(int category) {
        return equipmentSlot(category) >= 0;
    }

    static int equipmentSlot(int category) {
        for (int i = 0; i < equipmentSlots.length; i++) {
            if (equipmentSlots[i] == category) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 0 plain (60 %), 1 fine (25 %), 2 rare (12 %), 3 epic (3 %).
     */
    static byte rollQuality(ItemDef template) {
        int roll = MathUtil.random(0, 99);
        return (byte) (roll < 60 ? 0 : roll < 85 ? 1 : roll < 97 ? 2 : 3);
    }

    static byte rollBonus() {
        return (byte) MathUtil.random(1, 5);
    }

    short getHpBonus() {
        return bonuses[0];
    }

    short getEnergyBonus() {
        return bonuses[1];
    }

    short getHeadBonus() {
        return bonuses[2];
    }

    short getTorsoBonus() {
        return bonuses[3];
    }

    short getLegBonus() {
        return bonuses[4];
    }

    short getAttackBonus() {
        return bonuses[5];
    }

    short getDefenseBonus() {
        return bonuses[6];
    }

    short getSpeedBonus() {
        return bonuses[7];
    }

    short getLuckBonus() {
        return bonuses[8];
    }
}
