/*
 * Adapts an Iterator to the Enumeration interface; each call passes straight through, so it shares
 * the wrapped iterator's position.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration over an Iterator
 */
public class DefEnumeration<T> implements Enumeration<T> {
	private final Iterator<? extends T> it;
	
	public DefEnumeration(Iterator<? extends T> it) {
		this.it = it;
	}
	
	@Override
	public boolean hasMoreElements() {
		return it.hasNext();
	}
	
	@Override
	public T nextElement() {
		return it.next();
	}
}
