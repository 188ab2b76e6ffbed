/*
 * Checks rules of single game classes, called directly without the emulator: an item's count cap
 * above its reserve, BinaryReader on a bundled file, CyclicList's wrapping and polling, and an
 * Animation's loop limit.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataRulesTest {

	@Test
	public void itemCountStaysWithinNinetyNineAboveTheReserve() {
		Item item = new Item(1, (byte) 1, "a", "b", 0, null, null);
		item.reserved = 5;
		// 200 is capped: with 5 reserved, the available count is 99.
		item.setCount(200);
		assertEquals(99, item.getAvailable());
		// A count of 1 under a reserve of 5 gives 0 available, not a negative number.
		item.setCount(1);
		assertEquals(0, item.getAvailable());
	}

	@Test
	public void binaryReaderReadsBigEndianXor77Data() {
		BinaryReader reader = new BinaryReader();
		assertEquals(true, reader.open("/bin/sceneinfo.bin"));
		// The first short is the scene count, between 1 and 99.
		int scenes = reader.readShort();
		assertEquals(true, scenes > 0 && scenes < 100);
		reader.readShort();
		assertEquals(true, reader.readString().matches("\\d+`.+"));
		reader.close();
		// A missing resource makes open return false.
		assertEquals(false, new BinaryReader().open("/bin/none.bin"));
	}

	@Test
	public void cyclicListWrapsBothWaysAndPollsInOrder() {
		CyclicList list = new CyclicList();
		String[] a = { "a" }, b = { "b" };
		list.add(a);
		list.add(b);
		// next(false) gives a; next(true) moves to b and then wraps round to a.
		assertArrayEquals(a, list.next(false));
		assertArrayEquals(b, list.next(true));
		assertArrayEquals(a, list.next(true));
		// poll takes from the head in add order and returns null once the list is empty.
		assertArrayEquals(a, list.poll());
		assertArrayEquals(b, list.poll());
		assertNull(list.poll());
	}

	@Test
	public void cyclicListCursorFollowsItsEntryWhenTheHeadIsPolled() {
		CyclicList list = new CyclicList();
		String[] a = { "a" }, b = { "b" };
		list.add(a);
		list.add(b);
		list.moveCursor(false);                             // onto the last entry, b
		list.poll();
		// After the head a is polled, the cursor still points at b.
		assertArrayEquals(b, list.next(true));
	}

	@Test
	public void anAnimationWithALoopLimitStartsItsFramesAgainUntilTheLastLoop() {
		Animation button = new Animation("8", false); // one frame
		// With a loop limit of 2 on one frame, the first advance restarts at frame 0 and returns
		// true; the second returns false and finishes.
		button.setLoopLimit(2);
		assertTrue(button.advance(false));
		assertEquals(0, button.getFrameIndex());
		assertFalse(button.advance(false));
		assertTrue(button.isFinished());
	}
}
