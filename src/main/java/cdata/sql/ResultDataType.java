/*
 * Holds a formula's result type in public fields that callers set directly; DataType starts at -99
 * until assigned.
 */
package cdata.sql;

/**
 * The result type of a formula: a java.sql.Types code with its size, precision and scale.
 */
public class ResultDataType {
    public int DataType = -99;
    public int ColumnSize;
    public int Precision;
    public int Scale;
}
