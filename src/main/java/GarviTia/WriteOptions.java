/*
 * Public fields, all zero, false or null except sizeMultiplier, which starts at 1. The int fields
 * flags, options, modes, dropOptions and truncateOptions are bit sets, each read through one test.
 * A test is true when any bit of its argument is set: with flags 6, allowsSchemaChange(4) and
 * allowsSchemaChange(5) are true and allowsSchemaChange(1) is false.
 */
package GarviTia;

import java.lang.reflect.Field;

/**
 * The options of one write into a destination table (a CACHE statement). TransferOptions is
 * another name of this class.
 */
public class WriteOptions implements Cloneable {
  /** Suffix of the temporary table's name; empty: cdata_d_temp. */
  public String tempTableSuffix;
  public boolean useSourceMetadata;
  public boolean includeTableOptions;
  public boolean useUpsert;
  public boolean isReplicating;
  public boolean usePrimaryKey;
  public String primaryKeyName;
  /** Schema changes and the cleanup run in transactions. */
  public boolean useTransaction;
  /** The load phases run in transactions. */
  public boolean transactionMode;
  public boolean keepState;
  public boolean historyMode;
  public boolean historyInsertOnly;
  public boolean keepExisting;
  public boolean forceKeyCheck;
  /** Columns matched as keys where the table has none. */
  public String[] keyColumns;
  public int batchSize;
  public int bulkBatchSize;
  public int transferLevel;
  public int writeAction;
  public int refreshMode;
  /** Factor for the sizes of text columns (a divisor too, so never 0). */
  public int sizeMultiplier = 1;
  /** 1: no primary key in created tables. */
  public int keyMode;
  public int bulkMode;
  /** How column names match: 1 exactly, other ignoring case. */
  public int nameMatchMode;
  /** Schema changes allowed (allowsSchemaChange): 1 drop table, 2 add, 4 drop, 8 rename column, 16 size, 32 type. */
  public int flags;
  /** The bits hasOption, hasMode, hasDropOption and hasTruncateOption test. */
  public int options;
  public int modes;
  public int dropOptions;
  public int truncateOptions;

  public WriteOptions copy() {
    try {
      // Object.clone is shallow: the copy has its own field values but shares the keyColumns array
      // with the original.
      return (WriteOptions) clone();
    } catch (CloneNotSupportedException x) {
      throw new IllegalStateException(x);
    }
  }

  /** A copy of the options as TransferOptions. */
  public TransferOptions getOptions() {
    TransferOptions copy = new TransferOptions();
    try {
      // Only fields declared in WriteOptions are copied, and by reference, so TransferOptions must
      // be a WriteOptions for field.set to accept it. A field that is not public, or is final,
      // would throw IllegalAccessException, which is rethrown as IllegalStateException.
      for (Field field : WriteOptions.class.getDeclaredFields())
        field.set(copy, field.get(this));
    } catch (IllegalAccessException x) {
      throw new IllegalStateException(x);
    }
    return copy;
  }

  public boolean allowsSchemaChange(int flag) {
    return (flags & flag) != 0;
  }

  public boolean hasOption(int option) {
    return (options & option) != 0;
  }

  public boolean hasMode(int mode) {
    return (modes & mode) != 0;
  }

  public boolean hasDropOption(int option) {
    return (dropOptions & option) != 0;
  }

  public boolean hasTruncateOption(int option) {
    return (truncateOptions & option) != 0;
  }
}
