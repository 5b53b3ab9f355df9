import static org.junit.Assert.*;

import org.junit.Test;

/** The field's menu (page 29): items, equipment, talents, skill books. */
public class MenuTest extends GameTest {
    /** Back to the field from wherever the last test ended. */
    static void backToField() {
        FieldTest.toField();
        for (int i = 0; i < 12 && FrameClock.currentState != 7; i++) key(-7);
    }

    /** The field's -6 key opens the menu. */
    static Hero toMenu() {
        backToField();
        key(-6);
        framesUntil(29, 5);
        return GameEngine.heros[0];
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) key(-2);
    }

    @Test
    public void aPotionRaisesHpAndIsUsedUp() {
        Hero hero = toMenu();
        GameEngine.bag.removeAllElements();
        GameEngine.addItem(2, (byte) 0, (byte) 1);
        hero.hp = 1;
        down(1);
        key(-5); // page 32, the items
        key(-5); // page 33: use
        key(-5); // page 34: on hero 0
        key(-5);
        assertTrue(hero.hp > 1);
        assertEquals(1, ((byte[]) GameEngine.bag.elementAt(0))[0]);
        hero.hp = hero.maxHp;
        key(-5); // refused: HP is full
        assertEquals(1, ((byte[]) GameEngine.bag.elementAt(0))[0]);
    }

    @Test
    public void equippingAWeaponRaisesAttackAndTakingItOffGivesItBack() {
        Hero hero = toMenu();
        GameEngine.addItem(1, (byte) 0, (byte) 0); // iron sword, attack 8
        int attack = hero.attack;
        down(2);
        key(-5); // page 36, slot 0
        key(-5); // page 38
        key(-2);
        key(-5);
        assertEquals(0, hero.equips[0][0]);
        assertEquals(attack + 8, hero.attack);
        key(-5);
        key(-5); // entry 0 takes it off
        assertEquals(-1, hero.equips[0][0]);
        assertEquals(attack, hero.attack);
    }

    @Test
    public void aTalentPointRaisesTheTalentAndTeachesItsSkill() {
        Hero hero = toMenu();
        GameEngine.talentPoints = 1;
        down(3);
        key(-5); // page 40, tab 0
        key(-5); // page 41, hero 0
        key(-5); // page 44
        key(-5); // a point into talent 0
        key(-5);
        assertEquals(0, GameEngine.talentPoints); // no point left for the second
        key(-5); // closes the message
        key(-6);
        assertEquals(41, FrameClock.currentState);
        assertArrayEquals(new byte[] {0, 1}, hero.talents[0]);
        assertTrue(GameEngine.hasSkill(hero, GameEngine.talentSet[0].skillId));
    }

    @Test
    public void aSkillBookTalentSetInASlotApplies() {
        Hero hero = toMenu();
        GameEngine.tryAddNewEob((byte) 0, GameEngine.KIND_BOOK); // book 0
        GameEngine.talentPoints = 1;
        int maxHp = hero.maxHp;
        down(3);
        key(-5);
        key(-4);
        key(-4);
        key(-5); // page 43, the books
        key(-5); // page 46
        key(-5);
        key(-6); // learnt: page 43
        key(-7); // closes the message
        key(-7);
        key(-7);
        down(1);
        key(-5); // page 48, slot 0
        key(-5); // page 49
        key(-2);
        key(-5); // page 50, book 0's talents
        key(-5);
        assertEquals(48, FrameClock.currentState);
        assertEquals(36, hero.bookTalents[0][0]);
        assertTrue(hero.maxHp > maxHp);
    }
}
