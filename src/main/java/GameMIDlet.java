import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet
implements Runnable
{
	static short frameDelay = 40;
	static GameMIDlet instance;
	FrameClock canvas;
	Thread thread;
	static String[] params = new String[8];
	char seriesCode = '\u0000';

	public GameMIDlet() {
		GameMIDlet.instance = this;
		this.canvas = new FrameClock();
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void openAdPage() {
		try {
			this.loadBrandParams();
			this.platformRequest(new StringBuffer().append("http://g.3g.qq.com/g/s?aid=g_cp_adver&brand=").append(GameMIDlet.params[1]).append("&series=").append(GameMIDlet.params[0]).toString());
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Reads the handset series from the "Term" property and derives the brand from it.
	public void loadBrandParams() {
		GameMIDlet.params[0] = this.getAppProperty("Term");
		GameMIDlet.params[2] = "YOUR_RES_ID_0";
		GameMIDlet.params[3] = "YOUR_RES_ID_1";
		GameMIDlet.params[4] = "YOUR_RES_ID_2";
		GameMIDlet.params[5] = "YOUR_RES_ID_3";
		System.out.println(new StringBuffer().append("var = ").append(GameMIDlet.params[0] == null).toString());
		System.out.println(new StringBuffer().append("var = ").append(GameMIDlet.params[0]).toString());
		this.seriesCode = GameMIDlet.params[0].charAt(0);
		if (this.seriesCode == 'N') {
			GameMIDlet.params[1] = "Nokia";
		} else if (this.seriesCode == 'E' || this.seriesCode == 'C' || this.seriesCode == 'L' || this.seriesCode == 'V') {
			GameMIDlet.params[1] = "Moto";
		} else if (GameMIDlet.params[0].endsWith("K1")) {
			GameMIDlet.params[1] = "Moto";
		} else if (this.seriesCode == 'K' || this.seriesCode == 'S') {
			GameMIDlet.params[1] = "Sonyericsson";
		}
	}

	public void downloadGame(int appIndex) {
		try {
			this.loadBrandParams();
			this.platformRequest(new StringBuffer().append("http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=").append(GameMIDlet.params[2 + appIndex]).append("&chargeMethod=S&feeType=F&series=").append(GameMIDlet.params[0]).toString());
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {
		this.canvas.showNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void shutdown() {
		GameMIDlet.instance.destroyApp(true);
		GameMIDlet.instance.notifyDestroyed();
		GameMIDlet.instance = null;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(frameDelay);
				this.canvas.repaint();
				continue;
			}
			catch (Exception exception) {
				// keep the render loop running
			}
		}
	}
}
