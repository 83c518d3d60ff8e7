/*
 * Names the statement kinds a parser can report, with UNKNOWN and UNPARSED for text left unparsed.
 */
package cdata.sql;

/** Kind of statement a SqlParser holds; UNPARSED and UNKNOWN mark text that was not parsed. */
public enum StatementType {
    UNKNOWN, UNPARSED, SELECT, INSERT, UPDATE, DELETE, UPSERT, DROP, CREATE, ALTER, CALL, COMMIT, USE,
    CACHE, CHECKCACHE, GETDELETED
}
