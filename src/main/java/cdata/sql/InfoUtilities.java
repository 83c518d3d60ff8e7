/*
 * Static helpers that turn column descriptions into a single form.
 */
package cdata.sql;

/**
 * Helpers over column descriptions.
 */
public class InfoUtilities {

    /**
     * Each column as a MetaInfo: MetaInfos are kept, other columns are copied. Null stays null.
     */
    public static ColumnInfo[] convertToMetaInfos(ColumnInfo[] columns) {
        if (columns == null) {
            return null;
        }
        // The array's runtime type is MetaInfo[], so storing anything other than a MetaInfo would
        // throw ArrayStoreException; both branches below store only MetaInfos.
        ColumnInfo[] result = new MetaInfo[columns.length];
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo c = columns[i];
            // A copy keeps the column's own ordinal, names and aliases, so it differs from the
            // original only in class. A null element throws NullPointerException here.
            result[i] = c instanceof MetaInfo ? c : MetaInfo.createFrom(c.getOrdinal(), c.getTableName(), c.getTableAlias(), c.getColumnName(), c.getColumnAlias(), c);
        }
        return result;
    }
}
