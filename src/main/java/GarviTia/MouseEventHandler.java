/*
 * Passes mouse events from a MouseCellEditor to their handler.
 */
package GarviTia;

import java.awt.event.MouseEvent;

/**
 * Receives the mouse events a MouseCellEditor intercepts.
 */
interface MouseEventHandler {
  void handleMouseEvent(MouseEvent event);
}
