/*
 * Runs database stored procedures as entity event handlers. create keeps, for each extension that
 * has procedure text for the current database, its parameter elements. Each event then builds a
 * JDBC call escape named entity_extension with one placeholder per parameter and runs it through
 * ProcedureWork on the caller's Hibernate session. Out values are merged into the record map for
 * lifecycle events, or returned for a custom event.
 */
package ime.core.event;

import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.procedure.Parameter;
import ime.core.procedure.ProcedureWork;
import ime.core.query.XmlQuery;
import ime.core.services.DynamicEntityService;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * 实体存储过程事件处理器。The procedures come from the entity's extension file
 * applications/&lt;app&gt;/Entity/&lt;File&gt;_EXT.xml; WorkshopService.publishServiceExtension saves the
 * text of each database element of the current database as the procedure
 * &lt;entityName&gt;_&lt;extension name&gt;:
 * <pre>
 * &lt;EntityService&gt;
 *   &lt;extension name="preCreate|postCreate|preUpdate|postUpdate|preRemove|postRemove|&lt;custom event&gt;"&gt;
 *     &lt;parameter name="field" type="BIGINT" out="false"/&gt;
 *     &lt;database name="MySQL"&gt;CREATE PROCEDURE ...&lt;/database&gt;
 *     &lt;database name="Oracle"&gt;...&lt;/database&gt;
 *   &lt;/extension&gt;
 * &lt;/EntityService&gt;
 * </pre>
 * The procedure is called with the declared parameters, in order: an in parameter takes the
 * record's (or the custom event's) value of that name, an out parameter is registered. type is a
 * java.sql.Types name; without it the type follows the entity's field. Out values are written
 * back into the record and are the result of a custom event.
 */
public class ProcedureEventHandler implements IEntityEventHandler {
	private String entityName;
	/**
	 * 扩展名（事件名） -> 参数定义
	 */
	private Map<String, List<Element>> procedures;

	public ProcedureEventHandler(String entityName, Map<String, List<Element>> procedures) {
		this.entityName = entityName;
		this.procedures = procedures;
	}

	/**
	 * 由扩展文件生成处理器，没有当前数据库的存储过程扩展时返回null。
	 */
	@SuppressWarnings("unchecked")
	public static ProcedureEventHandler create(String entityName, Document ext) {
		Map<String, List<Element>> procedures = new HashMap<String, List<Element>>();
		StringBuilder buf = new StringBuilder();
		// Builds an XPath predicate matching a database child named after the current database,
		// e.g. database[@name = "MySQL"]. The current database must therefore be set before create
		// is called.
		buf.append("database[@name = \"").append(XmlQuery.getCurrentDatabase()).append("\"]");
		for (Object obj : ext.selectNodes("/EntityService/extension")) {
			Element extension = (Element) obj;
			String name = extension.attributeValue("name");
			// An extension without a name, or with procedure text only for other databases, is
			// left out, so its event does nothing here.
			if (name == null || extension.selectSingleNode(buf.toString()) == null) {
				continue;
			}
			// Only the parameter elements are kept; the procedure itself is found by name at call
			// time. A later extension with the same name replaces an earlier one.
			procedures.put(name, (List<Element>) extension.elements("parameter"));
		}
		if (procedures.isEmpty()) {
			return null;
		}
		return new ProcedureEventHandler(entityName, procedures);
	}

	public void preCreate(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("preCreate", evt, session);
	}

	public void postCreate(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("postCreate", evt, session);
	}

	public void preUpdate(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("preUpdate", evt, session);
	}

	public void postUpdate(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("postUpdate", evt, session);
	}

	public void preRemove(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("preRemove", evt, session);
	}

	public void postRemove(DynamicEntityEvent evt, Session session) throws Exception {
		callWithEntity("postRemove", evt, session);
	}

	public Map<String, Object> customerEvent(String entityName, String evt,
			Map<String, Object> model, Session session) throws Exception {
		return call(evt, model, session);
	}

	private void callWithEntity(String extension, DynamicEntityEvent evt, Session session) throws Exception {
		Map<String, Object> out = call(extension, evt.getEntity(), session);
		// Out values overwrite same-named keys in the record map, and that map is the one saved
		// afterwards, so a pre procedure can change the stored values.
		if (out != null && evt.getEntity() != null) {
			evt.getEntity().putAll(out);
		}
	}

	private Map<String, Object> call(String extension, Map<String, Object> values, Session session) throws Exception {
		List<Element> defs = procedures.get(extension);
		// With no procedure for this event, null comes back, which callWithEntity treats as no
		// change and customerEvent returns as no result.
		if (defs == null) {
			return null;
		}
		DynamicEntity de = EntityManager.instance().getEntity(entityName);
		List<Parameter> params = new ArrayList<Parameter>();
		StringBuilder sql = new StringBuilder();
		// For entity Order, extension preCreate and two parameters, the loop below produces {call
		// Order_preCreate(?,?)}.
		sql.append("{call ").append(entityName).append("_").append(extension).append("(");
		for (int i = 0; i < defs.size(); i++) {
			Element def = defs.get(i);
			String name = def.attributeValue("name");
			// Only the exact string true marks an out parameter; a missing or other value means
			// in.
			boolean out = "true".equals(def.attributeValue("out"));
			String javaType = fieldType(de, name);
			int type = sqlType(def.attributeValue("type"), javaType);
			Object value = null;
			if (!out && values != null) {
				value = values.get(name);
				// String inputs are converted to the field's Java type, so the text "42" for a
				// long field is bound as a number; fields of unknown type stay strings.
				if (value instanceof String && javaType != null && !"string".equals(javaType)) {
					value = DynamicEntityService.convertValue((String) value, javaType);
				}
			}
			params.add(new Parameter(name, value, type, out));
			if (i > 0) {
				sql.append(",");
			}
			sql.append("?");
		}
		sql.append(")}");

		ProcedureWork pw = new ProcedureWork();
		pw.setWorkType(ProcedureWork.EXECUTE);
		pw.setCallStatement(sql.toString());
		pw.setCallParams(params);
		// doWork runs on the session's own JDBC connection, so the call shares the caller's
		// transaction.
		session.doWork(pw);
		return pw.getCallResult();
	}

	/**
	 * 字段在映射中的类型：普通属性取其类型，relation/principal 的 _id 为 long，_label/_name 为 string。
	 */
	private static String fieldType(DynamicEntity de, String name) {
		// Example: for customer_id, where customer is a relation property and no property named
		// customer_id exists, the split at the last underscore gives customer and id, so the
		// result is long.
		if (de == null || name == null) {
			return null;
		}
		DynamicEntity.Property p = de.getPropertyDefinition(name);
		if (p != null) {
			return p.getJavaTypeName();
		}
		int pos = name.lastIndexOf("_");
		if (pos == -1) {
			return null;
		}
		p = de.getPropertyDefinition(name.substring(0, pos));
		if (p == null) {
			return null;
		}
		String tail = name.substring(pos + 1);
		if ("id".equals(tail) && ("relation".equals(p.type) || "principal".equals(p.type))) {
			return "long";
		}
		if (("label".equals(tail) && "relation".equals(p.type)) || ("name".equals(tail) && "principal".equals(p.type))) {
			return "string";
		}
		return null;
	}

	private static int sqlType(String declared, String javaType) {
		if (declared != null && declared.trim().length() > 0) {
			// Names match ignoring case and surrounding spaces, so " bigint " gives Types.BIGINT.
			// A name JDBCType does not know throws IllegalArgumentException, which fails the call.
			return JDBCType.valueOf(declared.trim().toUpperCase()).getVendorTypeNumber();
		}
		if ("long".equals(javaType)) {
			return Types.BIGINT;
		} else if ("integer".equals(javaType)) {
			return Types.INTEGER;
		} else if ("short".equals(javaType)) {
			return Types.SMALLINT;
		} else if ("byte".equals(javaType)) {
			return Types.TINYINT;
		} else if ("float".equals(javaType)) {
			return Types.REAL;
		} else if ("double".equals(javaType)) {
			return Types.DOUBLE;
		} else if ("big_decimal".equals(javaType)) {
			return Types.DECIMAL;
		} else if ("boolean".equals(javaType)) {
			return Types.BOOLEAN;
		} else if ("timestamp".equals(javaType)) {
			return Types.TIMESTAMP;
		} else if ("date".equals(javaType)) {
			return Types.DATE;
		} else if ("time".equals(javaType)) {
			return Types.TIME;
		}
		// Anything else, including an unknown or null Java type, is bound as VARCHAR.
		return Types.VARCHAR;
	}
}
