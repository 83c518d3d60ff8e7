/*
 * Rewrites result column aliases when the schema-transform event fires. When a length limit or
 * uniqueness is requested, each alias, or the column name where there is none, is made unique
 * against the aliases already issued. When a prefix is set, the alias is then mapped through
 * NameMapper. If neither option is set, the input column array is passed through as is. The
 * setters take effect only for events fired after they are called.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ITransformEvents;
import cdata.sql.MetaInfo;
import cdata.sql.SqlTable;
import cdata.sql.TransformEventArgs;

import java.util.Hashtable;

class SchemaTransformer implements ITransformEvents
{
    private int aliasLimit = 0;
    private boolean uniqueAliases = false;
    private String aliasPrefix = null;

    public SchemaTransformer()
    {
    }

    public void setAliasLimit(int aliasLimit)
    {
        this.aliasLimit = aliasLimit;
    }

    public void setUniqueAliases(boolean uniqueAliases)
    {
        this.uniqueAliases = uniqueAliases;
    }

    public void setAliasPrefix(String aliasPrefix)
    {
        this.aliasPrefix = aliasPrefix;
    }

    public void fireTransformSchema(TransformEventArgs evt) throws Exception
    {
        // An aliasLimit of zero or below does not by itself turn on uniqueness handling.
        boolean doUniq = aliasLimit > 0 || uniqueAliases;
        boolean applyPrefix = !StringUtils.isNullOrEmpty(aliasPrefix);
        if (!doUniq && !applyPrefix)
        {
            evt.TransformedColumns = evt.Columns;
            return;
        }

        int columnCount = evt.Columns.length;
        evt.TransformedColumns = new ColumnInfo[columnCount];
        NameMapper mapper = null;
        Hashtable names = null;
        // names and the empty-named table are created once per event. Uniqueness therefore holds
        // within one result set, not across events.
        SqlTable dummy = null;

        for (int o = 0; o < columnCount; o++)
        {
            ColumnInfo meta = evt.Columns[o];
            String alias = meta.getColumnAlias() == null ? meta.getColumnName() : meta.getColumnAlias();

            if (doUniq)
            {
                if (names == null)
                {
                    names = new Hashtable();
                }

                if (dummy == null)
                {
                    dummy = new SqlTable("");
                }

                alias = AliasResolver.makeUnique(names, dummy, alias, aliasLimit, uniqueAliases);
                // Each issued alias is recorded under the table's full name plus the normalized
                // alias in brackets, so later columns are checked against it.
                String key = dummy.getFullName() + "[" + StringUtils.normalize(alias) + "]";
                names.put(key, alias);
            }

            if (applyPrefix)
            {
                if (mapper == null)
                {
                    mapper = new NameMapper(aliasPrefix);
                }
                alias = mapper.map(alias);
            }

            // The new metadata keeps the ordinal, table names and column name, and carries the
            // rewritten alias.
            evt.TransformedColumns[o] = MetaInfo.createFrom(meta.getOrdinal(), meta.getTableName(), meta.getTableAlias(), meta.getColumnName(), alias, meta);
        }
    }
}
