/*
 * Turns per-column counts into learned skill levels, assigns learned skills to heroes' skill
 * slots, and saves the game in one MIDP record store, all from a Canvas. Record ids 1 and 2 hold
 * save slots 0 and 1, and record id 3 holds ProgressStore.smsDb. Every store operation opens the
 * shared static recordStore and closes it again before returning. Saving runs as a step machine in
 * stepSave, driven by confirmState, and loadSlot reads the same byte stream back in exactly the
 * order it was written. The skill methods read and write GameEngine.skillLevels rows chosen
 * through bookRows or pillRows, using the counts and buttonFrames tables held here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FrameClock extends Canvas
{
  protected static final byte KEY_6 = 6;
  protected static final byte KEY_16 = 16;
  public static int frameCounter = 0;
  static byte mode;
  GameEngine gameData;
  String statusText;
  static short gold;
  /**
   * Selects which row table collectAvailable uses: 1 picks GameEngine.bookRows, and any other
   * value picks GameEngine.pillRows.
   */
  byte bookMode;
  /**
   * Five display names each, kept as escaped literals.
   */
  public static String bookNames[] =
      {
          "\u5192\u9669\u4e4b\u4e66", "\u9b54\u9053\u4e4b\u4e66",
          "\u6218\u58eb\u4e4b\u4e66", "\u8d24\u8005\u4e4b\u4e66",
          "\u7cbe\u795e\u4e4b\u4e66"};
  public static String pillNames[] =
      {
          "\u6cbb\u7597\u4e4b\u86cb", "\u8f85\u52a9\u4e4b\u86cb",
          "\u708e\u4e4b\u86cb", "\u98ce\u4e4b\u86cb", "\u51b0\u4e4b\u86cb"};
  /**
   * Index into GameEngine.bookRows or GameEngine.pillRows for the book or pill being used.
   */
  byte bookIndex;
  boolean dirty2;
  /**
   * One-based index into GameEngine.pillRows, which is why setSlot subtracts 1 before looking it
   * up.
   */
  byte equipSlot2;
  /**
   * Position in candidates of the entry that setSlot assigns.
   */
  byte count;
  boolean active;
  byte quantity;
  public static int lineHeight = 18;
  byte[][] buttonFrames;
  /**
   * Column 0 of each row holds the level proposed for that skill column; collectAvailable and
   * applyCounts read only that column.
   */
  byte[][] counts;
  /**
   * When zero, both learn methods return at once without touching any skill row.
   */
  byte pendingCount;
  /**
   * Holds Integer column indices built by buildCandidates; boxing is needed because Vector only
   * stores objects.
   */
  Vector candidates;
  static RecordStore recordStore;
  /**
   * Per-slot header of four bytes written by stampSaveTime: month (1-12), day of month, hour and
   * minute.
   */
  static byte[][] saveData = new byte[((FrameClock) null).slotCount][4];
  /**
   * Per-slot party index array; stampSaveTime stores a reference to GameEngine.partyIndices rather
   * than a copy.
   */
  static byte[][] saveRecords = new byte[((FrameClock) null).slotCount][];
  /**
   * Per-slot class ids of the party members, in the same order as saveRecords.
   */
  static byte[][] saveBlobs = new byte[((FrameClock) null).slotCount][];
  Calendar calendar;
  /**
   * Step counter for stepSave; step 2 captures state, step 3 opens the store, step 4 writes the
   * record, and step 8 reports completion.
   */
  byte confirmState;
  /**
   * Temporary buffer of 3-byte entries used while streaming the warehouse and bag; it is set to
   * null after use.
   */
  byte[][] scratch;
  boolean busy = false;
  boolean dirty = false;
  /**
   * Saved and restored as one byte by stepSave and loadSlot.
   */
  static byte difficulty = 3;
  static byte lastState;


    /**
     * Learns the skills a book adds: it builds the [skillId, count] pairs, works out how many were
     * newly unlocked, and reports each one through setMessages. For example, counts {2,0,1,0}
     * against row levels {2,0,0,0} give 2 pairs and 1 already unlocked, so newCount is 1.
     */
    void learnTierSkills()
   {
    if (this.pendingCount == 0)
     return;
    byte candidates[][] = collectAvailable();
    GameEngine gameData = this.gameData;
    byte skillRow = GameEngine.bookRows[this.bookIndex];
    // The difference counts the columns that are nonzero in counts but still zero in the row. An
    // empty array is never passed to setMessages, because a zero difference skips the block.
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
       msgs[k] = ("\u5b66\u4f1a\u4e86" + GameEngine.talents[candidates[i][0]].title);
       GameEngine.learnTalent(skillRow, GameEngine.talents[candidates[i][0]].tier);

       k = (byte) (k + 1);
 }
 }
     setMessages(msgs);
 }

    // The counts are copied into the row only after every canUnlock check, because those checks
    // depend on the old zero levels.
    applyCounts(skillRow);
    Hero.refreshSkills(skillRow);
    setState((byte) 42);
}

    /**
     * Uses two passes: the first counts the rows with a positive count so the array can be sized
     * exactly, and the second fills {skill id from buttonFrames, count}. If no count is positive,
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
       list[idx][0] = this.buttonFrames[GameEngine.bookRows[this.bookIndex]][i];
 }
      else
      {
       list[idx][0] = this.buttonFrames[GameEngine.pillRows[this.bookIndex]][i];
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
     if (computeIndex(row, i) == skillId && GameEngine.skillLevels[row][i] == 0)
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
    GameEngine gameData2 = this.gameData;

    int skillRow = GameEngine.pillRows[this.bookIndex] + 5;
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
       msgs[k] = ("\u5b66\u4f1a\u4e86" + GameEngine.talents[candidates[i][0]].title);

       k = (byte) (k + 1);
 }
 }
     setMessages(msgs);
 }

    applyCounts(skillRow);
    this.gameData.refreshPrices();
    this.gameData.tickHeroes();
    setState((byte) 43);
}

    /**
     * Puts the candidate at position count into a hero's slot. The slot stores the skill id in
     * column 0 and the current level from the same pill row in column 1. buildCandidates must have
     * been run for that row, because picked is a column index from it.
     */
    private void setSlot(byte targetHero, byte slotIndex)
   {
    Hero hero = GameEngine.heroes[GameEngine.partyIndices[targetHero]];
    byte picked = ((Integer) this.candidates.elementAt(this.count)).byteValue();
    hero.skillSlots[slotIndex][0] = computeIndex(GameEngine.pillRows[this.equipSlot2 - 1] + 5, picked);
    hero.skillSlots[slotIndex][1] = GameEngine.skillLevels[GameEngine.pillRows[this.equipSlot2 - 1] + 5][picked];
    hero.recalculate();
}

    /**
     * Marks the slot empty by setting both the id and the level to -1, then recalculates the hero
     * so the removal takes effect.
     */
    void clearSlot(byte targetHero, byte slotIndex)
   {
    Hero hero = GameEngine.heroes[GameEngine.partyIndices[targetHero]];
    hero.skillSlots[slotIndex][0] = -1;
    hero.skillSlots[slotIndex][1] = -1;
    hero.recalculate();
}

    /**
     * Collects the columns of a row that have a nonzero level and whose skill id is not yet placed
     * in any party member's slot.
     */
    private void buildCandidates(int row)
   {
    this.candidates = new Vector();
    for (int i = 0; i < GameEngine.skillLevels[row].length; i++)
     if ((GameEngine.skillLevels[row][i] != 0) && (isUnused(computeIndex(row, i))))
    {
      this.candidates.addElement(new Integer(i));
 }
}

    /**
     * Only heroes listed in partyIndices are scanned, so a skill held by a hero outside the party
     * still counts as unused.
     */
    boolean isUnused(int skillId)
   {
    for (int i = 0; i < GameEngine.partyIndices.length; i++)
     for (int j = 0; j < GameEngine.heroes[GameEngine.partyIndices[i]].skillSlots.length; j++)
      if (GameEngine.heroes[GameEngine.partyIndices[i]].skillSlots[j][0] == skillId)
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
     if (count2 >= 1) return;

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
    saveData[slot][0] = (byte) (this.calendar.get(2) + 1);
    saveData[slot][1] = (byte) this.calendar.get(5);
    saveData[slot][2] = (byte) this.calendar.get(11);
    saveData[slot][3] = (byte) this.calendar.get(12);
    saveRecords[slot] = GameEngine.partyIndices;
    saveBlobs[slot] = new byte[GameEngine.partyIndices.length];
    for (int i = 0; i < GameEngine.partyIndices.length; i++)
     saveBlobs[slot][i] = GameEngine.heroes[GameEngine.partyIndices[i]].classId;
}

    // Advances the save one step per call; returns true once all steps are done.
    public boolean stepSave(int slot)
   {
    // A fresh Calendar is fetched on every call, so the time recorded is the one current at step
    // 2.
    this.calendar = Calendar.getInstance();
    // Steps not listed here, including 0, 1 and 5 to 7, only advance confirmState. Starting from
    // 2, the seventh call returns true: calls one to three capture state, open the store and write
    // it, calls four to six step through to 8, and the seventh call hits case 8.
    switch (this.confirmState)
    {
     case 2:
      GameEngine gameData2 = this.gameData;
     GameEngine gameData3 = this.gameData;
     GameEngine gameData4 = this.gameData;
     // The current actor's position, facing and visibility become the spawn point, so they are
     // written in step 4 and restored as the resume position.
     GameEngine.setSpawn(GameEngine.actors[GameEngine.currentIndex].getTargetX(), GameEngine.actors[GameEngine.currentIndex].getTargetFootY(), GameEngine.actors[GameEngine.currentIndex].facing, GameEngine.actors[GameEngine.currentIndex].visible);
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
       out.writeByte(Input.keyMap[i]);
      GameEngine gameData5 = this.gameData;
      out.writeShort(GameEngine.spawnX);
      GameEngine gameData6 = this.gameData;
      out.writeShort(GameEngine.spawnY);
      GameEngine gameData7 = this.gameData;
      out.writeShort(GameEngine.spawnMap);
      GameEngine gameData8 = this.gameData;
      out.writeBoolean(GameEngine.spawnFlag);
      GameEngine gameData9 = this.gameData;
      out.writeByte(GameEngine.currentIndex);
      out.writeByte(difficulty);
      out.writeByte(lastState);
      GameEngine gameData10 = this.gameData;
      out.writeByte(GameEngine.dungeonLevel);
      out.writeShort(gold);
      out.writeByte(MapView.counter);
      out.writeInt(MapView.selectedType);
      out.writeInt(MapView.cursorX);
      out.writeInt(MapView.cursorY);
      GameEngine gameData11 = this.gameData;
      out.writeInt(GameEngine.money);
      GameEngine gameData12 = this.gameData;
      out.writeShort(GameEngine.exp);
      // Each warehouse entry is written as exactly 3 bytes after an int count; loadSlot reads it
      // back with the same fixed width.
      out.writeInt(GameEngine.warehouse.size());
      if (GameEngine.warehouse.size() != 0)
      {
       this.scratch = new byte[GameEngine.warehouse.size()][3];
       for (int i = 0; i < GameEngine.warehouse.size(); i++)
       {
        byte[] temp = (byte[]) (byte[]) GameEngine.warehouse.elementAt(i);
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
      for (int i = 0; i < GameEngine.bookRows.length; i++)
       out.writeByte(GameEngine.bookRows[i]);
      for (int i = 0; i < GameEngine.pillRows.length; i++)
       out.writeByte(GameEngine.pillRows[i]);
      this.scratch = null;
      for (int i = 0; i < GameData.values.length; i++)
       for (int j = 0; j < GameData.values[i].length; j++)
        out.writeShort(GameData.values[i][j]);
      out.writeByte(GameEngine.partyIndices.length);
      for (int i = 0; i < GameEngine.partyIndices.length; i++)
       out.writeByte(GameEngine.partyIndices[i]);
      // All three heroes are written, whether or not they are in the party.
      for (int i = 0; i < 3; i++)
      {
       out.writeByte(GameEngine.heroes[i].classId);
       out.writeShort(GameEngine.heroes[i].hitPoints);
       out.writeShort(GameEngine.heroes[i].manaPoints);
       out.writeShort(GameEngine.heroes[i].experience);
       out.writeShort(GameEngine.heroes[i].stamina);
       for (int j = 0; j < GameEngine.heroes[i].equipment.length; j++)
        for (int k = 0; k < GameEngine.heroes[i].equipment[j].length; k++)
         out.writeByte(GameEngine.heroes[i].equipment[j][k]);
       // A null array is written as a count of 0. On load, a zero count leaves the hero's existing
       // array as it was.
       out.writeByte(GameEngine.heroes[i].learnedSpells == null ? 0 : GameEngine.heroes[i].learnedSpells.length);
       if (GameEngine.heroes[i].learnedSpells != null)
        for (int j = 0; j < GameEngine.heroes[i].learnedSpells.length; j++)
         out.writeByte(GameEngine.heroes[i].learnedSpells[j]);
       out.writeByte(GameEngine.heroes[i].statusEffects == null ? 0 : GameEngine.heroes[i].statusEffects.length);
       if (GameEngine.heroes[i].statusEffects != null)
        for (int j = 0; j < GameEngine.heroes[i].statusEffects.length; j++)
         for (int k = 0; k < GameEngine.heroes[i].statusEffects[j].length; k++)
          out.writeByte(GameEngine.heroes[i].statusEffects[j][k]);
       // loadSlot rebuilds skillSlots as 3 by 2 and statusEffects as n by 2, so those shapes must
       // hold here.
       for (int j = 0; j < GameEngine.heroes[i].skillSlots.length; j++)
        for (int k = 0; k < GameEngine.heroes[i].skillSlots[j].length; k++)
         out.writeByte(GameEngine.heroes[i].skillSlots[j][k]);
 }
      out.writeBoolean(GameEngine.partyLocked);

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
      // Any failure while writing resets the step machine, clears active and shows an error
      // message, and the call returns false.
      this.confirmState = 0;
      this.active = false;
      setMessages(new String[]
          {"\u4fdd\u5b58\u51fa\u9519\uff01"});
      return false;
 }
    break;

     case 8:
      return true;

    default:
      break;
 }
    this.confirmState = (byte) (this.confirmState + 1);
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
       this.gameData.reset();
       in.close();
       dis.close();
       recordStore.closeRecordStore();
       return false;
 }
      Input.keyMap = new byte[300];
      for (int i = 0; i < 300; i++)
       Input.keyMap[i] = dis.readByte();
      GameEngine gameData2 = this.gameData;
      GameEngine.spawnX = dis.readShort();
      GameEngine gameData3 = this.gameData;
      GameEngine.spawnY = dis.readShort();
      GameEngine gameData4 = this.gameData;
      GameEngine.spawnMap = dis.readShort();
      GameEngine gameData5 = this.gameData;
      GameEngine.spawnFlag = dis.readBoolean();
      GameEngine gameData6 = this.gameData;
      GameEngine.currentIndex = dis.readByte();
      difficulty = dis.readByte();
      lastState = dis.readByte();
      GameEngine gameData7 = this.gameData;
      GameEngine.dungeonLevel = dis.readByte();
      gold = dis.readShort();
      MapView.counter = dis.readByte();
      MapView.selectedType = dis.readInt();
      MapView.cursorX = dis.readInt();
      MapView.cursorY = dis.readInt();
      GameEngine gameData8 = this.gameData;
      GameEngine.money = dis.readInt();
      GameEngine gameData9 = this.gameData;
      GameEngine.exp = dis.readShort();
      GameEngine.warehouse = new Vector();
      int len = dis.readInt();
      if (len != 0)
      {
       this.scratch = new byte[len][3];
       for (int i = 0; i < len; i++)
       {
        for (int j = 0; j < 3; j++)
         this.scratch[i][j] = dis.readByte();
        GameEngine.warehouse.addElement(new byte[]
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
      GameEngine.bookRows = new byte[5];
      for (int i = 0; i < GameEngine.bookRows.length; i++)
       GameEngine.bookRows[i] = dis.readByte();
      GameEngine.pillRows = new byte[5];
      for (int i = 0; i < GameEngine.pillRows.length; i++)
       GameEngine.pillRows[i] = dis.readByte();
      this.scratch = null;
      for (int i = 0; i < GameData.values.length; i++)
       for (int j = 0; j < GameData.values[i].length; j++)
        GameData.values[i][j] = dis.readShort();
      // The party array is resized from the stored count before its indices are read.
      GameEngine.partyIndices = new byte[dis.readByte()];
      for (int i = 0; i < GameEngine.partyIndices.length; i++)
       GameEngine.partyIndices[i] = dis.readByte();
      for (int i = 0; i < 3; i++)
      {
       GameEngine.heroes[i].classId = dis.readByte();
       GameEngine.heroes[i].hitPoints = dis.readShort();
       GameEngine.heroes[i].manaPoints = dis.readShort();
       GameEngine.heroes[i].experience = dis.readShort();
       GameEngine.heroes[i].stamina = dis.readShort();
       for (int j = 0; j < GameEngine.heroes[i].equipment.length; j++)
        for (int k = 0; k < GameEngine.heroes[i].equipment[j].length; k++)
         GameEngine.heroes[i].equipment[j][k] = dis.readByte();
       len = dis.readByte();
       if (len != 0)
       {
        GameEngine.heroes[i].learnedSpells = new byte[len];
        for (int j = 0; j < GameEngine.heroes[i].learnedSpells.length; j++)
         GameEngine.heroes[i].learnedSpells[j] = dis.readByte();
 }
       len = dis.readByte();
       if (len != 0)
       {
        GameEngine.heroes[i].statusEffects = new byte[len][2];
        for (int j = 0; j < GameEngine.heroes[i].statusEffects.length; j++)
         for (int k = 0; k < GameEngine.heroes[i].statusEffects[j].length; k++)
          GameEngine.heroes[i].statusEffects[j][k] = dis.readByte();
 }
       GameEngine.heroes[i].skillSlots = new byte[3][2];
       for (int j = 0; j < GameEngine.heroes[i].skillSlots.length; j++)
        for (int k = 0; k < GameEngine.heroes[i].skillSlots[j].length; k++)
         GameEngine.heroes[i].skillSlots[j][k] = dis.readByte();
 }
      // partyLocked is the final field of the stream, matching the last value written by stepSave.
      GameEngine.partyLocked = dis.readBoolean();
 }
     in.close();
     dis.close();
     recordStore.closeRecordStore();
     return true;
 }
    catch (Exception e)
    {
     e.printStackTrace();
 }
    return false;
}

}
