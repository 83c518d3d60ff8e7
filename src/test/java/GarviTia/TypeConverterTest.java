/*
 * Tests TypeConverter's parse, convert and format for numbers, dates and times, binary data and
 * UUIDs, and JdbcTypeNames' mapping between type codes and names. parse takes the text, a
 * java.sql.Types code and a scale. DEFAULT handles most cases, and NUMERIC the hexadecimal form of
 * binary data.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TypeConverterTest {
    private final TypeConverter tc = TypeConverter.DEFAULT;

    @Test
    void numbersWithScale() throws Exception {
        // Code 4 is INTEGER and surrounding blanks are trimmed; code -5 is BIGINT and gives a Long
        // for a value too large for int.
        assertEquals(42, tc.convert(" 42 ", 4, 0));
        assertEquals(12345678901L, tc.parse("12345678901", -5, 0));
        // With scale 2 a DECIMAL 2.345 rounds half up to 2.35, while scale 0 keeps every digit;
        // DOUBLE, code 8, rounds too, 1.235 to 1.24.
        assertEquals(new BigDecimal("2.35"), tc.parse("2.345", 3, 2));
        assertEquals(new BigDecimal("2.345"), tc.parse("2.345", 3, 0));
        assertEquals(1.24, tc.parse("1.235", 8, 2));
        assertEquals(Boolean.TRUE, tc.parse("1", 16, 0));
        // Empty text is null for INTEGER but stays an empty string for VARCHAR, code 12.
        assertNull(tc.parse("", 4, 0));
        assertEquals("", tc.parse("", 12, 0));
        // A BigDecimal is written in plain notation, without the exponent.
        assertEquals("0.0000001", tc.format(new BigDecimal("1E-7")));
        // A fraction is rejected for INTEGER rather than cut off, and non-numeric text fails for
        // DECIMAL.
        assertThrows(SqlException.class, () -> tc.parse("2.5", 4, 0));
        assertThrows(SqlException.class, () -> tc.parse("abc", 3, 0));
    }

    @Test
    void datesTimesTimestamps() throws Exception {
        // DATE, code 91, drops the time part; TIME, code 92, takes the time out of a full
        // timestamp with a T separator; TIMESTAMP, code 93, reads a date alone as midnight.
        assertEquals(Date.valueOf("2024-02-29"), tc.parse("2024-02-29 10:00:00", 91, 0));
        assertEquals(Time.valueOf("23:59:58"), tc.parse("23:59:58", 92, 0));
        assertEquals(Time.valueOf("10:20:30"), tc.parse("2024-01-02T10:20:30", 92, 0));
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.12");
        // Trailing zeros in the fraction don't matter: .120 and .12 are equal.
        assertEquals(ts, tc.parse("2024-01-02T03:04:05.120", 93, 0));
        assertEquals(Timestamp.valueOf("2024-01-02 00:00:00"), tc.parse("2024-01-02", 93, 0));
        // format uses a space separator, drops trailing zeros and leaves out the fraction when
        // nanos are zero, and parsing its output gives back the same timestamp.
        assertEquals("2024-01-02 03:04:05.12", tc.format(ts));
        assertEquals("2024-01-02 03:04:05", tc.format(ts.toLocalDateTime().withNano(0)));
        assertEquals(ts, tc.parse(tc.format(ts), 93, 0));
        // Month 13 fails instead of rolling into the next year.
        assertThrows(SqlException.class, () -> tc.parse("2024-13-01", 91, 0));
    }

    @Test
    void binaryAndGuid() throws Exception {
        byte[] bytes = {0x01, (byte)0xAB, 0x7F};
        // The default text form of bytes is reversed by parse with code -3, while NUMERIC writes
        // upper-case hex and reads a lower-case form with a 0x prefix.
        assertEquals("Aat/", tc.format(bytes));
        assertArrayEquals(bytes, (byte[])tc.parse("Aat/", -3, 0));
        assertEquals("01AB7F", TypeConverter.NUMERIC.format(bytes));
        assertArrayEquals(bytes, (byte[])TypeConverter.NUMERIC.parse("0x01ab7f", -2, 0));
        assertEquals("01AB7F", TypeConverter.NumericConverter.toHex(bytes));
        UUID id = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        // UUID text is read regardless of case and written back in lower case.
        assertEquals(id, tc.parse(id.toString().toUpperCase(), JdbcTypeNames.UUID, 0));
        assertEquals(id.toString(), tc.format(id));
        assertThrows(SqlException.class, () -> tc.parse("not-a-guid", 66647, 0));
    }

    @Test
    void typeNamesRoundTrip() {
        // Each listed code maps to a name and back to itself.
        for (int code : new int[] {4, 12, 93, -4, 3, 66647}) {
            assertEquals(code, JdbcTypeNames.getTypeCode(JdbcTypeNames.getTypeName(code)));
        }
        assertEquals("VARCHAR", JdbcTypeNames.nameOf(12));
        // getTypeCode trims and ignores case, and an unknown name maps to 1111, OTHER.
        assertEquals(-5, JdbcTypeNames.getTypeCode(" bigint "));
        assertEquals(1111, JdbcTypeNames.getTypeCode("nosuchtype"));
        assertTrue(JdbcTypeNames.isIntegerType(-6) && !JdbcTypeNames.isIntegerType(3));
        assertTrue(JdbcTypeNames.isDecimalType(8) && !JdbcTypeNames.isDecimalType(4));
    }
}
