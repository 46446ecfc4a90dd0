/*
 * Drives a full save-and-load round trip through the phone's screens, and also checks the cancel
 * and no-save cases. The helpers read live game state through Phone. record() inspects the FCWR
 * store, and savePrompt() walks the owner's menu to the save prompt. state() flattens level, gold,
 * hero position, card count, item count and partner locks into one string, so a saved game and a
 * reloaded one compare with a single equality. Each test starts its own new game and waits for the
 * right mode before pressing keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving through the owner's 存档 prompt (record store FCWR, record 1) and loading it back. */
public class SaveTest {
    /** Record 1 of the running phone's FCWR store, or null. */
    private static byte[] record() throws Exception {
        // listRecordStores returns null when the suite owns no stores, so the name is checked
        // first; opening with false would throw RecordStoreNotFoundException if FCWR did not
        // exist.
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains("FCWR")) {
            return null;
        }
        RecordStore store = RecordStore.openRecordStore("FCWR", false);
        // Record IDs in a new store start at 1, so the first saved record is record 1; an empty
        // store gives null, the same as no store.
        return store.getNumRecords() > 0 ? store.getRecord(1) : null;
    }

    /** Talks to the owner and picks 其他事 → 存档: the save prompt opens. */
    private static void savePrompt() {
        Phone.talk();
        Phone.pick(3);
        Phone.pick(1);
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("confirmingSave")).booleanValue()));
    }

    private static int value(String name) {
        return ((Integer) Phone.get(name)).intValue();
    }

    /**
     * Builds one line such as "level 3 gold 499700 at x,y cards 3 items 1 true true false false";
     * item id 5 is the card, counted as 0 when not owned, and one flag is appended per partner
     * slot in order.
     */
    private static String state() {
        Object hero = Phone.stat("Actor", "hero");
        Object items = Phone.call(Phone.get("inventory"), "findById", 5);
        StringBuilder s = new StringBuilder();
        s.append("level ").append(value("levelIndex")).append(" gold ").append(value("gold"));
        s.append(" at ").append(Phone.num(hero, "posX")).append(',').append(Phone.num(hero, "baseY"));
        s.append(" cards ").append(items == null ? 0 : Phone.num(items, "count"));
        s.append(" items ").append(Phone.num(Phone.get("inventory"), "size"));
        for (Object slot : (Object[]) Phone.get("partners")) {
            s.append(' ').append(Phone.field(slot, "unlocked"));
        }
        return s.toString();
    }

    @Test
    public void savedGameContinuesInAFreshStart() throws Exception {
        Phone.newGame("阿强", "强强");
        // Three 健身卡 from the store, then 换个地方 to the second map.
        Phone.talk();
        // Options 1 then 2 open the store (mode 34); FIRE enters mode 36, where two UPs set the
        // amount to 3 as ShopTest also checks.
        Phone.pick(1);
        Phone.pick(2);
        Phone.waitMode(34);
        Phone.press(Phone.FIRE);
        Phone.waitMode(36);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitMode(34);
        // At most ten FIREs dismiss the purchase captions, so a caption that never closes fails
        // the test instead of hanging it.
        for (int i = 0; i < 10 && ((Boolean) Phone.get("captionVisible")).booleanValue(); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.RSK);
        Phone.waitMode(10);
        Phone.talk();
        // Options 3 then 3 pick 换个地方, which moves to level index 3; map mode 10 must return before
        // the save prompt is asked for.
        Phone.pick(3);
        Phone.pick(3);
        assertTrue(Phone.until(() -> value("levelIndex") == 3));
        Phone.waitMode(10);
        savePrompt();
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> "保存成功".equals(Phone.get("captionText"))));
        String saved = state();
        // Gold is 500000 less three cards at 100 each, giving 499700; the hero's position in the
        // middle is not fixed, so only the two ends of the string are asserted.
        assertTrue(saved, saved.startsWith("level 3 gold 499700 "));
        assertTrue(saved, saved.endsWith(" cards 3 items 1 true true false false"));
        byte[] data = record();

        Phone.toMenu();
        // A phone keeps its record stores between starts, but the headless emulator's store is in
        // memory and new for each start: the record is carried over as the phone would keep it.
        RecordStore.openRecordStore("FCWR", true).addRecord(data, 0, data.length);
        // From the main menu, RIGHT and FIRE load the carried-over record, and the whole state
        // string must equal the one taken at save time.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitMode(10);
        assertEquals(saved, state());
    }

    @Test
    public void cancelledPromptSavesNothing() throws Exception {
        Phone.newGame("阿强", "强强");
        savePrompt();
        // RSK cancels the prompt; no FCWR record may exist afterwards, and the owner's script must
        // still run to its end.
        Phone.press(Phone.RSK);
        assertFalse(((Boolean) Phone.get("confirmingSave")).booleanValue());
        assertNull(record());
        assertTrue(Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue()));
    }

    @Test
    public void loadWithoutASaveSaysSo() {
        Phone.newGame("阿强", "强强");
        Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue());
        // LSK opens mode 24; three DOWNs and FIRE reach mode 28, where FIRE with no saved record
        // shows 没有存档 and the game stays in mode 28.
        Phone.press(Phone.LSK);
        Phone.waitMode(24);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitMode(28);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("captionVisible")).booleanValue()));
        assertEquals("没有存档", Phone.get("captionText"));
        assertEquals(28, Phone.mode());
    }
}
