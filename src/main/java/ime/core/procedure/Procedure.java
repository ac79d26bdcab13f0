/*
 * Base for per-database procedure handling. getProcedure picks a subclass by database name, and
 * each subclass supplies save, read and drop. call runs any call statement through JDBC and
 * returns the OUT values keyed by parameter name.
 */
package ime.core.procedure;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class Procedure {

	protected Connection connection;
	
	public Procedure(Connection connection) {
		this.connection = connection;
	}
	
	/**
	 * dbName must match "MySQL", "SQLServer" or "Oracle" exactly; any other name gives null, and a
	 * null dbName throws NullPointerException.
	 */
	public static Procedure getProcedure(String dbName, Connection connection) {
		if (dbName.equals(MySQLProcedure.getName())) {
			return new MySQLProcedure(connection);
		} else {
			if (dbName.equals(SQLServerProcedure.getName())) {
				return new SQLServerProcedure(connection);
			} else {
				if (dbName.equals(OracleProcedure.getName())) {
					return new OracleProcedure(connection);
				}
			}
		}
		return null;
	}
	
	public abstract void save(String name, String statement) throws SQLException;
	
	public abstract String getDefinition(String name) throws SQLException;
	
	public abstract void remove(String name) throws SQLException;
	
	public Map<String, Object> call(String callStatement, List<Parameter> params)
			throws SQLException {
		Map<String, Object> ret = null;
		CallableStatement callableStatement = connection.prepareCall(callStatement);
		Map<String, Integer> outTypeMap = new HashMap<String, Integer>();
		if (params != null) {
			// JDBC indexes start at 1 and follow list order, so the list must line up with the
			// placeholders in callStatement.
			int index = 1;
			for (Parameter param : params) {
				String key = param.getName();
				Object value = param.getValue();
				int type = param.getType();
				if (param.isOut()) {
					callableStatement.registerOutParameter(index, type);
					// Only OUT parameters are remembered, by name; a repeated name keeps the last
					// index.
					outTypeMap.put(key, index);
				} else {
					// A java.util.Date bound as TIMESTAMP becomes a java.sql.Timestamp with the
					// same millisecond value.
					if (type==Types.TIMESTAMP && value instanceof Date) {
						value = new Timestamp(((Date) value).getTime());
					}
					callableStatement.setObject(index, value, type);
				}
				index++;
			}
		}
		callableStatement.execute();
		// With null params or no OUT parameters the returned map is empty, not null.
		ret = new HashMap<String, Object>();
		for (Entry<String, Integer> item : outTypeMap.entrySet()) {
			ret.put(item.getKey(), callableStatement.getObject(item.getValue()));
		}
		return ret;
	}

}
