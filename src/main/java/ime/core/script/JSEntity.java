/*
 * Wraps a map of field values for one mapped entity so that scripts can read and write fields,
 * persist them and optionally drive a workflow. Writes are checked against the Hibernate mapping
 * for the entity name and coerced to the mapped type. save chooses update or insert from the id
 * and replaces the map with the one it gets back. A workflow context, created by
 * createHumanStartWorkflowContext or set directly, is handed to save, which continues the flow
 * after persisting.
 */
package ime.core.script;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.dynamic.DynamicEntity;
import ime.core.dynamic.EntityManager;
import ime.core.services.DynamicEntityService;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.json.JSONObject;
import org.mozilla.javascript.ScriptRuntime;

public class JSEntity {
	private Map<String,Object> entity;
	private String entityName;
	private PersistentClass entityClass;
	
	public JSEntity(String entityName) {
		entity = new HashMap<String,Object>();
		this.entityName = entityName;
		// This is null when the name has no mapping, and set then ignores every write.
		this.entityClass = EntityManagerUtil.currentConfiguration().getClassMapping(entityName);
	}
	
	public JSEntity(Map<String,Object> entity, String entityName) {
		this.entity = entity;
		this.entityName = entityName;
		this.entityClass = EntityManagerUtil.currentConfiguration().getClassMapping(entityName);
	}
	
	/**
	 * Null and missing fields return null, and with no engine on the thread the raw value comes
	 * back. Only a Date is turned into a script Date, built from its milliseconds; other values
	 * are returned as stored.
	 */
	public Object get(String name) {
		Object val = entity.get(name);
		if(val==null) {
			return null;
		}
		
		ScriptEngine engine = ScriptEngine.getCurrentEngine();
		if(engine==null) {
			return val;
		}
		
		if(val instanceof String) {
			engine.getScriptContext().newObject(engine.getScriptScope(), "String", new Object[]{val});
		} else if(val instanceof Number) {
			engine.getScriptContext().newObject(engine.getScriptScope(), "Number", new Object[]{val});
		} else if(val instanceof Boolean) {
			return val;
		} else if(val instanceof Date) {	//日期时间
			return engine.getScriptContext().newObject(engine.getScriptScope(), "Date", new Object[]{((Date)val).getTime()});
		}
		return val;
	}
	
	public void set(String name, Object val) {
		if(entityClass==null) {//无法设置这个字段
			return;
		}
		Property prop;
		// An unknown field name gives null here or an exception, and both are treated as not
		// mapped, so the write is dropped silently.
		try { prop = entityClass.getProperty(name); } catch (MappingException me) { prop = null; }
		if(prop==null) {	//没有找到数据库字段
			return;
		}
		if(val!=null) {
			String type = prop.getType().getName();
			// Script numbers arrive as doubles, so text like "3.0" is parsed as a double and
			// truncated, giving 3L; non-numeric text throws NumberFormatException.
			if("long".equals(type)) {	//超过整型的浮点转
				val = Double.valueOf(val.toString()).longValue();
			} else if("integer".equals(type)) {
				val = Double.valueOf(val.toString()).intValue();
			} else if("short".equals(type)) {
				val = Float.valueOf(val.toString()).shortValue();
			} else if("timestamp".equals(type)) {
				// Values that are not a Date are read as epoch milliseconds.
				if(!(val instanceof Date)) {
					val = new Date((long)ScriptRuntime.toNumber(val));
				}
			} else{
				val = DynamicEntityService.convertValue(val.toString(),prop.getType().getName());
			}
			entity.put(name, val);
		} else {
			entity.put(name, null);
		}
	}
	
	public void save() throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Session session = ctx.getHibernateSession();
			DynamicEntity e = EntityManager.instance().getEntity(entityName);
			// The id must be a Long or absent; a missing or non-positive id means a new row.
			Long id = (Long)entity.get("id");
			if(id!=null && id>0) {	//修改
				// The map returned by the service replaces the local one, so later reads see what
				// was saved.
				entity = DynamicEntityService.saveEntity(e,entity,session,true,this.wctx);
			} else {	//新建
				entity = DynamicEntityService.newEntity(e,entity,session,true,this.wctx);
			}
			if(this.wctx!=null && e.hasWorkflowField()) {	//激活启动工作流
				this.wctx.setDynamicEntity(entity, entityName);
				WorkflowFactory.instance().getWorkflowService().continueFlow(this.wctx);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * 启动人工发起工作流
	 * @param processName	流程名称
	 * @param taskName		起始任务名称
	 * @return
	 */
	public WorkflowContext createHumanStartWorkflowContext(String processName, String taskName) throws Exception{
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			// Looks up the start task by its name and its process definition name with state 0;
			// only the first match is used.
			Query query = ctx.getEntityManager().createQuery("select t.id as taskId from Task t where t.name = :name and "
					+ "t.processDefinition.name = :defName and t.state = 0 ");
			query.setParameter("name", taskName);
			query.setParameter("defName", processName);
			List result = query.getResultList();
			
			if(result.size()==0) {	//没有找到启动任务
				throw new Exception("无法找到相应的工作流定义，流程名称："+processName+"，起始任务："+taskName);
			}
			
			long taskId = ((Long)result.get(0)).longValue();
			
			WorkflowContext wctx = new WorkflowContext();
			wctx.setHumanStartTaskId(taskId);	//人工启动的任务
			wctx.setMode("HumanStart");
			// The context is kept on this entity so that the next save continues the flow.
			this.wctx = wctx;
			return this.wctx;
		} catch(Exception e) {
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	private WorkflowContext wctx = null;
	public WorkflowContext getWorkflowContext() {
		return this.wctx;
	}

	public void setWorkflowContext(WorkflowContext value) {
		this.wctx = value;
	}
	
	public String toJSONString() {
		JSONObject obj = new JSONObject(this.entity);
		return obj.toString();
	}

	public Map<String, Object> getEntity() {
		return this.entity;
	}

	@Override
	public String toString() {
		if(entity!=null) {
			return entity.toString();
		} else {
			return "";
		}
	}
}
