/*
 * Builds a grouped query over a multilevel entity: rows are grouped by their code truncated to a
 * chosen level, and each group is joined back to the entity row that carries that code.
 * generateSql(String[]) checks the parameters, derives the divisor from the entity's level count
 * and the chosen level, and passes it to the private builder. It also stores the entity name in
 * mlEntity, which getHeadXml and getHeadJson read, so it must run before either of them. The query
 * definition's select elements drive both the SQL columns and the heads.
 */
package ime.core.query;

import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.services.WorkshopService;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MultilevelGroupSQL implements ISQLGenerator {

	private XmlQuery xmlQuery;
	/**
	 * Set only by generateSql(String[]); both head methods use it to find the Entity element.
	 */
	private String mlEntity;
	
	public MultilevelGroupSQL(XmlQuery xmlQuery) {
		this.xmlQuery = xmlQuery;
	}

	@Override
	public String generateSql(String[] params) throws Exception {
		String aliasEntity = null;
		// params holds the entity alias and then the level path, in that order.
		if (params.length != 2)
			throw new Exception("生成查询失败，ml_entity 必须指定两个参数");
		String entityAlias = params[0];
		String levelPath = params[1];
		if (levelPath.indexOf("${")!=-1) {
			levelPath = xmlQuery.getParameter(levelPath);
		}
		// A null path, including a parameter reference that resolved to null, falls back to "0",
		// which selects level 0.
		if (levelPath==null) {
			levelPath = "0";
		}
		
		aliasEntity = xmlQuery.getAliasEntity(entityAlias);
		if (aliasEntity==null)
			throw new Exception("生成查询失败，ml_entity 中指定的实体别名不存在");
		mlEntity = aliasEntity;
		DynamicEntity entity = EntityManager.instance().getEntity(aliasEntity);
		// Zero is rejected here; the same value is used below as the level count.
		if (entity.getMultilevel()==0) 
			throw new Exception("生成查询失败，ml_entity 只能应用于分类实体中");
		
		//获取层级
		int level = 0;
		if (levelPath.equals("0")) {
			level = 0;
		} else {
			// For any other path, the referenced entity record is loaded and its stored level
			// becomes the grouping level.
			Map valueMap = xmlQuery.getEntity(aliasEntity, levelPath);
			if (valueMap==null)
				throw new Exception("生成查询失败，服务计算表达式定义错误: ml_entity 中指定的实体对象不存在");
			level = (Integer)valueMap.get(WorkshopService.FIELD_ML_LEVEL);
		}
		//分组因子
		long factor = 1;
		//分组长度位
		int unitLen = 0;
		int mllevel = entity.getMultilevel();
		// Bits per level depend on the level count: 3 levels use 20, 4 use 16, 5 use 12; other
		// counts are rejected.
		switch (mllevel) {
		case 3:
			unitLen = 20;
			break;
		case 4:
			unitLen = 16;
			break;
		case 5:
			unitLen = 12;
			break;
		default:
			throw new Exception("不支持当前的分类层次：" + mllevel);
		}
		// pow is the bit width of the levels below the chosen one. Example: 4 levels at level 0
		// gives (4-1)*16 = 48, so factor = 2^48. At level 3, pow is 0 and factor stays 1, so every
		// code forms its own group.
		int pow = (mllevel-(level+1))*unitLen;
		if (pow>0) {
			// 1L keeps the shift in long arithmetic; an int shift only uses the low 5 bits of pow,
			// so 48 would wrap.
			factor = 1L<<pow;
		}
		return generateSql(factor, aliasEntity, entityAlias);
	}
	
	/**
	 * Builds an inner query grouped by the truncated code and an outer query that joins each group
	 * to the entity row whose code equals the group code times factor. Example with factor 256:
	 * code 4660 gives floor(4660/256) = 18, and 18*256 = 4608 matches the entity row with code
	 * 4608.
	 */
	private String generateSql(long factor, String entityName, String entityAlias) throws Exception {
		StringBuilder text = new StringBuilder();
		StringBuilder subSql = new StringBuilder();
		StringBuilder temp = new StringBuilder();
		text.append(" select ");
		subSql.append(" select ");
		//当前数据库
		String strCurrentDB = XmlQuery.getCurrentDatabase();
		Element root = xmlQuery.getQueryElement();
		Element eSelect = (Element)root.selectSingleNode("select");
		List<?> otherNodes = eSelect.selectNodes("other/field");
		StringBuilder temp2 = new StringBuilder();
		int index = 0;
		for (Object obj : otherNodes) {
			Element eField = (Element)obj; 
			String fieldName = eField.attributeValue("name");
			String aliasName = eField.attributeValue("alias");
			temp2.setLength(0);
			// An attribute named from the current database plus "Name" overrides the generic field
			// name; for a current database of "Oracle" the attribute read is OracleName.
			temp2.append(strCurrentDB).append("Name");
			String dbFieldName = eField.attributeValue(temp2.toString());
			if (dbFieldName!=null && dbFieldName.trim().length()>0) {
				fieldName = dbFieldName;
			}
			// Fields with no usable name are skipped and do not advance index, so commas and the
			// f0, f1 fallback aliases follow only the emitted columns.
			if (fieldName==null || fieldName.trim().length()==0)
				continue;
			if (index>0) subSql.append(",");
			subSql.append(fieldName).append(" "); 
			if (aliasName==null || aliasName.trim().length()==0) {
				aliasName = "f" + index;
			}
			// The outer query selects this same alias through _sub_.
			subSql.append("as ").append(aliasName).append(" ");
			if (index>0) text.append(",");
			text.append("_sub_.").append(aliasName);
			index++;
		}
		//计算分组编码
		temp.setLength(0);
		// floor(code/factor) drops the low pow bits, so all rows sharing the same higher-order
		// bits fall into one group. The same text is reused in the group by.
		temp.append("floor(").append(entityAlias).append(".").append(WorkshopService.FIELD_ML_CODE)
			.append("/").append(factor).append(")");
		if (index>0) subSql.append(",");
		// " where " is appended only when getWhereClause() is not empty.
		subSql.append(temp.toString()).append(" as ").append(WorkshopService.FIELD_ML_CODE)
			.append(" from ").append(xmlQuery.getFromClause())
			.append(xmlQuery.getWhereClause().length() > 0 ? " where " : "").append(xmlQuery.getWhereClause())
			.append(" group by ").append(temp.toString());
		
		//生成结果SQL
		StringBuilder xpath = new StringBuilder();
		xpath.append("Entity[@name = \"").append(entityName).append("\"]");
		// The Entity element for entityName must exist under select. index counts the columns
		// already in text, so the first one gets no leading comma.
		Element eEntity = (Element)eSelect.selectSingleNode(xpath.toString());
		List<?> fieldNodes = eEntity.selectNodes("field");
		for (Object object : fieldNodes) {
			Element eField = (Element)object;
			String name = eField.attributeValue("name");
			String type = eField.attributeValue("type");
			if (index++>0) text.append(",");
			// relation fields expand to _id and _label columns and principal fields to _id and
			// _name. Each output alias takes the form alias$field, for example c$parent_id.
			if ("relation".equals(type)) {
				text.append(entityAlias).append(".").append(name).append("_id as ")
					.append(entityAlias).append("$").append(name).append("_id, ");
				text.append(entityAlias).append(".").append(name).append("_label as ")
					.append(entityAlias).append("$").append(name).append("_label ");
			} else if ("principal".equals(type)) {
				text.append(entityAlias).append(".").append(name).append("_id as ")
					.append(entityAlias).append("$").append(name).append("_id, ");
				text.append(entityAlias).append(".").append(name).append("_name as ")
					.append(entityAlias).append("$").append(name).append("_name ");
			} else {
				text.append(entityAlias).append(".").append(name).append(" as ").append(entityAlias).append("$")
					.append(name).append(" ");
			}
		}
		text.append(" from ( ").append(subSql.toString()).append(" ) _sub_,");
		// In native SQL mode the table name carries a DYNA_ prefix before the entity name.
		if (xmlQuery.isNativeSQL()) {
			text.append("DYNA_");
		}
		text.append(entityName).append(" ").append(entityAlias).append(" where ");
		temp.setLength(0);
		// Scaling the group code back up by factor gives the full code of the row that stands for
		// the group; the join pairs each group with the entity row that has that exact code.
		temp.append("_sub_.").append(WorkshopService.FIELD_ML_CODE).append("*").append(factor);
		text.append(temp.toString()).append("=").append(entityAlias).append(".").append(WorkshopService.FIELD_ML_CODE);
		return text.toString();
	}

	@Override
	public String getHeadXml() {
		Element root = xmlQuery.getQueryElement();
		StringBuilder xml = new StringBuilder();		
		xml.append("<head>");
		//生成<other>
		List<?> otherNodes = root.selectNodes("select/other/field");
		xml.append("<other>");
		for (Object obj : otherNodes) {
			Element eField = (Element)obj; 
			String fieldUID = eField.attributeValue("uid");
			String fieldName = eField.attributeValue("name");
			String aliasName = eField.attributeValue("alias");
			if (fieldName==null || fieldName.trim().length()==0)
				continue;
			xml.append("<field uid=\"").append(fieldUID).append("\" ");
			if (aliasName!=null && aliasName.trim().length()>0) { 
				xml.append("alias=\"").append(aliasName).append("\" />"); 
			} else {
				xml.append("/>");
			}
		}
		xml.append("</other>");
		//生成<Entity>
		StringBuilder temp = new StringBuilder();
		// mlEntity must already have been set by generateSql(String[]) for this lookup.
		temp.append("select/Entity[@name = \"").append(mlEntity).append("\"]");
		Element eEntity = (Element)root.selectSingleNode(temp.toString());
		String entityName = eEntity.attributeValue("name");
		String entityUID = eEntity.attributeValue("uid");
		xml.append("<Entity ").append("name=\"").append(entityName).append("\" ").append("uid=\"").append(entityUID).append("\">");
		List<?> fieldNodes = eEntity.selectNodes("field");
		for (Object object : fieldNodes) {
			Element eField = (Element)object;
			String fieldUID = eField.attributeValue("uid");
			String fieldAlias = eField.attributeValue("alias");
			String type = eField.attributeValue("type");
			xml.append("<field uid=\"").append(fieldUID).append("\" type=\"").append(type).append("\" ");
			if (fieldAlias!=null && fieldAlias.trim().length()>0) {
				xml.append("alias=\"").append(fieldAlias).append("\" />");
			} else {
				xml.append("/>");
			}
		}
		xml.append("</Entity>");
		xml.append("</head>");
		return xml.toString();
	}

	@Override
	public String getHeadJson() {
		Element root = xmlQuery.getQueryElement();
		boolean hasPreviousField = false;
		StringBuilder json = new StringBuilder();
		json.append("[");
		List<?> otherNodes = root.selectNodes("select/other/field");
		for (Object obj : otherNodes) {
			Element eField = (Element)obj; 
			String fieldUID = eField.attributeValue("uid");
			String fieldName = eField.attributeValue("name");
			String aliasName = eField.attributeValue("alias");
			if (fieldName==null || fieldName.trim().length()==0)
				continue;
			
			// hasPreviousField puts a comma before every label but the first, across both loops.
			if (hasPreviousField==true) json.append(",");
			if (aliasName!=null && aliasName.trim().length()>0) { 
				json.append("\"other.").append(aliasName).append("\"");	
			} else {
				json.append("\"other.").append(fieldUID).append("\"");
			}
			hasPreviousField = true;
		}
		//计算实体
		StringBuilder temp = new StringBuilder();
		temp.append("select/Entity[@name = \"").append(mlEntity).append("\"]");
		Element eEntity = (Element)root.selectSingleNode(temp.toString());
		String mlEntityName = eEntity.attributeValue("name");
		List<?> fieldNodes = eEntity.selectNodes("field");
		for (Object object : fieldNodes) {
			Element eField = (Element)object;
			String fieldName = eField.attributeValue("name");
			// A missing type attribute defaults to "", so the comparisons below never see null.
			String fieldType = eField.attributeValue("type", "");
			if (hasPreviousField==true) json.append(",");
			if (fieldType.equals("relation")) {
				json.append("\"").append(mlEntityName).append(".").append(fieldName).append("_id\"");
				json.append(",\"").append(mlEntityName).append(".").append(fieldName).append("_label\"");
			} else if (fieldType.equals("principal")) {
				json.append("\"").append(mlEntityName).append(".").append(fieldName).append("_id\"");
				json.append(",\"").append(mlEntityName).append(".").append(fieldName).append("_name\"");
			} else {
				json.append("\"").append(mlEntityName).append(".").append(fieldName).append("\"");
			}
			hasPreviousField = true;
		}
		json.append("]");
		return json.toString();
	}

}
