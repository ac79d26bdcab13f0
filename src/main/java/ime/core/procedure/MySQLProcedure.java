/*
 * MySQL version of the procedure operations. Each name is turned into backtick-quoted identifier
 * parts before it goes into the SHOW CREATE or DROP text. save drops any existing procedure first,
 * then runs the given create statement.
 */
package ime.core.procedure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLProcedure extends Procedure {

	public MySQLProcedure(Connection connection) {
		super(connection);
	}

	public static String getName() {
		return "MySQL";
	}
	
	@Override
	public void save(String name, String statement) throws SQLException {
		remove(name);
		connection.createStatement().execute(statement);
	}

	@Override
	public String getDefinition(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("SHOW CREATE PROCEDURE ").append(quoteName(name));
		ResultSet rs = connection.createStatement().executeQuery(sql.toString());
		if (rs.next()) {
			// The "Create Procedure" column holds the full definition text; when no row comes
			// back, an empty string is returned.
			return rs.getString("Create Procedure");
		}
		return "";
	}

	@Override
	public void remove(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("DROP PROCEDURE IF EXISTS ").append(quoteName(name));
		connection.createStatement().execute(sql.toString());
	}

	private static String quoteName(String name) {
		// The -1 limit keeps empty parts. Example: "db.p`x" becomes `db`.`p``x`, with each part
		// wrapped and its inner backticks doubled.
		String[] parts = name.split("\\.", -1);
		StringBuilder quoted = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) quoted.append('.');
			quoted.append('`').append(parts[i].replace("`", "``")).append('`');
		}
		return quoted.toString();
	}


}
