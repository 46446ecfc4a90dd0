/*
 * Drives a progress loop on the canvas. Each pass adds speed to frameCounter, repaints and waits
 * for painting, sleeps 30 ms and requests garbage collection, until frameCounter reaches 260.
 */
package game;

final class RenderThread extends Thread {
    private GameCanvas canvas;

    RenderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        do {
            // The exit test is for exactly 260, which the clamp below guarantees, so the pass that
            // reaches 260 still paints once before the thread ends.
            if (this.canvas.frameCounter == 260) {
                return;
            }

            this.canvas.frameCounter += this.canvas.speed;
            if (this.canvas.transitionStarted) {
                if (this.canvas.animated) {
                    this.canvas.speed += 10;
                    if (this.canvas.speed > 10) {
                        this.canvas.speed = 10;
                    }
                } else {
                    // Without animation, the counter jumps straight to the end.
                    this.canvas.frameCounter = 260;
                }
            }

            // Holds once progress passes 80 percent, i.e. frameCounter 211 and up (211*100/260 =
            // 81), until transitionStarted is set.
            while(this.canvas.frameCounter * 100 / 260 > 80 && !this.canvas.transitionStarted) {
                Thread.yield();
            }

            if (this.canvas.frameCounter > 260) {
                this.canvas.frameCounter = 260;
            }

            try {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                Thread.sleep(30L);
                System.gc();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while(true);
    }
}
