/*
 * Tag passed to ILogger calls, used both to filter lines and to prefix them.
 */
package cdata.sql;

/**
 * A log module: its name is what a module filter matches, and build writes the prefix of every
 * line logged under it.
 */
public interface ILogModule {
    String name();

    void build(StringBuilder sb);
}
