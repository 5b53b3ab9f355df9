import static org.junit.Assert.*;

import org.junit.Test;

/** Shops: buying items and stones from the mall (the field's -7 key), selling at half price. */
public class ShopTest extends GameTest {
    static int count(int at) {
        return ((byte[]) GameEngine.bag.elementAt(at))[0];
    }

    @Test
    public void buyingTakesTheGoldAndWithoutEnoughIsRefused() {
        MenuTest.backToField();
        ScriptLoader.buffer[106] = 1; // the mall's key
        GameEngine.bag.removeAllElements();
        GameEngine.money = 1000;
        key(-7); // page 59
        MenuTest.down(4);
        key(-5); // page 53, the items, at twice the price
        key(-5); // page 54
        key(-4); // two
        key(-5);
        assertEquals(1000 - 2 * 2 * GameEngine.itemSet[0].price, GameEngine.money);
        assertEquals(2, count(0));
        key(-7); // closes the message
        key(-7);
        GameEngine.money = 10;
        int stones = GameEngine.wareHouse.size();
        key(-7); // page 59
        MenuTest.down(5);
        key(-5); // page 55, the stones
        key(-5); // page 56
        key(-5);
        assertEquals(10, GameEngine.money);
        assertEquals(stones, GameEngine.wareHouse.size());
        assertEquals("钱不够了", FrameClock.messages[0]);
    }

    @Test
    public void sellingGivesHalfThePrice() {
        MenuTest.backToField();
        GameEngine.bag.removeAllElements();
        GameEngine.addItem(3, (byte) 0, (byte) 1);
        GameEngine.money = 0;
        FrameClock.resetShop(); // as the shopkeeper's script (command 42)
        key(-5); // page 58
        key(-4); // two
        key(-5);
        assertEquals(35, FrameClock.mode2);
        assertEquals(2 * GameEngine.itemSet[0].price / 2, GameEngine.money);
        assertEquals(1, count(0));
    }
}
