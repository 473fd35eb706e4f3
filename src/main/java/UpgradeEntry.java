/*
 * Holds an upgrade recipe of six shorts, read as three pairs of item id and required count, and
 * checks and takes those items from the shared inventory. fillCounters() must run before
 * canAfford(): it stores in the static counters the count of the first inventory slot holding each
 * required item. canAfford() then compares those counters with the required counts.
 * consumeCounters() subtracts from the inventory slots directly and does not update the counters.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class UpgradeEntry
{
    short[] values;
    static short[] counters;
    
    /**
     * When a read fails, the entries not yet read stay 0.
     */
    UpgradeEntry(final DataInputStream dataInputStream) {
        this.values = new short[6];
        byte b = 0;
        try {
            while (b < this.values.length) {
                this.values[b] = dataInputStream.readShort();
                ++b;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    static void fillCounters(final UpgradeEntry upgradeEntry) {
        for (byte b = 0; b < UpgradeEntry.counters.length; ++b) {
            UpgradeEntry.counters[b] = 0;
        }
        // A required item that no slot holds leaves its counter at 0.
        for (byte index = 0; index < upgradeEntry.values.length; index += 2) {
            final ItemDef item = ItemDef.byId(upgradeEntry.values[index]);
            for (byte slotIndex = 0; slotIndex < GameDisplay.inventory.size(); ++slotIndex) {
                final InventorySlot inventorySlot = (InventorySlot) GameDisplay.inventory.elementAt(slotIndex);
                if (item.id == inventorySlot.item.id) {
                    UpgradeEntry.counters[index / 2] = (short)inventorySlot.count;
                    break;
                }
            }
        }
    }
    
    static boolean canAfford(final UpgradeEntry upgradeEntry) {
        for (byte b = 0; b < upgradeEntry.values.length; b += 2) {
            // Example: with 2 owned against 3 required, the check fails at once.
            if (UpgradeEntry.counters[b / 2] < upgradeEntry.values[b + 1]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Subtracts the required count from the first matching slot, the one fillCounters() counts, and
     * drops it if it falls to zero or below.
     */
    static void consumeCounters(final UpgradeEntry upgradeEntry) {
        for (byte b = 0; b < upgradeEntry.values.length; b += 2) {
            final ItemDef item = ItemDef.byId(upgradeEntry.values[b]);
            for (byte slotIndex = 0; slotIndex < GameDisplay.inventory.size(); ++slotIndex) {
                final InventorySlot inventorySlot = (InventorySlot) GameDisplay.inventory.elementAt(slotIndex);
                if (item.id == inventorySlot.item.id) {
                    inventorySlot.count -= upgradeEntry.values[b + 1];
                    if (inventorySlot.count <= 0) {
                        GameDisplay.inventory.removeElementAt(slotIndex);
                    }
                    break;
                }
            }
        }
    }
    
    static {
        // Three counters, one per id and count pair in a six-value recipe.
        UpgradeEntry.counters = new short[3];
    }
}
