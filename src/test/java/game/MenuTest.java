/*
 * Opens the in-game menu from the map and checks its pages: each partner's attributes, the quest
 * list and text, using a bought item or a gift, the volume bars, and the return to the title. open
 * waits for any script to end, presses LSK (mode 24), DOWN once per entry and FIRE, then waits for
 * the page's mode. Items come first from the shop owner's choices, reached with Phone.talk and
 * pick.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The in-game menu (LSK on the map): attributes, quests, items, system. */
public class MenuTest {
    /** Opens the menu and its entry: 0 attributes, 1 quests, 2 items, 3 system. */
    private static void open(int entry, int page) {
        // The result is ignored: open goes on anyway, and waitMode(24) then fails if the menu did
        // not open.
        Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue());
        Phone.press(Phone.LSK);
        Phone.waitMode(24);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMode(page);
    }

    private static int attr(int i) {
        return ((short[]) Phone.get("attrValues"))[i];
    }

    private static Object inventory() {
        return Phone.get("inventory");
    }

    private static String caption() {
        Phone.until(() -> ((Boolean) Phone.get("captionVisible")).booleanValue());
        return (String) Phone.get("captionText");
    }

    private static Object partner(String cursor) {
        // The cursor field named by cursor indexes unlockedPartners, so one helper serves both the
        // attribute page and the quest page.
        return ((java.util.Vector) Phone.get("unlockedPartners")).elementAt(((Integer) Phone.get(cursor)).intValue());
    }

    private static void closeCaption() {
        // Up to 10 FIRE presses, stopping once the caption is gone.
        for (int i = 0; i < 10 && ((Boolean) Phone.get("captionVisible")).booleanValue(); i++) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void attributesGoThroughBothPartners() {
        Phone.newGame("阿强", "强强");
        open(0, 25);
        assertEquals(2, ((java.util.Vector) Phone.get("unlockedPartners")).size());
        assertEquals(0, Phone.num(partner("partnerCursor"), "partnerId"));
        assertEquals("梁笑笑", Phone.field(partner("partnerCursor"), "partnerName"));
        // Cursor moves wrap: RIGHT from partner 1 goes back to 0, and LEFT from 0 goes to 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(partner("partnerCursor"), "partnerId"));
        assertEquals("徐拉拉", Phone.field(partner("partnerCursor"), "partnerName"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num(partner("partnerCursor"), "partnerId"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.num(partner("partnerCursor"), "partnerId"));
        Phone.press(Phone.RSK);
        Phone.waitMode(24);
    }

    @Test
    public void startedQuestShowsItsText() {
        Phone.newGame("阿强", "强强");
        open(1, 26);
        // 梁笑笑's quest is not started yet: FIRE stays on the list.
        Phone.press(Phone.FIRE);
        // After 300 ms the mode is still 26, so FIRE opened nothing.
        Phone.sleep(300);
        assertEquals(26, Phone.mode());
        // 梁笑笑 has two quests: the second row is chosen, and 徐拉拉's one-row list opens at its
        // first row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(partner("questPartnerCursor"), "partnerId"));
        Phone.press(Phone.FIRE);
        Phone.waitMode(30);
        String[] lines = (String[]) Phone.get("lines");
        assertEquals("和店主聊聊天，", lines[0]);
        assertEquals("熟悉一下新环境。", lines[1]);
        Phone.press(Phone.RSK);
        Phone.waitMode(26);
    }

    @Test
    public void statItemRaisesConstitution() {
        Phone.newGame("阿强", "强强");
        // These choices lead to page 34, where FIRE opens 36 and a second FIRE comes back to 34
        // with a caption; the bought card is then the current entry of the item list.
        Phone.talk();
        Phone.pick(1);
        Phone.pick(2);
        Phone.waitMode(34);
        Phone.press(Phone.FIRE);
        Phone.waitMode(36);
        Phone.press(Phone.FIRE);
        Phone.waitMode(34);
        closeCaption();
        Phone.press(Phone.RSK);
        Phone.waitMode(10);
        // Attribute 5 is read before use; the card adds 5 to it, and once its single unit is used
        // findById(5) finds nothing.
        int before = attr(5);
        open(2, 27);
        assertEquals("健身卡", Phone.field(Phone.call(Phone.get("activeList"), "getCurrent"), "name"));
        Phone.press(Phone.FIRE);
        assertEquals("体质值增加5", caption());
        assertEquals(before + 5, attr(5));
        assertNull(Phone.call(inventory(), "findById", 5));
    }

    @Test
    public void giftRaisesAffection() {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        Phone.pick(3);
        Phone.pick(0);
        Phone.pick(0);
        // FIRE is pressed up to 20 times, until the gift with id 6 is in the inventory.
        for (int i = 0; i < 20 && Phone.call(inventory(), "findById", 6) == null; i++) {
            Phone.press(Phone.FIRE);
        }
        closeCaption();
        int before = attr(10);
        open(2, 27);
        Phone.press(Phone.FIRE);
        // A gift opens the partner chooser (mode 32); RIGHT picks 徐拉拉, whose affection sits at
        // attribute 10 and rises by 10.
        Phone.waitMode(32);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("徐拉拉好感度增加10", caption());
        assertEquals(before + 10, attr(10));
        assertNull(Phone.call(inventory(), "findById", 6));
        Phone.waitMode(27);
    }

    @Test
    public void volumeGoesToZeroAndBack() {
        Phone.newGame("阿强", "强强");
        open(3, 28);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitMode(29);
        // The sound was turned off at the start, so the bars start empty.
        assertEquals(0, ((Integer) Phone.get("volumeStars")).intValue());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two RIGHT presses give 2 bars and turn music on; two LEFT give 0 and stop it; one RIGHT
        // more restarts the same player at 1 bar.
        assertEquals(2, ((Integer) Phone.get("volumeStars")).intValue());
        assertTrue(((Boolean) Phone.get("musicOn")).booleanValue());
        // The emulator's MIDI volume control keeps no level, so the bars and the player tell it.
        Player player = ((Player[]) Phone.get("musicPlayers"))[((Integer) Phone.get("currentSound")).intValue()];
        assertTrue(Phone.until(() -> player.getState() == Player.STARTED));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, ((Integer) Phone.get("volumeStars")).intValue());
        assertFalse(((Boolean) Phone.get("musicOn")).booleanValue());
        assertTrue(Phone.until(() -> player.getState() != Player.STARTED));
        Phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get("volumeStars")).intValue());
        assertTrue(Phone.until(() -> player.getState() == Player.STARTED));
    }

    @Test
    public void systemPageReturnsToTheTitle() {
        Phone.newGame("阿强", "强强");
        open(3, 28);
        // The fourth system entry (three DOWN presses) asks to return; FIRE goes to the title
        // (mode 3) with the in-game menu closed.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMode(48);
        assertEquals("是否返回主菜单？", ((String[]) Phone.get("exitLines"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitMode(3);
        assertFalse(((Boolean) Phone.get("menuShown")).booleanValue());
    }
}
