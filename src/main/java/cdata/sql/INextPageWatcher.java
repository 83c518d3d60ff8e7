package cdata.sql;

/**
 * Registered on a result set to be told about the pages it fetches.
 */
public interface INextPageWatcher {
}
