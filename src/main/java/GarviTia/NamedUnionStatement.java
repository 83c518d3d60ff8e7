/*
 * Copies an existing union statement, starting from its left side and dialect processor and then
 * applying copyFrom, and adds a label and a distinct flag.
 */
package GarviTia;

import cdata.sql.SqlSelectUnionStatement;

class NamedUnionStatement extends SqlSelectUnionStatement {
	private String label;
	private boolean distinct;

	public NamedUnionStatement(SqlSelectUnionStatement stmt, String label, boolean distinct) {
		super(stmt.getLeft(), stmt.getDialectProcessor());
		copyFrom(stmt);

		this.label = label;
		this.distinct = distinct;
	}

	public String getLabel() {
		return label;
	}

	public boolean isDistinct() {
		return distinct;
	}
}
