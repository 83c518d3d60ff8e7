/*
 * Builds an OData EDMX metadata document in the inherited buffer, with markup chosen by the
 * version field. The first writeResource or writeFooter call emits the version-specific header;
 * each writeResource then appends one EntityType, or for action nodes a complex type and action,
 * while entity sets, associations and association sets pile up in string fields. writeFooter emits
 * the associations, the EntityContainer holding the gathered sets, and the closing tags, so it has
 * to be the last call. Below 4.0 navigation goes through named associations; from 4.0 on it is
 * typed directly.
 */
package GarviTia;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes EDMX - EDM metadata.
 */
public class EdmxMetadataWriter
	extends ODataResponseWriter
{
	/**
	 * Set at the start of writeHeader so the header is written at most once, even if that attempt
	 * fails.
	 */
	private boolean	headerWritten = false;
	public OutputStream output = null;
	
	private DataItem requestParams = null;
	/**
	 * Container members gathered across resources and emitted inside EntityContainer by
	 * writeFooter.
	 */
	private String entitySets = "";
	/**
	 * Association elements, built only below version 4.0 and emitted before the container.
	 */
	private String associations = "";
	/**
	 * Filled as a side effect of associationXml and written into the container only below 4.0.
	 */
	private String associationSets = "";
	SqlException error;
	
    @Override
	public void writeFooter(ExpressionContext context)
		throws SqlException
	{
    	// A document with no resources still gets a header, giving an empty schema and container.
    	if (!headerWritten)
    		writeHeader(context);
	    
    	if (!StringUtils2.isEmpty(associations))
    		buffer.append(indent3 + associations);
    	
	    buffer.append(indent3 + "<EntityContainer Name=\"" + namespace + "\"");
	    
	    // Only pre-4.0 documents mark the container as the default one.
	    if (version < 4.0)
	    	buffer.append(" m:IsDefaultEntityContainer=\"true\"");
	    
	    buffer.append(">\r\n");
	    buffer.append(entitySets);
	    
	    // Association sets are written below version 4.0, alongside their associations.
	    if (version < 4.0)
	    	buffer.append(associationSets);
	    
	    buffer.append(indent3 + "</EntityContainer>\r\n");
	    buffer.append(indent2 + "</Schema>\r\n");
	    buffer.append(indent1 + "</edmx:DataServices>\r\n</edmx:Edmx>\r\n");
	    	    
	    writeTo(context);
	}
	
    @Override
	public void writeResource(ExpressionContext context, DataItem node)
		throws SqlException
	{
	    if (!headerWritten)
	        writeHeader(context);
	    
	    String type = node.getAttribute("odata:type");
	    
	    // Nodes typed "action" become actions; "singleton" becomes a Singleton only above 3.0, so
	    // earlier versions write it as an ordinary entity set, as is any other or missing type.
	    if ((type != null) && (type.equals("action")))
	        writeAction(context, node);
	    else if ((type != null) && (type.equals("singleton")) && (version > 3.0))
	    	writeEntityType(context, node, true);
	    else
	    	writeEntityType(context, node, false);
	}
	    
    @Override
    protected void logException(ExpressionContext context, SqlException e)
    {
    	// Errors are not written into the document; only the tracer is flushed.
    	TraceManager.getInstance().getTracer().flush();
    }
	
    private void writeHeader(ExpressionContext context)
		throws SqlException
	{
		headerWritten	= true;
		
		try
		{
		    if (requestParams == null)
		    	requestParams = context.getRequestParams();
		    
		    // The content type is set only when the context carries an _httpheaders item.
		    if (context.getItem("_httpheaders") != null)
		    	context.getItem("_httpheaders").setAttribute("Content-Type", "application/xml;charset=utf-8");
		    
		    // An empty or missing namespace falls back to a fixed default name, which every type
		    // reference then uses.
		    if ((namespace == null) || (namespace.length() <= 0))
				namespace = "ExampleDB";

		    // Three preambles: 4.0 and above, exactly 3.0, and any other version, which gets the
		    // older 2.0-style schema.
		    if (version >= 4.0)
		        buffer.append(
		            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
		            "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\r\n" +
		            "  <edmx:DataServices>\r\n" +
		                "    <Schema Namespace=\"" + namespace + "\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\r\n");
		    else if (version == 3.0)
		        buffer.append(
		            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
		            "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n" +
		            "  <edmx:DataServices m:DataServiceVersion=\"3.0\" m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\r\n" +
		            	"    <Schema Namespace=\"" + namespace + "\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">\r\n");
		    else
		    	buffer.append(
		    		"<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" +
		    		"<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\r\n" +
		    			"    <edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">\r\n" +
		    				"        <Schema Namespace=\"" + namespace + "\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" xmlns=\"http://schemas.microsoft.com/ado/2007/05/edm\">\r\n");
		}
		catch(SqlException e){ handleError(context, e); }
	}
	
	private String propertyXml(String name, String edmType, String size, String isKey, String isNullable)
	{
		// An empty size becomes "Max", used as MaxLength for binary and string types.
		if (TextUtils.isEmpty(size))
			size = "Max";
		
		String	nullable	= isNullable.toLowerCase();
		
		// A key property is always written as non-nullable, whatever its nullable flag says.
		if (isKey.toLowerCase().equals("true"))
			nullable = "false";
		
		String result	= "	<Property Name=\"" + name + "\" Type=\"";
		
		// Matching runs on the lowercased, trimmed type, and branch order matters because several
		// tests are prefix or suffix checks.
		edmType	= edmType.toLowerCase().trim();
			
		if ((version >= 4.0) && edmType.equals("date"))
		{
			// From 4.0 an exact "date" maps to Edm.Date; below 4.0 it falls to the next branch.
			result += "Edm.Date\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("date") || edmType.startsWith("datetime"))
		{
			// Any other type starting with "date" maps to Edm.DateTime, or Edm.DateTimeOffset from
			// 4.0, e.g. "datetime2".
			result += "Edm.DateTime";
			
			if (version >= 4.0)
				result += "Offset";
			
			result += "\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.equals("time"))
		{
			result += "Edm.Time";
			
			if (version >= 4.0)
				result += "OfDay";
			
			result += "\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("int64") || edmType.startsWith("long"))
		{
			// Tested before the int branch, since "int64" also starts with "int" and would
			// otherwise map to Edm.Int32.
			result += "Edm.Int64\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("int") || edmType.startsWith("integer"))
		{
			result += "Edm.Int32\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("double"))
		{
			result += "Edm.Double\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("bool") || edmType.startsWith("boolean"))
		{
			result += "Edm.Boolean\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.startsWith("decimal"))
		{
			result += "Edm.Decimal\" Nullable=\"" + nullable + "\"";
		}
		else if (edmType.endsWith("binary"))
		{
			// Suffix match, so e.g. "varbinary" lands here; only pre-4.0 output adds FixedLength.
			result += "Edm.Binary\" Nullable=\"" + nullable + "\" MaxLength=\"" + size + "\" ";
			if (version < 4.0)
				result += "FixedLength=\"false\" ";
		}
		else if (edmType.endsWith("guid"))
		{
			result += "Edm.Guid\" Nullable=\"" + nullable + "\"";
		}
		else
		{
			// Every unmatched type becomes a string with MaxLength, e.g. "varchar" with an empty
			// size gives MaxLength="Max".
			result += "Edm.String\" Nullable=\"" + nullable + "\" MaxLength=\"" + size + "\" ";
			if (version < 4.0)
				result += "FixedLength=\"false\" ";
		}
		
		return result + "/>\r\n";
	}
	
    private void writeEntityType(ExpressionContext context, DataItem node, boolean singleton)
        throws SqlException
    {
    	// The odata:c* attribute lists are parallel: index i of each describes the same column, so
    	// each must be at least as long as the name list or elementAt throws.
    	Vector	columnNames		= node.getAttributeValues("odata:cname", false);
    	String	table 			= node.getAttribute("odata:table");
    	String	columnName 		= "";
    	String	key 			= "";
    	String	isNullable 		= "";
    	String	edmType 		= "";
    	String	size 			= "";
    	String 	result 			= "";
    	String	isKey			= "";
    	String	entity			= "";
    	String	relationships	= "";
    	Vector	navigations		= null;
    	
    	// A node without column names adds nothing, not even its entity set.
    	if (columnNames == null)
            return;
    	
    	// The container entry is added before the columns are read; singletons use Type, entity
    	// sets EntityType.
    	entitySets += indent4 + "<" + (singleton ? "Singleton" : "EntitySet") + " Name=\"" + table + "\" " + (singleton ? "Type" : "EntityType") + "=\"" + namespace + "." + table + "\" />\r\n";
    	
        for (int i = 0; i < columnNames.size(); i++)
        {
            columnName		= TextUtils.encodeName((String)columnNames.get(i));
            isKey			= (String)node.getAttributeValues("odata:iskey", false).elementAt(i);
            isNullable		= (String)node.getAttributeValues("odata:isnullable", false).elementAt(i);
            edmType			= (String)node.getAttributeValues("odata:cdatatype", false).elementAt(i);
            size			= (String)node.getAttributeValues("odata:csize", false).elementAt(i);
            relationships	= (String)node.getAttributeValues("odata:relationships", false).elementAt(i);

            // Each key column adds a PropertyRef, so composite keys list every key column in
            // column order.
            if (isKey.toLowerCase().equals("true"))
            	key	+= indent5 + "<PropertyRef Name=\"" + columnName + "\" />\r\n";

            entity	+= propertyXml(columnName, edmType, size, isKey, isNullable);
            
            if (!StringUtils2.isEmpty(relationships))
            {
            	// navigations gathers the relationships of every column, so each one keeps its
            	// own ordinal for the association loop below.
            	Vector	parsed	= Relationship.parse(relationships);
            	
            	if (parsed != null)
            	{
            		if (navigations == null)
            			navigations = new Vector();
            		
            		for (int v = 0; v < parsed.size(); v++)
            		{
            			// The ordinal is the count of relationships already seen in this table, so
            			// the first gets 0 and its names end in _1.
            			result += navigationPropertyXml((Relationship)parsed.get(v), table, navigations.size());
            			navigations.add(parsed.get(v));
            		}
            	}
    		}
        }
        
        // From 4.0 no associations are built, as navigation properties carry the target type
        // themselves.
        if ((navigations != null) && (version < 4.0))
        	for (int v = 0; v < navigations.size(); v++)
        		associations	+= associationXml((Relationship)navigations.get(v), table, v);
        
        // Navigation properties collected in result go after all ordinary properties.
        result = indent3 + "<EntityType Name=\"" + table + "\">\r\n" +
        			indent4 + "<Key>\r\n" +
        			key +
        			indent4 + "</Key>\r\n" +
        			entity + result +
        			indent3 + "</EntityType>\r\n";
        
        buffer.append(result);
        writeTo(context);
    }
    
    private String associationXml(Relationship relationship, String entity, int ordinal)
    {
    	// Multiplicity 0 marks the target end as many and this entity's end as 0..1; any other
    	// value reverses them.
    	String	multiplicityA	= "0..1";
    	String	multiplicityB	= "*";
    	
    	if ((relationship != null) && (relationship.multiplicity == 0))
    	{
    		multiplicityA	= "*";
    		multiplicityB	= "0..1";
    	}
    	
    	// E.g. namespace NS, entity Orders, relationship Customer and ordinal 0 give
    	// NS_Orders_Customer_1, the same name navigationPropertyXml builds, so the two stay
    	// linked.
    	StringBuilder	association		= new StringBuilder("<Association Name=\"").append(namespace).append("_").append(entity).append("_").append(relationship.name).append("_").append(ordinal + 1).append("\">");

    	association.append("<End Type=\"").append(namespace + "." + relationship.target).append("\" Role=\"").append(relationship.target + "_" + entity).append("\" Multiplicity=\"").append(multiplicityA).append("\" />");
    	association.append("<End Type=\"").append(namespace + "." + entity).append("\" Role=\"").append(entity + "_" + relationship.target).append("\" Multiplicity=\"").append(multiplicityB).append("\" />");
    	association.append("</Association>");

    	// The set name includes the target, e.g. Orders_Customer_Customers_1 for target Customers,
    	// while its Association attribute uses the namespace-qualified association name.
    	String	setName	= entity + "_" + relationship.name + "_" + relationship.target + "_" + (ordinal + 1);
    	
    	StringBuilder	associationSet	= new StringBuilder(indent4).append("<AssociationSet Name=\"").append(setName).append("\" Association=\"").append(namespace + "." + namespace + "_" + entity + "_" + relationship.name + "_" + (ordinal + 1)).append("\">\r\n");
    	
    	associationSet.append(indent5).append("<End Role=\"").append(relationship.target + "_" + entity).append("\" EntitySet=\"").append(relationship.target).append("\" />\r\n");
    	associationSet.append(indent5).append("<End Role=\"").append(entity + "_" + relationship.target).append("\" EntitySet=\"").append(entity).append("\" />\r\n");
    	associationSet.append(indent4).append("</AssociationSet>\r\n");
    	
    	// Association sets are stored for writeFooter rather than returned; only the association
    	// element goes back to the caller.
    	associationSets	+= associationSet.toString();
    	
    	return association.toString();
    }

    private String navigationPropertyXml(Relationship relationship, String entity, int ordinal)
    {
    	StringBuilder	result	= new StringBuilder("<NavigationProperty Name=\"").append(relationship.name).append("\" ");
    	
    	if (version >= 4.0)
    	{
    		String	onSide	= namespace + "." + relationship.target;
    		
    		// From 4.0 multiplicity 0 gives a collection type such as Collection(NS.Customers);
    		// any other value gives a single entity type.
    		if (relationship.multiplicity == 0)
    			onSide = "Collection(" + onSide + ")";
    		
	    	result.append("Type=\"").append(onSide).append("\"/>");
    	}
    	else
    	{
    		// Below 4.0 the property points at the association by qualified name, with roles named
    		// target_entity and entity_target as in associationXml.
    		String	associationName	= namespace + "_" + entity + "_" + relationship.name + "_" + (ordinal + 1);
    		
	    	result.append("Relationship=\"").append(namespace + "." + associationName).append("\" ");
	    	result.append("ToRole=\"").append(relationship.target + "_" + entity).append("\" ");
	    	result.append("FromRole=\"").append(entity + "_" + relationship.target).append("\"/>");
    	}
    	
    	return result.toString();
    }
    
    private void writeAction(ExpressionContext context, DataItem node)
        throws SqlException
    {
    	Vector			paramNames 		= node.getAttributeValues("odata:pname", false);
    	String			action 			= node.getAttribute("odata:action");
    	String 			paramName 		= "";
    	String 			isMandatory 	= "";
    	String 			inOut 			= "";
    	
    	if (paramNames == null)
    		return;
    	
    	Vector			outputParams	= new Vector();
    	StringBuilder	inputResult		= new StringBuilder();
    	
        for (int i = 0; i < paramNames.size(); i++)
        {
	    	paramName 		= (String)paramNames.get(i);
	    	isMandatory 	= (String)node.getAttributeValues("odata:prequired", false).elementAt(i);
	    	inOut 			= (String)node.getAttributeValues("odata:pmode", false).elementAt(i);
        	
	    	// Input parameters become Edm.String parameters, output ones become properties of the
	    	// result complex type, and any other mode is dropped.
	    	if (inOut.equalsIgnoreCase("input"))
	    	{
	    		inputResult.append(indent5 + "<Parameter Name=\"" + paramName + "\" Type=\"Edm.String\" ");
	    		
			    if (version < 4.0)
			    	inputResult.append("Mode=\"In\" ");
	    		
			    // Only an explicit "true" marks a parameter non-nullable; null or other values
			    // leave it nullable.
			    if ((isMandatory != null) && (isMandatory.equalsIgnoreCase("true")))
	    			inputResult.append("Nullable=\"false\" ");
			    
			    inputResult.append("/>\r\n");
	    	}
        	else if (inOut.equalsIgnoreCase("output"))
        		outputParams.add(paramName);
        }

        // E.g. action Run with outputs A and B yields complex type RunOutput holding two string
        // properties, written to the buffer at once.
        if (outputParams.size() > 0)
        {
        	StringBuilder	complexTypeResult	= new StringBuilder(indent4 + "<ComplexType Name=\"" + action + "Output\">\r\n");
        	
        	for (int f = 0; f < outputParams.size(); f++)
        		complexTypeResult.append(indent5 + "<Property Name=\"" + (String)outputParams.get(f) + "\" Type=\"Edm.String\"/>\r\n");
        	
        	complexTypeResult.append(indent4 + "</ComplexType>\r\n");
        	
        	buffer.append(complexTypeResult.toString());
        }
        
        // Below 4.0 the action is declared inside the container with its parameters; from 4.0 the
        // container only gets an import pointing at a separate unbound Action element.
        if (version < 4.0)
        {
	        entitySets		+= indent4 + "<" + getFunctionElement() + " Name=\"" + action + "\" ";
	        
	        // The return type is declared only when output parameters exist, as a collection of
	        // the generated complex type.
	        if (outputParams.size() > 0)
	        	entitySets += "ReturnType=\"Collection(" + namespace + "." + action + "Output)\"";
	        
            entitySets += ">\r\n";
            entitySets += indent5 + inputResult.toString();
            entitySets += indent4 + "</" + getFunctionElement() + ">\r\n";
        }
        else
        {
        	entitySets		+= indent4 + "<" + getFunctionElement() + " Name=\"" + action + "\" Action=\"" + namespace + "." + action + "\" />\r\n";
        	
    		StringBuilder		actionResult	= new StringBuilder();
    		
            actionResult.append(indent4 + "<Action Name=\"" + action + "\" IsBound=\"false\">\r\n");
        	actionResult.append(inputResult.toString());
        	
        	if (outputParams.size() > 0)
        		actionResult.append(indent5 + "<ReturnType Type=\"Collection(" + namespace + "." + action + "Output)\" />\r\n");
        	
        	actionResult.append(indent4 + "</Action>\r\n");
        	
        	buffer.append(actionResult.toString());
        }
    }
}
