import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles met on the field: the monster below the start meets the leader (pages 20, 22, 19). */
public class BattleTest extends GameTest {
    static BattleScreen battle;

    /** A new game (from the field, through the menu's quit to the main menu), the leader at the level. */
    static Hero newGame(int level) {
        for (int i = 0; i < 300 && FrameClock.currentState != 7 && FrameClock.currentState != 2 && FrameClock.currentState != -2; i++) frames(1);
        if (FrameClock.currentState == 7) {
            frames(20);
            key(-6);
            framesUntil(29, 5);
            key(-1);
            key(-5); // entry 6: page 3
            key(-1);
            key(-5); // entry 4: page 18
        } else if (FrameClock.currentState == -2) {
            key(-7);
        }
        framesUntil(2, 200);
        while (FrameClock.dialogStep != 1) key(-4);
        key(-5);
        framesUntil(7, 300);
        frames(45);
        Hero hero = GameEngine.heros[0];
        hero.applyLevel(level);
        return hero;
    }

    /** Talent points through the menu: tab 0 the leader's row (pages 29, 40, 41, 44), 1 the first egg's (42, 45). */
    static void learn(int tab, int row, int points) {
        MenuTest.toMenu();
        GameEngine.talentPoints = (short) points;
        MenuTest.down(3);
        key(-5);
        for (int i = 0; i < tab; i++) key(-4);
        key(-5);
        key(-5);
        MenuTest.down(row);
        for (int i = 0; i < points; i++) key(-5);
        key(-6);
        MenuTest.backToField();
    }

    /** The leader walks down until the monster meets it; returns at the hero's first turn. */
    static Hero meet() {
        for (int i = 0; i < 80 && FrameClock.currentState == 7; i++) {
            key(-2);
            frames(6);
        }
        framesUntil(19, 60);
        battle = canvas.game.battleUI;
        for (int i = 0; i < 300 && battle.state != 2; i++) frames(1);
        assertEquals(2, battle.state);
        return GameEngine.heros[0];
    }

    /** Paints frames until the player's next turn, the reward pages or the battle's end. */
    static void untilTurn() {
        for (int i = 0; i < 600 && FrameClock.currentState == 19 && battle.state != 2 && battle.state != 10; i++) frames(1);
    }

    /** The select key on every frame: attack, its target, and on through the reward pages. */
    static void attackToTheEnd() {
        for (int i = 0; i < 3000 && FrameClock.currentState == 19; i++) key(-5);
    }

    @Test
    public void attacksWinGoldExperienceAndTheNextLevel() {
        newGame(10);
        Hero hero = meet();
        hero.exp = (short) (hero.nextExp - 1);
        int gold = GameEngine.money, exp = -1;
        for (Hero e : battle.enemyUnits) {
            gold += e.gold;
            exp += e.exp;
        }
        attackToTheEnd();
        framesUntil(7, 100);
        assertEquals(gold, GameEngine.money);
        assertEquals(11, hero.level);
        assertEquals(exp, hero.exp);
    }

    @Test
    public void aLearnedSkillSpendsItsMpAndHitsHarderThanAnAttack() {
        newGame(10);
        learn(0, 0, 1); // 重击精通 teaches and strengthens 重击
        Hero hero = meet();
        Skill skill = GameEngine.skillSet[1];
        Hero target = battle.enemyUnits[0];
        int hit = GameEngine.calcSkillDamage(hero, target, skill, true), mp = hero.mp - skill.mpCost, hp = target.hp;
        assertTrue(hit > GameEngine.calcSkillDamage(hero, target, GameEngine.skillSet[0], true));
        key(-4);
        key(-5); // skill
        key(-5); // the first skill
        key(-5); // the first enemy
        untilTurn();
        assertEquals(mp, hero.mp);
        assertEquals(Math.max(hp - hit, 0), target.hp);
        attackToTheEnd();
    }

    @Test
    public void theShopkeepersFirstEggKeepsItsNameAndItsTalentTeachesAHealThatHealsTheWearer() {
        Hero hero = newGame(10);
        ShopTest.toShopkeeper();
        GameEngine.money = 300;
        ShopTest.shop(3); // the first egg
        frames(3); // its message follows the gold's
        assertEquals(FrameClock.pillNames[0], FrameClock.messages[0]);
        byte[] egg = (byte[]) GameEngine.wareHouse.lastElement();
        assertEquals(FrameClock.pillNames[0], GameEngine.equipSet[egg[1]].name);
        key(-5); // closes the message
        MenuTest.toMenu();
        MenuTest.down(2);
        key(-5); // page 36
        MenuTest.down(3);
        key(-5); // page 38, slot 3
        key(-2);
        key(-5);
        key(-5); // closes the message
        learn(1, 0, 1);
        meet();
        Skill heal = GameEngine.skillSet[hero.skills[0]];
        assertEquals(0, heal.target); // one ally
        hero.hp = 10;
        int mp = hero.mp - heal.mpCost;
        key(-4);
        key(-5); // skill
        key(-5); // the egg's skill
        key(-5); // on the leader
        untilTurn();
        assertEquals(mp, hero.mp);
        assertTrue(hero.hp > 10);
        hero.hp = hero.maxHp; // to win the rest
        attackToTheEnd();
    }

    @Test
    public void theEscapeTalentMakesTheEscapeReturnToTheFieldWithNoReward() {
        newGame(10);
        learn(0, 2, 3); // 身轻如燕 at its top level
        Hero hero = meet();
        assertEquals(100, hero.escapeRate);
        int money = GameEngine.money;
        for (int i = 0; i < 4; i++) key(-4);
        key(-5); // escape
        untilTurn();
        framesUntil(7, 60);
        assertEquals(money, GameEngine.money);
    }

    @Test
    public void aLostBattleOffersTheReviveAndRefusedEndsTheGame() {
        newGame(1);
        meet().hp = 1;
        attackToTheEnd();
        assertEquals(24, FrameClock.currentState); // revive for 12000 gold
        key(-6); // not enough gold: the purchase page
        assertEquals("钱不够了", FrameClock.messages[0]);
        assertEquals(99, FrameClock.currentState);
        key(-5); // closes the message
        key(-6); // the stand-in answers unpaid
        assertEquals("购买失败", FrameClock.messages[0]);
        assertEquals(24, FrameClock.currentState);
        key(-5); // closes the message
        key(-7);
        framesUntil(8, 60);
        key(-5);
        framesUntil(2, 60);
        assertFalse(GameEngine.inBattle); // else the next game's first dialog ends in this battle
    }
}
