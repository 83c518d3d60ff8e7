package cdata.sql;

/** Marker of the nodes of the SQL model. */
public interface ISqlElement {
}
