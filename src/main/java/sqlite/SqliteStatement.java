/*
 * Declares the statement operations: index-based binding, step to advance, column getters and
 * metadata, reset, and AutoCloseable close for try-with-resources.
 */
package sqlite;

public interface SqliteStatement extends AutoCloseable {

    boolean step ();

    void reset ();

    String getString (int col);

    long getLong (int col);

    byte[] getBlob (int col);

    boolean isNull (int col);

    int getColumnCount ();

    String getColumnName (int col);

    void bindText (int index, String value);

    void bindBlob (int index, byte[] value);

    void bindLong (int index, long value);

    void bindNull (int index);
}
