package v.common.util;

/**
 * linked queue of nodes, not thread safe
 */
public class SimpleNodeQueue<T extends VNode<T>> {
	protected T first;
	
	public final T firstNode() {
		return first;
	}
	
	public final T popFirstNode() {
		T node = first;
		if (node != null) {
			first = node.next;
			node.next = null;
		}
		return node;
	}
	
	/**
	 * add node in ascending order, after the nodes equal to it
	 */
	public final void addNodeSort(T node) {
		if (first == null || node.compareTo(first) < 0) {
			node.next = first;
			first = node;
			return;
		}
		T prev = first;
		while (prev.next != null && node.compareTo(prev.next) >= 0) {
			prev = prev.next;
		}
		node.next = prev.next;
		prev.next = node;
	}
}
