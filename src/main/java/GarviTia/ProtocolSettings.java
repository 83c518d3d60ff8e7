/*
 * Interface of settings accessors, state flags and reads; readRecord, readFlags and readFlagsAt
 * return their results through a caller-supplied boolean array instead of a return value.
 */
package GarviTia;

interface ProtocolSettings
{
    int getCount();

    void setOption(String option, int value);

    long getLongValue();

    void setLongValue(long value);

    int getMode();

    void setMode(int mode);

    int getLimit();

    void setLimit(int limit);

	public void readRecord(long pos, int len, int elementbyte, int flag,
			int mode, boolean[] ret);

	public void readFlags(int num, int len, boolean[] ret);

	public void readFlagsAt(long pos, int len, boolean[] ret);

    boolean isEnabled();

    boolean isReady();

    void setFlag(boolean flag);

    boolean isActive();

    boolean isClosed();

    public void setEnabled(boolean flag);

    void setName(String name);

    String getText();

    void setText(String text);
}
