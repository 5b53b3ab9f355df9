import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu: load with nothing saved, taps on the soft-key rectangles, more games, volume, quit. */
public class MainMenuTest extends GameTest {
    static void assertStoreClosed() {
        try {
            FrameClock.recordStore.getNumRecords();
            fail("the record store was left open");
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
        }
    }

    @Test
    public void tapsVolumeAndQuit() {
        framesUntil(-2, 200);
        key(-6);
        framesUntil(2, 300);
        key(-5); // entry 0: load
        assertEquals("没有记录", FrameClock.messages[0]);
        assertStoreClosed();
        canvas.initStore(); // as every launch after the first, on the seeded store
        assertStoreClosed();
        key(-5);
        canvas.pointerPressed(300, 220); // the right soft key's rectangle: -7, more games
        assertEquals(115, FrameClock.currentState);
        key(-4);
        canvas.pointerPressed(10, 220); // the left soft key's: download entry 1
        assertEquals("Nokia", GameMIDlet.params[1]); // the brand of game.jad's Term N95
        key(-7);
        key(-4);
        key(-4);
        key(-6); // entry 2: volume
        assertEquals(4, FrameClock.currentState);
        for (int i = 0; i < 3; i++) key(-4);
        assertEquals(100, MusicPlayer.volume);
        for (int i = 0; i < 6; i++) key(-3);
        assertEquals(0, MusicPlayer.volume);
        key(-7);
        assertEquals(2, FrameClock.currentState);
        Object game = GameMIDlet.instance;
        key(-3);
        key(-6); // entry 6: quit
        assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
