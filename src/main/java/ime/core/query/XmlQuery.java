/*
 * Turns a query definition element into SQL or HQL text plus a map of named parameter values, then
 * runs it through Hibernate or through an external entity implementer. The constructor reads the
 * parameters, sets alwaysGenerateSQL and the domain limit, and then calls generateSql, which fills
 * the select, from, where, other and groupBy strings. In version 2.0, generateWhereClause and
 * generateOtherClause resolve entity names through aliasMap, which generateSelectClause fills
 * first. Each condition becomes a fragment through generateExpression, which records its bound
 * values in usedParams; each Hibernate call binds that whole map. getSql caches the assembled
 * statement, and getHeadXml or getHeadJson describe the columns that getResultList puts in front
 * of the first page.
 */
package ime.core.query;

import apf.util.SessionContext;

import bsh.EvalError;
import bsh.Interpreter;

import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.IEntityImplementer;
import ime.core.services.WorkshopService;
import ime.core.utils.NumberUtil;
import ime.security.LoginSession;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Query;

/**
 * 查询引擎：根据QUERY.XML的定义生成SQL。getHeadXml 和 getSql() 返回结果头和SQL语句，
 * getResultList、getResultCount 用于分页数据的获取。
 */
public class XmlQuery {

	/**
	 * 用于控制数据库类型
	 */
	private static String databaseName = "all";

	/**
	 * Building this instance at class load runs the private constructor, and that is what creates
	 * the shared scriptEngine. The later scriptEngine declaration has no initializer, so it does
	 * not reset the interpreter.
	 */
	private static XmlQuery THIS = new XmlQuery();

	/**
	 * beanshell脚本引擎
	 */
	private static Interpreter scriptEngine;

	private static Logger logger = Logger.getLogger(XmlQuery.class);

	/**
	 * 数据库连接
	 */
	private EntityManager em;

	/**
	 * 查询定义
	 */
	private Element queryEl;

	/**
	 * 查询参数集合
	 */
	private Map<String, String> params;

	/**
	 * <p>
	 * aliasMap是用于为select clause 生产别名。为了兼容getSql()API，因此必须构造别名列表。
	 * </p>
	 * <p>
	 * aliasMap is used to generate alias names for entities in select clause. for
	 * compatibility to API of getSql() - which does not accept
	 * sessionContext as parameter - so we have to create a cache for entity
	 * name and its alias.
	 * </p>
	 */
	private Map<String, String> aliasMap = new HashMap<String, String>();

	/**
	 * 
	 * 所有参数列表，key是参数名，value是参数值。 uid-value and relationshipUid-value
	 * 
	 */
	private Map<String, Object> usedParams = new HashMap<String, Object>();

	/**
	 * 寄存实体以减少数据库查询
	 */
	private Map<String, Map<String, Object>> entityMap = new HashMap<String, Map<String, Object>>();

	/**
	 * QUERY.XML的版本
	 */
	private String version = "1.0";

	/**
	 * 查询的select 语句
	 */
	private String select = "";
	/**
	 * 查询的from 语句
	 */
	private String from = "";
	/**
	 * 查询的where 语句
	 */
	private String where = "";
	/**
	 * 查询的 其它 语句
	 * 
	 */
	private String other = "";

	/**
	 * 
	 * group by语句
	 */
	private String groupBy = "";

	/**
	 * 定制的查询语句
	 */
	private String customerSQL = "";

	/**
	 * 在generateSql中构建的SQL语句
	 */
	private String sql = null;

	/**
	 * true表示按域过滤条件，默认为true
	 */
	private boolean domainScope = true;
	/**
	 * 本地SQL查询
	 */
	private boolean nativeSQL = false;

	/**
	 * 是否生产实体id和label等标签信息
	 */
	private boolean generateEntityFieldAlias = true;

	/**
	 * 外部数据源的查询实现，为空时使用Hibernate查询
	 */
	private IEntityImplementer entityImplementer = null;

	/**
	 * Set only when a group-by customer entry starts with ml_entity. By then it has already
	 * written sql, and getHeadXml and getHeadJson defer to it.
	 */
	private ISQLGenerator sqlGenerator;

	/**
	 * 此选项为TRUE时，跳过查询参数是否已经完备的验证。
	 */
	private boolean alwaysGenerateSQL = false;

	/**
	 * Domain override read from the LIMIT_DOMAIN parameter. Any value above zero replaces
	 * LoginSession.currentDomainId() in the domain conditions; the default -1 and zero keep the
	 * session domain.
	 */
	private long limitDomainId = -1;

	/**
	 * XmlQuery类的工厂方法，为解决不同数据库的兼容性问题 实际SQL的生成由子类来实现，API是固定的
	 */
	public static XmlQuery newInstance(EntityManager em, Element query,
			List<Map<String, String>> addtionalCondition,
			Map<String, String> params) throws Exception {
		// The database name must equal a Database constant exactly, with matching case, such as
		// MySQL. Any other value, including the default all, gives the base class.
		if (databaseName.equals(Database.MYSQL))
			return new MySQLXmlQuery(em, query, addtionalCondition, params);
		else if (databaseName.equals(Database.SQLSERVER))
			return new SQLServerXmlQuery(em, query, addtionalCondition, params);
		else if (databaseName.equals(Database.ORACLE))
			return new OracleXmlQuery(em, query, addtionalCondition, params);
		else
			return new XmlQuery(em, query, addtionalCondition, params);
	}

	private XmlQuery() {
		scriptEngine = new Interpreter();
	}

	/**
	 * Each field must be assigned before generateSql runs at the end, because generation reads
	 * params, addtionalCondition, limitDomainId and alwaysGenerateSQL. A generation failure
	 * propagates out of the constructor, so no half-built query is returned.
	 */
	protected XmlQuery(EntityManager em, Element query,
			List<Map<String, String>> addtionalCondition,
			Map<String, String> params) throws Exception {
		this.em = em;
		this.queryEl = query;
		this.params = params;
		this.addtionalCondition = addtionalCondition;
		if (params != null && params.containsKey(Parameter.LIMIT_DOMAIN)) {
			// Long.valueOf throws NumberFormatException on a non-numeric value, and that aborts
			// construction.
			limitDomainId = Long.valueOf(params.get(Parameter.LIMIT_DOMAIN));
		}
		// SQL在构造时生成，跳过参数校验的选项须随参数传入
		alwaysGenerateSQL = params != null && "true".equals(params.get(Parameter.ALWAYS_GENERATE_SQL));
		// Expanding _svrvals_ before generation makes the pairs it packs visible to generateSql as
		// ordinary parameters.
		parseServerValues(this.params);
		generateSql();
	}

	/**
	 * 设置当前的数据库类型
	 * 
	 * @param database
	 */
	public static void setCurrentDatabase(String database) {
		databaseName = database;
	}



	/**
	 * 与setCurrentDatabase()方法一起构成了一个简单的工厂方法
	 * 
	 */
	public static String getCurrentDatabase() {
		return databaseName;
	}

	/**
	 * skip the check of required query parameters when generating SQL
	 * 
	 * @param autoGenerateSQL
	 */
	public void setAlwaysGenerateSQL(boolean autoGenerateSQL) {
		// The where clause is built during construction, so this setter only affects a later
		// explicit generateSql call on the same instance.
		this.alwaysGenerateSQL = autoGenerateSQL;
	}

	/**
	 * Unpacks the _svrvals_ parameter, whose entries are separated by a carriage return followed
	 * by a tab, into separate keys of the same map. Each entry splits at its first equals sign,
	 * and both sides are trimmed. For example, a=1, the separator, then b = x=y adds a as 1 and b
	 * as x=y. Entries without an equals sign are skipped, and a pair overwrites an existing key of
	 * the same name.
	 */
	private void parseServerValues(Map<String, String> params) {
		String SVRVALS = params.get("_svrvals_");
		if (SVRVALS == null)
			return;
		String[] values = SVRVALS.split("\r\t");
		for (int i = 0; i < values.length; i++) {
			String sign = values[i];
			int j = sign.indexOf("=");
			if (j == -1)
				continue;
			String name = sign.substring(0, j).trim();
			String value = sign.substring(j + 1).trim();
			params.put(name, value);
		}
	}

	/**
	 * 向脚本引擎注册对象
	 */
	public static void addScriptObject(String key, Object value) {
		// Registers the value in the one static interpreter shared by all instances, so a key set
		// here is visible to every query. Any exception from the interpreter is ignored.
		try {
			scriptEngine.set(key, value);
		} catch (Exception e) {

		}
	}

	public boolean isNativeSQL() {
		return this.nativeSQL;
	}

	public Element getQueryElement() {
		return this.queryEl;
	}

	public String getAliasEntity(String alias) {

		// Reverse lookup over aliasMap by linear scan. It returns null when no entity has that
		// alias; if two entities share an alias, the one met first in hash order wins.
		for (Entry<String, String> entry : aliasMap.entrySet()) {
			if (entry.getValue().equals(alias)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * 获取查询参数
	 * 
	 * @param name
	 * @return
	 */
	public String getParameter(String name) {
		return params.get(name);
	}

	void generateSql() throws Exception {

		// The version defaults to 1.0. Any version other than 1.0 or 2.0 leaves select and from
		// empty, but the where and other handling below still runs.
		version = queryEl.attributeValue("version","1.0");

		Element selectClause = (Element) queryEl.selectSingleNode("select");

		if (selectClause == null) {
			throw new Exception("查询结构定义错误，没有找到SELECT子句。");
		}

		// generate select
		if (version.equals("1.0")) {
			// In version 1.0 the select and from texts are taken verbatim. Only the nativeSQL
			// attribute chooses between SQL and HQL, and it must be the literal true.
			if (queryEl.attributeValue("nativeSQL","false").equals("true")) {
				nativeSQL = true;
			} else {
				nativeSQL = false;
			}

			// domainScope控制表中的DOMAIN_ID是否参与过滤计算
			// 只有域过滤才可以不采用参数的方式
			if ("false".equals(selectClause.attributeValue("domainScope"))) {
				domainScope = false;
			} else {
				domainScope = true;
			}

			select = selectClause.getText();

			Element fromElement = (Element) queryEl.selectSingleNode("from");

			if (fromElement == null) {
				throw new Exception("查询结构定义错误，没有找到FROM子句。");
			}

			from = fromElement.getText();

		} else if (version.equals("2.0")) {
			
			// Version 2.0 always produces native SQL, because generateSelectClause writes table
			// names instead of entity names.
			this.nativeSQL = true;
			
			// domainScope控制表中的DOMAIN_ID是否参与过滤计算
			// 只有域过滤才可以不采用参数的方式
			if ("false".equals(selectClause.attributeValue("domainScope"))) {
				domainScope = false;
			} else {
				domainScope = true;
			}

			// parse entity tree and generate SQL
			generateSelectClause(selectClause);
		}



		Element customerSQLElement = (Element) queryEl
				.selectSingleNode("customerSQL");
		// A customerSQL element replaces the where and other clauses entirely. Neither is
		// generated, so no domain filter is added and usedParams stays empty. Its text is chosen
		// in this order: a child named after databaseName, then a child named all, then the
		// element's own text.
		if (customerSQLElement != null) {
			customerSQL = customerSQLElement.getText();

			// 1. 如果ALL节点存在，优先采用
			Element allSql = (Element) customerSQLElement
					.selectSingleNode("all");
			if (allSql != null) {
				customerSQL = allSql.getText();
			}

			// 2. 如果当前数据库相关的定制节点存在，则以此为准
			Element currentSql = (Element) customerSQLElement
					.selectSingleNode(databaseName);
			if (currentSql != null) {
				customerSQL = currentSql.getText();
			}

		} else {

			// generate where clause
			// 没有where节点时仍生成附加条件与域过滤
			Element whereClause = (Element) queryEl.selectSingleNode("where");
			generateWhereClause(whereClause != null ? whereClause : DocumentHelper.createElement("where"));

			// generate others clause
			Element otherClause = (Element) queryEl.selectSingleNode("other");
			if (otherClause != null) {

				// In version 1.0 the other text is used as written, so groupBy stays empty and
				// getResultCount uses its plain count form.
				if (version.equals("1.0")) {
					other = otherClause.getText();
				} else if (version.equals("2.0")) {
					generateOtherClause(otherClause);
				}
			}
		}
	}

	/**
	 * Builds select and from for version 2.0 from the Entity and other/field children. Columns
	 * from other/field come first, then each entity's fields, matching the order getHeadXml lists
	 * them in. aliasMap is cleared and refilled here. An entity without an alias gets a0, a1 and
	 * so on, counting only entities that lack one. Each column is aliased alias$name so that
	 * columns from different entities stay distinct.
	 */
	void generateSelectClause(Element selectClause) throws Exception {

		List enties = selectClause.selectNodes("Entity");

		int index = 0;
		StringBuilder sb = new StringBuilder();
		StringBuilder sbFrom = new StringBuilder();
		aliasMap.clear();
		// select other field
		List otherFields = selectClause.selectNodes("other/field");
		StringBuilder sbName = new StringBuilder();
		for (Iterator iterator2 = otherFields.iterator(); iterator2.hasNext();) {

			Element fieldEl = (Element) iterator2.next();
			String name = fieldEl.attributeValue("name");
			String alias = fieldEl.attributeValue("alias");
			sbName.setLength(0);
			// The per-database attribute name is databaseName followed by Name, for example
			// OracleName when the current database is Oracle. A non-blank value there replaces the
			// generic name, and a field left with no name is skipped.
			sbName.append(databaseName).append("Name");

			String fieldName = fieldEl.attributeValue(sbName.toString());
			if (fieldName != null && fieldName.trim().length() > 0) {
				name = fieldName;
			}

			if (name == null || name.trim().length() == 0) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(name).append(" ");
			if (alias != null && alias.trim().length() > 0) {
				sb.append("as ").append(alias).append(" ");
			}
		}

		DynamicEntity entity = null;
		IEntityImplementer tempImplementer = null;
		// An external implementer is kept only when every named entity returns the same non-null
		// implementer instance. The first entity with none, or with a different one, clears it and
		// stops further checks. For example, A and B both served by X keep X; A served by X with C
		// served by none leaves null, and the query goes through Hibernate.
		boolean sameImplementer = true;

		for (Iterator iterator1 = enties.iterator(); iterator1.hasNext();) {
			Element entityEl = (Element) iterator1.next();
			String name = entityEl.attributeValue("name");
			String table = entityEl.attributeValue("table");
			String alias = entityEl.attributeValue("alias");

			if (name == null || name.trim().length() == 0) {
				continue;
			}

			if (sameImplementer) {
				if (this.entityImplementer == null) {
					this.entityImplementer = ime.core.dynamic.EntityManager.instance()
							.getEntityImplementer(name);
					if (this.entityImplementer == null) {
						// 当前类不是foreignEntity
						sameImplementer = false;
					}
				} else {
					tempImplementer = ime.core.dynamic.EntityManager.instance()
							.getEntityImplementer(name);
					if (tempImplementer == null) {
						// 当前类不是foreignEntity
						sameImplementer = false;
						this.entityImplementer = null;
					} else if (tempImplementer != this.entityImplementer) {
						// impementer不同，则不支持
						sameImplementer = false;
						this.entityImplementer = null;
					}
				}
			}

			if (alias == null || alias.trim().length() == 0) {
				alias = "a" + index++;
			}

			// aliasMap is keyed by entity name, so a second Entity element with the same name
			// overwrites the earlier alias.
			aliasMap.put(name, alias);

			if (sbFrom.length() > 0)
				sbFrom.append(",");

			if (nativeSQL) {
				// In native mode the registered entity's table name wins over the table attribute.
				// With neither, the table becomes DYNA_ followed by the entity name, so Order with
				// alias a0 and no table gives DYNA_Order a0.
				entity = ime.core.dynamic.EntityManager.instance().getEntity(name);
				if (entity != null) {
					table = entity.getTableName();
				}
				if (table != null && table.length() != 0) {
					name = table;
				} else {
					sbFrom.append("DYNA_");
				}
				sbFrom.append(name).append(" ").append(alias);

			} else {
				sbFrom.append(name).append(" ").append(alias);
			}

			// field
			List fields = entityEl.selectNodes("field");

			for (Iterator iterator3 = fields.iterator(); iterator3.hasNext();) {
				Element fieldEl = (Element) iterator3.next();
				name = fieldEl.attributeValue("name");
				String type = fieldEl.attributeValue("type");

				// A field named id is mapped to the entity's own id column only in native mode,
				// and only when that entity was found and declares an id field.
				if ("id".equals(name) && nativeSQL && entity != null) {
					if (entity.getIdField() != null) {
						name = entity.getIdField();
					}
				}

				if (sb.length() > 0) {
					sb.append(",");
				}

				// A relation field yields two columns, the stored id and the label. With alias a0
				// and field owner, that is a0.owner_id as a0$owner_id, a0.owner_label as
				// a0$owner_label. Principal fields work the same way, with _name in place of
				// _label.
				if ("relation".equals(type)) {

					sb.append(alias).append(".").append(name).append("_id ");
					if (generateEntityFieldAlias) {
						sb.append(" as ").append(alias).append("$").append(name)
								.append("_id");
					}

					sb.append(", ");

					sb.append(alias).append(".").append(name).append("_label ");
					if (generateEntityFieldAlias) {
						sb.append(" as ").append(alias).append("$").append(name)
								.append("_label ");
					}

				} else if ("principal".equals(type)) {

					sb.append(alias).append(".").append(name).append("_id ");
					if (generateEntityFieldAlias) {
						sb.append(" as ").append(alias).append("$").append(name)
								.append("_id ");
					}

					sb.append(", ");

					sb.append(alias).append(".").append(name).append("_name ");
					if (generateEntityFieldAlias) {
						sb.append(" as ").append(alias).append("$").append(name)
								.append("_name ");
					}

				} else {

					sb.append(alias).append(".").append(name).append(" ");
					if (generateEntityFieldAlias) {
						sb.append(" as ").append(alias).append("$").append(name)
								.append(" ");
					}

				}

			}
		}

		// select Text
		select = sb.toString();
		// from Text
		from = sbFrom.toString();
	}

	/**
	 * Joins with and the top-level exp conditions, then every additional condition, then the
	 * domain filter when domainScope is on. A condition whose fragment is empty, such as an
	 * optional one missing its value, is skipped without leaving a stray and. Fragments are not
	 * bracketed here; or groups get their brackets from generateOR.
	 */
	void generateWhereClause(Element whereClause) throws Exception {
		Condition condition = null;

		StringBuilder sb = new StringBuilder();
		List expressions = whereClause.selectNodes("exp");

		String statement = "";
		for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
			Element expressionEl = (Element) iterator.next();
			condition = elementToCondition(expressionEl);

			statement = generateExpression(condition);
			if (statement == null || statement.length() == 0) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(statement);
		}

		// 附加条件
		if (addtionalCondition != null) {
			for (Iterator iterator = addtionalCondition.iterator(); iterator
					.hasNext();) {
				Map<String, String> map = (Map<String, String>) iterator.next();

				condition = mapToCondition(map);

				statement = generateExpression(condition);
				if (statement == null || statement.length() == 0) {
					continue;
				}

				if (sb.length() > 0) {
					sb.append(" and ");
				}
				sb.append(statement);
			}
		}

		// Version 1.0 filters on alias a only, so the 1.0 from text has to name an entity a.
		// Version 2.0 adds one filter per Entity element: with aliases a0 and a1 and domain 7, the
		// clause ends with a0.domainId = 7 and a1.domainId = 7.
		if (domainScope) {
			if (version.equals("1.0")) {
				if (sb.length() > 0) {
					sb.append(" and ");
				}

				if (limitDomainId > 0) {
					sb.append(" a.domainId = ").append(limitDomainId);
				} else {
					sb.append(" a.domainId = ").append(LoginSession.currentDomainId());
				}
			} else {
				List enties = queryEl.selectNodes("select/Entity");
				for (Iterator iterator1 = enties.iterator(); iterator1.hasNext();) {
					Element entityEl = (Element) iterator1.next();
					String name = entityEl.attributeValue("name");

					String alias = aliasMap.get(name);

					if (sb.length() > 0) {
						sb.append(" and ");
					}

					if (limitDomainId > 0) {
						sb.append(alias).append(".domainId = ").append(limitDomainId);
					} else {
						sb.append(alias).append(".domainId = ")
								.append(LoginSession.currentDomainId());
					}
				}
			}

		}

		// where TEXT
		where = sb.toString();
	}

	/**
	 * 将查询定义中的条件元素转换为条件对象
	 * 
	 * @param el
	 * @return
	 */
	Condition elementToCondition(Element el) {
		Condition condition = new Condition();
		condition.uid = el.attributeValue("uid");
		condition.type = el.attributeValue("type");
		condition.left = el.attributeValue("left");
		condition.right = el.attributeValue("right");
		condition.leftEntity = el.attributeValue("leftEntity");
		condition.leftField = el.attributeValue("leftField");
		condition.rightEntity = el.attributeValue("rightEntity");
		condition.rightField = el.attributeValue("rightField");
		condition.right2 = el.attributeValue("right2");
		condition.right2Entity = el.attributeValue("right2Entity");
		condition.right2Field = el.attributeValue("right2Field");

		condition.rightVT = el.attributeValue("rightType");
		condition.rightVT2 = el.attributeValue("rightType2");

		condition.valueType = el.attributeValue("valueType");

		// Defaults to true. Only the exact string false makes the condition mandatory.
		condition.option = true;

		String op = el.attributeValue("option");
		if (op != null && op.equals("false")) {
			condition.option = false;
		}

		// Keeping the element lets and, or and not conditions read their nested exp children
		// later.
		condition.el = el;

		return condition;
	}

	/**
	 * 将附加条件的Map描述转换为条件对象，用于把附加的约束条件添加到查询条件中。
	 * 
	 * @param map
	 * @return
	 */
	Condition mapToCondition(Map<String, String> map) {
		Condition condition = new Condition();
		// Reads the same keys as the element attributes, so rightType and rightType2 fill rightVT
		// and rightVT2.
		condition.uid = map.get("uid");
		condition.type = map.get("type");
		condition.left = map.get("left");
		condition.right = map.get("right");
		condition.leftEntity = map.get("leftEntity");
		condition.leftField = map.get("leftField");
		condition.rightEntity = map.get("rightEntity");
		condition.rightField = map.get("rightField");
		condition.right2 = map.get("right2");
		condition.right2Entity = map.get("right2Entity");
		condition.right2Field = map.get("right2Field");

		condition.rightVT = map.get("rightType");
		condition.rightVT2 = map.get("rightType2");

		condition.valueType = map.get("valueType");

		condition.option = true;

		String op = map.get("option");
		if (op != null && op.equals("false")) {
			condition.option = false;
		}

		// With no element, a condition of type and, or or not yields an empty fragment, since
		// generateAND, generateOR and generateNOT return empty for a null element.
		condition.el = null;

		return condition;
	}

	/**
	 * Builds group by and order by for version 2.0. The group part is saved in groupBy before the
	 * order part is appended to the same builder, so getResultCount can reuse the grouping without
	 * the ordering while other holds both. A ml_entity customer entry ends the method early,
	 * leaving groupBy and other empty and sql already set.
	 */
	void generateOtherClause(Element otherClause) throws Exception {

		Element groupByElement = (Element) otherClause
				.selectSingleNode("groupBy");
		StringBuilder sb = new StringBuilder();
		StringBuilder sbName = new StringBuilder();
		String statement = "";

		List<Element> groups = groupByElement != null ? groupByElement.elements() : new ArrayList<Element>();
		if (groups.size() > 0) {
			sb.append(" group by ");
		}

		int i = 0;
		for (Iterator iterator2 = groups.iterator(); iterator2.hasNext();) {

			Element el = (Element) iterator2.next();

			if (i > 0) {
				sb.append(",");
			}

			// A customer entry takes its expression from the all attribute, or else from the
			// attribute named after databaseName. Text without a colon is appended as written.
			if (el.getName().equals("customer")) {
				statement = el.attributeValue("all");
				if (statement == null || statement.trim().length() == 0)
					statement = el.attributeValue(databaseName);
				if (statement != null && statement.trim().length() > 0) {
					int j = statement.indexOf(":");
					if (j != -1) {
						String type = statement.substring(0, j).trim();
						String expression = statement.substring(j + 1);
						// For ml_entity, the rest of the text is split on commas and handed to
						// MultilevelGroupSQL, whose statement becomes sql. getSql then returns it
						// unchanged, because it only builds when sql is null.
						if (type.equals("ml_entity")) {
							sqlGenerator = new MultilevelGroupSQL(this);
							this.sql = sqlGenerator
									.generateSql(expression.split(","));
							return;
						}
						// 其它带类型前缀的表达式被忽略，同时去掉已添加的分隔符
						if (i > 0)
							sb.setLength(sb.length() - 1);
						continue;
					}
					sb.append(statement);
				}
			} else {
				String entity = el.attributeValue("entity");
				String name = el.attributeValue("name");
				String fieldType = el.attributeValue("fieldType");
				// otherField entries name a raw column, optionally per database, and are written
				// without an alias. Field entries are prefixed with their entity's alias, and
				// append nothing when that entity has no alias or the type is missing.
				if (fieldType != null && fieldType.equals("otherField")) {
					sbName.setLength(0);
					sbName.append(databaseName).append("Name");

					String fieldName = el.attributeValue(sbName.toString());
					if (fieldName != null && fieldName.trim().length() > 0) {
						name = fieldName;
					}
					sb.append(name);
				} else if (el.getName().equals("field")) {

					String alias = aliasMap.get(entity);
					String type = el.attributeValue("type");

					if (alias != null && type != null) {
						// A relation group entry groups on both the id and the label column,
						// matching the two columns the select produced, such as
						// a0.owner_id,a0.owner_label.
						if (type.equals("relation")) {

							sb.append(alias).append(".").append(name).append("_id,");

							sb.append(alias).append(".").append(name).append("_label");

						} else if (type.equals("principal")) {
							sb.append(alias).append(".").append(name).append("_id,");

							sb.append(alias).append(".").append(name).append("_name");
						} else {
							sb.append(alias).append(".").append(name);
						}
					}
				}
			}

			i++;
		}

		this.groupBy = sb.toString();

		boolean processed = false;
		String sortString = null;
		if (params != null) {
			sortString = params.get("$orderBy$");
		}

		// $orderBy$ has the form entity,field,direction. For example, Order,amount,desc with Order
		// aliased a0 gives order by a0.amount desc. An entity of other instead finds the
		// select/other/field whose alias equals the second part and sorts by that field's column
		// name. When the value is malformed or the entity or alias is unknown, the configured
		// orderBy element is used instead.
		if (sortString != null) {
			String[] splits = sortString.split(",");
			// 排序字段和排序方向会直接拼入SQL，只接受标识符和asc/desc
			if (splits.length == 3 && splits[1].trim().matches("[\\w$]+")
					&& splits[2].trim().matches("(?i)asc|desc")) {
				if ("other".equals(splits[0])) {
					Element orderByField = (Element) queryEl
							.selectSingleNode("select/other/field[@alias=\""
									+ splits[1] + "\"]");
					if (orderByField != null) {
						String fieldName = orderByField.attributeValue("name");

						sbName.setLength(0);
						sbName.append(databaseName).append("Name");

						String fieldName2 = orderByField.attributeValue(sbName
								.toString());
						if (fieldName2 != null && fieldName2.trim().length() > 0) {
							fieldName = fieldName2;
						}
						sb.append(" order by ").append(fieldName).append(" ").append(splits[2]);
						processed = true;
					}

				} else {
					String alias = aliasMap.get(splits[0]);
					if (alias != null) {
						sb.append(" order by ").append(alias).append(".").append(splits[1])
								.append(" ").append(splits[2]);
						processed = true;
					}
				}
			}
		}

		if (processed == false) {
			Element orderByElement = (Element) otherClause
					.selectSingleNode("orderBy");
			List<Element> orders = orderByElement != null ? orderByElement.elements() : new ArrayList<Element>();
			if (orders.size() > 0) {
				sb.append(" order by ");
			}

			i = 0;
			for (Iterator iterator = orders.iterator(); iterator.hasNext();) {
				Element el = (Element) iterator.next();

				// Each orderBy child sorts ascending unless its order attribute says otherwise.
				// Relation and principal fields sort by their _id column only.
				String sortType = el.attributeValue("order", "asc");

				if (i > 0) {
					sb.append(",");
				}
				i++;

				String name = el.attributeValue("name");
				String fieldType = el.attributeValue("fieldType");
				if (fieldType != null && fieldType.equals("otherField")) {
					sbName.setLength(0);
					sbName.append(databaseName).append("Name");

					String fieldName = el.attributeValue(sbName.toString());
					if (fieldName != null && fieldName.trim().length() > 0) {
						name = fieldName;
					}
					sb.append(name).append(" ").append(sortType);
				}
				
				else {
					if (el.getName().equals("field")) {

						String entity = el.attributeValue("entity");
						String alias = aliasMap.get(entity);
						String type = el.attributeValue("type");
						if (alias == null) {
							continue;
						}

						if (type == null) {
							continue;
						}

						if (type.equals("relation")) {
							sb.append(alias).append(".").append(name).append("_id ")
									.append(sortType);
						} else if (type.equals("principal")) {
							sb.append(alias).append(".").append(name).append("_id ")
									.append(sortType);
						} else {
							sb.append(alias).append(".").append(name).append(" ")
									.append(sortType);
						}
					}
				}
			}

		}

		this.other = sb.toString();
	}

	/**
	 * search path of attribute by Reflection
	 * 
	 * @param value
	 * @param path
	 * @param level
	 * @return
	 * @throws Exception
	 */
	private Object pathSearch(Object value, String[] path, int level)
			throws Exception {

		// Follows path from index level onward, one segment per call. A Map is read with get, and
		// any other object through the bean read method of the property with that name. A null
		// link or a property that is not found ends the walk with null. For
		// session:user.dept.name, the user attribute enters at level 1, then getDept() and
		// getName() are called in turn.
		if (value == null)
			return null;

		if (level >= path.length)
			return value;

		Object result = null;
		if (!(value instanceof Map)) {
			Class clazz = value.getClass();
			PropertyDescriptor[] pds;
			PropertyDescriptor pd;

			BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
			pds = beanInfo.getPropertyDescriptors();
			for (int i = 0; i < pds.length; i++) {
				if (pds[i].getName().equals(path[level])) {
					pd = pds[i];
					result = pd.getReadMethod().invoke(value);
					break;
				}
			}
		} else {
			result = ((Map) value).get(path[level]);
		}

		if (result == null)
			return null;

		if (level < path.length - 1)
			return pathSearch(result, path, level + 1);
		else
			return result;

	}

	/**
	 * 计算服务端表达式的值。表达式格式为 类型:内容，类型可以是 session、request、current_date、now、
	 * ml_children、param、sql。
	 * 
	 * @param condition
	 * @param type
	 *            值类型
	 * @param expression
	 * @return 未知的表达式类型返回null
	 * @throws Exception
	 */
	public ServerValueResult getServerValue(Condition condition, String type,
			String expression) throws Exception {

		try {

			if (expression == null || expression.length() == 0) {
				throw new Exception("生成查询失败，服务计算表达式定义错误:" + expression);
			}

			String content = "";
			String valueType;

			// The type is the text before the first colon, and content is everything after it.
			// With no colon the whole expression is the type and content stays empty, as in now or
			// current_date.
			int p = expression.indexOf(":");
			if (p == -1) {
				valueType = expression;
			} else {
				valueType = expression.substring(0, p).trim();
				content = expression.substring(p + 1);
			}

			if (valueType.equals("session")) {

				ServerValueResult result = new ServerValueResult();
				result.resultType = ServerValueResult.ResultType.value;

				// session:null gives a value result holding null, which generateExpression treats
				// like a missing value.
				if (content.equals("null")) {
					return result;
				}

				String[] path = content.split("\\.");
				for (int i = 0; i < path.length; i++) {
					path[i] = path[i].trim();
				}

				// The first path segment names the session attribute; the remaining segments are
				// walked by pathSearch starting at index 1.
				Object attribute = LoginSession.getCurrentAttribute(path[0]);
				result.result = pathSearch(attribute, path, 1);

				return result;

			} else if (valueType.equals("request")) {

				ServerValueResult result = new ServerValueResult();
				result.resultType = ServerValueResult.ResultType.value;

				if (content.equals("null")) {
					return result;
				}

				String[] path = content.split("\\.");
				for (int i = 0; i < path.length; i++) {
					path[i] = path[i].trim();
				}

				// Without a current request the result holds null, which counts as a missing
				// value.
				HttpServletRequest request = LoginSession.getCurrentRequest();
				if (request == null) {
					return result;
				}

				// A request attribute takes precedence over a request parameter of the same name.
				// The parameter is used only when no such attribute exists.
				Object attribute = request.getAttribute(path[0]);
				if (attribute != null) {

					result.result = pathSearch(attribute, path, 1);
					return result;
				}

				String value = request.getParameter(path[0]);

				result.result = pathSearch(value, path, 1);

				return result;
			} else if (valueType.equals("current_date")
					|| valueType.equals("now")) {

				ServerValueResult result = new ServerValueResult();
				result.resultType = ServerValueResult.ResultType.value;
				result.result = new Date();

				return result;
			} else if (valueType.equals("ml_children")) {
				// ml_children takes its comma-separated arguments from content and produces an SQL
				// fragment rather than a value.
				return doMLChildren(condition, content.split(","));
			} else if (valueType.equals("param")) {
				ServerValueResult result = new ServerValueResult();
				result.resultType = ServerValueResult.ResultType.value;
				// param reads the named parameter and converts it with the given value type. For
				// an in condition, the comma-separated value becomes an array through
				// getArrayValue. condition.type is parsed as a number, so any condition reaching
				// this branch needs a numeric type.
				if (params != null) {
					boolean isList = false;
					if (Double.valueOf(condition.type).intValue() == ExpressionType.in) {
						isList = true;
					}

					if (isList) {
						result.result = getArrayValue(type,
								params.get(content));
					} else {
						result.result = convertToValue(type,
								params.get(content));
					}

				} else {
					result.result = null;
				}
				return result;
			} else if (valueType.equals("sql")) {
				ServerValueResult result = new ServerValueResult();
				result.resultType = ServerValueResult.ResultType.sql;
				result.result = content;
				return result;
			}

		} catch (EvalError e) {
			throw new Exception("生成查询失败，无法获取查询定义中的表达式值。" + e.getMessage());
		}

		// An unknown type returns null, which the caller treats as a missing value.
		return null;

	}

	/**
	 * 生成分类实体中某个节点的所有下级节点的条件子句
	 * 
	 * @param condition
	 * @param args
	 * @return
	 * @throws Exception
	 */
	private ServerValueResult doMLChildren(Condition condition, String[] args)
			throws Exception {

		// Turns ml_children:id into a range test on the hierarchy code of the left entity,
		// covering the node and everything below it. An argument containing ${ is looked up as a
		// parameter key using its whole text, so ${deptId} needs a parameter named exactly
		// ${deptId}. When that key is absent, the method returns null and the condition counts as
		// missing.
		String multiLevelId;
		if (args.length != 1) {
			throw new Exception("生成查询失败，服务计算表达式定义错误: ml_children 必须指定一个参数");
		}

		multiLevelId = args[0].trim();
		if (multiLevelId.indexOf("${") != -1) {
			multiLevelId = params.get(multiLevelId);
		}

		if (multiLevelId == null)
			return null;

		// 获取当前实体的分类层次信息
		String leftEntity = condition.leftEntity;
		if (leftEntity == null) {
			throw new Exception("生成查询失败，服务计算表达式定义错误: ml_children 中未指定所属实体");
		}

		String leftAlias = aliasMap.get(leftEntity);

		DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(leftEntity);
		// A multilevel value of 0 marks a flat entity. Depths other than 3, 4 or 5 are rejected by
		// the switch below.
		if (entity.getMultilevel() == 0) {
			throw new Exception("生成查询失败，服务计算表达式定义错误: ml_children 只能应用于分类实体中");
		}

		// Id 0 yields an empty SQL fragment, so generateExpression returns an empty string and the
		// condition drops out, leaving the entity unrestricted.
		if (multiLevelId.trim().equals("0")) {
			ServerValueResult result = new ServerValueResult();
			result.resultType = ServerValueResult.ResultType.sql;
			result.result = "";
			return result;
		}

		// The node row is cached in entityMap, so repeated ml_children conditions on the same id
		// query the database once.
		Map<String, Object> mapData = getEntity(leftEntity, multiLevelId);

		if (mapData == null) {
			throw new Exception("生成查询失败，服务计算表达式定义错误: ml_children 中指定的实体对象不存在");
		}

		long mlCode = (Long) mapData.get(WorkshopService.FIELD_ML_CODE);
		int mlLevel = (Integer) mapData.get(WorkshopService.FIELD_ML_LEVEL);
		int mlType = entity.getMultilevel();

		int jumpBits = 0;

		// The hierarchy depth fixes how many bits each level takes in the code: depth 3 uses 20
		// bits per level, depth 4 uses 16 and depth 5 uses 12. That gives 60, 64 and 60 bits in
		// total.
		switch (mlType) {
		case 3:
			jumpBits = 20;
			break;
		case 4:
			jumpBits = 16;
			break;
		case 5:
			jumpBits = 12;
			break;
		default:
			throw new Exception("不支持当前的分类层次：" + mlType);
		}

		int mlSubLevel = mlType - mlLevel;
		int shiftBits = mlSubLevel * jumpBits;

		// Shifting out the levels below the node, adding one at the node's own level and shifting
		// back gives the first code after its subtree. With depth 3 and a node at level 1,
		// shiftBits is (3-1)*20 = 40, so a code of 5<<40 gives a maximum of 6<<40. The condition
		// keeps codes from 5<<40 up to, but not including, 6<<40. The unsigned shift reads the
		// upper part without sign extension.
		long mlMaxCode = ((mlCode >>> shiftBits) + 1) << shiftBits;

		StringBuilder sb = new StringBuilder();

		sb.append(" ").append(leftAlias).append(".").append(WorkshopService.FIELD_ML_CODE);
		sb.append(" >= ").append(mlCode);
		sb.append(" and ").append(leftAlias).append(".").append(WorkshopService.FIELD_ML_CODE);
		sb.append(" < ").append(mlMaxCode);

		ServerValueResult result = new ServerValueResult();
		result.resultType = ServerValueResult.ResultType.sql;
		result.result = sb.toString();

		return result;

	}

	/**
	 * 生成某个实体的ML_CHILDREN Clause
	 * 
	 * @param entityName
	 * @param alias
	 * @param mapData
	 * @return
	 * @throws Exception
	 */
	public static String getMLChildrenClause(String entityName, String alias,
			Map<String, Object> mapData) throws Exception {

		// Same range computation as doMLChildren, for callers that already hold the node's row.
		// mapData must carry the hierarchy code as a Long and the level as an Integer. A null or
		// empty alias gives unqualified column names.
		long mlCode = (Long) mapData.get(WorkshopService.FIELD_ML_CODE);
		int mlLevel = (Integer) mapData.get(WorkshopService.FIELD_ML_LEVEL);

		DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(entityName);
		if (entity.getMultilevel() == 0) {
			throw new Exception("生成查询失败，服务计算表达式定义错误: ml_children 只能应用于分类实体中");
		}

		int mlType = entity.getMultilevel();

		int jumpBits = 0;

		switch (mlType) {
		case 3:
			jumpBits = 20;
			break;
		case 4:
			jumpBits = 16;
			break;
		case 5:
			jumpBits = 12;
			break;
		default:
			throw new Exception("不支持当前的分类层次：" + mlType);
		}

		int mlSubLevel = mlType - mlLevel;
		int shiftBits = mlSubLevel * jumpBits;

		long mlMaxCode = ((mlCode >>> shiftBits) + 1) << shiftBits;

		StringBuilder sb = new StringBuilder();

		sb.append(" ");
		if (alias != null && alias.length() > 0) {
			sb.append(alias).append(".");
		}
		sb.append(WorkshopService.FIELD_ML_CODE);
		sb.append(" >= ").append(mlCode);
		sb.append(" and ");
		if (alias != null && alias.length() > 0) {
			sb.append(alias).append(".");
		}
		sb.append(WorkshopService.FIELD_ML_CODE);
		sb.append(" < ").append(mlMaxCode);

		return sb.toString();

	}

	/**
	 * Splits a comma-separated value and converts each part by the value type, which defaults to
	 * string; string parts are returned as split, without trimming. Numeric parts are parsed
	 * strictly, so 1, 2 as integers fails on the space before 2. A null value gives null, and a
	 * type without a branch, such as datetime, gives an empty array.
	 */
	public static Object[] getArrayValue(String valueType, String value)
			throws Exception {
		List list = new ArrayList();

		if (value == null)
			return null;

		String[] values = value.split(",");
		if (valueType == null || valueType.length() == 0) {
			valueType = ValueType.VT_STRING;
		}

		if (valueType.equals(ValueType.VT_STRING)) {
			return values;
		}

		if (valueType.equals(ValueType.VT_INTEGER)) {
			for (int i = 0; i < values.length; i++) {
				list.add(Integer.valueOf(values[i]));
			}
			return list.toArray();
		} else if (valueType.equals(ValueType.VT_LONG)) {
			for (int i = 0; i < values.length; i++) {
				list.add(Long.valueOf(values[i]));
			}
			return list.toArray();
		} else if (valueType.equals(ValueType.VT_BOOLEAN)) {
			for (int i = 0; i < values.length; i++) {
				list.add(Boolean.valueOf(values[i]));
			}
			return list.toArray();
		} else if (valueType.equals(ValueType.VT_FLOAT)) {
			for (int i = 0; i < values.length; i++) {
				list.add(Float.valueOf(values[i]));
			}
			return list.toArray();
		} else if (valueType.equals(ValueType.VT_DOUBLE)) {
			for (int i = 0; i < values.length; i++) {
				list.add(Double.valueOf(values[i]));
			}
			return list.toArray();
		}
		return list.toArray();
	}

	/**
	 * Converts only String values. Anything else, including null, is returned unchanged, and so is
	 * a string whose type matches no branch. A datetime string is read as epoch milliseconds.
	 * Boolean.valueOf yields true only for true in any letter case.
	 */
	public static Object convertToValue(String valueType, Object value)
			throws Exception {
		if (valueType == null || valueType.length() == 0) {
			valueType = ValueType.VT_STRING;
		}

		if (value instanceof String) {
			String sValue = (String) value;
			if (valueType.equals(ValueType.VT_STRING)) {
				return value;
			}

			if (valueType.equals(ValueType.VT_INTEGER)) {
				return NumberUtil.toInt(sValue);

			} else if (valueType.equals(ValueType.VT_LONG)) {

				return NumberUtil.toLong(sValue);

			} else if (valueType.equals(ValueType.VT_BOOLEAN)) {
				return Boolean.valueOf(sValue);

			} else if (valueType.equals(ValueType.VT_FLOAT)) {

				return NumberUtil.toFloat(sValue);

			} else if (valueType.equals(ValueType.VT_DOUBLE)) {
				return Double.valueOf(sValue);
			} else if (valueType.equals(ValueType.VT_DATETIME)) {
				long timestamp = NumberUtil.toLong(sValue.trim());
				Date dateValue = new Date();
				dateValue.setTime(timestamp);
				return dateValue;
			}
		}

		return value;
	}

	/**
	 * Turns one condition into a fragment, recording each bound value in usedParams under the name
	 * the fragment uses. An empty result means the condition is left out: a missing type, an
	 * optional condition without a value, or a server value yielding an empty SQL fragment. The
	 * steps are: resolve the left side and any property right sides to alias.field, then resolve
	 * the values of right and right2, then render by operator.
	 */
	String generateExpression(Condition condition) throws Exception {

		String statement = "";

		if (condition.type == null || condition.type.length() == 0) {
			return statement;
		}

		// The type goes through Double, so both 5 and 5.0 select eq. A non-numeric type throws
		// NumberFormatException.
		int type = Double.valueOf(condition.type).intValue();

		switch (type) {
		case ExpressionType.and:
			statement = generateAND(condition.el);
			return statement;
		case ExpressionType.or:
			statement = generateOR(condition.el);
			return statement;
		case ExpressionType.not:
			statement = generateNOT(condition.el);
			return statement;
		}
		boolean hasOption = condition.option;

		String paramName = "";
		String left = condition.left;
		String right = condition.right;
		String leftEntity = condition.leftEntity;
		String leftField = condition.leftField;
		String rightEntity = condition.rightEntity;
		String rightField = condition.rightField;
		String right2 = condition.right2;
		String right2Entity = condition.right2Entity;
		String right2Field = condition.right2Field;
		String rightVT = condition.rightVT;
		String rightVT2 = condition.rightVT2;
		String valueType = condition.valueType;

		StringBuilder sb = new StringBuilder();
		String alias;

		// With leftEntity and leftField set, left becomes alias.field, or the bare field when the
		// entity has no alias. paramName becomes Entity_field, such as Order_amount, which is the
		// default parameter key for val conditions.
		if (leftEntity != null && leftEntity.trim().length() > 0
				&& leftField != null && leftField.trim().length() > 0) {

			paramName = sb.append(leftEntity).append("_").append(leftField)
					.toString();

			alias = aliasMap.get(leftEntity);

			sb.setLength(0);
			if (alias != null) {
				left = sb.append(alias).append(".").append(leftField).toString();
			} else {
				left = leftField;
			}
		}

		// A right side of type prop names another column. It is resolved to alias.field the same
		// way and is never bound as a parameter.
		if (rightVT != null && rightVT.equals("prop") && rightEntity != null
				&& rightEntity.trim().length() > 0 && rightField != null
				&& rightField.trim().length() > 0) {

			alias = aliasMap.get(rightEntity);
			sb.setLength(0);
			if (alias != null) {
				right = sb.append(alias).append(".").append(rightField)
						.toString();
			} else {
				right = rightField;

			}

		}

		if (rightVT2 != null && rightVT2.equals("prop") && right2Entity != null
				&& right2Entity.trim().length() > 0 && right2Field != null
				&& right2Field.trim().length() > 0) {

			alias = aliasMap.get(right2Entity);

			sb.setLength(0);
			if (alias != null) {
				right2 = sb.append(alias).append(".").append(right2Field)
						.toString();
			} else {
				right2 = right2Field;

			}

		}

		if (left == null || left.length() == 0) {
			throw new Exception("查询定义存在配置错误：条件表达式不完整。");
		}

		// 右变量为SQL片段时，直接与左变量拼接
		if (right != null && rightVT.equals("sql")) {

			sb.setLength(0);
			sb.append(left).append(" ").append(right);
			statement = sb.toString();
			return statement;
		}

		// 参数上下文中不存在相应的数据值时，可选条件被忽略
		if (right != null && rightVT.equals("param")) {
			// The presence check looks at the key only. A key present with a null value passes
			// here and is caught by the null-value check further down.
			if (!params.containsKey(right)) {
				if (hasOption) {
					return "";
				} else {
					if (alwaysGenerateSQL) {
						// do nothing
					} else {
						throw new Exception("执行查询所需的参数不足：" + right);
					}
				}
			}
		}

		// 以左名作为查询的默认参数名
		Object value = null;
		Object value2 = null;
		boolean simpleParamType = false;
		boolean simpleParamType2 = false;

		// rightName and right2Name start as the right texts. For val conditions they become the
		// parameter keys, so they name the placeholders in the fragment.
		String rightName = right;
		String right2Name = right2;
		if (right != null) {
			simpleParamType = rightVT.equals("val");

			boolean isList = false;
			if (type == ExpressionType.in) {
				isList = true;
			}

			if (rightVT.equals("param")) {

				if (isList) {
					value = getArrayValue(valueType, params.get(right));
				} else {
					value = convertToValue(valueType, params.get(right));
				}

			} else if (rightVT.equals("val")) {
				// A val condition takes its value from the parameters, under the condition's uid
				// or, without one, under paramName; the text of right is not used as the value. A
				// boolean is later written inline as 1 or 0. Every other single value turns
				// simpleParamType off and is bound as a named parameter under the key.
				String key = condition.uid;
				if (key == null || key.length() == 0) {
					key = paramName;
				}
				if (params.containsKey(key)) {
					String valueString = params.get(key);
					rightName = key;

					if (isList) {
						value = getArrayValue(valueType, valueString);
					} else {
						value = convertToValue(valueType, valueString);
						// 字符串值与数值一样以参数传入
						if (ValueType.VT_BOOLEAN.equals(valueType)) {
							if ((Boolean) value == true) {
								value = 1;
							} else {
								value = 0;
							}

						} else {
							simpleParamType = false;
						}

					}

				}
			} else if (rightVT.equals("svrval")) {
				// A server value of type sql becomes the whole fragment, replacing left and the
				// operator. ml_children works this way, producing a code range on the left
				// entity's alias.
				ServerValueResult result = getServerValue(condition, valueType,
						right);
				if (result == null) {
					if (hasOption) {
						return "";
					} else {
						if (alwaysGenerateSQL) {
							// do nothing
						} else {
							throw new Exception("执行查询所需的参数不足：" + right);
						}
					}
				}

				if (result != null && result.resultType == ServerValueResult.ResultType.sql) {
					return result.result.toString();
				}

				value = result != null ? result.result : null;

			}

			// With alwaysGenerateSQL, a missing mandatory value becomes the string ?, so the text
			// can still be generated without the value.
			if (!rightVT.equals("prop") && value == null) {
				if (hasOption) {
					return "";
				} else {
					if (alwaysGenerateSQL) {
						value = "?";
					} else {
						throw new Exception("执行查询所需的参数不足：" + right);
					}
				}
			}

		}

		if (right2 != null) {
			simpleParamType2 = rightVT2.equals("val");

			if (rightVT2.equals("param")) {

				value2 = convertToValue(valueType, params.get(right2));

			} else if (rightVT2.equals("val")) {
				String key = condition.uid;
				if (key == null || key.length() == 0) {
					key = paramName;
				}
				// The second value of a val condition is looked up under the first key plus 2, for
				// example Order_date2 when the first key is Order_date.
				String key2 = key + "2";

				if (params.containsKey(key2)) {
					String valueString = params.get(key2);
					right2Name = key2;

					value2 = convertToValue(valueType, valueString);
					if (ValueType.VT_BOOLEAN.equals(valueType)) {
						if ((Boolean) value2 == true) {
							value2 = 1;
						} else {
							value2 = 0;
						}

					} else {
						simpleParamType2 = false;
					}

				}
			} else if (rightVT2.equals("svrval")) {
				ServerValueResult result = getServerValue(condition, valueType,
						right2);
				if (result == null) {
					if (hasOption) {
						return "";
					} else {
						if (alwaysGenerateSQL) {
							// do nothing
						} else {
							throw new Exception("执行查询所需的参数不足：" + right2);
						}
					}
				}

				if (result != null && result.resultType == ServerValueResult.ResultType.sql) {
					return result.result.toString();
				}
				value2 = result != null ? result.result : null;
			}

			if (!rightVT2.equals("prop") && value2 == null) {
				if (hasOption) {
					return "";
				} else {
					if (alwaysGenerateSQL) {
						value2 = "?";
					} else {
						throw new Exception("执行查询所需的参数不足：" + right2);
					}
				}
			}
		}

		sb.setLength(0);

		switch (type) {
		case ExpressionType.ge:
			// Only ge turns an empty prop right side, or a null value, into is null. The other
			// comparisons throw in those cases.
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					sb.append(left).append(" is null ");
				} else {
					sb.append(left).append(" >= ").append(right);
				}

			} else {
				if (value == null) {
					sb.append(left).append(" is null ");
				} else {
					// simpleParamType stays true only for val conditions whose value is a boolean,
					// a list, or the ? placeholder, and such values are written inline. Everything
					// else is bound as :name and stored in usedParams.
					if (simpleParamType) {
						sb.append(left).append(" >= ").append(value);
					} else {
						sb.append(left).append(" >= :").append(rightName);
						usedParams.put(rightName, value);
					}

				}
			}
			return sb.toString();

		case ExpressionType.le:
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					throw new Exception("查询定义存在配置错误：属性名称不足。");
				}
				sb.append(left).append("<=").append(right);

			} else {
				if (value == null) {
					throw new Exception("执行查询所需的参数不足：" + right);
				}
				// Renaming with _MT keeps an end-of-day value from overwriting an unchanged
				// binding of the same name. For example, a ge and an le condition on one field
				// without uid both use the key Order_date; ge binds midnight under Order_date and
				// le binds 23:59:59 under Order_date_MT. Only hours, minutes and seconds are
				// checked, so milliseconds are kept as they were.
				if (value instanceof Date) {
					// 此处判别日期是否只有年月日，如果有，则补齐23：59：59的时分秒
					Calendar cals = java.util.Calendar.getInstance();
					cals.setTime((Date) value);
					int hour = cals.get(Calendar.HOUR_OF_DAY);
					int min = cals.get(Calendar.MINUTE);
					int sec = cals.get(Calendar.SECOND);
					if (hour == 0 && min == 0 && sec == 0) {
						cals.set(Calendar.HOUR_OF_DAY, 23);
						cals.set(Calendar.MINUTE, 59);
						cals.set(Calendar.SECOND, 59);
						value = cals.getTime();
						rightName = rightName + "_MT";
					}
				}
				if (simpleParamType) {
					sb.append(left).append(" <= ").append(value);
				} else {
					sb.append(left).append(" <= :").append(rightName);
					usedParams.put(rightName, value);
				}
			}
			return sb.toString();

		case ExpressionType.eq:
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					throw new Exception("查询定义存在配置错误：属性名称不足。");
				}
				sb.append(left).append(" = ").append(right);

			} else {
				if (value == null) {
					throw new Exception("执行查询所需的参数不足：" + right);
				} else {
					if (simpleParamType) {
						sb.append(left).append(" = ").append(value);
					} else {
						sb.append(left).append(" = :").append(rightName);
						usedParams.put(rightName, value);
					}

				}
			}
			return sb.toString();

		case ExpressionType.like:
		case ExpressionType.ilike:
			if (value == null) {
				throw new Exception("执行查询所需的参数不足：" + right);
			} else {
				// like and ilike render the same text and always bind the pattern, so the value
				// must be a String. generateLikeString strips one surrounding quote on each side
				// and adds % on both ends unless the text already has one: abc becomes %abc%, and
				// ab% stays ab%.
				String likeString = generateLikeString((String) value);
				sb.append(left).append(" like :").append(rightName);
				usedParams.put(rightName, likeString);
			}
			return sb.toString();

		case ExpressionType.in:
			if (value == null) {
				throw new Exception("执行查询所需的参数不足：" + right);
			} else {
				// An array from getArrayValue expands to one parameter per element, named by
				// appending the index. A right of ids with two values gives in (:ids0,:ids1) and
				// binds ids0 and ids1.
				if (value instanceof Object[]) {
					sb.append(left).append(" in (");

					for (int i = 0; i < ((Object[]) value).length; i++) {
						if (i > 0) {
							sb.append(",");
						}
						sb.append(":").append(rightName).append(i);
						usedParams.put(rightName + i, ((Object[]) value)[i]);
					}
					sb.append(") ");
				} else {
					if (simpleParamType) {
						sb.append(left).append(" in (:").append(paramName)
								.append(") ");
						usedParams.put(paramName, value);
					} else {
						sb.append(left).append(" in (:").append(rightName)
								.append(") ");
						usedParams.put(rightName, value);
					}

				}
			}

			return sb.toString();

		case ExpressionType.between:
			if (value2 == null) {
				throw new Exception("执行查询所需的参数不足：" + right2);
			}
			sb.append(left).append(" between ");

			// The lower bound follows the same inline-or-bind rule as the other comparisons. The
			// upper bound gets the same midnight-to-23:59:59 adjustment and _MT renaming that le
			// uses.
			if (simpleParamType) {
				sb.append(value);
			} else {
				sb.append(":").append(rightName);
				usedParams.put(rightName, value);
			}

			if (value2 instanceof Date) {
				// 此处判别日期是否只有年月日，如果有，则补齐23：59：59的时分秒
				Calendar cals = java.util.Calendar.getInstance();
				cals.setTime((Date) value2);
				int hour = cals.get(Calendar.HOUR_OF_DAY);
				int min = cals.get(Calendar.MINUTE);
				int sec = cals.get(Calendar.SECOND);
				if (hour == 0 && min == 0 && sec == 0) {
					cals.set(Calendar.HOUR_OF_DAY, 23);
					cals.set(Calendar.MINUTE, 59);
					cals.set(Calendar.SECOND, 59);
					value2 = cals.getTime();
					right2Name = right2Name + "_MT";
				}
			}

			if (simpleParamType2) {
				sb.append(" and ").append(value2);
			} else {
				sb.append(" and :").append(right2Name);
				usedParams.put(right2Name, value2);
			}

			return sb.toString();

		case ExpressionType.gt:
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					throw new Exception("查询定义存在配置错误：属性名称不足。");
				}
				sb.append(left).append(" > ").append(right);

			} else {
				if (value == null) {
					throw new Exception("执行查询所需的参数不足：" + right);
				} else if (simpleParamType) {
					sb.append(left).append(" > ").append(value);
				} else {
					sb.append(left).append(" > :").append(rightName);
					usedParams.put(rightName, value);
				}
			}
			return sb.toString();

		case ExpressionType.lt:
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					throw new Exception("查询定义存在配置错误：属性名称不足。");
				}
				sb.append(left).append("<").append(right);

			} else {
				if (value == null) {
					throw new Exception("执行查询所需的参数不足：" + right);
				} else {

					// 小于只有年月日的日期时不补齐时分秒，当天的数据不在其内
					if (simpleParamType) {
						sb.append(left).append(" < ").append(value);
					} else {
						sb.append(left).append(" < :").append(rightName);
						usedParams.put(rightName, value);
					}
				}
			}
			return sb.toString();

		case ExpressionType.ne:
			if (rightVT.equals("prop")) {
				if (right == null || right.length() == 0) {
					throw new Exception("查询定义存在配置错误：属性名称不足。");
				}
				sb.append(left).append("!=").append(right);

			} else {
				if (value == null) {
					throw new Exception("执行查询所需的参数不足：" + right);
				} else {
					if (simpleParamType) {
						sb.append(left).append(" != ").append(value);
					} else {
						sb.append(left).append(" != :").append(rightName);
						usedParams.put(rightName, value);
					}

				}
			}
			return sb.toString();
		// These two need only the left side, and any value given is ignored. Types without a case
		// here, such as eqProperty, idEq, isEmpty or the size types, fall to default and throw.
		case ExpressionType.isNotNull:
			sb.append(left).append(" is not null ");
			return sb.toString();
		case ExpressionType.isNull:
			sb.append(left).append(" is null ");
			return sb.toString();
		default:
			throw new Exception("查询定义存在配置错误：错误的条件类型" + type);
		}
	}

	/**
	 * Renders the element's nested exp children, skips empty ones, joins the rest with and and
	 * wraps the result in brackets, so a and b gives (a and b). When no child is non-empty, the
	 * whole group is empty and drops out.
	 */
	private String generateAND(Element andClause) throws Exception {
		if (andClause == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		List expressions = andClause.selectNodes("exp");
		String statement = "";
		for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
			Element expressionEl = (Element) iterator.next();
			Condition condition = elementToCondition(expressionEl);
			statement = generateExpression(condition);
			if (statement == null || statement.length() == 0) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(statement);
		}

		if (sb.length() == 0) {
			return "";
		}

		sb.insert(0, "(");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Works like generateAND but joins with or, giving (a or b). The brackets keep the or from
	 * mixing with the surrounding and.
	 */
	private String generateOR(Element orClause) throws Exception {
		if (orClause == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		List expressions = orClause.selectNodes("exp");
		String statement = "";
		for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
			Element expressionEl = (Element) iterator.next();
			Condition condition = elementToCondition(expressionEl);
			statement = generateExpression(condition);
			if (statement == null || statement.length() == 0) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(" or ");
			}
			sb.append(statement);
		}

		if (sb.length() == 0) {
			return "";
		}

		sb.insert(0, "(");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Joins the children with and, then negates the group, so a and b gives not (a and b).
	 */
	private String generateNOT(Element notClause) throws Exception {
		if (notClause == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		List expressions = notClause.selectNodes("exp");
		String statement = "";
		for (Iterator iterator = expressions.iterator(); iterator.hasNext();) {
			Element expressionEl = (Element) iterator.next();
			Condition condition = elementToCondition(expressionEl);
			statement = generateExpression(condition);
			if (statement == null || statement.length() == 0) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(" and ");
			}
			sb.append(statement);
		}

		if (sb.length() == 0) {
			return "";
		}

		sb.insert(0, "not (");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * An empty pattern gives empty. A lone quote, or two quotes, leaves empty content, which then
	 * becomes %%.
	 */
	private String generateLikeString(String likePattern) {
		if (likePattern.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		int start = 0;
		int length = likePattern.length();
		char c = likePattern.charAt(0);
		if (c == '\'' || c == '"') {
			start = 1;
			length -= 1;
		}
		c = likePattern.charAt(likePattern.length() - 1);
		if (c == '\'' || c == '"') {
			length -= 1;
		}
		String content = length > 0 ? likePattern.substring(start, start + length) : "";

		if (content.indexOf("%") != -1) {
			return content;
		}

		sb.append("%").append(content).append("%");

		return sb.toString();
	}

	/**
	 * 生成函数调用的字符串
	 * 
	 * @param functionName
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public String getFunctionString(String functionName, List<String> args)
			throws Exception {
		// Joins the arguments with commas inside brackets: max with a0.x gives max(a0.x), and an
		// empty list gives max().
		StringBuilder sb = new StringBuilder();
		sb.append(functionName).append("(");
		for (int i = 0; i < args.size(); i++) {
			if (i > 0)
				sb.append(",");
			sb.append(args.get(i));
		}
		sb.append(")");
		return sb.toString();
	}

	public String getSelectClause() {
		return select;
	}

	public String getFromClause() {
		return from;
	}

	public String getWhereClause() {
		return where;
	}

	public String getOtherClause() {
		return other;
	}

	/**
	 * Built once and cached in sql, so clause fields changed afterwards are not reflected, and a
	 * MultilevelGroupSQL statement set earlier is returned as is. An empty select gives SELECT *
	 * in native mode and no select part in HQL. Customer SQL follows FROM and the table list
	 * directly, so any WHERE keyword has to be part of that text.
	 */
	public String getSql() {
		if (sql == null) {

			StringBuilder sb = new StringBuilder();

			if (select.length() == 0) {
				if (nativeSQL) {
					sb.append("SELECT ").append(" * ");
				}
			} else {
				sb.append("SELECT ").append(select).append(" ");
			}

			sb.append("FROM ").append(from).append(" ");
			if (customerSQL != null && customerSQL.trim().length() > 0) {
				sb.append(customerSQL);
			} else {

				if (where != null && where.length() > 0) {
					sb.append("WHERE ").append(where).append(" ");
				}

				sb.append(other);
			}
			this.sql = sb.toString();
		}
		return this.sql;
	}

	/**
	 * Describes the result columns from the definition rather than from the generated SQL. It
	 * lists other fields that have a name, resolved per database as in the select, then one Entity
	 * element per entity with a field element for each field. The output looks like
	 * <head><other><field uid=.. alias=.. /></other><Entity name=.. uid=..><field uid=.. type=..
	 * name=.. /></Entity></head>.
	 */
	public String getHeadXml() {
		if (sqlGenerator != null) {
			return sqlGenerator.getHeadXml();
		}

		StringBuilder sb = new StringBuilder();

		List enties = queryEl.selectNodes("select/Entity");

		StringBuilder sbName = new StringBuilder();

		sb.append("<head>");

		List otherFields = queryEl.selectNodes("select/other/field");
		sb.append("<other>");
		for (Iterator iterator2 = otherFields.iterator(); iterator2.hasNext();) {

			Element fieldEl = (Element) iterator2.next();
			String uid = fieldEl.attributeValue("uid");
			String name = fieldEl.attributeValue("name");
			String alias = fieldEl.attributeValue("alias");

			sbName.setLength(0);
			sbName.append(databaseName).append("Name");

			String fieldName = fieldEl.attributeValue(sbName.toString());
			if (fieldName != null && fieldName.trim().length() > 0) {
				name = fieldName;
			}

			if (name == null || name.trim().length() == 0) {
				continue;
			}

			sb.append("<field uid=\"").append(uid).append("\" ");

			if (alias != null && alias.trim().length() > 0) {
				sb.append("alias=\"").append(alias).append("\" />");
			} else {
				sb.append("/>");
			}
		}
		sb.append("</other>");

		for (Iterator iterator1 = enties.iterator(); iterator1.hasNext();) {
			Element enityEl = (Element) iterator1.next();
			String name = enityEl.attributeValue("name");
			String uid = enityEl.attributeValue("uid");

			sb.append("<Entity ");
			sb.append("name=\"").append(name).append("\" ");
			sb.append("uid=\"").append(uid).append("\">");

			// field
			List fields = enityEl.selectNodes("field");

			for (Iterator iterator3 = fields.iterator(); iterator3.hasNext();) {
				Element fieldEl = (Element) iterator3.next();
				name = fieldEl.attributeValue("name");
				uid = fieldEl.attributeValue("uid");
				String alias = fieldEl.attributeValue("alias");

				String type = fieldEl.attributeValue("type");

				sb.append("<field uid=\"").append(uid).append("\" ");
				sb.append("type=\"").append(type).append("\" ");
				sb.append("name=\"").append(name).append("\" ");

				// long fields marked as currency carry the currency flag
				if ("long".equals(type)) {
					String currency = fieldEl.attributeValue("currency");
					if ("true".equals(currency)) {
						sb.append(" currency=\"").append("true").append("\" ");
					}
				}

				if (alias != null && alias.trim().length() > 0) {
					sb.append("alias=\"").append(alias).append("\" />");
				} else {
					sb.append("/>");
				}

			}
			sb.append("</Entity>");
		}
		sb.append("</head>");
		return sb.toString();
	}

	/**
	 * Returns a JSON array of column keys in select-column order: other.alias, or other.uid when
	 * there is no alias, then Entity.field. Relation and principal fields take two keys each. For
	 * example, the keys other.total, Order.amount, Order.owner_id and Order.owner_label, each
	 * quoted.
	 */
	public String getHeadJson() {
		if (sqlGenerator != null) {
			return sqlGenerator.getHeadJson();
		}
		StringBuilder sb = new StringBuilder();

		List enties = queryEl.selectNodes("select/Entity");
		StringBuilder sbName = new StringBuilder();

		boolean hasPreviousField = false;

		sb.append("[");

		List otherFields = queryEl.selectNodes("select/other/field");
		for (Iterator iterator2 = otherFields.iterator(); iterator2.hasNext();) {

			Element fieldEl = (Element) iterator2.next();
			String uid = fieldEl.attributeValue("uid");
			String name = fieldEl.attributeValue("name");
			String alias = fieldEl.attributeValue("alias");

			sbName.setLength(0);
			sbName.append(databaseName).append("Name");

			String fieldName = fieldEl.attributeValue(sbName.toString());
			if (fieldName != null && fieldName.trim().length() > 0) {
				name = fieldName;
			}

			if (name == null || name.trim().length() == 0) {
				continue;
			}

			if (hasPreviousField == true)
				sb.append(",");

			if (alias != null && alias.trim().length() > 0) {
				sb.append(
						"\"other.").append(alias)
						.append("\"");
			} else {
				sb.append("\"other.").append(uid).append("\"");
			}
			hasPreviousField = true;
		}

		for (Iterator iterator1 = enties.iterator(); iterator1.hasNext();) {
			Element enityEl = (Element) iterator1.next();
			String name = enityEl.attributeValue("name");

			// field
			List fields = enityEl.selectNodes("field");

			for (Iterator iterator3 = fields.iterator(); iterator3.hasNext();) {
				Element fieldEl = (Element) iterator3.next();
				name = fieldEl.attributeValue("name");

				String type = fieldEl.attributeValue("type", "");

				if (hasPreviousField == true)
					sb.append(",");
				if (type.equals("relation")) {

					sb.append("\"").append(enityEl.attributeValue("name"))
							.append(".").append(name).append("_id\"");

					sb.append(",\"").append(enityEl.attributeValue("name"))
							.append(".").append(name).append("_label\"");

				} else if (type.equals("principal")) {

					sb.append("\"").append(enityEl.attributeValue("name"))
							.append(".").append(name).append("_id\"");

					sb.append(",\"").append(enityEl.attributeValue("name"))
							.append(".").append(name).append("_name\"");

				} else {
					sb.append("\"").append(enityEl.attributeValue("name"))
							.append(".").append(name).append("\"");
				}

				hasPreviousField = true;

			}

		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * 数据获取接口
	 * 
	 * @param context
	 * @param firstResult
	 * @param maxResults
	 * @return
	 * @throws Exception
	 */
	public List getResultList(SessionContext context, int firstResult,
			int maxResults) throws Exception {

		// The head is computed before the query runs. It is inserted at index 0 of the list for
		// the first page or when ALWAYS_INSERT_HEAD is true, so callers must skip that row, and
		// the list must accept insertion. The version 1.0 Hibernate path returns right after the
		// query, so it never gets a head row.
		String head = getHeadXml();
		List result = null;

		// The external implementer receives the head, the statement and the bound values, and
		// handles paging itself.
		if (entityImplementer != null) {
			result = entityImplementer.executeQuery(head, getSql(), usedParams,
					firstResult, maxResults);
		} else {
			if (version.equals("1.0")) {
				Query query = getQuery(context);

				query.setFirstResult(firstResult);
				// A maxResults of zero or less leaves the row count unlimited; firstResult is
				// always applied.
				if (maxResults > 0) {
					query.setMaxResults(maxResults);
				}

				return query.list();

			} else {
				Query qry = getQuery(context);
				qry.setFirstResult(firstResult);
				if (maxResults > 0) {
					qry.setMaxResults(maxResults);
				}
				result = qry.list();

			}

		}

		String headType = null;
		String alwaysInsertHead = params.get(Parameter.ALWAYS_INSERT_HEAD);
		headType = params.get(Parameter.HEAD_TYPE);
		// A JSON head is used when HEAD_TYPE is json; any other value, or none, gives the XML
		// head.
		if (Parameter.JSON_HEAD.equals(headType)) {
			if (firstResult == 0 || "true".equals(alwaysInsertHead)) {
				result.add(0, getHeadJson());
			}
		} else {
			if (firstResult == 0 || "true".equals(alwaysInsertHead)) {
				result.add(0, head);
			}
		}

		return result;

	}

	/**
	 * Builds an aggregate statement over the same from and where. A stat field
	 * function:Entity.field becomes function(alias.field) as aN, with N its position.
	 * select:Entity.field gives a plain column, and count without a dotted field gives count(*) as
	 * c. Group fields Entity.field go both into the select list and into group by. For example,
	 * sum:Order.amount grouped by Order.status with alias a0 gives SELECT sum(a0.amount) as a0
	 * ,a0.status FROM ... group by a0.status. The configured order by is left out.
	 */
	public String getStatSql(List<String> statFields, List<String> groupFields)
			throws Exception {

		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ");

		String exp;

		for (int i = 0; i < statFields.size(); i++) {
			exp = statFields.get(i);
			if (i > 0) {
				sb.append(",");
			}
			String[] splits = exp.split(":");
			if (splits.length != 2) {
				throw new Exception("统计表达式错误:" + exp);
			}

			String functionName = splits[0];
			String[] subSplits = splits[1].split("\\.");
			if (subSplits.length != 2) {
				if (functionName.equals("count")) {
					sb.append("count(*) as c ");
				} else {
					throw new Exception("统计表达式错误:" + exp);
				}
			} else {
				String entityName = subSplits[0];
				String fieldName = subSplits[1];

				String alias = aliasMap.get(entityName);

				if ("select".equals(functionName)) {
					sb.append(alias).append(".").append(fieldName)
							.append(" as a").append(i).append(" ");
				} else {
					sb.append(functionName).append("(").append(alias)
							.append(".").append(fieldName).append(") as a")
							.append(i).append(" ");
				}
			}
		}
		String groupName;

		StringBuilder groupSB = new StringBuilder();
		if (groupFields != null) {

			groupSB.append(" group by ");

			for (int i = 0; i < groupFields.size(); i++) {
				groupName = groupFields.get(i);
				String[] subSplits = groupName.split("\\.");
				String entityName = subSplits[0];
				String fieldName = subSplits[1];
				// A comma goes before each group column unless it is the very first column of the
				// select list.
				if (i > 0 || statFields.size() > 0) {
					sb.append(",");
				}

				String alias = aliasMap.get(entityName);

				sb.append(alias).append(".").append(fieldName).append(" ");

				if (i > 0) {
					groupSB.append(",");
				}
				groupSB.append(alias).append(".").append(fieldName).append(" ");

			}
		}

		sb.append("FROM ").append(from).append(" ");
		if (customerSQL != null && customerSQL.trim().length() > 0) {
			throw new Exception("系统不支持自定义查询的统计功能。");
		}
		if (where != null && where.length() > 0) {
			sb.append("WHERE ").append(where).append(" ");
		}

		if (groupFields != null && groupFields.size() > 0) {
			// A configured grouping is detected by looking for the lowercase text group by in
			// other, which generateOtherClause writes in that form.
			if (other != null && other.indexOf("group by") != -1) {
				throw new Exception("在配置了Group By子句的查询中不支持分组统计功能。");
			}
		}

		if (groupFields != null && groupFields.size() > 0) {
			sb.append(" ").append(groupSB.toString());
		}

		return sb.toString();

	}

	public List getStatList(SessionContext context, List<String> statFields,
			List<String> groupFields) throws Exception {

		// External sources are refused before any statement is built. The rest binds every
		// recorded parameter, as getQuery does.
		if (entityImplementer != null) {
			throw new Exception("不支持外部数据源的查询统计功能。");
		}

		String sql = getStatSql(statFields, groupFields);

		logger.info("stat sql : " + sql);

		org.hibernate.Query query = null;
		if (nativeSQL) {
			query = context.getHibernateSession().createSQLQuery(sql);
		} else {

			query = context.getHibernateSession().createQuery(sql);
		}

		// bind parameter to hibernate
		for (Iterator iterator = usedParams.entrySet().iterator(); iterator
				.hasNext();) {
			Entry entry = (Entry) iterator.next();
			query.setParameter((String) entry.getKey(), entry.getValue());
		}

		return query.list();

	}

	/**
	 * With a group by, counts the grouped rows by wrapping the select, from, where and group text,
	 * without order by, in a subquery named b0. For example, grouping on a0.status gives select
	 * count(*) from (SELECT ... FROM ... WHERE ... group by a0.status) b0. Without a group by, it
	 * counts rows of from plus where or customer SQL. Reading the result as a Number accepts
	 * whatever numeric type Hibernate returns.
	 */
	public long getResultCount(SessionContext context) throws Exception {

		long count = 0;

		StringBuilder sb = new StringBuilder();
		if (groupBy != null && groupBy.trim().length() > 0) {

			sb.append("select count(*) from (");

			if (select.length() == 0) {
				if (nativeSQL) {
					sb.append("SELECT ").append(" * ");
				}
			} else {
				sb.append("SELECT ").append(select).append(" ");
			}

			sb.append("FROM ").append(from).append(" ");
			if (customerSQL != null && customerSQL.trim().length() > 0) {
				sb.append(customerSQL);
			} else {

				if (where != null && where.length() > 0) {
					sb.append("WHERE ").append(where).append(" ");
				}

				sb.append(groupBy);
			}
			sb.append(") b0");

		} else {
			sb.append("select count(*) from ").append(from);
			if (customerSQL != null && customerSQL.trim().length() > 0) {
				sb.append(" ").append(customerSQL);
			} else if (where != null && where.length() > 0) {
				sb.append(" where ").append(where);
			}
		}

		if (entityImplementer != null) {
			count = entityImplementer.getResultCount(sb.toString(), usedParams);
		} else {

			org.hibernate.Query query = null;
			if (nativeSQL) {
				query = context.getHibernateSession().createSQLQuery(
						sb.toString());
			} else {
				query = context.getHibernateSession()
						.createQuery(sb.toString());
			}

			// bind parameter to hibernate
			for (Iterator iterator = usedParams.entrySet().iterator(); iterator
					.hasNext();) {
				Entry entry = (Entry) iterator.next();
				query.setParameter((String) entry.getKey(), entry.getValue());
			}

			count = ((Number) query.uniqueResult()).longValue();
		}
		return count;
	}

	// for hibernate directly
	public Query getQuery(SessionContext context) {
		// Creates a native or HQL query from getSql and binds every entry of usedParams by name.
		// Hibernate rejects a name that does not appear in the statement. The statement and its
		// values are logged at info level.
		String sql = getSql();

		org.hibernate.Query query = null;
		if (nativeSQL) {
			query = context.getHibernateSession().createSQLQuery(sql);
		} else {
			query = context.getHibernateSession().createQuery(sql);
		}

		// bind parameter to hibernate
		for (Iterator iterator = usedParams.entrySet().iterator(); iterator
				.hasNext();) {
			Entry entry = (Entry) iterator.next();
			query.setParameter((String) entry.getKey(), entry.getValue());
		}

		logger.info(sql);
		logger.info(usedParams.toString());

		return query;
	}

	/**
	 * Loads one row by numeric id with a JPA query on the given entity name, and caches it per
	 * instance under the id string. The id must parse as a long. When no row is found the result
	 * is null, which is not cached, so a later call queries again.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getEntity(String name, String id) {

		if (entityMap.containsKey(id)) {
			return entityMap.get(id);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("from ").append(name).append(" where id = :id");

		javax.persistence.Query query = em.createQuery(sb.toString());
		query.setParameter("id", Long.valueOf(id));

		List rsEntity = query.getResultList();

		if (rsEntity.size() == 0) {
			return null;
		}

		entityMap.put(id, (Map<String, Object>) rsEntity.get(0));

		return (Map<String, Object>) rsEntity.get(0);
	}

	/**
	 * Deletes the rows matching the current where clause, domain filter included when domainScope
	 * is on, from the single Entity of the definition. It uses the alias from generateSelectClause
	 * and the same table naming as the select: the table, else the DYNA_ prefix. For example:
	 * DELETE FROM DYNA_Order a0 WHERE a0.domainId = 7. More than one entity, or an entity served
	 * by an external implementer, is refused.
	 */
	public void deleteAll(SessionContext context) throws Exception {

		List enties = queryEl.selectNodes("select/Entity");
		if (enties.size() > 1) {
			throw new Exception("不能同时删除多种实体。");
		}

		Element enityEl = (Element) enties.get(0);

		StringBuilder sb = new StringBuilder();
		String name = enityEl.attributeValue("name");
		String table = enityEl.attributeValue("table");

		IEntityImplementer impl = ime.core.dynamic.EntityManager.instance()
				.getEntityImplementer(name);
		if (impl != null) {
			throw new Exception("无法删除外部数据源。");
		}
		String alias = aliasMap.get(name);

		if (nativeSQL) {
			DynamicEntity entity = ime.core.dynamic.EntityManager.instance().getEntity(name);
			if (entity != null) {
				table = entity.getTableName();
			}
			if (table != null && table.length() != 0) {
				name = table;
			} else {
				name = "DYNA_" + name;
			}
		}

		sb.append("DELETE FROM ").append(name).append(" ").append(alias)
				.append(" WHERE ").append(where).append(" ");

		org.hibernate.Query query = null;
		if (nativeSQL) {
			query = context.getHibernateSession().createSQLQuery(sb.toString());
		} else {

			query = context.getHibernateSession().createQuery(sb.toString());
		}

		// bind parameter to hibernate
		for (Iterator iterator = usedParams.entrySet().iterator(); iterator
				.hasNext();) {
			Entry entry = (Entry) iterator.next();
			query.setParameter((String) entry.getKey(), entry.getValue());
		}

		query.executeUpdate();
	}

	/**
	 * 
	 * 常见的数据库类型
	 * 
	 */
	public static class Database {
		/**
		 * Matched exactly against databaseName. The same string selects customerSQL children and
		 * the per-database name attributes, such as a MySQL child or a MySQLName attribute.
		 */
		public static final String MYSQL = "MySQL";
		public static final String SQLSERVER = "SQLServer";
		public static final String ORACLE = "Oracle";
	}

	public static class OrderType {
		/**
		 * 按顺序排列
		 */
		public static final String ASC = "0";
		/**
		 * 按倒序排列
		 */
		public static final String DESC = "1";
	}

	/**
	 * Inner class, so each instance belongs to an XmlQuery. It is filled by elementToCondition or
	 * mapToCondition, both of which always set option, and is read by generateExpression.
	 */
	public class Condition {
		/** 当前生效条件的UID */
		public String uid;
		/** 条件表达式的类型 **/
		public String type;
		/** 条件是否可选，可选条件缺少参数时被忽略 **/
		public Boolean option;
		/** 条件表达式的左变量 **/
		public String left;
		/** 条件表达式的右变量 **/
		public String right;
		/**
		 * 左变量所属的实体
		 */
		public String leftEntity;
		/**
		 * 左变量所属的字段
		 */
		public String leftField;
		/**
		 * <p>
		 * 右变量所属的实体
		 * </p>
		 */
		public String rightEntity;
		/**
		 * <p>
		 * 右变量所属的字段
		 * </p>
		 */
		public String rightField;
		/** 条件表达式的右变量2 **/
		public String right2;
		/**
		 * Counterparts of rightEntity and rightField for the second right side, resolved to
		 * alias.field when rightVT2 is prop.
		 */
		public String right2Entity;
		public String right2Field;
		/**
		 * <p>
		 * 变量的类型，是字符串，还是数值类型，或者是时间类型。
		 * </p>
		 * <li>1 - 字符串</li>
		 * <li>2 - 整数</li>
		 * <li>3 - 长整数</li>
		 * <li>4 - 布尔型</li>
		 * <li>5 - 单精度型</li>
		 * <li>6 - 双精度型</li>
		 * <li>7 - 日期型</li>
		 */
		public String valueType;

		/**
		 * <p>
		 * 变量来源，
		 * </p>
		 * <li>param - 参数表达式</li>
		 * <li>val - 值表达式</li>
		 * <li>sql - 自定义查询表达式</li>
		 * <li>svrval - 服务端表达式</li>
		 * <li>prop - 实体属性</li>
		 */
		public String rightVT;
		/**
		 * Source of right2, with the same values as rightVT.
		 */
		public String rightVT2;
		/**
		 * 元素信息，缺省为空
		 */
		public Element el;

	}

	/**
	 * 附加的条件列表，每个条件以Map形式描述
	 */
	private List<Map<String, String>> addtionalCondition;

	/**
	 * 定义关系条件表达式的类型。
	 */
	public static class ExpressionType {
		/**
		 * 表示关系条件表达式为OR
		 **/
		public static final int or = 1;
		/**
		 * 表示关系条件表达式为AND
		 **/
		public static final int and = 2;
		/**
		 * 表示关系条件表达式为NOT
		 **/
		public static final int not = 3;
		/**
		 * 表示关系条件表达式为between
		 **/
		public static final int between = 4;
		/**
		 * 表示关系条件表达式为=
		 **/
		public static final int eq = 5;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int eqProperty = 6;

		/**
		 * 表示关系条件表达式为≥
		 **/
		public static final int ge = 7;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int geProperty = 8;
		/**
		 * 表示关系条件表达式为>
		 **/
		public static final int gt = 9;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int gtProperty = 10;
		/**
		 * 表示关系条件表达式为≤
		 **/
		public static final int le = 11;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int leProperty = 12;
		/**
		 * 表示关系条件表达式为＜
		 **/
		public static final int lt = 13;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int ltProperty = 14;
		/**
		 * 表示关系条件表达式为≠
		 **/
		public static final int ne = 15;
		/**
		 * 表示关系条件表达式右变量为 变量
		 **/
		public static final int neProperty = 16;

		/**
		 * 表示ID相等
		 **/
		public static final int idEq = 17;

		/**
		 * 表示模糊查询
		 **/
		public static final int ilike = 18;

		/**
		 * 表示模糊查询
		 **/
		public static final int like = 19;

		/**
		 * 
		 * 表示包含
		 */
		public static final int in = 20;

		/**
		 * 表示属性为空
		 **/
		public static final int isEmpty = 21;

		/**
		 * 表示属性不为空
		 **/
		public static final int isNotEmpty = 22;

		/**
		 * 表示属性不为空
		 **/
		public static final int isNotNull = 23;
		/**
		 * 表示属性为空
		 **/
		public static final int isNull = 24;

		/**
		 * Values 25 to 30 have no case in generateExpression, which throws for them.
		 */
		public static final int sizeEq = 25;

		public static final int sizeGe = 26;

		public static final int sizeGt = 27;

		public static final int sizeLe = 28;

		public static final int sizeLt = 29;

		public static final int sizeNe = 30;

	}

	/**
	 * 定义变量类型。
	 */
	public static class ValueType {
		/**
		 * 字符串
		 **/
		public static final String VT_STRING = "1";
		/**
		 * 32位整数
		 **/
		public static final String VT_INTEGER = "2";
		/**
		 * 64位长整数
		 **/
		public static final String VT_LONG = "3";
		/**
		 * 布尔型
		 **/
		public static final String VT_BOOLEAN = "4";
		/**
		 * 单精度浮点型
		 **/
		public static final String VT_FLOAT = "5";
		/**
		 * 双精度浮点型
		 **/
		public static final String VT_DOUBLE = "6";
		/**
		 * 日期型
		 **/
		public static final String VT_DATETIME = "7";

	}

	/**
	 * LIMIT_DOMAIN must hold a number, since the constructor parses it with Long.valueOf.
	 */
	public static class Parameter {
		/**
		 * 该参数为true时，总是在结果集的第一行插入HEAD
		 */
		public static final String ALWAYS_INSERT_HEAD = "$always_insert_head$";
		/**
		 * HEAD的类型，json或xml
		 */
		public static final String HEAD_TYPE = "$head_type$";

		/**
		 * 默认为XML头
		 */
		public static final String XML_HEAD = "xml";

		/**
		 * JSON头
		 */
		public static final String JSON_HEAD = "json";

		/**
		 * 强制限制域选项，
		 */
		public static final String LIMIT_DOMAIN = "$limit_domain$";

		/**
		 * 该参数为true时，生成SQL时不校验查询参数是否完备（仅返回SQL文本时使用）
		 */
		public static final String ALWAYS_GENERATE_SQL = "$always_generate_sql$";

	}

	/**
	 * A value result is inlined or bound as the right side; a sql result replaces the whole
	 * condition text. A new result starts as a value with a null result.
	 */
	public static class ServerValueResult {
		public enum ResultType {
			value, sql
		}

		public ResultType resultType;
		public Object result;

		public ServerValueResult() {
			resultType = ResultType.value;
			result = null;
		}

	}
}
