package GarviTia;

import cdata.sql.FunctionEvaluationContext;

/**
 * ENDSWITH(<value>, <value>)
 * 
 * Returns 1 when the first string ends with the second string, ignoring case; otherwise 0.
 */
public class EndsWithFunction extends FunctionBase {
    public EndsWithFunction() {
        super("ENDSWITH", 4, 2, 2);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext fec, Object[] parameters) throws Exception {
		// Either argument being null gives 0, not null. An empty second string matches any first
		// string.
		checkArguments(parameters);    	
    	if (isNull(parameters[0]) || isNull(parameters[1])) {
    		return 0;
    	}
    	
    	// Both sides are upper-cased, so the comparison ignores case.
    	String s1 = super.converter.getValueAsString(parameters[0], "").toUpperCase();
    	String s2 = super.converter.getValueAsString(parameters[1], "").toUpperCase();
    	return s1.endsWith(s2) ? 1 : 0;
    }
}
