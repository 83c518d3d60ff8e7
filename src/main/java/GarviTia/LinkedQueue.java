/*
 * add appends at the tail in constant time. remove searches from the head for the node by identity
 * and relinks around it. Callers walk the list from first() along Node.next.
 */
package GarviTia;

/**
 * A singly linked first-in first-out list whose nodes the caller walks and removes.
 */
class LinkedQueue {
  private Node head;
  private Node tail;

  public Node first() {
    return head;
  }

  public void add(Object value) {
    Node node = new Node();
    node.value = value;
    if (tail == null) {
      head = node;
    } else {
      tail.next = node;
    }
    tail = node;
  }

  public void remove(Node node) {
    Node prev = null;
    Node cur = head;
    while (cur != null && cur != node) {
      prev = cur;
      cur = cur.next;
    }
    if (cur == null) {
      // A node that is not in the list is ignored.
      return;
    }
    if (prev == null) {
      head = cur.next;
    } else {
      prev.next = cur.next;
    }
    // Removing the last node moves tail back to its predecessor, or to null when the list empties,
    // so the next add sets head again.
    if (tail == cur) {
      tail = prev;
    }
  }

  static class Node {
    Object value;
    Node next;
  }
}
