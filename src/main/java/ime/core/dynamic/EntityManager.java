/*
 * Keeps the registry of published dynamic entities as a map that is copied, changed and then
 * swapped in whole. updateRegister starts from the current map, drops and adds one application's
 * entities, and relinks relations across all entities. It then publishes the copy through the
 * volatile field. Writers synchronize on the singleton, while getEntity reads without a lock.
 * applicationEntities remembers which names each application registered, so a later update can
 * drop the vanished ones together with their event handlers. External implementers live in a
 * separate concurrent map.
 */
package ime.core.dynamic;

import ime.core.entity.Group;
import ime.core.event.EventManager;
import ime.core.event.ProcedureEventHandler;
import ime.core.event.ScriptEventHandler;
import ime.core.services.WorkshopService;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 动态实体管理器：已发布实体的定义、实体之间的引用关系、外部数据源的实体实现，
 * 以及实体扩展（_EXT 文件中的脚本和存储过程）的事件处理器注册。
 */
public class EntityManager {
	private static Logger logger = Logger.getLogger(EntityManager.class.getName());

	private static EntityManager manager = new EntityManager();

	/**
	 * 实体名 -> 定义。Replaced as a whole on every update, so readers never see a half-built map.
	 */
	private volatile Map<String, DynamicEntity> entities = new HashMap<String, DynamicEntity>();
	/**
	 * 应用程序组ID -> 该应用中已注册的实体名
	 */
	private Map<Long, Set<String>> applicationEntities = new HashMap<Long, Set<String>>();
	/**
	 * Concurrent, so getEntityImplementer can read without locking while addEntityImplementer
	 * writes.
	 */
	private Map<String, IEntityImplementer> implementers = new ConcurrentHashMap<String, IEntityImplementer>();

	private EntityManager() {
	}

	public static EntityManager instance() {
		return manager;
	}

	/**
	 * 返回实体定义，未知实体返回null。
	 */
	public DynamicEntity getEntity(String name) {
		if (name == null) {
			return null;
		}
		return entities.get(name);
	}

	/**
	 * 返回实体的外部实现，由 Hibernate 存储的实体返回null。
	 */
	public IEntityImplementer getEntityImplementer(String name) {
		// ConcurrentHashMap throws NullPointerException on a null key, so this guard turns that
		// case into a null result.
		if (name == null) {
			return null;
		}
		return implementers.get(name);
	}

	/**
	 * 注册实体的外部实现。Entities served by the same implementer class share one instance, so
	 * XmlQuery can tell that a query's entities all come from one source.
	 */
	public synchronized void addEntityImplementer(String name, IEntityImplementer implementer) {
		if (name == null || implementer == null) {
			return;
		}
		// Example: registering Orders with one instance of class X and then Items with another
		// instance of X maps both names to the first instance; the second one is discarded.
		for (IEntityImplementer ei : implementers.values()) {
			if (ei.getClass().equals(implementer.getClass())) {
				implementer = ei;
				break;
			}
		}
		implementers.put(name, implementer);
	}

	/**
	 * 更新应用程序的实体注册：遍历应用的 EntityRoot，读取每个已发布实体（dbcreated 或 outdb）的设计文件，
	 * 重建实体定义与实体间的引用关系，并按 _EXT 文件注册脚本和存储过程事件处理器。
	 * Entities of this application that are no longer found or no longer published are dropped.
	 * A bad design file is logged and skipped.
	 */
	public synchronized void updateRegister(Group application) {
		if (application == null) {
			return;
		}
		Map<String, DynamicEntity> found = new LinkedHashMap<String, DynamicEntity>();
		// Without an EntityRoot nothing is found, so every entity this application registered
		// before is removed below.
		Group entityRoot = application.findFromName("EntityRoot");
		if (entityRoot != null) {
			collectEntities(entityRoot, found);
		}

		// Readers keep using the old map until the swap below, so they never see a partly updated
		// copy.
		Map<String, DynamicEntity> next = new HashMap<String, DynamicEntity>(entities);
		Set<String> old = applicationEntities.get(application.getId());
		if (old != null) {
			for (String name : old) {
				// A name that is gone also loses its procedure and script handlers, which the
				// handler loop at the end would not reach.
				if (!found.containsKey(name)) {
					next.remove(name);
					EventManager.instance().removeFormEventHandler(name, ProcedureEventHandler.class);
					EventManager.instance().removeFormEventHandler(name, ScriptEventHandler.class);
				}
			}
		}
		for (DynamicEntity de : found.values()) {
			DynamicEntity prev = next.get(de.getName());
			// When two definitions share a name, the newest one wins, whether the older one
			// belongs to another application or has an older uid; only this warning records it.
			if (prev != null && !prev.getUid().equals(de.getUid())) {
				logger.warn("存在相同名称的实体定义：" + de.getName() + "，" + prev.getUid() + " 被 " + de.getUid() + " 替换");
			}
			next.put(de.getName(), de);
		}
		// Relinks every entity in the copy, not just this application's, because added or removed
		// entities change who references whom elsewhere.
		buildRelations(next);
		entities = next;
		// The next update compares against this set to find names that have disappeared.
		applicationEntities.put(application.getId(), new HashSet<String>(found.keySet()));

		// Runs after publishing, so a failing extension for one entity is logged without holding
		// back the definitions or the other entities.
		for (DynamicEntity de : found.values()) {
			try {
				registerExtensionHandlers(de.getName(), de.getUid());
			} catch (Exception e) {
				logger.error("无法装入实体扩展：" + de.getUid(), e);
			}
		}
	}

	/**
	 * 重新读取实体的扩展文件（_EXT），重新注册其脚本和存储过程事件处理器。
	 */
	public synchronized void updateEntityExtenstionHandler(String entityName, String entityUID) throws Exception {
		registerExtensionHandlers(entityName, entityUID);
	}

	private void registerExtensionHandlers(String entityName, String entityUID) throws Exception {
		EventManager em = EventManager.instance();
		// Old handlers are removed first so re-registering never doubles them; when there is no
		// extension document the entity ends up with none.
		em.removeFormEventHandler(entityName, ProcedureEventHandler.class);
		em.removeFormEventHandler(entityName, ScriptEventHandler.class);
		Document ext = WorkshopService.getEntityExtXml(entityUID);
		if (ext == null) {
			return;
		}
		// null（没有相应扩展）时 EventManager 忽略
		em.addEntityEventHandler(entityName, ProcedureEventHandler.create(entityName, ext));
		em.addEntityEventHandler(entityName, ScriptEventHandler.create(entityName, entityUID, ext));
	}

	/**
	 * 与 WorkshopService.findAndBuildEntity 相同的遍历：私有值为 Entity 的组是实体，其它组向下查找。
	 */
	private void collectEntities(Group group, Map<String, DynamicEntity> found) {
		String pv = group.getPrivateValue();
		// A group whose private value parses as an Entity document is a leaf, so its children are
		// not searched. Non-XML text or another root element leads on into the children.
		if (pv != null && pv.length() > 0) {
			try {
				Document doc = new SAXReader().read(new StringReader(pv));
				if ("Entity".equals(doc.getRootElement().getName())) {
					loadEntity(doc.getRootElement().attributeValue("uid"), found);
					return;
				}
			} catch (DocumentException e) {
				// 不是XML：继续查找子组
			}
		}
		if (group.getChildren() == null) {
			return;
		}
		for (Group child : group.getChildren()) {
			collectEntities(child, found);
		}
	}

	private void loadEntity(String uid, Map<String, DynamicEntity> found) {
		if (uid == null) {
			return;
		}
		try {
			Element root = WorkshopService.getEntityXml(uid).getRootElement();
			// 未发布的实体不注册；outdb 实体没有表，总是注册
			if (!"true".equals(root.attributeValue("outdb")) && !"true".equals(root.attributeValue("dbcreated"))) {
				return;
			}
			DynamicEntity de = new DynamicEntity(root);
			// The name is the registry key, so a nameless definition cannot be stored.
			if (de.getName() == null || de.getName().length() == 0) {
				return;
			}
			found.put(de.getName(), de);
		} catch (Exception e) {
			logger.error("无法装入实体定义：" + uid, e);
		}
	}

	/**
	 * 由各实体的 relation 属性建立被引用实体的关系表，键为 &lt;引用实体名&gt;_&lt;关系字段名&gt;。
	 */
	private static void buildRelations(Map<String, DynamicEntity> all) {
		Map<String, DynamicEntity> byUid = new HashMap<String, DynamicEntity>();
		for (DynamicEntity de : all.values()) {
			if (de.getUid() != null) {
				byUid.put(de.getUid(), de);
			}
		}
		Map<String, Map<String, DynamicEntity.Relation>> relations = new HashMap<String, Map<String, DynamicEntity.Relation>>();
		for (DynamicEntity de : all.values()) {
			for (DynamicEntity.Property p : de.getProperties().values()) {
				if (!"relation".equals(p.type) || p.entity == null) {
					continue;
				}
				// The name lookup comes first, so a value that matches one entity's name and
				// another's uid resolves by name.
				DynamicEntity target = all.get(p.entity);
				if (target == null) {
					target = byUid.get(p.entity);
				}
				// A relation to an entity that is not registered yields no entry.
				if (target == null) {
					continue;
				}
				DynamicEntity.Relation r = new DynamicEntity.Relation();
				r.entityName = de.getName();
				r.entityLabel = de.getLabel() != null ? de.getLabel() : de.getName();
				r.field = p.name;
				r.labelField = labelField(target, p.labelField);
				Map<String, DynamicEntity.Relation> map = relations.get(target.getName());
				if (map == null) {
					map = new LinkedHashMap<String, DynamicEntity.Relation>();
					relations.put(target.getName(), map);
				}
				// Example: entity Order with relation property customer pointing at Customer puts
				// key "Order_customer" into Customer's map.
				map.put(de.getName() + "_" + p.name, r);
			}
		}
		// Every entity gets a fresh value, an empty map when nothing references it, so relations
		// from an earlier build do not linger.
		for (DynamicEntity de : all.values()) {
			Map<String, DynamicEntity.Relation> map = relations.get(de.getName());
			de.setRelation(map != null ? map : Collections.<String, DynamicEntity.Relation>emptyMap());
		}
	}

	/**
	 * labelField 可以是属性名或属性UID；未指定时为 name。
	 */
	private static String labelField(DynamicEntity target, String labelField) {
		if (labelField == null) {
			return "name";
		}
		// A known property name is returned as is. Otherwise a property with that uid supplies its
		// name, and if none matches the string comes back unchanged. Example: "p7", the uid of
		// property title, gives "title".
		if (target.getPropertyDefinition(labelField) == null) {
			for (DynamicEntity.Property p : target.getProperties().values()) {
				if (labelField.equals(p.uid)) {
					return p.name;
				}
			}
		}
		return labelField;
	}
}
