/*
 * Represents a token as an immutable text, kind and offset. Keywords and operators compare
 * case-insensitively, while string literals and quoted names compare exactly. hashCode upper-cases
 * the text, so tokens that are equal ignoring case get the same hash.
 */
package cdata.sql;

/**
 * One lexical unit of SQL text. Value holds the text without quotes (a string literal without its
 * quotes and with '' undone); it is null for the empty token that marks the end of input.
 */
public class SqlToken {

	/** The kind of text a token was read from. */
	public enum Kind {
		IDENTIFIER, QUOTED, STRING, NUMBER, PARAMETER, OPERATOR, END
	}

	public static final SqlToken Open = new SqlToken("(", Kind.OPERATOR, -1);
	public static final SqlToken Close = new SqlToken(")", Kind.OPERATOR, -1);

	public final String Value;
	public final Kind Type;
	/** Offset of the token's first character in the SQL text. */
	public final int Position;

	public SqlToken(String value, Kind type, int position) {
		this.Value = value;
		this.Type = type;
		this.Position = position;
	}

	public boolean IsEmpty() {
		return Type == Kind.END;
	}

	/** A bare word (keyword or unquoted name). */
	public boolean isIdentifier() {
		return Type == Kind.IDENTIFIER;
	}

	/** A name, bare or quoted. */
	public boolean isName() {
		return Type == Kind.IDENTIFIER || Type == Kind.QUOTED;
	}

	/**
	 * Compares the text case-insensitively with a keyword or operator. String literals and quoted
	 * names never match, so [SET] or 'SET' are not the keyword SET.
	 */
	public boolean equals(String s) {
		return s != null && Value != null && Type != Kind.STRING && Type != Kind.QUOTED && Value.equalsIgnoreCase(s);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof String) {
			return equals((String) o);
		}
		if (o instanceof SqlToken) {
			SqlToken t = (SqlToken) o;
			// When the other token is a literal or quoted name, kind and text must match exactly.
			// Otherwise its text goes through equals(String), which again fails if this token is a
			// literal or quoted name.
			return t.Type == Kind.STRING || t.Type == Kind.QUOTED ? t.Type == Type && t.Value.equals(Value) : equals(t.Value);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Upper-casing keeps the hash consistent with the case-insensitive equals; the end token
		// hashes to 0.
		return Value == null ? 0 : Value.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return Value == null ? "" : Value;
	}
}
