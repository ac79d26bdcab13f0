package ime.core.dynamic;

import ime.core.workflow.WorkflowContext;

import java.util.List;
import java.util.Map;

/**
 * 外部数据源的实体实现。
 * An extension hands one in through entity-handler/handler (entityName, class) in ime-server.xml
 * or in its own definition file. DynamicEntityService then stores, loads and removes the records
 * of that entity through it instead of Hibernate, and XmlQuery runs its queries through it.
 */
public interface IEntityImplementer {
	/**
	 * 创建实体对象。values is the converted record; the implementer should put the new "id" into it.
	 */
	void createEntity(String entityName, Map<String, Object> values, WorkflowContext flowContext) throws Exception;

	/**
	 * 读取实体对象，找不到时返回null。
	 */
	Map<String, Object> getEntity(long id, String entityName) throws Exception;

	/**
	 * 保存实体对象。Only the id field and the fields that changed are left in values.
	 */
	void saveEntity(String entityName, Map<String, Object> values, WorkflowContext flowContext) throws Exception;

	/**
	 * 删除实体对象。
	 */
	void removeEntity(long id, String entityName, WorkflowContext flowContext) throws Exception;

	/**
	 * 执行查询。headXml is the head row of an XML query (null for a plain SQL query), params the
	 * named parameters of the statement (may be null); maxResults of 0 or less means no limit.
	 */
	List executeQuery(String headXml, String sql, Map<String, Object> params, int firstResult, int maxResults) throws Exception;

	/**
	 * 返回查询的记录数。sql is a "select count(*) ..." statement.
	 */
	long getResultCount(String sql, Map<String, Object> params) throws Exception;
}
