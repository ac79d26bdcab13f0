package ime.core.event;

import ime.core.script.JSEntity;
import ime.core.script.ScriptEngine;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.Session;

/**
 * 实体服务端脚本事件处理器。The scripts come from the entity's extension file
 * applications/&lt;app&gt;/Entity/&lt;File&gt;_EXT.xml:
 * <pre>
 * &lt;EntityService&gt;
 *   &lt;extension name="preCreate|postCreate|preUpdate|postUpdate|preRemove|postRemove|&lt;custom event&gt;"&gt;
 *     &lt;script&gt;...&lt;/script&gt;
 *   &lt;/extension&gt;
 * &lt;/EntityService&gt;
 * </pre>
 * The script runs as a function body, so it may use return. It sees entityName, eventName,
 * entity (a JSEntity over the record map), oldEntity (updates only), event (the
 * DynamicEntityEvent: event.preventDefault(), event.stopPropagation()) besides service and
 * logger. For a custom event, entity wraps the event parameters and a returned object is the
 * event's result.
 */
public class ScriptEventHandler implements IEntityEventHandler {
	private String entityName;
	private String entityUID;
	/**
	 * 扩展名（事件名） -> 脚本
	 */
	private Map<String, String> scripts;

	public ScriptEventHandler(String entityName, String entityUID, Map<String, String> scripts) {
		this.entityName = entityName;
		this.entityUID = entityUID;
		this.scripts = scripts;
	}

	/**
	 * 由扩展文件生成处理器，没有脚本扩展时返回null。
	 */
	public static ScriptEventHandler create(String entityName, String entityUID, Document ext) {
		Map<String, String> scripts = new HashMap<String, String>();
		for (Object obj : ext.selectNodes("/EntityService/extension")) {
			Element extension = (Element) obj;
			String name = extension.attributeValue("name");
			Element script = extension.element("script");
			if (name == null || script == null || script.getText().trim().length() == 0) {
				continue;
			}
			scripts.put(name, script.getText());
		}
		if (scripts.isEmpty()) {
			return null;
		}
		return new ScriptEventHandler(entityName, entityUID, scripts);
	}

	public void preCreate(DynamicEntityEvent evt, Session session) throws Exception {
		run("preCreate", evt, evt.getEntity());
	}

	public void postCreate(DynamicEntityEvent evt, Session session) throws Exception {
		run("postCreate", evt, evt.getEntity());
	}

	public void preUpdate(DynamicEntityEvent evt, Session session) throws Exception {
		run("preUpdate", evt, evt.getEntity());
	}

	public void postUpdate(DynamicEntityEvent evt, Session session) throws Exception {
		run("postUpdate", evt, evt.getEntity());
	}

	public void preRemove(DynamicEntityEvent evt, Session session) throws Exception {
		run("preRemove", evt, evt.getEntity());
	}

	public void postRemove(DynamicEntityEvent evt, Session session) throws Exception {
		run("postRemove", evt, evt.getEntity());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> customerEvent(String entityName, String evt,
			Map<String, Object> model, Session session) throws Exception {
		Object ret = run(evt, null, model);
		if (ret instanceof Map) {
			return (Map<String, Object>) ret;
		}
		return null;
	}

	private Object run(String eventName, DynamicEntityEvent evt, Map<String, Object> entity) throws Exception {
		String source = scripts.get(eventName);
		if (source == null) {
			return null;
		}
		ScriptEngine engine = ScriptEngine.create();
		try {
			engine.set("entityName", entityName);
			engine.set("eventName", eventName);
			if (entity != null) {
				engine.set("entity", new JSEntity(entity, entityName));
			}
			if (evt != null) {
				engine.set("event", evt);
				if (evt.getOldEntity() != null) {
					engine.set("oldEntity", new JSEntity(evt.getOldEntity(), entityName));
				}
			}
			// 编译结果按 uri 缓存；扩展更新时 WorkshopService 清除缓存
			StringBuilder uri = new StringBuilder();
			uri.append("entity:").append(entityUID).append("#").append(eventName);
			StringBuilder script = new StringBuilder();
			script.append("(function(){").append(source).append("\n})();");
			return engine.run(script.toString(), uri.toString());
		} finally {
			engine.exit();
		}
	}
}
