/*
 * Starts a new game with a name and nickname and checks the first map state: both names kept, hero
 * at posX 120 and baseY 200, 500000 gold, stamina (attrValues[4]) full at 100, and no blackout.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameArrivesOnTheMapWithTheHeroFromTheScene() {
        Phone.newGame("阿强", "强强");
        assertEquals("阿强", Phone.get("playerName"));
        assertEquals("强强", Phone.get("nickname"));
        Object hero = Phone.stat("Actor", "hero");
        assertEquals(120, Phone.num(hero, "posX"));
        assertEquals(200, Phone.num(hero, "baseY"));
        assertEquals(500000, ((Integer) Phone.get("gold")).intValue());
        assertEquals(100, ((short[]) Phone.get("attrValues"))[4]);
        assertTrue(!((Boolean) Phone.get("blackout")).booleanValue());
    }
}
