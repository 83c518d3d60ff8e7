/*
 * Reads an optional object-kind keyword from the tokenizer: it peeks at the upcoming token and,
 * only for TABLE, FUNCTION or PROCEDURE, records the kind and consumes the token. Any other token
 * is left in place, and getObjectType keeps returning TABLE or the kind set by an earlier call.
 */
package GarviTia;

import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;

final class ObjectTypeParser
{
    private final SqlTokenizer  tokenizer;
    private ObjectType 	    	objectType 		= ObjectType.TABLE;

    public ObjectTypeParser(SqlTokenizer tokenizer)
    {
        this.tokenizer = tokenizer; 
    }

    public void parseObjectType()
            throws Exception
    {
        SqlToken	token	= tokenizer.LookaheadToken2();
        
        if (token.equals("TABLE"))
        {
			objectType	= ObjectType.TABLE;
            tokenizer.NextToken();
        }
        else if (token.equals("FUNCTION"))
        {
			objectType	= ObjectType.FUNCTION;
            tokenizer.NextToken();
        }
        else if (token.equals("PROCEDURE"))
        {
			objectType	= ObjectType.PROCEDURE;
            tokenizer.NextToken();
        }
    }
    
    public ObjectType getObjectType()
    {
        return objectType;
    }
}
