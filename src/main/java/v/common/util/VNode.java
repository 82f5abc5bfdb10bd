package v.common.util;

/**
 * node of a linked queue
 */
public abstract class VNode<T> implements Comparable<T> {
	T next;
}
