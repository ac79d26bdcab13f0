/*
 * SQL Server version of the procedure operations. Names are resolved with OBJECT_ID limited to
 * procedures, and definitions come from sp_helptext. save drops any existing procedure before
 * running the given create statement.
 */
package ime.core.procedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLServerProcedure extends Procedure {

	public SQLServerProcedure(Connection connection) {
		super(connection);
	}
	
	public static String getName() {
		return "SQLServer";
	}

	@Override
	public void save(String name, String statement) throws SQLException {
		remove(name);
		connection.createStatement().execute(statement);
	}
	
	/**
	 * True only when OBJECT_ID finds a procedure ('P') by that name; a null id or no row gives
	 * false.
	 */
	public boolean isExist(String name) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT OBJECT_ID ( ?, 'P' ) as id");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			if (rs.getObject("id") != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String getDefinition(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		sql.append("EXEC sp_helptext ?");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		sql.setLength(0);
		// sp_helptext returns the definition as several text rows, which are joined in the order
		// received.
		while (rs.next()) {
			sql.append(rs.getString(1));
		}
		return sql.toString();
	}

	@Override
	public void remove(String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		// The batch drops only when the name resolves to a procedure. It rebuilds the DROP text
		// from the schema and name found by id, each wrapped by QUOTENAME, so the bound string
		// itself never becomes part of the statement.
		sql.append("DECLARE @id int; SET @id = OBJECT_ID ( ?, 'P' ); ")
			.append("IF @id IS NOT NULL BEGIN ")
			.append("DECLARE @sql nvarchar(4000); ")
			.append("SET @sql = N'DROP PROCEDURE ' + QUOTENAME(OBJECT_SCHEMA_NAME(@id)) + N'.' + QUOTENAME(OBJECT_NAME(@id)); ")
			.append("EXEC sp_executesql @sql; END");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, name);
		ps.execute();
	}

}
