import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Battles met on the field: the monster below the start meets the leader (pages 20, 22, 19). */
public class BattleTest extends GameTest {
    static BattleScreen battle;

    /**
     * A new game and the leader walks down until the monster meets it, or (on the field) it waits
     * for the monster to come back; returns at the hero's first turn.
     */
    static Hero meet(int level) {
        boolean newGame = FrameClock.mode2 != 7;
        if (newGame) {
            if (FrameClock.mode2 != 2) {
                framesUntil(-2, 200);
                key(-7);
                framesUntil(2, 200);
            }
            while (FrameClock.dialogStep != 1) key(-4);
            key(-5);
            framesUntil(7, 300);
        }
        Hero hero = GameEngine.heros[0];
        hero.applyLevel(level);
        for (int i = 0; i < 80 && FrameClock.mode2 == 7; i++) {
            if (newGame) key(-2);
            frames(6);
        }
        framesUntil(19, 60);
        battle = canvas.gameData.battleUI;
        for (int i = 0; i < 300 && battle.state != 2; i++) frames(1);
        assertEquals(2, battle.state);
        return hero;
    }

    /** Paints frames until the player's next turn, the reward pages or the battle's end. */
    static void untilTurn() {
        for (int i = 0; i < 600 && FrameClock.mode2 == 19 && battle.state != 2 && battle.state != 10; i++) frames(1);
    }

    /** The select key on every frame: attack, its target, and on through the reward pages. */
    static void attackToTheEnd() {
        for (int i = 0; i < 3000 && FrameClock.mode2 == 19; i++) key(-5);
    }

    @Test
    public void attacksWinGoldExperienceAndTheNextLevel() {
        Hero hero = meet(10);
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
    public void aSkillSpendsItsMpAndDoesItsDamage() {
        Hero hero = meet(10);
        GameEngine.learnSkill(hero, 1);
        key(-7); // closes its message
        Skill skill = GameEngine.skillSet[1];
        Hero target = battle.enemyUnits[0];
        int hp = target.hp - GameEngine.calcSkillDamage(hero, target, skill, true), mp = hero.mp - skill.mpCost;
        key(-4);
        key(-5); // skill
        key(-5); // the first skill
        key(-5); // the first enemy
        untilTurn();
        assertEquals(mp, hero.mp);
        assertEquals(Math.max(hp, 0), target.hp);
    }

    @Test
    public void anEscapeReturnsToTheFieldWithNoReward() {
        Hero hero = meet(10);
        int money = GameEngine.money;
        hero.escapeRate = 100; // the escape's chance (talents give it; none learned here)
        for (int i = 0; i < 4; i++) key(-4);
        key(-5); // escape
        untilTurn();
        framesUntil(7, 60);
        assertEquals(money, GameEngine.money);
    }

    @Test
    public void aLostBattleEndsTheGameAndGoesBackToTheMainMenu() {
        meet(1).hp = 1;
        attackToTheEnd();
        framesUntil(8, 60);
        key(-5);
        framesUntil(2, 60);
        assertFalse(GameEngine.inBattle); // else the next game's first dialog ends in this battle
    }
}
