package game;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.microemu.app.Headless;

/** Starts the real MIDlet on the headless emulator, presses its keys and reads the canvas. */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LSK = -6, RSK = -7;

    static void start() {
        Main.canvas = null;
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "game.Main"});
        waitMode(2);
    }

    static void press(int key) {
        hold(key, 150);
    }

    static void hold(int key, int ms) {
        GameCanvas canvas = Main.canvas;
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
        sleep(120);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the screen (prevMode) is mode and no transition is running. */
    static void waitMode(int mode) {
        for (int i = 0; i < 400; i++) {
            if (Main.canvas != null && ((Number) get("prevMode")).intValue() == mode && !((Boolean) get("inDialog"))) {
                sleep(150);
                return;
            }
            sleep(50);
        }
        throw new AssertionError("mode " + mode + " not reached, at " + (Main.canvas == null ? null : get("prevMode")));
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : Main.canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : Main.canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
