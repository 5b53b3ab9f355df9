import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/** Starts the real GameMIDlet in MicroEmulator's Headless host; the tests drive its frames. */
public abstract class GameTest {
    static FrameClock canvas;
    static Image screen;

    @BeforeClass
    public static void startHost() throws Exception {
        if (canvas != null) return;
        GameMIDlet.frameDelay = Short.MAX_VALUE; // the tests paint the frames themselves
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet", "--propertiesjad", "game.jad"});
        canvas = GameMIDlet.instance.canvas;
        screen = Image.createImage(320, 240);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) canvas.paint(screen.getGraphics());
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Paints frames until the page is reached; fails after max frames. */
    static void framesUntil(int page, int max) {
        for (int i = 0; i < max && FrameClock.currentState != page; i++) frames(1);
        org.junit.Assert.assertEquals(page, FrameClock.currentState);
    }
}
