/*
 * Hibernate Work that carries one procedure operation to a JDBC connection. Callers set workType
 * and the fields that type needs, Hibernate passes its connection to execute, and results are read
 * back from the same object. On each execute the Procedure subclass is chosen from
 * XmlQuery.getCurrentDatabase().
 */
package ime.core.procedure;

import ime.core.query.XmlQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.hibernate.jdbc.Work;

public class ProcedureWork implements Work{

	/**
	 * Codes for workType; any other value makes execute do nothing.
	 */
	public final static int READ = 1;
	public final static int SAVE = 2;
	public final static int REMOVE = 3;
	public final static int EXECUTE = 4;
	
	private int workType;
	/**
	 * Input for SAVE and output for READ: a READ overwrites it with the definition stored in the
	 * database.
	 */
	private String defStatement;
	private String name;
	private String callStatement;
	private List<Parameter> callParams;
	
	/**
	 * Set only by an EXECUTE run, with OUT values keyed by parameter name; null before that.
	 */
	private Map<String, Object> callResult;
	
	public ProcedureWork() {
	}

	public int getWorkType() {
		return workType;
	}

	public void setWorkType(int workType) {
		this.workType = workType;
	}

	public String getDefStatement() {
		return defStatement;
	}

	public void setDefStatement(String defStatement) {
		this.defStatement = defStatement;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCallStatement() {
		return callStatement;
	}

	public void setCallStatement(String callStatement) {
		this.callStatement = callStatement;
	}

	public List<Parameter> getCallParams() {
		return callParams;
	}

	public void setCallParams(List<Parameter> callParams) {
		this.callParams = callParams;
	}

	public Map<String, Object> getCallResult() {
		return callResult;
	}

	@Override
	public void execute(Connection connection) throws SQLException {
		// 第一步：获取存储过程对象
		Procedure procedure = Procedure.getProcedure(XmlQuery.getCurrentDatabase(), connection);
		// Null here means the current database name matched none of the supported ones.
		if (procedure == null) {
			throw new SQLException("无法找到存储过程对象。");
		}
		// 第二步：根据操作类型
		switch (workType) {
		case ProcedureWork.READ:
			defStatement = procedure.getDefinition(name);
			break;
		case ProcedureWork.SAVE:
			procedure.save(name, defStatement);
			break;
		case ProcedureWork.REMOVE:
			procedure.remove(name);
			break;
		case ProcedureWork.EXECUTE:
			callResult = procedure.call(callStatement, callParams);
			break;
		default:
			break;
		}
	}

}
