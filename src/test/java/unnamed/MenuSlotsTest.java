/*
 * Fills the save store before the menu reads it, with slot 2 saved and the other three empty. It
 * then checks the slot list's labels and details. Leaving the action menu must change nothing.
 * Deleting slot 2 must rewrite its record to the empty label and clear its slotUsed entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuSlotsTest {

	/**
	 * writeUTF writes a two-byte length and then modified UTF-8, the form a DataInputStream
	 * readUTF takes back.
	 */
	static byte[] utf(String s) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new DataOutputStream(b).writeUTF(s);
		return b.toByteArray();
	}

	@Test
	public void slotsShowTheirLabelsAndPlacesAndDeleteEmptiesASlot() throws Exception {
		Host.start();
		RecordStore rs = RecordStore.openRecordStore("tstd_record", true);
		// The saved label is a name, a newline and then a text with a backtick before the place
		// name.
		byte[] empty = utf("新的开始"), saved = utf("张飞之战\n1`涿郡");
		// Records get ids 1 to 4 in this order, so the saved one is record 2.
		rs.addRecord(empty, 0, empty.length);
		rs.addRecord(saved, 0, saved.length);
		rs.addRecord(empty, 0, empty.length);
		rs.addRecord(empty, 0, empty.length);
		rs.closeRecordStore();
		// Answers the sound prompt only after the store is written, so the menu cannot read the
		// store first.
		Menu.answer(false);

		Menu.choose(0);
		Menu.awaitState(Menu.SLOTS);
		// The first three slot labels show in order, with the saved slot second.
		Host.awaitText("新的开始张飞之战新的开始", 5000);
		// The first slot is selected and its detail is the empty-slot text.
		Host.awaitText("存档为空", 5000);
		Host.key(Host.DOWN);
		// On slot 2 the detail shows the place name from after the backtick.
		Host.awaitText("涿郡", 5000);

		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		Host.awaitText("进入游戏删除存档返回上级", 5000);
		// Row 2 of the action menu goes back to the list and keeps the save.
		Menu.select(Host.get(Menu.scene(), "archiveMenu"), 2);
		Menu.awaitState(Menu.SLOTS);
		Host.awaitText("张飞之战", 5000);

		Host.key(Host.FIRE);
		Menu.awaitState(Menu.SLOT_ACTION);
		// Row 1 deletes the save.
		Menu.select(Host.get(Menu.scene(), "archiveMenu"), 1);
		Menu.awaitState(Menu.SLOTS);
		Host.awaitText("新的开始新的开始新的开始", 5000);
		rs = RecordStore.openRecordStore("tstd_record", false);
		// Record 2 now holds the empty label again, written in the same UTF form.
		assertEquals("新的开始", new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readUTF());
		rs.closeRecordStore();
		// slotUsed is indexed from 0, so index 1 is slot 2.
		assertFalse(((boolean[]) Host.get(Menu.scene(), "slotUsed"))[1]);

		Host.key(Host.SOFT2);
		Menu.awaitState(Menu.MAIN);
	}
}
