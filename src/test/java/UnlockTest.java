import static org.junit.Assert.*;

import org.junit.Test;

/** The mall's paid entries go through page 99 to the billing stand-in and back. */
public class UnlockTest extends GameTest {
    @Test
    public void paidEntryUnlocksOnlyWhenPaid() {
        FieldTest.toField();
        key(-7); // the map's start package has set the mall's flag
        assertEquals(59, FrameClock.currentState);
        key(-5); // entry 0: double experience
        assertEquals(99, FrameClock.currentState);
        key(-6); // confirm: the stand-in answers unpaid
        assertEquals(59, FrameClock.currentState);
        assertTrue(ProgressStore.isLocked(1));
        key(-2); // closes the message
        SmsBilling.paid = true;
        key(-5);
        key(-6);
        assertFalse(ProgressStore.isLocked(1));
        ProgressStore.smsDb[0] = 0;
        canvas.loadSmsDb(); // saved as record 3
        assertFalse(ProgressStore.isLocked(1));
    }
}
