/*
 * Prepares statements from SQL text; being AutoCloseable, it fits try-with-resources.
 */
package sqlite;

public interface SqliteConnection extends AutoCloseable {
    SqliteStatement prepare (String sql);
}
