/*
 * Single-method interface: open turns a path string into a SqliteConnection.
 */
package sqlite;

public interface ConnectionFactory {
    SqliteConnection open (String path);
}
