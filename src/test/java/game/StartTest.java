/*
 * Walks a fresh start from the sound question to the main menu. LSK answers it with music on, the
 * title's steps are waited out for up to 30000 ms, and FIRE opens mode 40 with the cursor on 开始游戏.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionLeadsThroughTitleToMainMenu() {
        Phone.start();
        Phone.press(Phone.LSK);
        Phone.waitMode(3);
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        // The title runs its steps, then FIRE opens the main menu.
        Phone.until(() -> ((Integer) Phone.get("introStep")).intValue() >= 16, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitMode(40);
        String[] labels = (String[]) Phone.get("mainMenuLabels");
        assertEquals("开始游戏", labels[((Integer) Phone.get("mainMenuCursor")).intValue()]);
        // Seven RIGHT presses bring the cursor round to index 0, so it wraps.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, ((Integer) Phone.get("mainMenuCursor")).intValue());
    }
}
