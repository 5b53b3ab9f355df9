/*
 * A full-screen Canvas that keeps the game's shared screen state in static fields and draws three
 * transitional screens: a four-step loading bar, an upward-scrolling text screen, and a paged
 * dialog box that reveals one character per frame. Screen changes go through setState, which
 * records the old state in previousState, stores the new one in currentState and resets the per-screen
 * counters. startDialog prepares dialog text through splitText and picks the page size;
 * drawTextPage is then called every frame and uses pendingExit to turn pages or finish through
 * endDialog. The constructor stores itself in the static instance, which setState dereferences, so
 * one FrameClock must exist before any state change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends the MIDP Canvas so the platform delivers key codes to keyPressed; nearly every instance
 * field is a cursor or flag for one numbered page and is read and written by the matching branch
 * of that method.
 */
public final class FrameClock extends Canvas{
	public static byte tickPhase = 0;
	public static final int SCREEN_WIDTH = 320;
	public static final int SCREEN_HEIGHT = 240;
	public static final int PANEL_HEIGHT = 176;
	/**
	 * Integer arithmetic gives (320 * 65) / 100 = 20800 / 100 = 208.
	 */
	public static final int PANEL_WIDTH = (320 * 65) / 100;

    /**
     * 显示字符串的小字体
     */
	protected static final Font smallFont= Font.getFont(0, 0, (byte)8);
	protected static final Font PLAIN_FONT= Font.getFont(0, 0, 0);
	protected static final Font LARGE_FONT = Font.getFont(0, 0, (byte)16);
    /**
     * Read once when the class is initialised; drawOptionBox uses it both as the row height and to
     * size the box.
     */
    /* UI metrics */
	/**
	 * Used by drawEntry to centre item names vertically in a row.
	 */
    /**
     * paintHints uses this height to centre each hint line vertically in its 21-pixel row.
     */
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
	protected static final byte PAGE_0 = 0;
	protected static final byte PAGE_1 = 1;
	protected static final byte PAGE_2 = 2;
	protected static final byte PAGE_3 = 3;
	protected static final byte PAGE_4 = 4;
	protected static final byte PAGE_5 = 5;
	protected static final byte PAGE_6 = 6;
	protected static final byte PAGE_7 = 7;
	protected static final byte PAGE_8 = 8;
	protected static final byte PAGE_9 = 9;
	protected static final byte PAGE_10 = 10;
	protected static final byte PAGE_11 = 11;
	protected static final byte PAGE_12 = 12;
	protected static final byte PAGE_13 = 13;
	protected static final byte PAGE_14 = 14;
	protected static final byte PAGE_15 = 15;
	protected static final byte PAGE_16 = 16;
	protected static final byte PAGE_17 = 17;
	protected static final byte PAGE_18 = 18;
	protected static final byte PAGE_19 = 19;
	protected static final byte PAGE_20 = 20;
	protected static final byte PAGE_21 = 21;
	protected static final byte PAGE_22 = 22;
	protected static final byte PAGE_23 = 23;
	protected static final byte PAGE_24 = 24;
	protected static final byte PAGE_25 = 25;
	protected static final byte PAGE_26 = 26;
	protected static final byte PAGE_27 = 27;
	protected static final byte PAGE_28 = 28;
	protected static final byte PAGE_29 = 29;
	protected static final byte PAGE_30 = 30;
	protected static final byte PAGE_31 = 31;
	protected static final byte PAGE_32 = 32;
	protected static final byte PAGE_33 = 33;
	protected static final byte PAGE_34 = 34;
	protected static final byte PAGE_35 = 35;
	protected static final byte PAGE_36 = 36;
	protected static final byte PAGE_38 = 38;
	protected static final byte PAGE_40 = 40;
	protected static final byte PAGE_41 = 41;
	protected static final byte PAGE_42 = 42;
	protected static final byte PAGE_43 = 43;
	protected static final byte PAGE_44 = 44;
	protected static final byte PAGE_45 = 45;
	protected static final byte PAGE_46 = 46;
	protected static final byte PAGE_47 = 47;
	protected static final byte PAGE_48 = 48;
	protected static final byte PAGE_49 = 49;
	protected static final byte PAGE_50 = 50;
	protected static final byte PAGE_52 = 52;
	protected static final byte PAGE_53 = 53;
	protected static final byte PAGE_54 = 54;
	protected static final byte PAGE_55 = 55;
	protected static final byte PAGE_56 = 56;
	protected static final byte PAGE_58 = 58;
	protected static final byte PAGE_59 = 59;
    /**
     * Page chosen to follow page 28: MODE_MENU (7), 29, 30 or 3, depending on which branch opened
     * page 28.
     */
	/**
	 * Target state that showloading switches to when it finishes; the value 30 also makes it call
	 * loadTasks on its second step.
	 */
	byte nextState;
    /**
     * Sub-view selector compared against 36, 38, 40 to 46 by the draw methods; its initial value
     * -4 matches none of those branches.
     */
	/**
	 * drawSkillEquipPage compares this against 48, 49 and 50 to decide which column has focus and what the
	 * tooltip shows.
	 */
    /**
     * Starting at -4 makes the first frames paint a splash screen; previousState is where
     * paintSellQuantity returns when an entry cannot be sold.
     */
    //页面编号
	/**
	 * currentState holds the current state and previousState the one before it; setState shifts them in
	 * that order.
	 */
	static byte currentState=-4;
	/**
	 * Screen restored when drawLoading or drawSaving finishes, and when buyItem meets a row of
	 * type 0.
	 */
    //设置页面返回时进入的页面
	static byte previousState=-4;
    /**
     * Shared by every screen with a different meaning in each: a frame count in the staged
     * screens, the page index in paged text, and the selected entry in the promo and main menu. A
     * screen therefore counts from whatever value it holds when that screen is entered.
     */
	/**
	 * Shared counter with several meanings: loading ticks up to 30 in drawLoading, save ticks up
	 * to 60 in drawSaving, the highlighted row in drawOptionMenu, and the choice of prompt text in
	 * drawConfirm.
	 */
    /**
     * Cursor shared by several pages: the main menu (0..6), the five-entry page 3 (0..4), pages 5
     * and 6 (0..pageCount-1), the shop (0..shopMenuRows-1), page 25 and page 115 (index into
     * menuTitles); keyPressed never resets it when the page changes.
     */
	static int dialogStep=0;
	static int dialogCounter=0;
    /* Shared input and animation state */
	public static int frameCounter=0;
    /**
     * Any positive value makes keyPressed return at once, the same as a positive lockCount.
     */
	static byte mode;
    /**
     * Engine instance whose loaders, tick counters, camera and phase checks the staged screens
     * call in a fixed per-step order.
     */
    /**
     * Target of reset, heroKeyPressed, canLearnTalent and the camera key handler; it is used without a
     * null check, so it must be assigned before the pages that use it get keys.
     */
	GameEngine game;
	/**
	 * Lets the static resetShop reach the cursors of the one menu object.
	 */
	/**
	 * Set by the constructor and read by the static setState to reset per-instance fields.
	 */
	static FrameClock instance;
    /**
     * Handles purchases through needsPurchase and startPurchase, and takes every raw key while the
     * page is 99.
     */
	ProgressStore purchases;
    /**
     * Created with the canvas; used to set the volume, play music 0 and resume after page 9.
     */
	MusicPlayer music=new MusicPlayer();
	public FrameClock() {
		setFullScreenMode(true);
		instance=this;
		game=new GameEngine();
		purchases=new ProgressStore();
	}
	/**
	 * Runs once per frame with dialogStep as its counter, so the bar is 0, 106, 212 and then 318
	 * pixels wide, nearly the 320-pixel screen. On the fourth call the counter passes 3 and
	 * setState(nextState) resets it to 0.
	 */
	void showloading(){
		game.fillScreen(0, 10);
		RenderUtil.addText((byte)4,"请稍后",MapView.scrollX+160, MapView.scrollY+120, 33, 0x0ffffff, 10);
		if(dialogStep<=3)RenderUtil.addFillRect((byte)1, MapView.scrollX,MapView.scrollY+ 240-30, 106*dialogStep, 2, true, 36, 0xff0000, 10);
		// The work on step 1 happens after the first frame has drawn the prompt, so the screen
		// shows something before the load begins.
		if(dialogStep==1){RenderUtil.releaseImagesExcept(new int[]{});
			if(nextState==30){
				game.loadTasks();
			}else GameData.tasks=null;
		}
		if(++dialogStep>3)setState(nextState);
		
	}
	/**
	 * previousState must copy currentState before currentState is overwritten, or the previous state would be
	 * lost; every state change also clears dialogStep, so screens that count with it start from 0.
	 */
	public static void setState(byte state){
		instance.scrollPos=0;
		instance.buttonSpacing=20;
		dialogStep=0;
		previousState=currentState;
		currentState=state;
		actionPressed=false;
		pageIndex=0;
	}
	/**
	 * Scrolls dialogText, cut into 8-character chunks at 19 pixels per line, upward by 2 pixels a
	 * frame from 20 pixels below the bottom edge, then switches to state 7.
	 */
	private void drawSkipScreen(int x,int y){
		RenderUtil.addFillRect((byte)1, x,y, 320, 240, true, 20, 0, 0);
		RenderUtil.addFillRect((byte)1, x,y, 320, 30, true, 20, 0, 10);
		RenderUtil.addFillRect((byte)1, x,(y+240-30), 320, 30, true, 20, 0, 10);
		int s1 = splitIntoChunks(dialogText, 8).length;
		// e is the frame count at which the last line has left the screen: with 5 chunks e = (95 +
		// 260) / 2 = 177, and the last line's offset is 260 + 4*19 - 354 = -19, just above the
		// top.
		int e=(s1*19+240+20)/2;
		for(int i=0;i<splitIntoChunks(dialogText, 8).length;i++)
			RenderUtil.addText((byte)4, splitIntoChunks(dialogText, 8)[i], MapView.scrollX+160, MapView.scrollY+240+20+i*19-dialogStep*2, 33, 0xfff8a9, 2);
		if(++dialogStep>=e)setState((byte)7);
		
		// Drawn on every frame, over the bottom band, regardless of scroll position.
		RenderUtil.addText((byte)4, "跳过", x+12, y+240-10+fontHeight/2, 36, 0xffffff, 20);
	}
	/**
	 * With fullScreen a full-screen rectangle is drawn; otherwise image 223 is drawn 66 pixels above
	 * y.
	 */
	static void drawBackground(int x,int y,int layer){
		if(fullScreen)
		RenderUtil.addFillRect((byte)1, x,y, 320, 240, true, 36, 0, layer);
		else RenderUtil.addImage((short)223, x, y-66, 20, (byte)0, layer);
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
		textCells = new String[twoLenSAdd];textRanks=new char[twoLenSAdd];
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
				textCells[position] = new StringBuffer().append(ch).append("").toString();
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
		setState(isMission?(byte)21:(byte)10);fullScreen=ready;
		isSkippable=false;
		if(fullScreen){charsPerLine=18;rowsPerPage=6;}else{
			charsPerLine=18;rowsPerPage=2;}
	}

	static void drawTitle(int x, int y,int layer) {
		if(!dialogTitle.equals("null"))
		if(fullScreen)RenderUtil.addText((byte)4, dialogTitle, x, y-20, 36, 0xffffff, layer+1);else
		RenderUtil.addOutlinedText((byte)4, dialogTitle, x, y-20, 36, 0x2f2b00, fullScreen?0xffff90:0xffffff,layer+1);
	}
	/**
	 * Returns without drawing for headId -1 outside ready mode, for an unknown image name, or for
	 * headId 10 or more. Side 0 draws at the left edge; any other side right-aligns using the
	 * image width, and head 4 uses the flip value opposite to the others.
	 */
	static void drawHeadIcon(int x,int y,int layer){
		if(headId==-1&&!fullScreen)return;
		short i = GameEngine.findNameIndex("head"+headId);
		if(i==-1||headId>=10)return;
		RenderUtil.addImage(i, x +(headSide==0?0:SCREEN_WIDTH-RenderUtil.getImage(i).getWidth() ),y + 240  -65,36,(byte)(headId==4?(headSide==0?0 : 1):(headSide==0?1 : 0 ) )   ,layer);
	}
	/**
	 * Typewriter paging: each call shows one more cell until the page, min(pageStart +
	 * charsPerLine*rowsPerPage, len), is full. With 50 cells and an 18x2 page, cells 0 to 35
	 * appear; a key press then starts the page at 36, the next reveals up to 50, and one more ends
	 * the dialog.
	 */
	public static void drawTextPage(int x, int y,int layer){
		int len= textCells.length;
		isSkippable=false;
		if (pendingExit) {
			pendingExit=false;
			if (pageEnd >= len) {
				endDialog();
				return;
			} else if (pageEnd < pageStart + charsPerLine * rowsPerPage) {
				pageEnd = Math.min(pageStart + charsPerLine * rowsPerPage, len);
			} else {
				pageStart = pageEnd;
			}
		}
		drawBackground(x, y+240,5000);
		drawHeadIcon(x,y,layer);
		int xx= x+(fullScreen?10:6);
		int yy= y+(fullScreen?45:206+fontHeight/2);
		drawTitle(xx,yy,layer);
		// Draws rows of up to charsPerLine cells from pageStart, wrapping to a new row 20 pixels
		// lower, and stops when it reaches pageEnd, the exclusive end of revealed text.
		for(int row=0,j,i=pageStart;;row++){
			j=Math.min(i+charsPerLine, pageEnd);
			for (int k = i; k < j; k++) {
				// Ranks other than 'A' are drawn with a colour from colorForRank and outline 0;
				// rank 'A' is white in ready mode.
				if(textRanks[k]!='A')RenderUtil.addOutlinedText((byte)4,
				textCells[k],xx+(k-i)*fontHeight,yy+20*row,36, 0, colorForRank(textRanks[k]),layer);
				else RenderUtil.addText((byte)4,textCells[k],xx+(k-i)*fontHeight,yy+20*row,36,fullScreen?0xffffff:colorForRank('A'),layer);
			}
			if((i=j)>=pageEnd) break;
		}
		if (pageEnd < Math.min(pageStart + charsPerLine * rowsPerPage, len)) {
			pageEnd++;
		}else{
			// Skipping is allowed only after the whole page is visible, so a key press before that
			// cannot miss unread text.
			isSkippable=true;
			if(fullScreen)drawContinuePrompt(x+SCREEN_WIDTH/2, y+240-20, layer);
		}
	};
	static void drawContinuePrompt(int x, int y,int layer) {
		// Cycling eight shades by frameCounter makes the prompt pulse, repeating every eight
		// frames.
		int[] colors={0xbbbbbb,0xdddddd,0xffffff,0xdddddd,0xbbbbbb,0x999999,0x777777,0x999999};
			RenderUtil.addText((byte)4,"5号键继续",x,y,33,colors[frameCounter%colors.length],layer);	
	}
	public static void endDialog() {
		// A recorded victory leads to state 19, otherwise to state 7.
		setState(GameEngine.inBattle?(byte)19:(byte)7);
	}

    /**
     * Strip width for runFadeTransition; drawTransition doubles it to a 30 px tile.
     */
	static byte PAD = 15;


    /**
     * Progress of runFadeTransition; it is only reset to 0 when a fade finishes.
     */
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
    /**
     * Most screens add this offset to Screen.origin, and paintHints adds it to place its box.
     */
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

    /**
     * Upper bound shared by pages 5, 6, 30 and 47: dialogStep or pageIndex stops at pageCount-1 and
     * never wraps, e.g. pageCount 4 allows 0..3.
     */
	int pageCount;
    /**
     * drawHelpScreen overwrites this with 7 and uses it as the number of lines per help page, so
     * the change persists after that screen.
     */
	int itemSpacing=9;

    /**
     * Source rectangles {x, y, w, h} of 16x16 cells laid out in one row of image 211. Entries 2 to
     * 5 are used only by drawFrameLine.
     */
    /**
     * Seven rectangles of 16x16 that step 16 pixels along x, passed as the rectangle table to
     * drawPanel when the two-button panel is drawn.
     */
	/**
	 * Seven 16x16 source cells along the top row of a sheet; they are passed to drawRepeatedSprite
	 * to build dialog frames.
	 */
	byte[][] spriteRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16}, {96, 0, 16, 16}};

    /* Menu layouts and text buffers */
	/**
	 * Tooltip text lines produced by buildTooltip and updateTooltip; colCount is set alongside
	 * them to 2 or 1.
	 */
	String[] labels;byte colCount,rowIndex;
    /**
     * Remembers how page 30 was reached: true when it was opened from page 7 with code 117, false
     * when opened from entry 1 of page 3; leaving page 30 reads it to pick nextState.
     */
	boolean confirmed;
	/**
	 * Zero-based talent level shown by drawDetail; it is wrapped into 0..maxLevel-1 there before
	 * use.
	 */
    /**
     * Page index inside pages 30 and 47; it is static, so it is set to 0 when page 47 is opened
     * from pages 44-46.
     */
	static byte pageIndex;
	static short taskIndex;
	
	static String[] item7Texts;
	static char[] item7Colors;
    /**
     * Cursor over the seven entries of page 29 (0..6, wrapping), set to 0 when page 29 is opened
     * from page 7 with -6.
     */
	byte menuRow;
    /**
     * Index into GameEngine.bag or GameEngine.warehouse, depending on bookMode, for the
     * highlighted inventory row.
     */
	/**
	 * Absolute index of the highlighted list row. viewRow is the cursor's row inside the visible
	 * window, so the first visible entry is selectedIndex - viewRow.
	 */
    /**
     * Cursor in the lists of pages 32, 35, 53 and 55, wrapping over 0..cellCount-1; page 58 also
     * passes it to ownedCount as the selected item.
     */
	short selectedIndex;
    /**
     * Length of the current list, taken from computeCost(bookMode); a value of 0 makes the select
     * and vertical codes return without doing anything.
     */
	short cellCount;
    /**
     * 0 selects the bag or hero tab, 1 the warehouse or bookSlots tab, 2 the pillSlots tab,
     * depending on the page being drawn.
     */
    /**
     * Row in the equipment change list; 0 is the fixed "卸下装备" row, and any value n above 0 maps to
     * items.elementAt(n - 1).
     */
  /**
   * Selects which row table collectAvailable uses: 1 picks GameEngine.bookRows, and any other
   * value picks GameEngine.pillRows.
   */
    /**
     * Tab index: on page 32 it picks the list shown (0..columnCount-1), on page 40 it picks
     * category 0, 1 or 2, and pages 45-47 read it to choose where to go back and which learn
     * routine runs.
     */
    /**
     * Number of tabs; set to 2 before page 32 opens and to 3 before page 40 opens, and bookMode is
     * clamped to columnCount-1.
     */
    /**
     * Choice between two buttons on page 33; any vertical code toggles it between 0 and 1, and it
     * is reset to 0 each time page 33 opens.
     */
    /**
     * Row on page 36, wrapping over 0..3.
     */
    /**
     * Cursor on page 38, from 0 up to items.size() inclusive, so a list of 3 items gives 4
     * positions.
     */
	byte bookMode,
	columnCount, buttonIndex, rowIndex2, listCursor;byte tier;
	/**
	 * Indexed through GameEngine.bookIds, not directly by list position.
	 */
  /**
   * Five display names each, kept as escaped literals.
   */
   public static String[] bookNames={"冒险之书","魔道之书","战士之书","贤者之书","精神之书"};
   public static String[] pillNames={"治疗之蛋","辅助之蛋","炎之蛋","风之蛋","冰之蛋"};
	byte maxSlot;
    /* Bookshelf UI state */
  /**
   * Index into GameEngine.bookRows or GameEngine.pillRows for the book or pill being used.
   */
    /**
     * bookIndex is the slot in the two-column grid of pages 42 and 43; maxSlot is its last valid
     * value, set to countBooks()-1 or countPills()-1 before the grid opens.
     */
	byte bookIndex;
    /**
     * Row 0..3 (wrapping) on pages 44-46; it is the second index into skillTree and the
     * argument to decrementSlot.
     */
	byte focusRow;
	boolean dirty2;
	/**
	 * In drawSkillEquipPage, equipSlot is the hero-slot cursor. equipSlot2 is the book-list cursor, where 0
	 * is the unequip entry and k means bookIds[k-1]. count is the cursor into candidates.
	 */
  /**
   * One-based index into GameEngine.pillRows, which is why setSlot subtracts 1 before looking it
   * up.
   */
    /**
     * Slot 0..2 on page 48 (wrapping), passed to equipSkill and unequipSkill together with
     * partyCursor.
     */
    /**
     * Cursor on page 49: entry 0 unequips, and entry n from 1 up to countPills() stands for
     * ownedBooks[n-1].
     */
	byte equipSlot, equipSlot2;
  /**
   * Position in candidates of the entry that setSlot assigns.
   */
    /**
     * Cursor in candidates on page 50, kept within 0..candidates.size()-1 and set to 0 each time
     * page 50 opens.
     */
	byte count;
    /**
     * Set to true when entry 5 of page 29 opens page 12; keyPressed never clears it.
     */
	boolean saving;
    /**
     * Party position on page 34, wrapping over 0..GameEngine.partyIds.length-1.
     */
	byte partyCursor;
    /**
     * Set by the select codes on pages 34, 54, 56 and 58; keyPressed never clears it.
     */
	boolean actionPending;
	/**
	 * Item shop rows of {type, item id, amount}, filled by setItemStock; bonusTable holds stone
	 * rows from setEquipStock in the same layout.
	 */
    /**
     * Built by buildRewardTable before page 53 opens and set to null when page 53 is left with -11
     * or -7.
     */
	byte[][] rewardTable;
    /**
     * Built by buildBonusTable before page 55 opens and set to null when page 55 is left with -11
     * or -7.
     */
	byte[][] bonusTable;
    /**
     * Percentage factor in drawItemList: the shown value is scalePercent * pricePercent / 100, so at
     * the default 100 a value of 40 stays 40, and at 50 it becomes 20.
     */
	/**
	 * Percentage applied to every shop price as price * pricePercent / 100. For example, a price of
	 * 250 with pricePercent 80 gives 200; resetShop puts it back to 100.
	 */
    /**
     * This is the percentage applied to sale prices; paintSellQuantity lowers it to 50 while it
     * computes a price and sets it back to 100.
     */
    /**
     * Static value set to 100 when the list of page 32 opens and to 200 before the shop opens page
     * 53 or 55.
     */
	static int pricePercent=100;
    /**
     * Amount chosen on pages 54, 56 and 58; it starts at 1 and stays within 1..99, or within
     * 1..ownedCount on page 58, so it fits in a byte.
     */
	byte quantity;
    /**
     * Any value below 10 while messageActive is true makes the next key only set this to 10, and
     * that key goes no further.
     */
	public static byte messageStep;
	public static String[] messages;
	static final byte MAX_LEVEL=15;
	public static boolean messageActive;
	
	Vector indexVector;
    /**
     * Holds byte[] entries; drawEquipList and drawHeroSkillPage read it through listCursor - 1,
     * because cursor position 0 is the extra unequip row.
     */
    /**
     * Option list for page 38, filled by collectCandidates(allowedKinds()) when page 38 opens from
     * page 36.
     */
	Vector items;
	/**
	 * Talent ids, with one row per hero, class or book and one column per on-screen talent row.
	 */
	/**
	 * Per-row pair of {filled, total} read by drawCounts.
	 */
  /**
   * Column 0 of each row holds the level proposed for that skill column; collectAvailable and
   * applyCounts read only that column.
   */
    /**
     * Table read as skillTree[row][focusRow] to get the skill passed to canLearnTalent; the row
     * is the hero's job on page 44, ownedEggs[bookIndex] on page 45 and ownedBooks[bookIndex]
     * on page 46.
     */
	byte [][] skillTree;byte[][] counts;
  /**
   * When zero, both learn methods return at once without touching any skill row.
   */
    /**
     * When 0, the back codes on pages 44-46 just return to the previous page and -6 shows a
     * message; when non-zero, both run the matching learn routine.
     */
	byte pendingCount;
  /**
   * Holds Integer column indices built by buildCandidates; boxing is needed because Vector only
   * stores objects.
   */
    /**
     * Filled by collectBookSkills on page 49; page 50 only opens when it is not empty, and its
     * size bounds count.
     */
	Vector candidates;
	static RecordStore recordStore ;
	/**
	 * Declared before the save arrays so it is already 2 when they are created at class
	 * initialisation; changing it later does not resize them.
	 */
	static byte slotCount=2;
  /**
   * Per-slot header of four bytes written by stampSaveTime: month (1-12), day of month, hour and
   * minute.
   */
	static byte[][] saveData = new byte[slotCount][4]; 
  /**
   * Per-slot party index array; stampSaveTime stores a reference to GameEngine.partyIds rather
   * than a copy.
   */
	static byte[][] saveRecords = new byte[slotCount][];
  /**
   * Per-slot class ids of the party members, in the same order as saveRecords.
   */
		static byte[][] saveBlobs = new byte[slotCount][];
	Calendar calendar;
  /**
   * Step counter for stepSave; step 2 captures state, step 3 opens the store, step 4 writes the
   * record, and step 8 reports completion.
   */
	byte saveStep;
	byte[][] grid;
    /**
     * Set for every key that gets past the lock and message checks, whatever the page; keyPressed
     * never clears it.
     */
	static boolean keyHandled;
	
    boolean flagA = false;
    boolean busy = false;
    /**
     * Raised by codes -5, 103 and -6 on any page; keyPressed clears it only on page 9.
     */
    public static boolean actionPressed=false;
    boolean dirty = false;
    /**
     * Holds a page number, not a key: on page 9 any key copies it back into currentState.
     */
    byte pausedState;
    int counter = 0;
    static int counter2 = 0;

	public static final int STATE_TITLE = 0;
	public static final int MODE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_OVER = 3;
	public final static int STATE_MENU = 4;
	public final static int STATE_SHOP = 5;
	public final static int STATE_HELP =6;
    /**
     * These are named values of state; paint's switch matches the same numbers as literals, for
     * example 24 for the status screen and 30 for items.
     */
    /**
     * Page 7 is the page where keys go to heroKeyPressed, and it is also the nextState used to return
     * there through page 28.
     */
	public final static int MODE_MENU = 7;
	public final static int STATE_LOAD = 8;
	protected static final byte KEY_C= 'c';
  /**
   * Saved and restored as one byte by stepSave and loadSlot.
   */
    //商城页面的选项数
	static byte shopMenuRows=3;
	byte maxItems = 8;
	static byte lastState;
	int[] selection={1};
	int[][] buttonRects={{123,7,42,15},{19,8,50,14},{0,200,40,40},{280,200,40,40},{140,200,40,40}};
	/**
	 * pageStart and pageEnd index textCells; pageEnd is exclusive and never passes the current
	 * page end.
	 */
	static int pageStart,pageEnd,pageBase;
	protected static final byte KEY_S = 's';
	public static String dialogText;
	static String dialogTitle;
    /**
     * On pages 10 and 21 a false value lets the select code set pendingExit with no other
     * condition.
     */
	static boolean fullScreen=false;
    /**
     * Checked only when fullScreen is true: the select code then sets pendingExit only if this is
     * also true.
     */
	static boolean isSkippable;
    /**
     * drawOptionBox passes this to drawWrappedText as the number of characters per line.
     */
	static byte charsPerLine;
	static byte rowsPerPage;
	
	/**
	 * Parallel arrays filled by splitText: index k holds the character and its colour rank.
	 */
	static String[] textCells;static char[] textRanks;
	static boolean hasDialog=false;
    /**
     * Scroll position on page 11, clamped to 0..captions.length-1; set to -1 when page 11 is
     * closed with -7.
     */
	static int dialogLines;
	static String caption;
    /**
     * Only its length is used here, as the upper bound for dialogLines; it must be non-null before
     * the scroll codes are pressed on page 11.
     */
	static String[] captions;
    /**
     * When false, -7 on page 11 does nothing, so only the select codes leave the page.
     */
	static boolean captionFlag;
    /**
     * Raised on pages 10 and 21 and never cleared in keyPressed.
     */
	/**
	 * Set by input handling elsewhere and consumed by drawTextPage on its next frame, which clears
	 * it before acting.
	 */
	static boolean pendingExit;

/*
 * Draws the canvas's non-gameplay screens on a 320x240 area: loading sequences, sound prompt, main
 * menu, promo carousel, exit and return notices, help, about and sound pages, and the fade and
 * battle-start transitions. It also holds shared helpers for framed boxes, soft-key labels and
 * paged or wrapped text. Most screens are meant to be called once per frame and share the static
 * counter dialogStep. They compare it with fixed thresholds to run one piece of staged work per
 * frame, such as freeing resources or loading data, and then call setState with the next state
 * number. frameCounter is read modulo small numbers to pick blink colours and animation frames.
 */

    byte menuCursor = 0;
    /**
     * Set back to 0 each time the page-115 cursor moves.
     */
    /**
     * Counts promo frames from 0 to 50 and also sets the red bar width to scrollTimer*2, so the
     * bar grows to at most 100 px.
     */
    byte scrollTimer;
    /**
     * Any positive count blocks all key handling in keyPressed.
     */
    static byte lockCount = 0;
    String statusText;
    /**
     * Its length (4) is the wrap bound for dialogStep on page 115, so the cursor cycles 0, 1, 2,
     * 3, 0.
     */
    /**
     * Indexed by dialogStep in parallel with iconIds and storyTexts, so all three must hold the
     * same number of entries.
     */
    String menuTitles[] = {
        "\u540d\u5251\u98ce\u6d41", "\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee", "\u6b66\u72b6\u5143\u82cf\u4e5e\u513f", "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f"
    };
    short iconIds[] = {
        118, 119, 120, 121
    };
    static byte counter3;
    byte subIndex;
    byte itemHeight = 20;
    public static int lineHeight = 18;

    /**
     * key selects one of three timed sequences. Each call draws one frame and pre-increments
     * dialogStep, so the thresholds count calls made since dialogStep was last set.
     */
    private void drawLoading(Graphics g, int key)
    {
        switch (key)
        {
        case -4:
            fillBackground(g, 0);
            // Entered at 0, the image shows on calls 1 to 19. On the 20th call it stops drawing
            // and hands over through keyPressed(48), which is the MIDP KEY_NUM0 code. The anchor
            // 1|2 is Graphics.HCENTER|VCENTER, so the image is centred on (160,120).
            if (++dialogStep < 20)
            {
                g.drawImage(RenderUtil.getImage(205), 160, 120, 1 | 2);
            } else
            {
                keyPressed(48);
            }
            break;

        case -3:
            if (++dialogStep < 30)
            {
                fillBackground(g, 0);
                g.drawImage(RenderUtil.getImage(66), 160, 120, 1 | 2);
            } else
            {
                keyPressed(48);
            }
            break;

        // Loading is spread over separate frames so the loading text is redrawn between the heavy
        // calls. The tests run before the increment below, so step n sees dialogStep equal to n.
        // Steps 3 to 7 load data in a fixed order with heroes created last, and step 10 sets up
        // the store, slot 0 and the SMS data. Other steps do no work.
        case -1:
/* loading code starts here */
            if (dialogStep == 1)
            {
            }
            if (dialogStep == 2)
            {
            }
            if (dialogStep == 3)
            {
                game.loadEquipment();
            }
            if (dialogStep == 4)
            {
                game.loadItems();
            }
            if (dialogStep == 5)
            {
                game.loadSkills();
            }
            if (dialogStep == 6)
            {
                game.loadTalents();
            }
            if (dialogStep == 7)
            {
                game.initHeroes();
                game.recalcHeroes();
            }
            if (dialogStep == 8)
            {
            }
            if (dialogStep == 10)
            {
                initStore();
                loadSlot(0, false);
                loadSmsDb();
            }
/* loading code ends here */

            if (++dialogStep < 15)
            {
                fillBackground(g, 0);
                RenderUtil.addText((byte) 4, "\u52a0\u8f7d\u4e2d", 160, 120, 0x20 | 1, 0xffffff, 10);
            } else
            {
                setState((byte) 2);
            }
            break;

        default:
            break;
        }
    }

    private void drawSoundPrompt(Graphics g)
    {
        fillBackground(g, 0);
        String str[] = {
            "\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"
        };
        // Placed at the camera position plus (160,120), the screen centre in world coordinates.
        RenderUtil.addText((byte) 4, str[0], MapView.scrollX + 160, MapView.scrollY + 120, 0x20 | 1, 0xffffff, 50);
        drawLabels("\u786e\u5b9a", "\u53d6\u6d88");
    }

    private void drawMainMenu(Graphics g)
    {
        // The origin is reset before drawing so the background at MapView.scrollX/scrollY lands at
        // the screen corner.
        MapView.setOffset(0, 0);
        clearScreen();
        RenderUtil.addImage(164, MapView.scrollX, MapView.scrollY, 20, (byte) 0, 0);
        // Image 232 is drawn twice at x 116 and 160 with flags 0 and 1, making two mirrored halves
        // of one button.
        RenderUtil.addImage(232, 116, 221, 36, (byte) 0, 1);
        RenderUtil.addImage(232, 160, 221, 36, (byte) 1, 1);
        // The table maps 0 to 6 onto themselves, so dialogStep must stay within 0..6 here or the
        // array lookup throws. Each step selects a 14 px wide slice.
        RenderUtil.addImageClipped(225, 124, 215, 0, (new byte[] {
            0, 1, 2, 3, 4, 5, 6
        })[dialogStep] * 14, 72, 14, 36, (byte) 0, 10);
        drawSpinner();
    }

    private void drawSpinner()
    {
        // frameCounter % 8 holds frame 0 for five ticks and then shows 1, 2 and 3. For example,
        // frameCounter 13 gives 13 % 8 = 5, which is frame 1 at source x 19.
        RenderUtil.addImageClipped(227, 264, 239, 0, (new byte[] {
            0, 0, 0, 0, 0, 1, 2, 3
        })[frameCounter % 8] * 19, 55, 19, 36, (byte) 0, 10);
    }

    private void loadImages()
    {
        // Loads the four carousel icons plus image 163, which drawPromo draws under the text.
        for (int i = 0; i < iconIds.length; i++)
        {
            RenderUtil.getImage(iconIds[i]);
        }
        RenderUtil.getImage(163);
    }

    private void closeMoreGames()
    {
        // Releases what loadImages loaded for the promo carousel.
        for (int i = 0; i < iconIds.length; i++)
        {
            RenderUtil.releaseImage(iconIds[i]);
        }
        RenderUtil.releaseImage(163);
    }

    /**
     * Shows a rotating carousel of entries selected by dialogStep: an icon, a title, its text
     * split into 8-character chunks on 20 px rows, and a timer bar. The entry advances by itself
     * every 51 frames.
     */
    public void drawPromo(Graphics g, int sx, int sy)
    {
        String str[];
        fillBackground(g, 0);
        RenderUtil.addImage(iconIds[dialogStep], sx + 72, sy + 10, 20, (byte) 0, 1);
        RenderUtil.addText((byte) 4, menuTitles[dialogStep], sx + 160, sy + 70, 0x10 | 1, 0xffffff, 1);
        str = splitIntoChunks(moreGameIntros[dialogStep], 8);
        for (int i = 0; i < str.length; i++)
        {
            RenderUtil.addText((byte) 4, str[i], sx + 160, sy + 90 + i * 20, 0x10 | 1, 0xffffff, 1);
        }
        RenderUtil.addImage(163, sx + 80, sy + 135, 20, (byte) 0, 1);
        RenderUtil.addImage(162, sx + 107, sy + 174 + 15, 20, (byte) 0, 1);
        RenderUtil.addFillRect((byte) 1, sx + 110, sy + 177 + 15, scrollTimer * 2, 3, true, 20, 0xff0000, 1);
        RenderUtil.addText((byte) 4, ">>", sx + 320 - 20, sy + 185, 17, 0xffffff, 1);
        RenderUtil.addText((byte) 4, "<<", sx + 20, sy + 185, 17, 0xffffff, 1);
        // scrollTimer runs from 0 to 50 while drawn. When the increment makes it 51, it resets and
        // the next entry is chosen. From the last index, 3, it wraps back to 0.
        if (++scrollTimer > 50)
        {
            scrollTimer = 0;
            dialogStep = dialogStep != menuTitles.length - 1 ? dialogStep + 1 : 0;
        }
        drawLabels("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
    }

    /**
     * The 140x24 box starts at x 90, so its centre is 90 + 70 = 160, the middle of the screen. The
     * text is anchored at the box centre.
     */
    private void drawExitScreen(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 90;
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 140, 24, 0xffc56b, 1, false);
        RenderUtil.addText((byte) 4, "\u6b63\u5728\u9000\u51fa\u6e38\u620f", rootX + x1 + 70, rootY + y1 + 12, 33, 0, 2);
        // Entered at 0, the application quits on the 11th call.
        if (++dialogStep > 10)
        {
            GameMIDlet.shutdown();
        }
    }

    private void drawThanks()
    {
        MapView.setOffset(0, 0);
        clearScreen();
        String str[] = {
            "\u8f9b\u82e6\u4e86", "\u656c\u8bf7\u671f\u5f85\u4e0b\u4e00\u90e8", "\u611f\u8c22\u4f7f\u7528\uff01"
        };
        for (int i = 0; i < str.length; i++)
        {
            // The three lines sit at y 90, 110 and 130, centred at x 160.
            RenderUtil.addText((byte) 4, str[i], 160, 90 + i * 20, 0x20 | 1, 0xffffff, 20);
        }
        // Entered at 0, this gives 30 frames before state 18.
        if (++dialogStep >= 30)
        {
            setState((byte) 18);
        }
    }

    private void drawReturnScreen(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 90;
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 140, 24, 0xffc56b, 1, false);
        RenderUtil.addText((byte) 4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", rootX + x1 + 70, rootY + y1 + 12, 33, 0, 2);
        // The test comes before the increment, so all images are released exactly once, on the
        // call that finds dialogStep at 1.
        if (dialogStep == 1)
        {
            RenderUtil.releaseImagesExcept(new int[0]);
        }
        if (++dialogStep > 10)
        {
            // After more than 10 calls it returns to state 2 and drops GameData.texts in the same
            // frame.
            setState((byte) 2);
            GameData.tasks = null;
        }
    }

    /**
     * This overload paints the Graphics black. The no-argument clearScreen instead calls
     * GameEngine.fillScreen(0, 0).
     */
    private void clearScreen(Graphics g)
    {
        fillBackground(g, 0);
    }

    private void startPlay(Graphics g)
    {
        // The state changes first; then lockCount is set to 3 and the engine's tick counter and
        // running flag are reset for the new session.
        setState((byte) 7);
        lockCount = 3;
        game.boxFrame = 0;
        game.showMapName = true;
    }

    private void drawGameOver(int rootX, int rootY)
    {
        clearScreen();
        int y1 = 108;
        int x1 = 120;
        // An 80 px box at x 120 is centred on 160, matching the text x.
        drawFrameBox((short) 211, spriteRects, rootX + x1, rootY + y1, 80, 24, 0xffc56b, 1, false);
        RenderUtil.addText((byte) 4, "\u6e38\u620f\u5931\u8d25", rootX + 160, rootY + y1 + 12, 33, 0, 2);
        // The prompt is white when frameCounter % 3 is 0 and uses the other colour on the
        // remaining two of every three frames.
        RenderUtil.addText((byte) 4, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", rootX + 160, rootY + 240 - 30, 33, frameCounter % 3 != 0 ? 12301493 : 0xffffff, 2);
    }

    private void drawStartScreen(Graphics g)
    {
        // Each frame asks the engine whether its phase is complete. When it is, state 13 is
        // entered and the camera is centred on the current actor. The actor's position is offset
        // by +8 in x and -8 in y, then clamped to the map.
        if (game.runPhase())
        {
            setState((byte) 13);
            MapView view = GameEngine.mapView;
            Sprite sprites[] = GameEngine.mapObjects;
            MapView.scrollX = view.clampX(sprites[GameEngine.heroShow].posX + 8);
            view = GameEngine.mapView;
            sprites = GameEngine.mapObjects;
            MapView.scrollY = view.clampY(sprites[GameEngine.heroShow].posY - 8);
        } else
        {
            MapView.setOffset(0, 0);
            // On load tick 1 a random help text is picked and stored, but nothing is drawn from it
            // on that frame. Later ticks draw the stored text as 8-character lines from y 30.
            if (game.loadStep == 1)
            {
                String s = tips[GameEngine.randomBelow(tips.length - 1)];
                statusText = s;
            } else
            {
                String str[] = splitIntoChunks(statusText, 8);
                for (int i = 0; i < str.length; i++)
                {
                    RenderUtil.addText((byte) 4, str[i], 160, 30 + i * 20, 0x20 | 1, 0xfff8a9, 3);
                }

            }
            RenderUtil.addImage(66, 72, 180, 36, (byte) 0, 3);
            drawControls();
        }
    }

    private void drawControls()
    {
        RenderUtil.addImage(154, 91, 210, 20, (byte) 0, 3);
        // frameCounter % 6 walks the frames 0,1,2,1,0,3, so the two mirrored arrows at x 77 and
        // 229 (flags 0 and 1) animate in step.
        byte flipOrder[] = {
            0, 1, 2, 1, 0, 3
        };
        RenderUtil.addImageClipped(156, 77, 201, flipOrder[frameCounter % 6] * 14, 0, 14, 21, 20, (byte) 0, 3);
        RenderUtil.addImageClipped(156, 229, 201, flipOrder[frameCounter % 6] * 14, 0, 14, 21, 20, (byte) 1, 3);
        // progress marker moves with the load tick (0..40)
        RenderUtil.addImageClipped(155, 92 + game.loadStep * 120 / 40, 207, frameCounter % 3 * 17, 0, 17, 9, 20, (byte) 0, 3);
    }

    public static void drawWrappedText(String text, int x, int y, int color, int depth, int lineChars, int anchor)
    {
        int pos = 0;
        int line = 0;
        int textLen = text.length();
        int endIdx;
        do
        {
            endIdx = Math.min(pos + lineChars, textLen);
            String str2 = text.substring(pos, endIdx);
            RenderUtil.addText((byte) 4, str2, x, y + line * 22, anchor, color, depth);
            pos = endIdx;
            line++;
        } while (endIdx < textLen);
    }

    /**
     * Sizes a box from fontHeight and centres it within 320x240 around the root point. It draws a
     * highlight bar behind the row at dialogLines and colours that row white. For example,
     * fontHeight 12 with 3 captions gives a box of 88x40 at root + (116, 100).
     */
    public void drawOptionBox(int rootX, int rootY, int anchor)
    {
        int boxW = 7 * fontHeight + 4;
        int boxH = captions.length * fontHeight + 4;
        int x1 = rootX + (320 - boxW) / 2;
        int y1 = rootY + (240 - boxH) / 2;
        drawFrameBox((short) 211, spriteRects, x1, y1, boxW, boxH, 0xffc56b, anchor, false);
        RenderUtil.addFillRect((byte) 1, x1 + 2, y1 + 2 + dialogLines * fontHeight, boxW - 4, fontHeight, true, 20, 0xa4483b, anchor);
        for (int i = 0; i < captions.length; i++)
        {
            RenderUtil.addText((byte) 4, captions[i], x1 + boxW / 2, y1 + 2 + fontHeight / 2 + i * fontHeight, 33, i != dialogLines ? 9784111 : 0xffffff, anchor);
        }
        // A caption equal to the literal text "null" means no caption, so caption itself must not
        // be null. Otherwise a bar is drawn at the bottom and the caption is wrapped at
        // charsPerLine characters, starting 54 px above the bottom edge.
        if (!caption.equals("null"))
        {
            drawBackground(rootX, rootY + 240, anchor);
            drawWrappedText(caption, rootX + 10, (rootY + 240) - 54 + fontHeight / 2, 0xffffff, anchor, charsPerLine, 36);
        }
    }

    /**
     * While dialogStep is 0 to 8, black squares of side 4*dialogStep grow from the centres of 30
     * px cells. The grid has 9 rows (240/30 + 1) and 11 columns (320/30 + 1). For example, step 5
     * gives 20 px squares spanning 5 to 25 within each cell, and at step 8 the 32 px squares cover
     * their cells. After that the screen is filled black and the next state is chosen from the
     * engine flags.
     */
    private void drawTransition(Graphics g)
    {
        if (dialogStep <= 8)
        {
            int tile = PAD * 2;
            for (int col = 0; col < 240 / tile + 1; col++)
            {
                for (int row = 0; row < 320 / tile + 1; row++)
                {
                    RenderUtil.addFillRect((byte) 1, MapView.scrollX + row * tile + tile / 2 - dialogStep * 2, MapView.scrollY + col * tile + tile / 2 - dialogStep * 2, 4 * dialogStep, 4 * dialogStep, true, 20, 0, 9999);
                }

            }

        } else
        {
            RenderUtil.addFillRect((byte) 1, MapView.scrollX, MapView.scrollY, 320, 240, true, 20, 0, 9999);
            if (GameEngine.gameEndSign)
            {
                setState((byte) 16);
            } else
            if (GameEngine.inBattle)
            {
                if (BattleScreen.allowRetry)
                {
                    GameEngine.updateHeroes(GameEngine.partyIds);
                    setState((byte) 23);
                } else
                if (game.battleUI.isTeamWiped())
                {
                    GameEngine.inBattle = false;
                    setState((byte) 8);
                } else
                {
                    setState((byte) 23);
                }
            } else
            {
                setState((byte) 1);
            }
        }
        dialogStep++;
    }

    /**
     * Staged battle setup where each step runs on its own frame, with the checks made before the
     * increment. Resources are released and garbage is collected at step 3, one frame before
     * loadFighters runs at step 4. From step 6 a waiting message is drawn. At step 7 the level is
     * prepared, the GameData tables are dropped and state 22 is entered.
     */
    private void drawBattleStart()
    {
        if (dialogStep == 1)
        {
            GameEngine.startFlash(2, 0);
        }
        if (dialogStep == 3)
        {
            RenderUtil.releaseGroupsExcept(new int[0]);
            RenderUtil.releaseImagesExcept(new int[0]);
            game.battleUI.release();
            GameEngine.mapView.clearMapData();
            System.gc();
        }
        if (dialogStep == 4)
        {
            game.loadFighters();
            System.gc();
        }
        if (dialogStep == 5)
        {
        }
        if (dialogStep >= 6)
        {
            MapView.setOffset(0, 0);
            GameEngine.fillScreen(0, 9000);
            RenderUtil.addText((byte) 4, "\u8bf7\u7a0d\u5019", MapView.scrollX + 160, MapView.scrollY + 240 - 50, 33, 0xffffff, 9000);
            RenderUtil.addText((byte) 4, "0\u53f7\u952e\u81ea\u52a8\u6218\u6597", MapView.scrollX + 160, MapView.scrollY + 240 - 30, 33, 0xffffff, 9000);
            if (dialogStep == 7)
            {
                game.startBattle();
                GameData.fighterSkills = null;
                GameData.fighterInfo = null;
                setState((byte) 22);
            }
        }
        dialogStep++;
    }

    private void advanceAfterFade()
    {
        // runFadeTransition draws one fade frame per call and returns true only once it has
        // finished and reset itself.
        if (runFadeTransition())
        {
            setState((byte) 19);
            game.battleUI.setState((byte) 0);
        }
    }

    /**
     * Staged return to the map. At step 1 caches are freed. At step 2 heroes tick and the camera
     * resets. At step 5 the pending battle is cleared and the camera is centred on the current
     * actor. At step 10 the viewport and map menu are set up.
     */
    private void drawLoadingProgress()
    {
        if (dialogStep == 1)
        {
            RenderUtil.releaseGroupsExcept(new int[0]);
            RenderUtil.releaseImagesExcept(new int[0]);
            System.gc();
        }
        if (dialogStep == 2)
        {
            game.recalcHeroes();
            game.battleUI.release();
        }
        if (dialogStep == 5)
        {
            GameEngine.inBattle = false;
            MapView view = GameEngine.mapView;
            Sprite sprites[] = GameEngine.mapObjects;
            MapView.scrollX = view.clampX(sprites[GameEngine.heroShow].posX + 8);
            view = GameEngine.mapView;
            sprites = GameEngine.mapObjects;
            MapView.scrollY = view.clampY(sprites[GameEngine.heroShow].posY - 8);
        }
        if (dialogStep == 10)
        {
            GameEngine.mapView.setup();
            MusicPlayer.play(MapView.musicId, -1);
            // revive every hero that has run out
            for (int i = 0; i < GameEngine.heros.length; i++)
            {
                if (GameEngine.heros[i].hp <= 0)
                {
                    GameEngine.heros[i].hp = 1;
                }
            }

        }
        // The bar at the bottom grows 16 px per step, reaching the full 320 px at step 20. Step 21
        // switches to state 13.
        if (dialogStep <= 20)
        {
            RenderUtil.addText((byte) 4, "\u52a0\u8f7d\u4e2d", MapView.scrollX + 160, MapView.scrollY + 120, 33, 0xffffff, 10);
            RenderUtil.addFillRect((byte) 1, MapView.scrollX, MapView.scrollY + 240 - 30, 16 * dialogStep, 2, true, 36, 903181, 10);
        } else
        {
            setState((byte) 13);
        }
        dialogStep++;
    }

    /**
     * Sweeps 320/15 + 1 = 22 vertical strips of image 242 across the screen. It keeps drawing
     * while fadeIndex is at most 22 + 15/3 = 27, which makes 28 frames, then resets fadeIndex,
     * clears GameEngine.fadeActive and returns true.
     */
    static boolean runFadeTransition()
    {
        byte total = (byte) (320 / PAD + 1);
        int t = 3;
        if (fadeIndex <= total + PAD / t)
        {
            for (int i = 0; i < total; i++)
            {
                // Once the sweep reaches strip i, that strip slides right 3 px per frame while its
                // width shrinks from 12 by 3 px per frame, vanishing after four frames. For
                // example, fadeIndex 10 on strip 8 gives width 6 at x = 8*15 + 6 = 126. Strips not
                // yet reached are drawn whole.
                if (fadeIndex >= i)
                {
                    RenderUtil.addImageClipped(242, MapView.scrollX + t * (fadeIndex - i) + i * PAD, MapView.scrollY, 0, 0, Math.max(0, 12 - (fadeIndex - i) * t), 240, 20, (byte) 0, 9999);
                } else
                {
                    RenderUtil.addImage(242, MapView.scrollX + i * PAD, MapView.scrollY, 20, (byte) 0, 9999);
                }
            }

            fadeIndex++;
            return false;
        }
        fadeIndex = 0;
        return true;
    }

    private void fadeOutToMenu(Graphics g)
    {
        // When the fade ends, game.loadStep is reset so the start screen's random tip and progress
        // marker begin again from 0.
        if (runFadeTransition())
        {
            setState((byte) 15);
            game.loadStep = 0;
        }
    }

    public void drawPagedText(int x, int y, String causeText[], int linesPerPage, int color, int anchor)
    {
        // This is the ceiling of length / linesPerPage; for example, 15 lines at 7 per page gives
        // 14/7 + 1 = 3 pages. An empty array still yields 1 page, because -1/7 is 0 in Java.
        // linesPerPage must be non-zero.
        pageCount = (causeText.length - 1) / linesPerPage + 1;
        if (dialogStep >= pageCount || dialogStep < 0)
        {
            // Steps one page past either end wrap around: -1 becomes (-1 + 3) % 3 = 2, the last
            // page, and 3 becomes 0.
            dialogStep = (dialogStep + pageCount) % pageCount;
        }
        int index = dialogStep * linesPerPage;
        for (int i = 0; i < linesPerPage && index + i < causeText.length; i++)
        {
            RenderUtil.addText((byte) 4, causeText[index + i], x, y + i * 19, 36, color, anchor);
        }
        // The arrows are shown only when a page exists in that direction, and blink red on two of
        // every three frames.
        if (dialogStep != 0)
        {
            RenderUtil.addText((byte) 4, "<<", MapView.scrollX + 160 - 4, MapView.scrollY + 240 - 4, 40, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, anchor);
        }
        if (dialogStep != pageCount - 1)
        {
            RenderUtil.addText((byte) 4, ">>", MapView.scrollX + 160 + 4, MapView.scrollY + 240 - 4, 36, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, anchor);
        }
    }

    private void drawAboutScreen(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        RenderUtil.addText((byte) 4, "\u5173\u4e8e", MapView.scrollX + 160, rootY + 10 + 16, 33, 0, 1);
        // The credits are paged 7 lines at a time, with dialogStep as the page index.
        drawPagedText(rootX + 18, rootY + 60, creditLines, 7, 0, 9000);
        drawSoftKeys(-1, 1, false);
    }

    private void drawHelpScreen(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        itemSpacing = 7;
        // Repeats drawPagedText's page count and wrap inline so each line can take its own colour.
        pageCount = (storyLines.length - 1) / itemSpacing + 1;
        if (dialogStep >= pageCount || dialogStep < 0)
        {
            dialogStep = (dialogStep + pageCount) % pageCount;
        }
        int index = dialogStep * itemSpacing;
        RenderUtil.addText((byte) 4, "\u5e2e\u52a9", MapView.scrollX + 160, rootY + 10 + 16, 33, 0, 1);
        for (int i = 0; i < itemSpacing && index + i < storyLines.length; i++)
        {
            int colours[] = {
                0, 0xffffff, 0x3dfafc
            };
            // dialogFlags holds one entry per help line. A value of 0, 1 or 2 picks 0, 0xffffff or
            // 0x3dfafc, so dialogFlags must be at least as long as storyLines.
            RenderUtil.addText((byte) 4, storyLines[index + i], rootX + 18, rootY + 50 + 10 + i * 19, 36, colours[dialogFlags[i + dialogStep * itemSpacing]], 1);
        }

        if (dialogStep != 0)
        {
            RenderUtil.addText((byte) 4, "<<", MapView.scrollX + 160 - 4, MapView.scrollY + 240 - 2, 40, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, 9100);
        }
        if (dialogStep != pageCount - 1)
        {
            RenderUtil.addText((byte) 4, ">>", MapView.scrollX + 160 + 4, MapView.scrollY + 240 - 2, 36, frameCounter % 3 != 0 ? 0xff0000 : 0xffffff, 9100);
        }
        drawSoftKeys(-1, 1, false);
    }

    private void drawSoundSettings(int rootX, int rootY)
    {
        clearScreen();
        drawPairButtons(rootX, rootY + 2, 1);
        RenderUtil.addText((byte) 4, "\u58f0\u97f3\u8bbe\u7f6e", MapView.scrollX + 160, rootY + 10 + 16, 33, 0, 1);
        RenderUtil.addText((byte) 4, "\u97f3\u91cf", MapView.scrollX + 160 - 50, rootY + 4 + 90, 33, 0, 1);
        // Shows the volume as a number followed by "%", between the two arrows drawn below.
        RenderUtil.addText((byte) 4, (new StringBuffer()).append(MusicPlayer.volume).append("%").toString(), MapView.scrollX + 160 + 35, rootY + 4 + 90, 33, 0, 1);
        drawArrowButton(MapView.scrollX + 160 + 25 - 35, rootY + 4 + 84, 3, 1);
        drawArrowButton(MapView.scrollX + 160 + 25 + 35, rootY + 4 + 84, 1, 1);
        drawSoftKeys(-1, 1, false);
    }

    public void fillBackground(Graphics g, int colour)
    {
        g.setColor(colour);
        // Always covers the full 320x240 at the Graphics origin, regardless of the camera.
        g.fillRect(0, 0, 320, 240);
    }

    public void clearScreen()
    {
        GameEngine.fillScreen(0, 0);
    }

    public void drawBorderedBox(int x, int y, int w, int h, int colorSet, int depth)
    {
        // colorSet 0 or 1 picks a palette ordered from the outer to the inner rectangle.
        int buttonColors[][] = {
            {
                6890006, 10896135, 14858624
            }, {
                9784111, 11692607, 8335140
            }
        };
        // Three rectangles, each inset 1 px from the previous one, form a 3 px bevel.
        drawRepeatedSprite(1, x, y, w, h, 0, buttonColors[colorSet][0], depth);
        drawRepeatedSprite(1, x + 1, y + 1, w - 2, h - 2, 0, buttonColors[colorSet][1], depth);
        drawRepeatedSprite(1, x + 2, y + 2, w - 4, h - 4, 0, buttonColors[colorSet][2], depth);
    }

    public void drawSoftKeys(int i, int j, boolean centered)
    {
        // Two 39x16 label cells in image 209. i and j pick the cell shown on the left and right;
        // -1 hides that side.
        byte labelRects[][] = {
            {
                0, 0, 39, 16
            }, {
                39, 0, 39, 16
            }
        };
        // Row 0 places the labels near the bottom corners at y 238; row 1, chosen by centered,
        // places them at x 75 and 206 at y 220. Both are offset by the camera.
        int positions[][] = {
            {
                3, 238, 278, 238
            }, {
                75, 220, 206, 220
            }
        };
        if (i != -1)
        {
            RenderUtil.addImageBytes(209, MapView.scrollX + positions[centered ? 1 : 0][0], MapView.scrollY + positions[centered ? 1 : 0][1], labelRects[i], 36, (byte) 0, 9999);
        }
        if (j != -1)
        {
            RenderUtil.addImageBytes(209, MapView.scrollX + positions[centered ? 1 : 0][2], MapView.scrollY + positions[centered ? 1 : 0][3], labelRects[j], 36, (byte) 0, 9999);
        }
    }

    public void drawIconButton(int rootX, int rootY, int frame, int depth)
    {
        RenderUtil.addImage(232, rootX, rootY, 20, (byte) 0, depth);
        RenderUtil.addImage(232, rootX + 44, rootY, 20, (byte) 1, depth);
        // The two halves meet at x 44, so the 27 px slice starting at 44 - 13 spans 31 to 58,
        // centred on the seam. frame selects a 14 px tall row.
        RenderUtil.addImageClipped(233, rootX + 44 - 13, rootY + 6, 0, frame * 14, 27, 14, 20, (byte) 0, depth);
    }

    // frameData: [0] corner, [1] horizontal edge, [6] vertical edge
    public void drawFrameBox(short imgID, byte frameData[][], int rootX, int rootY, int w, int h, int bgColor, int depth, boolean list)
    {
        // The background is inset 3 px so it stays inside the border tiles.
        RenderUtil.addFillRect((byte) 1, rootX + 3, rootY + 3, w - 6, h - 6, true, 20, bgColor, depth);

        // Each edge gets w/tileW - 2 tiles, leaving room for the two corners, plus one more if the
        // size is not an exact multiple so no gap remains. For example, w 140 gives 8 - 2 + 1 = 7
        // tiles. h 24 gives 1 - 2 + 1 = 0, so no side tiles are drawn.
        byte rowCount = (byte) (w / frameData[0][2] - 2);
        byte colCount = (byte) (h / frameData[0][3] - 2);

        if (w % frameData[0][2] != 0)
        {
            rowCount++;
        }
        if (h % frameData[0][3] != 0)
        {
            colCount++;
        }

        for (int i = 0; i < rowCount; i++)
        {
            RenderUtil.addImageBytes(imgID, rootX + frameData[0][2] + i * frameData[0][2], rootY, frameData[1], 20, (byte) 0, depth);
            RenderUtil.addImageBytes(imgID, rootX + frameData[0][2] + i * frameData[0][2], (rootY + h) - frameData[0][3], frameData[1], 20, (byte) 2, depth);
        }

        for (int i = 0; i < colCount; i++)
        {
            RenderUtil.addImageBytes(imgID, rootX, rootY + frameData[0][3] + i * frameData[0][3], frameData[6], 20, (byte) 0, depth);
            RenderUtil.addImageBytes(imgID, (rootX + w) - frameData[0][2], rootY + frameData[0][3] + i * frameData[0][3], frameData[6], 20, (byte) 1, depth);
        }

        // The corners are drawn last with transforms 0 to 3, so they cover any edge tile that
        // overran into a corner.
        RenderUtil.addImageBytes(imgID, rootX, rootY, frameData[0], 20, (byte) 0, depth);
        RenderUtil.addImageBytes(imgID, (rootX + w) - frameData[0][2], rootY, frameData[0], 20, (byte) 1, depth);
        RenderUtil.addImageBytes(imgID, rootX, (rootY + h) - frameData[0][3], frameData[0], 20, (byte) 2, depth);
        RenderUtil.addImageBytes(imgID, (rootX + w) - frameData[0][2], (rootY + h) - frameData[0][3], frameData[0], 20, (byte) 3, depth);
    }

    /**
     * Draws a single line of 16 px tiles from image 211 with two end caps. A vertical line uses
     * cell 3 for the body and cell 2 for the caps. A horizontal line uses cell 5 for the body and
     * cell 4 for the caps, with the far cap drawn with transform 1 or 2.
     */
    public void drawFrameLine(int rootX, int rootY, int length, boolean vertical, int depth)
    {
        byte colCount = (byte) (length / spriteRects[0][2] - 2);
        if (vertical)
        {
            if (colCount % spriteRects[0][3] != 0)
            {
                colCount++;
            }
            for (int i = 0; i < colCount; i++)
            {
                RenderUtil.addImageBytes(211, rootX, rootY + spriteRects[0][3] + i * spriteRects[0][3], spriteRects[3], 20, (byte) 0, depth);
            }

            RenderUtil.addImageBytes(211, rootX, rootY, spriteRects[2], 20, (byte) 0, depth);
            RenderUtil.addImageBytes(211, rootX, (rootY + length) - spriteRects[0][3], spriteRects[2], 20, (byte) 2, depth);
        } else
        {
            byte rowCount = colCount;
            if (colCount % spriteRects[0][2] != 0)
            {
                rowCount++;
            }
            for (int i = 0; i < rowCount; i++)
            {
                RenderUtil.addImageBytes(211, rootX + spriteRects[0][2] + i * spriteRects[0][2], rootY, spriteRects[5], 20, (byte) 0, depth);
            }

            RenderUtil.addImageBytes(211, rootX, rootY, spriteRects[4], 20, (byte) 0, depth);
            RenderUtil.addImageBytes(211, (rootX + length) - spriteRects[0][2], rootY, spriteRects[4], 20, (byte) 1, depth);
        }
    }


/*
 * Draws the menu screens of a Canvas-based game: a paged text grid, a party overview of character
 * cards, a per-hero detail screen with a scrollable skill list, and a tabbed list screen. Each
 * screen method clears the screen and then stacks small helpers that place framed boxes, bars,
 * gauges and numbers through Renderer, passing a final layer argument all the way down. Static
 * fields (dialogStep, pageIndex, taskIndex, frameCounter, cellTexts/cellColors) pick the page, scroll offset,
 * text and animation phase. Instance fields (cellCount, rowIndex, selectedIndex, columnCount,
 * bookMode) drive the list and tab views. Text is prepared first (splitIntoChunks, parseCellData)
 * into fields that the drawing code reads afterwards.
 */

    String[] splitChunks;
    static String[] cellTexts;
    static char[] cellColors;
    byte flags;

    /**
     * Only directions 3 and 1 draw anything, and 1 uses transform value 1 instead of 0. For two of
     * every four frames the arrow is nudged one pixel outward: direction 3 moves by -1 and
     * direction 1 by +1. For example, frameCounter 5 gives 5 % 4 = 1, so it is nudged, while
     * frameCounter 6 gives 2, so it sits still.
     */
    public void drawArrowButton(int i, int j, int k, int l) {
        if (k == 3 || k == 1) {
            RenderUtil.addImageClipped(208, i + (frameCounter % 4 < 2 ? k != 3 ? 1 : -1 : 0), j + 13, 0, 0, 16, 13, 36, (byte) (k == 3 ? 0 : 1), l);
        }
    }

    /**
     * Draws i filled rounded rectangles, each j1 pixels lower than the previous one. Every caller
     * here passes i = 1 and j1 = 0, which draws a single box of size l by i1 in color k1.
     */
    public void drawRepeatedSprite(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        for (int i2 = 0; i2 < i; i2++) {
            RenderUtil.addArcShape((byte) 0, j, k + j1 * i2, l, i1, 2, 2, true, 20, k1, l1);
        }

    }

    /**
     * Fills labels with 8-character lines describing an equip (byte2 0) or an item (byte2 1).
     * An equip needs byte1 other than -1, and any other kind needs byte0 non-zero. If these fail,
     * or byte2 is not 0 or 1, labels keeps its previous lines.
     */
    public void loadItemLines(int i, int j, byte byte0, byte byte1, byte byte2, int k) {
        if (byte2 == 0 || byte0 != 0) {
            if (byte2 != 0 || byte1 != -1) {
                switch (byte2) {
                case 0:
                    Object obj = null;
                    // Equips of type 6 show only their description. Other equips show their stats
                    // and item description joined with a comma.
                    if (GameEngine.equipSet[byte1].kind == 6) {
                        labels = splitIntoChunks(GameEngine.equipSet[byte1].name, 8);
                    } else {
                        labels = splitIntoChunks(joinWithSeparator(GameEngine.equipStats(byte1), GameEngine.describeStats(GameEngine.equipSet[byte1].talents), ','), 8);
                    }
                    return;

                case 1:
                    labels = splitIntoChunks(GameEngine.describeItem(GameEngine.itemSet[byte1]), 8);
                    return;
                }
            }
        }
    }

    /**
     * Uses ceiling division to get the chunk count, so the last chunk holds the remainder. For
     * example, 17 characters at width 8 give 2 + 1 = 3 chunks covering 0–8, 8–16 and 16–17. An
     * empty string gives an empty array.
     */
    public static String[] splitIntoChunks(String s, int i) {
        byte byte0 = (byte)(s.length() / i + (s.length() % i == 0 ? 0 : 1));
        String as[] = new String[byte0];
        for (int j = 0; j < byte0; j++) {
            as[j] = s.substring(j * i, Math.min(j * i + i, s.length()));
        }

        return as;
    }

    /**
     * Joins s and s1 with a comma and chunks the result as splitIntoChunks does. When s2 is
     * non-null it is appended whole as one extra last entry. For example, "ab" and "cd" at width 2
     * give "ab", ",c", "d" and then s2.
     */
    public static String[] splitWithSuffix(String s, String s1, String s2, int i) {
        String s3 = joinWithSeparator(s, s1, ',');
        byte byte0 = (byte)(s3.length() / i + (s3.length() % i == 0 ? 0 : 1));
        String as[] = new String[(s2 == null ? 0 : 1) + byte0];
        for (int j = 0; j < byte0; j++) {
            as[j] = s3.substring(j * i, Math.min(j * i + i, s3.length()));
        }

        if (s2 != null) {
            as[byte0] = s2;
        }
        return as;
    }

    /**
     * A null side counts as missing, so the separator only appears when both strings are present.
     * If both are null, the result is null.
     */
    public static String joinWithSeparator(String s, String s1, char c) {
        if (s != null) {
            return s1 != null ? new StringBuffer().append(s).append(c).append(s1).toString() : s;
        }
        if (s1 != null) {
            return s1;
        }
        return null;
    }

    /**
     * Draws a track of height j1 with a thumb for position k out of l positions. l1 is the step
     * per position in tenths of a pixel. The l == 1 check keeps the (l - 1) divisor from being
     * zero.
     */
    public void drawScrollBar(int i, int j, int k, int l, int i1, int j1, int k1) {
        int l1 = 0;
        if (l != 1) {
            l1 = j1 * 10 / (l - 1);
        }
        int i2 = 0;
        int j2;
        // The last position pins the thumb to the bottom (j1 - 14), or to the top when there is
        // only one position. Other positions are capped at j1 - 15. For example, j1 = 91 and l = 3
        // give l1 = 455 and a step of 45, so the offsets are 0, 45 and 77.
        if (k == l - 1) {
            j2 = j1 - 14;
            if (l == 1) {
                j2 = 0;
            }
        } else {
            j2 = Math.min(j1 - 15, (l1 / 10) * k);
        }
        RenderUtil.addArcShape((byte) 0, i, j, i1, j1, 2, 2, true, 20, 11224357, k1);
        RenderUtil.addImage(230, i - 3, j + j2, 20, (byte) 0, k1);
    }

    /**
     * Shows the text of GameData.tasks[taskIndex] as a grid of single colored characters, paged by pageIndex.
     */
    void drawItemPage(int i, int j) {
        clearScreen();
        drawPairButtons(i, j + 2, 1);
        drawIconButton(i + 2, j + 4, 7, 1);
        drawFramePanel(i, j + 32, 176, 148, 1);
        // The text is cut into 7-character pieces and then joined back, so the buffer ends up with
        // the full original string before SpriteTable.parse runs.
        String[] chunks = splitIntoChunks(GameData.tasks[taskIndex][1], 7);
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < chunks.length; k++) {
            buffer.append(chunks[k]);
        }

        parseCellData(ScriptInterpreter.evaluateTemplate(buffer.toString()));
        int l = 7;
        int j1 = 8;
        // One page holds 7 × 8 = 56 cells, and the division adds one page, so 60 cells give 60 /
        // 56 + 1 = 2 pages.
        pageCount = cellTexts.length / (l * j1) + 1;
        // first cell of the current page (7 rows of 8 cells)
        int i2 = pageIndex * l * j1;
        // Stops at the page end or at the last cell. Column (l2 % 8) sets x in steps of
        // fontHeight, and each row is 24 pixels lower. For example, page 1 starts at cell 56, and
        // cell 60 sits in column 4 of row 0.
        for (int l2 = i2; l2 < (pageIndex + 1) * l * j1 && l2 < cellTexts.length; l2++) {
            RenderUtil.addText((byte) 4, cellTexts[l2], i + 10 + (l2 % j1) * fontHeight, j + 37 + 10 - fontHeight / 2 + ((l2 - i2) / j1) * 24, 20, colorForCode(cellColors[l2]), 1);
        }

        // The pager is given a 1-based page number, because pageIndex counts from 0.
        drawPager(i, j + 208 - 20, pageIndex + 1, pageCount, 1);
        drawSoftKeys(-1, 1, false);
    }

    // Splits the text into single characters; "#X" switches the color code for the characters that follow.
    public static void parseCellData(String s) {
        // The first pass sizes the output arrays. Each '#' and the code after it produce no cell,
        // so the count drops by 2 per marker. For example, "ab#Bc" has length 5 and yields 3
        // cells: a and b with code 'A', and c with code 'B'.
        int i = s.length();
        int count = i;
        for (int j = 0; j < i; j++) {
            if (s.charAt(j) == '#') {
                count -= 2;
            }
        }

        cellTexts = new String[count];
        cellColors = new char[count];
        int k = 0;
        // Characters before any marker use code 'A'.
        char c = 'A';
        for (int l = 0; l < i; l++) {
            char c1 = s.charAt(l);
            if (c1 == '#') {
                c = s.charAt(++l);
            } else {
                // Appending the empty string turns the single char into a String.
                cellTexts[k] = new StringBuffer().append(c1).append("").toString();
                cellColors[k] = c;
                k++;
            }
        }

    }

    /**
     * Any code other than 'B' falls back to the same color as 'A' (0xFFFFFF). 'B' maps to
     * 0xC8FFFF.
     */
    public static int colorForCode(char c) {
        switch (c) {
        case 65: // 'A'
            return 16777215;

        case 66: // 'B'
            return 13172735;
        }
        return 16777215;
    }

    public void drawTitleBar(int i, int j, int k, int l) {
        RenderUtil.addImageClipped(217, i - 36, j + 2, 0, 24, 43, 14, 20, (byte) 0, l);
        // Shifts the number right by 8 pixels for each digit short of three, so the digits line up
        // on the right. For example, k = 7 has one digit and moves 16 pixels right.
        RenderUtil.drawNumber(k, 229, 0, i + 9 + (3 - RenderUtil.digitCount(k)) * 8, j + 9 + 4, 8, 7, 0, 3, l);
    }

    /**
     * Draws seven labelled markers in a column 24 pixels apart and places image 226 over the row
     * chosen by menuRow. A bordered box to the right holds one character card per party member, 60
     * pixels apart.
     */
    private void drawDetailPanel(int i, int j, int k) {
        clearScreen();
        drawPairButtons(i, j + 2, k);
        byte abyte0[] = {
            0, 1, 2, 3, 4, 5, 6
        };
        for (int l = 0; l < abyte0.length; l++) {
            drawSelectionMarker(i + 1, j + 12 + 24 * l, l, k);
        }

        RenderUtil.addImage(226, i + 1, j + 12 + 24 * menuRow, 20, (byte) 0, k);
        drawBorderedBox(i + 37, j + 4, 139, 185, 0, k);
        for (int i1 = 0; i1 < GameEngine.partyIds.length; i1++) {
            drawCharacterCard(i + 41, j + 7 + i1 * 60, GameEngine.heros[GameEngine.partyIds[i1]], k);
        }

        drawSoftKeys(0, 1, false);
    }

    void drawPairButtons(int i, int j, int k) {
        // Both halves use image 224, 88 pixels apart, and the right half is drawn with transform
        // value 1.
        RenderUtil.addImage(224, i, j, 20, (byte) 0, k);
        RenderUtil.addImage(224, i + 88, j, 20, (byte) 1, k);
    }

    public void drawSelectionMarker(int i, int j, int k, int l) {
        RenderUtil.addImage(232, i, j, 20, (byte) 0, l);
        // Label k is taken from a vertical strip of 14-pixel-high labels on sheet 233.
        RenderUtil.addImageClipped(233, i + 8, j + 5, 0, k * 14, 27, 14, 20, (byte) 0, l);
    }

    /**
     * A card is laid out as a header at the top left, a portrait and stat bars to its right, and
     * an experience gauge 51 pixels below the top.
     */
    void drawCharacterCard(int i, int j, Hero hero1, int k) {
        drawCharacterPortrait(i + 56, j + 1, hero1, k);
        drawStatBars(hero1, i + 57, j + 23, k);
        drawCharacterHeader(i, j, hero1, k);
        drawCharacterBadges(i, j + 51, hero1, k);
    }

    private void drawCharacterHeader(int i, int j, Hero hero1, int k) {
        RenderUtil.addImage(215, i, j, 20, (byte) 0, k);
        drawHeadBox(i, j, hero1.job, k);
        drawLevelIcon(i + 35, j + 12, hero1.job, k);
    }

    void drawHeadBox(int i, int j, int k, int l) {
        // While GameEngine.active is set, status 1 is drawn with the art for status 3.
        if (k == 1 && GameEngine.formChanged) {
            k = 3;
        }
        int i1 = 0;
        byte abyte1[] = null;
        byte abyte2[];
        // Each status selects its own image and source offset for a 41 × 40 region. An
        // unrecognized status prints a message and draws nothing.
        switch (k) {
        case 0: // '\0'
            i1 = 141;
            abyte2 = (new byte[] {
                21, 34
            });
            break;

        case 1: // '\001'
            i1 = 142;
            abyte2 = (new byte[] {
                23, 34
            });
            break;

        case 2: // '\002'
            i1 = 144;
            abyte2 = (new byte[] {
                15, 23
            });
            break;

        case 3: // '\003'
            i1 = 143;
            abyte2 = (new byte[] {
                35, 33
            });
            break;

        default:
            System.out.println("\u51FA\u9519\uFF0CdrawHeadBoxV\uFF08\uFF09-------");
            return;
        }
        RenderUtil.addImageClipped(i1, i + 5, j + 5, abyte2[0], abyte2[1], 41, 40, 20, (byte) 0, l);
    }

    void drawLevelIcon(int i, int j, int k, int l) {
        if (k == 1 && GameEngine.formChanged) {
            k = 3;
        }
        // The status picks a 12-pixel-wide column on sheet 228, so status 3 reads from x = 36.
        RenderUtil.addImageClipped(228, i, j, k * 12, 0, 12, 31, 20, (byte) 0, l);
    }

    private void drawCharacterPortrait(int i, int j, Hero hero, int k) {
        // Draws two framed boxes 40 pixels apart, each an outer 36 × 20 shape with a 32 × 16 fill
        // inset by 2. A label goes in the left box, and portraitId is drawn as a number in the
        // right box.
        RenderUtil.addArcShape((byte) 0, i, j, 36, 20, 4, 4, true, 20, 16774566, k);
        RenderUtil.addArcShape((byte) 0, i + 2, j + 2, 32, 16, 2, 2, true, 20, 16759416, k);
        RenderUtil.addArcShape((byte) 0, i + 40, j, 36, 20, 4, 4, true, 20, 16774566, k);
        RenderUtil.addArcShape((byte) 0, i + 2 + 40, j + 2, 32, 16, 2, 2, true, 20, 16759416, k);
        RenderUtil.addImageClipped(217, i + 3, j + 3, 0, 38, 30, 14, 20, (byte) 0, k);
        RenderUtil.drawNumber(hero.level, 220, 0, i + 3 + 42 + 13, j + 3 + 1 + 13, 9, 13, 0, 1, k);
    }

    void drawStatBars(Hero hero, int i, int j, int k) {
        // Draws three rows 9 pixels apart, for HP, MP and SP in that order. The separator glyph is
        // drawn on layer k + 1 so that it lands above the row backdrop.
        for (int l = 0; l < 3; l++) {
            RenderUtil.addImageClipped(221, i, j + 9 * l, 0, 18, 74, 8, 20, (byte) 0, k);
            RenderUtil.addImageClipped(222, i + 34, (j - 2) + 9 * l, 60, 0, 6, 7, 20, (byte) 0, k + 1);
        }

        // Fill width is cur × 72 / max across a 72-pixel bar. For example, 50 of 200 gives 18
        // pixels. HP always shows at least 1 pixel, while MP and SP show none when they are 0.
        RenderUtil.addImageClipped(221, i + 1, j + 1, 0, 0, Math.max(1, (hero.hp * 72) / hero.maxHp), 6, 20, (byte) 0, k);
        RenderUtil.addImageClipped(221, i + 1, j + 1 + 9, 0, 6, hero.mp == 0 ? 0 : Math.max(1, (hero.mp * 72) / hero.maxMp), 6, 20, (byte) 0, k);
        RenderUtil.addImageClipped(221, i + 1, j + 1 + 9 * 2, 0, 12, hero.sp == 0 ? 0 : Math.max(1, (hero.sp * 72) / hero.maxSp), 6, 20, (byte) 0, k);
        // Current values sit left of the separator at i + 34 and maximum values sit right of it,
        // using different alignment arguments (1 and 3).
        RenderUtil.drawNumber(hero.hp, 222, 0, i + 30, j - 2 + 7, 6, 7, -1, 1, k);
        RenderUtil.drawNumber(hero.maxHp, 222, 0, i + 40, j - 2 + 7, 6, 7, -1, 3, k);
        RenderUtil.drawNumber(hero.mp, 222, 0, i + 30, j - 2 + 7 + 9, 6, 7, -1, 1, k);
        RenderUtil.drawNumber(hero.maxMp, 222, 0, i + 40, j - 2 + 7 + 9, 6, 7, -1, 3, k);
        RenderUtil.drawNumber(hero.sp, 222, 0, i + 30, j - 2 + 7 + 9 * 2, 6, 7, -1, 1, k);
        RenderUtil.drawNumber(hero.maxSp, 222, 0, i + 40, j - 2 + 7 + 9 * 2, 6, 7, -1, 3, k);
    }

    void drawCharacterBadges(int i, int j, Hero hero, int k) {
        drawGauge(i, j, hero.exp, hero.nextExp, k);
        RenderUtil.drawNumber(hero.exp, 222, 0, i + 57, j - 2 + 7, 6, 7, -1, 1, k);
        RenderUtil.addImageClipped(222, i + 62, j - 2, 60, 0, 6, 7, 20, (byte) 0, k + 1);
        RenderUtil.drawNumber(hero.nextExp, 222, 0, i + 67, j - 2 + 7, 6, 7, -1, 3, k);
    }

    /**
     * The gauge is two 66-pixel halves, the second drawn with transform value 1, and its fill is
     * scaled to 130 pixels of value k out of l.
     */
    public void drawGauge(int i, int j, int k, int l, int i1) {
        RenderUtil.addImageClipped(214, i, j, 0, 6, 66, 8, 20, (byte) 0, i1);
        RenderUtil.addImageClipped(214, i + 66, j, 0, 6, 66, 8, 20, (byte) 1, i1);
        // The left half fills up to 65 pixels. Any non-zero value too small to reach one pixel
        // still shows 1 pixel.
        RenderUtil.addImageClipped(214, i + 1, j + 1, 0, 0, k == 0 || k * 130 >= l ? Math.min((k * 130) / l, 65) : 1, 6, 20, (byte) 0, i1);
        // The right half only fills once k passes l / 2, and it shows the part beyond 65 pixels.
        // For example, k = 30 and l = 40 give 3900 / 40 = 97, so the left half shows 65 and the
        // right half 32.
        RenderUtil.addImageClipped(214, i + 1 + 65, j + 1, 0, 0, k <= l / 2 ? 0 : Math.min((k * 130) / l, 130) - 65, 6, 20, (byte) 1, i1);
    }

    /**
     * Shows one hero: a summary card and four stat cells on top, and below them eight boxes
     * listing skills and talents that scroll by dialogStep.
     */
    private void drawDetailScreen(int i, int j, Hero hero) {
        clearScreen();
        drawPairButtons(i, j + 2, 1);
        drawIconButton(i + 6, j + 2, 0, 1);
        drawBorderedBox(i + 6, j + 25, 164, 70, 0, 1);
        drawSummaryCard(i + 10, j + 28, hero, 1);
        drawStarRow(i + 62, j + 31, 1);
        drawStatValues(i + 62, j + 31, hero, 1);
        // The darker box is drawn first, and the lighter one on top is shifted up one pixel, which
        // leaves a one-pixel dark line along the bottom.
        drawRepeatedSprite(1, i, j + 96, 176, 93, 0, 6890006, 1);
        drawRepeatedSprite(1, i, j + 96 - 1, 176, 93, 0, 16774566, 1);
        byte byte0 = countItems(partyCursor);
        for (int k = 0; k < 8; k++) {
            // The boxes form two columns 83 pixels apart and four rows 23 pixels apart.
            // drawItemIcons places its names on the same grid.
            drawFramedBox(i + 3 + (k % 2) * 83, j + 96 + (k / 2) * 23, 80, 22, 1);
        }

        drawItemIcons(hero, i + 3 + 40, j + 96 + 11, byte0, 1);
        // The scroll bar gets itemCountTier + 1 positions, and dialogStep is the current position.
        drawScrollBar((i + 176) - 9, j + 96, dialogStep, itemCountTier(partyCursor) + 1, 6, 91, 1);
        // The left and right arrows only appear when the party has more than one member.
        if (GameEngine.partyIds.length > 1) {
            drawArrowButton(i + 2, j + 57, 3, 1);
            drawArrowButton((i + 176) - 18, j + 57, 1, 1);
        }
        drawSoftKeys(-1, 1, false);
    }

    void drawSummaryCard(int i, int j, Hero hero, int k) {
        drawCharacterHeader(i, j, hero, k);
        drawStatBars(hero, i + 68, j + 35, k);
        RenderUtil.addImageClipped(217, i, j + 50, 0, 38, 30, 14, 20, (byte) 0, k);
        RenderUtil.drawNumber(hero.level, 220, 0, i + 40, j + 50 + 14, 9, 13, 0, 1, k);
    }

    private void drawStarRow(int i, int j, int k) {
        // Draws four cells 26 pixels apart, each a frame with icon l taken from an 11-pixel-wide
        // column of sheet 237.
        for (int l = 0; l < 4; l++) {
            RenderUtil.addImage(238, i + 26 * l, j, 20, (byte) 0, k);
            RenderUtil.addImageClipped(237, i + 3 + 26 * l, j + 4, 11 * l, 0, 11, 11, 20, (byte) 0, k);
        }

    }

    private void drawStatValues(int i, int j, Hero hero, int k) {
        // Values are capped at 999 and centered on the same 26-pixel spacing as the stat cells.
        RenderUtil.drawNumber(Math.min(hero.attack, 999), 229, 0, i + 17 + 0, j + 23, 8, 7, -1, 1, k);
        RenderUtil.drawNumber(Math.min(hero.defense, 999), 229, 0, i + 17 + 26, j + 23, 8, 7, -1, 1, k);
        RenderUtil.drawNumber(Math.min(hero.speed, 999), 229, 0, i + 17 + 52, j + 23, 8, 7, -1, 1, k);
        RenderUtil.drawNumber(Math.min(hero.luck, 999), 229, 0, i + 17 + 78, j + 23, 8, 7, -1, 1, k);
    }

    public void drawFramedBox(int i, int j, int k, int l, int i1) {
        drawBorderFrames(i, j, k, l, i1);
        // Places a 20 × 19 icon 22 pixels in from the box's right edge.
        RenderUtil.addImageClipped(213, i + k - 22, j + 2, 0, 0, 20, 19, 20, (byte) 0, i1);
    }

    private void drawBorderFrames(int i, int j, int k, int l, int i1) {
        // Each layer is inset by 1 pixel but shrinks by only 1, so all layers share the same right
        // and bottom edges. The outline therefore shows along the top and left.
        drawRepeatedSprite(1, i, j, k, l, 0, 9784111, i1);
        drawRepeatedSprite(1, i + 1, j + 1, k - 1, l - 1, 0, 11692607, i1);
        drawRepeatedSprite(1, i + 2, j + 2, k - 2, l - 2, 0, 16762219, i1);
    }

    /**
     * Returns at once when the count k is 0. Skills are listed starting at dialogStep × 2, two per
     * row. Talents whose first slot is not -1 follow, and both loops stop once eight slots are
     * filled.
     */
    public void drawItemIcons(Hero hero, int i, int j, int k, int l) {
        if (k == 0) {
            return;
        }
        byte byte0 = 0;
        for (int i1 = dialogStep * 2; hero.skills != null && i1 < hero.skills.length && byte0 < 8; i1++) {
            RenderUtil.addText((byte) 4, GameEngine.skillSet[hero.skills[i1]].name, i + (byte0 % 2) * 83, j + (byte0 / 2) * 23, 33, 9784111, l);
            byte0++;
        }

        for (int j1 = 0; j1 < hero.bookTalents.length; j1++) {
            if (byte0 > 7) {
                return;
            }
            if (hero.bookTalents[j1][0] != -1) {
                RenderUtil.addText((byte) 4, GameEngine.talentSet[hero.bookTalents[j1][0]].name, i + (byte0 % 2) * 83, j + (byte0 / 2) * 23, 33, 9784111, l);
                byte0++;
            }
        }

    }

    /**
     * byte0 is a position in GameEngine.partyIds, not a hero index. The result counts all skills plus
     * every talent slot whose first entry is not -1.
     */
    byte countItems(byte byte0) {
        Hero hero = GameEngine.heros[GameEngine.partyIds[byte0]];
        byte byte1 = (byte)(hero.skills == null ? 0 : hero.skills.length);
        for (int i = 0; i < hero.bookTalents.length; i++) {
            if (hero.bookTalents[i][0] != -1) {
                byte1++;
            }
        }

        return byte1;
    }

    /**
     * Gives 0 for up to 8 entries, 1 for 9–10 and 2 above that. Each tier adds one scroll
     * position, and each position moves the list down one row of two. For example, 10 entries give
     * tier 1, and dialogStep 1 then starts at skill 2.
     */
    byte itemCountTier(byte byte0) {
        byte byte1 = countItems(byte0);
        if (byte1 <= 8) {
            return 0;
        }
        if (byte1 <= 10) {
            return 1;
        }
        return 2;
    }

    public void drawSlots(int i, int j, int k, int l, int i1, int j1, int k1) {
        // The starting offset is -(tab count × width), so the row of tabs ends at i. For example,
        // four tabs of width 39 start at i - 156, i - 117, i - 78 and i - 39.
        int l1 = 0 - j1 * i1;
        for (int i2 = 0; i2 < j1; i2++) {
            // Only widths 39 and 41 draw anything. Each width uses its own sheet and label width
            // (25 or 36 pixels), and the tab at index bookMode gets a highlight fill.
            if (i1 == 39) {
                drawRepeatedSprite(1, i + l1 + i1 * i2, j, i1 - 3, 18, 0, 16774566, k1);
                if (bookMode == i2) {
                    drawRepeatedSprite(1, i + l1 + i1 * i2 + 2, j + 2, i1 - 7, 16, 0, 10766395, k1);
                }
                RenderUtil.addImageClipped(210, i + l1 + i1 * i2 + 6, j + 3, k + i2 * 25, l, 25, 14, 20, (byte) 0, k1);
            }
            if (i1 == 41) {
                drawRepeatedSprite(1, i + l1 + i1 * i2, j, i1 - 1, 17, 0, 16774566, k1);
                if (bookMode == i2) {
                    drawRepeatedSprite(1, i + l1 + i1 * i2 + 1, j + 1, i1 - 3, 16, 0, 10766395, k1);
                }
                RenderUtil.addImageClipped(235, i + l1 + i1 * i2 + 2, j + 2, k + i2 * 36, l, 36, 13, 20, (byte) 0, k1);
            }
        }

    }

    /**
     * k picks the list content: 0 uses this class's own list and 1 uses game.camera.
     */
    void drawPartyScreen(int i, int j, int k, int l) {
        clearScreen();
        drawPairButtons(i, j + 2, l);
        drawIconButton(i + 6, j + 2, 1, l);
        drawFooterPanels(i, j + 35, l);
        drawTabPanel(i + 2, j + 37, k, l);
        drawGoldBar(i + 88 - 36, j + 208 - 18, l);
        drawSoftKeys(0, 1, false);
    }

    void drawFooterPanels(int i, int j, int k) {
        drawRepeatedSprite(1, i, j, 176, 103, 0, 16774566, k);
        // The tab row sits 18 pixels above the panel and ends at its right edge, with columnCount
        // tabs.
        drawSlots(i + 176, j - 18, 0, 0, 39, columnCount, k);
        drawFramePanel(i, j + 142 - 35, 176, 47, k);
    }

    void drawFramePanel(int i, int j, int k, int l, int i1) {
        int j1 = l / 21;
        // A shadow one pixel lower is drawn first. The layers after it are inset by 1, 2 and 3
        // pixels and shrink by twice the inset, so they stay centered.
        drawRepeatedSprite(1, i, j + 1, k, l, 0, 131329, i1);
        drawRepeatedSprite(1, i, j, k, l, 0, 4655912, i1);
        RenderUtil.addFillRect((byte) 1, i + 1, j + 1, k - 2, l - 2, true, 20, 7942708, i1);
        drawRepeatedSprite(1, i + 2, j + 2, k - 4, l - 4, 0, 14858624, i1);
        drawRepeatedSprite(1, i + 3, j + 3, k - 6, l - 6, 0, 10766395, i1);
    }

    void drawTabPanel(int i, int j, int k, int l) {
        // Uses a content width of 164 pixels.
        int i1 = 82 * 2;
        drawTopBar(i, j, i1, l);
        drawListRows(i, j + 25, 3, i1, k, l);
        if (k == 0) {
            drawEntry(i + 7, j + 182, l);
        } else if (k == 1) {
            game.battleUI.drawSelectedItem(i + 7, j + 182, l);
        }
    }

    void drawTopBar(int i, int j, int k, int l) {
        drawHeaderStrip(i, j, k, l);
        // Three labels from sheet 217 are centered, at 12 pixels left of each anchor, at 1/6, 5/8
        // and 7/8 of the width. For a width of 164 the anchors are 27, 102 and 143.
        RenderUtil.addImageClipped(217, (i + k / 6) - 12, j + 6, 46, 0, 25, 14, 20, (byte) 0, l);
        RenderUtil.addImageClipped(217, (i + (k * 5) / 8) - 12, j + 6, 46, 14, 25, 14, 20, (byte) 0, l);
        RenderUtil.addImageClipped(217, (i + (k * 7) / 8) - 12, j + 6, 46, 28, 25, 14, 20, (byte) 0, l);
    }

    void drawHeaderStrip(int i, int j, int k, int l) {
        drawBorderFrames(i, j, k, 24, l);
        // End caps are 17 × 22 pixels, and the right cap uses transform value 1. Each cap has a
        // 34-pixel underline beside it, 20 pixels below the top.
        RenderUtil.addImageClipped(213, i + 2, j + 2, 0, 41, 17, 22, 20, (byte) 0, l);
        RenderUtil.addFillRect((byte) 1, i + 2 + 17, j + 2 + 20, 34, 2, true, 20, 12811849, l);
        RenderUtil.addFillRect((byte) 1, ((i + 2) + k) - 17 - 34, j + 2 + 20, 34, 2, true, 20, 12811849, l);
        RenderUtil.addImageClipped(213, i + 2 + k - 17, j + 2, 0, 41, 17, 22, 20, (byte) 1, l);
    }

    /**
     * Draws k strips 25 pixels apart. The strip at rowIndex is highlighted only when cellCount is
     * non-zero. A scroll bar 2 pixels to the right tracks selectedIndex among cellCount and is k ×
     * 25 - 1 pixels tall.
     */
    void drawListRows(int i, int j, int k, int l, int i1, int j1) {
        for (int k1 = 0; k1 < k; k1++) {
            drawHeaderStrip(i, j + 25 * k1, l, j1);
        }

        if (cellCount != 0) {
            drawButtonFrame(i, j + viewRow * 25, l, 24, j1);
        }
        drawScrollBar(i + l + 2, j, selectedIndex, cellCount, 6, k * 25 - 1, j1);
        // The content comes from drawItemList here when i1 is 0, or from game.camera when i1
        // is 1. Any other value draws no rows.
        if (i1 == 0) {
            drawItemList(i, j + 2, l, 25, j1);
        } else if (i1 == 1) {
            game.battleUI.drawItemList(i, j + 2, l, 25, j1);
        }
    }

    public void drawButtonFrame(int i, int j, int k, int l, int i1) {
        drawRepeatedSprite(1, i, j, k, l, 0, 16777215, i1);
        drawRepeatedSprite(1, i + 1, j + 1, k - 2, l - 2, 0, 6011604, i1);
        // The top band of 6 pixels gets a separate fill, with a 3-pixel line starting 3 pixels
        // below its top edge.
        drawRepeatedSprite(1, i + 1, j + 1, k - 2, 6, 0, 40118, i1);
        RenderUtil.addFillRect((byte) 1, i + 1, j + 1 + 3, k - 2, 3, true, 20, 502748, i1);
        // Two 9 × 9 corner pieces come from sheet 213. One sits at the bottom left with transform
        // value 2, the other at the top right with transform value 1.
        RenderUtil.addImageClipped(213, i + 2, (j + l) - 2, 0, 63, 9, 9, 36, (byte) 2, i1);
        RenderUtil.addImageClipped(213, ((i + k) - 2) - 9, j + 2, 0, 63, 9, 9, 20, (byte) 1, i1);
    }

/*
 * Draws a game menu's item, equipment and skill-strengthening screens on a Canvas. It reads
 * inventory, party and equipment data from GameEngine statics and the game instance, and
 * paints through Renderer. Page methods such as drawHeroSkillPage, drawTabPage and drawDetail lay
 * out backgrounds and frames, then hand off to row, list and stat helpers. Those helpers all read
 * shared cursor fields: selectedIndex, viewRow, listCursor, rowIndex2, bookIndex and bookMode.
 * currentState picks the active sub-view or prompt, and frameCounter drives blinking. buildTitle fills
 * labels, and several methods set colCount as a side effect, so both reflect whichever of them ran
 * last.
 */









    static byte subMode;









    /**
     * Shows at most three inventory rows, starting viewRow rows above the cursor. For example,
     * selectedIndex 5 and viewRow 2 give rows 3, 4 and 5, with the highlighted row third.
     * Math.min stops the window at the end of the list.
     */
    private void drawItemList(int x, int y, int width, int rowHeight, int state) {
        int firstRow = selectedIndex - viewRow;
        int itemType;
        int itemValue;

        // Bag entries are byte[] whose element 0 becomes the right-hand number and element 1
        // indexes GameEngine.items.
        if (bookMode == 0 && !GameEngine.bag.isEmpty()) {
            int end = Math.min(firstRow + 3, GameEngine.bag.size());
            for (int index = firstRow; index < end; index++) {
                byte[] entry = (byte[]) GameEngine.bag.elementAt(index);
                itemType = entry[0];
                Item item = GameEngine.itemSet[entry[1]];
                itemValue = (short) (item.price * pricePercent / 100);
                drawSlot(x, y + (index - firstRow) * rowHeight, width, item.name,
                        itemValue, itemType, index == selectedIndex, state);
            }
        }

        // Warehouse rows always show 1 on the right; entry element 1 indexes GameEngine.equips,
        // and condition is scaled by pricePercent the same way the bag rows scale scalePercent.
        if (bookMode == 1 && !GameEngine.wareHouse.isEmpty()) {
            int end = Math.min(firstRow + 3, GameEngine.wareHouse.size());
            for (int index = firstRow; index < end; index++) {
                byte[] entry = (byte[]) GameEngine.wareHouse.elementAt(index);
                itemType = 1;
                Equipment equipment = GameEngine.equipSet[entry[1]];
                itemValue = (short) (equipment.price * pricePercent / 100);
                drawSlot(x, y + (index - firstRow) * rowHeight, width, equipment.name, itemValue, itemType, index == selectedIndex, state);
            }
        }
    }

    /**
     * 绘制一行：名称和两个数值
     */
    public void drawSlot(int x, int y, int width, String name, int left,
                         int right, boolean inHandle, int state) {
        // 名字
        RenderUtil.addText((byte) 4, name, x + width / 6 - 12, y + 10 + fontHeight / 2, 36,
                inHandle ? 0xffffff : 0x954B2F, state);

        // Centres each number on a column, at 5/8 and 7/8 of the width, by taking half of 8 pixels
        // per digit. For width 160 and a three-digit value, the left number starts at x + 100 - 12
        // = x + 88.
        RenderUtil.drawNumber(left, 229, 0, x + width * 5 / 8
                        - RenderUtil.digitCount(left) * 8 / 2, y + 7 + 6, 8, 7, 0, 3,
                state);
        RenderUtil.drawNumber(right, 229, 0, x + width * 7 / 8
                        - RenderUtil.digitCount(right) * 8 / 2, y + 7 + 6, 8, 7, 0, 3,
                state);

    }

    /**
     * 左下角介绍
     */
    void drawEntry(int x, int y, int state) {
        // Nothing is described when the active list is empty, which also keeps the elementAt calls
        // below within range.
        if (bookMode == 0 && GameEngine.bag.isEmpty())
            return;
        if (bookMode == 1 && GameEngine.wareHouse.isEmpty())
            return;
        byte left = itemQuantity(selectedIndex);
        byte type = itemId(selectedIndex);
        byte totalValue = itemKind(selectedIndex);
        // A count of 0 skips the description, so colCount keeps its earlier value.
        if (left == 0)
            return;
        if (bookMode == 1) {
            // For warehouse rows the first value passed on comes from the entry's own element 0,
            // replacing the getCount result.
            left = ((byte[]) GameEngine.wareHouse.elementAt(selectedIndex))[0];
        }
        loadItemLines(x, y, left, type, totalValue, state);
        // Set only after a description was loaded; the early returns above leave colCount
        // unchanged.
        colCount = 2;
    }

    /**
     * 游戏币
     */
    void drawGoldBar(int x, int y, int state) {
        RenderUtil.addImage(219, x, y, 20, (byte) 0, state);
        RenderUtil.addImage(160, x - 6, y + 1,  20, (byte) 0, state);
        // 数量
        int left = 32 - 20;
        // Right-aligns the money in a five-digit field of 8-pixel digits. If digitCount gives 3
        // for 350, the offset is (5 - 3) * 8 = 16, so drawing starts at x + 12 + 16. Above 99999
        // no padding is added.
        int right = (GameEngine.money > 99999) ? (0) : (5 - RenderUtil
                .digitCount(GameEngine.money)) * 8;
        RenderUtil.drawNumber(GameEngine.money, 229, 0, x + left + right, y + 12, 8, 7, 0, 3, state);

    }

    void drawActionButtons(int x, int y)// 道具中2个按钮
    {
        int offsetX = 141, offsetY = 72;
        /* 底层 */
        drawFrameBox((short) 211, spriteRects, x + offsetX, y + offsetY,
                16 * 2 + 7, 16 * 3, 0xFFC56B, 1, false);
        /* 按钮 */
        for (int i = 0; i < 2; i++) {
            // Only the button at buttonIndex gets a highlight fill; buttons sit 17 pixels apart.
            if (i == buttonIndex) {
                drawRepeatedSprite(
                        1,
                        x + offsetX + 6,
                        y + offsetY + 7 + (i) * 17,
                        16 * 2 - 5, 16, 0, 0x5BBAD4, 1);
            }
            // The source region picks row i * 12 for each button and column 23 when it is
            // highlighted, 0 otherwise.
            RenderUtil.addImageClipped(217, x + offsetX + 8, y + offsetY + 9 + i * 17,
                    (i == buttonIndex) ? 23 : 0, i * 12, 23, 12, 20, (byte) 0, 1);
        }
    }

    /**
     * 主角技能槽页面
     */
    private void drawHeroSkillPage(Graphics g, int gridX, int gridY, Hero hero) {
        // ===(1)背景
        clearScreen();
        drawPairButtons(gridX, gridY + 2, 1);
        // ===(2)人物头框（矩形）
        drawBorderedBox(gridX + 6, gridY + 2, 164, 70, 0,
                1);
        drawSummaryCard(gridX + 6 + 4, gridY + 2 + 3, hero, 1);

        drawStarRow(gridX + 62, gridY + 2 + 6, 1);
        // ===(3)技能槽
        drawRepeatedSprite(1, gridX, gridY + 70, 176,
                90 + 3, 0, 0x692216, 1);
        drawRepeatedSprite(1, gridX, gridY + 69, 176,
                90 + 3, 0, 0xFFF5A6, 1);
        // Eight boxes in two columns 83 pixels apart and four rows 23 pixels apart; for example i
        // = 5 lands at column 1, row 2.
        for (int i = 0; i < 4 * 2; i++) {
            drawFramedBox(gridX + 3 + i % 2 * 83, gridY + 70 + i
                    / 2 * 23, 80, 22, 1);
        }

        // ===(4)操作说明
        drawFramePanel(gridX, gridY + 163, 176,
                31 - 5, 1);
        drawSkillRows(gridX + 3, gridY + 70, hero, 1);

        // Mode 36 shows the hero's stats, details of the selected slot, and party switch arrows
        // when the party has more than one member.
        if (currentState == 36) {
            // 属性值
            int x = gridX + 62, y = gridY + 2 + 6;
            drawStatValues(x, y, hero, 1);

            // 已选武功加成详情信息
            if (hero.equips[rowIndex2][0] != -1) {
                loadItemLines(
                        gridX + 10 + 3, gridY + 255 + 8,
                        hero.equips[rowIndex2][1],
                        hero.equips[rowIndex2][0], (byte) 0, 1);
                colCount = 1;
            }
            // 左右切换箭头
            if (GameEngine.partyIds.length > 1) {
                drawArrowButton(gridX + 2, gridY + 37, 3, 1);
                drawArrowButton(
                        gridX + 176 - 18,
                        gridY + 37, 1, 1);
            }
        }

        // Mode 38 is the replacement list. The scrollbar counts items.size() + 1 so that the
        // unequip row at position 0 is included.
        if (currentState == 38) { // 换武功
            drawEquipList(gridX + 86, gridY + 70, hero, 1);

            // draw scrollbar
            drawScrollBar(gridX + 176 - 3 - 6, gridY + 70, listCursor,
                    items.size() + 1, 6, 91, 1);

            // 武功简要信息
            if (listCursor == 0) {
                // An empty slot (-1) shows the plain stats; an equipped slot previews the stats
                // after removal.
                if (hero.equips[rowIndex2][0] == -1) {
                    drawStatValues(gridX + 62, gridY + 2 + 6, hero,
                            1);
                } else {
                    // 属性对比图
                    drawStatBars(gridX + 62, gridY + 2 + 6, hero, 1);
                }
            } else {
                // Reads the same entry twice, once for the description and once for the stat
                // comparison.
                byte[] inhentry = (byte[]) items.elementAt(listCursor - 1);
                // 已选武功加成详情信息
                loadItemLines(gridX + 10 + 3, gridY + 255 + 8, inhentry[0],
                        inhentry[1], inhentry[2], 1);
                colCount = 1;

                // 属性变化详情
                if (rowIndex2 == 3) {
                    drawStatValues(gridX + 62, gridY + 2 + 6, hero,
                            1);
                } else {
                    drawStatCompare(gridX + 62, gridY + 2 + 6,
                            hero.equips[rowIndex2],
                            (byte[]) items.elementAt(listCursor - 1), 1);
                }
            }
        }
        drawSoftKeys(0, 1, false);
    }

    /**
     * 画条目（边框+武功名）
     */
    private void drawSkillRows(int x, int y, Hero s, int state) {
        // Rows are 23 pixels apart, and -1 in a slot's element 0 means nothing is equipped, shown
        // as "无".
        for (int i = 0; i < s.equips.length; i++) {
            byte b = s.equips[i][0];
            if (rowIndex2 == i) {
                drawButtonFrame(x, y + 23 * i, 80, 22, state);
            }
            String name = null;
            if (b == -1) {
                name = "无";
            } else {
                name = game.equipSet[b].name;
            }
            RenderUtil.addText((byte) 4, name, x + 40, y + 11 + i * 23, 33,
                    (rowIndex2 == i) ? 0xffffff : 0x954B2F, state);
        }
    }

    /**
     * Draws the rows from listCursor - viewRow up to the clamped end, inclusive, with index 0
     * drawn as the unequip label. Items whose requiredLevel is above the hero's level are drawn in
     * red no matter which row is selected.
     */
    private void drawEquipList(int x, int y, Hero s, int state) {
        int start = listCursor - viewRow;
        int end = Math.min(start + 3, items.size());

        if (currentState == 38)
            drawButtonFrame(x, y + 23 * viewRow, 80, 22, state);

        for (int i = start; i <= end; i++) {
            if (i == 0) {
                RenderUtil.addText((byte) 4, "卸下装备", x + 40, y + (i - start)
                        * 23 + 11, 33,
                        (currentState == 38 && listCursor == i) ? 0xffffff : 0x954B2F,
                        state);
            } else {
                byte[] entry = (byte[]) items.elementAt(i - 1);
                // 名称
                RenderUtil.addText((byte) 4, game.equipSet[entry[1]].name, x
                                + 40, y + (i - start) * 23 + 11, 33, game.equipSet[entry[1]].grade > s.level ? 0xff0000 : (currentState == 38 && listCursor == i) ? 0xffffff
                        : 0x954B2F, state);
            }
        }
    }

    /**
     * Previews removing the equipped item: each stat is shown as the hero's value minus that
     * item's contribution. A down arrow is drawn only where the item's stat is non-zero.
     */
    private void drawStatBars(int x, int y, Hero s, int state) {
        if (s.equips[rowIndex2][0] == -1)
            return;
        byte eq = s.equips[rowIndex2][0];
        // 红绿阿拉伯数字
        drawArrow(x + 17, y + 3, game.equipSet[eq].atk == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26, y + 3, game.equipSet[eq].def == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26 + 26, y + 3, game.equipSet[eq].matk == 0 ? 0 : -1, state);
        drawArrow(x + 17 + 26 + 26 + 26, y + 3, game.equipSet[eq].mdef == 0 ? 0 : -1, state);

        drawNumber(x + 17, y + 23, s.attack, 0 - game.equipSet[eq].atk);
        drawNumber(x + 17 + 26, y + 23, s.defense, 0 - game.equipSet[eq].def);
        drawNumber(x + 17 + 26 + 26, y + 23, s.speed, 0 - game.equipSet[eq].matk);
        drawNumber(x + 17 + 26 + 26 + 26, y + 23, s.luck, 0 - game.equipSet[eq].mdef);
    }

    /**
     * Compares a candidate, inh[1], with the item in the slot, slot[0]. If the slot is empty (-1)
     * the old value counts as 0, so both sides of each ternary give the same number. Example: new
     * attack 12 over old attack 5 gives delta 7, an up arrow, and s.attack + 7. Items of type 6
     * draw no comparison.
     */
    private void drawStatCompare(int x, int y, byte[] slot, byte[] inh,
                                 int state) {
        byte type = game.equipSet[inh[1]].kind;
        byte oldBook = slot[0];
        if (type == 6)
            return;

        Hero s = GameEngine.heros[GameEngine.partyIds[partyCursor]];

        int delta;
        // 攻击
        delta = game.equipSet[inh[1]].atk - (oldBook == -1 ? 0 : game.equipSet[oldBook].atk);
        drawArrow(x + 17, y + 3, (oldBook == -1) ? game.equipSet[inh[1]].atk : delta, state);
        drawNumber(x + 17, y + 23, s.attack, (oldBook == -1) ? game.equipSet[inh[1]].atk : delta);
        // 防御
        delta = game.equipSet[inh[1]].def - (oldBook == -1 ? 0 : game.equipSet[oldBook].def);
        drawArrow(x + 17 + 26, y + 3, (oldBook == -1) ? game.equipSet[inh[1]].def : delta, state);
        drawNumber(x + 17 + 26, y + 23, s.defense, (oldBook == -1) ? game.equipSet[inh[1]].def : delta);

        delta = game.equipSet[inh[1]].matk - (oldBook == -1 ? 0 : game.equipSet[oldBook].matk);
        drawArrow(x + 17 + 26 + 26, y + 3, (oldBook == -1) ? game.equipSet[inh[1]].matk : delta, state);
        drawNumber(x + 17 + 26 + 26, y + 23, s.speed, (oldBook == -1) ? game.equipSet[inh[1]].matk : delta);

        delta = game.equipSet[inh[1]].mdef - (oldBook == -1 ? 0 : game.equipSet[oldBook].mdef);
        drawArrow(x + 17 + 26 + 26 + 26, y + 3, (oldBook == -1) ? game.equipSet[inh[1]].mdef : delta, state);
        drawNumber(x + 17 + 26 + 26 + 26, y + 23, s.luck, (oldBook == -1) ? game.equipSet[inh[1]].mdef : delta);
    }

    /**
     * Zero draws nothing; a negative value uses source x 21 and a positive value source x 16 from
     * the same sheet.
     */
    private void drawArrow(int x, int y, int i, int state) {
        if (i == 0)
            return;
        RenderUtil
                .addImageClipped(208, x, y, i < 0 ? 21 : 16, 0, 5, 12, 20, (byte) 0, state);
    }

    /**
     * Shows the sum capped at 999, with a style argument of 2 when it rises, 1 when it falls and 0
     * when unchanged. For example, i = 995 and dif = 10 display 999 with style 2.
     */
    private void drawNumber(int x, int y, int i, int dif) {
        RenderUtil.drawNumber(
                Math.min((i + dif), 999),
                229,
                (dif > 0) ? 2 : (dif < 0) ? 1 : 0,
                x, y, 8, 7, -1, 1, 5);
    }

    /**
     * Counts filled entries, treating -1 as an empty slot; drawTabLabel and the cursor check rely
     * on this count.
     */
    byte countBooks() {
        byte cnt = 0;
        for (int b = 0; b < game.pillSlots.length; b++) {
            if (game.pillSlots[b] != -1)
                cnt++;
        }
        return cnt;
    }

    byte countPills() {
        byte cnt = 0;
        for (int p = 0; p < game.bookSlots.length; p++) {
            if (game.bookSlots[p] != -1)
                cnt++;
        }
        return cnt;
    }

    void drawTabPage(int x, int y, int state) {
        clearScreen();
        drawPairButtons(x, y + 2, 1);
        drawIconButton(x + 4, y + 6, 3, 1);
        drawFrame(x, y + 53, 176, 80, 1);
        drawSlots(x + 176, y + 53 - 17, 0, 0, 41, columnCount, 1);
        // The tab cursor blinks, visible for two of every four frames; its x steps 41 pixels per
        // bookMode, the same spacing passed to drawSlots.
        if (currentState == 40 && (frameCounter % 4 < 2)) {
            RenderUtil.addImage(236, x + 53 + 41 * bookMode, y + 37, 20, (byte) 0, 1);
        }
        drawTabContents(x, y + 53, 1);
        drawFramePanel(x, y + 142, 176, 47, 1);
        buildTitle();
        drawSoftKeys(0, 1, false);
    }

    void drawFrame(int x, int y, int width, int height, int state) {
        drawRepeatedSprite(1, x, y, width, height, 0, 0xFFF5A6, state);

        // Only tab 0 gets the decorated border; other tabs keep the plain fill.
        if (bookMode != 0) {
            return;
        }
        // The same corner region is drawn four times with a different transform byte, top edges
        // anchored at y + 1 and bottom edges at y + height - 1.
        if (currentState != 44 && currentState != 45 && currentState != 46) {
            /* 上 */
            RenderUtil.addFillRect((byte) 1, x + 17, y + 1, width - (17 * 2), 2,
                    true, 20, 0xD7A769, state);
            RenderUtil.addImageClipped(213, x, y + 1, 0, 17 + 2, 17, 22, 20, (byte) 0, state);
            RenderUtil.addImageClipped(213, x + width - 17,
                    y + 1, 0, 17 + 2, 17, 22, 20, (byte) 1, state);
            /* 下 */
            RenderUtil.addFillRect((byte) 1, x + 17, y + height - 1, width
                    - (17 * 2), 2, true, 36, 0xD7A769, state);
            RenderUtil.addImageClipped(213, x, y + height - 1, 0,
                    17 + 2, 17, 22, 36, (byte) 2, state);
            RenderUtil.addImageClipped(213, x + width - 17, y
                    + height - 1, 0, 17 + 2, 17, 22, 36, (byte) 3,
                    state);
        }

    }


    /**
     * Tab 0 shows three portrait frames 57 pixels apart with a portrait for each party member. The
     * other tabs show six boxes in two columns 86 apart and rows 25 apart; b = 3, for example,
     * sits at x + 89, y + 28.
     */
    void drawTabContents(int x, int y, int state) {
        /* ===(3)武功 */
        if (bookMode == 0) {
            // 边框
            for (int i = 0; i < 3; i++) {
                RenderUtil.addImage(215, x + 6 + i * 57, y + 16, 20,
                        (byte) 0, state);
            }
            // 头像
            for (int i = 0; i < GameEngine.partyIds.length; i++) {
                drawHeadBox(x + 6 + i * 57, y + 16, game.heros[GameEngine.partyIds[i]].job, state);
            }

            // In mode 40 the tab cursor blinks instead of the portrait corners.
            if (currentState != 40)
                drawCorners(x + 6 + 57 * partyCursor, y + 16, state);
        } else {
            // 方框 & 文字
            for (int b = 0; b < 6; b++) {
                drawFramedBox(
                        x + 3 + b % 2 * 86,
                        y + 3 + b / 2 * 25,
                        84, 22, state);
                drawTabLabel(b, x + 3 + b % 2 * 86,
                        y + 3 + b / 2 * 25,
                        84, 22, state + 1);
            }

            // 光标
            if (currentState != 40) {
                // The box cursor is drawn only when the active tab has at least one filled slot.
                if ((bookMode == 1 && countBooks() != 0)
                        || (bookMode == 2 && countPills() != 0)) {
                    drawButtonFrame(
                            x + 3 + bookIndex % 2 * 86,
                            y + 3 + bookIndex / 2 * 25,
                            84, 22, state);
                }
            }
        }
    }

    void drawCorners(int x, int y, int state) {
        // Skips half the frames, so the four corner marks blink.
        if (frameCounter % 4 < 2)
            return;
        int displayWidth = (51), displayHeight = (50);
        // 四角的闪烁标记
        RenderUtil.addImage(216, x - 2, y - 2, 20, (byte) 3, state);
        RenderUtil.addImage(216, x + displayWidth - 16 + 2, y - 2, 20, (byte) 2, state);
        RenderUtil.addImage(216, x - 2, y + displayHeight + 2, 36, (byte) 1, state);
        RenderUtil.addImage(216, x + displayWidth - 16 + 2, y + displayHeight + 2, 36, (byte) 0, state);
    }

    void drawTabLabel(int i, int x, int y, int width, int height, int state) {
        // 魔法蛋
        if (bookMode == 1 && i < countBooks()
                && game.pillSlots[i] != -1) {
            RenderUtil.addText((byte) 4, pillNames[game.pillSlots[i]],
                    x + width / 2, y + height / 2, 33, 0, state);
        }
        // 技能书
        else if (bookMode == 2
                && i < countPills() && game.bookSlots[i] != -1) {
            RenderUtil.addText((byte) 4, bookNames[game.bookSlots[i]],
                    x + width / 2, y + height / 2, 33, 0, state);
        }
    }

    void buildTitle() {
        String key = "";
        // Picks a prompt by currentState, and for mode 40 also by bookMode; any other value leaves the
        // empty string.
        if (currentState == 40) {
            switch (bookMode) {
                case 0:
                    key = "强化主角技能";
                    break;
                case 1:
                    key = "强化魔法蛋技能";
                    break;
                case 2:
                    key = "强化技能书技能";
                    break;
            }

        } else if (currentState == 41) {
            key = "请选择需要强化的主角!";
        } else if (currentState == 42) {
            key = "请选择需要强化的魔法蛋!";
        } else if (currentState == 43) {
            key = "请选择需要强化的技能书!";
        }

        // 换行
        labels = splitIntoChunks(key, 8);
        colCount = 2;
    }

    void drawDetail(Hero hero, int x, int y, int state) {
        clearScreen();
        // ===(2)按钮
        drawPairButtons(x, y + 2, 1);
        // ===(3)标签
        drawTabButtons(x + 4, y + 6, bookMode, 1);

        drawTitleBar(x + 44, y + 30, GameEngine.talentPoints, 1);

        drawHeader(x + 88, y + 25, 84, 22, bookMode, 1);
        // ===(4)技能框
        drawFrame(x, y + 47, 176, 90 + 3, 1);
        // ===(5)技能详情
        for (int i = 0; i < 4; i++) {
            // The focused row of the four gets the button frame, and the others get a plain box.
            if (i == focusRow) {
                drawButtonFrame(x + 1, y + 48 + (i) * 23, 80, 22, 1);
            } else {
                drawFramedBox(x + 1, y + 48 + (i) * 23, 80, 22, 1);
            }

            drawTalentName(x + 1 + 40, y + 48 + 11 + (i) * 23, hero, i, 1);

            drawBorderedBox(x + 84, y + 48
                    + i * 23, 84 + 5, 18 + 4, 1, 1);
            drawCounts(x + 84 + 4, y + 48 + 20 + i * 23, i, 1);
        }

        drawFramePanel(x, y + 142, 176, 28 * 2 - 9, 1);
        buildTooltip(hero);
        // Positioned relative to MapView's camera so it stays at a fixed place on screen.
        RenderUtil.addImage(218, MapView.scrollX + 160 - 45,
                MapView.scrollY + 240 - lineHeight - 13, 20, (byte) 0, 1);
        // 上翻页键
        drawSoftKeys(0, 1, false);
    }

    /**
     * The third parameter works as a tab index: it selects source x 36 * state, so state 2 draws
     * from x 72.
     */
    void drawTabButtons(int x, int y, int state, int clip) {
        RenderUtil.addImage(232, x, y, 20, (byte) 0, clip);
        RenderUtil.addImage(232, x + 21, y, 20, (byte) 1, clip);
        RenderUtil.addImageClipped(234, x + 32 - 18, y + 6, 36 * state, 0, 36, 13, 20, (byte) 0, clip);
    }

    void drawHeader(int x, int y, int width, int height, int state,
                    int clip) {
        // 方框为底
        drawRepeatedSprite(1, x, y, width, height, 0, 0xFFF5A6, clip);
        drawRepeatedSprite(1, x + 2, y + 2, width - 4, height - 2, 0, 0xFFBA78, clip);
        String str = "";
        // 主角名
        if (state == 0) {
            str = GameEngine.heros[GameEngine.partyIds[partyCursor]].name;
        }
        // 灵蛋、秘籍
        else {
            str = state == 1 ? pillNames[game.pillSlots[bookIndex]]
                    : bookNames[game.bookSlots[bookIndex]];
        }

        RenderUtil.addText((byte) 4, str, x + width / 2, y + 12, 33, 0, clip);
    }


/*
 * Draws and drives the game's menu screens: talent pages, a slot/skill-book equip menu, item use
 * on party members, an option menu, save and load progress, and item and stone shops. The static
 * currentState holds the current screen and previousState the screen to return to. The static
 * dialogStep is reused as a tick counter, a cursor and a confirm choice. Several draw methods
 * also carry out logic. drawUseItem, buyItem and buyStone act only while input has set
 * actionPending, then clear it, so they are meant to be called every frame. Shop rows are built by
 * setItemStock or setEquipStock before drawShop reads them through selectedIndex and viewRow.
 */
















	byte extraState;


	byte saveSlot;


	/**
	 * Picks the talent table row from element. With 0 it uses the hero's own row, where hero 1
	 * uses row 3 when altTalents is set. With 1 it uses classRows[bookIndex], and with 2
	 * bookIds[bookIndex]. Any other element leaves talent id 0. The focused row is drawn in the
	 * highlight colour.
	 */
	void drawTalentName(int x, int y, Hero hero, int row, int alpha) {
		byte talentId = 0;
		if (this.bookMode == 0) {
			int offset = hero.job == 1 && GameEngine.formChanged ? 2 : 0;
			talentId = this.skillTree[hero.job + offset][row];
		} else if (this.bookMode == 1) {
			talentId = this.skillTree[GameEngine.pillSlots[this.bookIndex]][row];
		} else if (this.bookMode == 2) {
			talentId = this.skillTree[GameEngine.bookSlots[this.bookIndex]][row];
		}
		RenderUtil.addText((byte)4, GameEngine.talentSet[talentId].name, x, y, 33, row == this.focusRow ? 16777215 : 9784111, alpha);
	}

	void drawCounts(int x, int y, int row, int alpha) {
		byte filled = this.counts[row][0];
		byte total = this.counts[row][1];

		// All slots are first drawn empty with frame 0, 17px apart. The loop below then overdraws
		// the first filled ones with frame 1. For {2, 5}, five icons are drawn from x to x+68 and
		// the first two become filled.
		for(int i = 0; i < total; ++i) {
			this.drawIcon(x + 17 * i, y, 0, alpha);
		}

		for(int i = 0; i < filled; ++i) {
			this.drawIcon(x + 17 * i, y, 1, alpha);
		}

	}

	void drawIcon(int x, int y, int frame, int alpha) {
		// frame picks a 14x19 cell at frame*14 along the top of image 239.
		RenderUtil.addImageClipped(239, x, y, frame * 14, 0, 14, 19, 36, (byte)0, alpha);
	}

	/**
	 * Uses the same table lookup as drawTalentName but for focusRow, then wraps "name：description"
	 * into chunks of 8 for the tooltip.
	 */
	void buildTooltip(Hero hero) {
		byte talentId = 0;
		if (this.bookMode == 0) {
			if (hero.job == 1 && GameEngine.formChanged) {
				talentId = this.skillTree[hero.job + 2][this.focusRow];
			} else {
				talentId = this.skillTree[hero.job][this.focusRow];
			}
		} else if (this.bookMode == 1) {
			talentId = this.skillTree[GameEngine.pillSlots[this.bookIndex]][this.focusRow];
		} else if (this.bookMode == 2) {
			talentId = this.skillTree[GameEngine.bookSlots[this.bookIndex]][this.focusRow];
		}

		this.labels = splitIntoChunks(GameEngine.talentSet[talentId].name + "：" + GameEngine.talentSet[talentId].desc, 8);
		this.colCount = 2;
	}

	void drawConfirm(int x, int y) {
		drawFrameBox((short)211, this.spriteRects, x, 85 + y, 320, 70, 16762219, 1, false);
        // The prompt text depends on dialogStep: 0 asks to confirm the talent upgrade, any
        // other value asks whether to leave without upgrading.
        RenderUtil.addText((byte)4, dialogStep == 0 ? "确定升级天赋?" : "不升级退出?", x + 160, y + 120, 33, 0, 1);
	}

	void drawDetail(int x, int y, Hero hero, int alpha) {
		clearScreen();
		byte talentId = 0;
		if (this.bookMode == 0) {
			if (hero.job == 1 && GameEngine.formChanged) {
				talentId = this.skillTree[hero.job + 2][this.focusRow];
			} else {
				talentId = this.skillTree[hero.job][this.focusRow];
			}
		} else if (this.bookMode == 1) {
			talentId = this.skillTree[GameEngine.pillSlots[this.bookIndex]][this.focusRow];
		} else if (this.bookMode == 2) {
			talentId = this.skillTree[GameEngine.bookSlots[this.bookIndex]][this.focusRow];
		}

        // Each level of the talent is one page of the detail view.
        this.pageCount = GameEngine.talentSet[talentId].maxLevel;
        // wrap the shown level into the talent's level range
        if (pageIndex >= this.pageCount || pageIndex < 0) {
            // For example, with maxLevel 3, stepping back from 0 gives -1, and (-1+3)%3 = 2 shows
            // the last level; stepping past to 3 gives 6%3 = 0.
            pageIndex = (byte)((pageIndex + this.pageCount) % this.pageCount);
        }
		String[] lines = splitIntoChunks(GameEngine.describeTalent(GameEngine.talentSet[talentId], pageIndex), 7);
        int left = 5;
        // Centres the box in a 208px-high area, where the box is (4+n)*20+10 high. With n = 2
        // lines the box is 130px and top = (208-120-10)/2 = 39, which leaves 39px above and below.
        int top = (208 - (4 + lines.length) * 20 - 10) / 2;
        drawFrameBox((short)211, this.spriteRects, x, top + y, 176, (4 + lines.length) * 20 + 10, 16762219, 1, false);
        top += 5;
        RenderUtil.addText((byte)4, GameEngine.talentSet[talentId].name, x + left, y + top, 20, 9784111, 1);
        RenderUtil.addText((byte)4, "需等级 " + GameEngine.talentSet[talentId].reqLevel, x + left, y + top + 20, 20, 9784111, 1);
        // A requiredTalent of 100 means the talent has no prerequisite, so that line is skipped.
        if (GameEngine.talentSet[talentId].prereq != 100) {
            RenderUtil.addText((byte)4, "需天赋:" + GameEngine.talentSet[GameEngine.talentSet[talentId].prereq].name, x + left, y + top + 40, 20, 9784111, 1);
        }

        // The level label sits on the first description row, and the description text is indented
        // 40px to its right.
        RenderUtil.addText((byte)4, pageIndex + 1 + "级 ", x + left, y + top + 60, 20, 9784111, 1);

		for(int i = 0; i < lines.length; ++i) {
            RenderUtil.addText((byte)4, lines[i], x + left + 40, y + top + 60 + i * 20, 20, 9784111, 1);
		}

        // Pages are shown one-based, so pageIndex 0 appears as "1 / maxLevel".
        this.drawPager(x, y + top + 60 + lines.length * 20, pageIndex + 1, this.pageCount, 1);

		this.drawSoftKeys(-1, 1, false);
	}

	/**
	 * Centred on MapView.scrollX + 160. The back arrow is hidden on page 1, the forward arrow on
	 * the last page, and both are hidden when there is only one page.
	 */
	void drawPager(int x, int y, int currentPage, int totalPages, int alpha) {
		RenderUtil.addText((byte)4, "" + currentPage + " / " + totalPages, MapView.scrollX + 160, y + 10, 33, 0, alpha);
		if (totalPages > 1) {
			if (currentPage != 1) {
				this.drawArrowButton(MapView.scrollX + 160 - 40, y + 4, 3, 1);
			}

			if (currentPage != totalPages) {
				this.drawArrowButton(MapView.scrollX + 160 + 21, y + 4, 1, alpha);
			}
		}

	}

	void drawSkillEquipPage(Graphics g, int x, int y, Hero hero) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, 1);
		this.drawIconButton(x + 6, y + 2, 4, 1);
		this.drawBorderedBox(x + 6, y + 25, 164, 70, 0, 1);
		this.drawSummaryCard(x + 10, y + 28, hero, 1);
		this.drawStarRow(x + 62, y + 31, 1);
		this.drawStatValues(x + 62, y + 31, hero, 1);
		this.drawRepeatedSprite(1, x, y + 94, 176, 93, 0, 6890006, 1);
		this.drawRepeatedSprite(1, x, y + 93, 176, 93, 0, 16774566, 1);
		// Six slot frames in a 2x3 grid: i%2 picks a column 83px apart and i/2 picks a row 23px
		// apart.
		for (int i = 0; i < 6; i++) {
			this.drawFramedBox(x + 3 + i % 2 * 83, y + 94 + i / 2 * 23, 80, 22, 1);
		}
		this.drawFramePanel(x, y + 163, 176, 26, 1);
		this.drawSkillSlots(x + 3, y + 94, hero, 1);
		// Hero-switch arrows appear only when the party has more than one member.
		if (currentState == 48) {
			if (GameEngine.partyIds.length > 1) {
				this.drawArrowButton(x + 2, y + 59, 3, 1);
				this.drawArrowButton(x + 176 - 18, y + 59, 1, 1);
			}
			this.updateTooltip(hero);
		}
		if (currentState == 49) {
			this.drawBookList(x + 86, y + 94, 1);
			this.updateTooltip(hero);
			// The book list has countBooks() + 1 entries because entry 0 is the unequip option.
			this.drawScrollBar(x + 176 - 9, y + 94, this.equipSlot2, this.countPills() + 1, 6, 68, 1);
		}
		if (currentState == 50) {
			this.drawCandidateSkills(x + 86, y + 94, 1);
			this.updateTooltip(hero);
			this.drawScrollBar(x + 176 - 9, y + 94, this.count, this.candidates.size(), 6, 68, 1);
		}
		this.drawSoftKeys(0, 1, false);
	}

    private void drawSkillSlots(int x, int y, Hero hero, int alpha) {
        String name;

        // Draws one row per hero slot, 23px apart; a slot whose first byte is -1 is shown as
        // empty.
        for(int slot = 0; slot < hero.bookTalents.length; ++slot) {
            byte talentId = hero.bookTalents[slot][0];
            if (this.equipSlot == slot) {
                drawButtonFrame(x, y + 23 * slot, 80, 22, alpha);
            }

            if (talentId == -1) {
                name = "无";
            } else {
                name = GameEngine.talentSet[talentId].name;
            }

            RenderUtil.addText((byte)4, name, x + 40, y + 10 + 23 * slot, 33, this.equipSlot == slot ? 16777215 : 9784111, alpha);
        }

    }

	private void drawBookList(int x, int y, int alpha) {
		// Shows up to three entries starting at equipSlot2 - viewRow. For example, with equipSlot2
		// 4 and viewRow 1 it draws entries 3 to min(5, countBooks()).
		int first = this.equipSlot2 - this.viewRow;
		int last = Math.min(first + 2, this.countPills());
		drawButtonFrame(x, y + 23 * this.viewRow, 80, 22, alpha);
		for (int i = first; i <= last; i++) {
			if (i == 0) {
				RenderUtil.addText((byte)4, "卸下技能", x + 40, y + (i - first) * 23 + 10, 33,
						currentState == 49 && this.equipSlot2 == i ? 16777215 : 9784111, alpha);
			} else {
				RenderUtil.addText((byte)4, bookNames[GameEngine.bookSlots[i - 1]], x + 40, y + 10 + (i - first) * 23, 33,
						currentState == 49 && this.equipSlot2 == i ? 16777215 : 9784111, alpha);
			}
		}
	}

	private void drawCandidateSkills(int x, int y, int alpha) {
		// Same three-row window as drawBookList but over candidates; here last is capped at
		// size()-1.
		int first = this.count - this.viewRow;
		int last = Math.min(first + 2, this.candidates.size() - 1);
		drawButtonFrame(x, y + 23 * this.viewRow, 80, 22, alpha);

		for(int i = first; i <= last; ++i) {
			byte candidate = ((Integer)this.candidates.elementAt(i)).byteValue();
			// The talent id comes from computeIndex on the chosen book's id plus 5 and the
			// candidate. This needs equipSlot2 >= 1, because entry 0 is the unequip option.
			byte talentId = this.sharedSkillId(GameEngine.bookSlots[this.equipSlot2 - 1] + 5, candidate);
			RenderUtil.addText((byte) 4, GameEngine.talentSet[talentId].name, x + 40, y + 10 + 23 * (i - first), 33, currentState == 50 && this.count == i ? 16777215 : 9784111, alpha);
		}

	}

	private void updateTooltip(Hero hero) {
		if (currentState == 48) {
			byte talentId = hero.bookTalents[this.equipSlot][0];
			// An empty slot returns early, so the previous labels and colCount stay as they were.
			if (talentId == -1) {
				return;
			}
			this.labels = splitIntoChunks(GameEngine.talentSet[talentId].name + "：" + GameEngine.talentSet[talentId].desc, 8);
		}
		if (currentState == 49) {
			String text;
			if (this.equipSlot2 == 0) {
				text = "卸下技能";
			} else {
				text = bookNames[GameEngine.bookSlots[this.equipSlot2 - 1]];
			}
			this.labels = splitIntoChunks(text, 8);
		}
		if (currentState == 50) {
			byte candidate = ((Integer)this.candidates.elementAt(this.count)).byteValue();
			byte talentId = this.sharedSkillId(GameEngine.bookSlots[this.equipSlot2 - 1] + 5, candidate);
			this.labels = splitIntoChunks(GameEngine.talentSet[talentId].name + "：" + GameEngine.talentSet[talentId].desc, 8);
		}
		this.colCount = 1;
	}

	void drawLoading(int x, int y, int alpha) {
		// The bar is filled by dialogStep out of 30. After the counter passes 30, control
		// returns to previousState with actionPending set for the next screen.
		this.drawProgress(x + 28, MapView.scrollY + 120, dialogStep, 30, alpha);
		if (++dialogStep > 30) {
			setState(previousState);
			this.actionPending = true;
		}
	}

	void drawProgress(int x, int y, int value, int max, int alpha) {
		// A 132px track, 22px in from each side of the 176px panel, filled to value out of max.
		drawRepeatedSprite(1, x, y, 132, 8, 0, 6890006, alpha);
		drawRepeatedSprite(1, x + 1, y + 1, 130 * value / max, 6, 0, 16762219, alpha);
	}

	public void drawSaving(int x, int y, int alpha) {
		if (this.saving) {
			dialogStep++;
			// Ticks 1 to 30 only animate the progress bar.
			if (dialogStep <= 30) {
				this.drawProgress(x + 22, MapView.scrollY + 120, dialogStep, 30, 1);
			} else if (dialogStep <= 60) {
				// Ticks 31 to 60 attempt stepSave(0) on each call. On success the counter jumps
				// to 60, so the next call leaves the screen. If saving never succeeds, the screen
				// leaves after tick 60 without the success dialog.
				if (this.saving && this.stepSave(0)) {
					this.saveSlot = 0;
					this.showMessage(new String[]{"保存成功"});
					dialogStep = 60;
				}
			} else {
				setState(previousState);
				this.saving = false;
			}
		}
	}

	public void loadGame() {
		// Reads save slot 0. On success it flags GameEngine.scriptPending and switches to state 1; otherwise
		// it shows a no-record dialog and stays on the current screen.
		if (this.loadSlot(0, true)) {
			GameEngine.scriptPending = true;
			setState((byte)1);
		} else {
			this.showMessage(new String[]{"没有记录"});
		}

	}

	private void drawOptionMenu(Graphics g, int x, int y) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, 1);
		this.drawIconButton(x + 2, y + 4, 6, 1);
		// Each value selects a 14px-high strip of image 225 used as the label for that option row.
		byte[] labelRows = {8, 10, 3, 2, 9};
		for (int i = 0; i < labelRows.length; i++) {
			RenderUtil.addImage(232, x + 44, y + 30 + 27 * i, 20, (byte)0, 1);
			RenderUtil.addImage(232, x + 88, y + 30 + 27 * i, 20, (byte)1, 1);
			// The row equal to dialogStep gets image 226 drawn over its background.
			if (i == dialogStep) {
				RenderUtil.addImage(226, x + 44, y + 30 + 27 * dialogStep, 20, (byte)0, 1);
				RenderUtil.addImage(226, x + 88, y + 30 + 27 * dialogStep, 20, (byte)1, 1);
			}
			RenderUtil.addImageClipped(225, x + 88 - 36, y + 30 + 5 + 27 * i, 0, labelRows[i] * 14, 72, 14, 20, (byte)0, 1);
		}
		this.drawSoftKeys(0, 1, false);
	}

	private void selectItem() {
		byte[] entry = (byte[])GameEngine.bag.elementAt(this.selectedIndex);
		// Only effects 0 to 5 open the hero-target screen, state 34, with the cursor on the first
		// hero and no pending action. Other effects do nothing here.
		switch (GameEngine.itemSet[entry[1]].kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				setState((byte)34);
				this.partyCursor = 0;
				this.actionPending = false;
				break;
			default:
				break;
		}
	}

	public void applyItem(Hero hero, Item item) {
		// Effect 0 restores HP, 1 restores MP, 2 restores both (value for HP, extra for MP), and 5
		// permanently raises a base stat and recalculates. Effects 3 and 4 change nothing in this
		// method.
		switch (item.kind) {
			case 0:
				hero.hp += this.game.calcHeal(item.amount, hero.maxHp, item.duration, hero.level);
				break;
			case 1:
				hero.mp += this.game.calcHeal(item.amount, hero.maxMp, item.duration, hero.level);
				break;
			case 2:
				hero.hp += this.game.calcHeal(item.amount, hero.maxHp, 0, hero.level);
				hero.mp += this.game.calcHeal(item.duration, hero.maxMp, 0, hero.level);
				break;
			case 5:
				this.addStat(hero, item.amount, item.duration);
				hero.recalc();
				break;
			default:
				break;
		}
		// The clamps run after every effect, so a restore never leaves HP, MP or energy above
		// their maxima.
		hero.hp = Math.min(hero.hp, hero.maxHp);
		hero.mp = (short)Math.min(hero.mp, hero.maxMp);
		hero.sp = (short)Math.min(hero.sp, hero.maxSp);
		this.actionPending = false;
	}

	public void addStat(Hero hero, short stat, short delta) {
		// Maps the item stat code to a Stats.base column: 0 to 2, 1 to 5, 2 to 0, 3 to 1 and 4 to
		// 6. Unknown codes are ignored.
		switch (stat) {
			case 0:
				GameData.heroStats[hero.job][2] += delta;
				break;
			case 1:
				GameData.heroStats[hero.job][5] += delta;
				break;
			case 2:
				GameData.heroStats[hero.job][0] += delta;
				break;
			case 3:
				GameData.heroStats[hero.job][1] += delta;
				break;
			case 4:
				GameData.heroStats[hero.job][6] += delta;
				break;
			default:
				break;
		}
	}

	private void drawUseItem(int x, int y, int alpha) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, alpha);
		for (int i = 0; i < GameEngine.partyIds.length; i++) {
			this.drawCharacterCard(x + 41, y + 7 + i * 60, GameEngine.heros[GameEngine.partyIds[i]], alpha);
		}
		this.drawSoftKeys(0, 1, false);
		byte[] entry = (byte[])GameEngine.bag.elementAt(this.selectedIndex);
		// Target 1 points at the hero under partyCursor, and target 3 points at every party member.
		byte target = GameEngine.itemSet[entry[1]].mode;
		if (target == 1) {
			this.drawArrowButton(x + 13, y + 26 + this.partyCursor * 60, 1, alpha);
		} else if (target == 3) {
			for (int i = 0; i < GameEngine.partyIds.length; i++) {
				this.drawArrowButton(x + 13, y + 26 + i * 60, 1, alpha);
			}
		}
		if (this.actionPending) {
			// Effects 3 and 4 are refused on this screen with a dialog, and the item is not
			// consumed.
			if (GameEngine.itemSet[entry[1]].kind == 3 || GameEngine.itemSet[entry[1]].kind == 4) {
				this.actionPending = false;
				this.showMessage(new String[]{"无须使用"});
				return;
			}
			if (target == 1) {
				if (!this.game.canUseItem(this.partyCursor, GameEngine.itemSet[entry[1]])) {
					this.actionPending = false;
					return;
				}
				this.applyItem(GameEngine.heros[GameEngine.partyIds[this.partyCursor]], GameEngine.itemSet[entry[1]]);
			} else if (target == 3) {
				if (!this.game.canUseOnParty(GameEngine.itemSet[entry[1]])) {
					this.actionPending = false;
					return;
				}
				for (int i = 0; i < GameEngine.partyIds.length; i++) {
					this.applyItem(GameEngine.heros[GameEngine.partyIds[i]], GameEngine.itemSet[entry[1]]);
				}
			}
			// entry[0] is the stack count. A stack above 1 is decremented. The last one is
			// removed, the screen goes back to the item list (state 32) and the list cursors are
			// reset, since selectedIndex would no longer be valid.
			if (entry[0] > 1) {
				this.game.reduceBagItem(1, (byte)1, this.selectedIndex);
			} else {
				this.game.removeBagSlot(this.selectedIndex, (byte)1);
				setState((byte)32);
				this.clampSelection();
			}
		}
	}

	public void setItemStock(byte[] ids) {
		// Every item row becomes {1, id, 1}, and the list cursor is reset to the top.
		this.rewardTable = new byte[ids.length][3];
		for (int i = 0; i < ids.length; i++) {
			this.rewardTable[i][0] = 1;
			this.rewardTable[i][1] = ids[i];
			this.rewardTable[i][2] = 1;
		}
		this.selectedIndex = 0;
		this.viewRow = 0;
		this.cellCount = (short)ids.length;
		this.columnCount = 0;
	}

	public void setEquipStock(byte[] ids) {
		// Stone rows use {-1, id, 0}, which is the type and amount that drawItemDetail receives
		// for them.
		this.bonusTable = new byte[ids.length][3];
		for (int i = 0; i < ids.length; i++) {
			this.bonusTable[i][0] = -1;
			this.bonusTable[i][1] = ids[i];
			this.bonusTable[i][2] = 0;
		}
		this.selectedIndex = 0;
		this.viewRow = 0;
		this.cellCount = (short)ids.length;
		this.columnCount = 0;
	}

	public void drawShop(int x, int y, int kind, int alpha) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, alpha);
		this.drawIconButton(x + 6, y + 2, 8, alpha);
		// kind 0 shows the item table and kind 1 the stone table; it selects both the rows drawn
		// and the detail shown.
		this.drawFooterPanels(x, y + 35, alpha);
		this.drawShopPanel(x + 2, y + 37, kind, alpha);
		this.drawGoldBar(x + 88 - 36, y + 208 - 18, alpha);
		this.drawSoftKeys(0, 1, false);
	}

	void drawShopPanel(int x, int y, int kind, int alpha) {
		int width = 164;
		this.drawHeader(x, y, width, alpha);
		this.drawList(x, y + 25, 3, width, kind, alpha);
		this.drawCurrent(x + 7, y + 182, kind, alpha);
	}

	void drawHeader(int x, int y, int width, int alpha) {
        drawHeaderStrip(x, y, width, alpha);
        RenderUtil.addImageClipped(217, x + width / 6 - 12, y + 6, 46, 0, 25, 14, 20, (byte)0, alpha);
        RenderUtil.addImageClipped(217, x + width * 5 / 6 - 12, y + 6, 46, 14, 25, 14, 20, (byte)0, alpha);
    }

    void drawList(int x, int y, int rows, int width, int sel, int alpha) {
        for(int i = 0; i < rows; ++i) {
            drawHeaderStrip(x, y + 25 * i, width, alpha);
        }

        if (this.cellCount != 0) {
            drawButtonFrame(x, y + this.viewRow * 25, width, 24, alpha);
        }

        // The scroll bar tracks selectedIndex out of cellCount, while the marker is placed at
        // viewRow inside the visible rows.
        drawScrollBar(x + width + 2, y, this.selectedIndex, this.cellCount, 6, rows * 25 - 1, alpha);
        drawRows(x, y + 2, width, 25, sel, alpha);
    }

    private void drawRows(int x, int y, int width, int rowH, int sel, int alpha) {
        int first = this.selectedIndex - this.viewRow;

        Item entry;
        int row;

        Equipment item;
        short price;
        int end;
        if (sel == 0) {
            // At most three rows are drawn, from the first visible entry up to cellCount.
            end = Math.min(first + 3, this.cellCount);

            for(row = first; row < end; ++row) {
                entry = GameEngine.itemSet[this.rewardTable[row][1]];
                price = (short)(entry.price * pricePercent / 100);
                drawEntry(x, y + (row - first) * rowH, width, entry.name, price, row == this.selectedIndex, alpha);
            }
        } else if (sel == 1) {
            end = Math.min(first + 3, this.cellCount);

            for(row = first; row < end; ++row) {
                item = GameEngine.equipSet[this.bonusTable[row][1]];
                price = (short)(item.price * pricePercent / 100);
                drawEntry(x, y + (row - first) * rowH, width, item.name, price, row == this.selectedIndex, alpha);
            }
        }

    }

    public void drawEntry(int x, int y, int width, String name, int value, boolean selected, int alpha) {
		RenderUtil.addText((byte)4, name, x + width / 6 - 12, y + 10 + fontHeight / 2, 36, selected ? 16777215 : 9784111, alpha);
		// The price is centred in the right sixth using 8px per digit. For width 164 and value
		// 120, three digits start at x + 136 - 12.
		RenderUtil.drawNumber(value, 229, 0, x + width * 5 / 6 - RenderUtil.digitCount(value) * 8 / 2, y + 7 + 6, 8, 7, 0, 3, alpha);
	}

	public void drawCurrent(int x, int y, int kind, int alpha) {
		byte type = 0;
		byte id = 0;
		byte amount = 0;
		if (kind == 0) {
			type = this.rewardTable[this.selectedIndex][0];
			id = this.rewardTable[this.selectedIndex][1];
			amount = this.rewardTable[this.selectedIndex][2];
		} else if (kind == 1) {
			type = this.bonusTable[this.selectedIndex][0];
			id = this.bonusTable[this.selectedIndex][1];
			amount = this.bonusTable[this.selectedIndex][2];
		}
		loadItemLines(x, y, type, id, amount, alpha);
		this.colCount = 2;
	}

    public void buyItem(int x, int y, int alpha) {
        byte type = this.rewardTable[this.selectedIndex][0];
        byte id = this.rewardTable[this.selectedIndex][1];
        // A row of type 0 cannot be bought and returns straight to the previous screen.
        if (type == 0) {
            setState(previousState);
            return;
        }
        // The unit price is scaled by pricePercent. The total cost is the unit price times the
        // quantity chosen in the picker.
        short price = (short) (GameEngine.itemSet[id].price * pricePercent / 100);
        drawQuantityPanel(x, y, 110, 95, price, false, alpha);
        if (this.actionPending) {
            // In guided mode the camera plays sequence 11 instead of switching to state 53.
            if (GameEngine.inBattle) {
                this.game.battleUI.setState((byte)11);
            } else {
                setState((byte)53);
            }

            if (GameEngine.money >= price * this.quantity) {
                GameEngine.money -= price * this.quantity;
                GameEngine.addItem(this.quantity, id, (byte)1);
                this.showMessage(new String[]{"买入 " + GameEngine.itemSet[id].name + "×" + this.quantity});
            } else {
                this.showMessage(new String[]{"钱不够了"});
                // When the player is short of money and ScriptLoader.events[106] is 1, purchase 2
                // opens.
                if (ScriptLoader.events[106] == 1) {
                    this.purchases.startPurchase(2);
                }
            }

            this.actionPending = false;
        }
    }

    public void buyStone(int x, int y, int alpha) {
        byte id = this.bonusTable[this.selectedIndex][1];
        short price = (short)(GameEngine.equipSet[id].price * pricePercent / 100);
        drawQuantityPanel(x, y, 110, 95, price, false, alpha);
        if (this.actionPending) {
            setState((byte)55);
            if (GameEngine.money >= price * this.quantity) {
                GameEngine.money -= price * this.quantity;
                // Stones are added one call at a time, once per unit bought.
                for(int i = 0; i < this.quantity; ++i) {
                    GameEngine.addItem(-1, id, (byte)0);
                }

                this.showMessage(new String[]{"买入 " + GameEngine.equipSet[id].name + "×" + this.quantity});
            } else {
                this.showMessage(new String[]{"钱不够了"});
                if (ScriptLoader.events[106] == 1) {
                    this.purchases.startPurchase(2);
                }
            }

            this.actionPending = false;
        }
    }

	public static void resetShop() {
		instance.selectedIndex = 0;
		instance.selectedIndex = 0;
		instance.viewRow = 0;
		instance.bookMode = 0;
		// Resets the shop cursors and selects the kind-0 list, takes the row count from
		// countItems, restores the full price scale and enters shop state 35.
		instance.columnCount = 2;
		instance.cellCount = instance.countItems((int) instance.bookMode);
		pricePercent = 100;
		setState((byte)35);
	}


/*
 * Drives every frame of the game. Each paint call counts down the timers, advances the world and
 * dispatches on the static state to one screen painter. It then draws the queued sprites in depth
 * order and any hint lines on top. Alongside this it holds the menu logic for selling, equipping
 * and spending skill points, which works on GameWorld's static lists through shared cursor fields
 * such as category, selectedIndex, viewRow, listCursor and slotIndex. A skill screen needs
 * loadSkillTree before loadSkillLevels, as openSkillTree does, then raiseSkill or
 * resetSkillPoints, and finally applySkills.
 */
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
     */
    protected static final Font FONT = Font.getFont(0, 0, 8);
    protected static final byte MODE_SAVE = 5;
    protected static final byte MODE_LOAD = 6;
    protected static final byte MODE_CONFIRM = 11;
    protected static final byte MODE_STATUS = 24;
    protected static final byte MODE_ITEMS = 30;
    protected static final byte MODE_EQUIP = 31;
    protected static final byte MODE_SKILLS = 45;
    protected static final byte MODE_SYSTEM = 52;
    protected static final byte MODE_SELL = 59;
    static byte blinkTimer = 0;
    byte menuIndex = 0;
    int pageSize = 9;
    /**
     * There are seven 16x16 source rectangles {x, y, w, h} along the top row, spaced 16 pixels
     * apart; every drawPanel call here passes them.
     */
    byte[][] panelTiles = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
            {96, 0, 16, 16}};
    static int drawnSpriteCount;
    short hintScroll;
    /**
     * This is the number of frames a hint stays still before it starts to scroll.
     */
    byte hintDelay = 20;
    Vector candidateIndices;
    static boolean hintReset;
    boolean resumed = false;
    public static boolean interrupted = false;
    boolean pauseRequested = false;
    public static final int STEP = 1;

    // Sells the selected entry at half price once the quantity is confirmed.
    private void paintSellQuantity(int x, int y, int layer) {
        // The halved percentage must be in place before the price lines below read it.
        pricePercent = 50;
        byte owned = itemQuantity(selectedIndex);
        byte id = itemId((int) selectedIndex);
        byte kind = itemKind(selectedIndex);
        // Only category 0 can report 0 here, because itemQuantity always returns 1 for equipment.
        if (owned == 0) {
            return;
        }
        short price = 0;
        if (kind == 0) {
            // An item of type 6 cannot be sold, so the method puts the price back and returns to
            // the previous state without drawing the panel.
            if (GameEngine.equipSet[id].kind == 6) {
                pricePercent = 100;
                setState(previousState);
                return;
            }
            // Integer division truncates, so a price of 30 becomes 15 and a price of 1 becomes 0.
            price = (short) (GameEngine.equipSet[id].price * pricePercent / 100);
            // A kind 0 entry counts as one unit, so confirming a quantity of 1 removes the whole
            // entry.
            owned = 1;
        } else if (kind == 1) {
            price = (short) (GameEngine.itemSet[id].price * pricePercent / 100);
        }
        // With dx = 110 the 100-wide panel spans x+110 to x+210, and its centre x+160 is where
        // drawQuantityPanel centres its text.
        drawQuantityPanel(x, y, 110, 75, price, true, layer);
        if (actionPending) {
            // Math.max guarantees at least 1 gold per sale, so a truncated price of 0 with
            // quantity 3 still pays 1.
            GameEngine.money += Math.max(1, price * quantity);
            if (quantity == owned) {
                // Removing the entry shortens the list, so clampSelection runs straight after it
                // to pull the cursor back into range.
                this.game.removeBagSlot(selectedIndex, kind);
                clampSelection();
            } else if (quantity < owned) {
                this.game.reduceBagItem(quantity, kind, selectedIndex);
            }
            // State 35 paints the same shop list as 32, so the player lands back on the list.
            setState((byte) 35);
            // Clearing the flag stops the next frame from repeating the sale.
            actionPending = false;
        }
        pricePercent = 100;
    }

    /**
     * The panel is 100 wide and 60 tall, or 80 tall when halfPrice adds a banner row, and that row
     * pushes the rest down by 20 through dy. The total shown is unitPrice * quantity, so a unit
     * price of 15 at quantity 3 shows 45.
     */
    public void drawQuantityPanel(int x, int y, int dx, int dy, int unitPrice, boolean halfPrice, int layer) {
        drawFrameBox((short) 211, panelTiles, x + dx, y + dy, 100, 60 + (halfPrice ? 20 : 0), 16762219, layer, false);
        if (halfPrice) {
            RenderUtil.addText((byte) 4, "\u534a\u4ef7\u51fa\u552e", x + 160, y + dy + 13, 33, 16777215, layer);
            dy += 20;
        }
        RenderUtil.addImage(231, x + 160 - 3, y + dy + 5, 20, (byte) 0, layer);
        RenderUtil.addImage(231, x + 160 - 3, y + dy + 28, 20, (byte) 2, layer);
        drawArrowButton(x + dx + 11, y + dy + 12, 3, layer);
        drawArrowButton(x + dx + 100 - 30, y + dy + 12, 1, layer);
        drawRepeatedSprite(1, x + dx + 11 + 25, y + dy + 5 + 6, 27, 16, 0, 10766395, layer);
        RenderUtil.addText((byte) 4, new StringBuffer().append(quantity).append("").toString(), x + 160, y + dy + 19, 33, 16777215, layer);
        drawRepeatedSprite(1, x + 160 - 40, y + dy + 35, 77, 20, 0, 10766395, layer);
        RenderUtil.addImage(160, x + 160 - 38, y + dy + 38, 20, (byte) 0, layer);
        RenderUtil.drawNumber(unitPrice * quantity, 229, 0, x + 160 - 11, y + dy + 49, 8, 7, 0, 3, layer);
    }

    /**
     * Runs after an entry is removed and recounts the current category. If the cursor now lies
     * past the end it moves up one; for example, after removing the last of 5 items, index 4
     * becomes 3. When fewer than three entries remain, the list also scrolls up one. Otherwise a
     * cursor near the end pushes viewRow forward, but never beyond 2.
     */
    private void clampSelection() {
        cellCount = countItems((int) bookMode);
        if (selectedIndex > cellCount - 1) {
            selectedIndex--;
            if (cellCount - 1 < 2) {
                viewRow--;
            }
        } else if (selectedIndex <= cellCount - 1 && selectedIndex > viewRow && selectedIndex - viewRow + 2 > cellCount - 1) {
            viewRow = (byte) Math.min(viewRow + 1, 2);
        }
    }

    public int imageWidth(short image) {
        return RenderUtil.getImage(image).getWidth();
    }

    public int imageHeight(short image) {
        return RenderUtil.getImage(image).getHeight();
    }

    /**
     * Shows the message as an overlay on top of whatever state is active; paint calls paintMessage
     * while messageActive is set.
     */
    public static void showMessage(String[] lines) {
        messageStep = 0;
        messages = lines;
        messageActive = true;
    }

    /**
     * Shows the message as its own state 26 instead of an overlay. messageActive is not set, and
     * the state 26 case paints the message itself.
     */
    public static void showMessageScreen(String[] lines) {
        messageStep = 0;
        messages = lines;
        setState((byte) 26);
    }

    // The message slides in, stops at frame 4, then slides out.
    public void paintMessage() {
        if (messages == null) {
            return;
        }
        int lineCount = messages.length;
        // Each line takes 20 pixels plus a 6-pixel margin, so 2 lines give a height of 46 and a
        // top at originY + 97.
        int height = 6 + 20 * lineCount;
        // These are horizontal offsets indexed by frame: frames 0–2 slide in from the right,
        // frames 3–11 sit still, and frames 12–15 slide off to the left.
        int[] slide = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        drawFrameBox((short) 211, panelTiles, MapView.scrollX + slide[Math.min(messageStep, 15)], MapView.scrollY + 120 - height / 2, 320, height, 16762219, 9999, false);
        for (int i = 0; i < lineCount; i++) {
            RenderUtil.addText((byte) 4, messages[i], MapView.scrollX + 160 + slide[Math.min(messageStep, 15)], MapView.scrollY + 120 - height / 2 + 12 + i * 20, 33, 0, 9999);
        }
        // Frame 4 is a hold, because this method never advances from it. The slide-out starts only
        // after something outside sets the public messageStep past 4.
        if (messageStep < 4 || messageStep > 4) {
            messageStep++;
        }
        // At frame 15 the message is hidden. A message screen in state 26 then returns to battle
        // state 19 or field state 7.
        if (messageStep >= 15) {
            messageStep = 0;
            messageActive = false;
            if (currentState == 26) {
                setState(GameEngine.inBattle ? (byte) 19 : (byte) 7);
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (frameCounter % 1000 == 0) {}
        // lockCount and blinkTimer each count down by one per frame and stop at 0.
        if (lockCount > 0) {
            lockCount--;
        }
        graphics.setFont(FONT);
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        frameCounter++;
        if (messageActive) {
            paintMessage();
        }
        // The world ticks every frame whatever the state, before the state's own painter runs.
        this.game.tickFlash();
        // Negative states are the splash and loading screens shown before the title, which is
        // state 0.
        switch (currentState) {
            case -5:
                drawLoading(graphics, -5);
                break;
            case -4:
                drawLoading(graphics, -4);
                break;
            case -3:
                drawLoading(graphics, -3);
                break;
            case -2:
                drawSoundPrompt(graphics);
                break;
            case -1:
                drawLoading(graphics, -1);
                break;
            case 0:
                fillBackground(graphics, 0);
                break;
            case 1:
                fillBackground(graphics, 0);
                fadeOutToMenu(graphics);
                break;
            case 2:
                fillBackground(graphics, 0);
                drawMainMenu(graphics);
                break;
            case 3:
                drawOptionMenu(graphics, MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 4:
                drawSoundSettings(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 5:
                drawHelpScreen(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 6:
                drawAboutScreen(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 7:
                this.game.update();
                this.game.render(graphics);
                // The pause screen takes over only after this frame's world has been updated and
                // drawn.
                if (pauseRequested) {
                    currentState = 9;
                }
                break;
            case 8:
                fillBackground(graphics, 0);
                drawGameOver(MapView.scrollX, MapView.scrollY);
                break;
            case 9:
                // The pause screen draws straight onto the full 320x240 Graphics, and its colour
                // changes every third frame; 0x10 | 1 is TOP | HCENTER.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                graphics.setColor(frameCounter % 3 == 0 ? 16711680 : 16777215);
                graphics.drawString("\u6682 \u505c", 160, 120, 0x10 | 1);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", 160, 140, 0x10 | 1);
                // Clearing the request keeps state 7 from switching straight back to the pause
                // screen.
                pauseRequested = false;
                break;
            case 10:
                this.game.updateCamera();
                this.game.render(graphics);
                drawTextPage(MapView.scrollX, MapView.scrollY, 5000);
                break;
            case 11:
                this.game.updateCamera();
                this.game.render(graphics);
                drawOptionBox(MapView.scrollX, MapView.scrollY, 5000);
                break;
            case 12:
                drawSaving(MapView.scrollX + centerX, MapView.scrollY + centerY, 10);
                break;
            case 13:
                this.game.updateCamera();
                this.game.render(graphics);
                startPlay(graphics);
                break;
            case 14:
                drawTransition(graphics);
                break;
            case 15:
                drawStartScreen(graphics);
                this.game.render(graphics);
                break;
            case 16:
                fillBackground(graphics, 0);
                drawThanks();
                break;
            case 17:
                fillBackground(graphics, 0);
                drawExitScreen(MapView.scrollX, MapView.scrollY);
                break;
            case 18:
                fillBackground(graphics, 0);
                drawReturnScreen(MapView.scrollX, MapView.scrollY);
                break;
            case 19:
                this.game.battleUI.updateState();
                this.game.battleUI.renderBattle();
                break;
            case 20:
                drawBattleStart();
                break;
            case 21:
                this.game.battleUI.renderBattle();
                drawTextPage(MapView.scrollX, MapView.scrollY, 5000);
                break;
            case 22:
                this.game.battleUI.updateState();
                this.game.battleUI.renderBattle();
                advanceAfterFade();
                break;
            case 23:
                drawLoadingProgress();
                break;
            case 24:
            case 99:
                purchases.draw(graphics, MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 25:
                drawSkipScreen(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 26:
                {
                    if (GameEngine.inBattle) {
                        this.game.battleUI.renderBattle();
                    } else {
                        this.game.render(graphics);
                    }
                    paintMessage();
                    break;
                }
            case 28:
                showloading();
                break;
            case 29:
                drawDetailPanel(MapView.scrollX + centerX, MapView.scrollY + centerY, 1);
                break;
            case 30:
                drawItemPage(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 31:
                drawDetailScreen(MapView.scrollX + centerX, MapView.scrollY + centerY, GameEngine.heros[GameEngine.partyIds[partyCursor]]);
                break;
            case 32:
            case 35:
                drawPartyScreen(MapView.scrollX + centerX, MapView.scrollY + centerY, 0, 1);
                break;
            case 33:
                drawPartyScreen(MapView.scrollX + centerX, MapView.scrollY + centerY, 0, 1);
                drawActionButtons(MapView.scrollX, MapView.scrollY);
                break;
            case 34:
                drawUseItem(MapView.scrollX + centerX, MapView.scrollY + centerY, 1);
                break;
            case 36:
            case 38:
                drawHeroSkillPage(graphics, MapView.scrollX + centerX, MapView.scrollY + centerY, GameEngine.heros[GameEngine.partyIds[partyCursor]]);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
                drawTabPage(MapView.scrollX + centerX, MapView.scrollY + centerY, 1);
                break;
            case 44:
            case 45:
            case 46:
                drawDetail(GameEngine.heros[GameEngine.partyIds[partyCursor]], MapView.scrollX + centerX, MapView.scrollY + centerY, 1);
                break;
            case 47:
                drawDetail(MapView.scrollX + centerX, MapView.scrollY + centerY, GameEngine.heros[GameEngine.partyIds[partyCursor]], 1);
                break;
            case 48:
            case 49:
            case 50:
                drawSkillEquipPage(graphics, MapView.scrollX + centerX, MapView.scrollY + centerY, GameEngine.heros[GameEngine.partyIds[partyCursor]]);
                break;
            case 52:
                break;
            case 53:
                drawShop(MapView.scrollX + centerX, MapView.scrollY + centerY, 0, 10);
                break;
            case 54:
                drawShop(MapView.scrollX + centerX, MapView.scrollY + centerY, 0, 10);
                buyItem(MapView.scrollX, MapView.scrollY, 10);
                break;
            case 55:
                drawShop(MapView.scrollX + centerX, MapView.scrollY + centerY, 1, 10);
                break;
            case 56:
                drawShop(MapView.scrollX + centerX, MapView.scrollY + centerY, 1, 10);
                buyStone(MapView.scrollX, MapView.scrollY, 10);
                break;
            case 58:
                drawPartyScreen(MapView.scrollX + centerX, MapView.scrollY + centerY, 0, 1);
                paintSellQuantity(MapView.scrollX, MapView.scrollY, 10);
                break;
            case 59:
                drawShopMenu(MapView.scrollX + centerX, MapView.scrollY + centerY);
                break;
            case 115:
                drawPromo(graphics, MapView.scrollX, MapView.scrollY);
                break;
            default:
                break;
        }
        // Every state's queued sprites are drawn after its painter in depth order, and hints go
        // last so they sit above them.
        flushSprites(graphics);
        paintHints(graphics);
    }

    /**
     * Records how many sprites were drawn, then empties the queue so the next frame starts with
     * none.
     */
    private void flushSprites(Graphics graphics) {
        sortSprites();
        drawnSpriteCount = RenderUtil.drawOrderCount;
        for (int i = 0; i < RenderUtil.drawOrderCount; i++) {
            RenderUtil.drawCommand(graphics, RenderUtil.drawOrder[i]);
        }
        RenderUtil.drawOrderCount = 0;
    }

    // Insertion sort of the queued sprites by depth.
    private void sortSprites() {
        int start = 0;
        for (int j = 1; j < RenderUtil.drawOrderCount; j++) {
            // Only a sprite shallower than the one before it enters the shift loop, and equal
            // depths keep their queue order. For example, depths [5,9,3] shift to [5,9,9], then to
            // [5,5,9], and the 3 is placed at the front to give [3,5,9].
            if (RenderUtil.drawLayer[RenderUtil.drawOrder[j]] < RenderUtil.drawLayer[RenderUtil.drawOrder[j - 1]]) {
                int key = RenderUtil.drawOrder[j];
                int i = j - 1;
                do {
                    RenderUtil.drawOrder[i + 1] = RenderUtil.drawOrder[i];
                } while (--i >= 0 && RenderUtil.drawLayer[key] < RenderUtil.drawLayer[RenderUtil.drawOrder[i]]);
                RenderUtil.drawOrder[i + 1] = key;
            }
        }
    }

    // Queues the current task as the field's hint while a script shows it; paintHints draws it.
    static void paintHint() {
        if (GameData.tasks == null) instance.game.loadTasks();
        instance.labels = splitIntoChunks(GameData.tasks[taskIndex][1], 8);
        instance.colCount = 2;
    }

    // Draws the queued hint lines, scrolling them when they exceed the visible rows.
    private void paintHints(Graphics graphics) {
        // labels is cleared at the end of every call, so the hints must be queued again each
        // frame to stay visible.
        if (labels == null) {
            return;
        }
        // A reset restarts the scroll and the delay; this method does not clear the flag.
        if (hintReset) {
            hintScroll = 0;
            hintDelay = 20;
        }
        int left = 8 + centerX;
        int top = centerY;
        // The top depends on the row count so the box keeps the same bottom edge: 166+20, 145+42
        // and 124+62 all end at about 186.
        switch (colCount) {
            case 1:
                top += 166;
                break;
            case 2:
                top += 145;
                break;
            case 3:
                top += 124;
                break;
            default:
                break;
        }
        graphics.setClip(left, top, 160, colCount == 3 ? 62 : colCount == 2 ? 42 : 20);
        graphics.setColor(16777215);
        if (hintDelay > 0) {
            hintDelay--;
        }
        // Once the delay is over, the text scrolls one pixel per frame, but only when there are
        // more lines than rows. With 4 lines and 2 rows it wraps at 82 to -40, so the text comes
        // back in from below.
        if (labels.length > colCount && hintDelay == 0 && ++hintScroll == labels.length * 21 - 2) {
            hintScroll = (short) (colCount * -21 + 2);
        }
        for (int i = 0; i < labels.length; i++) {
            // Anchor 0x10 | 4 is TOP | LEFT, and each line sits 21 pixels below the previous one,
            // moved up by the scroll.
            graphics.drawString(labels[i], left, top + 10 - fontHeight / 2 + i * 21 - hintScroll, 0x10 | 4);
        }
        labels = null;
    }

    /**
     * Kind 0 counts inventory entries, kind 1 counts equipment entries, and any other kind gives
     * 0.
     */
    public short countItems(int kind) {
        short count = 0;
        if (kind == 0) {
            count = (short) GameEngine.bag.size();
        } else if (kind == 1) {
            count = (short) GameEngine.wareHouse.size();
        }
        return (short) Math.max(count, 0);
    }

    /**
     * Entries are byte arrays holding the quantity at [0], the id at [1] and the kind at [2].
     * These lookups choose the list by the category field and ignore any argument.
     */
    private byte itemQuantity(int index) {
        byte value = 0;
        if (bookMode == 0) {
            value = ((byte[]) GameEngine.bag.elementAt(index))[0];
        } else if (bookMode == 1) {
            value = 1;
        }
        return value;
    }

    private byte itemId(int index) {
        byte value = 0;
        if (bookMode == 0) {
            value = ((byte[]) GameEngine.bag.elementAt(index))[1];
        } else if (bookMode == 1) {
            value = ((byte[]) GameEngine.wareHouse.elementAt(index))[1];
        }
        return value;
    }

    private byte itemKind(int index) {
        byte value = 0;
        if (bookMode == 0) {
            value = ((byte[]) GameEngine.bag.elementAt(index))[2];
        } else if (bookMode == 1) {
            value = ((byte[]) GameEngine.wareHouse.elementAt(index))[2];
        }
        return value;
    }

    /**
     * Tab 0 always uses 2 columns; other tabs use 3 for gear in category 1 or 3, and 2 for all
     * other gear.
     */
    int columnCount(byte tab, byte gearId) {
        if (tab == 0) {
            return 2;
        }
        if (GameEngine.itemSet[gearId].kind != 1) {
            if (GameEngine.itemSet[gearId].kind != 3) {
                return 2;
            }
        }
        return 3;
    }

    // Cursor 0 takes off the item in the slot; any other cursor puts on the chosen candidate.
    private void equipSelected(Hero member) {
        // Each slot stores an item id at [0], with -1 meaning empty, and another byte at [1]. Both
        // go back to the bag when the item is taken off.
        if (listCursor == 0) {
            if (member.equips[rowIndex2][0] == -1) {
                return;
            }
            GameEngine.addItem(member.equips[rowIndex2][1], member.equips[rowIndex2][0], (byte) 0);
            // Slot 3 carries an extra bonus, which is moved from the old id to -1 before the slot
            // is emptied.
            if (rowIndex2 == 3) {
                GameEngine.applyEquipSkills(member, member.equips[rowIndex2][0], -1);
            }
            GameEngine.clearSlotRow(rowIndex2, member.equips);
        } else {
            // Row 0 of the list is the take-off row, so candidate n is shown at cursor n+1.
            byte[] entry = (byte[]) items.elementAt(listCursor - 1);
            int index = ((Integer) candidateIndices.elementAt(listCursor - 1)).intValue();
            // The item's level must not exceed the member's level; otherwise only a message is
            // shown.
            if (GameEngine.equipSet[entry[1]].grade <= member.level) {
                if (member.equips[rowIndex2][0] == -1) {
                    this.game.removeBagSlot(index, (byte) 0);
                    candidateIndices.removeElementAt(listCursor - 1);
                    member.equips[rowIndex2][0] = entry[1];
                    member.equips[rowIndex2][1] = entry[0];
                    if (rowIndex2 == 3) {
                        GameEngine.applyEquipSkills(member, -1, member.equips[rowIndex2][0]);
                    }
                } else {
                    // The old item goes back to the bag, and its slot 3 bonus is swapped, before
                    // the new id is written. This order lets applyEquipSkills see both the old and
                    // the new id.
                    GameEngine.addItem(member.equips[rowIndex2][1], member.equips[rowIndex2][0], (byte) 0);
                    if (rowIndex2 == 3) {
                        GameEngine.applyEquipSkills(member, member.equips[rowIndex2][0], entry[1]);
                    }
                    member.equips[rowIndex2][0] = entry[1];
                    member.equips[rowIndex2][1] = entry[0];
                    this.game.removeBagSlot(index, (byte) 0);
                    candidateIndices.removeElementAt(listCursor - 1);
                }
            } else {
                showMessage(new String[]{"\u7b49\u7ea7\u4e0d\u591f"});
            }
        }
        // Stats are recalculated after every path, including the one that fails the level check.
        member.recalc();
    }

    /**
     * Works like clampSelection, but over the candidate list with a three-row window, and counts
     * the cursor from 1 because of the take-off row.
     */
    private void clampCandidate() {
        if (listCursor > items.size()) {
            listCursor--;
            if (items.size() < 3) {
                viewRow--;
            }
        } else if (listCursor <= items.size() && listCursor > viewRow && listCursor - viewRow + 3 > items.size()) {
            viewRow = (byte) Math.min(viewRow + 1, 3);
        }
    }

    /**
     * Looks up the kinds allowed by the current member's job for the selected slot.
     */
    private byte[] allowedKinds() {
        byte job = GameEngine.heros[GameEngine.partyIds[partyCursor]].job;
        return GameData.portraitFrames[job][rowIndex2];
    }

    /**
     * Builds two parallel vectors: the matching equipment entries, and their indices in
     * GameEngine.wareHouse. The index is what removeItem needs once a candidate is chosen.
     */
    private void collectCandidates(byte[] kinds) {
        items = new Vector();
        candidateIndices = new Vector();
        for (int i = 0; i < GameEngine.wareHouse.size(); i++) {
            byte[] entry = (byte[]) GameEngine.wareHouse.elementAt(i);
            if (contains(kinds, GameEngine.equipSet[entry[1]].kind)) {
                items.addElement(entry);
                candidateIndices.addElement(new Integer(i));
            }
        }
    }

    private boolean contains(byte[] values, byte value) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    void openSkillTree() {
        loadSkillTree();
        loadSkillLevels(GameEngine.heros[GameEngine.partyIds[partyCursor]]);
    }

    /**
     * Category 0 has one row per job, indexed by member.job. Categories 1 and 2 have one row per
     * branch, and their ids follow sharedSkillId, so row 0 col 0 is 16 and row 4 col 3 is 35.
     */
    void loadSkillTree() {
        if (bookMode == 0) {
            skillTree = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {12, 13, 14, 15}, {8, 9, 10, 11}};
        } else if (bookMode == 1) {
            skillTree = new byte[][]{{16, 17, 18, 19}, {20, 21, 22, 23}, {24, 25, 26, 27}, {28, 29, 30, 31},
                    {32, 33, 34, 35}};
        } else if (bookMode == 2) {
            skillTree = new byte[][]{{36, 37, 38, 39}, {40, 41, 42, 43}, {44, 45, 46, 47}, {48, 49, 50, 51},
                    {52, 53, 54, 55}};
        }
    }

    void clearSkillTree() {
        skillTree = null;
    }

    /**
     * Builds {current level, max level} for each skill in the selected row. Resetting pendingCount
     * means a later reset refunds only the points spent since this load.
     */
    void loadSkillLevels(Hero member) {
        if (bookMode == 0) {
            counts = new byte[skillTree[member.job].length][2];
            for (int i = 0; i < skillTree[member.job].length; i++) {
                byte skill = skillTree[member.job][i];
                counts[i][0] = learnedLevel(member, (int) skill);
                counts[i][1] = GameEngine.talentSet[skill].maxLevel;
            }
        } else if (bookMode == 1) {
            byte branch = GameEngine.pillSlots[bookIndex];
            counts = new byte[skillTree[branch].length][2];
            for (int i = 0; i < skillTree[branch].length; i++) {
                byte skill = skillTree[branch][i];
                counts[i][0] = sharedSkillLevel(skill);
                counts[i][1] = GameEngine.talentSet[skill].maxLevel;
            }
        } else if (bookMode == 2) {
            byte branch = GameEngine.bookSlots[bookIndex];
            counts = new byte[skillTree[branch].length][2];
            for (int i = 0; i < skillTree[branch].length; i++) {
                byte skill = skillTree[branch][i];
                counts[i][0] = sharedSkillLevel(skill);
                counts[i][1] = GameEngine.talentSet[skill].maxLevel;
            }
        }
        pendingCount = 0;
    }

    /**
     * Scans the member's {skill, level} pairs and keeps the last match; it returns 0 when the
     * skill is absent or member.skills is null.
     */
    byte learnedLevel(Hero member, int skill) {
        byte level = 0;
        for (int i = 0; member.talents != null && i < member.talents.length; i++) {
            if (member.talents[i][0] == skill) {
                level = member.talents[i][1];
            }
        }
        return level;
    }

    byte sharedSkillLevel(int skill) {
        byte level = 0;
        for (int row = 0; row < GameEngine.skillLevels.length; row++) {
            for (int col = 0; col < GameEngine.skillLevels[row].length; col++) {
                if (sharedSkillId(row, col) == skill) {
                    level = GameEngine.skillLevels[row][col];
                }
            }
        }
        return level;
    }

    /**
     * Maps a grid cell to its skill id; for example, row 1 col 2 gives 22.
     */
    byte sharedSkillId(int row, int col) {
        return (byte) (row * 4 + col + 16);
    }

    void clearSkillLevels() {
        counts = null;
    }

    /**
     * The level is capped at its maximum, and each call moves one point from GameEngine.talentPoints
     * into pendingCount.
     */
    void raiseSkill(byte row) {
        byte current = counts[row][0];
        byte max = counts[row][1];
        counts[row][0] = (byte) Math.min(current + 1, max);
        pendingCount++;
        GameEngine.talentPoints--;
    }

    /**
     * Refunds the points spent since the last load and rereads the stored levels, which throws
     * away any pending raises.
     */
    void resetSkillPoints() {
        GameEngine.talentPoints += pendingCount;
        loadSkillLevels(GameEngine.heros[GameEngine.partyIds[partyCursor]]);
    }

    /**
     * Does nothing unless points were spent. Active skills (mode 0) that are new to the member are
     * announced and granted. After that the member's skill list is replaced with the new selection
     * and the screen moves to state 41.
     */
    void applySkills(byte slot) {
        if (pendingCount == 0) {
            return;
        }
        Hero member = GameEngine.heros[GameEngine.partyIds[slot]];
        // The difference between the new selection's active skills and those already learned sets
        // the size of the message array.
        int newCount = countActiveSkills(member) - countLearnedActive(member);
        if (newCount != 0) {
            String[] lines = new String[newCount];
            byte line = 0;
            byte[][] chosen = collectSkills(member);
            for (int i = 0; i < chosen.length; i++) {
                if (GameEngine.talentSet[chosen[i][0]].mode == 0 && isNewSkill(member, chosen[i][0])) {
                    // When GameEngine.formChanged is set and the member is party 1, the granted skill
                    // is the one four ids further on, so chosen skill 2 grants skill 6.
                    int offset = GameEngine.formChanged && GameEngine.partyIds[slot] == 1 ? 4 : 0;
                    lines[line] = new StringBuffer().append(member.name).append("\u5b66\u4f1a\u4e86")
                            .append(GameEngine.talentSet[chosen[i][0] + offset].name).toString();
                    GameEngine.learnSkill(member, GameEngine.talentSet[chosen[i][0] + offset].skillId);
                    line++;
                }
            }
            showMessage(lines);
        }
        member.talents = collectSkills(member);
        member.recalc();
        member.refresh();
        setState((byte) 41);
    }

    byte countActiveSkills(Hero member) {
        byte[][] chosen = collectSkills(member);
        byte count = 0;
        for (int i = 0; i < chosen.length; i++) {
            if (GameEngine.talentSet[chosen[i][0]].mode == 0) {
                count++;
            }
        }
        return count;
    }

    byte countLearnedActive(Hero member) {
        byte count = 0;
        for (int i = 0; member.talents != null && i < member.talents.length; i++) {
            if (GameEngine.talentSet[member.talents[i][0]].mode == 0) {
                count++;
            }
        }
        return count;
    }

    // Builds {skill, level} pairs for every skill with at least one point.
    byte[][] collectSkills(Hero member) {
        byte[][] list = null;
        byte count = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][0] > 0) {
                count++;
            }
        }
        byte[][] chosen = new byte[count][2];
        byte next = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][0] > 0) {
                chosen[next][0] = skillTree[member.job][i];
                chosen[next][1] = counts[i][0];
                next++;
            }
        }
        return chosen;
    }

    /**
     * Returns false as soon as the member already has the skill, and true when member.skills is
     * null.
     */
    boolean isNewSkill(Hero member, byte skill) {
        for (int i = 0; member.talents != null && i < member.talents.length; i++) {
            if (member.talents[i][0] == skill) {
                return false;
            }
        }
        return true;
    }

/*
 * Turns per-column counts into learned skill levels, assigns learned skills to heroes' skill
 * slots, and saves the game in one MIDP record store, all from a Canvas. Record ids 1 and 2 hold
 * save slots 0 and 1, and record id 3 holds ProgressStore.smsDb. Every store operation opens the
 * shared static recordStore and closes it again before returning. Saving runs as a step machine in
 * stepSave, driven by saveStep, and loadSlot reads the same byte stream back in exactly the
 * order it was written. The skill methods read and write GameEngine.skillLevels rows chosen
 * through bookRows or pillRows, using the counts and skillTree tables held here.
 */
  /**
   * Temporary buffer of 3-byte entries used while streaming the warehouse and bag; it is set to
   * null after use.
   */
  byte[][] scratch;


    /**
     * Learns the skills a book adds: it builds the [skillId, count] pairs, works out how many were
     * newly unlocked, and reports each one through showMessage. For example, counts {2,0,1,0}
     * against row levels {2,0,0,0} give 2 pairs and 1 already unlocked, so newCount is 1.
     */
    void learnTierSkills()
   {
    if (this.pendingCount == 0)
     return;
    byte candidates[][] = collectAvailable();
    byte skillRow = GameEngine.pillSlots[this.bookIndex];
    // The difference counts the columns that are nonzero in counts but still zero in the row. An
    // empty array is never passed to showMessage, because a zero difference skips the block.
    int newCount = candidates.length - countUnlocked(skillRow);
    if (newCount != 0)
    {
     String msgs[] = new String[newCount];

     byte k = 0;
     for (int i = 0; i < candidates.length; i++)
     {
      // A candidate produces a message only when its id matches a column whose level is still
      // zero, so skills learned earlier stay silent.
      if (canUnlock(skillRow, candidates[i][0]))
      {
       msgs[k] = ("\u5b66\u4f1a\u4e86" + GameEngine.talentSet[candidates[i][0]].name);
       GameEngine.learnSkillByEquip(skillRow, GameEngine.talentSet[candidates[i][0]].skillId);

       k = (byte) (k + 1);
 }
 }
     showMessage(msgs);
 }

    // The counts are copied into the row only after every canUnlock check, because those checks
    // depend on the old zero levels.
    applyCounts(skillRow);
    Hero.refreshSlot(skillRow);
    setState((byte) 42);
}

    /**
     * Uses two passes: the first counts the rows with a positive count so the array can be sized
     * exactly, and the second fills {skill id from skillTree, count}. If no count is positive,
     * the result is an empty array.
     */
    byte[][] collectAvailable()
   {
    byte[][] list = null;

    byte total = 0;
    for (int i = 0; i < this.counts.length; i++)
     if (this.counts[i][0] > 0)
      total = (byte) (total + 1);
    list = new byte[total][2];
    byte idx = 0;
    for (int i = 0; i < this.counts.length; i++)
     if (this.counts[i][0] > 0)
     {
      if (this.bookMode == 1)
      {
       list[idx][0] = this.skillTree[GameEngine.pillSlots[this.bookIndex]][i];
 }
      else
      {
       list[idx][0] = this.skillTree[GameEngine.bookSlots[this.bookIndex]][i];
 }

      list[idx][1] = this.counts[i][0];
      idx = (byte) (idx + 1);
 }
    return list;
}

    /**
     * Counts the columns of a skill row whose level is above zero.
     */
    byte countUnlocked(int row)
   {
    byte unlocked = 0;
    for (int i = 0; i < GameEngine.skillLevels[row].length; i++)
     if (GameEngine.skillLevels[row][i] > 0)
      unlocked = (byte) (unlocked + 1);
    return unlocked;
}

    /**
     * Returns true when some column of the row maps to skillId through computeIndex and its level
     * is still 0.
     */
    boolean canUnlock(int row, byte skillId)
   {
    for (int i = 0; i < GameEngine.skillLevels[row].length; i++)
     if (sharedSkillId(row, i) == skillId && GameEngine.skillLevels[row][i] == 0)
      return true;
    return false;
}

    /**
     * Overwrites every level in the row with column 0 of counts, so counts needs at least as many
     * rows as the skill row has columns.
     */
    void applyCounts(int row)
   {
    for (int i = 0; i < GameEngine.skillLevels[row].length; i++)
     GameEngine.skillLevels[row][i] = this.counts[i][0];
}

    /**
     * Pill version of learnTierSkills, working on row pillRows[bookIndex] + 5. It reports new
     * skills the same way, but it does not call learnTalent. Instead it refreshes prices and
     * heroes and then moves to state 43.
     */
    void learnFixedSkills()
   {
    if (this.pendingCount == 0)
     return;

    int skillRow = GameEngine.bookSlots[this.bookIndex] + 5;
    byte candidates[][] = collectAvailable();
    int newCount = candidates.length - countUnlocked(skillRow);
    if (newCount != 0)
    {
     String msgs[] = new String[newCount];

     byte k = 0;
     for (int i = 0; i < candidates.length; i++)
     {
      if (canUnlock(skillRow, candidates[i][0]))
      {
       msgs[k] = ("\u5b66\u4f1a\u4e86" + GameEngine.talentSet[candidates[i][0]].name);

       k = (byte) (k + 1);
 }
 }
     showMessage(msgs);
 }

    applyCounts(skillRow);
    this.game.refreshSlotLevels();
    this.game.recalcHeroes();
    setState((byte) 43);
}

    /**
     * Puts the candidate at position count into a hero's slot. The slot stores the skill id in
     * column 0 and the current level from the same pill row in column 1. buildCandidates must have
     * been run for that row, because picked is a column index from it.
     */
    private void setSlot(byte targetHero, byte slotIndex)
   {
    Hero hero = GameEngine.heros[GameEngine.partyIds[targetHero]];
    byte picked = ((Integer) this.candidates.elementAt(this.count)).byteValue();
    hero.bookTalents[slotIndex][0] = sharedSkillId(GameEngine.bookSlots[this.equipSlot2 - 1] + 5, picked);
    hero.bookTalents[slotIndex][1] = GameEngine.skillLevels[GameEngine.bookSlots[this.equipSlot2 - 1] + 5][picked];
    hero.recalc();
}

    /**
     * Marks the slot empty by setting both the id and the level to -1, then recalculates the hero
     * so the removal takes effect.
     */
    void clearSlot(byte targetHero, byte slotIndex)
   {
    Hero hero = GameEngine.heros[GameEngine.partyIds[targetHero]];
    hero.bookTalents[slotIndex][0] = -1;
    hero.bookTalents[slotIndex][1] = -1;
    hero.recalc();
}

    /**
     * Collects the columns of a row that have a nonzero level and whose skill id is not yet placed
     * in any party member's slot.
     */
    private void buildCandidates(int row)
   {
    this.candidates = new Vector();
    for (int i = 0; i < GameEngine.skillLevels[row].length; i++)
     if ((GameEngine.skillLevels[row][i] != 0) && (isUnused(sharedSkillId(row, i))))
    {
      this.candidates.addElement(new Integer(i));
 }
}

    /**
     * Only heroes listed in GameEngine.partyIds are scanned, so a skill held by a hero outside the party
     * still counts as unused.
     */
    boolean isUnused(int skillId)
   {
    for (int i = 0; i < GameEngine.partyIds.length; i++)
     for (int j = 0; j < GameEngine.heros[GameEngine.partyIds[i]].bookTalents.length; j++)
      if (GameEngine.heros[GameEngine.partyIds[i]].bookTalents[j][0] == skillId)
       return false;
    return true;
}

    void clearCandidates()
   {
    this.candidates = null;
}

    /**
     * Removes the whole store, which holds both save slots and the smsDb record. Any failure is
     * only printed.
     */
    public void deleteStore()
   {
    try
    {
     RecordStore recordStore3 = recordStore;

     String recordName = "sg_gwlr";

     RecordStore.deleteRecordStore(recordName);
 }
    catch (Exception e)
    {
     e.printStackTrace();
 }
}

    private static void openStore()
   {
    try
    {
     RecordStore recordStore5 = recordStore;

     String recordName = "sg_gwlr";

     // Passing true creates the store if it does not exist yet.
     recordStore = RecordStore.openRecordStore(recordName, true);
 }
    catch (Exception e)
    {
     e.printStackTrace();
 }
}

    private static void closeStore()
   {
    try
    {
     recordStore.closeRecordStore();
 }
    catch (Exception e)
    {
     e.printStackTrace();
 }
}

    /**
     * Runs its seeding only on an empty store. On a new store, record ids start at 1, so the three
     * adds produce ids 1 and 2 (blank slot headers) and id 3 (smsDb).
     */
    public void initStore()
   {
    openStore();
    try
    {
     int count2 = recordStore.getNumRecords();
     if (count2 >= 1) { closeStore(); return; }

     byte[] temp = {0, 0, 0, 0};
     recordStore.addRecord(temp, 0, temp.length);
     recordStore.addRecord(temp, 0, temp.length);

     recordStore.addRecord(ProgressStore.smsDb, 0, ProgressStore.smsDb.length);
     recordStore.closeRecordStore();
 }
    catch (Exception e) {}
}

    /**
     * Fills ProgressStore.smsDb in place from record 3. If that record does not exist, it stores
     * the current array as a new record instead. The finally block closes the store on every path.
     */
    public void loadSmsDb()
   {
    openStore();
    try
    {
     DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));

     in.read(ProgressStore.smsDb);
     in.close();
 }
    catch (InvalidRecordIDException e)
    {
     try
     {
      recordStore.addRecord(ProgressStore.smsDb, 0, ProgressStore.smsDb.length);
 }
     catch (RecordStoreException e2)
     {
      System.out.println("readSmsDB addRecord error!");
 }
 }
    catch (Exception e) {}
    finally
    {
     closeStore();
 }
}

    /**
     * Writes smsDb over record 3, and adds it as a new record when id 3 is missing.
     */
    public static void saveSmsDb()
   {
    openStore();
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(o);
    try
    {
     out.write(ProgressStore.smsDb);
     byte[] arrayOfByte = o.toByteArray();
     recordStore.setRecord(3, arrayOfByte, 0, arrayOfByte.length);
     o.close();
     out.close();
 }
    catch (InvalidRecordIDException e)
    {
     try
     {
      recordStore.addRecord(ProgressStore.smsDb, 0, ProgressStore.smsDb.length);
 }
     catch (RecordStoreException e2)
     {
      System.out.println("writeSmsDB addRecord error!");
 }
 }
    catch (Exception e) {}
    finally
    {
     closeStore();
 }
}

    /**
     * The Calendar fields used are MONTH (zero-based, hence the +1), DAY_OF_MONTH, HOUR_OF_DAY and
     * MINUTE. A stamped header therefore always has a day of at least 1.
     */
    void stampSaveTime(int slot)
   {
    saveData[slot][0] = (byte) (this.calendar.get(Calendar.MONTH) + 1);
    saveData[slot][1] = (byte) this.calendar.get(Calendar.DAY_OF_MONTH);
    saveData[slot][2] = (byte) this.calendar.get(Calendar.HOUR_OF_DAY);
    saveData[slot][3] = (byte) this.calendar.get(Calendar.MINUTE);
    saveRecords[slot] = GameEngine.partyIds;
    saveBlobs[slot] = new byte[GameEngine.partyIds.length];
    for (int i = 0; i < GameEngine.partyIds.length; i++)
     saveBlobs[slot][i] = GameEngine.heros[GameEngine.partyIds[i]].level;
}

    // Advances the save one step per call; returns true once all steps are done.
    public boolean stepSave(int slot)
   {
    // A fresh Calendar is fetched on every call, so the time recorded is the one current at step
    // 2.
    this.calendar = Calendar.getInstance();
    // Steps not listed here, including 0, 1 and 5 to 7, only advance saveStep. Starting from
    // 2, the seventh call returns true: calls one to three capture state, open the store and write
    // it, calls four to six step through to 8, and the seventh call hits case 8.
    switch (this.saveStep)
    {
     case 2:
     // The current actor's position, facing and visibility become the spawn point, so they are
     // written in step 4 and restored as the resume position.
     GameEngine.setSpawn(GameEngine.mapObjects[GameEngine.heroShow].getTargetX(), GameEngine.mapObjects[GameEngine.heroShow].getTargetFootY(), GameEngine.mapObjects[GameEngine.heroShow].facing, GameEngine.mapObjects[GameEngine.heroShow].visible);
     stampSaveTime(slot);
     break;

     case 3:
      openStore();
     break;

     case 4:
      try
     {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(o);

      // Header layout: 4 time bytes, the party size, the party indices and the class ids. loadSlot
      // reads this prefix without applying any other state.
      for (int i = 0; i < saveData[slot].length; i++)
       out.writeByte(saveData[slot][i]);
      out.writeByte(saveRecords[slot].length);
      for (int i = 0; i < saveRecords[slot].length; i++)
       out.writeByte(saveRecords[slot][i]);
      for (int i = 0; i < saveBlobs[slot].length; i++)
       out.writeByte(saveBlobs[slot][i]);
      for (int i = 0; i < 300; i++)
       out.writeByte(ScriptLoader.events[i]);
      out.writeShort(GameEngine.locateX);
      out.writeShort(GameEngine.locateY);
      out.writeShort(GameEngine.locateD);
      out.writeBoolean(GameEngine.locateFlip);
      out.writeByte(GameEngine.heroShow);
      out.writeByte(shopMenuRows);
      out.writeByte(lastState);
      out.writeByte(GameEngine.scriptState);
      out.writeShort(taskIndex);
      out.writeByte(MapView.musicId);
      out.writeInt(MapView.selectedType);
      out.writeInt(MapView.cursorY);
      out.writeInt(MapView.cursorX);
      out.writeInt(GameEngine.money);
      out.writeShort(GameEngine.talentPoints);
      // Each warehouse entry is written as exactly 3 bytes after an int count; loadSlot reads it
      // back with the same fixed width.
      out.writeInt(GameEngine.wareHouse.size());
      if (GameEngine.wareHouse.size() != 0)
      {
       this.scratch = new byte[GameEngine.wareHouse.size()][3];
       for (int i = 0; i < GameEngine.wareHouse.size(); i++)
       {
        byte[] temp = (byte[]) (byte[]) GameEngine.wareHouse.elementAt(i);
        for (int j = 0; j < temp.length; j++)
         this.scratch[i][j] = temp[j];
 }
       for (int i = 0; i < this.scratch.length; i++)
        for (int j = 0; j < this.scratch[i].length; j++)
         out.writeByte(this.scratch[i][j]);
 }
      out.writeInt(GameEngine.bag.size());
      if (GameEngine.bag.size() != 0)
      {
       this.scratch = new byte[GameEngine.bag.size()][3];
       for (int i = 0; i < GameEngine.bag.size(); i++)
       {
        byte[] temp = (byte[]) (byte[]) GameEngine.bag.elementAt(i);
        for (int j = 0; j < temp.length; j++)
         this.scratch[i][j] = temp[j];
 }
       for (int i = 0; i < this.scratch.length; i++)
        for (int j = 0; j < this.scratch[i].length; j++)
         out.writeByte(this.scratch[i][j]);
 }
      // loadSlot assumes the shapes it rebuilds: skillLevels 10 by 4, bookRows 5 and pillRows 5.
      // Arrays of any other size would shift every later field in the stream.
      for (int i = 0; i < GameEngine.skillLevels.length; i++)
       for (int j = 0; j < GameEngine.skillLevels[i].length; j++)
        out.writeByte(GameEngine.skillLevels[i][j]);
      for (int i = 0; i < GameEngine.pillSlots.length; i++)
       out.writeByte(GameEngine.pillSlots[i]);
      for (int i = 0; i < GameEngine.bookSlots.length; i++)
       out.writeByte(GameEngine.bookSlots[i]);
      this.scratch = null;
      for (int i = 0; i < GameData.records.length; i++)
       for (int j = 0; j < GameData.records[i].length; j++)
        out.writeShort(GameData.records[i][j]);
      out.writeByte(GameEngine.partyIds.length);
      for (int i = 0; i < GameEngine.partyIds.length; i++)
       out.writeByte(GameEngine.partyIds[i]);
      // All three heroes are written, whether or not they are in the party.
      for (int i = 0; i < 3; i++)
      {
       out.writeByte(GameEngine.heros[i].level);
       out.writeShort(GameEngine.heros[i].hp);
       out.writeShort(GameEngine.heros[i].mp);
       out.writeShort(GameEngine.heros[i].exp);
       out.writeShort(GameEngine.heros[i].sp);
       for (int j = 0; j < GameEngine.heros[i].equips.length; j++)
        for (int k = 0; k < GameEngine.heros[i].equips[j].length; k++)
         out.writeByte(GameEngine.heros[i].equips[j][k]);
       // A null array is written as a count of 0. On load, a zero count leaves the hero's existing
       // array as it was.
       out.writeByte(GameEngine.heros[i].skills == null ? 0 : GameEngine.heros[i].skills.length);
       if (GameEngine.heros[i].skills != null)
        for (int j = 0; j < GameEngine.heros[i].skills.length; j++)
         out.writeByte(GameEngine.heros[i].skills[j]);
       out.writeByte(GameEngine.heros[i].talents == null ? 0 : GameEngine.heros[i].talents.length);
       if (GameEngine.heros[i].talents != null)
        for (int j = 0; j < GameEngine.heros[i].talents.length; j++)
         for (int k = 0; k < GameEngine.heros[i].talents[j].length; k++)
          out.writeByte(GameEngine.heros[i].talents[j][k]);
       // loadSlot rebuilds skillSlots as 3 by 2 and statusEffects as n by 2, so those shapes must
       // hold here.
       for (int j = 0; j < GameEngine.heros[i].bookTalents.length; j++)
        for (int k = 0; k < GameEngine.heros[i].bookTalents[j].length; k++)
         out.writeByte(GameEngine.heros[i].bookTalents[j][k]);
 }
      out.writeBoolean(GameEngine.formChanged);

      byte[] data = o.toByteArray();
      o.close();
      out.close();
      // setRecord fails when the record id does not exist yet; the data is then appended with
      // addRecord instead.
      try
      {
       recordStore.setRecord(slot + 1, data, 0, data.length);
 }
      catch (Exception e2)
      {
       recordStore.addRecord(data, 0, data.length);
 }
      recordStore.closeRecordStore();
 }
     catch (Exception e2)
     {
      e2.printStackTrace();
      closeStore();
      // Any failure while writing resets the step machine, clears saving and shows an error
      // message, and the call returns false.
      this.saveStep = 0;
      this.saving = false;
      showMessage(new String[]
          {"\u4fdd\u5b58\u51fa\u9519\uff01"});
      return false;
 }
    break;

     case 8:
      this.saveStep = 0;
      return true;

    default:
      break;
 }
    this.saveStep = (byte) (this.saveStep + 1);
    return false;
}

    // Reads the slot header; with applyState set, also restores the full game state.
    public boolean loadSlot(int slot, boolean applyState)
   {
    openStore();
    try
    {
     ByteArrayInputStream in = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
     DataInputStream dis = new DataInputStream(in);

     for (int i = 0; i < saveData[slot].length; i++)
      saveData[slot][i] = dis.readByte();
     byte partySize = dis.readByte();
     saveRecords[slot] = new byte[partySize];
     saveBlobs[slot] = new byte[partySize];
     for (int i = 0; i < saveRecords[slot].length; i++)
      saveRecords[slot][i] = dis.readByte();
     for (int i = 0; i < saveBlobs[slot].length; i++)
      saveBlobs[slot][i] = dis.readByte();
     if (applyState)
     {
      // A stamped header always has a day of at least 1, so a zero day byte marks a slot that was
      // never saved; the game is reset and false is returned.
      if (saveData[slot][1] == 0)
      {
       this.game.reset();
       in.close();
       dis.close();
       recordStore.closeRecordStore();
       return false;
 }
      ScriptLoader.events = new byte[300];
      for (int i = 0; i < 300; i++)
       ScriptLoader.events[i] = dis.readByte();
      GameEngine.locateX = dis.readShort();
      GameEngine.locateY = dis.readShort();
      GameEngine.locateD = dis.readShort();
      GameEngine.locateFlip = dis.readBoolean();
      GameEngine.heroShow = dis.readByte();
      shopMenuRows = dis.readByte();
      lastState = dis.readByte();
      GameEngine.scriptState = dis.readByte();
      taskIndex = dis.readShort();
      MapView.musicId = dis.readByte();
      MapView.selectedType = dis.readInt();
      MapView.cursorY = dis.readInt();
      MapView.cursorX = dis.readInt();
      GameEngine.money = dis.readInt();
      GameEngine.talentPoints = dis.readShort();
      GameEngine.wareHouse = new Vector();
      int len = dis.readInt();
      if (len != 0)
      {
       this.scratch = new byte[len][3];
       for (int i = 0; i < len; i++)
       {
        for (int j = 0; j < 3; j++)
         this.scratch[i][j] = dis.readByte();
        GameEngine.wareHouse.addElement(new byte[]
            {this.scratch[i][0], this.scratch[i][1], this.scratch[i][2]});
 }
 }
      GameEngine.bag = new Vector();
      len = dis.readInt();
      if (len != 0)
      {
       this.scratch = new byte[len][3];
       for (int i = 0; i < len; i++)
       {
        for (int j = 0; j < 3; j++)
         this.scratch[i][j] = dis.readByte();
        GameEngine.bag.addElement(new byte[]
            {this.scratch[i][0], this.scratch[i][1], this.scratch[i][2]});
 }
 }
      GameEngine.skillLevels = new byte[10][4];
      for (int i = 0; i < GameEngine.skillLevels.length; i++)
       for (int j = 0; j < GameEngine.skillLevels[i].length; j++)
        GameEngine.skillLevels[i][j] = dis.readByte();
      GameEngine.pillSlots = new byte[5];
      for (int i = 0; i < GameEngine.pillSlots.length; i++)
       GameEngine.pillSlots[i] = dis.readByte();
      GameEngine.bookSlots = new byte[5];
      for (int i = 0; i < GameEngine.bookSlots.length; i++)
       GameEngine.bookSlots[i] = dis.readByte();
      this.scratch = null;
      for (int i = 0; i < GameData.records.length; i++)
       for (int j = 0; j < GameData.records[i].length; j++)
        GameData.records[i][j] = dis.readShort();
      // The party array is resized from the stored count before its indices are read.
      GameEngine.partyIds = new byte[dis.readByte()];
      for (int i = 0; i < GameEngine.partyIds.length; i++)
       GameEngine.partyIds[i] = dis.readByte();
      for (int i = 0; i < 3; i++)
      {
       GameEngine.heros[i].level = dis.readByte();
       GameEngine.heros[i].hp = dis.readShort();
       GameEngine.heros[i].mp = dis.readShort();
       GameEngine.heros[i].exp = dis.readShort();
       GameEngine.heros[i].sp = dis.readShort();
       for (int j = 0; j < GameEngine.heros[i].equips.length; j++)
        for (int k = 0; k < GameEngine.heros[i].equips[j].length; k++)
         GameEngine.heros[i].equips[j][k] = dis.readByte();
       len = dis.readByte();
       if (len != 0)
       {
        GameEngine.heros[i].skills = new byte[len];
        for (int j = 0; j < GameEngine.heros[i].skills.length; j++)
         GameEngine.heros[i].skills[j] = dis.readByte();
 }
       len = dis.readByte();
       if (len != 0)
       {
        GameEngine.heros[i].talents = new byte[len][2];
        for (int j = 0; j < GameEngine.heros[i].talents.length; j++)
         for (int k = 0; k < GameEngine.heros[i].talents[j].length; k++)
          GameEngine.heros[i].talents[j][k] = dis.readByte();
 }
       GameEngine.heros[i].bookTalents = new byte[3][2];
       for (int j = 0; j < GameEngine.heros[i].bookTalents.length; j++)
        for (int k = 0; k < GameEngine.heros[i].bookTalents[j].length; k++)
         GameEngine.heros[i].bookTalents[j][k] = dis.readByte();
 }
      // partyLocked is the final field of the stream, matching the last value written by stepSave.
      GameEngine.formChanged = dis.readBoolean();
 }
     in.close();
     dis.close();
     recordStore.closeRecordStore();
     return true;
 }
    catch (Exception e)
    {
     e.printStackTrace();
     closeStore();
 }
    return false;
}


/*
 * Dispatches key presses for a paged MIDP screen whose current page number is kept in the static
 * currentState. keyPressed first drops keys while lockCount or mode is positive, then lets a key close an
 * active message, and only after that switches on currentState. Each page branch moves its own cursor
 * field or calls setState to change page, and calls into GameEngine, Menu, ProgressStore, Renderer
 * and Input for game actions. Many cursors are static and are shared between pages, so their
 * values carry over from one page to the next. Pages entered through page 28 set nextState after
 * setState returns, so setState still sees the previous nextState.
 */























    /**
     * Position of the cursor inside the visible window, so the first visible row is the cursor
     * index minus viewRow.
     */
    /**
     * Row of the cursor inside the visible window; it follows the cursor but stops at row 2 on
     * pages 32, 49 and 50 and at row 3 on page 38, so the list scrolls while the highlight stays
     * put.
     */
    byte viewRow;

















    /*按键处理:根据当前页面分发*/
    public void keyPressed(int keyCode) {
        /*锁定期间不响应按键*/
        if (lockCount > 0 || mode > 0) {
            // Returning here also skips the message check and leaves actionPressed and keyHandled
            // as they were.
            return;
        }
        /*隐藏信息*/
        if (messageActive && messageStep < 10) {
            // The key that closes a message is used up, e.g. messageStep 3 becomes 10 and the page
            // handler never sees the key.
            messageStep = 10;
            return;
        }
        // Set before the page switch, so the flag is raised even on pages that ignore these codes.
        if (keyCode == -5 || keyCode == 103 || keyCode == -6) {
            actionPressed = true;
        }
        // Reached for every key that passes the two checks above, including keys the page then
        // ignores.
        keyHandled = true;

        // Each case is a page number. Codes come in pairs that do the same thing (-1/116, -2/98,
        // -3/102, -4/104 and -5/103), and -6 is usually handled together with -5/103. Most
        // branches either move a cursor, wrapping or clamping it, or call setState.
        switch (currentState) {
            // Pages -5, -4 and -3 move on with any key, so start-up goes -5, -4, -3, -2, one key
            // press per step.
            case -5:
                setState((byte) -4);
                break;
            case -4:
                setState((byte) -3);
                // Resource 205 is loaded only on the step from page -4 to -3, after setState has
                // already changed the page.
                RenderUtil.getImage(205);
                break;
            case -3:
                setState((byte) -2);
                break;
            case -2:
                //是否开启声音
                switch (keyCode) {
                    // -7 sets the volume to 0 in both music and MusicPlayer.volume before music 0
                    // starts, so it starts silent; the select codes start it at the current
                    // volume. Both go to page -1, and any other key leaves page -2 open.
                    case -7:
                        this.music.setVolume(0);
                        MusicPlayer.volume = 0;
                        this.music.play(0, -1);
                        setState((byte) -1);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        this.music.play(0, -1);
                        setState((byte) -1);
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                switch (keyCode) {
                    // Page 0 reacts only to -6, which opens the main menu on page 2.
                    case -6:
                        setState((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                //主菜单
                switch (keyCode) {
                    // Resource 164 is loaded before page 115 opens, so it is in place when that
                    // page is first handled.
                    case -7:
                        RenderUtil.getImage(164);
                        setState((byte) 115);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Main menu entry: 0 loads a save, 1 resets game and starts a new game
                        // on page 1, entries 2-5 open pages 4, 5, 6 and 17, and 6 quits through
                        // GameMIDlet.
                        switch (dialogStep) {
                            case 0:
                                loadGame();
                                break;
                            case 1:
                                this.game.reset();
                                setState((byte) 1);
                                // The flag is raised after setState(1), so setState still sees its
                                // previous value.
                                GameEngine.scriptPending = true;
                                break;
                            case 2:
                                setState((byte) 4);
                                break;
                            case 3:
                                setState((byte) 5);
                                break;
                            case 4:
                                setState((byte) 6);
                                break;
                            case 5:
                                setState((byte) 17);
                                break;
                            case 6:
                                GameMIDlet.instance.shutdown();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 104:
                        // Wraps over the seven entries: from 6 the cursor goes to 0, and on the
                        // next code from 0 to 6.
                        dialogStep = dialogStep == 6 ? 0 : dialogStep + 1;
                        break;
                    case -3:
                    case 102:
                        dialogStep = dialogStep == 0 ? 6 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            // Five-entry page moved by the vertical codes (dialogStep 0..4, wrapping); -11 and -7
            // go back to page 29.
            case 3:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        switch (dialogStep) {
                            // Entries 0 and 1 both go through page 28 with nextState set
                            // afterwards: entry 0 leads to page 7, and entry 1 leads to page 30
                            // with confirmed false, so leaving page 30 comes back here.
                            case 0:
                                setState((byte) 28);
                                nextState = MODE_MENU;
                                break;
                            case 1:
                                confirmed = false;
                                setState((byte) 28);
                                nextState = 30;
                                break;
                            case 2:
                                setState((byte) 5);
                                break;
                            case 3:
                                setState((byte) 4);
                                break;
                            case 4:
                                setState((byte) 18);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        dialogStep = dialogStep == 4 ? 0 : dialogStep + 1;
                        break;
                    case -1:
                    case 116:
                        dialogStep = dialogStep == 0 ? 4 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                //音量设置
                switch (keyCode) {
                    // Leaves for previousState, the page stored as the return target, so the same
                    // volume page can go back to more than one page.
                    case -11:
                    case -7:
                        setState(previousState);
                        break;
                    case -4:
                    case 104:
                        // Each step of 20 is cast back to a byte and passed to setVolume at once,
                        // e.g. 40 becomes 60, and the cursor stays put at 100 or 0.
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20);
                        this.music.setVolume(MusicPlayer.volume);
                        break;
                    case -3:
                    case 102:
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 : MusicPlayer.volume - 20);
                        this.music.setVolume(MusicPlayer.volume);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(previousState);
                        break;
                    case -4:
                    case 104:
                        // Pages 5 and 6 page through without wrapping, e.g. pageCount 3 allows
                        // dialogStep 0, 1 and 2 only.
                        if (dialogStep < pageCount - 1) {
                            dialogStep++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (dialogStep > 0) {
                            dialogStep--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // heroKeyPressed gets every key on page 7 first; the page's own codes act only while
                // ScriptLoader.ready is true and the current actor's atTarget is true.
                this.game.heroKeyPressed(keyCode);
                if (ScriptLoader.ready && GameEngine.mapObjects[GameEngine.heroShow].atTarget) {
                    switch (keyCode) {
                        case -7:
                            // Only when flag 106 is 1: shopMenuRows becomes 6 before the shop opens,
                            // giving page 59 six entries instead of three.
                            if (ScriptLoader.events[106] == 1) {
                                shopMenuRows = 6;
                                setState((byte) 59);
                            }
                            break;
                        case -6:
                            setState((byte) 28);
                            nextState = 29;
                            menuRow = 0;
                            break;
                        // Code 109 toggles invincibility when needsPurchase(3) is false: setting
                        // it calls clearActorFlag, clearing it calls clearBattleFlag. The inner
                        // breaks leave the switch, so the two-line message appears only when the
                        // purchase is still needed.
                        case 109:
                            if (ScriptLoader.events[106] == 1) {
                                if (!this.purchases.needsPurchase(3)) {
                                    if (GameEngine.hasTick) {
                                        GameEngine.clearBattleFlag();
                                        GameEngine.hasTick = false;
                                        break;
                                    }
                                    GameEngine.clearActorFlag();
                                    GameEngine.hasTick = true;
                                    break;
                                }
                                showMessage(new String[]{"\u8BF7\u5148\u5728\u5546\u57CE\u8D2D\u4E70\u3010\u6240\u5411\u62AB\u9761\u3011", "0\u53F7\u952E\u5F00\u542F/\u53D6\u6D88"});
                            }
                            break;
                        // Code 117 opens page 30 through page 28 with confirmed true, so leaving
                        // page 30 returns to page 7.
                        case 117:
                            setState((byte) 28);
                            confirmed = true;
                            nextState = 30;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Page 8 goes to page 18 on any key.
            case 8:
                setState((byte) 18);
                break;
            case 9:
                // Page 9 restores the page saved in pausedState, resumes music and clears
                // actionPressed, all on any key.
                currentState = this.pausedState;
                this.music.resume();
                actionPressed = false;
                break;
            // Only -5/103 count here: pendingExit is raised when fullScreen is false, or when fullScreen
            // and isSkippable are both true; when ready but not skippable the key is ignored.
            case 10:
            case 21:
                switch (keyCode) {
                    case -5:
                    case 103:
                        if (!fullScreen) {
                            pendingExit = true;
                            break;
                        }
                        if (isSkippable) {
                            pendingExit = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (keyCode) {
                    case -7:
                        // -7 leaves only when captionFlag is true, and it also sets dialogLines to
                        // -1; the select codes leave without touching dialogLines.
                        if (captionFlag) {
                            setState((byte) 7);
                            dialogLines = -1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 103:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 98:
                        // Scrolling is clamped, e.g. with 5 captions dialogLines stops at 4 going
                        // down and at 0 going up.
                        dialogLines = Math.min(dialogLines + 1, captions.length - 1);
                        break;
                    case -1:
                    case 116:
                        dialogLines = Math.max(dialogLines - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Page 19 passes every key to the camera handler.
                this.game.battleUI.handleKey(keyCode);
                break;
            case 24:
                //全灭后复活
                switch (keyCode) {
                    case -7:
                        setState((byte) 14);
                        break;
                    case -6:
                        // Reviving needs at least 12000, so exactly 12000 is enough and leaves 0;
                        // the message is queued before the money is taken away.
                        if (GameEngine.money >= 12000) {
                            showMessage(new String[]{"\u6D88\u801712000\u91D1\u590D\u6D3B", "\u8BF7\u5C3D\u5FEB\u4FDD\u5B58\u6E38\u620F\uFF01"});
                            GameEngine.money -= 12000;
                            for (int i = 0; i < this.game.battleUI.playerUnits.length; i++) {
                                // Each party member's ANIM_11 is overwritten with its ANIM_SPECIAL
                                // and its status set to 0 before page 19 opens.
                                this.game.battleUI.playerUnits[i].hp = this.game.battleUI.playerUnits[i].maxHp;
                                this.game.battleUI.playerUnits[i].setPose((byte) 0);
                            }
                            setState((byte) 19);
                            break;
                        }
                        // Without enough money only a message appears, plus purchase 2 when flag
                        // 106 is 1; the page stays 24, so the player can try again.
                        showMessage(new String[]{"\u94B1\u4E0D\u591F\u4E86"});
                        if (ScriptLoader.events[106] == 1) {
                            this.purchases.startPurchase(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 25:
                // Here -2/98 lowers dialogStep and -1/116 raises it, the opposite of the other
                // pages, and no limit is applied in this handler.
                switch (keyCode) {
                    case -6:
                        setState((byte) 7);
                        break;
                    case -2:
                    case 98:
                        dialogStep--;
                        break;
                    case -1:
                    case 116:
                        dialogStep++;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // Any key with messageStep less than 10 while messageActive is true was already
                // used up above, so this jump from 4 to 10 only happens when messageActive is
                // false.
                if (messageStep == 4) {
                    messageStep = 10;
                }
                break;
            case 29:
                // Seven-entry menu driven by menuRow, wrapping over 0..6; -7 goes back to page 7
                // through page 28.
                switch (keyCode) {
                    case -7:
                        setState((byte) 28);
                        nextState = MODE_MENU;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 opens party page 31, 1 the two-tab list page 32, 2 page 36, 3
                        // the three-tab page 40, 4 page 48, 5 page 12 with saving raised, and 6
                        // page 3; entries 0, 2, 3 and 4 also reset partyCursor first.
                        switch (menuRow) {
                            case 0:
                                partyCursor = 0;
                                setState((byte) 31);
                                break;
                            case 1:
                                setState((byte) 32);
                                selectedIndex = 0;
                                viewRow = 0;
                                bookMode = 0;
                                columnCount = 2;
                                pricePercent = 100;
                                // Computed after bookMode is set to 0, so the list length matches
                                // the first tab.
                                cellCount = countItems((int) bookMode);
                                break;
                            case 2:
                                partyCursor = 0;
                                setState((byte) 36);
                                break;
                            case 3:
                                partyCursor = 0;
                                bookMode = 0;
                                columnCount = 3;
                                setState((byte) 40);
                                break;
                            case 4:
                                partyCursor = 0;
                                setState((byte) 48);
                                selectedIndex = 0;
                                viewRow = 0;
                                break;
                            case 5:
                                setState((byte) 12);
                                saving = true;
                                break;
                            case 6:
                                setState((byte) 3);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        // Wraps within 0..6, e.g. 6 goes to 0 and 0 goes back to 6.
                        menuRow = (byte) (menuRow == 6 ? 0 : menuRow + 1);
                        break;
                    case -1:
                    case 116:
                        menuRow = (byte) (menuRow == 0 ? 6 : menuRow - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -7:
                        // nextState is set before setState(28) here, unlike the other ways into
                        // page 28; confirmed true goes back to page 7 and false to page 3.
                        nextState = confirmed ? MODE_MENU : (byte) 3;
                        setState((byte) 28);
                        break;
                    case -4:
                    case 104:
                        // Page index without wrapping, between 0 and pageCount-1.
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Left and right cycle partyCursor over GameEngine.partyIds; the vertical codes move
                // dialogStep within the range given by itemCountTier for the chosen member.
                switch (keyCode) {
                    case -7:
                        setState((byte) 29);
                        break;
                    case -4:
                    case 104:
                        partyCursor = (byte) ((partyCursor == GameEngine.partyIds.length - 1) ? 0
                                : (partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        partyCursor = (byte) ((partyCursor == 0) ? GameEngine.partyIds.length - 1
                                : (partyCursor - 1));
                        break;
                    case -2:
                    case 98:
                        // The tier is the highest value dialogStep may take, e.g. tier 2 allows 0,
                        // 1 and 2; with tier 0 the down codes leave dialogStep unchanged.
                        byte tier = itemCountTier(partyCursor);
                        if (tier != 0) {
                            dialogStep = (byte) Math.min(dialogStep + 1, tier);
                        }
                        break;
                    case -1:
                    case 116:
                        dialogStep = (byte) Math.max(dialogStep - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            // Four list pages share this handler, and the page number in currentState decides where back
            // and select lead.
            case 32:
            case 35:
            case 53:
            case 55:
                switch (keyCode) {
                    case -11:
                    case -7:
                        // Leaving resets the tab and cursor so the next visit starts at the top;
                        // pages 53 and 55 also drop their tables.
                        bookMode = 0;
                        selectedIndex = 0;
                        viewRow = 0;
                        if (currentState == 32) {
                            // Pages 32 and 53 go back to page 19 while GameEngine.inBattle is
                            // true, so they can be opened during battle.
                            setState(GameEngine.inBattle ? (byte) 19 : (byte) 29);
                            break;
                        }
                        if (currentState == 55) {
                            setState((byte) 7);
                            bonusTable = null;
                            break;
                        }
                        if (currentState == 53) {
                            setState(GameEngine.inBattle ? (byte) 19 : (byte) 7);
                            rewardTable = null;
                            break;
                        }
                        if (currentState == 35) {
                            setState((byte) 7);
                        }
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // On page 32 only tab 0 can be selected, and any page with cellCount 0
                        // ignores the select codes.
                        if (currentState == 32 && bookMode != 0) {
                            return;
                        }
                        if (cellCount == 0) {
                            return;
                        }
                        if (currentState == 32) {
                            // Page 33 always opens with button 0 highlighted.
                            buttonIndex = 0;
                            setState((byte) 33);
                            break;
                        }
                        if (currentState == 55) {
                            // Pages 54, 56 and 58 each open with a quantity of 1.
                            quantity = 1;
                            setState((byte) 56);
                            break;
                        }
                        if (currentState == 53) {
                            quantity = 1;
                            setState((byte) 54);
                            break;
                        }
                        if (currentState == 35) {
                            quantity = 1;
                            setState((byte) 58);
                        }
                        break;
                    case -4:
                    case 104:
                        // Only pages 32 and 35 have tabs; a tab change recomputes cellCount and
                        // moves the cursor back to the top.
                        if (currentState == 55 || currentState == 53) {
                            return;
                        }
                        // Clamped, not wrapped, e.g. with columnCount 2 bookMode stays at 1.
                        bookMode = (byte) Math.min(columnCount - 1, bookMode + 1);
                        cellCount = countItems((int) bookMode);
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -3:
                    case 102:
                        if (currentState == 55 || currentState == 53) {
                            return;
                        }
                        bookMode = (byte) (bookMode == 0 ? 0 : bookMode - 1);
                        cellCount = countItems((int) bookMode);
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (cellCount == 0) {
                            return;
                        }
                        //到底后回到第一项
                        if (selectedIndex == cellCount - 1) {
                            selectedIndex = 0;
                            viewRow = 0;
                            break;
                        }
                        // viewRow follows the cursor but stops at row 2 or at cellCount-1 for
                        // shorter lists, e.g. with 10 items going from index 4 on row 2 to index 5
                        // keeps row 2, so the list scrolls.
                        selectedIndex = (short) Math.min(cellCount - 1, selectedIndex + 1);
                        viewRow = (byte) Math.min(viewRow + 1,
                                Math.min(cellCount - 1, 2));
                        break;
                    case -1:
                    case 116:
                        if (cellCount == 0) {
                            return;
                        }
                        //到顶后跳到最后一项
                        if (selectedIndex == 0) {
                            // Wrapping to the last item puts viewRow on the lowest visible row,
                            // min(cellCount-1, 2), e.g. cellCount 2 gives selectedIndex 1 and
                            // viewRow 1.
                            selectedIndex = (short) (cellCount - 1);
                            viewRow = (byte) Math.min(cellCount - 1, 2);
                            break;
                        }
                        // selectedIndex is known to be non-zero here, so this simply lowers it by
                        // one.
                        selectedIndex = (short) (selectedIndex == 0 ? 0 : selectedIndex - 1);
                        viewRow = (byte) Math.max(viewRow - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                // Any vertical code toggles between the two buttons; button 0 runs selectItem,
                // while button 1 and -7 both return to page 32.
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        switch (buttonIndex) {
                            case 0:
                                this.selectItem();
                                break;
                            case 1:
                                setState((byte) 32);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case -1:
                    case 98:
                    case 116:
                        buttonIndex = (byte) ((buttonIndex == 0) ? 1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                // Chooses a party member through partyCursor, wrapping over GameEngine.partyIds; the select
                // codes only raise actionPending and keep the page open.
                switch (keyCode) {
                    case -7:
                        setState((byte) 32);
                        // Returning to page 32 recomputes cellCount for the current tab.
                        cellCount = countItems((int) bookMode);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        actionPending = true;
                        break;
                    case -2:
                    case 98:
                        partyCursor = (byte) ((partyCursor == GameEngine.partyIds.length - 1) ? 0 : partyCursor + 1);
                        break;
                    case -1:
                    case 116:
                        partyCursor = (byte) ((partyCursor == 0) ? GameEngine.partyIds.length - 1 : partyCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                // Left and right cycle partyCursor, and the vertical codes move rowIndex2 over
                // 0..3; leaving with -11 or -7 calls clearCandidates.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        clearCandidates();
                        break;
                    case -6:
                    case -5:
                    case 103:
                        setState((byte) 38);
                        // Page 38 opens with its option list built from allowedKinds() and its
                        // cursor and window at the top.
                        collectCandidates(allowedKinds());
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -4:
                    case 104:
                        partyCursor = (byte) ((partyCursor == GameEngine.partyIds.length - 1) ? 0 : (partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        partyCursor = (byte) ((partyCursor == 0) ? GameEngine.partyIds.length - 1 : (partyCursor - 1));
                        break;
                    case -2:
                    case 98:
                        rowIndex2 = (byte) ((rowIndex2 == 3) ? 0 : rowIndex2 + 1);
                        break;
                    case -1:
                    case 116:
                        rowIndex2 = (byte) ((rowIndex2 == 0) ? 3 : rowIndex2 - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 38:
                switch (keyCode) {
                    case -7:
                        setState((byte) 36);
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Equips onto the hero that partyCursor selects through GameEngine.partyIds, then
                        // returns to page 36 with the cursor reset.
                        equipSelected(GameEngine.heros[GameEngine.partyIds[partyCursor]]);
                        setState((byte) 36);
                        listCursor = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (!items.isEmpty()) {
                            // Down moves only when items is not empty; listCursor can reach
                            // items.size() and viewRow stops at min(items.size(), 3), while up is
                            // clamped at 0.
                            listCursor = (byte) Math.min(items.size(), listCursor + 1);
                            viewRow = (byte) Math.min(viewRow + 1,
                                    Math.min(items.size(), 3));
                        }
                        break;
                    case -1:
                    case 116:
                        listCursor = (byte) Math.max(0, listCursor - 1);
                        viewRow = (byte) Math.max(viewRow - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                // bookMode moves over 0..columnCount-1 without wrapping and picks the category;
                // leaving clears both the grid and the selection.
                switch (keyCode) {
                    case -11:
                    case -7:
                        bookMode = 0;
                        setState((byte) 29);
                        clearSkillTree();
                        clearSkillLevels();
                        break;
                    case -6:
                    case -5:
                    case 103:
                        partyCursor = 0;
                        bookIndex = 0;
                        // Category 0 goes straight to page 41; categories 1 and 2 first need
                        // countBooks() or countPills() to be greater than 0, and otherwise show a
                        // message.
                        if (bookMode == 0) {
                            setState((byte) 41);
                            break;
                        }
                        if (bookMode == 1) {
                            if (countBooks() == 0) {
                                showMessage(new String[]{"\u6CA1\u6709\u9B54\u6CD5\u86CB"});
                                break;
                            }
                            // maxSlot is the last grid index, e.g. 5 entries give 0..4.
                            maxSlot = (byte) (countBooks() - 1);
                            setState((byte) 42);
                            break;
                        }
                        if (bookMode == 2) {
                            if (countPills() == 0) {
                                showMessage(new String[]{"\u6CA1\u6709\u6280\u80FD\u4E66"});
                            } else {
                                maxSlot = (byte) (countPills() - 1);
                                setState((byte) 43);
                            }
                        }
                        break;
                    case -4:
                    case 104:
                        bookMode = (byte) Math.min(columnCount - 1, bookMode + 1);
                        break;
                    case -3:
                    case 102:
                        bookMode = (byte) ((bookMode == 0) ? 0 : bookMode - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 41:
                // Left and right choose the party member; select calls openSkillTree before page
                // 44 opens with focusRow 0.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // The layout is refreshed before the page changes, so page 44 opens with
                        // current data.
                        openSkillTree();
                        setState((byte) 44);
                        focusRow = 0;
                        break;
                    case -4:
                    case 104:
                        partyCursor = (byte) ((partyCursor == GameEngine.partyIds.length - 1) ? 0
                                : (partyCursor + 1));
                        break;
                    case -3:
                    case 102:
                        partyCursor = (byte) ((partyCursor == 0) ? GameEngine.partyIds.length - 1
                                : (partyCursor - 1));
                        break;
                    default:
                        break;
                }
                break;
            case 42:
            case 43:
                //两列网格中选择
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 40);
                        bookIndex = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        openSkillTree();
                        setState(currentState == 42 ? (byte) 45 : (byte) 46);
                        focusRow = 0;
                        break;
                    case -4:
                    case 104:
                        // Left and right step through every slot with wrapping, e.g. with maxSlot
                        // 4, slot 4 goes to 0.
                        bookIndex = (byte) ((bookIndex == maxSlot) ? 0 : bookIndex + 1);
                        break;
                    case -3:
                    case 102:
                        bookIndex = (byte) ((bookIndex == 0) ? maxSlot : bookIndex - 1);
                        break;
                    case -2:
                    case 98:
                        // Down jumps one row (two slots); past the end it returns to the top row
                        // of the same column, e.g. maxSlot 4 and bookIndex 3 gives 5 > 4, so
                        // bookIndex becomes 3 % 2 = 1.
                        bookIndex = (byte) ((bookIndex + 2 > maxSlot) ? bookIndex % 2 : bookIndex + 2);
                        break;
                    case -1:
                    case 116:
                        // Up from the top row goes to the last slot in the same column: maxSlot if
                        // its parity matches, else maxSlot-1. E.g. with maxSlot 4, 0 goes to 4 and
                        // 1 to 3; with maxSlot 3, 0 goes to 2.
                        bookIndex = (byte) ((bookIndex < 2) ? ((maxSlot % 2 == bookIndex) ? maxSlot : (maxSlot - 1))
                                : (bookIndex - 2));
                        break;
                    default:
                        break;
                }
                break;
            case 44:
                // Row 0..3 is chosen with the vertical codes, and 109 opens page 47 at its first
                // page; select looks up a skill for the hero's job.
                switch (keyCode) {
                    case -11:
                    case -7:
                        // With nothing pending the back codes return to page 41; otherwise
                        // applySkills runs for the selected member and the page stays open.
                        if (pendingCount == 0) {
                            setState((byte) 41);
                            return;
                        }
                        applySkills(partyCursor);
                        break;
                    case -6:
                        if (pendingCount == 0) {
                            showMessage(new String[]{
                                "\u6CA1\u6709\u5206\u914D\u6280\u80FD\u70B9\uFF01"});
                            return;
                        }
                        applySkills(partyCursor);
                        break;
                    case -5:
                    case 103:
                        // A value of 0 in GameEngine.talentPoints blocks learning before skillTree is
                        // read.
                        if (GameEngine.talentPoints == 0) {
                            showMessage(new String[]{
                                "\u6280\u80FD\u70B9\u4E0D\u8DB3\uFF01"});
                            break;
                        }
                        // The table row is the selected hero's job, found through
                        // GameEngine.partyIds[partyCursor].
                        byte b = skillTree[GameEngine.heros[GameEngine.partyIds[partyCursor]].job][focusRow];
                        if (!this.game.canLearnTalent(GameEngine.heros[GameEngine.partyIds[partyCursor]], b)) {
                            break;
                        }
                        // The slot is decremented only after canLearnTalent reports success, so a
                        // refused attempt leaves it unchanged.
                        raiseSkill(focusRow);
                        break;
                    case -2:
                    case 98:
                        focusRow = (byte) ((focusRow == 3) ? 0 : focusRow + 1);
                        break;
                    case -1:
                    case 116:
                        focusRow = (byte) ((focusRow == 0) ? 3 : focusRow - 1);
                        break;
                    case 109:
                        setState((byte) 47);
                        pageIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 45:
            case 46:
                switch (keyCode) {
                    // Pages 45 and 46 handle the egg and book grids like page 44 does, but pick
                    // the learn routine and the way back from bookMode.
                    case -11:
                    case -7:
                        // With nothing pending, back returns to grid 42 when bookMode is 1 and to
                        // grid 43 otherwise; when something is pending, learnTierSkills runs for
                        // bookMode 1 and learnFixedSkills for bookMode 2.
                        if (pendingCount == 0) {
                            setState((byte) ((bookMode == 1) ? 42 : 43));
                            return;
                        }
                        if (bookMode == 1) {
                            learnTierSkills();
                            break;
                        }
                        if (bookMode == 2) {
                            learnFixedSkills();
                        }
                        break;
                    case -6:
                        if (pendingCount == 0) {
                            showMessage(new String[]{
                                "\u6CA1\u6709\u5206\u914D\u6280\u80FD\u70B9\uFF01"});
                            return;
                        }
                        if (bookMode == 1) {
                            learnTierSkills();
                            break;
                        }
                        if (bookMode == 2) {
                            learnFixedSkills();
                        }
                        break;
                    case -5:
                    case 103:
                        if (GameEngine.talentPoints == 0) {
                            showMessage(new String[]{
                                "\u6280\u80FD\u70B9\u4E0D\u8DB3\uFF01"});
                            break;
                        }
                        int b2 = 0;
                        byte b;
                        // The table row comes from the slot chosen in the grid:
                        // ownedEggs[bookIndex] on page 45, ownedBooks[bookIndex] on page 46.
                        if (currentState == 45) {
                            b = skillTree[GameEngine.pillSlots[bookIndex]][focusRow];
                        } else {
                            b = skillTree[GameEngine.bookSlots[bookIndex]][focusRow];
                        }
                        if (!this.game.canLearnTalent(GameEngine.heros[GameEngine.partyIds[partyCursor]], b)) {
                            break;
                        }
                        raiseSkill(focusRow);
                        break;
                    case -2:
                    case 98:
                        focusRow = (byte) ((focusRow == 3) ? 0 : focusRow + 1);
                        break;
                    case -1:
                    case 116:
                        focusRow = (byte) ((focusRow == 0) ? 3 : focusRow - 1);
                        break;
                    case 109:
                        setState((byte) 47);
                        pageIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 47:
                // Back returns to page 44, 45 or 46 depending on bookMode; left and right change
                // pageIndex within 0..pageCount-1.
                switch (keyCode) {
                    case -11:
                    case -7:
                        if (bookMode == 0) {
                            setState((byte) 44);
                            break;
                        }
                        if (bookMode == 1) {
                            setState((byte) 45);
                            break;
                        }
                        if (bookMode == 2) {
                            setState((byte) 46);
                        }
                        break;
                    case -4:
                    case 104:
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                        }
                        break;
                    case -3:
                    case 102:
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                // Switching hero with left or right resets selectedIndex and viewRow, and the
                // vertical codes cycle equipSlot over 0..2.
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState((byte) 29);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Page 49 opens on entry 0, the unequip entry.
                        setState((byte) 49);
                        equipSlot2 = 0;
                        viewRow = 0;
                        break;
                    case -4:
                    case 104:
                        partyCursor = (byte) ((partyCursor == GameEngine.partyIds.length - 1) ? 0
                                : (partyCursor + 1));
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -3:
                    case 102:
                        partyCursor = (byte) ((partyCursor == 0) ? GameEngine.partyIds.length - 1
                                : (partyCursor - 1));
                        selectedIndex = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        equipSlot = (byte) (equipSlot == 2 ? 0 : equipSlot + 1);
                        break;
                    case -1:
                    case 116:
                        equipSlot = (byte) (equipSlot == 0 ? 2 : equipSlot - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                switch (keyCode) {
                    case -7:
                        setState((byte) 48);
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        //第一项为卸下技能
                        if (equipSlot2 == 0) {
                            setState((byte) 48);
                            // Unequips the slot chosen on page 48 for the current party member,
                            // after the page is already set back to 48.
                            clearSlot(partyCursor, equipSlot);
                            viewRow = 0;
                            break;
                        }
                        // Entry n stands for ownedBooks[n-1], and that value plus 5 is passed to
                        // collectBookSkills, which fills candidates.
                        buildCandidates(GameEngine.bookSlots[equipSlot2 - 1] + 5);
                        // With no candidates a message is shown and page 49 stays open, so page 50
                        // never opens on an empty list.
                        if (candidates.isEmpty()) {
                            showMessage(new String[]{"\u8be5\u6280\u80fd\u4e66\u65e0\u53ef\u88c5\u5907\u6280\u80fd"});
                            break;
                        }
                        setState((byte) 50);
                        count = 0;
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        // equipSlot2 runs from 0 to countPills() inclusive, one entry per item
                        // plus the unequip entry, and viewRow stops at min(2, countPills()).
                        if (countPills() > 0) {
                            equipSlot2 = (byte) Math.min(equipSlot2 + 1, countPills());
                            viewRow = (byte) Math.min(viewRow + 1, Math.min(2, countPills()));
                        }
                        break;
                    case -1:
                    case 116:
                        equipSlot2 = (byte) Math.max(0, equipSlot2 - 1);
                        viewRow = (byte) Math.max(0, viewRow - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                // Back returns to page 49 at its top; select equips the chosen candidate into
                // equipSlot and goes back to page 48.
                switch (keyCode) {
                    case -7:
                        setState((byte) 49);
                        equipSlot2 = 0;
                        viewRow = 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        setSlot(partyCursor, equipSlot);
                        setState((byte) 48);
                        viewRow = 0;
                        break;
                    case -2:
                    case 98:
                        if (!candidates.isEmpty()) {
                            // count stops at the last candidate, and viewRow at row 2 or the last
                            // index if that is smaller.
                            count = (byte) Math.min(count + 1, candidates.size() - 1);
                            viewRow = (byte) Math.min(viewRow + 1, Math.min(candidates.size() - 1, 2));
                        }
                        break;
                    case -1:
                    case 116:
                        count = (byte) Math.max(0, count - 1);
                        viewRow = (byte) Math.max(0, viewRow - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 54:
            case 56:
            case 58:
                //选择数量
                switch (keyCode) {
                    // -7 on page 58 returns to list page 35; pages 54 and 56 go to previousState.
                    case -7:
                        if (currentState == 58) {
                            setState((byte) 35);
                            break;
                        }
                        setState(previousState);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        actionPending = true;
                        break;
                    case -4:
                    case 104:
                        // On page 58 the amount wraps over 1..ownedCount(selectedIndex), e.g. with
                        // 3 owned, 3 goes to 1 going up and 1 goes to 3 going down; other pages
                        // clamp it to 1..99.
                        if (currentState == 58) {
                            quantity = (byte) (quantity == itemQuantity(selectedIndex) ? 1 : quantity + 1);
                            break;
                        }
                        quantity = (byte) Math.min(99, quantity + 1);
                        break;
                    case -3:
                    case 102:
                        if (currentState == 58) {
                            quantity = (byte) (quantity == 1 ? (int) itemQuantity(selectedIndex) : quantity - 1);
                            break;
                        }
                        quantity = (byte) Math.max(1, quantity - 1);
                        break;
                    case -2:
                    case 98:
                        // Lowers by 10 with a floor of 1 on all three pages, e.g. 7 goes to 1.
                        quantity = (byte) Math.max(1, quantity - 10);
                        break;
                    case -1:
                    case 116:
                        if (currentState == 58) {
                            // Raises by 10, capped at the owned count on page 58 and at 99
                            // elsewhere, e.g. 95 goes to 99.
                            quantity = (byte) Math.min(itemQuantity(selectedIndex), quantity + 10);
                            break;
                        }
                        quantity = (byte) Math.min(99, quantity + 10);
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                //商城
                switch (keyCode) {
                    case -7:
                        // Back returns to page 19 during battle and to page 7 otherwise.
                        if (GameEngine.inBattle) {
                            setState((byte) 19);
                            break;
                        }
                        setState((byte) 7);
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 starts purchase 1 only if needsPurchase(1), and entry 3 likewise
                        // starts purchase 3. Entries 1 and 2 open lists 53 and 55 when flag 106 is
                        // 0 and start purchases 2 and 4 otherwise. Entries 4 and 5 always open
                        // those lists.
                        switch (dialogStep) {
                            case 0:
                                if (this.purchases.needsPurchase(1)) {
                                    this.purchases.startPurchase(1);
                                    return;
                                }
                                break;
                            case 1:
                                if (ScriptLoader.events[106] == 0) {
                                    pricePercent = 200;
                                    // pricePercent is set to 200 before the table is built and the
                                    // page changes; the list is ids 0 through 17.
                                    setItemStock(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
                                    setState((byte) 53);
                                    break;
                                }
                                this.purchases.startPurchase(2);
                                break;
                            case 2:
                                if (ScriptLoader.events[106] == 0) {
                                    pricePercent = 200;
                                    setEquipStock(new byte[]{29, 30, 31, 32, 33});
                                    setState((byte) 55);
                                    break;
                                }
                                this.purchases.startPurchase(4);
                                break;
                            case 3:
                                if (this.purchases.needsPurchase(3)) {
                                    this.purchases.startPurchase(3);
                                }
                                break;
                            case 4:
                                pricePercent = 200;
                                setItemStock(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
                                setState((byte) 53);
                                break;
                            case 5:
                                pricePercent = 200;
                                setEquipStock(new byte[]{29, 30, 31, 32, 33});
                                setState((byte) 55);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 98:
                        // Wraps over 0..shopMenuRows-1, e.g. with shopMenuRows 3, 2 goes to 0, so
                        // entries 3-5 can only be reached after page 7 sets shopMenuRows to 6.
                        dialogStep = dialogStep == shopMenuRows - 1 ? 0 : dialogStep + 1;
                        break;
                    case -1:
                    case 116:
                        dialogStep = dialogStep == 0 ? shopMenuRows - 1 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            case 99:
                // Page 99 passes every key to purchases.handleKey without any other handling.
                this.purchases.handleKey(keyCode);
                break;
            case 115:
                //更多游戏
                switch (keyCode) {
                    case -7:
                        // closeMoreGames runs before page 2 opens.
                        closeMoreGames();
                        setState((byte) 2);
                        break;
                    case -6:
                        // Passes the chosen index to GameMIDlet.downloadGame and does not change page.
                        GameMIDlet.instance.downloadGame(dialogStep);
                        break;
                    case -4:
                    case 104:
                        // Each move resets scrollTimer to 0, and the cursor wraps over the
                        // menuTitles length, e.g. 3 goes to 0.
                        scrollTimer = 0;
                        dialogStep = dialogStep == menuTitles.length - 1 ? 0 : dialogStep + 1;
                        break;
                    case -3:
                    case 102:
                        scrollTimer = 0;
                        dialogStep = dialogStep == 0 ? menuTitles.length - 1 : dialogStep - 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


/*
 * A game canvas that holds the shared UI state (the current mode, the selected row and the frame
 * counter) and draws shop rows, buttons, corner labels and scrolling text with the shared
 * renderer. Touches on fixed screen rectangles are turned into key presses. Key releases clear the
 * input flags, and in mode 7 they are passed to the game data. When the canvas is shown again, the
 * interrupted mode is saved and the pause mode 9 is entered. When it is hidden, the menu logic is
 * paused.
 */
	protected static final byte ROW_SPACING = 27;
	int scrollOffset = 0;

	public void keyReleased(int keyCode) {
		// Every press flag is cleared on any release, so a held key has no effect once any key
		// goes up.
		keyHandled = false;
		flagA = false;
		busy = false;
		actionPressed = false;
		switch (currentState) {
			case 7:
				this.game.heroKeyReleased(keyCode);
		}

	}

	public void showNotify() {
		// Remember the interrupted state and switch to the paused state
		if(currentState>0 && currentState!=9 && currentState!=99) {
			// The mode is saved here so it can be restored later; modes 9 and 99 are excluded so
			// the pause mode never overwrites the saved mode.
			pausedState = currentState;
			currentState = 9;
		}
		
		if (currentState == 99) {
			this.music.resume();
		}

		this.repaint();
	}

	public void hideNotify() {
		this.music.stop();
		this.repaint();
	}

	void scrollText(int x, int y, int windowHalf, int intervalFrames, String content) {
		// The scroll offset is kept in scrollOffset between frames, so each call continues from where the
		// last one stopped.
		scrollOffset = scrollTextFrame(x, y, windowHalf, intervalFrames, content, scrollOffset);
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
				RenderUtil.addText((byte) 4, new String(c), x + (i - offset + windowHalf) * 18, y + fontHeight / 2, 36, 16777215, 9550);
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
		this.drawFrameBox((short) 211, this.spriteRects, x, y, w, h, 16762219, arc, false);
		// The text sits one pixel right of the centre and one pixel above it, and its colour
		// depends on selected.
		RenderUtil.addText((byte) 4, text, x + w / 2 + 1, y + h / 2 - 1, 33, selected ? 7730936 : 9784111, arc);
	}

	public void drawShopMenu(int x, int y) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, 1);
		this.drawIconButton(x + 6, y + 2, 9, 1);
		String[] labels = new String[] { "两倍经验", "购买金钱", "买技能点", "所向披靡", "道具商店", "神器商店" };

		// The number of rows comes from shopMenuRows, which starts at 3. Rows are 27 pixels apart
		// and each is 160 wide, centred on MapView.scrollX + 160.
		for (int i = 0; i < shopMenuRows; ++i) {
			if (i == 0) {
				// The suffix is added only while ProgressStore.isLocked(1) is false.
				this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[0] + (!ProgressStore.isLocked(1) ? "已开通" : ""));
			}

			// When ScriptLoader.events[106] is 1, row i shows label i. Rows after 5 are never drawn.
			if(ScriptLoader.events[106]==1) {
				if (i == 1) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[1]);
				}
				if (i == 2) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[2]);
				}
				if (i == 3) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[3] + (!ProgressStore.isLocked(3) ? "已开通" : ""));
				}
				if (i == 4) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[4]);
				}
				if (i == 5) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[5]);
				}
			}else {
				// Only the two shops are offered here
				if (i == 1) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[4]);
				}
				if (i == 2) {
					this.drawButton(MapView.scrollX + 160 - 80, y + 28 + i * 27, 160, 26, 11, dialogStep == i, labels[5]);
				}
			}
		}

		this.drawSoftKeys(0, 1, false);
	}

	public void drawLabels(String label0, String label1) {
		if (label0 != null) {
			// A null label skips its corner, so either side can be shown alone.
			RenderUtil.addText((byte) 4, label0, MapView.scrollX + 2, MapView.scrollY + 240 - 2, 36, 16775337, 500);
		}

		if (label1 != null) {
			RenderUtil.addText((byte) 4, label1, MapView.scrollX + 320 - 2, MapView.scrollY + 240 - 2, 40, 16775337, 500);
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
