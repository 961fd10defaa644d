/*
 * The MIDlet constructor stores itself in a static field and shows a new GameCanvas. quit ends the
 * application through that stored instance.
 */
package ella;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SupperHeat extends MIDlet {
	static public SupperHeat instance = null;
	public static byte mode = 1;
	
	public SupperHeat() {
		super();
		instance = this;
		GameCanvas gc = new GameCanvas();
        Display.getDisplay(this).setCurrent(gc);
	}
	
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Relies on the constructor having run, because instance starts as null.
	 */
	static public void quit() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}
}
