/*
 * Draws and drives the game's menu screens: talent pages, a slot/skill-book equip menu, item use
 * on party members, an option menu, save and load progress, and item and stone shops. The static
 * CamState holds the current screen and CamStateBack the screen to return to. The static
 * dialogStateBack is reused as a tick counter, a cursor and a confirm choice. Several draw methods
 * also carry out logic. drawUseItem, buyItem and buyStone act only while input has set
 * actionPending, then clear it, so they are meant to be called every frame. Shop rows are built by
 * setItemStock or setEquipStock before drawShop reads them through selectedIndex and topRow.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class FrameClock extends Canvas {
	GameEngine engine;
	ProgressStore progressStore;
	protected static final byte KEY_24 = 24;
	protected static final byte KEY_27 = 27;

	/**
	 * Used by drawEntry to centre item names vertically in a row.
	 */
	public static int fontHeight = smallFont.getHeight();
	protected static final byte HEADER_GAP = 5;

	/**
	 * drawMenu3 compares this against 48, 49 and 50 to decide which column has focus and what the
	 * tooltip shows.
	 */
	static byte CamState = -4;

	/**
	 * Screen restored when drawLoading or drawSaving finishes, and when buyItem meets a row of
	 * type 0.
	 */
	static byte CamStateBack = -4;

	/**
	 * Shared counter with several meanings: loading ticks up to 30 in drawLoading, save ticks up
	 * to 60 in drawSaving, the highlighted row in drawOptionMenu, and the choice of prompt text in
	 * drawConfirm.
	 */
	static int dialogStateBack = 0;

	static byte subMode;

	int pageCount;

	/**
	 * Zero-based talent level shown by drawDetail; it is wrapped into 0..maxLevel-1 there before
	 * use.
	 */
	static byte iconKind;
	/**
	 * Seven 16x16 source cells along the top row of a sheet; they are passed to drawRepeatedSprite
	 * to build dialog frames.
	 */
	byte[][] spriteRects = {
		{0, 0, 16, 16},
        {16, 0, 16, 16},
		{32, 0, 16, 16},
        {48, 0, 16, 16},
		{64, 0, 16, 16}, 
		{80, 0, 16, 16}, 
		{96, 0, 16, 16},
	};
	/**
	 * Tooltip text lines produced by buildTooltip and updateTooltip; colCount is set alongside
	 * them to 2 or 1.
	 */
	String[] labels;
	byte colCount;

	/**
	 * Absolute index of the highlighted list row. topRow is the cursor's row inside the visible
	 * window, so the first visible entry is selectedIndex - topRow.
	 */
	short selectedIndex;
	short cellCount;
	byte element;

	byte columnCount;
	byte topRow;

	/**
	 * Indexed through GameEngine.bookIds, not directly by list position.
	 */
	public static String[] bookNames = {"冒险之书", "魔道之书", "战士之书", "贤者之书", "精神之书"};
	byte bookIndex;

	byte focusRow;

	boolean dirty2;
	/**
	 * In drawMenu3, element2 is the hero-slot cursor. equipSlot2 is the book-list cursor, where 0
	 * is the unequip entry and k means bookIds[k-1]. count is the cursor into candidates.
	 */
	byte element2;
	byte equipSlot2;
	byte count;
	boolean saving;
	byte heroCursor;
	boolean actionPending;
	/**
	 * Item shop rows of {type, item id, amount}, filled by setItemStock; bonusTable holds stone
	 * rows from setEquipStock in the same layout.
	 */
	byte[][] rewardTable;
	byte[][] bonusTable;

	/**
	 * Percentage applied to every shop price as price * animSpeed / 100. For example, a price of
	 * 250 with animSpeed 80 gives 200; resetShop puts it back to 100.
	 */
	static int animSpeed = 100;

	byte quantity;

	public static int lineHeight = 18;

	/**
	 * Talent ids, with one row per hero, class or book and one column per on-screen talent row.
	 */
	byte[][] buttonFrames;
	/**
	 * Per-row pair of {filled, total} read by drawCounts.
	 */
	byte[][] counts;
	byte extraState;

	Vector candidates;

	byte saveSlot;

	/**
	 * Lets the static resetShop reach the cursors of the one menu object.
	 */
	static FrameClock instance;
	boolean dirty = false;

	/**
	 * Picks the talent table row from element. With 0 it uses the hero's own row, where hero 1
	 * uses row 3 when altTalents is set. With 1 it uses classRows[bookIndex], and with 2
	 * bookIds[bookIndex]. Any other element leaves talent id 0. The focused row is drawn in the
	 * highlight colour.
	 */
	void drawTalentName(int x, int y, Hero hero, int row, int alpha) {
		byte talentId = 0;
		if (this.element == 0) {
			int offset = hero.id == 1 && GameEngine.altTalents ? 2 : 0;
			talentId = this.buttonFrames[hero.id + offset][row];
		} else if (this.element == 1) {
			talentId = this.buttonFrames[GameEngine.classRows[this.bookIndex]][row];
		} else if (this.element == 2) {
			talentId = this.buttonFrames[GameEngine.bookIds[this.bookIndex]][row];
		}
		Renderer.drawString((byte)4, GameEngine.talents[talentId].name, x, y, 33, row == this.focusRow ? 16777215 : 9784111, alpha);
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
		Renderer.drawRegion(239, x, y, frame * 14, 0, 14, 19, 36, (byte)0, alpha);
	}

	/**
	 * Uses the same table lookup as drawTalentName but for focusRow, then wraps "name：description"
	 * into chunks of 8 for the tooltip.
	 */
	void buildTooltip(Hero hero) {
		byte talentId = 0;
		if (this.element == 0) {
			if (hero.id == 1 && GameEngine.altTalents) {
				talentId = this.buttonFrames[hero.id + 2][this.focusRow];
			} else {
				talentId = this.buttonFrames[hero.id][this.focusRow];
			}
		} else if (this.element == 1) {
			talentId = this.buttonFrames[GameEngine.classRows[this.bookIndex]][this.focusRow];
		} else if (this.element == 2) {
			talentId = this.buttonFrames[GameEngine.bookIds[this.bookIndex]][this.focusRow];
		}

		this.labels = splitIntoChunks(GameEngine.talents[talentId].name + "：" + GameEngine.talents[talentId].description, 8);
		this.colCount = 2;
	}

	void drawConfirm(int x, int y) {
		drawRepeatedSprite((short)211, this.spriteRects, x, 85 + y, 320, 70, 16762219, 1, false);
        // The prompt text depends on dialogStateBack: 0 asks to confirm the talent upgrade, any
        // other value asks whether to leave without upgrading.
        Renderer.drawString((byte)4, dialogStateBack == 0 ? "确定升级天赋?" : "不升级退出?", x + 160, y + 120, 33, 0, 1);
	}

	void drawDetail(int x, int y, Hero hero, int alpha) {
		clearScreen();
		byte talentId = 0;
		if (this.element == 0) {
			if (hero.id == 1 && GameEngine.altTalents) {
				talentId = this.buttonFrames[hero.id + 2][this.focusRow];
			} else {
				talentId = this.buttonFrames[hero.id][this.focusRow];
			}
		} else if (this.element == 1) {
			talentId = this.buttonFrames[GameEngine.classRows[this.bookIndex]][this.focusRow];
		} else if (this.element == 2) {
			talentId = this.buttonFrames[GameEngine.bookIds[this.bookIndex]][this.focusRow];
		}

        // Each level of the talent is one page of the detail view.
        this.pageCount = GameEngine.talents[talentId].maxLevel;
        // wrap the shown level into the talent's level range
        if (iconKind >= this.pageCount || iconKind < 0) {
            // For example, with maxLevel 3, stepping back from 0 gives -1, and (-1+3)%3 = 2 shows
            // the last level; stepping past to 3 gives 6%3 = 0.
            iconKind = (byte)((iconKind + this.pageCount) % this.pageCount);
        }
		String[] lines = splitIntoChunks(GameEngine.describeTalent(GameEngine.talents[talentId], iconKind), 7);
        int left = 5;
        // Centres the box in a 208px-high area, where the box is (4+n)*20+10 high. With n = 2
        // lines the box is 130px and top = (208-120-10)/2 = 39, which leaves 39px above and below.
        int top = (208 - (4 + lines.length) * 20 - 10) / 2;
        drawRepeatedSprite((short)211, this.spriteRects, x, top + y, 176, (4 + lines.length) * 20 + 10, 16762219, 1, false);
        top += 5;
        Renderer.drawString((byte)4, GameEngine.talents[talentId].name, x + left, y + top, 20, 9784111, 1);
        Renderer.drawString((byte)4, "需等级 " + GameEngine.talents[talentId].requiredLevel, x + left, y + top + 20, 20, 9784111, 1);
        // A requiredTalent of 100 means the talent has no prerequisite, so that line is skipped.
        if (GameEngine.talents[talentId].requiredTalent != 100) {
            Renderer.drawString((byte)4, "需天赋:" + GameEngine.talents[GameEngine.talents[talentId].requiredTalent].name, x + left, y + top + 40, 20, 9784111, 1);
        }

        // The level label sits on the first description row, and the description text is indented
        // 40px to its right.
        Renderer.drawString((byte)4, iconKind + 1 + "级 ", x + left, y + top + 60, 20, 9784111, 1);

		for(int i = 0; i < lines.length; ++i) {
            Renderer.drawString((byte)4, lines[i], x + left + 40, y + top + 60 + i * 20, 20, 9784111, 1);
		}

        // Pages are shown one-based, so iconKind 0 appears as "1 / maxLevel".
        this.drawPager(x, y + top + 60 + lines.length * 20, iconKind + 1, this.pageCount, 1);

		this.drawExitScreen(-1, 1, false);
	}

	/**
	 * Centred on Screen.offsetX + 160. The back arrow is hidden on page 1, the forward arrow on
	 * the last page, and both are hidden when there is only one page.
	 */
	void drawPager(int x, int y, int currentPage, int totalPages, int alpha) {
		Renderer.drawString((byte)4, "" + currentPage + " / " + totalPages, Screen.offsetX + 160, y + 10, 33, 0, alpha);
		if (totalPages > 1) {
			if (currentPage != 1) {
				this.drawArrowButton(Screen.offsetX + 160 - 40, y + 4, 3, 1);
			}

			if (currentPage != totalPages) {
				this.drawArrowButton(Screen.offsetX + 160 + 21, y + 4, 1, alpha);
			}
		}

	}

	void drawMenu3(Graphics g, int x, int y, Hero hero) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, 1);
		this.drawTitle(x + 6, y + 2, 4, 1);
		this.drawPanel(x + 6, y + 25, 164, 70, 0, 1);
		this.drawPortrait(x + 10, y + 28, hero, 1);
		this.drawStatLabels(x + 62, y + 31, 1);
		this.drawStats(x + 62, y + 31, hero, 1);
		this.fillBox(1, x, y + 94, 176, 93, 0, 6890006, 1);
		this.fillBox(1, x, y + 93, 176, 93, 0, 16774566, 1);
		// Six slot frames in a 2x3 grid: i%2 picks a column 83px apart and i/2 picks a row 23px
		// apart.
		for (int i = 0; i < 6; i++) {
			this.drawSlotFrame(x + 3 + i % 2 * 83, y + 94 + i / 2 * 23, 80, 22, 1);
		}
		this.drawFooter(x, y + 163, 176, 26, 1);
		this.drawEquipList2(x + 3, y + 94, hero, 1);
		// Hero-switch arrows appear only when the party has more than one member.
		if (CamState == 48) {
			if (GameEngine.party.length > 1) {
				this.drawArrowButton(x + 2, y + 59, 3, 1);
				this.drawArrowButton(x + 176 - 18, y + 59, 1, 1);
			}
			this.updateTooltip(hero);
		}
		if (CamState == 49) {
			this.drawBookList(x + 86, y + 94, 1);
			this.updateTooltip(hero);
			// The book list has bookCount() + 1 entries because entry 0 is the unequip option.
			this.drawScrollBar(x + 176 - 9, y + 94, this.equipSlot2, this.bookCount() + 1, 6, 68, 1);
		}
		if (CamState == 50) {
			this.drawStatValues2(x + 86, y + 94, 1);
			this.updateTooltip(hero);
			this.drawScrollBar(x + 176 - 9, y + 94, this.count, this.candidates.size(), 6, 68, 1);
		}
		this.drawExitScreen(0, 1, false);
	}

    private void drawEquipList2(int x, int y, Hero hero, int alpha) {
        String name;

        // Draws one row per hero slot, 23px apart; a slot whose first byte is -1 is shown as
        // empty.
        for(int slot = 0; slot < hero.slots.length; ++slot) {
            byte talentId = hero.slots[slot][0];
            if (this.element2 == slot) {
                drawSelectionMarker(x, y + 23 * slot, 80, 22, alpha);
            }

            if (talentId == -1) {
                name = "无";
            } else {
                name = GameEngine.talents[talentId].name;
            }

            Renderer.drawString((byte)4, name, x + 40, y + 10 + 23 * slot, 33, this.element2 == slot ? 16777215 : 9784111, alpha);
        }

    }

	private void drawBookList(int x, int y, int alpha) {
		// Shows up to three entries starting at equipSlot2 - topRow. For example, with equipSlot2
		// 4 and topRow 1 it draws entries 3 to min(5, bookCount()).
		int first = this.equipSlot2 - this.topRow;
		int last = Math.min(first + 2, this.bookCount());
		drawSelectionMarker(x, y + 23 * this.topRow, 80, 22, alpha);
		for (int i = first; i <= last; i++) {
			if (i == 0) {
				Renderer.drawString((byte)4, "卸下技能", x + 40, y + (i - first) * 23 + 10, 33,
						CamState == 49 && this.equipSlot2 == i ? 16777215 : 9784111, alpha);
			} else {
				Renderer.drawString((byte)4, bookNames[GameEngine.bookIds[i - 1]], x + 40, y + 10 + (i - first) * 23, 33,
						CamState == 49 && this.equipSlot2 == i ? 16777215 : 9784111, alpha);
			}
		}
	}

	private void drawStatValues2(int x, int y, int alpha) {
		// Same three-row window as drawBookList but over candidates; here last is capped at
		// size()-1.
		int first = this.count - this.topRow;
		int last = Math.min(first + 2, this.candidates.size() - 1);
		drawSelectionMarker(x, y + 23 * this.topRow, 80, 22, alpha);

		for(int i = first; i <= last; ++i) {
			byte candidate = ((Integer)this.candidates.elementAt(i)).byteValue();
			// The talent id comes from computeIndex on the chosen book's id plus 5 and the
			// candidate. This needs equipSlot2 >= 1, because entry 0 is the unequip option.
			byte talentId = this.computeIndex(GameEngine.bookIds[this.equipSlot2 - 1] + 5, candidate);
			Renderer.drawString((byte) 4, GameEngine.talents[talentId].name, x + 40, y + 10 + 23 * (i - first), 33, CamState == 50 && this.count == i ? 16777215 : 9784111, alpha);
		}

	}

	private void updateTooltip(Hero hero) {
		if (CamState == 48) {
			byte talentId = hero.slots[this.element2][0];
			// An empty slot returns early, so the previous labels and colCount stay as they were.
			if (talentId == -1) {
				return;
			}
			this.labels = splitIntoChunks(GameEngine.talents[talentId].name + "：" + GameEngine.talents[talentId].description, 8);
		}
		if (CamState == 49) {
			String text;
			if (this.equipSlot2 == 0) {
				text = "卸下技能";
			} else {
				text = bookNames[GameEngine.bookIds[this.equipSlot2 - 1]];
			}
			this.labels = splitIntoChunks(text, 8);
		}
		if (CamState == 50) {
			byte candidate = ((Integer)this.candidates.elementAt(this.count)).byteValue();
			byte talentId = this.computeIndex(GameEngine.bookIds[this.equipSlot2 - 1] + 5, candidate);
			this.labels = splitIntoChunks(GameEngine.talents[talentId].name + "：" + GameEngine.talents[talentId].description, 8);
		}
		this.colCount = 1;
	}

	void drawLoading(int x, int y, int alpha) {
		// The bar is filled by dialogStateBack out of 30. After the counter passes 30, control
		// returns to CamStateBack with actionPending set for the next screen.
		this.engine.progressBar.draw(x + 28, Screen.offsetY + 120, dialogStateBack, 30, alpha);
		if (++dialogStateBack > 30) {
			setState(CamStateBack);
			this.actionPending = true;
		}
	}

	public void drawSaving(int x, int y, int alpha) {
		if (this.saving) {
			dialogStateBack++;
			// Ticks 1 to 30 only animate the progress bar.
			if (dialogStateBack <= 30) {
				this.drawProgress(x + 22, Screen.offsetY + 120, dialogStateBack, 30, 1);
			} else if (dialogStateBack <= 60) {
				// Ticks 31 to 60 attempt saveRecord(0) on each call. On success the counter jumps
				// to 60, so the next call leaves the screen. If saving never succeeds, the screen
				// leaves after tick 60 without the success dialog.
				if (this.saving && this.saveRecord(0)) {
					this.saveSlot = 0;
					this.startDialog(new String[]{"保存成功"});
					dialogStateBack = 60;
				}
			} else {
				setState(CamStateBack);
				this.saving = false;
			}
		}
	}

	public void loadGame() {
		// Reads save slot 0. On success it flags loadedFromSave and switches to state 1; otherwise
		// it shows a no-record dialog and stays on the current screen.
		if (this.loadSmsDb(0, true)) {
			GameEngine.loadedFromSave = true;
			setState((byte)1);
		} else {
			this.startDialog(new String[]{"没有记录"});
		}

	}

	private void drawOptionMenu(Graphics g, int x, int y) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, 1);
		this.drawTitle(x + 2, y + 4, 6, 1);
		// Each value selects a 14px-high strip of image 225 used as the label for that option row.
		byte[] labelRows = {8, 10, 3, 2, 9};
		for (int i = 0; i < labelRows.length; i++) {
			Renderer.drawImage(232, x + 44, y + 30 + 27 * i, 20, (byte)0, 1);
			Renderer.drawImage(232, x + 88, y + 30 + 27 * i, 20, (byte)1, 1);
			// The row equal to dialogStateBack gets image 226 drawn over its background.
			if (i == dialogStateBack) {
				Renderer.drawImage(226, x + 44, y + 30 + 27 * dialogStateBack, 20, (byte)0, 1);
				Renderer.drawImage(226, x + 88, y + 30 + 27 * dialogStateBack, 20, (byte)1, 1);
			}
			Renderer.drawRegion(225, x + 88 - 36, y + 30 + 5 + 27 * i, 0, labelRows[i] * 14, 72, 14, 20, (byte)0, 1);
		}
		this.drawExitScreen(0, 1, false);
	}

	private void selectItem() {
		byte[] entry = (byte[])GameEngine.inventory.elementAt(this.selectedIndex);
		// Only effects 0 to 5 open the hero-target screen, state 34, with the cursor on the first
		// hero and no pending action. Other effects do nothing here.
		switch (GameEngine.items[entry[1]].effect) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				setState((byte)34);
				this.heroCursor = 0;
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
		switch (item.effect) {
			case 0:
				hero.hp += this.engine.computeRestore(item.value, hero.maxHp, item.extra, hero.level);
				break;
			case 1:
				hero.mp += this.engine.computeRestore(item.value, hero.maxMp, item.extra, hero.level);
				break;
			case 2:
				hero.hp += this.engine.computeRestore(item.value, hero.maxHp, 0, hero.level);
				hero.mp += this.engine.computeRestore(item.extra, hero.maxMp, 0, hero.level);
				break;
			case 5:
				this.addStat(hero, item.value, item.extra);
				hero.recalcStats();
				break;
			default:
				break;
		}
		// The clamps run after every effect, so a restore never leaves HP, MP or energy above
		// their maxima.
		hero.hp = Math.min(hero.hp, hero.maxHp);
		hero.mp = (short)Math.min(hero.mp, hero.maxMp);
		hero.energy = (short)Math.min(hero.energy, hero.maxEnergy);
		this.actionPending = false;
	}

	public void addStat(Hero hero, short stat, short delta) {
		// Maps the item stat code to a Stats.base column: 0 to 2, 1 to 5, 2 to 0, 3 to 1 and 4 to
		// 6. Unknown codes are ignored.
		switch (stat) {
			case 0:
				Stats.base[hero.id][2] += delta;
				break;
			case 1:
				Stats.base[hero.id][5] += delta;
				break;
			case 2:
				Stats.base[hero.id][0] += delta;
				break;
			case 3:
				Stats.base[hero.id][1] += delta;
				break;
			case 4:
				Stats.base[hero.id][6] += delta;
				break;
			default:
				break;
		}
	}

	private void drawUseItem(int x, int y, int alpha) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, alpha);
		for (int i = 0; i < GameEngine.party.length; i++) {
			this.drawHeroCard(x + 41, y + 7 + i * 60, GameEngine.heroes[GameEngine.party[i]], alpha);
		}
		this.drawExitScreen(0, 1, false);
		byte[] entry = (byte[])GameEngine.inventory.elementAt(this.selectedIndex);
		// Target 1 points at the hero under heroCursor, and target 3 points at every party member.
		byte target = GameEngine.items[entry[1]].target;
		if (target == 1) {
			this.drawArrowButton(x + 13, y + 26 + this.heroCursor * 60, 1, alpha);
		} else if (target == 3) {
			for (int i = 0; i < GameEngine.party.length; i++) {
				this.drawArrowButton(x + 13, y + 26 + i * 60, 1, alpha);
			}
		}
		if (this.actionPending) {
			// Effects 3 and 4 are refused on this screen with a dialog, and the item is not
			// consumed.
			if (GameEngine.items[entry[1]].effect == 3 || GameEngine.items[entry[1]].effect == 4) {
				this.actionPending = false;
				this.startDialog(new String[]{"无须使用"});
				return;
			}
			if (target == 1) {
				if (!this.engine.canUseOn(this.heroCursor, GameEngine.items[entry[1]])) {
					this.actionPending = false;
					return;
				}
				this.applyItem(GameEngine.heroes[GameEngine.party[this.heroCursor]], GameEngine.items[entry[1]]);
			} else if (target == 3) {
				if (!this.engine.canUseOnAll(GameEngine.items[entry[1]])) {
					this.actionPending = false;
					return;
				}
				for (int i = 0; i < GameEngine.party.length; i++) {
					this.applyItem(GameEngine.heroes[GameEngine.party[i]], GameEngine.items[entry[1]]);
				}
			}
			// entry[0] is the stack count. A stack above 1 is decremented. The last one is
			// removed, the screen goes back to the item list (state 32) and the list cursors are
			// reset, since selectedIndex would no longer be valid.
			if (entry[0] > 1) {
				this.engine.decreaseItem(1, (byte)1, this.selectedIndex);
			} else {
				this.engine.removeItem(this.selectedIndex, (byte)1);
				setState((byte)32);
				this.resetList();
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
		this.topRow = 0;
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
		this.topRow = 0;
		this.cellCount = (short)ids.length;
		this.columnCount = 0;
	}

	public void drawShop(int x, int y, int kind, int alpha) {
		this.clearScreen();
		this.drawPairButtons(x, y + 2, alpha);
		this.drawTitle(x + 6, y + 2, 8, alpha);
		// kind 0 shows the item table and kind 1 the stone table; it selects both the rows drawn
		// and the detail shown.
		this.drawListFrame(x, y + 35, alpha);
		this.drawShopPanel(x + 2, y + 37, kind, alpha);
		this.drawBottomBar(x + 88 - 36, y + 208 - 18, alpha);
		this.drawExitScreen(0, 1, false);
	}

	void drawShopPanel(int x, int y, int kind, int alpha) {
		int width = 164;
		this.drawHeader(x, y, width, alpha);
		this.drawList(x, y + 25, 3, width, kind, alpha);
		this.drawCurrent(x + 7, y + 182, kind, alpha);
	}

	void drawHeader(int x, int y, int width, int alpha) {
        drawHeaderStrip(x, y, width, alpha);
        Renderer.drawRegion(217, x + width / 6 - 12, y + 6, 46, 0, 25, 14, 20, (byte)0, alpha);
        Renderer.drawRegion(217, x + width * 5 / 6 - 12, y + 6, 46, 14, 25, 14, 20, (byte)0, alpha);
    }

    void drawList(int x, int y, int rows, int width, int sel, int alpha) {
        for(int i = 0; i < rows; ++i) {
            drawHeaderStrip(x, y + 25 * i, width, alpha);
        }

        if (this.cellCount != 0) {
            drawSelectionMarker(x, y + this.topRow * 25, width, 24, alpha);
        }

        // The scroll bar tracks selectedIndex out of cellCount, while the marker is placed at
        // topRow inside the visible rows.
        drawScrollBar(x + width + 2, y, this.selectedIndex, this.cellCount, 6, rows * 25 - 1, alpha);
        drawRows(x, y + 2, width, 25, sel, alpha);
    }

    private void drawRows(int x, int y, int width, int rowH, int sel, int alpha) {
        int first = this.selectedIndex - this.topRow;

        Item entry;
        int row;

        Equipment item;
        short price;
        int end;
        if (sel == 0) {
            // At most three rows are drawn, from the first visible entry up to cellCount.
            end = Math.min(first + 3, this.cellCount);

            for(row = first; row < end; ++row) {
                entry = GameEngine.items[this.rewardTable[row][1]];
                price = (short)(entry.price * animSpeed / 100);
                drawEntry(x, y + (row - first) * rowH, width, entry.name, price, row == this.selectedIndex, alpha);
            }
        } else if (sel == 1) {
            end = Math.min(first + 3, this.cellCount);

            for(row = first; row < end; ++row) {
                item = GameEngine.equips[this.bonusTable[row][1]];
                price = (short)(item.price * animSpeed / 100);
                drawEntry(x, y + (row - first) * rowH, width, item.name, price, row == this.selectedIndex, alpha);
            }
        }

    }

    public void drawEntry(int x, int y, int width, String name, int value, boolean selected, int alpha) {
		Renderer.drawString((byte)4, name, x + width / 6 - 12, y + 10 + fontHeight / 2, 36, selected ? 16777215 : 9784111, alpha);
		// The price is centred in the right sixth using 8px per digit. For width 164 and value
		// 120, three digits start at x + 136 - 12.
		Renderer.drawNumber(value, 229, 0, x + width * 5 / 6 - Renderer.digitCount(value) * 8 / 2, y + 7 + 6, 8, 7, 0, 3, alpha);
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
		drawItemDetail(x, y, type, id, amount, alpha);
		this.colCount = 2;
	}

    public void buyItem(int x, int y, int alpha) {
        byte type = this.rewardTable[this.selectedIndex][0];
        byte id = this.rewardTable[this.selectedIndex][1];
        // A row of type 0 cannot be bought and returns straight to the previous screen.
        if (type == 0) {
            setState(CamStateBack);
            return;
        }
        // The unit price is scaled by animSpeed. The total cost is the unit price times the
        // quantity chosen in the picker.
        short price = (short) (GameEngine.items[id].price * animSpeed / 100);
        drawQuantityPicker(x, y, 110, 95, price, false, alpha);
        if (this.actionPending) {
            // In guided mode the camera plays sequence 11 instead of switching to state 53.
            if (GameEngine.guided) {
                this.engine.camera.play((byte)11);
            } else {
                setState((byte)53);
            }

            if (GameEngine.money >= price * this.quantity) {
                GameEngine.money -= price * this.quantity;
                GameEngine.addItem(this.quantity, id, (byte)1);
                this.startDialog(new String[]{"买入 " + GameEngine.items[id].name + "×" + this.quantity});
            } else {
                this.startDialog(new String[]{"钱不够了"});
                // When the player is short of money and Input.flags[106] is 1, progressStore
                // advances by 2.
                if (Input.flags[106] == 1) {
                    this.progressStore.advance(2);
                }
            }

            this.actionPending = false;
        }
    }

    public void buyStone(int x, int y, int alpha) {
        byte id = this.bonusTable[this.selectedIndex][1];
        short price = (short)(GameEngine.equips[id].price * animSpeed / 100);
        drawQuantityPicker(x, y, 110, 95, price, false, alpha);
        if (this.actionPending) {
            setState((byte)55);
            if (GameEngine.money >= price * this.quantity) {
                GameEngine.money -= price * this.quantity;
                // Stones are added one call at a time, once per unit bought.
                for(int i = 0; i < this.quantity; ++i) {
                    GameEngine.addItem(-1, id, (byte)0);
                }

                this.startDialog(new String[]{"买入 " + GameEngine.equips[id].name + "×" + this.quantity});
            } else {
                this.startDialog(new String[]{"钱不够了"});
                if (Input.flags[106] == 1) {
                    this.progressStore.advance(2);
                }
            }

            this.actionPending = false;
        }
    }

	public static void resetShop() {
		instance.selectedIndex = 0;
		instance.selectedIndex = 0;
		instance.topRow = 0;
		instance.element = 0;
		// Resets the shop cursors and selects the kind-0 list, takes the row count from
		// entryCount, restores the full price scale and enters shop state 35.
		instance.columnCount = 2;
		instance.cellCount = instance.entryCount(instance.element);
		animSpeed = 100;
		setState((byte)35);
	}

}
