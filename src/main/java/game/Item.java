package game;

/**
 * One goods entry. loadGoods fills the catalog (GameCanvas.itemTable) from /goods.bin, and
 * Item(id) copies a catalog entry as a single unit for the inventory.
 */
final class Item {
    short id;
    int count;
    byte category;
    String name;
    String desc;
    long price;
    // Listed in the shops.
    boolean unlocked;
    // A gift: using it raises a partner's affection instead of an attribute.
    boolean isGift;
    // 1 to 4 picks the attribute that using the item raises, by amount.
    byte attrIndex;
    byte amount;

    Item() {
        this.count = 1;
    }

    Item(int id) {
        this();
        Item entry = GameCanvas.itemTable[id];
        this.id = entry.id;
        this.category = entry.category;
        this.name = entry.name;
        this.desc = entry.desc;
        this.price = entry.price;
        this.unlocked = entry.unlocked;
        this.isGift = entry.isGift;
        this.attrIndex = entry.attrIndex;
        this.amount = entry.amount;
    }
}
