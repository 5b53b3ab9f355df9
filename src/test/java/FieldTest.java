import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game to the field (tools/gen_field.py): walking, a pillar, talking to both NPCs, pause; what
 * the script commands set (hints, scenes, routes, actions, a missing script) paints.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest extends GameTest {
    static void toField() {
        if (FrameClock.currentState > 0) return; // the other test was here first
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
        assertEquals(10, FrameClock.currentState);
        assertEquals("欢迎来到小镇！去找店主谈谈吧。", String.join("", FrameClock.textCells));
        key(-5);
        assertEquals(7, FrameClock.currentState);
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
        assertEquals(7, FrameClock.currentState);
        assertEquals(1, GameEngine.bag.size());
        key(-5); // closes the item message
        frames(12);
        talk(); // the second time: the shop's choice box
        assertEquals(11, FrameClock.currentState);
    }

    @Test
    public void hidingAndShowingPausesAndAKeyResumes() {
        toField();
        int page = FrameClock.currentState;
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(9, FrameClock.currentState);
        frames(2);
        key(-3);
        assertEquals(page, FrameClock.currentState);
    }

    /** As CMD_82/84 (hints of both types) and CMD_36 (the scenes 0 and 1) set them. */
    @Test
    public void hintsAndScenesPaint() {
        toField();
        for (byte type = 0; type < 2; type++) {
            MapView.leftHintType = MapView.rightHintType = type;
            MapView.leftHintPos = new short[] {100, 100};
            MapView.rightHintPos = new short[] {200, 100};
            MapView.showLeftHint = MapView.showRightHint = true;
            frames(8);
        }
        MapView.showLeftHint = MapView.showRightHint = false;
        for (byte mode = 0; mode < 2; mode++) {
            MapView.drawMode = mode;
            MapView.fullRedraw = true;
            GameEngine.runtime.cloudFrame = 0;
            frames(3);
        }
        MapView.fullRedraw = false;
    }

    /** A route (CMD_57), wandering (CMD_74), an action with no frames (CMD_46). */
    @Test
    public void walkersFollowARouteWanderAndPlayAnyAction() {
        toField();
        if (FrameClock.currentState == 11) { // the shopkeeper's choice box of the test before: 离开
            for (int i = 0; i < 5; i++) key(-2);
            key(-5);
            frames(10);
        }
        Sprite npc = GameEngine.mapObjects[2];
        int x = npc.posX;
        npc.setWaypoints(new short[] {(short) (x + 32), (short) npc.posY});
        for (int i = 0; i < 40 && npc.posX != x + 32; i++) frames(1);
        assertEquals(x + 32, npc.posX);
        npc.behaviourMode = 1; // wanders, as CMD_74 sets it
        frames(120);
        Sprite chief = GameEngine.mapObjects[1];
        chief.queueAction(5); // as CMD_46: its table (s1_m.bin) holds action 0 alone
        frames(3);
        assertTrue(!chief.hasPendingAction);
    }

    @Test
    public void whenTheScriptIsMissingNoPackageRuns() throws Exception {
        toField();
        ScriptLoader.loadScript(1); // SPackage.dat holds record 84 alone
        frames(2);
        assertEquals(7, FrameClock.currentState);
    }
}
