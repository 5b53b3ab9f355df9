/*
 * The paid unlocks bought by SMS. smsDb holds one lock byte for each of the four unlocks (ids 1
 * to 4), 0 while locked; FrameClock keeps it as record 3 of the save store. startPurchase opens
 * page 99, which shows what is bought and takes confirm (left soft key or fire) or cancel (right
 * soft key). Confirm asks the billing service; either way the page that opened page 99, kept in
 * FrameClock.previousState, comes back. Purchase 5 opens page 24, the revive for gold, whose keys
 * FrameClock handles and which this class draws too.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressStore {
	public static byte[] smsDb = new byte[4];
	static final String[] NAMES = {"两倍经验", "购买金钱", "所向披靡", "买技能点", "", "战斗道具"};
	byte purchase;

	public static boolean isLocked(int id) {
		return smsDb[id - 1] == 0;
	}

	public boolean needsPurchase(int id) {
		return isLocked(id);
	}

	public void startPurchase(int id) {
		purchase = (byte) id;
		FrameClock.setState(id == 5 ? (byte) 24 : (byte) 99);
	}

	public void handleKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case 103:
				boolean paid = SmsBilling.pay(purchase);
				if (paid && purchase <= smsDb.length) {
					smsDb[purchase - 1] = 1;
					FrameClock.saveSmsDb();
				}
				FrameClock.setState(FrameClock.previousState);
				FrameClock.showMessage(new String[]{paid ? "购买成功" : "购买失败"});
				break;
			case -7:
				FrameClock.setState(FrameClock.previousState);
				break;
		}
	}

	public void draw(Graphics g, int x, int y) {
		FrameClock.instance.clearScreen();
		FrameClock.instance.drawFrameBox((short) 211, FrameClock.instance.spriteRects, x, y, 176, 204, 0xffc56b, 1, false);
		String[] lines = FrameClock.currentState == 24 ? new String[]{"全灭后复活", "消耗12000金复活"} : new String[]{NAMES[purchase - 1], "是否购买？"};
		for (int i = 0; i < lines.length; i++)
			RenderUtil.addText((byte) 4, lines[i], x + 88, y + 90 + i * 24, 33, 0, 2);
		FrameClock.instance.drawLabels("确定", "取消");
	}
}
