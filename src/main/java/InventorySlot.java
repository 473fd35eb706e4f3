/**
 * One inventory entry: an item and how many of it are held.
 */
final class InventorySlot {
    ItemDef item;
    int count;

    InventorySlot(ItemDef item, int count) {
        this.item = item;
        this.count = count;
    }
}
