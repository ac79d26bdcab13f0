/*
 * Turns the root element of a published entity design file into an in-memory definition. That
 * definition holds the entity attributes, the properties in document order keyed by name, and
 * flags for workflow and log fields. Each named property gets the Hibernate type used for it: the
 * fixed type when its name is a system field, otherwise one derived from its design type. Built-in
 * columns implied by multilevel or by extension entities are added when the design lacks them. The
 * map of entities referencing this one starts empty and is filled only when EntityManager rebuilds
 * its registry through setRelation.
 */
package ime.core.dynamic;

import ime.core.services.WorkshopService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 已发布实体的定义，由设计文件 applications/&lt;app&gt;/Entity/&lt;File&gt;.xml 构建：
 * <pre>
 * &lt;Entity uid="app.File" name="..." label="..." multilevel="0|3|4|5" outdb="true|false"
 *         table="..." idField="..." dbcreated="true"&gt;
 *   &lt;property name="..." uid="..." label="..." type="string|long|...|relation|principal|coding|image|attachments"
 *             length="..." systemProperty="true|false" entity="..." labelField="..."/&gt;
 *   &lt;extension&gt;&lt;Entity .../&gt;&lt;/extension&gt;
 * &lt;/Entity&gt;
 * </pre>
 * A relation property names the referenced entity in "entity" (its name or its uid) and the
 * field of that entity copied into &lt;property&gt;_label in "labelField".
 */
public class DynamicEntity {
	private String uid;
	private String name;
	private String label;
	/**
	 * A blank or missing attribute gives 0, and " 4 " parses as 4 after trimming; a non-numeric
	 * value makes the constructor throw NumberFormatException.
	 */
	private int multilevel;
	private String tableName;
	private String idField;
	/**
	 * Becomes true as soon as one named property starts with WF_; logField works the same way for
	 * FM_.
	 */
	private boolean workflowField;
	private boolean logField;
	/**
	 * Insertion-ordered; a later property with an already used name replaces the earlier one but
	 * keeps the earlier one's position.
	 */
	private Map<String, Property> properties = new LinkedHashMap<String, Property>();
	/**
	 * 引用本实体的关系，键为 &lt;引用实体名&gt;_&lt;关系字段名&gt;。Replaced as a whole by EntityManager, never
	 * changed in place.
	 */
	private Map<String, Relation> relation = Collections.emptyMap();

	/**
	 * 实体属性定义
	 */
	public static class Property {
		public String name;
		public String uid;
		public String label;
		/** 设计类型，如 string、long、relation、principal、coding */
		public String type;
		public String length;
		public boolean systemProperty;
		/** relation 类型时引用的实体（名称或UID） */
		public String entity;
		/** relation 类型时引用实体中用作标签的字段 */
		public String labelField;
		private String javaTypeName;

		/**
		 * 返回发布时映射文件中的 Hibernate 类型；relation 和 principal 属性没有同名的列
		 * （只有 _id/_label、_id/_name），返回null。
		 */
		public String getJavaTypeName() {
			return javaTypeName;
		}
	}

	/**
	 * 其它实体对本实体的引用
	 */
	public static class Relation {
		/** 引用实体名 */
		public String entityName;
		/** 引用实体的标签 */
		public String entityLabel;
		/** 引用实体中的关系字段名，列为 field_id 和 field_label */
		public String field;
		/** 本实体中作为标签的字段 */
		public String labelField;
	}

	public DynamicEntity(Element root) {
		uid = root.attributeValue("uid");
		name = root.attributeValue("name");
		label = root.attributeValue("label");
		String ml = root.attributeValue("multilevel");
		multilevel = (ml == null || ml.trim().length() == 0) ? 0 : Integer.parseInt(ml.trim());
		// Empty attributes become null, so getTableName and getIdField report "not set" the same
		// way for a missing and an empty value.
		tableName = emptyToNull(root.attributeValue("table"));
		idField = emptyToNull(root.attributeValue("idField"));

		for (Object obj : root.selectNodes("property")) {
			Element p = (Element) obj;
			Property prop = new Property();
			prop.name = p.attributeValue("name");
			// A property without a name is skipped entirely, so it is neither mapped nor checked
			// for the WF_ or FM_ prefix.
			if (prop.name == null || prop.name.length() == 0) {
				continue;
			}
			prop.uid = p.attributeValue("uid");
			prop.label = p.attributeValue("label");
			prop.type = p.attributeValue("type");
			prop.length = p.attributeValue("length");
			// Only the exact lowercase string "true" counts; "TRUE" or a missing attribute gives
			// false.
			prop.systemProperty = "true".equals(p.attributeValue("systemProperty"));
			prop.entity = emptyToNull(p.attributeValue("entity"));
			prop.labelField = emptyToNull(p.attributeValue("labelField"));
			// A system field keeps its fixed type whatever the design says: a property whose name
			// equals WorkshopService.FIELD_STATE maps to "integer" even when declared as string.
			String builtin = builtinType(prop.name);
			prop.javaTypeName = builtin != null ? builtin : mappingType(prop.type);
			properties.put(prop.name, prop);
			if (prop.name.startsWith("WF_")) {
				workflowField = true;
			} else if (prop.name.startsWith("FM_")) {
				logField = true;
			}
		}

		// 映射中另加的内建字段
		if (multilevel > 0) {
			addBuiltin(WorkshopService.FIELD_ML_CODE, "long");
			addBuiltin(WorkshopService.FIELD_ML_LEVEL, "integer");
		}
		// A single Entity under extension is enough to add the extension id and type columns.
		List extensions = root.selectNodes("extension/Entity");
		if (extensions.size() > 0) {
			addBuiltin(WorkshopService.FIELD_EXT_ID, "long");
			addBuiltin(WorkshopService.FIELD_EXT_RT, "long");
		}
	}

	/**
	 * Built-in fields have no uid, label, entity or labelField, so buildRelations never treats
	 * them as relations.
	 */
	private void addBuiltin(String field, String type) {
		if (properties.containsKey(field)) {
			return;
		}
		Property prop = new Property();
		prop.name = field;
		prop.type = type;
		prop.systemProperty = true;
		prop.javaTypeName = type;
		properties.put(field, prop);
	}

	/**
	 * Only zero-length strings become null; whitespace-only values are kept.
	 */
	private static String emptyToNull(String s) {
		return (s == null || s.length() == 0) ? null : s;
	}

	/**
	 * 系统字段在映射中的类型（与 WorkshopService.addBuildinField 一致）
	 */
	private static String builtinType(String field) {
		if (WorkshopService.FIELD_ID.equals(field) || WorkshopService.FIELD_PROCESS_ID.equals(field)
				|| WorkshopService.FIELD_DOMAIN_ID.equals(field) || WorkshopService.FIELD_CREATE_PRIN_ID.equals(field)
				|| WorkshopService.FIELD_UPDATE_PRIN_ID.equals(field) || WorkshopService.FIELD_PROC_PRIN_ID.equals(field)
				|| WorkshopService.FIELD_WORK_ITEM_ID.equals(field) || WorkshopService.FIELD_ML_PARENT.equals(field)) {
			return "long";
		}
		if (WorkshopService.FIELD_STATE.equals(field)) {
			return "integer";
		}
		if (WorkshopService.FIELD_STATE_NAME.equals(field) || WorkshopService.FIELD_PROCESS_NAME.equals(field)
				|| WorkshopService.FIELD_CREATE_PRIN_NAME.equals(field) || WorkshopService.FIELD_UPDATE_PRIN_NAME.equals(field)
				|| WorkshopService.FIELD_PROC_PRIN_NAME.equals(field)) {
			return "string";
		}
		if (WorkshopService.FIELD_CREATE_TIME.equals(field) || WorkshopService.FIELD_UPDATE_TIME.equals(field)) {
			return "timestamp";
		}
		// Null for any other name, which lets mappingType decide from the design type; the
		// multilevel code and level fields get their types from addBuiltin instead.
		return null;
	}

	/**
	 * 设计类型在映射中的 Hibernate 类型（与 WorkshopService.generateHbm 一致）
	 */
	private static String mappingType(String type) {
		// A missing type also gives null, so such a property has no mapped type. Example: "image"
		// gives "string", and "long" passes through unchanged.
		if (type == null || "relation".equals(type) || "principal".equals(type)) {
			return null;
		}
		if ("image".equals(type) || "coding".equals(type) || "attachments".equals(type)) {
			return "string";
		}
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	String getLabel() {
		return label;
	}

	/**
	 * 0 为普通实体，3、4、5 为分类层数
	 */
	public int getMultilevel() {
		return multilevel;
	}

	/**
	 * 数据库表名，为null时表名为 DYNA_&lt;name&gt;
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 主键字段名，为null时为 id
	 */
	public String getIdField() {
		return idField;
	}

	public boolean hasWorkflowField() {
		return workflowField;
	}

	public boolean hasLogField() {
		return logField;
	}

	public Property getPropertyDefinition(String name) {
		return properties.get(name);
	}

	/**
	 * Returns the live map, not a copy; the package callers only read it.
	 */
	Map<String, Property> getProperties() {
		return properties;
	}

	public Map<String, Relation> getRelation() {
		return relation;
	}

	/**
	 * Package-private, so only the registry rebuild in EntityManager replaces the map.
	 */
	void setRelation(Map<String, Relation> relation) {
		this.relation = relation;
	}
}
