/*
 * Callback interface through which components report messages, warnings, errors, events and
 * status, and pass settings, parameters, records and raw data blocks to a receiver. The meaning of
 * the numeric kind, flags, level and mode codes is not fixed here.
 */
package GarviTia;

public interface DiagnosticSink {
    void reportMessage(int kind, String message);

    void reportEvent(String operation, int flags, String detail);

    void reportWarning(int kind, String message);

    void setLevel(int level);

    void reportError(int kind, String message);

    void setOption(String optionName, String optionValue);

    void reportDetail(int kind, String message, String detail);

    void setFlags(String category, boolean[] flags);

    void addParameter(String name, String value, String dataType, String direction, String nullValue, boolean isEnum);

    void writeRecord(byte[] proc, String catalog, String schema, String userName, boolean[] privileges);

    void setName(String name);

    void setMode(int mode);

    void reportStatus(String operation, int flags, String detail);

    void writeBlock(int flags, long size, int unitSize, byte[] buffer);
}
