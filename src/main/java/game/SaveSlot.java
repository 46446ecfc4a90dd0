package game;

final class SaveSlot {
    int slotId;
    String slotLabel;
    boolean slotSelected;

    /**
     * The canvas argument is neither stored nor used.
     */
    SaveSlot(GameCanvas canvas) {
        this.slotSelected = false;
    }
}
