/*
 * Doubly linked node for one value; linked tells whether it is in a list.
 */
package cn.lanbetec.opengl;

public final class ListNode {

    public ListNode prev = null;

    public ListNode next = null;

    public final Object value;

    public boolean linked = false;

    ListNode( Object v ) {
        value = v;
    }
}
