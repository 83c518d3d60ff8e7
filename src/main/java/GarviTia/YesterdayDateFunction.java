/*
 * Supplies the YESTERDAY date function. Both expressions are DATETIME literals at midnight, one
 * for the day before the current date and one for the current date, formatted by the shared
 * DateFormatter.
 */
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
        // The day is moved back before the time is set to 00:00:00, so the year, month and day
        // come from the previous day.
        RsbDateTime yesterday = new RsbDateTime();
        yesterday.addDays(-1);
        RsbDateTime midnight = new RsbDateTime(yesterday.getYear(), yesterday.getMonth(), yesterday.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, DateFormatter.getInstance().format(midnight));
    }

    @Override
    public SqlValueExpression getTodayExpression() {
        RsbDateTime now = new RsbDateTime();
        RsbDateTime today = new RsbDateTime(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0);
        return new SqlValueExpression(SqlValueType.DATETIME, DateFormatter.getInstance().format(today));
    }
}
