/*
 * Carries one entity lifecycle or custom event to its handlers. It holds the entity name, the
 * record map, the prior record on update and the workflow context, plus two flags a handler can
 * raise. The base Event gets a null source and null data, so handlers read the record from these
 * fields instead.
 */
package ime.core.event;

import ime.core.workflow.WorkflowContext;

import java.util.Map;

/**
 * 实体预定义事件（创建、修改、删除前后）。entity is the very map that is then saved, so a pre
 * handler may change its values; oldEntity is set only for updates.
 */
public class DynamicEntityEvent extends Event {
	private String entityName;
	private Map<String, Object> entity;
	private Map<String, Object> oldEntity;
	private WorkflowContext workflowContext;
	/**
	 * Both flags start false and can only be set, never cleared, so once a handler raises one it
	 * stays raised for the rest of the dispatch.
	 */
	private boolean propagationStoped = false;
	private boolean defaultPrevented = false;

	public DynamicEntityEvent(String type) {
		super(type, null, null);
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public Map<String, Object> getEntity() {
		return entity;
	}

	public void setEntity(Map<String, Object> entity) {
		this.entity = entity;
	}

	public Map<String, Object> getOldEntity() {
		return oldEntity;
	}

	public void setOldEntity(Map<String, Object> oldEntity) {
		this.oldEntity = oldEntity;
	}

	public WorkflowContext getWorkflowContext() {
		return workflowContext;
	}

	public void setWorkflowContext(WorkflowContext workflowContext) {
		this.workflowContext = workflowContext;
	}

	/**
	 * 阻止后续的事件处理器
	 */
	public void stopPropagation() {
		this.propagationStoped = true;
	}

	public boolean isPropagationStoped() {
		return propagationStoped;
	}

	/**
	 * 阻止默认操作（保存或删除）
	 */
	public void preventDefault() {
		this.defaultPrevented = true;
	}

	public boolean isDefaultPrevented() {
		return defaultPrevented;
	}
}
