/*
 * Plays a new game from the main menu onto the map and checks the name form, the intro, walking,
 * pausing, resting and running out of gold. arrive types a name and nickname into the form's
 * fields, sends its commands, then presses FIRE through the intro scene (mode 18) until the map
 * (mode 10), collecting each speaker name shown; Phone.newGame does the same without collecting.
 * hero, paused and music read the hero actor and canvas fields by reflection.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

/** A new game and life on the map. */
public class MapTest {
    /**
     * A static field of Actor, read through the MIDlet's own class loader.
     */
    private static Object hero() {
        return Phone.stat("Actor", "hero");
    }

    private static boolean paused() {
        return ((Boolean) Phone.get("pauseShown")).booleanValue();
    }

    private static Player music() {
        Player[] players = (Player[]) Phone.get("musicPlayers");
        int track = ((Integer) Phone.get("currentSound")).intValue();
        // A negative currentSound means no track is chosen, and a null array means no players
        // exist; both give null.
        return players == null || track < 0 ? null : players[track];
    }

    /**
     * From the main menu, music on or off, through the name form and the intro to the map; returns
     * the speakers' names the intro showed.
     */
    private static Vector arrive(String name, String nick, boolean sound) {
        Phone.toMenu();
        // Three RIGHT presses reach the sound entry and FIRE turns music on; three LEFT presses
        // bring the cursor back, so the FIRE below opens the name form.
        if (sound) {
            for (int i = 0; i < 3; i++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            for (int i = 0; i < 3; i++) {
                Phone.press(Phone.LEFT);
            }
        }
        Phone.press(Phone.FIRE);
        Object form = Phone.form();
        ((TextField) Phone.field(form, "nameField")).setString(name);
        Phone.command(form, "nextCommand");
        ((TextField) Phone.field(form, "nickField")).setString(nick);
        Phone.command(form, "confirmCommand");
        Phone.waitMode(18);
        Vector speakers = new Vector();
        // At most 200 FIRE presses; a speaker name is taken only while a dialog is open, and each
        // is kept once.
        for (int i = 0; i < 200 && Phone.mode() == 18; i++) {
            if (((Boolean) Phone.get("dialogOpen")).booleanValue() && !speakers.contains(Phone.get("dialogName"))) {
                speakers.addElement(Phone.get("dialogName"));
            }
            Phone.press(Phone.FIRE);
        }
        Phone.waitMode(10);
        return speakers;
    }

    @Test
    public void nameFormNeedsANameKeepsItAndGoesBack() {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Form form = (Form) Phone.form();
        TextField name = (TextField) Phone.field(form, "nameField");
        name.setString("");
        // With an empty name, next leaves the name field as the form's first item.
        Phone.command(form, "nextCommand");
        assertSame(name, form.get(0));
        name.setString("阿强");
        Phone.command(form, "nextCommand");
        assertSame(Phone.field(form, "nickField"), form.get(0));
        // Back on the name page the typed name is still there.
        Phone.command(form, "prevCommand");
        assertSame(name, form.get(0));
        assertEquals("阿强", name.getString());
        // backCommand puts the canvas back on the display, at the main menu with no pause screen.
        Phone.command(form, "backCommand");
        assertSame(Phone.canvas(), Phone.current());
        assertEquals(40, Phone.mode());
        assertFalse(paused());
    }

    @Test
    public void arrivalShowsTheChosenNameInTheIntro() {
        Vector speakers = arrive("阿强", "强强", false);
        assertTrue(speakers.toString(), speakers.contains("阿强"));
        // The other name must not be among the intro's speakers once a name was chosen.
        assertFalse(speakers.toString(), speakers.contains("秦奋"));
        assertEquals("阿强", Phone.get("playerName"));
    }

    @Test
    public void walkMovesTheHeroUntilTheCounterStopsIt() {
        Phone.newGame("阿强", "强强");
        // Three seconds up stops the hero at baseY 64 and more UP leaves it there; LEFT still
        // moves it off posX 120 without changing baseY.
        Phone.hold(Phone.UP, 3000);
        assertEquals(64, Phone.num(hero(), "baseY"));
        Phone.hold(Phone.UP, 300);
        assertEquals(64, Phone.num(hero(), "baseY"));
        Phone.hold(Phone.LEFT, 200);
        assertTrue(Phone.num(hero(), "posX") < 120);
        assertEquals(64, Phone.num(hero(), "baseY"));
    }

    @Test
    public void pauseStopsTheMusicAndTheHeroUntilResumed() {
        arrive("阿强", "强强", true);
        // The map's own script starts its music; RSK pauses once no script runs.
        assertTrue(Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue() && music() != null
                && music().getState() == Player.STARTED, 10000));
        Phone.press(Phone.RSK);
        assertTrue(paused());
        assertTrue(Phone.until(() -> music().getState() != Player.STARTED));
        // While paused, LEFT leaves the hero at its start posX of 120.
        Phone.hold(Phone.LEFT, 300);
        assertEquals(120, Phone.num(hero(), "posX"));
        Phone.press(Phone.RSK);
        assertFalse(paused());
        assertTrue(Phone.until(() -> music().getState() == Player.STARTED));
        Phone.hold(Phone.LEFT, 300);
        assertTrue(Phone.num(hero(), "posX") < 120);
    }

    @Test
    public void restGivesANewDayWithFullStaminaAtHome() {
        Phone.newGame("阿强", "强强");
        // As after three minigames.
        ((short[]) Phone.get("attrValues"))[4] = 25;
        Phone.talk();
        Phone.pick(3);
        Phone.pick(2);
        Phone.waitMode(38);
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("captionVisible")).booleanValue()));
        assertEquals("一夜过后", Phone.get("captionText"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("dialogOpen")).booleanValue()));
        assertEquals("阿强", Phone.get("dialogName"));
        assertTrue(((String[]) Phone.get("dialogLines"))[0].startsWith("新的一天又开始了!"));
        for (int i = 0; i < 10 && ((Boolean) Phone.get("dialogOpen")).booleanValue(); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitMode(10);
        // Resting refills stamina to 100 and puts the hero at 230, 310 on level 16.
        assertEquals(100, ((short[]) Phone.get("attrValues"))[4]);
        assertEquals(16, ((Integer) Phone.get("levelIndex")).intValue());
        assertEquals(230, Phone.num(hero(), "posX"));
        assertEquals(310, Phone.num(hero(), "baseY"));
    }

    @Test
    public void goldRunningOutEndsTheGameOnTheTitle() {
        Phone.newGame("阿强", "强强");
        // Spending it all through the shops takes long; the map is to react to the gold it sees.
        Phone.set("gold", Integer.valueOf(0));
        Phone.waitMode(13);
        assertNotNull(Phone.get("hintImage"));
        assertTrue(((String[]) Phone.get("hintLines"))[0].startsWith("秋风萧瑟"));
        assertTrue(Phone.until(() -> Phone.mode() == 3, 60000));
    }
}
