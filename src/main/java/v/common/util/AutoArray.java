/*
 * Keeps an ordered list in an Object array that grows in fixed steps. length counts the leading
 * slots in use, and capacity equals the backing array size. Writes go through set, add or
 * setLength, and each first ensures there is enough capacity. get, opt and rawget differ only in
 * how they check bounds. Null slots are allowed, and the two traversals differ on them:
 * enumeration skips nulls while allIterator returns them.
 */
package v.common.util;

import java.util.Enumeration;
import java.util.Iterator;

import v.Clearable;
import v.common.helper.NumberHelper;

public class AutoArray<V> implements Clearable {
	protected final int stepLength;
	protected V[] array;
	protected int length;
	protected int capacity;

	public AutoArray() {
		this(8, 8);
	}

	public AutoArray(int size) {
		this(size, size);
	}
	
	/**
	 * A capacity below 1 becomes 1, and the step is clamped to 1..8192; for example (0, 20000)
	 * gives capacity 1 and step 8192.
	 */
	public AutoArray(int minimalCapacity, final int stepLength) {
		minimalCapacity = minimalCapacity > 0 ? minimalCapacity : 1;
		int __stepLen = stepLength > 0 ? stepLength : 1;
		this.stepLength = __stepLen < 8192 ? __stepLen : 8192;
		this.length = 0;
		this.array = (V[]) new Object[minimalCapacity];
		this.capacity = array.length;
	}

	public final V get(int index) {
		if(index < length)
			return array[index];
		throw new IndexOutOfBoundsException(String.valueOf(index));
	}
	/**
	 * There is no length check, so any slot up to capacity can be read, including slots already
	 * cleared or past length.
	 */
	public final V rawget(int index) {
		return array[index];
	}
	public final V opt(int index) {
		return index < length && index > -1 ? array[index] : null;
	}
	/**
	 * Grows the array to hold index+1 slots and raises length to at least index+1, so set(5, x) on
	 * an empty array gives length 6 with slots 0..4 null.
	 */
	public final V set(final int index, final V value) {
		this.checkLength(index + 1);
		this.length = length > (index + 1) ? length : (index + 1);
		final V oldValue = array[index];
		array[index] = value;
		return oldValue;
	}

	/**
	 * Returns the new length, not the slot index; the first add on an empty array returns 1.
	 */
	public final int add(final V value) {
		this.checkLength();
		array[length++] = value;
		return length;
	}

	/**
	 * Trailing null slots are dropped while searching backward, so length shrinks past them; if
	 * every slot below length is null, it returns null and length becomes 0.
	 */
	public final V popLastObj() {
		V value = null;
		int len = this.length;
		while(len > 0) {
			value = array[--len];
			if (value != null) {
				array[len] = null;
				break;
			}
		}
		this.length = len;
		return value;
	}

	/**
	 * Requires length > 0; the slot is cleared so the array no longer holds the removed reference.
	 */
	public final V popLast() {
		V value = array[length - 1];
		array[--length] = null;
		return value;
	}
	
	/**
	 * Exposes the live backing array, which can be longer than length and is replaced whenever
	 * capacity grows.
	 */
	public V[] array() {
		return this.array;
	}
	
	@Override
	public final void clear() {
		for (int index = 0, max = array.length; index < max; ++index) {
			array[index] = null;
		}
		length = 0;
	}
	
	/**
	 * Shrinking leaves old slot values in place; returns the previous length.
	 */
	public final int setLength(final int length) {
		checkLength(length);
		int oldlen = this.length;
		this.length = length;
		return oldlen;
	}

	public final int length() {
		return this.length;
	}

	public final int capacity() {
		return capacity;
	}
    
	/**
	 * Adds to the current capacity the result of NumberHelper.cell applied to the shortfall and
	 * the step length.
	 */
	protected int getNewCapacity(final int needCapacity, final int curCapacity) {
		return NumberHelper.cell(needCapacity - curCapacity, stepLength) + curCapacity;
	}
	
	private final void checkLength(final int needLen) {
		if (needLen > this.capacity) {
			V[] temp = (V[]) new Object[getNewCapacity(needLen, this.capacity)];
			System.arraycopy(this.array, 0, temp, 0, this.capacity); 
			this.array = temp;
			this.capacity = this.array.length;
		}
	}
	
	/**
	 * Used by add, this grows by exactly one step once length reaches capacity.
	 */
	private final void checkLength() {
		if (this.capacity > this.length) return;
		
		V[] temp = (V[]) new Object[this.capacity + stepLength];
		System.arraycopy(this.array, 0, temp, 0, this.capacity); 
		this.array = temp;
		this.capacity = this.array.length;
	}
	
	/**
	 * Moves to the first non-null slot up front because EnumIt reports more elements only while
	 * its preloaded value is non-null.
	 */
	public final Enumeration<V> enumeration() {	
		int index = -1;
		V v = null;
		do {
			++index;
		} while(index < length && (v = array[index]) == null);
		return new AutoArray.EnumIt(index, v);
	}
	
	public final Iterator<V> allIterator() {
		return new AutoArray.It();
	}
	
	@Override
	public final String toString() {
		final V[] array = this.array;
		final int length = this.length;
		final StringBuilder buf = new StringBuilder(length * 8 + 16);
		
		for(int index = 0; index < length; ++index)
			buf.append(',').append(array[index]);
		
		return length > 0 ? ('[' + buf.substring(1) + ']') : "[]";
	}
	
	private class It implements Iterator<V> {
		private int index;
		
		{
			index = -1;
		}
		
		@Override
		public boolean hasNext() {
			return index + 1 < length;
		}

		@Override
		public V next() {
			return array[++index];
		}

		@Override
		public void remove() {
			// Nulls the last returned slot without shifting later elements or changing length.
			array[index] = null;
		}
	}
	
	private class EnumIt implements Enumeration<V> {
		private int index;
		private V value;
		
		public EnumIt(int index, V value) {
			this.index = index;
			this.value = value;
		}

		@Override
		public boolean hasMoreElements() {
			return value != null;
		}

		@Override
		public V nextElement() {
			V value = this.value;
			// Preloads the next non-null element so hasMoreElements can answer without scanning.
			this.value = null;
			while(++index < length && (this.value = array[index]) == null);
			return value;
		}
	}
}
