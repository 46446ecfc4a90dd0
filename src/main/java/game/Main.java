package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the game canvas and enters the first screen, the sound question (mode 2);
 * the canvas's own loop ends the MIDlet with notifyDestroyed.
 */
public final class Main extends MIDlet {
    static Main midlet;
    static Display display;
    static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet, which must not build a second
        // canvas.
        if (midlet != this) {
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
            canvas.enterScene((byte) 2, 0, null);
        }
    }

    protected void pauseApp() {
        // Paused the same way as when the phone hides the canvas: the pause screen and no music.
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }
}
