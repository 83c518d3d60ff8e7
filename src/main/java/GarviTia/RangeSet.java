/*
 * Stores a set of long values as a doubly linked list of disjoint inclusive ranges [start, end]
 * sorted ascending, so a run of consecutive values takes a single node. addValue searches backward
 * from the tail and extends, merges or inserts nodes. removeRanges walks forward from the head,
 * cuts the requested intervals out, and reports what was actually removed. head and tail are
 * updated either through unlink and insertBefore or directly in addValue.
 */
package GarviTia;

import java.util.Vector;

class RangeSet
{
    private RangeNode head;
    private RangeNode tail;

    public RangeSet()
    {
        head = null;
        tail = null;
    }

    public boolean isEmpty()
    {
        return head == null;
    }

    public RangeNode getTail()
    {
        if (isEmpty())
        {
            return null;
        }

        return tail;
    }

    public Vector toList()
    {
        // The list holds the live nodes in ascending order, not copies.
        Vector list = new Vector();
        RangeNode cur = head;
        while (cur != null)
        {
            list.add(cur);
            cur = cur.next;
        }

        return list;
    }

    /**
     * Returns true only when the value was not already present. Searching from the tail makes
     * appending ever larger values cheap. For example, with {[1,4],[6,9]}, adding 5 makes [6,9]
     * into [5,9]; because 4 + 1 == 5, that node then merges into the previous one, leaving [1,9].
     */
    public boolean addValue(long value)
    {
        if (tail == null)
        {
            tail = new RangeNode(value);
            head = tail;
            return true;
        }

        String oper = null;
        RangeNode inserted = null;
        RangeNode cur = tail;
        while (cur != null)
        {
            // The value lies below this range with a gap between them, so the search moves toward
            // the head.
            if (value < cur.start - 1L)
            {
                /* goto prev */
                cur = cur.prev;
                continue;
            }
            else if (value == cur.start - 1L)
            {
                // Extending downward may close the gap to the previous range.
                cur.start--;
                mergeWithPrevious(cur);
            }
            else if (value >= cur.start && value <= cur.end)
            {
                /* already in range */
                return false;
            }
            else if (value == cur.end + 1)
            {
                cur.end++;
                mergeWithNext(cur);
            }
            else
            {
                // The value is more than one above cur.end. Because every later node was passed
                // over, it is also below their gaps, so a single-value node goes right after cur
                // and becomes the tail if cur was last.
                RangeNode newNode = new RangeNode(value);
                RangeNode nextNode = cur.next;

                newNode.prev = cur;
                newNode.next = nextNode;
                cur.next = newNode;
                if (nextNode != null)
                {
                    nextNode.prev = newNode;
                }
                else
                {
                    tail = newNode;
                }
            }

            return true;
        }

        // Only reached after walking past the head: the value is more than one below the first
        // range, so the new node becomes the head. head cannot be null here because tail was not.
        RangeNode newNode = new RangeNode(value);
        RangeNode nextNode = head;

        newNode.next = nextNode;
        nextNode.prev = newNode;
        head = newNode;
        return true;
    }

    /**
     * ranges is a flat array of inclusive start/end pairs in ascending order, so it must hold an
     * even number of values. The result lists the removed start/end pairs as Longs. Each step
     * advances either the pair index or the node, so the loop ends when either runs out.
     */
    public Vector removeRanges(long[] ranges)
    {
        Vector removedList = new Vector();
        int idx = 0;

        RangeNode cur = head;
        while (cur != null && idx < ranges.length)
        {
            long startValue = ranges[idx];
            long endValue = ranges[idx + 1];
            // The pair starts below this node. Values below cur.start were never in the set, so
            // removal is reported from cur.start.
            if (startValue < cur.start)
            {
                if (endValue < cur.start)
                {
                    idx += 2;
                    /* continue */
                }
                else if (endValue < cur.end)
                {
                    removedList.add(Long.valueOf(cur.start));
                    removedList.add(Long.valueOf(endValue));

                    cur.start = endValue + 1;
                    idx += 2;
                    /* continue */
                }
                else
                {
                    // The pair covers this whole node. idx stays put because the same pair may
                    // also cover following nodes.
                    removedList.add(Long.valueOf(cur.start));
                    removedList.add(Long.valueOf(cur.end));

                    RangeNode rem = cur;
                    cur = cur.next;
                    unlink(rem);
                    /* continue */
                }
            }
            else if (startValue <= cur.end)
            {
                if (endValue < cur.end)
                {
                    if (startValue == cur.start)
                    {
                        RangeNode rem = cur;
                        removedList.add(Long.valueOf(rem.start));
                        removedList.add(Long.valueOf(endValue));

                        rem.start = endValue + 1;
                        idx += 2;
                        /* continue */
                    }
                    else
                    {
                        // Cutting out the middle splits the node. For example, removing [4,6] from
                        // [1,10] reports (4,6), leaves [7,10], and inserts [1,3] before it.
                        removedList.add(Long.valueOf(startValue));
                        removedList.add(Long.valueOf(endValue));

                        RangeNode rem = cur;
                        RangeNode newNode = new RangeNode(rem.start, startValue - 1);
                        rem.start = endValue + 1;
                        insertBefore(rem, newNode);

                        idx += 2;
                        /* continue */
                    }
                }
                else if (startValue == cur.start)
                {
                    RangeNode rem = cur;
                    removedList.add(Long.valueOf(rem.start));
                    removedList.add(Long.valueOf(rem.end));

                    cur = rem.next;
                    unlink(rem);
                    /* continue */
                }
                else
                {
                    // The pair trims the end of the node. idx stays put so the rest of the pair
                    // can reach later nodes.
                    RangeNode rem = cur;
                    removedList.add(Long.valueOf(startValue));
                    removedList.add(Long.valueOf(rem.end));

                    rem.end = startValue - 1;
                    cur = rem.next;
                    /* continue */
                }
            }
            else
            {
                /* goto next */
                cur = cur.next;
                /* continue */
            }
        }

        return removedList;
    }

    /**
     * The links of the removed node are cleared so that it no longer points into the list.
     */
    private void unlink(RangeNode node)
    {
        if (head == node)
        {
            head = node.next;
        }

        if (tail == node)
        {
            tail = node.prev;
        }

        if (node.prev != null)
        {
            node.prev.next = node.next;
        }

        if (node.next != null)
        {
            node.next.prev = node.prev;
        }

        node.prev = null;
        node.next = null;
    }

    /**
     * Never changes tail, because the new node always goes before an existing node.
     */
    private void insertBefore(RangeNode node, RangeNode newNode)
    {
        if (head == node)
        {
            head = newNode;
        }

        newNode.prev = node.prev;
        newNode.next = node;
        if (node.prev != null)
        {
            node.prev.next = newNode;
        }

        node.prev = newNode;
    }

    private void mergeWithPrevious(RangeNode node)
    {
        // Called after node.start was lowered. When the node now touches the previous range, the
        // previous range absorbs it.
        if (node.prev != null && node.prev.end + 1 == node.start)
        {
            node.prev.end = node.end;

            unlink(node);
        }
    }

    private void mergeWithNext(RangeNode node)
    {
        // Called after node.end was raised. The next node keeps its identity and takes over the
        // start value, and the current node is removed.
        if (node.next != null && node.end + 1 == node.next.start)
        {
            node.next.start = node.start;

            unlink(node);
        }
    }
}
