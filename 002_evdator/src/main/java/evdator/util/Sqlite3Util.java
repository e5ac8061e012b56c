package evdator.util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.sqlite.SQLiteJDBCLoader;

public class Sqlite3Util {

	public static boolean initWithFallback(File altTmpDir) {
		String orgSqliteTmpdir = "org.sqlite.tmpdir";
		try {
			// A false result is turned into an exception so it takes the same retry path as a load
			// failure.
			if (!SQLiteJDBCLoader.initialize()) {
				throw new IllegalStateException("Unable to initialize JDBC");
			}
			return true;
		} catch (Exception e) {
			// Retry with alternative tmpdir
			e.printStackTrace();
			// Retries only when no tmpdir was set already and an alternative exists. The property
			// stays set for the rest of the JVM's life.
			if (System.getProperty(orgSqliteTmpdir) == null && altTmpDir != null) {
				try {
					// Retry with a new tmpdir set in the org.sqlite.tmpdir property
					System.setProperty(orgSqliteTmpdir, altTmpDir.getPath());
					return SQLiteJDBCLoader.initialize();
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * @param conn      Database connection
	 * @param tableName Table name to look for
	 * @return <code>true</code> if the table exists, <code>false</code> if the
	 *         table was not found
	 * @throws SQLException On database error
	 */
	public static boolean tableExists(Connection conn, String tableName) throws SQLException {
		boolean exists = false;
		// JDBC treats the name as a pattern where "_" and "%" are wildcards. The exact equals
		// check drops tables that only match the pattern.
		try (ResultSet rs = conn.getMetaData().getTables(null, null, tableName, null)) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name != null && name.equals(tableName)) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

}
