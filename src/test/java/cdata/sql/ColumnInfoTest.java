package cdata.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ColumnInfoTest {

    @Test
    void extraInfoListLookup() {
        List<String> extra = List.of("InternalTableName", "T1", "IsPseudoColumn", "true", "InternalTableName", "");
        MetaInfo m = new MetaInfo(2, "c", "s", "t", "a", "col", "alias", 12, 0, 10, 10, 0,
            false, false, false, true, false, false, false, null, null, extra);
        assertEquals("", m.getExtraInfo("InternalTableName"));
        assertEquals("true", m.getExtraInfo("IsPseudoColumn"));
        assertNull(m.getExtraInfo("SystemDataType"));
        List<String> names = new ArrayList<>();
        m.listExtraInfoNames().forEach(names::add);
        assertEquals(List.of("InternalTableName", "IsPseudoColumn"), names);

        MetaInfo copy = MetaInfo.createFrom(0, "t2", "x", "c2", "a2", m);
        assertEquals("true", copy.getExtraInfo("IsPseudoColumn"));
        assertEquals("x", copy.getTableAlias());
        assertEquals(12, copy.getDataType());
        assertNull(new ColumnInfo("n", 4, 10).getExtraInfo("IsPseudoColumn"));
        assertEquals("INT", new ColumnInfo("t", "t", "c", "c", 4, "INT").getExtraInfo("SystemDataType"));
    }
}
