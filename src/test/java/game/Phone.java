package game;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.microemu.app.Headless;

/** Starts the real MIDlet on the headless emulator, presses its keys and reads the canvas. */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LSK = -6, RSK = -7;

    static void start() {
        stop();
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "game.Main"});
        waitMode(2);
    }

    /** Ends the loop of a canvas an earlier start left running. */
    static void stop() {
        if (Main.canvas != null) {
            set("inBackground", Boolean.TRUE);
            for (int i = 0; i < 100 && Main.canvas != null; i++) {
                sleep(50);
            }
        }
    }

    /** From the start through the sound question (off) and the title to the main menu. */
    static void toMenu() {
        start();
        press(RSK);
        waitMode(3);
        while (((Integer) get("animStep")).intValue() < 16) {
            sleep(50);
        }
        press(FIRE);
        waitMode(40);
    }

    /** From the main menu's first entry through the name form and the intro to the map. */
    static void newGame(String name, String nick) {
        toMenu();
        press(FIRE);
        NameInputForm form = form();
        ((javax.microedition.lcdui.TextField) field(form, "nameField")).setString(name);
        command(form, "nextCommand");
        ((javax.microedition.lcdui.TextField) field(form, "nickField")).setString(nick);
        command(form, "confirmCommand");
        waitMode(18);
        for (int i = 0; i < 200 && ((Number) get("prevMode")).intValue() == 18; i++) {
            press(FIRE);
        }
        waitMode(10);
    }

    static NameInputForm form() {
        for (int i = 0; i < 100 && !(Main.d.getCurrent() instanceof NameInputForm); i++) {
            sleep(50);
        }
        return (NameInputForm) Main.d.getCurrent();
    }

    static void command(NameInputForm form, String name) {
        form.commandAction((javax.microedition.lcdui.Command) field(form, name), form);
        sleep(100);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        hold(key, 0);
    }

    /** Holds the key for at least one pass of the game loop and ms more, then lets it go. */
    static void hold(int key, int ms) {
        GameCanvas canvas = Main.canvas;
        int flag = flag(key);
        canvas.keyPressed(key);
        // Seen by the loop, or taken back by clearInputFlags.
        until(() -> (((Integer) get("prevKeys")).intValue() & flag) != 0 || (((Integer) get("inputState")).intValue() & flag) == 0);
        sleep(ms);
        canvas.keyReleased(key);
        until(() -> (((Integer) get("prevKeys")).intValue() & flag) == 0);
        sleep(60);
    }

    static int flag(int key) {
        try {
            java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("keyToFlag", int.class);
            m.setAccessible(true);
            return ((Integer) m.invoke(Main.canvas, key)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 5 s for the condition; returns whether it holds. */
    static boolean until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            sleep(10);
        }
        return condition.getAsBoolean();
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
