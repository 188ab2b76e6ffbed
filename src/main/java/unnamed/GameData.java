package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameData
{
  /**
   * Id of the last item read with type 1 whose first param is 9 (and below, 10); it stays -1 when
   * no such item exists. A later matching item overwrites an earlier one.
   */
  public static short itemTypeNineId = -1;
  public static short itemTypeTenId = -1;

  /**
   * In each row, the first entry is the group id that resolveGroup returns for any of the row's
   * later entries. Stays null when piclis.bin does not open.
   */
  private static short[][] groupIds;

  /**
   * Single reusable key for hash lookups, so lookups allocate nothing. Its value is overwritten on
   * every lookup, so entries are always stored under a new IntKey, never under this one.
   */
  private static IntKey lookupKey = new IntKey();

  private static boolean initialized = false;
  /**
   * Growth data indexed [class][level]. The first five bytes of each delta row are added to stats
   * row 0, and the sixth byte is appended to stats row 2. The matching statBonuses value is
   * appended to stats row 1.
   */
  private static byte[][][] statDeltas;
  private static short[][] statBonuses;
  public static String[] messages = null;
  public static short[] sceneIds = null;
  public static String[] sceneKeys = null;
  /**
   * Resource name to image; each image's frameCount field counts its outstanding acquires.
   */
  private static Hashtable refCountedImages = new Hashtable();

  /**
   * Resource name to ActionData; its speed field serves as the reference count.
   */
  private static Hashtable refCountedActionData = new Hashtable();

  private static Hashtable itemInfos = new Hashtable();
  private static Hashtable properties = new Hashtable();

  private static ScriptTrigger[] events;
  public static TaskInfo[] tasks;
  /**
   * Maps a typeId to int[3][]. Row 0 holds seven values: slots 5 and 6 are current copies of base
   * slots 3 and 4. Rows 1 and 2 are value lists that raiseArmyLevel can grow.
   */
  private static Hashtable propertyStats = new Hashtable();

  /**
   * One int per level; its length caps armyLevel in raiseArmyLevel.
   */
  public static int[] expTable;

  /**
   * Id to the same Item instance held in itemInfos, so count and reserved live on the shared
   * definition.
   */
  private static Hashtable ownedItems = new Hashtable();

  public static Formation[] lineups;

  /**
   * Must run before any getter here, because the other methods read the arrays and tables it
   * fills.
   */
  public static void load()
  {
    events = null;
    BinaryReader eventReader;
    (eventReader = new BinaryReader()).open("/bin/event.bin");
    short eventCount;
    // Each record is an index, then bytes for repeatable, fired and persistent, then the script.
    // The constructor takes fired before repeatable, unlike the file order.
    events = new ScriptTrigger[eventCount = eventReader.readShort()];

    for (int i = 0; i < eventCount; ++i) {
      short index = eventReader.readShort();
      byte repeatable = eventReader.readByte();
      byte fired = eventReader.readByte();
      byte persistent = eventReader.readByte();
      String script = eventReader.readString();
      events[i] = new ScriptTrigger(index, fired, repeatable, persistent, script);
    }

    eventReader.close();
    // each game starts from the shipped bag and tasks; a continued one then reads its own
    ownedItems.clear();
    BinaryReader taskReader;
    (taskReader = new BinaryReader()).open("/bin/task.bin");
    short taskCount;
    tasks = new TaskInfo[taskCount = taskReader.readShort()];

    for (int j = 0; j < taskCount; ++j) {
      tasks[j] = new TaskInfo();
      tasks[j].id = taskReader.readShort();
      tasks[j].status = taskReader.readByte();
      tasks[j].available = taskReader.readByte() != 0;
      // Three text fields per task are skipped and not kept here.
      taskReader.skipString();
      taskReader.skipString();
      taskReader.skipString();
      short objectiveCount;
      // With zero objectives, requirements stays null; saveTasks writes a count of 0 for that
      // case. Each row holds two keys in slots 0 and 1, and progress in slot 2.
      if ((objectiveCount = taskReader.readShort()) > 0) {
        tasks[j].requirements = new short[objectiveCount][3];

        for (int k = 0; k < objectiveCount; ++k) {
          tasks[j].requirements[k][0] = taskReader.readShort();
          tasks[j].requirements[k][1] = taskReader.readShort();
          tasks[j].requirements[k][2] = taskReader.readShort();
        }
      }
    }

    taskReader.close();
    if (!initialized) {
      initialized = true;
      BinaryReader expReader;
      (expReader = new BinaryReader()).open("/bin/exp.bin");
      // This leading byte is read again later as the growth class count plus one.
      expReader.readByte();
      byte levelCount;
      expTable = new int[levelCount = expReader.readByte()];

      int i;
      for (i = 0; i < levelCount; ++i) {
        expTable[i] = expReader.readInt();
      }

      expReader.close();
      itemInfos.clear();
      BinaryReader itemReader;
      (itemReader = new BinaryReader()).open("/bin/ItemInfo.bin");
      short itemCount = itemReader.readShort();

      int j;
      for (i = 0; i < itemCount; ++i) {
        short id = itemReader.readShort();
        byte type = itemReader.readByte();
        String name = itemReader.readString();
        String description = itemReader.readString();
        short price = itemReader.readShort();
        short[] codes = itemReader.readShortArray();
        short[] params = itemReader.readShortArray();
        if (type == 1) {
          if (params[0] == 9) {
            itemTypeNineId = id;
          }
          else if (params[0] == 10) {
            itemTypeTenId = id;
          }
        }

        Item info = new Item(id, type, name, description, price, codes, params);
        itemInfos.put(new IntKey(id), info);
      }

      itemReader.close();
      properties.clear();
      BinaryReader propertyReader;
      (propertyReader = new BinaryReader()).open("/bin/property.bin");
      j = propertyReader.readShort();

      for (i = 0; i < j; ++i) {
        short id = propertyReader.readShort();
        String name = propertyReader.readString();
        short[] first = propertyReader.readShortArray();
        short[] second = propertyReader.readShortArray();
        short[] third = propertyReader.readShortArray();
        short[] fourth = propertyReader.readShortArray();
        SpriteDef property = new SpriteDef(id, name, first, second, third, fourth);
        IntKey key = new IntKey(id);
        properties.put(key, property);
      }

      propertyReader.close();
      // Needs the properties table filled just above.
      rebuildPropertyStats();
      BinaryReader lineupReader;
      (lineupReader = new BinaryReader()).open("/bin/lineup.bin");
      byte lineupCount;
      lineups = new Formation[lineupCount = lineupReader.readByte()];

      for (i = 0; i < lineupCount; ++i) {
        lineups[i] = new Formation();
        lineups[i].id = lineupReader.readShort();
        lineups[i].name = lineupReader.readString();
        lineups[i].cost = lineupReader.readInt();
        lineups[i].attackPercent = lineupReader.readInt();
        lineups[i].requiredCount = lineupReader.readShort();
        lineups[i].height = lineupReader.readShort();
        lineups[i].kind = lineupReader.readByte();
        lineups[i].flags = lineupReader.readShortArray();

        for (int slot = 0; slot < 5; ++slot) {
          lineups[i].levels[slot] = lineupReader.readByte();
        }

        lineups[i].description = lineupReader.readString();
      }

      lineupReader.close();
      acquireImage("/system/2");
      Engine.Midlet.canvas.setHidden(false);
      BinaryReader growthReader;
      (growthReader = new BinaryReader()).open("/bin/exp.bin");
      // The first byte minus one gives the number of growth classes; for example, 4 gives 3
      // classes. The next byte is the level count, and each level takes a 4-byte int, so 50 levels
      // skip 200 bytes.
      byte classCount = (byte)(growthReader.readByte() - 1);
      // skip the experience table read above
      growthReader.skip(growthReader.readByte() << 2);
      statDeltas = new byte[classCount][][];
      statBonuses = new short[classCount][];

      for (j = 0; j < classCount; ++j) {
        byte levels = growthReader.readByte();
        statDeltas[j] = new byte[levels][];
        statBonuses[j] = new short[levels];

        for (int k = 0; k < levels; ++k) {
          statDeltas[j][k] = new byte[6];
          growthReader.readBytes(statDeltas[j][k], 6);
          statBonuses[j][k] = growthReader.readShort();
        }
      }

      growthReader.close();
      BinaryReader sceneReader;
      (sceneReader = new BinaryReader()).open("/bin/sceneinfo.bin");
      // sceneIds and sceneKeys are parallel arrays of equal length. The message strings follow
      // them in the same file.
      sceneKeys = new String[sceneReader.readShort()];
      sceneIds = new short[sceneKeys.length];
      GameEngine.saveHeader = "";

      for (j = 0; j < sceneKeys.length; ++j) {
        sceneIds[j] = sceneReader.readShort();
        sceneKeys[j] = sceneReader.readString();
      }

      messages = new String[sceneReader.readShort()];

      for (j = 0; j < messages.length; ++j) {
        messages[j] = sceneReader.readString();
      }

      sceneReader.close();
      Controller.getInstance();
      BinaryReader groupReader;
      // This file is optional: when open fails, groupIds stays null and resolveGroup returns its
      // input unchanged.
      if ((groupReader = new BinaryReader()).open("/bin/piclis.bin")) {
        short groupCount;
        groupIds = new short[groupCount = groupReader.readShort()][];

        for (j = 0; j < groupCount; ++j) {
          byte groupSize;
          groupIds[j] = new short[groupSize = groupReader.readByte()];

          for (int k = 0; k < groupSize; ++k) {
            groupIds[j][k] = groupReader.readShort();
          }
        }

        groupReader.close();
      }
    }
    else {
      rebuildPropertyStats();
    }
  }

  /**
   * Scans the rows in order and returns the first entry of the first row whose later entries
   * contain the value. The inner loop starts at 1, so a first entry is never matched on its own.
   * For example, with row {5, 12, 13}, resolveGroup(13) returns 5, while an unlisted value falls
   * through and comes back cast to short.
   */
  public static short resolveGroup(int value)
  {
    if (groupIds != null) {
      for (short group = 0; group < groupIds.length; ++group) {
        for (int i = 1; i < groupIds[group].length; ++i) {
          if (groupIds[group][i] == value) {
            return groupIds[group][0];
          }
        }
      }
    }

    return (short) value;
  }

  /**
   * Creates and stores an image on its first request; each later request returns the same object
   * and raises its frameCount. Each call should be paired with a releaseImage for the same name.
   */
  public static RefCountedImage acquireImage(String resourceName)
  {
    RefCountedImage image;
    if (!refCountedImages.containsKey(resourceName)) {
      image = new RefCountedImage(resourceName);
      refCountedImages.put(resourceName, image);
    }
    else {
      image = (RefCountedImage) refCountedImages.get(resourceName);
      ++image.frameCount;
    }

    return image;
  }

  /**
   * Does not change the count; returns null for a name that has not been acquired.
   */
  public static RefCountedImage getImage(String resourceName)
  {
    return (RefCountedImage) refCountedImages.get(resourceName);
  }

  /**
   * Unknown names are ignored. When the count reaches zero, the frames are dropped and the entry
   * is removed, so the next acquire loads the image again.
   */
  public static void releaseImage(String resourceName)
  {
    RefCountedImage image;
    if ((image = (RefCountedImage) refCountedImages.get(resourceName)) == null) {
      return;
    }

    --image.frameCount;
    if (image.frameCount == 0) {
      image.frameCount = 0;
      image.frames = null;
      refCountedImages.remove(resourceName);
    }
  }

  /**
   * Same sharing scheme as acquireImage, with speed as the counter.
   */
  public static ActionData acquireActionData(String resourceName)
  {
    ActionData actionData;
    if (!refCountedActionData.containsKey(resourceName)) {
      actionData = new ActionData(resourceName);
      refCountedActionData.put(resourceName, actionData);
    }
    else {
      actionData = (ActionData) refCountedActionData.get(resourceName);
      actionData.speed += 1;
    }

    return actionData;
  }

  public static void releaseActionData(String resourceName)
  {
    ActionData actionData;
    if ((actionData = (ActionData) refCountedActionData.get(resourceName)) == null) {
      return;
    }

    --actionData.speed;
    if (actionData.speed == 0) {
      refCountedActionData.remove(resourceName);
    }
  }

  /**
   * Returns null for an unknown id.
   */
  public static Item getItemInfo(int id)
  {
    lookupKey.value = id;
    return (Item) itemInfos.get(lookupKey);
  }

  public static SpriteDef getProperty(int id)
  {
    lookupKey.value = id;
    return (SpriteDef) properties.get(lookupKey);
  }

  // Builds the base stat arrays for every property whose first tile index is zero.
  private static void rebuildPropertyStats()
  {
    // Builds new arrays, so any progress made by raiseArmyLevel is discarded. Entries are keyed by
    // typeId, not by property id. Rows 1 and 2 are copied element by element, so later appends
    // leave the definition's arrays untouched.
    propertyStats.clear();
    Enumeration elements = properties.elements();

    while (elements.hasMoreElements()) {
      SpriteDef property;
      if ((property = (SpriteDef) elements.nextElement()).tileIndices[0] == 0) {
        short typeId = property.typeId;
        int[][] stats;
        (stats = new int[3][])[0] = new int[]{property.tileIndices[1], property.tileIndices[2], property.tileIndices[3], property.tileIndices[4], property.tileIndices[7], property.tileIndices[4], property.tileIndices[7]};
        int i;
        if (property.xOffsets != null) {
          stats[1] = new int[property.xOffsets.length];

          for (i = 0; i < property.xOffsets.length; ++i) {
            stats[1][i] = property.xOffsets[i];
          }
        }

        if (property.yOffsets != null) {
          stats[2] = new int[property.yOffsets.length];

          for (i = 0; i < property.yOffsets.length; ++i) {
            stats[2][i] = property.yOffsets[i];
          }
        }

        propertyStats.put(new IntKey(typeId), stats);
      }
    }

  }

  /**
   * A negative id searches the engine's runtime trigger list for index -id, so -7 looks for index
   * 7. Zero or a positive id searches the loaded events. Returns null when nothing matches.
   */
  public static ScriptTrigger findEvent(int id)
  {
    if (id < 0) {
      int triggerIndex = -id;

      for (int i = 0; i < GameEngine.getInstance().triggers.size(); ++i) {
        ScriptTrigger trigger;
        if ((trigger = (ScriptTrigger) GameEngine.getInstance().triggers.elementAt(i)).index == triggerIndex) {
          return trigger;
        }
      }
    }
    else {
      for (int i = 0; i < events.length; ++i) {
        if (events[i].index == id) {
          return events[i];
        }
      }
    }

    return null;
  }

  /**
   * Writes only each event's index and flags, not its script.
   */
  public static void saveEvents(DataOutputStream stream) throws IOException
  {
    stream.writeInt(events.length);

    for (int i = 0; i < events.length; ++i) {
      stream.writeShort(events[i].index);
      stream.writeByte(events[i].flags);
    }

  }

  /**
   * Overwrites the events in array order, so it relies on the events being in the same order as
   * when they were saved, and on the count not exceeding events.length.
   */
  public static void loadEventState(DataInputStream stream) throws IOException
  {
    int count = stream.readInt();

    for (int i = 0; i < count; ++i) {
      events[i].index = stream.readShort();
      events[i].flags = stream.readByte();
    }

  }

  /**
   * Flag bit 4 marks an event to keep; every other event loses its script.
   */
  public static void clearNonPersistentEvents()
  {
    for (int i = 0; i < events.length; ++i) {
      if (((events[i].flags & 4) != 0 ? 1 : 0) == 0) {
        events[i].script = null;
      }
    }

  }

  /**
   * For each requirement, writes key slot 0 as a short, progress slot 2 as a byte, then key slot 1
   * as a short, which is the order loadTaskState reads.
   */
  public static void saveTasks(DataOutputStream stream) throws IOException
  {
    stream.writeShort(tasks.length);

    for (int i = 0; i < tasks.length; ++i) {
      TaskInfo task = tasks[i];
      stream.writeShort(task.id);
      stream.writeByte(task.status);
      if (task.requirements != null) {
        stream.writeByte(task.requirements.length);

        for (int j = 0; j < task.requirements.length; ++j) {
          stream.writeShort(task.requirements[j][0]);
          stream.writeByte(task.requirements[j][2]);
          stream.writeShort(task.requirements[j][1]);
        }
      }
      else {
        stream.writeByte(0);
      }
    }

  }

  /**
   * Matches tasks by id, not by position. Records with unknown ids are still read in full and then
   * discarded. Progress is applied to each requirement whose two keys both match.
   */
  public static void loadTaskState(DataInputStream stream) throws IOException
  {
    short taskCount = stream.readShort();

    for (int i = 0; i < taskCount; ++i) {
      short taskId = stream.readShort();
      byte state = stream.readByte();
      TaskInfo task;
      if ((task = getTask(taskId)) != null) {
        task.status = state;
      }

      byte remaining;
      for (remaining = stream.readByte(); remaining > 0; --remaining) {
        short firstKey = stream.readShort();
        byte progress = stream.readByte();
        short secondKey = stream.readShort();
        if (task != null && task.requirements != null) {
          for (int j = 0; j < task.requirements.length; ++j) {
            if (task.requirements[j][0] == firstKey && task.requirements[j][1] == secondKey) {
              task.requirements[j][2] = progress;
            }
          }
        }
      }
    }

  }

  /**
   * Linear search; returns null when no task has the id.
   */
  public static TaskInfo getTask(int id)
  {
    for (int i = 0; i < tasks.length; ++i) {
      TaskInfo task;
      if ((task = tasks[i]).id == id) {
        return task;
      }
    }

    return null;
  }

  /**
   * Only entries with a nonzero base in slot 4 change. Slot 6 becomes base plus delta, clamped to
   * the range 0 to base. With base 10, a delta of -3 gives 7, a delta of 5 gives 10, and a delta
   * of -15 gives 0.
   */
  public static void adjustPropertyCap(int delta)
  {
    Enumeration elements = propertyStats.elements();

    while (elements.hasMoreElements()) {
      int[][] stats;
      if ((stats = (int[][]) elements.nextElement())[0][4] != 0) {
        stats[0][6] = stats[0][4] + delta;
        if (stats[0][6] < 0) {
          stats[0][6] = 0;
        }
        else if (stats[0][6] > stats[0][4]) {
          stats[0][6] = stats[0][4];
        }
      }
    }

  }

  /**
   * Appends every stat typeId and then reverses the whole list, including any ids the caller had
   * already put in it.
   */
  public static void fillPropertyIds(IntArrayList ids)
  {
    Enumeration keys = propertyStats.keys();

    while (keys.hasMoreElements()) {
      ids.add(((IntKey) keys.nextElement()).value);
    }

    // reverse the collected ids in place
    int half = ids.size >> 1;

    // With size 5, half is 2, so positions 0 and 4 swap, then 1 and 3, and the middle stays put.
    for (int i = 0; i < half; ++i) {
      int swap = ids.elements[i];
      ids.elements[i] = ids.elements[ids.size - (i + 1)];
      ids.elements[ids.size - (i + 1)] = swap;
    }

  }

  /**
   * Restores the current slots 5 and 6 from their bases in slots 3 and 4.
   */
  public static void resetPropertyStats()
  {
    Enumeration elements = propertyStats.elements();

    while (elements.hasMoreElements()) {
      int[][] stats = (int[][]) elements.nextElement();
      stats[0][5] = stats[0][3];
      stats[0][6] = stats[0][4];
    }
  }

  /**
   * Writes the entry count, then for each entry its typeId and three rows, each as a byte length
   * followed by ints; a null row is written as length 0. The keys and elements enumerations are
   * walked together, relying on both visiting entries in the same order.
   */
  public static void savePropertyStats(DataOutputStream stream) throws IOException
  {
    stream.writeShort(propertyStats.size());
    Enumeration elements = propertyStats.elements();
    Enumeration keys = propertyStats.keys();

    while (elements.hasMoreElements()) {
      int[][] stats = (int[][]) elements.nextElement();
      stream.writeShort(((IntKey) keys.nextElement()).value);

      for (int i = 0; i < 3; ++i) {
        if (stats[i] != null) {
          stream.writeByte(stats[i].length);

          for (int j = 0; j < stats[i].length; ++j) {
            stream.writeInt(stats[i][j]);
          }
        }
        else {
          stream.writeByte(0);
        }
      }
    }

  }

  /**
   * Replaces the whole table. A row saved with length 0 is left null, so null rows survive a save
   * and load unchanged.
   */
  public static void loadPropertyStats(DataInputStream dataInput) throws IOException
  {
    propertyStats.clear();
    short count = dataInput.readShort();

    for (int i = 0; i < count; ++i) {
      short id = dataInput.readShort();
      int[][] stats = new int[3][];

      for (int j = 0; j < 3; ++j) {
        byte length;
        if ((length = dataInput.readByte()) != 0) {
          stats[j] = new int[length];

          for (int k = 0; k < length; ++k) {
            stats[j][k] = dataInput.readInt();
          }
        }
      }

      propertyStats.put(new IntKey(id), stats);
    }

  }

  /**
   * The level gain is the target minus armyLevel, clamped so the new level stays at most
   * expTable.length - 1. With a table length of 30, armyLevel 28 and target 35, the gain of 7 is
   * cut to 1. A gain of zero or less does nothing.
   */
  public static void raiseArmyLevel(int targetLevel)
  {
    int count = targetLevel - GameEngine.getInstance().armyLevel;

    if (GameEngine.getInstance().armyLevel + count >= expTable.length) {
      count = expTable.length - GameEngine.getInstance().armyLevel - 1;
    }

    if (count > 0) {
      Enumeration elements = propertyStats.elements();
      Enumeration keys = propertyStats.keys();

      while (elements.hasMoreElements()) {
        int[][] stats = (int[][]) elements.nextElement();
        // Looks up the property definition using the entry's key; slot 13 of that definition
        // selects the growth class, counted from 1.
        SpriteDef property = getProperty(((IntKey) keys.nextElement()).value);

        for (int step = 0; step < count; ++step) {
          // Row armyLevel + step - 1 is used, so moving from level 1 applies row 0. armyLevel is
          // raised only after all entries are processed, and the rows would shift if it were
          // raised earlier.
          byte[] deltas = statDeltas[(property.tileIndices[13] - 1)][GameEngine.getInstance().armyLevel + step - 1];
          short bonus = statBonuses[(property.tileIndices[13] - 1)][GameEngine.getInstance().armyLevel + step - 1];

          int k;
          for (k = 0; k < 5; ++k) {
            stats[0][k] += deltas[k];
          }

          // A bonus value is added to a list only once, and a zero value is never added.
          if (bonus != 0 && !containsValue(stats[1], bonus)) {
            stats[1] = UiHelper.appendInt(stats[1], bonus);
          }

          if (deltas[5] != 0 && !containsValue(stats[2], deltas[5])) {
            stats[2] = UiHelper.appendInt(stats[2], deltas[5]);
          }
        }

        // Slot 5 is refreshed from its base only when it is nonzero, while slot 6 is always
        // refilled.
        if (stats[0][5] != 0) {
          stats[0][5] = stats[0][3];
        }

        stats[0][6] = stats[0][4];
      }

      Vector squad = GameEngine.getInstance().squad;
      // Squad units reload their stats before armyLevel changes.
      for (int i = 0; i < squad.size(); ++i) {
        ((BattleUnit) squad.elementAt(i)).loadStats(true);
      }

      GameEngine.getInstance().armyLevel += count;
      GameEngine.getInstance().achievements.addGroupProgress(0, GameEngine.getInstance().armyLevel);
    }
  }

  /**
   * Returns false for a null array.
   */
  private static boolean containsValue(int[] values, int value)
  {
    if (values != null) {
      for (int i = 0; i < values.length; ++i) {
        if (values[i] == value) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the live array, so changes made by a caller change the table; returns null when the id
   * is absent.
   */
  public static int[][] getPropertyStats(int id)
  {
    lookupKey.value = id;
    if (propertyStats.containsKey(lookupKey)) {
      return (int[][]) propertyStats.get(lookupKey);
    }
    return null;
  }

  /**
   * A new owned entry starts at zero and is created only for a positive delta. A count of zero or
   * less removes the item, and a delta of zero removes it outright. Unreserved items are capped at
   * 99, and the method returns true when the cap is reached. For example, count 95, reserved 2 and
   * delta 10 gives 105; since 103 is at least 99, the count becomes 101 and true is returned.
   */
  public static boolean changeItemCount(int id, int delta)
  {
    Item info = getItemInfo(id);
    lookupKey.value = id;
    if (!ownedItems.containsKey(lookupKey) && delta > 0) {
      info.count = 0;
      info.reserved = 0;
      ownedItems.put(new IntKey(id), info);
    }

    if (delta != 0) {
      info.count = (short)(info.count + delta);
      if (info.count <= 0) {
        info.count = 0;
        ownedItems.remove(lookupKey);
      }

      if (info.count - info.reserved >= 99) {
        info.count = (short)(99 + info.reserved);
        return true;
      }
    }
    else {
      ownedItems.remove(lookupKey);
    }

    return false;
  }

  /**
   * Returns null when the item is not owned.
   */
  public static Item getOwnedItem(int id)
  {
    lookupKey.value = id;
    return (Item) ownedItems.get(lookupKey);
  }

  /**
   * Clears the vector, adds every owned item whose type appears in the array, then sorts the
   * result by id.
   */
  public static void collectItemsByType(short[] types, Vector vector)
  {
    vector.removeAllElements();
    Enumeration elements = ownedItems.elements();

    while (elements.hasMoreElements()) {
      Item info = (Item) elements.nextElement();

      for (int i = 0; i < types.length; ++i) {
        if (info.type == types[i]) {
          vector.addElement(info);
          break;
        }
      }
    }

    sortById(vector);
  }

  /**
   * Swap sort in ascending id order. It rereads both elements on each pass because earlier swaps
   * change what sits at position i.
   */
  private static void sortById(Vector vector)
  {
    for (int i = 0; i < vector.size() - 1; ++i) {
      for (int j = i; j < vector.size(); ++j) {
        Item first = (Item) vector.elementAt(i);
        Item second = (Item) vector.elementAt(j);
        if (first.id > second.id) {
          vector.setElementAt(second, i);
          vector.setElementAt(first, j);
        }
      }
    }

  }

  /**
   * Writes the id as an int, then count and reserved as bytes, in the order loadItems reads them.
   */
  public static void saveItems(DataOutputStream stream) throws IOException
  {
    stream.writeInt(ownedItems.size());
    Enumeration elements = ownedItems.elements();

    while (elements.hasMoreElements()) {
      Item info;
      stream.writeInt((info = (Item) elements.nextElement()).id);
      stream.writeByte(info.count);
      stream.writeByte(info.reserved);
    }

  }

  /**
   * Replaces the owned set and writes each count onto the shared definition taken from itemInfos.
   */
  public static void loadItems(DataInputStream stream) throws IOException
  {
    ownedItems.clear();
    int count = stream.readInt();

    for (int i = 0; i < count; ++i) {
      Item info = getItemInfo(stream.readInt());
      info.count = stream.readByte();
      info.reserved = stream.readByte();
      ownedItems.put(new IntKey(info.id), info);
    }

  }

  public static void collectEquipmentFor(BattleUnit actor, Vector vector, int category)
  {
    vector.removeAllElements();
    Enumeration elements = ownedItems.elements();

    while (elements.hasMoreElements()) {
      Item info;
      // Keeps type-0 items that have some available count. A category of -1 accepts any params[0].
      // An item with params[0] of 0 also needs params[1] to equal slot 14 of the actor's template.
      if ((info = (Item) elements.nextElement()).type == 0 && info.getAvailable() > 0 && (category == -1 || category == info.params[0]) && (info.params[0] != 0 || info.params[1] == actor.template.tileIndices[14])) {
        // A nonzero params[3] must appear among the template's values from slot 15 onward, or the
        // item is skipped.
        if (info.params[3] != 0) {
          boolean found = false;

          for (int i = 15; i < actor.template.tileIndices.length; ++i) {
            if (actor.template.tileIndices[i] == info.params[3]) {
              found = true;
              break;
            }
          }

          if (!found) {
            continue;
          }
        }

        vector.addElement(info);
      }
    }

    sortById(vector);
  }
}
