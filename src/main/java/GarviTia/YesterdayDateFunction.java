package GarviTia;

import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

class YesterdayDateFunction extends DateFunction {
    public YesterdayDateFunction(MetadataProvider m) {
        super(m);
    }

    @Override
    public String getName() {
        return "YESTERDAY";
    }

    @Override
    public SqlValueExpression getYesterdayExpression() {
        RsbDateTime c = new RsbDateTime();
        c.addDays(-1);
        RsbDateTime cc = new RsbDateTime(c.getYear(), c.getMonth(), c.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, DateFormatter.getInstance().format(cc));
    }

    @Override
    public SqlValueExpression getTodayExpression() {
        RsbDateTime cc = new RsbDateTime();
        RsbDateTime ccc = new RsbDateTime(cc.getYear(), cc.getMonth(), cc.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, DateFormatter.getInstance().format(ccc));
    }
}
