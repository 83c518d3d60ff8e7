package GarviTia;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Provides an implementation of the CellEditor interface that simplifies adding mouse support
 * to a JTable.
 */
class MouseCellEditor implements TableCellEditor {
  /**
   * The handler that receives mouse events.
   */
  private MouseEventHandler editorHandler;

  /**
   * The list of cell listeners that are attached to this cell editor.
   */
  private EventListenerList listeners;

  /**
   * Allows a mouse event handler to be attached to this component.
   * @param editorHandler the handler that should receive notifications of when the mouse event occurs.
   */
  public MouseCellEditor(MouseEventHandler editorHandler) {
    // The handler is stored as given and is called for every mouse event passed to isCellEditable.
    this.editorHandler = editorHandler;
    this.listeners = new EventListenerList();
  }

  /**
   * {@inheritDoc}
   */
  public Object getCellEditorValue() {
    // This editor holds no value, so null is returned.
    return null;
  }

  /**
   * Intercepts cell editing to raise the desired event to the handler.
   * @param editorEvent the event that is being handled.
   * @return true if the cell is editable.
   */
  public boolean isCellEditable(EventObject editorEvent) {
    // intercept the mouse event, and notify handler
    if (editorEvent instanceof MouseEvent){
       // Every mouse event is forwarded, including ones on cells that are never edited.
       editorHandler.handleMouseEvent((MouseEvent)editorEvent);
      }

    // allow a dummy cell editor
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean shouldSelectCell(EventObject editorEvent) {
    // Always true, so the clicked cell is also selected.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public boolean stopCellEditing() {
    Object[] listenerArr = this.listeners.getListenerList();
    // EventListenerList stores (class, listener) pairs in one flat array, so the loop steps by two
    // and reads the listener at i + 1.
    for (int i = 0; i < listenerArr.length; i += 2) {
       if (listenerArr[i] == CellEditorListener.class)
         ((CellEditorListener) listenerArr[i + 1]).editingStopped(new ChangeEvent(this));
      }
    // Always reports that editing stopped.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public void cancelCellEditing() {
  }

  /**
   * {@inheritDoc}
   */
  public void addCellEditorListener(CellEditorListener editorListener) {
    this.listeners.add(CellEditorListener.class, editorListener);
  }

  /**
   * {@inheritDoc}
   */
  public void removeCellEditorListener(CellEditorListener editorListener) {
    this.listeners.remove(CellEditorListener.class, editorListener);
  }

  /**
   * {@inheritDoc}
   */
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // No editor component is supplied, so nothing is drawn for the cell.
    return null;
  }
}
