/*
 * Contract for query builders: SQL from parameters, plus XML and JSON column heads.
 */
package ime.core.query;

public interface ISQLGenerator {

	/**
	 * 生成SQL语句
	 */
	public String generateSql(String[] params) throws Exception;
	/**
	 * 生成XML头信息
	 */
	public String getHeadXml();
	/**
	 * 生成JSON头信息
	 */
	public String getHeadJson();
}
