package cn.lanbetec.opengl;

/**
 * Ring buffer whose capacity is always a power of two, so indexes wrap with a mask instead of a
 * modulo.
 */
public final class ObjectDeque {
    private int head;
    private int tail;
    private Object[] elements;

    public ObjectDeque() {
        head = 0;
        tail = 0;
        // Capacity is kept a power of two, starting with 16 elements.
        elements = new Object[16];
    }

    /**
     * Called only when head has met tail, that is, when the array is full. It doubles the capacity
     * and lays the elements out from index 0, oldest first.
     */
    private void grow() {
        final Object[] a = elements;
        final int start = head;
        final int end = tail;
        final int append = a.length - start;
        final Object[] b = new Object[a.length << 1];
        System.arraycopy(a, start, b, 0, append);
        System.arraycopy(a, 0, b, append, end);
        elements = b;
        head = 0;
        tail = a.length;
    }

    public final void addFirst(final Object object) {
        int mask = (elements.length - 1);
        head = ((head - 1) & mask);
        elements[head] = object;
        // head meeting tail after an insert means the buffer is full, not empty, so it must grow
        // at once.
        if (head == tail) {
            grow();
        }
    }

    public final boolean isEmpty() {
        return head == tail;
    }

    public final int size() {
        // The mask keeps the count right after wrap: with length 16, head 14 and tail 2 give
        // (2-14)&15 = 4.
        return (tail - head) & (elements.length - 1);
    }

	public final void addLast(Object object) {
		elements[tail] = object;
		tail = (tail + 1) & (elements.length - 1);
		if (head == tail) {
			grow();
		}
	}

	/**
	 * @return the first element, or null if the deque is empty
	 */
	public final Object removeFirst() {
		Object x;
		Object a[] = elements;
		int h = head;
		x = a[h];
		// Element is null if deque empty
		if (x == null) {
			return null;
		} else {
			a[h] = null; // Must null out slot
			head = (h + 1) & (a.length - 1);
			return x;
		}
	}
}
