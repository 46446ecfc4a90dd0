/*
 * Drives the main menu of the real game: each test reaches it with Phone.toMenu, moves right to an
 * entry and presses FIRE, then checks canvas fields, the music player or the emulator's messages.
 * The static listener gathers every message the emulator shows into one shared vector, which the
 * portal tests clear before acting and then search for "portal".
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MainMenuTest {
    /**
     * Shared by all tests and never emptied by the listener, so a test must clear it before the
     * step whose request it checks.
     */
    private static final Vector messages = new Vector();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(title + text);
            }
        });
    }

    /**
     * Presses RIGHT entry times from the cursor's current entry, then FIRE; choose(3) right after
     * toMenu lands on the sound entry.
     */
    private static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    private static Player player() {
        Player[] players = (Player[]) Phone.get("musicPlayers");
        return players == null ? null : players[0];
    }

    /**
     * Polls up to 40 times, 50 ms apart, for any message, then looks for "portal" in all of them;
     * with none it returns false after about 2 s.
     */
    private static boolean requested() {
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Phone.sleep(50);
        }
        return messages.toString().indexOf("portal") >= 0;
    }

    private static void waitEnd() {
        assertTrue(Phone.until(() -> Phone.canvas() == null));
    }

    @Test
    public void soundEntryTurnsTheMusicOnAndOff() {
        Phone.toMenu();
        assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
        choose(3);
        assertTrue(((Boolean) Phone.get("musicOn")).booleanValue());
        // The player shows up asynchronously, so it is polled for before its state is read.
        assertTrue(Phone.until(() -> player() != null && player().getState() == Player.STARTED));
        Player player = player();
        assertEquals(3, ((Integer) Phone.get("volumeStars")).intValue());
        Phone.press(Phone.FIRE);
        assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
        assertTrue(Phone.until(() -> player.getState() != Player.STARTED));
    }

    @Test
    public void helpAndAboutShowTheirLinesOfHelpText() {
        Phone.toMenu();
        choose(4);
        Phone.waitMode(6);
        assertTrue(((String[]) Phone.get("textLines"))[0].startsWith("方向键移动"));
        Phone.press(Phone.RSK);
        Phone.waitMode(40);
        choose(1);
        Phone.waitMode(5);
        assertEquals("关于本游戏", ((String[]) Phone.get("textLines"))[0]);
    }

    @Test
    public void moreGamesEndsWithThePortalRequest() {
        Phone.toMenu();
        messages.removeAllElements();
        choose(2);
        waitEnd();
        assertTrue(requested());
    }

    @Test
    public void exitPagesEndWithOrWithoutTheRequest() {
        Phone.toMenu();
        choose(6);
        Phone.waitMode(46);
        assertEquals("确认退出", ((String[]) Phone.get("exitLines"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitMode(47);
        assertEquals(3, ((String[]) Phone.get("exitLines")).length);
        messages.removeAllElements();
        // RSK on the second exit page ends the game without the request; FIRE on the same page, in
        // the second round, ends it with one.
        Phone.press(Phone.RSK);
        waitEnd();
        assertFalse(requested());

        Phone.toMenu();
        choose(6);
        Phone.waitMode(46);
        Phone.press(Phone.FIRE);
        Phone.waitMode(47);
        Phone.press(Phone.FIRE);
        waitEnd();
        assertTrue(requested());
    }
}
