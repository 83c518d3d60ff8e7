/*
 * A node of a doubly linked list of inclusive ranges; the one-argument constructor makes the
 * single-value range [value, value].
 */
package GarviTia;

/**
 * One inclusive range [start, end] of a RangeSet, linked to its neighbours.
 */
class RangeNode {
  long start;
  long end;
  RangeNode prev;
  RangeNode next;

  RangeNode(long value) {
    this(value, value);
  }

  RangeNode(long start, long end) {
    this.start = start;
    this.end = end;
  }
}
