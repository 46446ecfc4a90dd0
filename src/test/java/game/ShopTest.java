/*
 * Buys from each of the owner's shops and drives the car, checking gold, inventory and the caption
 * each action raises. shop() starts a new game and opens one shop. caption() presses a key and
 * returns the caption it raised after closing it. owned() looks an item up by id. The expected
 * gold figures count down from 500000.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The owner's three shops (去购物) and driving the car bought there. */
public class ShopTest {
    /** Talks to the owner and opens shop n: 0 cars (31), 1 houses (33), 2 the store (34). */
    private static void shop(int n, int mode) {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        Phone.pick(1);
        Phone.pick(n);
        Phone.waitMode(mode);
    }

    private static int gold() {
        return ((Integer) Phone.get("gold")).intValue();
    }

    /**
     * The inventory entry with that id, or null when it is not owned, as the asserts below use it.
     */
    private static Object owned(int id) {
        return Phone.call(Phone.get("inventory"), "findById", id);
    }

    /** Presses the key and returns the caption it brings up, then closes the caption. */
    private static String caption(int key) {
        // The text is read only after the caption shows, then up to ten FIREs close it, so the
        // next key reaches the shop and not the caption.
        Phone.press(key);
        Phone.until(() -> ((Boolean) Phone.get("captionVisible")).booleanValue());
        String text = (String) Phone.get("captionText");
        for (int i = 0; i < 10 && ((Boolean) Phone.get("captionVisible")).booleanValue(); i++) {
            Phone.press(Phone.FIRE);
        }
        return text;
    }

    private static int hero(String name) {
        return Phone.num(Phone.stat("Actor", "hero"), name);
    }

    /** Waits until no script runs, as the map's own keys need. */
    private static boolean idle() {
        return Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue());
    }

    private static int anim() {
        // The hero's animation id is 14 or more while driving and below 14 on foot, which the
        // drive test polls for.
        return ((Integer) Phone.call(Phone.stat("Actor", "hero"), "getAnimId")).intValue();
    }

    @Test
    public void carsAreBoughtUntilTheGoldRunsShort() {
        shop(0, 31);
        // RIGHT moves to the next car, costing 200000 (500000 leaves 300000); a second FIRE on it
        // is refused as already owned and charges nothing.
        Phone.press(Phone.RIGHT);
        assertEquals("获得宝马轿车", caption(Phone.FIRE));
        assertEquals(300000, gold());
        assertNotNull(owned(1));
        assertEquals("已经拥有该物品", caption(Phone.FIRE));
        Phone.press(Phone.RIGHT);
        caption(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        caption(Phone.FIRE);
        // Two more cars bring gold to 50000, so together they cost 250000.
        assertEquals(50000, gold());
        // Past the last car the list wraps to the cheapest, which costs more than is left.
        Phone.press(Phone.RIGHT);
        assertEquals("金钱不足", caption(Phone.FIRE));
        assertEquals(50000, gold());
        // The refused car is id 0, so it stays unowned and gold is unchanged.
        assertNull(owned(0));
    }

    @Test
    public void houseIsBought() {
        shop(1, 33);
        // The house shop opens on 小公寓, item 4, costing 100000 (500000 leaves 400000).
        assertEquals("获得小公寓", caption(Phone.FIRE));
        assertEquals(400000, gold());
        assertNotNull(owned(4));
    }

    @Test
    public void storeSellsThreeUnits() {
        shop(2, 34);
        Phone.press(Phone.FIRE);
        Phone.waitMode(36);
        // Two UPs in mode 36 leave buyCount at 3, so FIRE charges 3 × 100 = 300 gold, and the
        // store's mode 34 comes back afterwards.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(3, ((Integer) Phone.get("buyCount")).intValue());
        assertEquals("获得 健身卡×3", caption(Phone.FIRE));
        assertEquals(500000 - 3 * 100, gold());
        assertEquals(3, Phone.num(owned(5), "count"));
        Phone.waitMode(34);
    }

    @Test
    public void closedShopReturnsToTheMapAndTheScript() {
        shop(2, 34);
        // RSK closes the store to the map; once no script runs, talking again opens mode 23 at
        // once.
        Phone.press(Phone.RSK);
        Phone.waitMode(10);
        assertFalse(((Boolean) Phone.get("shopOpen")).booleanValue());
        assertTrue(idle());
        Phone.talk();
        assertEquals(23, Phone.mode());
    }

    @Test
    public void carIsDrivenOnlyOnTheRoad() {
        Phone.newGame("阿强", "强强");
        idle();
        // Key '0' toggles driving: with no car it shows 没有汽车, and with a car but off the road it
        // shows 此处无法使用.
        assertEquals("没有汽车", caption('0'));
        Phone.talk();
        Phone.pick(1);
        Phone.pick(0);
        Phone.waitMode(31);
        caption(Phone.FIRE);
        Phone.press(Phone.RSK);
        Phone.waitMode(10);
        idle();
        assertEquals("此处无法使用", caption('0'));
        // The road is cell row 17.
        for (int i = 0; i < 100 && hero("baseY") < 272; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(17, hero("baseY") / 16);
        Phone.press('0');
        assertTrue(Phone.until(() -> anim() >= 14));
        assertTrue(((Boolean) Phone.get("driving")).booleanValue());
        Phone.press('0');
        assertTrue(Phone.until(() -> anim() < 14));
        assertFalse(((Boolean) Phone.get("driving")).booleanValue());
    }
}
