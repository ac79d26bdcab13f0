package ime.core.procedure;

/**
 * 存储过程调用参数。type is a java.sql.Types constant. An out parameter carries no input value;
 * Procedure.call returns its value keyed by name.
 */
public class Parameter {

	private String name;
	private Object value;
	private int type;
	private boolean out;

	public Parameter(String name, Object value, int type, boolean out) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

	public boolean isOut() {
		return out;
	}
}
