/*
 * Checks SqlTokenizer by lexing SQL into compact type-letter:value pairs and by calling its
 * NextToken, lookahead, Ensure and EOF methods directly. The expected values pin quoting rules,
 * parameter numbering and the zero-based offsets given for malformed text.
 */
package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlTokenizerTest {

	/**
	 * Reads tokens until an empty one comes back. Each token becomes the first letter of its type
	 * name, a colon and its value, so one list comparison checks both.
	 */
	private static List<String> tokens(String sql) throws Exception {
		SqlTokenizer t = new SqlTokenizer(sql);
		List<String> out = new ArrayList<String>();
		for (SqlToken k = t.NextToken(); !k.IsEmpty(); k = t.NextToken()) {
			out.add(k.Type.name().charAt(0) + ":" + k.Value);
		}
		return out;
	}

	@Test
	void lexicalForms() throws Exception {
		// Doubled closing quotes inside brackets, double quotes and single quotes collapse to one.
		// Both comment styles are dropped, and a leading dot starts a number.
		assertEquals(List.of("I:SELECT", "I:a$b#c", "O:,", "Q:t@INSERT#Temp", "O:.", "Q:x]y", "O:,", "Q:q\"r", "O:,",
				"Q:b t", "O:,", "S:it's", "O:,", "N:1.5e3", "O:,", "N:.5", "O:<>", "O:||", "O:>=", "O:!=", "I:s", "O:.", "I:t"),
				tokens("SELECT a$b#c, [t@INSERT#Temp].[x]]y], \"q\"\"r\", `b t`, 'it''s', 1.5e3, .5<>||>= -- note\n!=/* c */s.t"));
		// Each ? gets a numbered @p marker counted over ? alone, so the named @name between them
		// does not shift the second one to @p3.
		assertEquals(List.of("P:@p1", "P:@name", "P:@p2", "P::x", "O:="), tokens("? @name ? :x ="));
	}

	@Test
	void keywordsMatchCaseInsensitivelyButNotQuotedText() throws Exception {
		SqlTokenizer t = new SqlTokenizer("set [SET] 'SET' (");
		assertTrue(t.NextToken().equals("SET"));
		assertFalse(t.NextToken().equals("SET"));
		assertFalse(t.NextToken().equals("SET"));
		assertTrue(t.LookaheadToken2().equals(SqlToken.Open));
		t.NextToken();
		assertTrue(t.EOF());
		assertTrue(t.NextToken().IsEmpty());
		assertNull(t.NextToken().Value);
	}

	@Test
	void ensureAndLookahead() throws Exception {
		SqlTokenizer t = new SqlTokenizer("USE [db] x");
		t.EnsureNextIdentifier("USE");
		assertEquals("db", t.LookaheadToken2().Value);
		assertEquals("x", t.LookaheadToken(1).Value);
		// Looking ahead leaves the position at 4, the offset of [db], yet the failed
		// EnsureNextIdentifier below still consumes db.
		assertEquals(4, t.currentPosition());
		Exception e = assertThrows(Exception.class, () -> t.EnsureNextIdentifier("db"));
		assertTrue(e.getMessage().contains("position 4"), e.getMessage());
		assertEquals("db", t.LastToken().Value);
	}

	@Test
	void malformedTextReportsItsPosition() {
		assertTrue(assertThrows(Exception.class, () -> tokens("SELECT 'abc")).getMessage().contains("position 7"));
		assertTrue(assertThrows(Exception.class, () -> tokens("a /* b")).getMessage().contains("position 2"));
		assertTrue(assertThrows(Exception.class, () -> tokens("a [b")).getMessage().contains("position 2"));
		assertTrue(assertThrows(Exception.class, () -> tokens("a \u00a7")).getMessage().contains("position 2"));
	}
}
