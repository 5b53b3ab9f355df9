/*
 * Draws an in-game debug panel for a MIDP game and edits live game state from key presses. paint
 * picks one page from currentPage, and onKeyPressed switches pages through setPage and changes
 * script events, money, experience, the start script and sprite positions. Holding a direction key
 * sets a flag that the paint-time code reads together with repeatCounter to auto-repeat, and
 * onKeyReleased clears the flag and restores the delay. The map and placement pages draw tiles
 * through a wrap-around image buffer: resetView (through createBuffer) has to run before
 * drawMapBuffered, which then redraws only the tile columns and rows that scrolling reveals.
 * paintOverlays draws the enabled monitors apart from the pages and also writes GameEngine.hasTick
 * on every call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 调试面板
public final class GameDebugPanel {

	/**
	 * Engine whose mapObjects, heros, partyIds, money and position fields the pages read and
	 * change.
	 */
	GameEngine game;
	MapView mapView;

	public GameDebugPanel(GameEngine engine) {
		game = engine;
		// The panel keeps the map view reference it reads here and uses it for every page and for
		// the tile buffer.
		mapView = GameEngine.mapView;
	}

	/**
	 * Incremented by both paint and paintOverlays. Its remainders drive all blinking: %2 for the
	 * level stars, %3 for the page arrows, %4 for the cursor and sprite IDs, and %10 for blocked
	 * tiles.
	 */
	private int tick;
	// 页面枚举
	private static final byte PAGE_MENU = 0;
	private static final byte PAGE_SCRIPT_EVENTS = 1;
	private static final byte PAGE_MAP_INFO = 2;
	private static final byte PAGE_SPRITE_LIST = 3;
	/**
	 * Pages after this one are numbered by adding 1 to the previous page. PAGE_MAX is one past the
	 * last page and is also listed as a key-release case.
	 */
	private static final byte PAGE_MONITOR = PAGE_SPRITE_LIST + 1;
	private static final byte PAGE_ENTITY_DETAIL = PAGE_MONITOR + 1;
	private static final byte PAGE_SYSTEM_INFO = PAGE_ENTITY_DETAIL + 1;
	private static final byte PAGE_LEVEL_SELECT = PAGE_SYSTEM_INFO + 1;
	private static final byte PAGE_MAP_VIEW = PAGE_LEVEL_SELECT + 1;
	private static final byte PAGE_PLACEMENT = PAGE_MAP_VIEW + 1;
	private static final byte PAGE_MAX = PAGE_PLACEMENT + 1;

	/**
	 * Read once when the object is built, so FrameClock.smallFont must already exist at that
	 * point.
	 */
	private int fontHeight = FrameClock.smallFont.getHeight();
	// 状态变量
	private static final String VERSION_TEXT = "[#] 1.0";
	/**
	 * What this index means depends on the page: menu row, script event index, sprite index, digit
	 * position or monitor row. setPage resets it to 0.
	 */
	private int selectedIndex; // 通用选择索引
	private int currentPage; // 当前页面
	/**
	 * Static so code outside the panel can test it. setPage sets it, and the back key on the main
	 * menu and the level jump clear it.
	 */
	public static boolean menuOpen; // 菜单打开状态

	// 菜单项名称（存储为数组）
	private String[] mainMenuItems = { "脚本事件", "设置关卡", "地图属性", "精灵属性", "系统信息", "常用功能", "增加金钱",
			"增加经验","更改移速" };

	// 关卡选择页面数据
	private int[] digitValues = { 0, 0, 0 }; // 三位数字

	// 地图绘制相关
	int originX, originY; // 原始坐标备份
	/**
	 * These three flags are toggled by the #, * and 0 keys on the full-map page. showDecor gates
	 * drawHighlights.
	 */
	boolean showDecor = true;
	boolean showBlockTiles = true;
	boolean showGrid = true;
	/**
	 * Cursor position in map pixels on the map and placement pages. Moves go one tile at a time
	 * and are clamped to the range 0 to (size-1)*tile, and the cursor is also passed to
	 * mapView.scrollTo each frame.
	 */
	int scrollX, scrollY;

	/**
	 * Rows per page on the script event list. The left and right keys jump by this amount.
	 */
	private int pageSize = 15; // 分页大小

	/**
	 * Held direction keys: up and down move scrollY, and left and right move scrollX.
	 */
	private boolean upHeld; // 是否按住上键（2）
	private boolean downHeld; // 是否按住下键（8）
	private boolean leftHeld; // 是否按住左键（4）
	private boolean rightHeld; // 是否按住右键（6）

	// 精灵相关
	byte selectedEntity;
	// 开关选项数据
	String[] monitorLabels = { "内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关" };
	/**
	 * Parallel to monitorLabels. The monitor page shows the entry at selectedIndex as its hint.
	 * Slot 0 shows memory, 1 sprite IDs, 2 speed, 3 grid and 4 the hasTick switch.
	 */
	String[] monitorDescriptions = { "打印内存使用情况和绘图次数", "在每个精灵身上标记出精灵的ID", "可以按1，3键改变游戏速度",
			"显示地图网格", "关闭/开启地图上的明雷" };
	boolean[] monitorEnabled = new boolean[monitorLabels.length]; // 开关状态数组

	// 速度控制
	private short[] speedSteps = { 30, 45, 60, 90, 120, 300, 500, 1000 };
	/**
	 * Starts at 1, so the first changeSpeed call writes 45 into GameMIDlet.frameDelay unless keys
	 * 1 or 3 move the index first.
	 */
	private byte speedIndex = 1;

	// 长按连续滚动计数
	int repeatCounter = 8;

	// ===============================
	// 地图缓冲
	// ===============================
	Image mapBuffer;
	/**
	 * Buffer size in pixels. createBuffer sets it to the screen size rounded down to whole tiles
	 * plus two tiles.
	 */
	int bufferWidth, bufferHeight;
	/**
	 * When true, the next drawMapBuffered fills the whole visible tile range instead of drawing
	 * only newly revealed tiles.
	 */
	boolean bufferDirty;
	/**
	 * Inclusive tile range currently held in the buffer, compared each frame against the new
	 * visible range.
	 */
	int lastBufferX, lastBufferY, lastBufferRight, lastBufferBottom;

	/**
	 * Draws one row per menu entry, a hint for the selected row, an underline under the selection
	 * and the soft-key labels.
	 */
	private void drawMainMenu(int x, int y, int z) {
		drawPanelBackground(0, z);

		// Indexed by selectedIndex in the same order as mainMenuItems, so both arrays must keep
		// the same nine entries.
		String[] menuHints = { "查看、设置、脚本事件", "设置开始游戏的关卡，跳关",
				"查看地图属性，装饰，切片属性等", "查看、设置精灵属性", "查看常见的系统变量值", "常用功能合集",
				"每次点击增加一万金钱", "每次点击增加一万经验", "每次点击更改当前控制精灵nextSpeed" };

		int lineHeight = fontHeight + 2;

		// 主菜单项绘制
		for (int i = 0; i < mainMenuItems.length; i++) {
			// Row 3 (sprites) is grayed while there is no level data, matching the check that
			// blocks entering that page.
			int color = (i == 3 && !hasLevelData()) ? 0x999999 : // 禁用时灰色
					(i == selectedIndex ? 0xffff33 : 0xffffff); // 选中黄色/默认白色

			RenderUtil.addText((byte) 4, mainMenuItems[i], x + 20, y
					+ 30 + i * lineHeight, 36, color, z);
		}

		// 底部提示
		RenderUtil.addText((byte) 4, menuHints[selectedIndex], x + 20, y
				+ 320 - 80, 36, 0xfff8a9, z);

		// 绘制选择指示器
		RenderUtil.addFillRect((byte) 1, x + 18, y + 32 + selectedIndex
				* lineHeight, fontHeight * mainMenuItems[selectedIndex].length(), 1, true, 36, 0xffffff, z);

		// 底部按钮
		drawSoftKeys("确定", "退出", z);
	}

	/**
	 * True once the engine has NPC objects. This gates both the sprite page and the gray color of
	 * its menu row.
	 */
	private boolean hasLevelData() {
		return game.mapObjects != null;
	}

	/**
	 * Shows the three digits in digitValues side by side, 20 pixels apart, with a star above and
	 * below the digit at selectedIndex.
	 */
	private void drawLevelSelect(int x, int y, int z) {
		drawPanelBackground(0, z);

		String[] titleText = { "请选择初始化关卡" };

		// 页面标题
		for (int i = 0; i < titleText.length; i++) {
			RenderUtil.addText((byte) 4, titleText[i], x + 120, y + 30
					+ i * 15, 33, 0xfff8a9, z);
		}

		// 绘制三位数字
		for (int i = 0; i < digitValues.length; i++) {
			String digitText = "" + digitValues[i] + "";
			RenderUtil.addText((byte) 4, digitText, x + mapView.screenW / 2 - 30
					+ i * 20, y + 100, 36, 0xffffff, z);
		}

		// 绘制选择指示符（上下两个星号）
		RenderUtil.addText((byte) 4, "*", x + mapView.screenW / 2 - 30 + selectedIndex
				* 20, y + 80 + (tick % 2 == 0 ? -1 : 0), 36,
				0xffffff, z);
		RenderUtil.addText((byte) 4, "*", x + mapView.screenW / 2 - 30 + selectedIndex
				* 20, y + 105 + (tick % 2 == 0 ? 1 : 0), 20,
				0xffffff, z);

		// 底部按钮
		drawSoftKeys(FrameClock.currentState > 0 ? "跳至此关" : "", "更改", z);
	}

	// 数字数组转整数
	private int digitsToInt(int[] digits) {
		// Builds the number from the digits, most significant first. For example, {1, 2, 3} gives
		// 1*100 + 2*10 + 3 = 123, so three digits give 0 to 999.
		int result = 0;
		for (int i = 0; i < digits.length; i++) {
			result += digits[i] * power(10, digits.length - 1 - i);
		}
		return result;
	}

	// 幂运算
	static int power(int base, int exp) {
		// Multiplies by base exp times, so an exp of 0 or less returns 1.
		int result = 1;
		for (int i = 0; i < exp; i++)
			result *= base;
		return result;
	}

	private void drawMapInfo(int x, int y, int z) {

		// Each line joins a label with a mapView field. The enemy list goes through
		// shortArrayToString, so a null array shows as "null".
		String[] infoLines = { "地图序号 ： " + mapView.mapType,
				"地图名称 ： " + mapView.mapName,
				"地图文件 ： " + (game.mapView.mapData == null ? "null" : mapView.mapData + "a.dat"),
				"战斗背景 ： " + mapView.mapIndex, "敌人等级 ： " + mapView.mapLevel,
				"敌人类型 ： " + shortArrayToString(mapView.enemyIds) };

		drawPanelBackground(0, z);

		// 绘制信息行
		for (int i = 0; i < infoLines.length; i++) {
			RenderUtil.addText((byte) 4, infoLines[i], x + 20, y + 30 + i * 15, 36, 0xffffff, z);
		}
		// The left key offers the full-map view only when tile layer 0 exists, the same test the
		// confirm key uses.
		drawSoftKeys((mapView.tileLayers[0] == null ? "" : "全局地图"), "返回", z);
	}

	// short数组转字符串
	private String shortArrayToString(short[] arr) {
		// Returns null for a null array. Otherwise each value is followed by a comma, so {3, 5}
		// gives "3,5,".
		String result = null;
		if (arr != null) {
			result = new String("");
			for (int i = 0; i < arr.length; i++) {
				result = result + arr[i] + ",";
			}
		}
		return result;
	}

	// 重建缓冲区，备份当前视角并将光标归零
	private void resetView() {
		// A fresh buffer is marked dirty, so the next drawMapBuffered refills it completely. The
		// saved camera origin is what the back keys pass to setOffset.
		createBuffer();
		originX = mapView.scrollX;
		originY = mapView.scrollY;
		scrollX = 0;
		scrollY = 0;
	}

	// 绘制坐标和图例提示
	private void drawCoordinates(int z) {
		// Text positions add mapView.scrollX and scrollY, the same origin drawPanelBackground
		// uses, so the labels stay at the screen corners.
		RenderUtil.addOutlinedText((byte) 4, "坐标 (" + scrollX + "," + scrollY + ")", mapView.scrollX + 2,
				mapView.scrollY + 2, 20, 0, 0xE5D56F, z);
		// Tile coordinates come from integer division. For example, a cursor at 48 with 16-pixel
		// tiles is column 3.
		RenderUtil.addOutlinedText((byte) 4, "格子 (" + (scrollX / mapView.tileWidth) + "," + (scrollY / mapView.tileHeight) + ")",
				mapView.scrollX + mapView.screenW - 2, mapView.scrollY + 2, 24, 0, 0xE5D56F,
				z);

		String[] legends = { "[#] 装饰", "[0] 阻挡", "[*] 网格" };
		for (int i = 0; i < legends.length; i++) {
			RenderUtil.addOutlinedText((byte) 4, legends[i], mapView.scrollX + 2, mapView.scrollY + mapView.screenHeight
					- 2 - 15 * i, 36, 0, 0xE5D56F, z);
		}
	}

	// 绘制阻挡格子预览
	private void drawBlockedTiles(int z) {
		// Walks the visible tiles plus a two-tile margin using a column-major index, x *
		// mapSize[1] + y, and outlines each tile where canStandAt is false.
		int px, py;
		int startX = mapView.scrollX / mapView.tileWidth;
		int startY = mapView.scrollY / mapView.tileHeight;

		// 遍历格子
		int startLayer = startX * mapView.mapSize[1] + startY;
		int visibleTilesX = mapView.screenW / mapView.tileWidth + 2;
		int visibleTilesY = mapView.screenHeight / mapView.tileHeight + 2;

		for (int col = 0; col < visibleTilesX; col++) {
			for (int tileIdx = startLayer + col * mapView.mapSize[1], end = tileIdx + visibleTilesY; tileIdx < end; tileIdx++) {
				// Indexes outside tileLayers[1] are skipped, which covers the margin past the map
				// edge.
				if (tileIdx < mapView.tileLayers[1].length && tileIdx >= 0) {

					// The quotient gives the column and the remainder gives the row. Index 43 with
					// mapSize[1] 20 gives column 2 and row 3.
					py = tileIdx / mapView.mapSize[1] * mapView.tileHeight;
					px = tileIdx % mapView.mapSize[1] * mapView.tileWidth;

					// 不可通行的格子画出闪烁边框
					if (!mapView.canStandAt(py + mapView.tileWidth / 2,
							px + mapView.tileHeight / 2)) {
						// The border color switches between red and pale yellow every 5 ticks.
						RenderUtil.addFillRect((byte) 1, py, px, mapView.tileWidth, mapView.tileHeight, false,
								20, tick % 10 < 5 ? 0xff0000 : 0xffff99, z);
					}
				}
			}
		}
	}

	// 空实现
	private void drawHighlights() {
	}

	/**
	 * Draws the buffered map directly to g first, then queues the coordinate, grid, blocked-tile
	 * and cursor layers. It then moves the camera to the cursor and applies held-key movement for
	 * the next frame.
	 */
	private void paintMap(Graphics g) {

		drawMapBuffered(g, mapView.scrollX, mapView.scrollY);

		drawCoordinates(9999);
		if (showGrid)
			drawGridLines(30);

		if (showBlockTiles)
			drawBlockedTiles(30); // 画出阻挡图块

		if (showDecor)
			drawHighlights();
		drawCursor(9999); // 画出选中位置
		mapView.scrollTo(scrollX, scrollY);

		// 地图移动
		if (upHeld) {
			// repeatCounter is shared by all held keys. For example, with the counter at 8, the
			// first 7 frames only count down. From the eighth frame on, the counter is 0 or below,
			// so the cursor moves a tile every frame until a release resets it to 8.
			if (--repeatCounter <= 0) {
				scrollY -= mapView.tileHeight;
			}
			scrollY = Math.max(0, scrollY);

		}
		if (downHeld) {
			if (--repeatCounter <= 0) {
				scrollY += mapView.tileHeight;
			}
			// Clamped so the cursor stays on the last row. For example, 30 rows of 16 pixels gives
			// a maximum of 464.
			scrollY = Math.min(scrollY, (mapView.mapSize[1] - 1) * mapView.tileHeight);
		}
		if (leftHeld) {
			if (--repeatCounter <= 0) {
				scrollX -= mapView.tileWidth;
			}
			scrollX = Math.max(0, scrollX);

		}
		if (rightHeld) {
			if (--repeatCounter <= 0) {
				scrollX += mapView.tileWidth;
			}
			scrollX = Math.min(scrollX, (mapView.mapSize[0] - 1) * mapView.tileWidth);
		}
		drawSoftKeys("", "返回", 9999);

	}

	/**
	 * An 8x8 circle inset 4 pixels from the cursor's tile corner, switching between red and pale
	 * yellow every 2 ticks.
	 */
	private void drawCursor(int z) {
		// 画出选中位置
		RenderUtil.addArcShape((byte) 2, scrollX + 4, scrollY + 4, 8, 8, 0, 360, true, 20, tick % 4 < 2
				? 0xff0000
				: 0xffff99, z);

	}

	/**
	 * Lists the ScriptLoader.events entries on the page that holds selectedIndex, with page
	 * arrows, a position counter and held-key scrolling.
	 */
	private void drawEventList(int x, int y, int z) {
		drawPanelBackground(0, z);

		String[] headers = { "事件ID", "事件值" };
		int rowHeight = 15;

		// 绘制表头
		for (int i = 0; i < headers.length; i++) {
			RenderUtil.addText((byte) 4, headers[i], x + 60 + i * 240 / 2, y
					+ 30, 33, 0xE5D56F, z);
		}

		// For example, selectedIndex 37 with pageSize 15 gives pageStart 30, so rows 30 to 44 are
		// listed, each placed by i % pageSize.
		int pageStart = selectedIndex / pageSize * pageSize;
		// 显示事件列表
		for (int i = pageStart; i < Math.min(pageStart + pageSize, ScriptLoader.events.length); i++) {
			RenderUtil.addText((byte) 4, "event[" + i + "] : ", x + 60, y
					+ 50 + (i % pageSize) * rowHeight, 33, 0xffffff, z);

			// Non-zero event values are shown in green.
			RenderUtil.addText((byte) 4, ScriptLoader.events[i] + "", x + 180, y
					+ 50 + (i % pageSize) * rowHeight, 33,
					(ScriptLoader.events[i] == 0 ? 0xffffff : 0x33ff33), z);
		}

		// 绘制选择指示器
		RenderUtil.addFillRect((byte) 1, x + 10, y + 58 + (selectedIndex % pageSize)
				* rowHeight, 200, 1, true, 36, 0xffffff, z);

		// 显示页码信息
		RenderUtil.addText((byte) 4, selectedIndex + " / " + ScriptLoader.events.length, x + 120,
				y + 320 - 10, 33, 0xffffff, z);

		// 显示翻页指示
		if (selectedIndex >= pageSize) {
			RenderUtil.addText((byte) 4, "<<", x + 60, y + 320
					- 10, 33, (tick % 3 == 0 ? 0xffffff : 0xff0000), z);
		}
		// The next-page arrow shows while the selection is before the start of the last page.
		if (selectedIndex < (ScriptLoader.events.length - 1) / pageSize * pageSize) {
			RenderUtil.addText((byte) 4, ">>", x + 180, y
					+ 320 - 10, 33, (tick % 3 == 0 ? 0xffffff : 0xff0000), z);
		}

		// 处理方向键持续按住
		if (upHeld) {
			// Uses the same shared repeat delay as the map pages, after the one-step move that the
			// key press itself makes.
			if (--repeatCounter <= 0) {
				selectedIndex--;
			}
			selectedIndex = Math.max(0, selectedIndex);

		}
		if (downHeld) {
			if (--repeatCounter <= 0) {
				selectedIndex++;
			}
			selectedIndex = Math.min(selectedIndex, ScriptLoader.events.length - 1);

		}

		// 底部按钮
		drawSoftKeys("修改", "返回", z);
	}

	/**
	 * Lists every NPC on one page without paging: ID, name, visibility and whether it sits on
	 * whole tiles. A star marks GameEngine.heroShow.
	 */
	private void drawSpriteList(int x, int y, int z) {
		if (game.mapObjects == null)
			return;

		drawPanelBackground(0, z);

		int rowHeight = 15;
		String[] headers = { "精灵ID", "名称", "可见", "整格" };

		// 绘制表头
		for (int i = 0; i < headers.length; i++) {
			RenderUtil.addText((byte) 4, headers[i], x + 50 + i * 50, y + 30,
					33, 0xE5D56F, z);
		}

		// 显示精灵列表
		for (int i = 0; i < game.mapObjects.length; i++) {
			// ID
			RenderUtil.addText((byte) 4, i + "", x + 50, y + 50 + i * rowHeight, 33,
					0xffffff, z);

			// 名称
			RenderUtil.addText((byte) 4, game.mapObjects[i].spriteName, x + 100, y + 50 + i
					* rowHeight, 33, 0xffffff, z);

			// 可见状态
			RenderUtil.addText((byte) 4, game.mapObjects[i].visible + "", x + 150, y + 50
					+ i * rowHeight, 33, 0xffffff, z);

			// 整格状态
			RenderUtil.addText((byte) 4, isAligned(game.mapObjects[i]) + "", x + 200, y
					+ 50 + i * rowHeight, 33,isAligned(game.mapObjects[i]) ? 0xffffff : 0xff0000, z);
		}

		// 底部提示
		RenderUtil.addText((byte) 4, "[0]设置当前控制精灵",
				x + 120, y + 320 - fontHeight / 2 - 2, 33, 0xffffff, z);

		// 显示当前控制精灵
		RenderUtil.addText((byte) 4, "*", x + 30, y + 50 + GameEngine.heroShow
				* rowHeight, 33, tick % 2 == 0 ? 0xffffff : 0xff0000, z);

		// 绘制选择指示器
		RenderUtil.addFillRect((byte) 1, x + 10, y + 58 + selectedIndex
				* rowHeight, 220, 1, true, 36, 0xffffff, z);

		drawSoftKeys("查看", "返回", z);
	}

	/**
	 * For example, posX 40 with 16-pixel tiles leaves a remainder of 8, so the result is false.
	 */
	boolean isAligned(Sprite a) {
		return a.posX % mapView.tileWidth == 0 && a.posY % mapView.tileHeight == 0;
	}

	/**
	 * facing indexes the up, right, down, left table, so it must be 0 to 3. A stepPixels value of
	 * one tile width or more is flagged as too large.
	 */
	private void drawEntityDetail(Sprite e, int x, int y, int z) {
		String[] directions = { "上", "右", "下", "左" };

		String[] infoLines = {
				"序号 ： " + e.index,
				"坐标 ： (" + e.posX + " , " + e.posY + ")" + "("
						+ e.posX / mapView.tileWidth + " , "
						+ e.posY / mapView.tileHeight + ")",
				"面向 ： " + directions[e.facing], "状态 ： " + e.animState,
				"步长 ： " + e.stepPixels + " 像素"
						+ (e.stepPixels >= mapView.tileWidth ? "（值过大）" : ""),
				"行动 ： " + e.behaviourMode, "图片 ： s" + e.spriteId + ".png",
				"索引 ： " + e.frameCounter };

		drawPanelBackground(0, z);

		for (int i = 0; i < infoLines.length; i++) {
			RenderUtil.addText((byte) 4, infoLines[i], x + 20, y + 30 + i * 15, 36, 0xffffff, z);
		}

		drawSoftKeys("设置", "返回", z);
	}

	/**
	 * Same as paintMap except that the grid and blocked tiles are always drawn. It also shows the
	 * selected sprite's visibility, which the 0 key toggles.
	 */
	private void paintPlacement(Graphics g) {
		// 先绘制地图背景
		drawMapBuffered(g, mapView.scrollX, mapView.scrollY);

		// 显示坐标信息
		RenderUtil.addOutlinedText((byte) 4, "坐标 (" + scrollX + "," + scrollY + ")", mapView.scrollX + 2,
				mapView.scrollY + 2, 20, 0, 0xE5D56F, 9999);
		RenderUtil.addOutlinedText((byte) 4,
				"格子 (" + (scrollX / mapView.tileWidth) + "," + (scrollY / mapView.tileHeight) + ")" ,
				mapView.scrollX + mapView.screenW - 2, mapView.scrollY + 2, 24, 0, 0xE5D56F, 9999);

		RenderUtil.addOutlinedText((byte) 4, "[0] " + (game.mapObjects[selectedEntity].visible ? "可见"
				: "隐藏"), mapView.scrollX + mapView.screenW / 2, mapView.scrollY
				+ mapView.screenHeight - fontHeight / 2 - 2, 33, 0, 0xE5D56F, 9999);

		// 绘制网格和高亮
		drawGridLines(30);
		drawBlockedTiles(30);
		drawHighlights();
		drawCursor(9999);
		mapView.scrollTo(scrollX, scrollY);
		// 地图移动逻辑
		if (upHeld) {
			if (--repeatCounter <= 0) {
				scrollY -= mapView.tileHeight;
			}
			scrollY = Math.max(0, scrollY);
		}

		if (downHeld) {
			if (--repeatCounter <= 0) {
				scrollY += mapView.tileHeight;
			}
			scrollY = Math.min(scrollY, (mapView.mapSize[1] - 1) * mapView.tileHeight);
		}

		if (leftHeld) {
			if (--repeatCounter <= 0) {
				scrollX -= mapView.tileWidth;
			}
			scrollX = Math.max(0, scrollX);
		}

		if (rightHeld) {
			if (--repeatCounter <= 0) {
				scrollX += mapView.tileWidth;
			}
			scrollX = Math.min(scrollX, (mapView.mapSize[0] - 1) * mapView.tileWidth);
		}

		// 底部按钮提示
		drawSoftKeys("确定放置", "返回", 9999);
	}

	/**
	 * Shows engine and script flags as plain text lines. The page has only a back key.
	 */
	private void drawDebugInfo(int x, int y, int z) {
		// 调试信息内容
		String[] debugLines = { "系统暂停时间: " + FrameClock.lockCount, "玩家控制权: " + ScriptLoader.ready,
				"提示信息中: " + FrameClock.messageActive, "当前运行的事件: " + ScriptLoader.activePackage, "temp : " + ScriptLoader.tempValue,
				"焦点精灵ID: " + GameEngine.heroShow, "其他1: " };

		drawPanelBackground(0, z);

		// 绘制信息行
		for (int i = 0; i < debugLines.length; i++) {
			RenderUtil.addText((byte) 4, debugLines[i], x + 20, y + 30
					+ i * 15, 36, 0xffffff, z);
		}

		drawSoftKeys("", "返回", z);
	}

	private void drawMonitorMenu(int x, int y, int z) {

		drawPanelBackground(0, z);

		int rowHeight = 15;

		// 绘制开关选项列表
		for (int i = 0; i < monitorLabels.length; i++) {
			// 选项名称
			RenderUtil.addText((byte) 4, monitorLabels[i], x + 80, y + 50
					+ i * rowHeight, 33, 0xffffff, z);

			// 开关状态
			String status = monitorEnabled[i] ? "开启" : "关闭";
			int statusX = x + 160;
			RenderUtil.addText((byte) 4, status, statusX, y + 50 + i * rowHeight, 33,
					0xffffff, z);
		}

		// 绘制选择指示器
		RenderUtil.addFillRect((byte) 1, x + 10, y + 58 + selectedIndex
				* rowHeight, 220, 1, true, 36, 0xffffff, z);

		// 底部提示文字
		String hint = monitorDescriptions[selectedIndex];
		// Hint text comes from the description at the same index as the selected toggle.
		RenderUtil.addText((byte) 4, hint, x + 20, y + 240, 36, 0xfff8a9, z);

		drawSoftKeys("确定", "返回", z);
	}

	// 游戏数据监视器
	public void paintOverlays(int x, int y, int z) {
		tick++;

		// The version text shows for 10 of every 100 values of frameCounter, namely remainders 90 to
		// 99.
		if ((FrameClock.frameCounter % 100) >= 90
				&& (FrameClock.frameCounter % 100) <= 100) {
			RenderUtil.addText((byte) 4, VERSION_TEXT, x
					+ 120, y + 320 - fontHeight / 2 - 2, 33, 0xff0000, z);
		}

		// 内存信息
		if (monitorEnabled[0]) {
			// Memory totals come from the Java Runtime.
			RenderUtil.addText((byte) 4, "总内存: " + Runtime.getRuntime().totalMemory(), x + 5, y + 10,
					20, 0xff0000, z);
			RenderUtil.addText((byte) 4, "剩余内存: " + Runtime.getRuntime().freeMemory(), x + 5, y + 30,
					20, 0xff0000, z);
			RenderUtil.addText((byte) 4, "绘图次数: " + FrameClock.drawnSpriteCount, x + 5, y + 50, 20,
					0xff0000, z);
		}

		// 标记精灵ID
		if (monitorEnabled[1] && game.mapObjects != null && FrameClock.currentState == 7) {
			for (int i = 0; i < game.mapObjects.length; i++) {
				// Each ID is drawn at the sprite's position in map coordinates, 4 pixels to the
				// right.
				RenderUtil.addOutlinedText((byte) 4, i + "", game.mapObjects[i].posX + 4,
						game.mapObjects[i].posY, 36, 0, tick % 4 < 2 ? 0xff0000 : 0xffff99, z);
			}
		}

		// 显示游戏速度
		if (monitorEnabled[2]) {
			RenderUtil.addText((byte) 4, "线程: " + GameMIDlet.frameDelay, x + 240 - 3, y + 10, 24,
					0xff0000, z);
		}

		// 显示网格
		if (monitorEnabled[3] && FrameClock.currentState == 7) {
			drawGridLines(30);
		}
		
		// 明雷开关
		if (monitorEnabled[4]) {
			// The slot 4 toggle is applied here on every call, so GameEngine.hasTick follows the
			// toggle as long as this method keeps being called.
			GameEngine.hasTick = true;
		}else {
			GameEngine.hasTick = false;
		}
	}

	// 绘制网格线
	private void drawGridLines(int z) {
		// 绘制垂直线
		for (int x = 0; x < mapView.mapSize[0]; x += 2) {
			// Outlines one-tile-wide strips on every second column. Each strip's two edges fall on
			// adjacent tile boundaries, so together they draw every boundary. For example, 5
			// columns give strips at 0, 2 and 4, which cover boundaries 0 to 5.
			RenderUtil.addFillRect((byte) 1, x * mapView.tileWidth, 0, mapView.tileWidth, mapView.mapSize[1]
					* mapView.tileHeight, false, 20, 0x0000ff, z);
		}
		
		// 绘制水平线
		for (int y = 0; y < mapView.mapSize[1]; y += 2) {
			RenderUtil.addFillRect((byte) 1, 0, y * mapView.tileHeight, mapView.mapSize[0]
					* mapView.tileWidth, mapView.tileHeight, false, 20, 0x0000ff, z);
		}
	}

	// 改变游戏速度
	public void changeSpeed(int k) {
		// With the speed monitor on, key 1 moves down the speedSteps table and key 3 moves up it,
		// stopping at indexes 0 and 7.
		if (monitorEnabled[2]) {
			if (k == Canvas.KEY_NUM1) {
				speedIndex = speedIndex == 0 ? 0 : --speedIndex;
			}
			else
			if (k == Canvas.KEY_NUM3) {
				speedIndex = speedIndex == speedSteps.length - 1 ? (byte) (speedSteps.length - 1) : ++speedIndex;
			}
		}
		// Written on every call, even when the monitor is off, so calling this always applies the
		// current step.
		GameMIDlet.frameDelay = speedSteps[speedIndex];
	}

	// 主绘制方法
	public void paint(Graphics g, int x, int y, int z) {
		tick++;

		// 根据当前页面绘制不同内容
		switch (currentPage) {
		case PAGE_MENU:
			drawMainMenu(x, y, z);
			break;
		case PAGE_SCRIPT_EVENTS:
			drawEventList(x, y, z);
			break;
		case PAGE_MAP_INFO:
			drawMapInfo(x, y, z);
			break;
		case PAGE_SPRITE_LIST:
			drawSpriteList(x, y, z);
			break;
		case PAGE_MONITOR:
			drawMonitorMenu(x, y, z);
			break;
		case PAGE_ENTITY_DETAIL:
			// selectedEntity was set from the sprite list, so mapObjects must still hold that
			// index.
			drawEntityDetail(game.mapObjects[selectedEntity], x, y, z);
			break;
		case PAGE_SYSTEM_INFO:
			drawDebugInfo(x, y, z);
			break;
		case PAGE_LEVEL_SELECT:
			drawLevelSelect(x, y, z);
			break;
		case PAGE_MAP_VIEW:
			paintMap(g);
			break;
		case PAGE_PLACEMENT:
			paintPlacement(g);
			break;
		default:
			break;
		}
	}

	// 处理按键释放事件
	public void onKeyReleased(int keyCode) {

		// 根据不同页面处理按键
		switch (currentPage) {

		case PAGE_SCRIPT_EVENTS:
		// Only pages that use held-key repeat clear their flags. The events page moves only up and
		// down.
		case PAGE_MAX:
			// 清除方向键持续按住状态
			switch (keyCode) {

			case -1:
			case Canvas.KEY_NUM2:
				upHeld = false;
				// Putting the counter back to 8 restores the initial delay before the next hold
				// starts repeating.
				repeatCounter = 8;
				break;

			case -2:
			case Canvas.KEY_NUM8:
				downHeld = false;
				repeatCounter = 8;
				break;

			}
			break;

		case PAGE_MAP_VIEW:
		case PAGE_PLACEMENT:
			switch (keyCode) {

			case -1:
			case Canvas.KEY_NUM2:
				upHeld = false;
				repeatCounter = 8;
				break;

			case -2:
			case Canvas.KEY_NUM8:
				downHeld = false;
				repeatCounter = 8;
				break;

			case -3:
			case Canvas.KEY_NUM4:
				leftHeld = false;
				repeatCounter = 8;
				break;

			case -4:
			case Canvas.KEY_NUM6:
				rightHeld = false;
				repeatCounter = 8;
				break;

			}
			break;
		}
	}

	// 处理按键按下事件
	public void onKeyPressed(int keyCode) {


		// 根据不同页面处理按键
		switch (currentPage) {
		// ===== 主菜单页面 =====
		case PAGE_MENU:
			switch (keyCode) {

			// 上下导航
			case -2:
			case Canvas.KEY_NUM8: {
				// Up and down wrap around, so moving down from the last row goes to row 0.
				selectedIndex = selectedIndex == mainMenuItems.length - 1 ? 0 : ++selectedIndex;

				break;
			}

			case -1:
			case Canvas.KEY_NUM2: {
				selectedIndex = selectedIndex == 0 ? mainMenuItems.length - 1 : --selectedIndex;
				break;
			}

			// 确认选择
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				switch (selectedIndex) {
				case 0:
					setPage(PAGE_SCRIPT_EVENTS);
					break; // 脚本事件
				case 1:
					setPage(PAGE_LEVEL_SELECT);
					break; // 设置关卡
				case 2:
					setPage(PAGE_MAP_INFO);
					break; // 地图属性
				case 3:
					// The sprite page is entered only when NPC data exists, because its drawing
					// and navigation index game.mapObjects directly.
					if (hasLevelData()) {
						setPage(PAGE_SPRITE_LIST);
					}
					break; // 精灵属性
				case 4:
					setPage(PAGE_SYSTEM_INFO);
					break; // 系统信息
				case 5:
					setPage(PAGE_MONITOR);
					break; // 常用功能
				case 6: // 增加金钱
					// Queues a white full-screen panel at depth 10000 over the page as visible
					// feedback for the click.
					drawPanelBackground(0xffffff, 10000);
					game.money += 10000;
					break;
				case 7: // 增加经验
					// Skipped when there is no hero data.
					if (game.heros != null) {
						drawPanelBackground(0xffffff, 10000);
						// Adds 10000 to exp of each party member, found through
						// partyIds.
						for (int i = 0; i < game.partyIds.length; i++) {
							game.heros[game.partyIds[i]].exp += 10000;
						}
					}
					break;
				case 8:
					toggleHeroSpeed();
					break;
				}
				break;
			}

			case -22: {
				// Closes the panel without changing currentPage, so it reopens on the same page.
				menuOpen = false;
				break;
			}

			}
			break;

		// ===== 事件列表页面 =====
		case PAGE_SCRIPT_EVENTS:
			switch (keyCode) {

			// 左右翻页
			case -3:
			case Canvas.KEY_NUM4: {
				// Jumps one page back, clamped at 0. For example, 37 becomes 22.
				selectedIndex = Math.max(0, selectedIndex - pageSize);
				break;
			}

			case -4:
			case Canvas.KEY_NUM6: {
				selectedIndex = Math.min(ScriptLoader.events.length - 1, selectedIndex + pageSize);
				break;
			}

			// 切换事件状态
			case Canvas.KEY_NUM5:
			case -5: {
				// Any non-zero value becomes 0, and 0 becomes 1.
				ScriptLoader.events[selectedIndex] = (byte) (ScriptLoader.events[selectedIndex] == 0
						? 1
						: 0);
				break;
			}

			// 方向键移动选择
			case -1:
			case Canvas.KEY_NUM2: {
				upHeld = true;
				// The key press moves one step at once. Holding the key then repeats after the
				// delay in drawEventList.
				if (repeatCounter != 0) {
					selectedIndex = selectedIndex == 0 ? 0 : --selectedIndex;
				}
				break;
			}

			case -2:
			case Canvas.KEY_NUM8: {
				downHeld = true;
				if (repeatCounter != 0) {
					selectedIndex = selectedIndex == ScriptLoader.events.length - 1 ? ScriptLoader.events.length - 1
							: ++selectedIndex;
				}
				break;
			}

			case -22: {
				setPage(PAGE_MENU);
				break;
			}
			}
			break;

		// ===== 地图属性页面 =====
		case PAGE_MAP_INFO:
			switch (keyCode) {

			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// The full-map view needs tile layer 0, and it saves the camera before switching.
				if (mapView.tileLayers[0] != null) {
					resetView();
					setPage(PAGE_MAP_VIEW);
				}
				break;
			}

			case -22: {
				setPage(PAGE_MENU);
				break;
			}

			}
			break;

		// ===== 精灵列表页面 =====
		case PAGE_SPRITE_LIST:
			switch (keyCode) {

			// 上下导航
			case -1:
			case Canvas.KEY_NUM2: {
				// Wraps around the mapObjects array in both directions.
				selectedIndex = selectedIndex == 0 ? game.mapObjects.length - 1 : --selectedIndex;
				break;
			}

			case -2:
			case Canvas.KEY_NUM8: {
				selectedIndex = (selectedIndex == game.mapObjects.length - 1) ? 0 : ++selectedIndex;
				break;
			}

			// 查看详情
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// Stored as a byte for the detail and placement pages.
				selectedEntity = (byte) selectedIndex;
				setPage(PAGE_ENTITY_DETAIL);
				break;
			}

			case -22: {
				setPage(PAGE_MENU);
				break;
			}

			// 设置当前控制精灵
			case Canvas.KEY_NUM0: {
				// Makes the selected sprite the controlled one. The list marks it with the star.
				game.heroShow = (byte) selectedIndex;
				break;
			}
			}
			break;

		// ===== 精灵详情页面 =====
		case PAGE_ENTITY_DETAIL:
			switch (keyCode) {

			// 进入放置模式
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// The view is backed up first so that the back key can restore it. The cursor is
				// placed on the sprite's tile, one tile above its posY. For example, posY 70
				// with 16-pixel tiles gives 64 - 16 = 48.
				resetView();
				// Rounds the sprite position down to whole tiles. For example, posX 37 with
				// 16-pixel tiles gives 32.
				scrollX = game.mapObjects[selectedEntity].posX / mapView.tileWidth * mapView.tileWidth;
				scrollY = game.mapObjects[selectedEntity].posY / mapView.tileHeight * mapView.tileHeight
						- mapView.tileHeight;
				setPage(PAGE_PLACEMENT);
				break;
			}

			case -22: {
				setPage(PAGE_SPRITE_LIST);
				break;
			}
			}
			break;

		// ===== 系统信息页面 =====
		case PAGE_SYSTEM_INFO:
			switch (keyCode) {

			case -22: {
				setPage(PAGE_MENU);
				break;
			}
			}
			break;

		// ===== 设置关卡页面 =====
		case PAGE_LEVEL_SELECT:
			switch (keyCode) {
			// 选择数位
			case -4:
			case Canvas.KEY_NUM6:
				// Both the digit position and each digit wrap: 2 goes to 0, and a digit wraps
				// between 0 and 9.
				selectedIndex = selectedIndex == digitValues.length - 1 ? 0 : ++selectedIndex;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				selectedIndex = selectedIndex == 0 ? digitValues.length - 1 : --selectedIndex;
				break;
			// 更改数字
			case -2:
			case Canvas.KEY_NUM8:
				digitValues[selectedIndex] = digitValues[selectedIndex] == 0 ? 9
						: --digitValues[selectedIndex];
				break;
			case -1:
			case Canvas.KEY_NUM2:
				digitValues[selectedIndex] = digitValues[selectedIndex] == 9 ? 0
						: ++digitValues[selectedIndex];
				break;

			// 跳至指定关卡
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// The target position and map are set to -1 before the selected event number is
				// passed to setPending, and then the panel closes.
				game.locateX = -1;
				game.locateY = -1;
				game.locateD = -1;
				game.setPending(digitsToInt(digitValues));
				menuOpen = false;
				break;
			}

			case -22: {
				// The back key also stores the three-digit value into startScript, narrowed to a
				// byte.
				game.startScript = (byte) digitsToInt(digitValues);
				setPage(PAGE_MENU);
				break;
			}

			}
			break;

		// ===== 全局地图页面 =====
		case PAGE_MAP_VIEW:
			switch (keyCode) {

			case -22: {
				setPage(PAGE_MAP_INFO);
				// Restores the camera saved by resetView before the full-map view opened.
				mapView.setOffset(originX, originY);
				break;
			}

			// 上下左右移动光标
			case -4:
			case Canvas.KEY_NUM6: {
				rightHeld = true;
				if (repeatCounter != 0) {
					// The cursor stops at the last column, (mapSize[0]-1) * tileWidth.
					scrollX = scrollX == (mapView.mapSize[0] - 1) * mapView.tileWidth ? (mapView.mapSize[0] - 1)
							* mapView.tileWidth
							: scrollX + mapView.tileWidth;
				}
				break;
			}

			case -3:
			case Canvas.KEY_NUM4: {
				leftHeld = true;
				if (repeatCounter != 0) {
					scrollX = scrollX == 0 ? 0 : scrollX - mapView.tileWidth;
				}
				break;
			}

			case -2:
			case Canvas.KEY_NUM8: {
				downHeld = true;
				if (repeatCounter != 0) {
					scrollY = scrollY == (mapView.mapSize[1] - 1) * mapView.tileHeight ? (mapView.mapSize[1] - 1)
							* mapView.tileHeight
							: scrollY + mapView.tileHeight;
				}
				break;
			}

			case -1:
			case Canvas.KEY_NUM2: {
				upHeld = true;
				if (repeatCounter != 0) {
					scrollY = scrollY == 0 ? 0 : scrollY - mapView.tileHeight;
				}
				break;
			}

			// 图层显示开关
			case Canvas.KEY_POUND:
				// The #, * and 0 keys toggle the decoration, grid and blocked-tile layers shown by
				// paintMap.
				showDecor = !showDecor;
				break;

			case Canvas.KEY_STAR:
				showGrid = !showGrid;
				break;

			case Canvas.KEY_NUM0:
				showBlockTiles = !showBlockTiles;
				break;
			}
			break;

		case PAGE_PLACEMENT:
			switch (keyCode) {

			// 上下左右移动光标
			case -3:
			case Canvas.KEY_NUM4: {
				leftHeld = true;
				if (repeatCounter != 0) {
					scrollX = scrollX == 0 ? 0 : scrollX - mapView.tileWidth;
				}
				break;
			}
			case -4:
			case Canvas.KEY_NUM6: {
				rightHeld = true;
				if (repeatCounter != 0) {
					scrollX = scrollX == (mapView.mapSize[0] - 1) * mapView.tileWidth ? (mapView.mapSize[0] - 1)
							* mapView.tileWidth
							: scrollX + mapView.tileWidth;
				}
				break;
			}

			case -1:
			case Canvas.KEY_NUM2: {
				upHeld = true;
				if (repeatCounter != 0) {
					scrollY = scrollY == 0 ? 0 : scrollY - mapView.tileHeight;
				}
				break;
			}

			case -2:
			case Canvas.KEY_NUM8: {
				downHeld = true;
				if (repeatCounter != 0) {
					scrollY = scrollY == (mapView.mapSize[1] - 1) * mapView.tileHeight ? (mapView.mapSize[1] - 1)
							* mapView.tileHeight
							: scrollY + mapView.tileHeight;
				}
				break;
			}

			// 放置精灵
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// Places the sprite one tile below the cursor, which reverses the one-tile shift
				// applied on entering this page. syncTarget is then called on the moved sprite.
				game.mapObjects[selectedEntity].posX = scrollX;
				game.mapObjects[selectedEntity].posY = scrollY + mapView.tileHeight;
				game.mapObjects[selectedEntity].syncTarget();
				setPage(PAGE_SPRITE_LIST);
				// Unlike the back key, confirm moves the camera to the clamped placement point
				// instead of the saved origin.
				mapView.setOffset(game.mapView.clampX(scrollX), game.mapView.clampY(scrollY
						+ mapView.tileHeight));
				break;
			}

			case -22: {
				setPage(PAGE_SPRITE_LIST);
				mapView.setOffset(originX, originY);
				break;
			}

			// 切换可见状态
			case Canvas.KEY_NUM0: {
				// Toggles visibility at once, and the placement label reads it on the next frame.
				game.mapObjects[selectedEntity].visible = !game.mapObjects[selectedEntity].visible;
				break;
			}
			}
			break;

		case PAGE_MONITOR:
			switch (keyCode) {
			// 上下导航
			case -1:
			case Canvas.KEY_NUM2: {
				selectedIndex = selectedIndex == 0 ? monitorLabels.length - 1 : --selectedIndex;
				break;
			}
			case -2:
			case Canvas.KEY_NUM8: {
				selectedIndex = selectedIndex == monitorLabels.length - 1 ? 0 : ++selectedIndex;
				break;
			}

			// 确认执行
			case -21:
			case -5:
			case Canvas.KEY_NUM5: {
				// Toggles the selected monitor. paintOverlays and changeSpeed read the new value.
				monitorEnabled[selectedIndex] = !monitorEnabled[selectedIndex];
				break;
			}

			// 返回
			case -22: {
				setPage(PAGE_MENU);
				break;
			}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every page change opens the panel and resets the selection, so each page starts at row 0.
	 */
	public void setPage(byte type) {
		menuOpen = true;
		currentPage = type;
		selectedIndex = 0;
	}

	// 绘制背景面板
	private void drawPanelBackground(int color, int z) {
		// Covers the screen plus 20 pixels above and below, at the camera position. Color 0 gives
		// black, and the menu actions pass white.
		RenderUtil.addFillRect((byte) 1, mapView.scrollX, mapView.scrollY - 20, mapView.screenW, mapView.screenHeight + 40,
				true, 20, color, z);
	}

	// 绘制底部操作按钮提示
	private void drawSoftKeys(String leftText, String rightText, int z) {
		// Callers pass "" rather than null for an empty label, so the null checks only guard other
		// callers.
		if (leftText != null) {
			// Both labels sit 2 pixels above y + 320. Anchor 36 (BOTTOM|LEFT) puts the left label
			// at the left edge, and 40 (BOTTOM|RIGHT) puts the right label at x + 238.
			RenderUtil.addText((byte) 4, leftText, mapView.scrollX + 2, mapView.scrollY + 320 - 2, 36,
					0xfff8a9, z);
		}

		if (rightText != null) {
			// 右对齐
			RenderUtil.addText((byte) 4, rightText, mapView.scrollX + 240 - 2, mapView.scrollY + 320
					- 2, 40, 0xfff8a9, z);
		}
	}
	
	// ===============================
	// 地图缓冲
	// ===============================

	void createBuffer() {
		// Drops the old image before allocating the new one and marks the buffer for a full
		// refill.
		mapBuffer = null;
		bufferDirty = true;

		// For example, screenW 240 with 16-pixel tiles gives 240 - 0 + 32 = 272, and screenW 250
		// gives 250 - 10 + 32 = 272.
		bufferWidth = mapView.screenW - mapView.screenW % mapView.tileWidth + mapView.tileWidth * 2;
		bufferHeight = mapView.screenHeight - mapView.screenHeight % mapView.tileHeight + mapView.tileHeight * 2;

		mapBuffer = Image.createImage(bufferWidth, bufferHeight);
	}

	/**
	 * Clips g to the destination rectangle and draws the whole buffer shifted so that buffer point
	 * (bx, by) lands on (dx, dy). Afterwards it resets the clip to the full screen.
	 */
	void copyBufferRegion(Graphics g, int bx, int by, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);

		g.drawImage(mapBuffer,
				dx - bx,
				dy - by, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, mapView.screenW, mapView.screenHeight);
	}

	void drawMapBuffered(Graphics g, int scrollX, int scrollY) {

		// In the buffer, tile (tx, ty) is stored at (tx*tileWidth % bufferWidth, ty*tileHeight %
		// bufferHeight), so scrolling only needs newly revealed tiles drawn.
		Graphics bg = mapBuffer.getGraphics();

		int startTx = scrollX / mapView.tileWidth;
		int startTy = scrollY / mapView.tileHeight;
		// These ends are inclusive. For example, scrollX 40 with 16-pixel tiles and screenW 240
		// gives columns 2 to 18: 17 tiles, or 272 pixels, which fits in the buffer.
		int endTx = startTx + mapView.screenW / mapView.tileWidth + 1;
		int endTy = startTy + mapView.screenHeight / mapView.tileHeight + 1;

		// ===============================
		// update buffer only when needed
		// ===============================

		if (bufferDirty) {

			bufferDirty = false;

			drawTileRegion(
					bg,
					startTx,
					startTy,
					endTx,
					endTy);

			lastBufferX = startTx;
			lastBufferY = startTy;
			lastBufferRight = endTx;
			lastBufferBottom = endTy;
		}

		// ===============================
		// incremental update
		// ===============================

		if (lastBufferX != startTx) {

			// Scrolling right draws from the column after the old right edge up to endTx. For
			// example, going from 2..18 to 3..19 draws column 19 only.
			int a = lastBufferX < startTx ? lastBufferRight + 1 : startTx;
			// Scrolling back reveals columns from startTx to the column just before the old left
			// edge, or to endTx when the jump is wider than the view.
			int b = lastBufferX < startTx ? endTx : Math.min(lastBufferX - 1, endTx);

			drawTileRegion(bg, a, startTy, b, endTy);

			lastBufferX = startTx;
			lastBufferRight = endTx;
		}

		if (lastBufferY != startTy) {

			// Same rule as the column update, applied to rows.
			int a = lastBufferY < startTy ? lastBufferBottom + 1 : startTy;
			int b = lastBufferY < startTy ? endTy : Math.min(lastBufferY - 1, endTy);

			drawTileRegion(bg, startTx, a, endTx, b);

			lastBufferY = startTy;
			lastBufferBottom = endTy;
		}

		// ===============================
		// render buffer to screen
		// ===============================

		int startBx = scrollX % bufferWidth;
		int startBy = scrollY % bufferHeight;

		// The modulo maps the screen edges into the buffer. If the end lands before the start, the
		// visible span wraps past the buffer edge.
		int endBx = (scrollX + mapView.screenW) % bufferWidth;
		int endBy = (scrollY + mapView.screenHeight) % bufferHeight;

		boolean fit_x = endBx > startBx;
		boolean fit_y = endBy > startBy;

		// No wrap on either axis, so one copy fills the screen.
		if (fit_x && fit_y) {

			copyBufferRegion(
					g,
					startBx,
					startBy,
					mapView.screenW,
					mapView.screenHeight,
					0,
					0);
		}

		else if (fit_x) {

			// Vertical wrap. The buffer rows from startBy to the bottom fill the top of the
			// screen, and the last endBy screen rows come from buffer row 0.
			int t = endBy;

			copyBufferRegion(
					g,
					startBx,
					startBy,
					mapView.screenW,
					mapView.screenHeight - t,
					0,
					0);

			copyBufferRegion(
					g,
					startBx,
					0,
					mapView.screenW,
					t,
					0,
					mapView.screenHeight - t);
		}

		else if (fit_y) {

			// Horizontal wrap. For example, bufferWidth 272 and scrollX 40 give startBx 40 and
			// endBx 8, so 232 pixels come from buffer x 40 and 8 pixels from buffer x 0, drawn at
			// screen x 232.
			int b = mapView.screenW - endBx;

			copyBufferRegion(
					g,
					startBx,
					startBy,
					b,
					mapView.screenHeight,
					0,
					0);

			copyBufferRegion(
					g,
					0,
					startBy,
					endBx,
					mapView.screenHeight,
					mapView.screenW - endBx,
					0);

		}

		else {

			// Both axes wrap, so the screen is put together from four corner pieces of the buffer.
			int b = mapView.screenW - endBx;
			int t = mapView.screenHeight - endBy;

			copyBufferRegion(
					g,
					startBx,
					startBy,
					b,
					t,
					0,
					0);

			copyBufferRegion(
					g,
					startBx,
					0,
					b,
					endBy,
					0,
					mapView.screenHeight - endBy);

			copyBufferRegion(
					g,
					0,
					startBy,
					endBx,
					t,
					mapView.screenW - endBx,
					0);

			copyBufferRegion(
					g,
					0,
					0,
					endBx,
					endBy,
					mapView.screenW - endBx,
					mapView.screenHeight - endBy);
		}
	}

	// 把指定范围内各图层的格子画进环形缓冲区
	void drawTileRegion(Graphics g, int startX, int startY, int endX, int endY) {
		// Draws the tiles of every layer from (startX, startY) to (endX, endY) inclusive into the
		// ring buffer, drawing layers in order so higher layers cover lower ones.
		int bufX, bufY;

		// The start position is wrapped once with a modulo. Later steps subtract the buffer size
		// when they pass the edge.
		bufY = startY * mapView.tileHeight % bufferHeight;

		for (int y = startY; y <= endY; y++) {

			bufX = startX * mapView.tileWidth % bufferWidth;

			for (int x = startX; x <= endX; x++) {

				for (int l = 0; l < mapView.layerCount; l++) {

					// getTile takes pixel coordinates, so tile indexes are scaled back up here.
					byte tile = mapView.getTile(x * mapView.tileWidth, y * mapView.tileHeight, l);

					int tileId = mapView.getTileId(tile);
					int tileFlags = mapView.getTileRotation(tile);

					if (tile != -1) {

						// Clips to the tile cell so the drawn region cannot spill into neighboring
						// cells.
						g.setClip(bufX, bufY, mapView.tileWidth, mapView.tileHeight);

						RenderUtil.drawImageRegion(
								g,
								tileId + 300 * (l + 1),
								bufX,
								bufY,
								0,
								0,
								mapView.tileWidth,
								mapView.tileHeight,
								Graphics.TOP | Graphics.LEFT,
								tileFlags);

						g.setClip(0, 0, bufferWidth, bufferHeight);
					}

					else if (l == 0) {

						g.setClip(bufX, bufY, mapView.tileWidth, mapView.tileHeight);
						g.setColor(0x000000);

						g.fillRect(bufX, bufY, mapView.tileWidth, mapView.tileHeight);

						g.setClip(0, 0, bufferWidth, bufferHeight);
					}
				}
				bufX += mapView.tileWidth;

				if (bufX >= bufferWidth)
					bufX -= bufferWidth;
			}
			bufY += mapView.tileHeight;

			if (bufY >= bufferHeight)
				bufY -= bufferHeight;
		}
	}		
	
	// 修改精灵状态
	private void toggleHeroSpeed() {
		// Does nothing when there are no NPC objects.
		if (game.mapObjects == null) return;
		drawPanelBackground(0xffffff, 10000);
		// A baseSpeed of 4 becomes 2, and any other value becomes 4.
		game.mapObjects[game.heroShow].baseSpeed = game.mapObjects[game.heroShow].baseSpeed == 4 ? (short) 2
				: (game.mapObjects[game.heroShow].baseSpeed = 4);
	}
}
