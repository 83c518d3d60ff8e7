/*
 * Cursor over the children of a parse node, used to walk a pattern tree while matching named input
 * items. It tracks the current child index, how many times that child has matched, and a parent
 * cursor; descend creates a cursor one level down and getParent returns upward. Accessors read the
 * current child and return a neutral value (empty string, 0, -1, false or null) when the index is
 * out of range. tryMatch decides whether an item matches here, jumping to an exactly scoring
 * sibling or yielding to a matching ancestor.
 */
package GarviTia;

class NodeCursor extends CursorBase {
   /**
    * Must be non-null before any child access; the no-argument constructor leaves it null.
    */
   private ParseNode nodes;
   private NodeCursor parent;
   private int index;
   /**
    * Number of matches of the current child; it is reset whenever the index moves.
    */
   private int repeatCount;

   public NodeCursor() {
      this.parent = null;
      this.nodes = null;
      this.index = 0;
      this.repeatCount = 0;
   }

   public NodeCursor(NodeCursor parent, ParseNode nodes, int index) {
      this.parent = parent;
      this.nodes = nodes;
      this.index = index;
      this.repeatCount = 0;
   }

   public boolean next() {
      this.index++;
      this.repeatCount = 0;
      // Returns false once the index passes the last child: with 3 children, moving from 2 to 3
      // returns false, and the accessors then give their defaults.
      return this.index < this.nodes.getChildCount();
   }

   /**
    * This test and isCloseTag check the container's type, not the current child's.
    */
   public boolean isOpenTag() {
      return this.nodes.getType() == 2;
   }

   public boolean isCloseTag() {
      return this.nodes.getType() == 3;
   }

   public String getName() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getChild(this.index).getName() : "";
   }

   public int getMaxCount() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getChild(this.index).getMaxCount() : 0;
   }

   public int getPriority() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getChild(this.index).getPriority() : -1;
   }

   public boolean isNamed(String name) {
      return this.getName().equals(name);
   }

   public String getAttribute() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getAttributeNode(this.index).getValue() : "";
   }

   public String getText() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getTextNode(this.index).getValue() : "";
   }

   public boolean isSelfClosing() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.isSelfClosing(this.index) : false;
   }

   public boolean isOptional() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.isOptional(this.index) : false;
   }

   public ValueNode getTarget() {
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? this.nodes.getValueNode(this.index) : null;
   }

   public void increment() {
      this.repeatCount++;
   }

   public int getIteration() {
      return this.repeatCount;
   }

   public void emit(OutputSink sink, int mode, String text, int start, int end) {
      if (this.index >= 0 && this.index < this.nodes.getChildCount()) {
         this.nodes.getChild(this.index).write(sink, this.repeatCount, mode, text, start, end);
      }
   }

   public void emitWith(OutputSink sink, int mode, MatchContext context) {
      if (this.index >= 0 && this.index < this.nodes.getChildCount()) {
         ParseNode node = this.nodes.getChild(this.index);
         // Writes only on the first visit (repeatCount 0) of a child that is not suppressed; a
         // null context passes null arguments and type 0.
         if (!node.isSuppressed() && this.repeatCount <= 0) {
            node.writeMatch(sink, mode, context != null ? context.getArguments() : null, context != null ? context.getArgument(0) : null, context != null ? context.getArgumentType(0) : 0);
         }
      }
   }

   public NodeCursor descend() {
      // The new cursor starts at the current child's first child and links back to this cursor as
      // its parent.
      return this.index >= 0 && this.index < this.nodes.getChildCount() ? new NodeCursor(this, this.nodes.getChild(this.index), 0) : null;
   }

   public NodeCursor getParent() {
      return this.parent;
   }

   public boolean advanceSibling() {
      // After a repeat inside a close-tag container (type 3), the cursor may not move on.
      if (this.repeatCount > 0 && this.nodes.getType() == 3) {
         return false;
      } else {
         this.repeatCount = 0;
         if (this.index >= 0 && this.index < this.nodes.getChildCount()) {
            // A sibling is skipped when it is ignored or when its priority is not strictly higher;
            // from priority 1, siblings of priority 1 and then 2 land on the priority-2 one.
            int priority = this.nodes.getChild(this.index).getPriority();

            // move to the next visible node with a higher priority (or any, when unprioritized)
            for (int i = this.index + 1; i < this.nodes.getChildCount(); i++) {
               ParseNode node = this.nodes.getChild(i);
               if (!node.isIgnored()) {
                  if (priority == -1) {
                     this.index = i;
                     return true;
                  }

                  if (node.getPriority() > priority) {
                     this.index = i;
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }

   public boolean tryMatch(MatchContext context) {
      if (this.index >= 0 && this.index < this.nodes.getChildCount()) {
         // After a repeat in a close-tag container no further match is allowed here, as in
         // advanceSibling.
         if (this.repeatCount > 0 && this.nodes.getType() == 3) {
            return false;
         } else if (!this.isNamed(context.getName())) {
            return false;
         } else if ((this.nodes.getType() != 2 || this.index != 0) && !this.isOptional() || this.getMaxCount() <= 0 || this.getIteration() < this.getMaxCount()) {
            int priority = this.getPriority();
            // A child with priority -1 matches by name alone, without scoring.
            if (priority == -1) {
               return true;
            } else {
               // With a priority set, the item must score exactly 0 on this child or a
               // same-priority sibling to be taken at this level.
               int found = findMatch(this, priority, context);
               if (found >= 0) {
                  // The cursor jumps to the sibling that scored an exact match.
                  this.index = found;
                  return true;
               } else {
                  NodeCursor ancestor = this.parent;

                  // a match further up the tree takes precedence over this cursor
                  while (ancestor != null) {
                     int ancestorMatch = findMatch(ancestor, priority, context);
                     if (ancestorMatch >= 0) {
                        return false;
                     }

                     ancestor = ancestor.parent;
                  }

                  return this.isNamed(context.getName());
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Searches the cursor's current child and its run of same-priority neighbours for a child that
    * has the item's name and scores exactly. It tries the current child first, then scans forward,
    * then backward, and each scan stops at the first non-ignored child with a different priority.
    * With priorities [1,1,2] and index 0 scoring non-zero, index 1 is returned if it scores 0, and
    * index 2 ends the forward scan. Returns the found index or -1.
    */
   private static int findMatch(NodeCursor cursor, int priority, MatchContext context) {
      if (cursor.index >= 0 && cursor.index < cursor.nodes.getChildCount()) {
         if (!cursor.isNamed(context.getName())) {
            return -1;
         } else if (cursor.scoreAt(cursor.index, context) == 0) {
            return cursor.index;
         } else {
            int currentPriority = cursor.getPriority();

            for (int i = cursor.index + 1; i < cursor.nodes.getChildCount(); i++) {
               ParseNode node = cursor.nodes.getChild(i);
               if (!node.isIgnored()) {
                  if (node.getPriority() != currentPriority) {
                     break;
                  }

                  if (node.getName().equals(context.getName()) && cursor.scoreAt(i, context) == 0) {
                     return i;
                  }
               }
            }

            for (int i = cursor.index - 1; i >= 0; i--) {
               ParseNode node = cursor.nodes.getChild(i);
               if (!node.isIgnored()) {
                  if (node.getPriority() != currentPriority) {
                     return -1;
                  }

                  if (node.getName().equals(context.getName()) && cursor.scoreAt(i, context) == 0) {
                     return i;
                  }
               }
            }

            return -1;
         }
      } else {
         return -1;
      }
   }

   // 0 means an exact match; 10000 is returned when the node carries no value to compare
   private int scoreAt(int position, MatchContext context) {
      ParseNode node = this.nodes.getChild(position);
      ScoreHolder score = new ScoreHolder();
      ValueNode valueNode = null;
      // An open-tag node is scored by its first value child and a type-1 node by itself; any other
      // type gets 10000 and so never matches exactly.
      if (node.getType() == 2) {
         valueNode = ((ContainerNode)node).getValueNode(0);
      } else if (node.getType() == 1) {
         valueNode = (ValueNode)node;
      }

      if (valueNode != null) {
         context.compare(valueNode, score);
         return score.getScore();
      } else {
         return 10000;
      }
   }
}
