import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game to the field (tools/gen_field.py): walking, a pillar, talking to both NPCs, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameTest {
    static void toField() {
        if (FrameClock.mode2 > 0) return; // the other test was here first
        framesUntil(-2, 200);
        key(-7);
        framesUntil(2, 200);
        key(-4);
        key(-5); // main menu entry 1: new game, pages 1, 15, 13
        framesUntil(7, 300);
        frames(45);
    }

    /** The script reads the select key while it is held. */
    static void talk() {
        canvas.keyPressed(-5);
        frames(1);
        canvas.keyReleased(-5);
        frames(20);
    }

    @Test
    public void menuLeavesTheMapLoaded() {
        toField();
        key(-6);
        framesUntil(29, 10);
        key(-7);
        framesUntil(7, 10);
        for (int k : new int[] {-2, -2, -2, -1, -1, -1}) { // steps down scroll the map, and back
            key(k);
            frames(6);
        }
    }

    @Test
    public void newGameWalksTalksAndGetsTheItem() {
        toField();
        Sprite leader = GameEngine.mapObjects[GameEngine.heroShow];
        assertEquals(64, leader.posX);
        talk(); // NPC 1 stands in front of the leader
        assertEquals(10, FrameClock.mode2);
        assertEquals("欢迎来到小镇！去找店主谈谈吧。", String.join("", FrameClock.textLines));
        key(-5);
        assertEquals(7, FrameClock.mode2);
        key(-4);
        frames(6);
        assertEquals(80, leader.posX);
        key(-4); // the pillar
        frames(6);
        assertEquals(80, leader.posX);
        key(-1);
        frames(6);
        talk(); // NPC 2: dialog, then item 0
        key(-5);
        frames(2);
        assertEquals(7, FrameClock.mode2);
        assertEquals(1, GameEngine.bag.size());
        key(-5); // closes the item message
        frames(12);
        talk(); // the second time: the shop's choice box
        assertEquals(11, FrameClock.mode2);
    }

    @Test
    public void hidingAndShowingPausesAndAKeyResumes() {
        toField();
        int page = FrameClock.mode2;
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(9, FrameClock.mode2);
        frames(2);
        key(-3);
        assertEquals(page, FrameClock.mode2);
    }
}
