/*
 * Checks that startup reaches the main menu with sound off, and that the first name of each loaded
 * table matches the first name stored in its shipped data file.
 */
import java.io.DataInputStream;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start: splash, sound prompt, loading, main menu; the tables come from the shipped files. */
public class StartTest extends GameTest {
    /**
     * Skips the file's leading short, reads a short byte count, then decodes that many bytes as
     * UTF-8.
     */
    static String firstName(String file) throws Exception {
        DataInputStream in = new DataInputStream(StartTest.class.getResourceAsStream(file));
        in.readShort();
        byte[] name = new byte[in.readShort()];
        in.readFully(name);
        return new String(name, "UTF-8");
    }

    @Test
    public void startsToTheMainMenuWithTheShippedTables() throws Exception {
        // Waits up to 200 frames for the sound prompt.
        framesUntil(-2, 200);
        key(-7); // the right soft key starts silent
        assertEquals(0, MusicPlayer.volume);
        framesUntil(2, 200);
        assertEquals(firstName("/equip.dat"), GameEngine.equipSet[0].name);
        assertEquals(firstName("/item.dat"), GameEngine.itemSet[0].name);
        assertEquals(firstName("/skill.dat"), GameEngine.skillSet[0].name);
        assertEquals(firstName("/talent.dat"), GameEngine.talentSet[0].name);
        key(-4);
        assertEquals(1, FrameClock.dialogStep);
        // Two presses of -3 move the dialog step from 1 to 6.
        key(-3);
        key(-3);
        assertEquals(6, FrameClock.dialogStep);
    }
}
