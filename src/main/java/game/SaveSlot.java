/*
 * Holds a partner id and name, with unlocked starting false.
 */
package game;

final class SaveSlot {
    int partnerId;
    String partnerName;
    boolean unlocked;

    SaveSlot(GameCanvas canvas) {
        this.unlocked = false;
    }
}
