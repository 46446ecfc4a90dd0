/*
 * Plays each of the shop owner's minigames through its canvas fields: open starts a new game and
 * enters the game with its tutorial up (phase -1), play presses FIRE to reach phase 0, and timeOut
 * moves elapsed near timeLimit so phase 1 comes almost at once, then returns to the map. Cards are
 * matched by face kind, the catcher is steered under falling items, and flower cells are hit by
 * their number keys. One game costs 25 stamina.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The shop owner's three minigames: 玩游戏 → 翻牌 (50), 接物 (51), 浇花 (52). */
public class MinigameTest {
    /**
     * Reads any numeric canvas field, whatever its width, as an int.
     */
    private static int num(String name) {
        return ((Number) Phone.get(name)).intValue();
    }

    private static int stamina() {
        return ((short[]) Phone.get("attrValues"))[4];
    }

    /** A new game, then 玩游戏 and the game's entry: its screen opens with the tutorial up. */
    private static void open(int game) {
        Phone.newGame("阿强", "强强");
        Phone.talk();
        Phone.pick(2);
        // pick(game) chooses the entry, so game 0, 1 or 2 opens mode 50, 51 or 52.
        Phone.pick(game);
        Phone.waitMode(50 + game);
        assertEquals(-1, num("phase"));
    }

    /** FIRE closes the tutorial and play begins. */
    private static void play() {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> num("phase") == 0));
    }

    /**
     * Lets the time run out, then FIRE goes back to the map, where the waiting script ends. The
     * 36 s of play are shortened by moving the frame count close to the limit.
     */
    private static void timeOut() {
        // With timeLimit − 10 as the count, only ten frames of play are left.
        Phone.set("elapsed", Integer.valueOf(num("timeLimit") - 10));
        assertTrue(Phone.until(() -> num("phase") == 1));
        // FIRE up to 20 times, 100 ms apart, until the map (mode 10) is back.
        for (int i = 0; i < 20 && Phone.mode() != 10; i++) {
            Phone.press(Phone.FIRE);
            Phone.sleep(100);
        }
        Phone.waitMode(10);
        assertTrue(Phone.until(() -> !((Boolean) Phone.get("scriptRunning")).booleanValue()));
        // Stamina was 100 at the new game, so one game costs 25.
        assertEquals(75, stamina());
    }

    // ---------------------------------------------------------------- cards (50)

    private static Object[] cards() {
        return (Object[]) Phone.get("cards");
    }

    private static int face(int card) {
        // Animation ids above 5 are faces shown up; id % 6 is the kind, so ids 2 and 8 are the
        // same kind, one down and one up.
        return ((Integer) Phone.call(cards()[card], "getAnimId")).intValue();
    }

    /** Moves the cursor to the card with the arrows and turns it up; waits until the grid is free. */
    private static void flip(int card) {
        // Rows are index / columns; the cursor moves up or down until the rows match, then left or
        // right. With 4 columns, cursor 1 and card 6 sit in rows 0 and 1, so DOWN is pressed
        // first.
        int columns = num("columns");
        while (num("cursor") != card) {
            int at = num("cursor");
            Phone.press(at / columns < card / columns ? Phone.DOWN : at / columns > card / columns ? Phone.UP
                    : at < card ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(face(card) > 5);
        // Waits for gridActive so the next flip is not pressed while the grid is busy.
        assertTrue(Phone.until(() -> ((Boolean) Phone.get("gridActive")).booleanValue()));
    }

    @Test
    public void cardGameFromTheShopOwner() {
        open(0);
        assertTrue(((Boolean) Phone.get("showTutorialCards")).booleanValue());
        // Half a second later the tutorial is still up: play needs FIRE.
        Phone.sleep(500);
        assertEquals(-1, num("phase"));
        play();
        assertFalse(((Boolean) Phone.get("showTutorialCards")).booleanValue());
        flip(1);
        timeOut();
        assertNull(Phone.get("cards"));
    }

    @Test
    public void cardsPairStaysUpAndScoresMismatchTurnsBack() {
        open(0);
        play();
        int a = 0;
        int b = 1;
        // b is the next card, from 1 on, whose kind matches card 0.
        while (face(a) % 6 != face(b) % 6) {
            b++;
        }
        flip(a);
        flip(b);
        assertEquals(1, num("score"));
        assertTrue(face(a) > 5 && face(b) > 5);
        // c is the first card other than a and b; d is the next card after it that is not b and of
        // another kind, so c and d mismatch.
        int c = a + 1 == b ? b + 1 : a + 1;
        int d = c + 1;
        while (d == b || face(c) % 6 == face(d) % 6) {
            d++;
        }
        flip(c);
        flip(d);
        // The mismatch scores nothing, both cards turn back down, and the matched pair stays up.
        assertEquals(1, num("score"));
        assertTrue(face(c) <= 5 && face(d) <= 5);
        assertTrue(face(a) > 5 && face(b) > 5);
    }

    // ---------------------------------------------------------------- catch (51)

    private static Object catcher() {
        return Phone.get("catcher");
    }

    private static Object[] falling() {
        return ((Vector) Phone.get("fallingItems")).toArray();
    }

    @Test
    public void catchGameFromTheShopOwner() {
        open(1);
        assertTrue(((Boolean) Phone.get("showTutorialCatch")).booleanValue());
        play();
        Phone.hold(Phone.LEFT, 200);
        assertTrue(Phone.num(catcher(), "posX") < 120);
        assertTrue(Phone.until(() -> falling().length > 0));
        timeOut();
        assertNull(Phone.get("catcher"));
    }

    @Test
    public void catchScoresMissDoesNot() {
        open(1);
        play();
        // The catcher follows the lowest item still above it until one is caught.
        for (int i = 0; i < 200 && num("score") == 0; i++) {
            Object next = null;
            for (Object item : falling()) {
                int y = Phone.num(item, "posY");
                if (y < 250 && (next == null || y > Phone.num(next, "posY"))) {
                    next = item;
                }
            }
            int dx = next == null ? 0 : Phone.num(next, "posX") - Phone.num(catcher(), "posX");
            if (Math.abs(dx) > 6) {
                Phone.hold(dx < 0 ? Phone.LEFT : Phone.RIGHT, Math.abs(dx) / 4 * 50 - 50);
            } else {
                Phone.sleep(50);
            }
        }
        assertTrue(num("score") > 0);
        // At this point remaining equals 20 minus the catches; one catch leaves 19.
        assertEquals(20 - num("score"), num("remaining"));
        // An item that passed the catcher falls off the bottom, while no other can reach the catcher.
        Object missed = null;
        // An item below 280 and over 20 px from the catcher is a candidate, but any item below 150
        // within 24 px clears it for that pass, so only a miss with no catch near counts; checked
        // up to 500 times, 10 ms apart.
        for (int i = 0; i < 500 && missed == null; i++) {
            int x = Phone.num(catcher(), "posX");
            boolean near = false;
            for (Object item : falling()) {
                int y = Phone.num(item, "posY");
                if (y > 280 && Math.abs(Phone.num(item, "posX") - x) > 20) {
                    missed = item;
                } else if (y > 150 && Math.abs(Phone.num(item, "posX") - x) < 24) {
                    near = true;
                }
            }
            if (near) {
                missed = null;
            }
            Phone.sleep(10);
        }
        assertNotNull(missed);
        int score = num("score");
        Object gone = missed;
        assertTrue(Phone.until(() -> !((Vector) Phone.get("fallingItems")).contains(gone)));
        // Once out of the list the item lies past 320, the screen's height, and the score is
        // unchanged.
        assertTrue(Phone.num(missed, "posY") > 320);
        assertEquals(score, num("score"));
    }

    @Test
    public void catcherStaysOnScreenAtBothEdges() {
        open(1);
        play();
        // Held long enough to reach the limits: posX stops at 10 on the left and 230 on the right
        // of the 240 px screen.
        Phone.hold(Phone.LEFT, 3500);
        assertEquals(10, Phone.num(catcher(), "posX"));
        Phone.hold(Phone.RIGHT, 6000);
        assertEquals(230, Phone.num(catcher(), "posX"));
    }

    // ---------------------------------------------------------------- flowers (52)

    private static Object[] cells() {
        return (Object[]) Phone.get("flowerCells");
    }

    /**
     * Waits for a flower of the wanted kind (state 3 good, 1 or 5 bad) with time left to wither,
     * and presses its cell's key. They grow at random, one every few frames.
     */
    private static void hit(boolean good) {
        // Up to 600 polls 20 ms apart; framesLeft above 8 leaves the flower time to still be there
        // when the key is read. Cell c maps to key '1' + c, so cell 0 is 1 and cell 7 is 8.
        for (int i = 0; i < 600; i++) {
            Object[] cells = cells();
            for (int c = 0; c < cells.length; c++) {
                Object flower = Phone.field(cells[c], "flower");
                if (flower != null && Phone.num(cells[c], "framesLeft") > 8
                        && (((Integer) Phone.call(flower, "getAnimId")).intValue() == 3) == good) {
                    Phone.press('1' + c);
                    // The hit must leave a different flower object, or none, in the cell.
                    assertNotSame(flower, Phone.field(cells[c], "flower"));
                    return;
                }
            }
            Phone.sleep(20);
        }
        throw new AssertionError("no flower came up");
    }

    @Test
    public void flowerGameFromTheShopOwner() {
        open(2);
        assertTrue(((Boolean) Phone.get("showTutorialFlowers")).booleanValue());
        play();
        // moveCount above 0 shows flowers have started growing.
        assertTrue(Phone.until(() -> num("moveCount") > 0));
        timeOut();
        assertNull(Phone.get("flowerCells"));
    }

    @Test
    public void flowersGoodHitAddsTwoBadHitTakesOneEmptyCellNothing() {
        open(2);
        play();
        // A bad hit at score 0 leaves 0, a good one adds 2, and a bad one then takes 1, from 2 to
        // 1.
        hit(false);
        assertEquals(0, num("score"));
        hit(true);
        assertEquals(2, num("score"));
        hit(false);
        assertEquals(1, num("score"));
        // A cell where no flower grows during the press scores nothing.
        for (int i = 0; i < 10; i++) {
            Object[] cells = cells();
            int c = 0;
            // c is the first of the 8 cells with no flower.
            while (c < 8 && Phone.field(cells[c], "flower") != null) {
                c++;
            }
            // A flower may have grown since the scan, so the cell is checked again and the try
            // repeated.
            if (Phone.field(cells[c], "flower") != null) {
                continue;
            }
            int grown = num("moveCount");
            Phone.press('1' + c);
            // An unchanged moveCount means no flower grew during the press, so the empty cell's
            // press must leave the score at 1.
            if (num("moveCount") == grown) {
                assertEquals(1, num("score"));
                return;
            }
        }
        throw new AssertionError("no empty cell");
    }
}
