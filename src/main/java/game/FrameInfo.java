/*
 * Holds a position, a color and two direction flags; the constructor ignores its canvas.
 */
package game;

final class FrameInfo {
    int x;
    int y;
    int color;
    boolean movingRight;
    boolean movingDown;

    FrameInfo(GameCanvas canvas) {
    }
}
