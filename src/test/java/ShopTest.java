import static org.junit.Assert.*;

import org.junit.Test;

/** Shops: the mall (the field's -7 key) and the shopkeeper's shop: buying, selling at half price. */
public class ShopTest extends GameTest {
    static int count(int at) {
        return ((byte[]) GameEngine.bag.elementAt(at))[0];
    }

    @Test
    public void buyingTakesTheGoldAndWithoutEnoughIsRefused() {
        MenuTest.backToField();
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
        assertEquals(99, FrameClock.currentState); // the purchase page
        key(-5); // closes the message
        key(-6); // the stand-in answers unpaid
        assertEquals(55, FrameClock.currentState);
        assertTrue(ProgressStore.isLocked(2));
    }

    /** Talks to the shopkeeper (the first talk gives a potion) and picks the choice box's entry. */
    static void shop(int entry) {
        FieldTest.talk();
        if (FrameClock.currentState == 10) {
            key(-5);
            frames(2);
            key(-5); // closes the item message
            frames(12);
            FieldTest.talk();
        }
        assertEquals(11, FrameClock.currentState);
        MenuTest.down(entry);
        key(-5);
        frames(3);
    }

    /** Below the shopkeeper, facing him. */
    static void toShopkeeper() {
        MenuTest.backToField();
        if (GameEngine.mapObjects[GameEngine.heroShow].posX == 80) return;
        key(-4);
        frames(6);
        key(-1);
        frames(6);
    }

    @Test
    public void theShopkeeperSellsAndBuysAtHalfThePrice() {
        toShopkeeper();
        GameEngine.money = 1000;
        shop(0); // buy items: page 53
        GameEngine.bag.removeAllElements();
        key(-5); // page 54
        key(-4); // two
        key(-5);
        assertEquals(1000 - 2 * GameEngine.itemSet[0].price, GameEngine.money);
        assertEquals(2, count(0));
        key(-7); // closes the message
        key(-7);
        frames(10);
        shop(2); // sell: page 35
        key(-5); // page 58
        key(-5); // one
        assertEquals(35, FrameClock.currentState);
        assertEquals(1000 - 2 * GameEngine.itemSet[0].price + GameEngine.itemSet[0].price / 2, GameEngine.money);
        assertEquals(1, count(0));
    }

    @Test
    public void theShopkeeperSellsAnEggForItsGoldAndNoBookWithout() {
        toShopkeeper();
        GameEngine.money = 300;
        shop(3); // an egg
        frames(3);
        assertEquals(0, GameEngine.money);
        assertEquals(0, GameEngine.pillSlots[0]);
        key(-5); // closes the message
        frames(12);
        shop(4); // a book
        frames(6);
        assertEquals("钱不够了", FrameClock.messages[0]);
        assertEquals(-1, GameEngine.bookSlots[0]);
        key(-5); // closes the message
        frames(12);
    }
}
