package game;

final class FrameInfo {
    int frameCount;
    int frameIndex;
    int frameDelay;
    boolean looping;
    boolean finished;

    /**
     * The canvas argument is ignored, and every field keeps its Java default.
     */
    FrameInfo(GameCanvas canvas) {
    }
}
