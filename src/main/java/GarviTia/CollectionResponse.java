package GarviTia;

public class CollectionResponse
  extends ActionResponse
{
  @Override
  public void prepareCollection(ExpressionContext context)
    throws SqlException
  {
    super.prepareCollection(context);
    
    // Marks the result as a collection, e.g. namespace "ns" and operation "Op" give
    // "Collection(ns.OpOutput)".
    singleResult = false;
    returnType = ("Collection(" + namespace + "." + operationName + "Output)");
    if (resultMetadata != null)
    {
      // columnTypes is rebuilt from the metadata, keyed by lowercased column name; an empty
      // fullName falls back to the name.
      columnTypes.clear();
      for (int i = 0; i < resultMetadata.columns.size(); i++)
      {
        ColumnDefinition column = (ColumnDefinition)resultMetadata.columns.get(i);
        String columnOutputName = column.name;
        String fullName = column.fullName;
        if (StringUtils2.isNullOrEmpty(fullName)) {
          fullName = column.name;
        }
        String typeName = column.typeName;
        columnTypes.put(columnOutputName.toLowerCase(), new ResponseBase.PropertyType(fullName, 
          typeName));
      }
    }
  }
  
  @Override
  public void writeResponse(ExpressionContext context)
    throws SqlException
  {
    // With no output, metadata that has no columns and no affected rows, only status 204 is set
    // and no body is written; null metadata always goes to the base writer.
    if ((!hasOutput) && (resultMetadata != null) && ((resultMetadata.columns == null) || (resultMetadata.columns.size() == 0)) && 
      (affectedCount <= 0))
    {
      ContextItem responseSource = (ContextItem)context.getItem("_response");
      if (responseSource != null) {
        responseSource.set("statuscode", "204");
      }
    }
    else
    {
      super.writeResponse(context);
    }
  }
  
  @Override
  protected void setStatusCode(ExpressionContext context, boolean hasErrored)
    throws SqlException
  {
    // Without a "_response" item no status is set; otherwise 400 on error and 200 on success.
    ContextItem responseSource = (ContextItem)context.getItem("_response");
    if (responseSource != null) {
      if (hasErrored) {
        responseSource.set("statuscode", "400");
      } else {
        responseSource.set("statuscode", "200");
      }
    }
  }
}
