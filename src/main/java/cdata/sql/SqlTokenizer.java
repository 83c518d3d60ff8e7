/*
 * Turns SQL text into tokens lazily. peek scans only as far as a lookahead needs and caches the
 * tokens in order, while index marks the next one to hand out. Because cached tokens are never
 * rescanned, mark and reset rewind cheaply and parameter numbers stay fixed. Once the end token is
 * cached, every later peek returns it. Errors are SQLSyntaxErrorException with state 42000,
 * carrying the offset of the last token read or of the offending character.
 */
package cdata.sql;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits SQL text into tokens on demand and hands them out with lookahead. Comments are skipped,
 * the i-th '?' becomes the parameter @p&lt;i&gt;, and an empty token (Value null) ends the input.
 */
public class SqlTokenizer {

	/**
	 * Two-character operators are tried before single ones, so <= is one token rather than < and
	 * =.
	 */
	private static final List<String> OPERATORS2 = Arrays.asList("<>", "!=", "<=", ">=", "||");
	private static final String OPERATORS1 = "=<>+-*/%&|^(),.;~!{}:";

	private final String sql;
	private final ArrayList<SqlToken> tokens = new ArrayList<SqlToken>();
	private int scan; // next character to read
	private int index; // next token to hand out
	private int parameterCount;
	/**
	 * Used for error positions and LastToken; reset recomputes it from the cache.
	 */
	private SqlToken last;

	public SqlTokenizer(String sql) {
		this.sql = sql == null ? "" : sql;
	}

	/** The whole SQL text. */
	public String getText() {
		return sql;
	}

	/** Consumes and returns the next token; at the end, returns the empty token again. */
	public SqlToken NextToken() throws Exception {
		SqlToken token = peek(0);
		// Staying on the end token lets callers call NextToken past the end without error.
		if (!token.IsEmpty()) {
			index++;
		}
		last = token;
		return token;
	}

	/** The next token, not consumed. */
	public SqlToken LookaheadToken2() throws Exception {
		return peek(0);
	}

	/** The token after the next one, not consumed. */
	public SqlToken LookaheadToken(int n) throws Exception {
		return peek(n);
	}

	/** The token the last NextToken returned (null before the first). */
	public SqlToken LastToken() {
		return last;
	}

	public void EnsureNextToken(String s) throws Exception {
		SqlToken token = NextToken();
		// Uses the case-insensitive keyword match, so a quoted name or string literal never
		// satisfies it.
		if (!token.equals(s)) {
			throw MalformedSql("Expected [" + s + "] but found [" + describe(token) + "].");
		}
	}

	/** Consumes a bare word that must be the given keyword. */
	public void EnsureNextIdentifier(String s) throws Exception {
		SqlToken token = NextToken();
		if (!token.isIdentifier() || !token.equals(s)) {
			throw MalformedSql("Expected [" + s + "] but found [" + describe(token) + "].");
		}
	}

	public boolean EOF() throws Exception {
		return peek(0).IsEmpty();
	}

	/** Offset of the next unread token in the text. */
	public int currentPosition() throws Exception {
		return peek(0).Position;
	}

	/** Remembers the reading position, for {@link #reset(int)}. */
	public int mark() {
		return index;
	}

	public void reset(int mark) {
		index = mark;
		// The token just before the mark becomes the last token read again, so error positions
		// follow the rewind.
		last = mark == 0 ? null : tokens.get(mark - 1);
	}

	/** Builds (does not throw) the error for malformed text at the last token read. */
	public Exception MalformedSql(String message) {
		return malformed(message, last == null ? 0 : last.Position);
	}

	static String describe(SqlToken token) {
		return token.IsEmpty() ? "end of statement" : token.Value;
	}

	private Exception malformed(String message, int position) {
		return new SQLSyntaxErrorException("Malformed SQL statement at position " + position + ": " + message, "42000");
	}

	private SqlToken peek(int n) throws Exception {
		while (tokens.size() <= index + n) {
			// Once the end token is cached nothing more is scanned, so any lookahead past the end
			// returns that token.
			if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).IsEmpty()) {
				return tokens.get(tokens.size() - 1);
			}
			tokens.add(scan());
		}
		return tokens.get(index + n);
	}

	private SqlToken scan() throws Exception {
		skipBlanks();
		int start = scan;
		if (scan >= sql.length()) {
			// The end token's position is the text length, e.g. 10 for a 10-character text.
			return new SqlToken(null, SqlToken.Kind.END, sql.length());
		}
		char c = sql.charAt(scan);
		char next = scan + 1 < sql.length() ? sql.charAt(scan + 1) : '\0';
		// A leading # starts a word, so #tmp is one identifier.
		if (Character.isLetter(c) || c == '_' || c == '#') {
			return new SqlToken(readWord(), SqlToken.Kind.IDENTIFIER, start);
		}
		// A dot followed by a digit starts a number such as .5; any other dot is an operator.
		if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
			return new SqlToken(readNumber(), SqlToken.Kind.NUMBER, start);
		}
		switch (c) {
		case '\'':
			return new SqlToken(readQuoted('\''), SqlToken.Kind.STRING, start);
		case '[':
			return new SqlToken(readQuoted(']'), SqlToken.Kind.QUOTED, start);
		case '"':
		case '`':
			return new SqlToken(readQuoted(c), SqlToken.Kind.QUOTED, start);
		case '?':
			scan++;
			// Numbered from 1 in scan order: a = ? AND b = ? gives @p1 and @p2.
			return new SqlToken("@p" + (++parameterCount), SqlToken.Kind.PARAMETER, start);
		default:
			break;
		}
		// Reads named parameters such as :name, @id or @@x. A lone : falls through to the operator
		// table, and a lone @ then fails as an unexpected character.
		if ((c == '@' || c == ':') && (Character.isLetterOrDigit(next) || next == '_' || next == '@')) {
			scan++;
			return new SqlToken(c + readWord(), SqlToken.Kind.PARAMETER, start);
		}
		if (scan + 1 < sql.length() && OPERATORS2.contains(sql.substring(scan, scan + 2))) {
			scan += 2;
			return new SqlToken(sql.substring(start, scan), SqlToken.Kind.OPERATOR, start);
		}
		if (OPERATORS1.indexOf(c) >= 0) {
			scan++;
			return new SqlToken(String.valueOf(c), SqlToken.Kind.OPERATOR, start);
		}
		throw malformed("Unexpected character [" + c + "].", start);
	}

	private void skipBlanks() throws Exception {
		while (scan < sql.length()) {
			char c = sql.charAt(scan);
			if (Character.isWhitespace(c)) {
				scan++;
			} else if (sql.startsWith("--", scan)) {
				int end = sql.indexOf('\n', scan);
				scan = end < 0 ? sql.length() : end + 1;
			} else if (sql.startsWith("/*", scan)) {
				int end = sql.indexOf("*/", scan + 2);
				if (end < 0) {
					throw malformed("Comment is not closed.", scan);
				}
				scan = end + 2;
			} else {
				return;
			}
		}
	}

	private String readWord() {
		int start = scan;
		while (scan < sql.length()) {
			char c = sql.charAt(scan);
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#' && c != '@') {
				break;
			}
			scan++;
		}
		return sql.substring(start, scan);
	}

	private String readNumber() {
		int start = scan;
		scanDigits();
		if (scan < sql.length() && sql.charAt(scan) == '.') {
			scan++;
			scanDigits();
		}
		if (scan < sql.length() && Character.toUpperCase(sql.charAt(scan)) == 'E') {
			// An exponent needs digits; otherwise scanning backs up to the E, so 1e gives the
			// number 1 followed by the word e.
			int e = scan++;
			if (scan < sql.length() && (sql.charAt(scan) == '+' || sql.charAt(scan) == '-')) {
				scan++;
			}
			if (scan < sql.length() && Character.isDigit(sql.charAt(scan))) {
				scanDigits();
			} else {
				scan = e;
			}
		}
		return sql.substring(start, scan);
	}

	private void scanDigits() {
		while (scan < sql.length() && Character.isDigit(sql.charAt(scan))) {
			scan++;
		}
	}

	/** Reads text up to the closing quote; a doubled closing quote stands for one. */
	private String readQuoted(char close) throws Exception {
		// Skips the opening quote; start keeps its offset for the error.
		int start = scan++;
		StringBuilder text = new StringBuilder();
		while (scan < sql.length()) {
			char c = sql.charAt(scan++);
			if (c != close) {
				text.append(c);
			} else if (scan < sql.length() && sql.charAt(scan) == close) {
				text.append(c);
				scan++;
			} else {
				return text.toString();
			}
		}
		throw malformed("Quoted text is not closed.", start);
	}
}
