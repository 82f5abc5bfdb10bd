/*
 * Checks AutoArray's growth, writes past the end, out-of-range reads, null-skipping enumeration
 * and popping in one sequence.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AutoArrayTest {

	@Test
	void growsSetsPastTheEndAndPopsSkippingNulls() {
		AutoArray<String> array = new AutoArray<>(2, 2);
		array.add("a");
		array.add("b");
		// add returns the new length; with both constructor arguments 2, the third add grows
		// capacity from 2 to 4.
		assertEquals(3, array.add("c"));
		assertEquals(4, array.capacity());
		// Setting index 6 on a length-3 array returns the old null and makes length 7, with
		// indexes 3 to 5 null.
		assertNull(array.set(6, "g"));
		assertEquals(7, array.length());
		assertEquals("g", array.get(6));
		assertNull(array.get(4));
		assertThrows(IndexOutOfBoundsException.class, () -> array.get(7));
		assertNull(array.opt(7));
		assertNull(array.opt(-1));
		assertEquals("[a,b,c,null,null,null,g]", array.toString());

		List<String> listed = new ArrayList<>(Collections.list(array.enumeration()));
		assertEquals(Arrays.asList("a", "b", "c", "g"), listed);

		assertEquals("g", array.popLast());
		assertEquals(6, array.length());
		// After popLast there are three trailing nulls; popLastObj skips them, returns c and
		// leaves length 2.
		assertEquals("c", array.popLastObj());
		assertEquals(2, array.length());
		array.clear();
		assertEquals(0, array.length());
		assertFalse(array.enumeration().hasMoreElements());
	}
}
