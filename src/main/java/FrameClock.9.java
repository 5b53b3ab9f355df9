/*
 * A game canvas that holds the shared UI state (the current mode, the selected row and the frame
 * counter) and draws shop rows, buttons, corner labels and scrolling text with the shared
 * renderer. Touches on fixed screen rectangles are turned into key presses. Key releases clear the
 * input flags, and in mode 7 they are passed to the game data. When the canvas is shown again, the
 * interrupted mode is saved and the pause mode 9 is entered. When it is hidden, the menu logic is
 * paused.
 */
import javax.microedition.lcdui.Canvas;

public final class FrameClock extends Canvas {
	public static int fontHeight = smallFont.getHeight();
	protected static final byte ROW_SPACING = 27;
	static byte mode2 = -4;
	static int selectedIndex = 0;
	public static int frameCounter = 0;
	static byte subMode;
	GameData gameData;
	ProgressStore progressStore;
	Menu gameLogic = new Menu();
	byte[][] spriteRects = new byte[][] { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 }, { 48, 0, 16, 16 }, { 64, 0, 16, 16 }, { 80, 0, 16, 16 }, { 96, 0, 16, 16 } };
	byte bookIndex;
	static boolean keyHandled;
	boolean flagA = false;
	boolean busy = false;
	public static boolean actionPressed = false;
	byte lastKey;
	int isWin = 0;
	static byte difficulty = 3;
	int[][] buttonRects = new int[][] { { 123, 7, 42, 15 }, { 19, 8, 50, 14 }, { 0, 280, 40, 40 }, { 200, 280, 40, 40 }, { 100, 280, 40, 40 } };

	public void keyReleased(int keyCode) {
		// Every press flag is cleared on any release, so a held key has no effect once any key
		// goes up.
		keyHandled = false;
		flagA = false;
		busy = false;
		actionPressed = false;
		switch (mode2) {
			case 7:
				this.gameData.actionActor(keyCode);
		}

	}

	public void showNotify() {
		// Remember the interrupted state and switch to the paused state
		if(mode2>0 && mode2!=9 && mode2!=99) {
			// The mode is saved here so it can be restored later; modes 9 and 99 are excluded so
			// the pause mode never overwrites the saved mode.
			lastKey = mode2;
			mode2 = 9;
		}
		
		if (mode2 == 99) {
			this.gameLogic.resume();
		}

		this.repaint();
	}

	public void hideNotify() {
		this.gameLogic.pause();
		this.repaint();
	}

	void scrollText(int x, int y, int windowHalf, int intervalFrames, String content) {
		// The scroll offset is kept in isWin between frames, so each call continues from where the
		// last one stopped.
		isWin = scrollTextFrame(x, y, windowHalf, intervalFrames, content, isWin);
	}

	// Draws a window of characters of the text ending at the offset and returns the advanced offset
	static int scrollTextFrame(int x, int y, int windowHalf, int intervalFrames, String content, int offset) {
		int startIndex = 0;
		int len = content.length();
		// Wrapping happens at len + windowHalf rather than at len, so the last characters can
		// scroll out before the text restarts.
		if (offset >= len + windowHalf) {
			offset = 0;
		}

		char[] c1 = new char[len];
		char[] c2 = content.toCharArray();

		// For example, with len 5, windowHalf 3 and offset 4, indices 1 to 3 are drawn in slots 0
		// to 2, 18 pixels apart. Indices that fall outside the text leave their slot empty.
		for (int i = offset - windowHalf; i < offset; i++) {
			if (i >= startIndex && i < len) {
				char[] c = new char[]{c2[i]};
				Renderer.drawText((byte) 4, new String(c), x + (i - offset + windowHalf) * 18, y + fontHeight / 2, 36, 16777215, 9550);
			}
		}

		// The offset moves one step only on frames divisible by intervalFrames, so intervalFrames
		// must not be zero.
		if (frameCounter % intervalFrames == 0) {
			offset++;
			if (offset >= len + windowHalf) {
				offset = 0;
			}
		}

		return offset;
	}

	public void drawButton(int x, int y, int w, int h, int arc, boolean selected, String text) {
		this.drawPanel((short) 211, this.spriteRects, x, y, w, h, 16762219, arc, false);
		// The text sits one pixel right of the centre and one pixel above it, and its colour
		// depends on selected.
		Renderer.drawText((byte) 4, text, x + w / 2 + 1, y + h / 2 - 1, 33, selected ? 7730936 : 9784111, arc);
	}

	public void drawShopMenu(int lastInputCode, int paused) {
		this.clearScreen();
		this.drawPairButtons(lastInputCode, paused + 2, 1);
		this.drawVolumeControl(lastInputCode + 6, paused + 2, 9, 1);
		String[] labels = new String[] { "两倍经验", "购买金钱", "买技能点", "所向披靡", "道具商店", "神器商店" };

		// The number of rows comes from difficulty, which starts at 3. Rows are 27 pixels apart
		// and each is 160 wide, centred on cameraX + 160.
		for (int i = 0; i < difficulty; ++i) {
			if (i == 0) {
				// The suffix is added only while ProgressStore.isLocked(1) is false.
				this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[0] + (!ProgressStore.isLocked(1) ? "已开通" : ""));
			}

			// When gameVars[106] is 1, row i shows label i. Rows after 5 are never drawn.
			if(Input.gameVars[106]==1) {
				if (i == 1) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[1]);
				}
				if (i == 2) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[2]);
				}
				if (i == 3) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[3] + (!ProgressStore.isLocked(3) ? "已开通" : ""));
				}
				if (i == 4) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[4]);
				}
				if (i == 5) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[5]);
				}
			}else {
				// Only the two shops are offered here
				if (i == 1) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[4]);
				}
				if (i == 2) {
					this.drawButton(MapView.cameraX + 160 - 80, paused + 28 + i * 27, 160, 26, 11, selectedIndex == i, labels[5]);
				}
			}
		}

		this.drawPageArrows(0, 1, false);
	}

	public void drawLabels(String label0, String label1) {
		if (label0 != null) {
			// A null label skips its corner, so either side can be shown alone.
			Renderer.drawText((byte) 4, label0, MapView.cameraX + 2, MapView.cameraY + 240 - 2, 36, 16775337, 500);
		}

		if (label1 != null) {
			Renderer.drawText((byte) 4, label1, MapView.cameraX + 320 - 2, MapView.cameraY + 240 - 2, 40, 16775337, 500);
		}
	}

	// Maps touch areas to the matching key codes
	public void pointerPressed(int x, int y) {
		for (int i = 0; i < this.buttonRects.length; i++) {
			// The bounds include the edges. Every rectangle that contains the point fires its key,
			// but the shown rectangles do not overlap.
			if (x >= this.buttonRects[i][0] && x <= this.buttonRects[i][0] + this.buttonRects[i][2] && y >= this.buttonRects[i][1] && y <= this.buttonRects[i][1] + this.buttonRects[i][3]) {
				switch (i) {
					case 0:
						this.keyPressed('y');
						break;
					case 1:
						this.keyPressed('m');
						break;
					case 2:
						this.keyPressed(-6);
						break;
					case 3:
						this.keyPressed(-7);
						break;
					case 4:
						this.keyPressed(106);
				}
			}
		}

	}
}
