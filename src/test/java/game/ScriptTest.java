/*
 * Exercises the owner's conversation scripts by talking to him and picking entries as a player
 * would. It then watches the game's dialog, caption, full-screen page, hint and quest fields. Each
 * test begins a new game. Loops that press FIRE are capped, so a script that never closes fails
 * the test instead of hanging it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop owner's scripts, reached by talking to him as a player does. */
public class ScriptTest {
    /**
     * True while a dialog box is on screen, the point where a script waits for FIRE before going
     * on.
     */
    private static boolean pauseShown() {
        return ((Boolean) Phone.get("dialogOpen")).booleanValue();
    }

    @Test
    public void dialogIsPagedAndClosed() {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        // Entries 0 then 0 run the dialog script, whose first speaker shown is 店主.
        Phone.pick(0);
        Phone.pick(0);
        assertTrue(Phone.until(ScriptTest::pauseShown));
        assertEquals("店主", Phone.get("dialogName"));
        // The second line is the player's own: the chosen name replaces the default.
        for (int i = 0; i < 20 && !"阿强".equals(Phone.get("dialogName")); i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("阿强", Phone.get("dialogName"));
        // Up to twenty FIREs page through the remaining lines until the box closes.
        for (int i = 0; i < 20 && pauseShown(); i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(pauseShown());
        // The script ends by marking the partner's quest 1 done.
        assertTrue(Phone.until(() -> (Boolean) Phone.field(((Object[]) Phone.get("allQuests"))[1], "done")));
    }

    @Test
    public void captionAndNarrationShowAndClose() {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        Phone.pick(0);
        // Entries 0 then 1 run the caption script; one FIRE must hide the caption at once, with no
        // polling.
        Phone.pick(1);
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("captionVisible")).booleanValue()));
        assertEquals("今天天气不错。", Phone.get("captionText"));
        Phone.press(Phone.FIRE);
        assertFalse(((Boolean) Phone.get("captionVisible")).booleanValue());
        // Then the narration fills the screen until FIRE.
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("pageShown")).booleanValue()));
        assertEquals("城市的夜晚灯火通明，", ((String[]) Phone.get("pageLines"))[0]);
        // The narration can run over several pages, hence the bounded FIRE loop before asserting
        // it is gone.
        for (int i = 0; i < 10 && ((Boolean) Phone.get("pageShown")).booleanValue(); i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse(((Boolean) Phone.get("pageShown")).booleanValue());
    }

    @Test
    public void questBranchStartsTheQuestAndGivesTheItem() {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        // Entries 3, 0, 0 reach the quest branch; quest 0 is already started right after the
        // picks, before any dialog is paged.
        Phone.pick(3);
        Phone.pick(0);
        Phone.pick(0);
        assertTrue((Boolean) Phone.field(((Object[]) Phone.get("allQuests"))[0], "started"));
        for (int i = 0; i < 20 && pauseShown(); i++) {
            Phone.press(Phone.FIRE);
        }
        // Item 6 arrives only after the dialog closes, so the test polls for it, then checks the
        // caption that announced it.
        assertTrue(Phone.until(() -> Phone.call(Phone.get("inventory"), "findById", 6) != null));
        assertEquals("获得鲜花", Phone.get("captionText"));
    }

    @Test
    public void storyPictureRisesAndReturnsToTheMap() {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        Phone.pick(0);
        // From entry 0, UP and FIRE choose the story picture: scrollingHint is set while mode 37
        // shows and is null again once mode 10 returns.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitMode(37);
        assertNotNull(Phone.get("scrollingHint"));
        Phone.waitMode(10);
        assertEquals(null, Phone.get("scrollingHint"));
    }

    @Test
    public void hintScreenScrollsItsTextEachTime() {
        Phone.newGame("阿强", "强强");
        // Runs twice, so the hint must scroll again on a second visit; up to 30000 ms are allowed
        // for the text to finish rising.
        for (int time = 0; time < 2; time++) {
            Phone.talk();
            Phone.pick(0);
            Phone.pick(2);
            assertTrue(Phone.until(() -> ((Boolean) Phone.get("hintActive")).booleanValue()));
            Phone.sleep(1000);
            // The text is still rising a second later, the second time too.
            assertTrue(((Boolean) Phone.get("hintActive")).booleanValue());
            assertTrue(Phone.until(() -> !((Boolean) Phone.get("hintActive")).booleanValue(), 30000));
        }
    }
}
