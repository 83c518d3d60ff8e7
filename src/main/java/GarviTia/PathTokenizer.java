/*
 * Splits a dotted or bracketed path such as a.b['c'][0] into tokens and hands them out one at a
 * time. parse replaces the token list and rewinds the cursor, and next returns null once tokens
 * run out or before any parse. isPath is a separate static check that decides whether a string
 * should be read as such a path.
 */
package GarviTia;

import java.util.Vector;

class PathTokenizer 
{
	private Vector<String> tokens = null;
	private int index = 0;

	public void clear()
	{
		this.tokens.clear();
		this.index = 0;
	}
	
	public void parse(String path)
	{
		this.tokens = tokenize(path);
		this.index = 0;
	}
	
	public String next()
	{
		String ret = null;
		if( this.tokens != null && this.hasNext() )
			ret = this.tokens.get( this.index++ );
		return ret;
	}
	
	public boolean hasNext()
	{
		return (this.tokens != null && this.index < this.tokens.size());
	}
	
	/**
	 * A leading '$' or a quoted bracket means a path, and a leading '/' means not one; otherwise
	 * the first dot must not be at index 0 and must be followed by a character other than '.' or
	 * '/'. So "a.b" is a path, but "a..b" and ".a" are not.
	 */
	public static boolean isPath( String path )
	{
		if( TextUtils.isNullOrEmpty(path) )
			return false;
		
		if( path.charAt(0) == '$' )
			return true;
		
		if( path.charAt(0) == '/' )
			return false;
		
		if( path.indexOf("['") >= 0 && path.indexOf("']") > 0 )
			return true;
		
		int i = path.indexOf( '.' );
		if( i > 0 && path.length() > i + 1 && 
		    path.charAt(i+1) != '.' && path.charAt(i+1) != '/' )
			return true;

		return false;
	}

	/**
	 * Dots end the current token, and "[" starts a bracketed one. For "a.b['c'][0]", the tokens
	 * are "a", "b", "c" (quotes and brackets stripped because ']' follows a quote) and "[0]" (kept
	 * whole). "a..b" yields "a", "..", "b".
	 */
	private static Vector<String> tokenize(String s)
	{
		int length = s.length();
		
		Vector<String> result = new Vector<String>();
		int start = 0;
		char previous = '0';

		if(length <= 0)
			return result;

		int pos;
		for(pos = 0; pos < length; ++pos) 
		{
			char current = s.charAt(pos);
			switch(current) {
			case '.': {
				if(previous == '.') {
					result.add("..");
				}
				else if(pos - start > 0) {
					result.add(TextUtils.substring(s, start, pos));
				}

				start = pos + 1;
				break;
			}
			case '[': {
				if(pos - start > 0) {
					result.add(TextUtils.substring(s, start, pos));
				}

				start = pos;
				break;
			}
			case ']': {
				if(previous == '\'') {
					result.add(TextUtils.substring(s, start + 2, pos - 1));
				}
				else {
					result.add(TextUtils.substring(s, start, pos + 1));
				}

				start = pos + 1;
				break;
			}
			}
			
			previous = current;
		}

		// Appends any text left after the last separator as the final token.
		return (start < length) ? (result.add(TextUtils.substring(s, start)) ? result : result) : result;
	}
}
