/*
 * Buffers the rows an action writes through writeResource and builds one OData JSON body from them
 * when writeFooter runs. writeFooter first fixes singleResult and the return type. writeResponse
 * then maps every buffered row onto the columnTypes properties, appends the body to the inherited
 * buffer and hands it to writeTo. setOperation has to be called before the footer, because the
 * namespace and the operation name go into the context URL.
 */
package GarviTia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The OData JSON response of an action: the rows the action handed on, written with the
 * properties of columnTypes, as one object or, for a collection, under "value".
 */
public class ActionResponse extends ResponseBase {
  /** The result the action described: its columns (ColumnDefinition). */
  public static class ResultMetadata {
    public Vector columns = new Vector();
  }

  protected boolean singleResult = true;
  protected boolean hasOutput;
  protected String returnType;
  protected String operationName;
  protected ResultMetadata resultMetadata;
  /**
   * The insertion order of this map is the order of the properties in each JSON row.
   */
  protected Map<String, PropertyType> columnTypes = new LinkedHashMap<>();
  protected int affectedCount;
  private final Vector<DataItem> rows = new Vector<>();

  /** Set by the host that writes the response: the service's namespace, the operation's name and its result columns. */
  public void setOperation(String namespace, String operationName, ResultMetadata resultMetadata) {
    this.namespace = namespace;
    this.operationName = operationName;
    this.resultMetadata = resultMetadata;
  }

  /** A single result of the type "namespace.operationNameOutput". */
  public void prepareCollection(ExpressionContext context) throws SqlException {
    singleResult = true;
    returnType = namespace + "." + operationName + "Output";
  }

  @Override
  public void writeResource(ExpressionContext context, DataItem row) throws SqlException {
    hasOutput = true;
    rows.add(row);
  }

  @Override
  public void writeFooter(ExpressionContext context) throws SqlException {
    // The return type must be set before writeResponse runs, or the context URL would read
    // "$metadata#null".
    prepareCollection(context);
    writeResponse(context);
  }

  public void writeResponse(ExpressionContext context) throws SqlException {
    JsonObject body = new JsonObject();
    body.addProperty("@odata.context", "$metadata#" + returnType);
    JsonArray values = new JsonArray();
    for (DataItem row : rows) {
      JsonObject value = new JsonObject();
      for (PropertyType p : columnTypes.values()) value.addProperty(p.fullName, row.getAttribute(p.fullName));
      values.add(value);
    }
    if (!singleResult) {
      body.add("value", values);
    } else if (values.size() > 0) {
      // A single result copies the first row's properties next to @odata.context. Later rows are
      // dropped, and with no rows the body holds only the context.
      values.get(0).getAsJsonObject().entrySet().forEach(e -> body.add(e.getKey(), e.getValue()));
    }
    // The status is set before the body is buffered and written.
    setStatusCode(context, false);
    buffer.append(body);
    writeTo(context);
  }

  /** Sets the response status; here the host's status stands. */
  protected void setStatusCode(ExpressionContext context, boolean hasErrored) throws SqlException {
  }
}
