package GarviTia;

import cdata.sql.IFunction;

/** A function that gives the column names of a PIVOT: the engine runs it, never the source. */
public interface PivotNames extends IFunction {
}
