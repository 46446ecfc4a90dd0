package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet on the headless emulator, presses its keys and reads its state. Each start
 * loads the game afresh through the emulator's MIDlet class loader, as a phone starts a new VM, so
 * the game is reached by reflection.
 */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LSK = -6, RSK = -7;
    private static Object midlet;

    static void start() {
        for (int attempt = 0; attempt < 3; attempt++) {
            stop();
            Object last = midlet;
            Headless.main(new String[]{"-appclasspath", "target/classes", "--resizableDevice", "240", "320", "game.Main"});
            until(() -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
            waitMode(2);
            // Emulators started earlier in this JVM can leave the new one on another device size.
            if (((Integer) call(canvas(), "getWidth")).intValue() == 240 && ((Integer) call(canvas(), "getHeight")).intValue() == 320) {
                return;
            }
        }
        throw new AssertionError("no 240x320 screen");
    }

    /** Ends the loop of a canvas an earlier start left running. */
    static void stop() {
        if (midlet != null && canvas() != null) {
            set("stopped", Boolean.TRUE);
            until(() -> canvas() == null);
        }
    }

    /** From the start through the sound question (off) and the title to the main menu. */
    static void toMenu() {
        for (int attempt = 0; attempt < 3; attempt++) {
            start();
            press(RSK);
            waitMode(3);
            until(() -> ((Integer) get("introStep")).intValue() >= 16, 30000);
            for (int i = 0; i < 5 && mode() == 3; i++) {
                press(FIRE);
                sleep(200);
            }
            // Under heavy load the headless emulator was seen to stop at the title (every draw of
            // its first picture failed in the emulator's drawRGB); such a start is made again.
            if (until(() -> mode() == 40)) {
                break;
            }
        }
        waitMode(40);
    }

    /** From the main menu's first entry through the name form and the intro to the map. */
    static void newGame(String name, String nick) {
        toMenu();
        press(FIRE);
        Object form = form();
        ((TextField) field(form, "nameField")).setString(name);
        command(form, "nextCommand");
        ((TextField) field(form, "nickField")).setString(nick);
        command(form, "confirmCommand");
        waitMode(18);
        for (int i = 0; i < 200 && mode() == 18; i++) {
            press(FIRE);
        }
        waitMode(10);
    }

    /** Walks up to the shop owner and talks: his first choice box opens. */
    static void talk() {
        hold(UP, 1000);
        press(FIRE);
        waitMode(23);
    }

    /** Picks option n of the open choice box and waits until the game has moved on. */
    static void pick(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        Object box = get("choiceTitle");
        press(FIRE);
        until(() -> get("choiceTitle") != box);
        sleep(500);
        until(() -> !((Boolean) get("inTransition")).booleanValue());
        sleep(150);
    }

    /** The screen shown, once the name form is current. */
    static Object form() {
        until(() -> current().getClass().getName().equals("game.NameInputForm"));
        return current();
    }

    static Object current() {
        return ((Display) stat("Main", "display")).getCurrent();
    }

    static void command(Object form, String name) {
        call(form, "commandAction", field(form, name), form);
        sleep(100);
    }

    static void press(int key) {
        hold(key, 0);
    }

    /** Holds the key for at least one pass of the game loop and ms more, then lets it go. */
    static void hold(int key, int ms) {
        Object canvas = canvas();
        int flag = ((Integer) call(canvas, "keyToFlag", Integer.valueOf(key))).intValue();
        call(canvas, "keyPressed", Integer.valueOf(key));
        // Seen by the loop, or taken back by clearKeys.
        until(() -> (((Integer) get("heldKeys")).intValue() & flag) != 0 || (((Integer) get("inputState")).intValue() & flag) == 0);
        sleep(ms);
        call(canvas, "keyReleased", Integer.valueOf(key));
        until(() -> (((Integer) get("heldKeys")).intValue() & flag) == 0);
        sleep(60);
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
        return until(condition, 5000);
    }

    static boolean until(java.util.function.BooleanSupplier condition, int ms) {
        for (int i = 0; i < ms / 10 && !condition.getAsBoolean(); i++) {
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static int mode() {
        return ((Number) get("currentMode")).intValue();
    }

    /** Waits until the screen (currentMode) is mode and no transition is running. */
    static void waitMode(int mode) {
        for (int i = 0; i < 400; i++) {
            if (canvas() != null && mode() == mode && !((Boolean) get("inTransition"))) {
                sleep(150);
                return;
            }
            sleep(50);
        }
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().startsWith("MIDletThread")) {
                System.out.println("STUCK " + e.getKey().getName() + java.util.Arrays.asList(e.getValue()));
            }
        }
        throw new AssertionError("mode " + mode + " not reached, at " + (canvas() == null ? null : get("currentMode")
                + " to " + get("nextMode") + " inTransition " + get("inTransition") + " screen " + call(canvas(), "getWidth") + "x"
                + call(canvas(), "getHeight")));
    }

    static Object canvas() {
        return stat("Main", "canvas");
    }

    static Class<?> type(String name) {
        try {
            return midlet.getClass().getClassLoader().loadClass("game." + name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the game canvas, static or not. */
    static Object get(String name) {
        return read(type("GameCanvas"), canvas(), name);
    }

    static void set(String name, Object value) {
        try {
            Field f = find(type("GameCanvas"), name);
            f.set(canvas(), value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object stat(String type, String name) {
        return read(type(type), null, name);
    }

    static Object field(Object owner, String name) {
        return read(owner.getClass(), owner, name);
    }

    static int num(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    private static Object read(Class<?> type, Object owner, String name) {
        try {
            return find(type, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field find(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** Calls a method of the object (or of the class, for a static one) by its name and arity. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }
}
