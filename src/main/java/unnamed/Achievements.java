/*
 * Loads achievement definitions from the /bin/suc.bin resource into parallel arrays indexed by
 * achievement number, and tracks each achievement's progress and unlocked flag. readState and
 * writeState save and restore that state in the same order. addProgress is where an achievement
 * completes: it pays out reputation, gold and items once, then queues the notices on the engine's
 * script queue. addGroupProgress pushes one value to every achievement listed in a group table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Achievements
{
	public String[] names;	// 成就名称
	public byte[] unlocked;	// 是否已达成
	public int[] progress;	// 当前进度
	public int[] thresholds;  //进度阈值
	public short[] itemIds;	// 物品ID
	public byte[] itemCounts;	// 物品数量
	public short[] reputation;	// 声望奖励
	public short[] gold;	// 金币奖励
	public String[] descriptions;	// 成就描述
	/**
	 * Five byte lists read after the achievement records, each prefixed in the file by its own
	 * length byte.
	 */
	public byte[][] stageLevels;
	/**
	 * Two lists of achievement indices used by addGroupProgress, one per group.
	 */
	private byte[][] groupTables;
	/**
	 * Sum of reputation from unlocked achievements; writeState saves it first.
	 */
	public int reputationTotal;
	
	public Achievements()
	{
		try
		{
			InputStream stream = getClass().getResourceAsStream("/bin/suc.bin");
			DataInputStream dataInputStream = new DataInputStream(stream);
			// The leading count is a signed byte. Each record is a UTF name, an int threshold, a
			// short item id, a byte item count, a short reputation, a short gold amount, one UTF
			// that is read and dropped, then a UTF description.
			byte count = dataInputStream.readByte();
			names = new String[count];
			unlocked = new byte[count];
			progress = new int[count];
			thresholds = new int[count];
			itemIds = new short[count];
			itemCounts = new byte[count];
			reputation = new short[count];
			gold = new short[count];
			descriptions = new String[count];
			stageLevels = new byte[5][];
			groupTables = new byte[2][];
			for (int i = 0; i < count; i++)
			{
				names[i] = dataInputStream.readUTF();
				// Every entry starts locked at progress 0; readState overwrites these from a save.
				unlocked[i] = 0;
				progress[i] = 0;
				thresholds[i] = dataInputStream.readInt();
				itemIds[i] = dataInputStream.readShort();
				itemCounts[i] = dataInputStream.readByte();
				reputation[i] = dataInputStream.readShort();
				gold[i] = dataInputStream.readShort();
				// Read only to advance the stream to the description.
				dataInputStream.readUTF();
				descriptions[i] = dataInputStream.readUTF();
			}

			for (byte stage = 0; stage < 5; stage++)
			{
				byte levelCount = dataInputStream.readByte();
				stageLevels[stage] = new byte[levelCount];
				for (byte i = 0; i < levelCount; i++)
					stageLevels[stage][i] = dataInputStream.readByte();
			}

			for (byte group = 0; group < 2; group++)
			{
				byte i;
				groupTables[group] = new byte[i = dataInputStream.readByte()];
				for (byte j = 0; j < i; j++)
					groupTables[group][j] = dataInputStream.readByte();
			}

			dataInputStream.close();
		} catch (Exception ignored)
		{
		}
	}
	
	public final void readState(DataInputStream dis) throws IOException
	{
		// Must mirror writeState: an int reputation total, a short entry count, then a byte flag
		// and an int progress per entry; the count decides how many leading entries are restored.
		reputationTotal = dis.readInt();
		short size = dis.readShort();
		for (byte i = 0; i < size; i++)
		{
			unlocked[i] = dis.readByte();
			progress[i] = dis.readInt();
		}

	}
	
	public final void writeState(DataOutputStream dos) throws IOException
	{
		dos.writeInt(reputationTotal);
		dos.writeShort(unlocked.length);
		for (byte i = 0; i < unlocked.length; i++)
		{
			dos.writeByte(unlocked[i]);
			dos.writeInt(progress[i]);
		}
	}
	
	public final void addProgress(int index, int delta, boolean additive)
	{
		// Unlocked achievements ignore further progress, so rewards are paid only once.
		if (unlocked[index] != 0)
			return;
		
		// additive adds delta to the stored value, otherwise delta replaces it. For example, with
		// threshold 10 and progress 7, an additive delta of 5 gives 12, which reaches 10, is
		// clamped to 10 and unlocks.
		if (additive)
			progress[index] += delta;
		else
			progress[index] = delta;
		
		if (progress[index] >= thresholds[index])
		{
			progress[index] = thresholds[index];
			unlocked[index] = 1;
			reputationTotal += reputation[index];
			GameEngine.getInstance().addMoney(gold[index]);
			if (itemCounts[index] > 0)
				GameData.changeItemCount(itemIds[index], itemCounts[index]);

			progress[index] = thresholds[index];
			// Each notice is built in the shared UiHelper.numberBuffer, and the buffer is emptied
			// right after, so it must be empty on entry. Notices are inserted at index 0 of
			// scriptQueue, so each later insert lands ahead of the earlier ones and the
			// achievement-name line, added last, is front-most.
			String messageCommand = "`0";
			if (gold[index] > 0)
			{
				UiHelper.numberBuffer.append("获得");
				UiHelper.numberBuffer.append(gold[index]);
				UiHelper.numberBuffer.append("金");
				GameEngine.getInstance().scriptQueue.insertAt(new String[] { messageCommand, "-3", UiHelper.numberBuffer.toString(), "0", "1" }, 0);
				UiHelper.numberBuffer.delete(0, UiHelper.numberBuffer.length());
			}
			if (itemCounts[index] > 0)
			{
				UiHelper.numberBuffer.append("获得");
				UiHelper.numberBuffer.append(itemCounts[index]);
				UiHelper.numberBuffer.append("个");
				UiHelper.numberBuffer.append(GameData.getItemInfo(itemIds[index]).label);
				GameEngine.getInstance().scriptQueue.insertAt(new String[] { messageCommand, "-3", UiHelper.numberBuffer.toString(), "0", "1" }, 0);
				UiHelper.numberBuffer.delete(0, UiHelper.numberBuffer.length());
			}
			// The reputation notice is queued even when the reward is 0, unlike the gold and item
			// notices.
			UiHelper.numberBuffer.append("获得声望");
			UiHelper.numberBuffer.append(reputation[index]);
			GameEngine.getInstance().scriptQueue.insertAt(new String[] { messageCommand, "-3", UiHelper.numberBuffer.toString(), "0", "1" }, 0);
			UiHelper.numberBuffer.delete(0, UiHelper.numberBuffer.length());
			UiHelper.numberBuffer.append("\\1\\b获得成就\\c:");
			UiHelper.numberBuffer.append(names[index]);
			GameEngine.getInstance().scriptQueue.insertAt(new String[] { messageCommand, "-3", UiHelper.numberBuffer.toString(), "0", "1" }, 0);
			UiHelper.numberBuffer.delete(0, UiHelper.numberBuffer.length());
		}
	}
	
	public final void addGroupProgress(int group, int delta)
	{
		// Non-additive: every achievement in the group has its progress set to delta. For example,
		// delta 3 unlocks one with threshold 3 but only records 3 on one with threshold 5.
		for (int i = 0; i < groupTables[group].length; i++)
			addProgress(groupTables[group][i], delta, false);
	}
}
