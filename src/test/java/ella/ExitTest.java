package ella;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own (surefire forks one per class), since the MIDlet ends. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameTest.start();
		GameTest.press(GameTest.UP);
		// the loop ends with the MIDlet, so no frames are waited for
		GameTest.display.keyPressed(GameTest.SELECT);
		GameTest.until(() -> MIDletBridge.getMIDletContext(SupperHeat.instance) == null);
		assertNotSame(SupperHeat.instance, MIDletBridge.getCurrentMIDlet());
	}
}
