/**主角与战斗单位
 *
 */
public final class Hero
{
	GameEngine game;
	public static final byte maxLevel = 60;
	String name;
	/**主角编号(天赋树行)*/
	byte job;
	byte level;
	int hp, maxHp;
	short mp, maxMp, sp, maxSp;
	short exp;
	int nextExp;
	int gold;
	short attack, defense, speed, luck;
	byte[] skills;
	/**已学天赋 {天赋, 等级}*/
	byte[][] talents;
	/**技能槽 {天赋, 等级}*/
	byte[][] bookTalents;
	/**装备 {装备, 数量}, 3 为魔法蛋*/
	byte[][] equips;
	/**战斗状态 {回合, 数值}*/
	short[][] status;
	byte atkRate, physResist, magResist, critRate, escapeRate, counterRate, followUpRate, drainRate,
			poisonResist, stunResist, spBonus, hpRegen, mpRegen, spRegen, itemBonus, mpReduce, rageReduce,
			firePower, waterPower, earthPower;
	short boostRate;
	boolean boosted, inBattle, isEnemy, acted, hit, critical, moving;
	int[] damages;
	/**战斗坐标: y 为横向, x 为纵向*/
	int x, y, homeX, homeY, toX, toY;
	int frame;
	byte[] frames;
	byte pose, spriteId, aiPattern, gaugeMode, chain;
	int damageBar;

	public Hero(GameEngine engine)
	{
		game = engine;
	}

	public void init(byte id)
	{
		job = id;
		spriteId = id;
		name = GameData.characterNames[id];
		level = (byte)GameData.heroStats[id][7];
		exp = 0;
		skills = null;
		talents = null;
		// Three slots and four slots; -1 marks an empty one, and applyTalents reads equips[3] as
		// the egg slot.
		bookTalents = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 } };
		equips = new byte[][] { { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } };
		status = new short[8][2];
		inBattle = true;
		// applyLevel fills hp and mp; sp is zeroed afterwards because recalc only clamps it.
		applyLevel(level);
		sp = 0;
	}

	/**敌人: lv 为 100 时取队伍平均等级*/
	public void setup(byte type, byte lv, String n, int kind)
	{
		int[] s = GameData.stageStats[kind];
		name = n;
		level = lv == 100 ? (byte)game.averageLevel() : lv;
		spriteId = type;
		skills = GameData.fighterSkills[type];
		aiPattern = (byte)GameData.fighterInfo[type][0];
		speed = GameData.fighterInfo[type][1];
		maxMp = mp = GameData.fighterInfo[type][2];
		// The stage's base plus growth times the full level: with s[0] 50, s[1] 10 and level 5, hp
		// is 100.
		maxHp = hp = s[0] + s[1] * level;
		attack = (short)(s[2] + s[3] * level);
		defense = (short)(s[4] + s[5] * level);
		exp = (short)(s[6] + s[7] * level);
		gold = s[8] + s[9] * level;
		status = new short[8][2];
		inBattle = true;
	}

	public void applyLevel(int lv)
	{
		level = (byte)lv;
		recalc();
		hp = maxHp;
		mp = maxMp;
	}

	/**按等级, 装备, 天赋计算属性*/
	public void recalc()
	{
		short[] b = GameData.heroStats[job];
		byte[] g = GameData.unitStats[job];
		// Growth counts from level 1, so a level 1 hero gets the base row exactly: with b[0] 120,
		// g[0] 15 and level 3, maxHp is 150.
		int n = level - 1;
		maxHp = b[0] + g[0] * n;
		maxMp = (short)(b[1] + g[1] * n);
		attack = (short)(b[2] + g[2] * n);
		defense = (short)(b[3] + g[3] * n);
		speed = (short)(b[4] + g[4] * n);
		luck = (short)(b[5] + g[5] * n);
		maxSp = (short)(b[6] + g[6] * n);
		// The rates are reset so that equipment and talents are re-added from zero and repeated
		// recalcs do not stack.
		atkRate = physResist = magResist = critRate = escapeRate = counterRate = followUpRate = drainRate = 0;
		poisonResist = stunResist = spBonus = hpRegen = mpRegen = spRegen = itemBonus = mpReduce = rageReduce = 0;
		firePower = waterPower = earthPower = 0;
		for (int i = 0; i < equips.length; i++)
		{
			if (equips[i][0] != -1)
			{
				Equipment e = GameEngine.equipSet[equips[i][0]];
				attack += e.atk;
				defense += e.def;
				speed += e.matk;
				luck += e.mdef;
			}
		}
		// Only talents whose mode is not 0 apply here; skill talents wait for refresh.
		applyTalents(false);
		nextExp = game.expForLevel(level);
		// The maxima may have dropped, so the current values are clamped down to them.
		hp = Math.min(hp, maxHp);
		mp = (short)Math.min(mp, maxMp);
		sp = (short)Math.min(sp, maxSp);
	}

	/**技能类天赋作用到技能*/
	public void refresh()
	{
		applyTalents(true);
	}

	/**魔法蛋 row 的天赋变化后重算装备它的主角*/
	public static void refreshSlot(int row)
	{
		for (int i = 0; i < GameEngine.heros.length; i++)
		{
			Hero h = GameEngine.heros[i];
			if (h.equips[3][0] != -1 && GameEngine.equipSet[h.equips[3][0]].talents[0] == row)
			{
				// Stats are rebuilt first, then the skill talents are applied to the skills.
				h.recalc();
				h.refresh();
			}
		}
	}

	void applyTalents(boolean onSkills)
	{
		// talents is null until something else fills it, so the loop then skips.
		for (int i = 0; talents != null && i < talents.length; i++)
		{
			applyTalent(talents[i][0], talents[i][1], onSkills);
		}
		for (int i = 0; i < bookTalents.length; i++)
		{
			applyTalent(bookTalents[i][0], bookTalents[i][1], onSkills);
		}
		if (equips[3][0] != -1)
		{
			short[] t = GameEngine.equipSet[equips[3][0]].talents;
			// Index 0 holds the row that refreshSlot matches, so talent ids start at 1.
			for (int i = 1; i < t.length; i++)
			{
				// The level comes from the shared table: id 21 reads skillLevels[1][1].
				applyTalent(t[i], GameEngine.skillLevels[(t[i] - 16) / 4][(t[i] - 16) % 4], onSkills);
			}
		}
	}

	/**天赋 id 第 lv 级的效果对: mode 0 改技能, 其余加属性*/
	void applyTalent(int id, int lv, boolean onSkills)
	{
		// Returns early for an empty slot (-1), an unlearned level, or a talent of the other mode.
		if (id < 0 || lv <= 0 || (GameEngine.talentSet[id].mode == 0) != onSkills)
			return;
		Talent t = GameEngine.talentSet[id];
		String[] v = ScriptInterpreter.splitTokens(t.effects, ",");
		// The tokens split into maxLevel equal groups of type,value pairs: with 12 tokens and
		// maxLevel 3, n is 4, and level 2 reads tokens 4 to 7.
		int n = v.length / t.maxLevel;
		for (int i = n * (lv - 1); i < n * lv; i += 2)
		{
			byte type = (byte)ScriptInterpreter.parseInt(v[i]);
			int value = ScriptInterpreter.parseInt(v[i + 1]);
			if (onSkills)
				Talent.setSlotValue(GameEngine.skillSet[t.skillId], type, (short)value);
			else
				Talent.applyStatBonus(this, type, (byte)value);
		}
	}

	public void clearStatus()
	{
		status = new short[8][2];
		boosted = false;
	}

	public void setPose(byte p)
	{
		byte[] a = (isEnemy ? GameData.fighterAdjust : GameData.heroAdjust)[spriteId][p];
		pose = p;
		frame = 0;
		// Pose 6 walks back home; moveTo takes the horizontal coordinate first.
		if (p == 6)
			moveTo(homeY, homeX);
		frames = new byte[a[1]];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = (byte)(a[0] + i);
		}
	}

	/**走到屏幕坐标 (sx, sy)*/
	public void moveTo(int sx, int sy)
	{
		toY = sx;
		toX = sy;
		moving = true;
	}

	/**0, 1 循环; 5, 6, 8, 9, 12 放完时 BattleScreen.phase 进一步; 2 与走回原位的 6 放完站立; 其余停在末帧*/
	public void update()
	{
		if (++frame >= frames.length)
		{
			// Poses 0 and 1 loop, and pose 6 loops while it is still walking.
			if (pose < 2 || pose == 6 && moving)
				frame = 0;
			else if (frame == frames.length)
			{
				if (pose == 5 || pose == 6 || pose == 8 || pose == 9 || pose == 12)
					BattleScreen.phase++;
				if (pose == 2 || pose == 6)
					setPose((byte)0);
			}
		}
		if (moving)
		{
			// Each step halves the remaining distance and then snaps within 2: y 0 toward 20 goes
			// to 10, 15, 17, 18, 19 and then to 20.
			y += (toY - y) / 2;
			x += (toX - x) / 2;
			if (Math.abs(toY - y) < 2 && Math.abs(toX - x) < 2)
			{
				y = toY;
				x = toX;
				moving = false;
			}
		}
	}

	public void draw()
	{
		// The frame is clamped because non-looping poses let it run past the last index.
		RenderUtil.drawFrame(GameEngine.findNameIndex((isEnemy ? "f" : "r") + spriteId),
				(isEnemy ? GameData.fighterLayouts : GameData.heroLayouts)[spriteId],
				(isEnemy ? GameData.fighterParts : GameData.heroParts)[spriteId], y, x, frames[Math.min(frame, frames.length - 1)], isEnemy, x + 30);
	}
}
