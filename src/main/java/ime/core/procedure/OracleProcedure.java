/*
 * Oracle version of the procedure operations: definitions are read from user_source, drops run
 * through a PL/SQL block, and save runs the given statement without dropping first.
 */
package ime.core.procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OracleProcedure extends Procedure {

	public OracleProcedure(Connection connection) {
		super(connection);
	}

	public static String getName() {
		return "Oracle";
	}
	
	@Override
	public void save(String name, String statement) throws SQLException {
		connection.createStatement().execute(statement);
	}

	@Override
	public String getDefinition(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// The name is upper-cased in the query, and the text of every matching row is joined into
		// one string; no rows gives "".
		sql.append("select text from user_source where name=upper(?)");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		sql.setLength(0);
		while (rs.next()) {
			sql.append(rs.getString(1));
		}
		return sql.toString();
	}

	@Override
	public void remove(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// DBMS_ASSERT.QUALIFIED_SQL_NAME raises an error for input that is not a valid qualified
		// SQL name before the bound name is joined to the DROP text.
		sql.append("BEGIN EXECUTE IMMEDIATE 'DROP PROCEDURE ' || DBMS_ASSERT.QUALIFIED_SQL_NAME(?); END;");
		PreparedStatement ps = connection.prepareCall(sql.toString());
		ps.setString(1, name);
		ps.execute();
	}
}
