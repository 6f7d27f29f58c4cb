package cn.lanbetec.opengl;

/**
 * Doubly linked list of ListNode. Each node may be in one list at a time, which the linked flag
 * records.
 */
public final class NodeList {
	private ListNode first;
	private ListNode last;
	private int size = 0;

	/**
	 * 
	 * @param node
	 *            要追加到末尾的节点
	 */
	public final void addLast(ListNode node) {
		ListNode l = last;
		if (last != null) {
			node.prev = l;
			l.next = node;
		} else {
			first = node;
		}
		last = node;
		node.linked = true;
		size++;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	public final ListNode getFirst() {
		return first;
	}

	/**
	 * Returns the node that followed the removed one, so a caller can remove while walking
	 * forward. A node that is in no list, for example one dropped by clear, is left alone.
	 */
	public final ListNode removeNode(ListNode node) {
		if (!node.linked)
			return null;
		ListNode next = node.next;
		ListNode prev = node.prev;

		if (next != null) {
			next.prev = prev;
			node.next = null;
		} else {
			last = prev;
		}
		if (prev != null) {
			prev.next = next;
			node.prev = null;
		} else {
			first = next;
		}
		node.linked = false;
		// Clamps size at zero so that a repeated removal cannot drive it negative.
		if (--size < 0)
			size = 0;
		return next;
	}

	public final void clear() {
		// The nodes lose their links, so that a later addLast or removeNode starts from none.
		for (ListNode node = first; node != null;) {
			ListNode next = node.next;
			node.prev = null;
			node.next = null;
			node.linked = false;
			node = next;
		}
		first = null;
		last = null;
		size = 0;
	}
}
