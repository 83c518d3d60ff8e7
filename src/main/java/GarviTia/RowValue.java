/*
 * A row of values tied to a ConnectionContext row type. Positions are kept on the parent when
 * there is one. equals delegates to compareRows; hashCode uses the values only when the row type
 * supports hashing.
 */
package GarviTia;

/**
 * An expression list whose equality and hash code are based on all of its values.
 */
class RowValue extends ExpressionList {
  static public String ROW_VALUE_TYPE = "ROWVALUE";

  private ConnectionContext rowType;

  public RowValue(String val, QueryNode base, ConnectionContext rowType) {
    super(val, base);
    this.rowType = rowType;
  }

  public RowValue(ConnectionContext rowType) {
    this("", null, rowType);
  }

  @Override
  public void setPosition(int newpos) {
    // Forwarding keeps the position on the parent rather than on this row.
    if (getParent() != null) {
      getParent().setPosition(newpos);
    } else {
      super.setPosition(newpos);
    }
  }

  @Override
  public boolean equals(Object other) {
    // The other object must be a RowValueItem and compareRows under this row type must return 0.
    return other instanceof RowValueItem && compareRows((RowValueItem)other, rowType) == 0;
  }

  @Override
  public int hashCode() {
    if (!rowType.supportsHashing()) {
      return super.hashCode();
    }
    final int prime = 31;
    int result = 1;
    for (RowValueItem rowValueItem : this) {
      if (rowValueItem == null) {
        continue;
      }
      Object value = rowValueItem.getValue();
      if (value instanceof String) {
        // Lowercasing makes values that differ only in case hash alike.
        value = ((String)value).toLowerCase();
      }
      // Example: values "A" and 5 give 31*(31+"a".hashCode())+5; a null item is skipped, a null
      // value adds 0.
      result = prime * result + ((value == null) ? 0 : value.hashCode());
    }
    return result;
  }
}
