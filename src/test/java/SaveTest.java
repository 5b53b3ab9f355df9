import static org.junit.Assert.*;

import org.junit.Test;

/** Saving (menu entry 5, page 12) to "sg_gwlr" and loading (main menu entry 0). */
public class SaveTest extends GameTest {
    @Test
    public void aSavedGameLoadsBackWithItsGoldItemsAndPlace() {
        MenuTest.backToField();
        key(-4);
        frames(6); // one tile right
        GameEngine.money = 1234;
        GameEngine.bag.removeAllElements();
        GameEngine.addItem(3, (byte) 5, (byte) 1);
        key(-6);
        framesUntil(29, 5);
        key(-1);
        key(-1);
        key(-5); // entry 5: page 12
        framesUntil(29, 80);
        assertEquals("保存成功", FrameClock.messages[0]);
        GameEngine.money = 0;
        GameEngine.bag.removeAllElements();
        key(-5); // closes the message
        key(-2);
        key(-5); // entry 6: page 3
        key(-1);
        key(-5); // entry 4: page 18
        framesUntil(2, 20); // the main menu
        key(-5); // entry 0: load
        framesUntil(7, 300);
        assertEquals(1234, GameEngine.money);
        assertArrayEquals(new byte[] {3, 5, 1}, (byte[]) GameEngine.bag.elementAt(0));
        assertEquals(80, GameEngine.mapObjects[GameEngine.heroShow].posX);
    }
}
