package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import org.junit.jupiter.api.Test;

class SmallClassesTest {
  static {
    System.setProperty("java.awt.headless", "true");
  }

  @Test
  void tableCellPressReachesHandler() {
    JTable table = new JTable(new Object[][] {{"DSN", "src", "..."}, {"User", "scott", "..."}}, new Object[] {"Name", "Value", "Browse"});
    List<MouseEvent> got = new ArrayList<>();
    table.getColumnModel().getColumn(2).setCellEditor(new MouseCellEditor(got::add));
    Rectangle cell = table.getCellRect(1, 2, true);
    MouseEvent press = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1,
        false, MouseEvent.BUTTON1);
    // What the table's UI does on a press; the editor has no component, so no editing starts.
    assertFalse(table.editCellAt(1, 2, press));
    assertFalse(table.editCellAt(0, 2)); // not a mouse event: not forwarded
    assertEquals(List.of(press), got);
    assertFalse(table.isEditing());
  }

  @Test
  void cacheControlCloneKeepsItsOwnDirectives() throws Exception {
    CacheControl original = new CacheControl();
    original.setPublicDirectives("max-age=60");
    CacheControl copy = (CacheControl) original.clone();
    copy.setPrivateDirectives("no-store");
    copy.reset();
    assertEquals("max-age=60", original.getPublicDirectives());
    assertEquals("", original.getPrivateDirectives());
  }

  private static NamedItem item(String name) {
    return () -> name;
  }

  @Test
  void scopeStackLooksUpInnermostFirst() {
    ScopeStack s = new ScopeStack();
    NamedItem outer = item("a");
    NamedItem inner = item("a");
    s.addEntry(outer);
    s.pushScope();
    s.pushScope();
    s.addEntry(inner);
    s.addEntry(item("b"));
    assertSame(inner, s.findByName("a"));
    s.popScope();
    assertSame(outer, s.findByName("a"));
    assertNull(s.findByName("b"));
    s.pushScope();
    s.popScope(); // cancels the pending push only
    s.popScope();
    assertSame(outer, s.findByName("a"));
    s.popScope();
    assertNull(s.findByName("a"));
  }
}
