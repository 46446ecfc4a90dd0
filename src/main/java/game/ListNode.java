package game;

final class ListNode {
    int key;
    Actor left;
    Actor right;

    ListNode(GameCanvas canvas) {
        this.key = -1;
    }
}
