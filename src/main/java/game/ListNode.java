/*
 * Pairs two Actors with a frame countdown that starts at -1.
 */
package game;

final class ListNode {
    int framesLeft;
    Actor flower;
    Actor effect;

    ListNode(GameCanvas canvas) {
        this.framesLeft = -1;
    }
}
