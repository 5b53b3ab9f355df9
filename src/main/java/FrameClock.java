/*
 * A full-screen Canvas that keeps the game's shared screen state in static fields and draws three
 * transitional screens: a four-step loading bar, an upward-scrolling text screen, and a paged
 * dialog box that reveals one character per frame. Screen changes go through setState, which
 * records the old state in defaultState, stores the new one in mode2 and resets the per-screen
 * counters. startDialog prepares dialog text through splitText and picks the page size;
 * drawTextPage is then called every frame and uses pendingExit to turn pages or finish through
 * endDialog. The constructor stores itself in the static instance, which setState dereferences, so
 * one FrameClock must exist before any state change.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class FrameClock extends Canvas{
	public static byte tickPhase = 0;
	public static final int SCREEN_WIDTH = 320;
	public static final int SCREEN_HEIGHT = 240;
	public static final int PANEL_HEIGHT = 176;
	/**
	 * Integer arithmetic gives (320 * 65) / 100 = 20800 / 100 = 208.
	 */
	public static final int PANEL_WIDTH = (320 * 65) / 100;

	protected static final Font smallFont= Font.getFont(0, 0, (byte)8);
	protected static final Font PLAIN_FONT= Font.getFont(0, 0, 0);
	protected static final Font LARGE_FONT = Font.getFont(0, 0, (byte)16);
	/**
	 * Read once from smallFont at class initialisation; drawTextPage also uses it as the
	 * horizontal step between one-character cells.
	 */
	public static  int fontHeight=smallFont.getHeight();
	public static final int KEY_NONE = -1;
	public static final int KEY_SOFT_LEFT_ALT = -2;
	public static final int KEY_SOFT_RIGHT_ALT = -3;
	public static final int KEY_CANCEL = -4;
	public static final int KEY_BACK = -6;
	public static final int KEY_OK = -7;
	public static final int KEY_MENU = -5;
	public static final int KEY_EXIT = -11;
	public static final byte KEY_M = 'm';
	public static final byte KEY_R = 'r';
	public static final byte KEY_T = 't';
	public static final byte KEY_Y = 'y';
	public static final byte KEY_F = 'f';
	public static final byte KEY_G = 'g';
	public static final byte KEY_H = 'h';
	public static final byte KEY_V = 'v';
	public static final byte KEY_B = 'b';
	public static final byte KEY_N = 'n';
	public static final byte KEY_STAR = 'u';
	public static final byte KEY_POUND = 'j';
	protected static final byte DIR_FIRE_ALT = -5;
	protected static final byte DIR_LEFT_ALT = -4;
	protected static final byte DIR_RIGHT_ALT = -3;
	protected static final byte DIR_UP_ALT = -2;
	protected static final byte DIR_DOWN_ALT = -1;
	protected static final byte KEY_0 = 0;
	protected static final byte KEY_1 = 1;
	protected static final byte KEY_2 = 2;
	protected static final byte KEY_3 = 3;
	protected static final byte KEY_4 = 4;
	protected static final byte HEADER_GAP = 5;
	protected static final byte KEY_6 = 6;
	protected static final byte KEY_7 = 7;
	protected static final byte KEY_8 = 8;
	protected static final byte KEY_9 = 9;
	protected static final byte KEY_10 = 10;
	protected static final byte KEY_11 = 11;
	protected static final byte KEY_12 = 12;
	protected static final byte KEY_13 = 13;
	protected static final byte KEY_14 = 14;
	protected static final byte KEY_15 = 15;
	protected static final byte KEY_16 = 16;
	protected static final byte KEY_17 = 17;
	protected static final byte KEY_18 = 18;
	protected static final byte KEY_19 = 19;
	protected static final byte KEY_20 = 20;
	protected static final byte KEY_21 = 21;
	protected static final byte KEY_22 = 22;
	protected static final byte KEY_23 = 23;
	protected static final byte KEY_24 = 24;
	protected static final byte KEY_25 = 25;
	protected static final byte KEY_26 = 26;
	protected static final byte KEY_27 = 27;
	protected static final byte KEY_28 = 28;
	protected static final byte KEY_29 = 29;
	protected static final byte KEY_30 = 30;
	protected static final byte KEY_31 = 31;
	protected static final byte KEY_32 = 32;
	protected static final byte KEY_33 = 33;
	protected static final byte KEY_34 = 34;
	protected static final byte KEY_35 = 35;
	protected static final byte KEY_36 = 36;
	protected static final byte KEY_38 = 38;
	protected static final byte KEY_40 = 40;
	protected static final byte KEY_41 = 41;
	protected static final byte KEY_42 = 42;
	protected static final byte KEY_43 = 43;
	protected static final byte KEY_44 = 44;
	protected static final byte KEY_45 = 45;
	protected static final byte KEY_46 = 46;
	protected static final byte KEY_47 = 47;
	protected static final byte KEY_48 = 48;
	protected static final byte KEY_49 = 49;
	protected static final byte KEY_50 = 50;
	protected static final byte KEY_52 = 52;
	protected static final byte KEY_53 = 53;
	protected static final byte KEY_54 = 54;
	protected static final byte KEY_55 = 55;
	protected static final byte KEY_56 = 56;
	protected static final byte KEY_58 = 58;
	protected static final byte KEY_59 = 59;
	/**
	 * Target state that showloading switches to when it finishes; the value 30 also makes it call
	 * loadTasks on its second step.
	 */
	byte nextState;
	/**
	 * mode2 holds the current state and defaultState the one before it; setState shifts them in
	 * that order.
	 */
	static byte mode2=-4;
	static byte defaultState=-4;
	static int dialogStep=0;
	static int dialogCounter=0;
	public static int frameCounter=0;
	static byte mode;
	GameEngine gameData;
	/**
	 * Set by the constructor and read by the static setState to reset per-instance fields.
	 */
	static FrameClock instance;
	ProgressStore renderer;
	Menu gameLogic=new Menu();
	public FrameClock() {
		setFullScreenMode(true);
		instance=this;
		gameData=new GameEngine();
		renderer=new ProgressStore();
	}
	/**
	 * Runs once per frame with dialogStep as its counter, so the bar is 0, 106, 212 and then 318
	 * pixels wide, nearly the 320-pixel screen. On the fourth call the counter passes 3 and
	 * setState(nextState) resets it to 0.
	 */
	void showloading(){
		gameData.showFloat(0, 10);
		Renderer.draw((byte)4,"请稍后",MapView.cameraX+160, MapView.cameraY+120, 33, 0x0ffffff, 10);
		if(dialogStep<=3)Renderer.draw((byte)1, MapView.cameraX,MapView.cameraY+ 240-30, 106*dialogStep, 2, true, 36, 0xff0000, 10);
		// The work on step 1 happens after the first frame has drawn the prompt, so the screen
		// shows something before the load begins.
		if(dialogStep==1){Renderer.setClip(new int[]{});
			if(nextState==30){
				gameData.loadTasks();
			}else GameData.dialogs=null;
		}
		if(++dialogStep>3)setState(nextState);
		
	}
	/**
	 * defaultState must copy mode2 before mode2 is overwritten, or the previous state would be
	 * lost; every state change also clears dialogStep, so screens that count with it start from 0.
	 */
	public static void setState(byte state){
		instance.scrollPos=0;
		instance.buttonSpacing=20;
		dialogStep=0;
		defaultState=mode2;
		mode2=state;
		actionPressed=false;
		iconKind=0;
	}
	/**
	 * Scrolls dialogText, cut into 8-character chunks at 19 pixels per line, upward by 2 pixels a
	 * frame from 20 pixels below the bottom edge, then switches to state 7.
	 */
	private void drawSkipScreen(int x,int y){
		Renderer.draw((byte)1, x,y, 320, 240, true, 20, 0, 0);
		Renderer.draw((byte)1, x,y, 320, 30, true, 20, 0, 10);
		Renderer.draw((byte)1, x,(y+240-30), 320, 30, true, 20, 0, 10);
		int s1 = splitIntoChunks(dialogText, 8).length;
		// e is the frame count at which the last line has left the screen: with 5 chunks e = (95 +
		// 260) / 2 = 177, and the last line's offset is 260 + 4*19 - 354 = -19, just above the
		// top.
		int e=(s1*19+240+20)/2;
		for(int i=0;i<splitIntoChunks(dialogText, 8).length;i++)
			Renderer.draw((byte)4, splitIntoChunks(dialogText, 8)[i], MapView.cameraX+160, MapView.cameraY+240+20+i*19-dialogStep*2, 33, 0xfff8a9, 2);
		if(++dialogStep>=e)setState((byte)7);
		
		// Drawn on every frame, over the bottom band, regardless of scroll position.
		Renderer.draw((byte)4, "跳过", x+12, y+240-10+fontHeight/2, 36, 0xffffff, 20);
	}
	/**
	 * With isReady a full-screen rectangle is drawn; otherwise image 223 is drawn 66 pixels above
	 * y.
	 */
	static void drawBackground(int x,int y,int layer){
		if(isReady)
		Renderer.draw((byte)1, x,y, 320, 240, true, 36, 0, layer);
		else Renderer.draw((short)223, x, y-66, 20, (byte)0, layer);
	}
	/**
	 * B and C share one colour, and A or any other letter gives white.
	 */
	public static int colorForRank(char x) {
		switch (x) {
			case 'A':
				return 0xffffff;
			case 'B':
				return 0x3dfafc;
			case 'C':
				return 0x3dfafc;
			default :
				return 0xffffff;
		}
	}
	// '#' followed by a rank letter sets the colour rank of the characters after it
	public static void splitText(String s){
		// Each '#' and the rank letter after it produce no cell, so the cell count is the length
		// minus 2 per '#': "ab#Bcd" gives 4 cells a, b, c, d with ranks A, A, B, B.
		int slen = s.length();
		int twoLenSAdd = slen;
		for (int i = 0; i < slen; i++){
			if (s.charAt(i) == '#')
				twoLenSAdd = twoLenSAdd - 2;
		}
		textLines = new String[twoLenSAdd];textRanks=new char[twoLenSAdd];
		char ch = '\0';
		int position = 0;
		// The rank starts at 'A' and persists until the next '#'. A '#' must be followed by a
		// letter other than '#', since the character after it is always consumed as the rank.
		char rank='A';
		for (int i = 0; i < slen; i++) {
			ch = s.charAt(i);
			if (ch == '#') {
				i++;
				ch = s.charAt(i);
				rank=ch;
			} else {
				// Each cell holds a single character so drawTextPage can place characters one by
				// one and reveal them one per frame.
				textLines[position] = new StringBuffer().append(ch).append("").toString();
				textRanks[position]=rank;
				position++;
			}
		}
	}

	static int headId, headSide;
	/**
	 * A name equal to the string "null" means no title; otherwise a full-width colon is appended.
	 * The mission flag selects state 21 over 10, and ready selects a six-row full-screen page over
	 * a two-row box, both 18 cells wide.
	 */
	public static void startDialog(int headId,int headSide,String name,String text,boolean isMission,boolean ready){
		FrameClock.headId=headId;
		FrameClock.headSide=headSide;
		FrameClock.pageStart = 0;FrameClock.pageEnd = 0;FrameClock.dialogTitle=name;
		if(!dialogTitle.equals("null"))FrameClock.dialogTitle+="："; 
		FrameClock.pageBase = pageStart;
		splitText(text);
		setState(isMission?(byte)21:(byte)10);isReady=ready;
		isSkippable=false;
		if(isReady){linesPerPage=18;rowsPerPage=6;}else{
			linesPerPage=18;rowsPerPage=2;}
	}

	static void drawTitle(int x, int y,int layer) {
		if(!dialogTitle.equals("null"))
		if(isReady)Renderer.draw((byte)4, dialogTitle, x, y-20, 36, 0xffffff, layer+1);else
		Renderer.draw((byte)4, dialogTitle, x, y-20, 36, 0x2f2b00, isReady?0xffff90:0xffffff,layer+1);
	}
	/**
	 * Returns without drawing for headId -1 outside ready mode, for an unknown image name, or for
	 * headId 10 or more. Side 0 draws at the left edge; any other side right-aligns using the
	 * image width, and head 4 uses the flip value opposite to the others.
	 */
	static void drawHeadIcon(int x,int y,int layer){
		if(headId==-1&&!isReady)return;
		short i = GameEngine.findNameIndex("head"+headId);
		if(i==-1||headId>=10)return;
		Renderer.draw(i, x +(headSide==0?0:SCREEN_WIDTH-Renderer.getFont(i).getWidth() ),y + 240  -65,36,(byte)(headId==4?(headSide==0?0 : 1):(headSide==0?1 : 0 ) )   ,layer);
	}
	/**
	 * Typewriter paging: each call shows one more cell until the page, min(pageStart +
	 * linesPerPage*rowsPerPage, len), is full. With 50 cells and an 18x2 page, cells 0 to 35
	 * appear; a key press then starts the page at 36, the next reveals up to 50, and one more ends
	 * the dialog.
	 */
	public static void drawTextPage(int x, int y,int layer){
		int len= textLines.length;
		isSkippable=false;
		if (pendingExit) {
			pendingExit=false;
			if (pageEnd >= len) {
				endDialog();
				return;
			} else if (pageEnd < pageStart + linesPerPage * rowsPerPage) {
				pageEnd = Math.min(pageStart + linesPerPage * rowsPerPage, len);
			} else {
				pageStart = pageEnd;
			}
		}
		drawBackground(x, y+240,5000);
		drawHeadIcon(x,y,layer);
		int xx= x+(isReady?10:6);
		int yy= y+(isReady?45:206+fontHeight/2);
		drawTitle(xx,yy,layer);
		// Draws rows of up to linesPerPage cells from pageStart, wrapping to a new row 20 pixels
		// lower, and stops when it reaches pageEnd, the exclusive end of revealed text.
		for(int row=0,j,i=pageStart;;row++){
			j=Math.min(i+linesPerPage, pageEnd);
			for (int k = i; k < j; k++) {
				// Ranks other than 'A' are drawn with a colour from colorForRank and outline 0;
				// rank 'A' is white in ready mode.
				if(textRanks[k]!='A')Renderer.draw((byte)4,
				textLines[k],xx+(k-i)*fontHeight,yy+20*row,36, 0, colorForRank(textRanks[k]),layer);
				else Renderer.draw((byte)4,textLines[k],xx+(k-i)*fontHeight,yy+20*row,36,isReady?0xffffff:colorForRank('A'),layer);
			}
			if((i=j)>=pageEnd) break;
		}
		if (pageEnd < Math.min(pageStart + linesPerPage * rowsPerPage, len)) {
			pageEnd++;
		}else{
			// Skipping is allowed only after the whole page is visible, so a key press before that
			// cannot miss unread text.
			isSkippable=true;
			if(isReady)drawContinuePrompt(x+SCREEN_WIDTH/2, y+240-20, layer);
		}
	};
	static void drawContinuePrompt(int x, int y,int layer) {
		// Cycling eight shades by frameCounter makes the prompt pulse, repeating every eight
		// frames.
		int[] colors={0xbbbbbb,0xdddddd,0xffffff,0xdddddd,0xbbbbbb,0x999999,0x777777,0x999999};
			Renderer.draw((byte)4,"5号键继续",x,y,33,colors[frameCounter%colors.length],layer);	
	}
	public static void endDialog() {
		// A recorded victory leads to state 19, otherwise to state 7.
		setState(GameEngine.victory?(byte)19:(byte)7);
	}

	static byte PAD = 15;


	static byte fadeIndex;

	String[] moreGameNames = {"名剑风流", "篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿"};
	String[] moreGameIntros = {"为情堕入魔道,八字真言无人能解", "大灌篮，给您球场上从未有过的体验",
			"爆笑喜剧，梦幻人生尽在风流苏乞儿", "豪情万丈，南北功夫尽在雷霆之间"};
	short[] moreGameImages = {118, 119, 120, 121};
	byte moreGameIndex;
	int moreGameScroll;
	static byte tipIndex = 0;
	byte tipTimer = 0;
	String[] tips = {"每次事件或者BOSS战斗前保存游戏，是个很不错的选择",
			"战斗中按数字0号键可以自动战斗，再次按下取消",
			"技能书和魔法蛋必须装在身上才能发挥作用",
			"当你忘了要做什么的时候，按下键盘*号键可以查看当前任务",
			"购买商城中的道具可以帮您更好的驰骋游戏",
			"宝箱里面的道具有助于你的冒险，尽量不要放过任何一个宝箱",
			"战斗中也可以买恢复道具，但是价格要比平时贵点",
			"支持国产，支持正版",
			"打BOSS时要留意BOSS的等级，如果差距太大，要先提升自己的等级",
			"当BOSS等级是？？时，是剧情安排的必败战斗，抵抗是没有好处的"};
	String tipText;
	static byte dialogKind;

	public static final int MAX_ITEMS = 7;
	public static int centerX = 72;
	public static int centerY = 18;
	static int textOffset;
	short scrollPos;
	byte buttonSpacing = 20;
	private static final String[] creditLines = {"开发商：", "示例软件", "开发工作室", "发行商:示例发行", "客服电话:", "000-00000000", "00000000000", "客服邮箱:", "service@", "publisher.example" };
	private static final String[] storyLines = { "[故事背景]", "在很久以前，光神特雷",
			 "希尔为了守护人类与恶", "魔卡希姆展开了一场激", "战，最终特雷希尔手执",
			 "神之剑贯穿了卡希姆，", "在大地表面留下一道大", "裂痕。神魔战争的一万",
			 "年后，人类逐渐的发展", "了起来，但怪兽们仍然", "横行四处..它们等待", "着卡希姆的复活..信",
			 "仰光神的特雷希尔教对", "抗着怪兽......", "",
			 "[操作介绍]","方向上键（数字2键）：",
			 "-控制角色或光标上移", "方向下键（数字8键）：",
			 "-控制角色或光标下移", "方向左键（数字4键）：",
			 "-控制角色或光标左移", "方向右键（数字6键）：",
			 "-控制角色或光标右移", "确定键（数字5键）：",
			 "-角色对话或确定选择", "左软键：",
			 "-角色属性菜单", "右软键：",
			 "-商城,返回或取消选择",
			 "*号键：","-任务快捷键",
			 "战斗中0号键：",
			 "-自动战斗快捷键","所向披靡购买后：",
			 "0号键开启/取消","", "[技能书说明]",
			 "在【强化菜单】内可升", "级技能书内的某项属性",
			 "。在【技能菜单】内可", "选择拥有【技能书】内",
			 "的一项技能装备在某个", "人身上。", "","[魔法蛋操作说明]","在【强化菜单】内可升",
			 "级魔法蛋内的某项技能", "。在【装备菜单】内可", 
			 "选拥有的【魔法蛋】后", "装备在某个人身上。" };
	int[] dialogFlags= {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,2,0,2,0,2,0,2,0,2,0,2,0,2,0,2,0,2,0,2,0,2,0,2,1,0,0,0,0,0,0,0,1,0,0,0,0,0};	

	int pageCount;
	int itemSpacing=9;

	byte[][] spriteRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {96, 0, 16, 16}};

	String[] labels;byte colCount,rowIndex;
	boolean confirmed;
	static byte iconKind;
	static short gold;
	
	static String[] item7Texts;
	static char[] item7Colors;
	byte hpValue;
	short selectedIndex;
	short cellCount;
	byte bookMode,
	columnCount, buttonIndex, rowIndex2, listCursor;byte tier;
   public static String[] bookNames={"冒险之书","魔道之书","战士之书","贤者之书","精神之书"};
   public static String[] pillNames={"治疗之蛋","辅助之蛋","炎之蛋","风之蛋","冰之蛋"};
	byte maxSlot;
	byte bookIndex;
	byte focusRow;
	boolean dirty2;
	byte equipSlot, equipSlot2;
	byte count;
	boolean active;
	byte rank;
	boolean actionPending;
	byte[][] rewardTable;
	byte[][] bonusTable;
	static int animSpeed=100;
	byte quantity;
	public static byte messageStep;
	public static String[] messages;
	static final byte MAX_LEVEL=15;
	public static boolean messageActive;
	
	Vector indexVector;
	Vector items;
	byte [][] buttonFrames;byte[][] counts;
	byte pendingCount;
	Vector candidates;
	static RecordStore recordStore ;
	/**
	 * Declared before the save arrays so it is already 2 when they are created at class
	 * initialisation; changing it later does not resize them.
	 */
	static byte slotCount=2;
	static byte[][] saveData = new byte[slotCount][4]; 
	static byte[][] saveRecords = new byte[slotCount][];
		static byte[][] saveBlobs = new byte[slotCount][];
	Calendar calendar;
	byte confirmState;
	byte[][] grid;
	static boolean keyHandled;
	
    boolean flagA = false;
    boolean busy = false;
    public static boolean actionPressed=false;
    boolean dirty = false;
    byte lastKey;
    int counter = 0;
    static int counter2 = 0;

	public static final int STATE_TITLE = 0;
	public static final int MODE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OVER = 3;
	public final static int STATE_MENU = 4;
	public final static int STATE_SHOP = 5;
	public final static int STATE_HELP =6;
	public final static int MODE_MENU = 7;
	public final static int STATE_LOAD = 8;
	protected static final byte KEY_C= 'c';
	static byte difficulty=3;
	byte maxItems = 8;
	static byte lastState;
	int[] selection={1};
	int[][] buttonRects={{123,7,42,15},{19,8,50,14},{0,280,40,40},{200,280,40,40},{100,280,40,40}};
	/**
	 * pageStart and pageEnd index textLines; pageEnd is exclusive and never passes the current
	 * page end.
	 */
	static int pageStart,pageEnd,pageBase;
	protected static final byte KEY_S = 's';
	public static String dialogText;
	static String dialogTitle;
	static boolean isReady=false;
	static boolean isSkippable;
	static byte linesPerPage;
	static byte rowsPerPage;
	
	/**
	 * Parallel arrays filled by splitText: index k holds the character and its colour rank.
	 */
	static String[] textLines;static char[] textRanks;
	static boolean hasDialog=false;
	static int dialogLines;
	static String caption;
	static String[] captions;
	static boolean captionFlag;
	/**
	 * Set by input handling elsewhere and consumed by drawTextPage on its next frame, which clears
	 * it before acting.
	 */
	static boolean pendingExit;
}
