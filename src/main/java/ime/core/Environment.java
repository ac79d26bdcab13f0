/*
 * Keeps one process-wide in-memory copy of configuration read from the database and from
 * ime-server.xml: domains and their properties and configurations, resource types, the group tree,
 * services, menus, query definitions, forms and dictionaries. instance() builds it lazily.
 * initialize runs the loaders in a fixed order, and that order matters: loadGroup must run before
 * loadMenu and loadDictionary, because both read the group tree. The update methods keep the maps
 * in step with edits made at run time and record each change in a per-thread log. undoSavedAction
 * replays that log backwards. The session callbacks, registered through
 * EntityManagerUtil.setSessionEvent, reset the log for each session.
 */
package ime.core;

import apf.framework.Framework;
import apf.util.EntityManagerUtil;
import apf.util.ISessionEvent;
import apf.util.SessionContext;

import ime.configuration.DomainConfiguration;
import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.DomainProperty;
import ime.core.entity.Group;
import ime.core.entity.QueryDefinition;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.security.LoginSession;
import ime.security.PermissionProxy;
import ime.security.constant.SystemAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Hibernate;

/**
 * 系统环境参数
 */
public class Environment implements ISessionEvent {
	/**
	 * The singleton. It is set at the start of initialize, and it is set back to null by
	 * reinitialize or by a failed load.
	 */
	private static Environment environment;
	private static Logger logger = Logger
			.getLogger(Environment.class.getName());
	/**
	 * Static, but each thread sees only its own list of logged changes. The list is null until
	 * saveObjectAction first runs on that thread.
	 */
	private static final ThreadLocal<List<UpdateAction>> savedActions = new ThreadLocal<List<UpdateAction>>();
	private Hashtable<Long, ResourceType> resTypes = null;
	private Hashtable<Long, Group> groups = null;
	private Hashtable<Long, Domain> domains = null;
	/**
	 * Domain id to a map of property name to value. loadDomain puts an empty map for every loaded
	 * domain before any property is read.
	 */
	private Hashtable<Long, Map<String, String>> domainProp = null;
	private Hashtable<Long, DomainConfiguration> domainConfigurations = null;
	/**
	 * Group id to that group's menu entries. A list holds menu Resources followed by child Groups,
	 * which is why its element type is Object.
	 */
	private Hashtable<Long, List<Object>> menus = null;
	private Hashtable<String, Resource> services = null;
	/**
	 * Each definition is stored twice, under its uid and under its numeric id as decimal text. For
	 * example, id 42 is also stored under "42".
	 */
	private Hashtable<String, QueryDefinition> querys = null;
	/**
	 * Filled only through setQueryXml. updateQuery drops the entries under both keys when a
	 * definition is written or deleted.
	 */
	private Hashtable<String, Element> queryXml = null;
	/**
	 * Form resources keyed by name. loadForm reads the resources whose resource type id is 5.
	 */
	private Hashtable<String, Resource> forms = null;
	
	/**
	 * Domain id, then "categoryName.typeName", then a key to the Dictionary. The key is the string
	 * value, or the number value as decimal text when there is no string value. Domain 1 is the
	 * fallback used by the getters.
	 */
	Map<Long, Map<String, Map<String, Dictionary>>> dicts;
	
	/**
	 * Filled from the property nodes of ime-server.xml and by setSystemProperty. The getter
	 * returns this same table.
	 */
	private Hashtable<String, String> systemProperty = new Hashtable<String, String>();
	/**
	 * Set by loadMenu: true only when at least one menu resource was loaded.
	 */
	private boolean initDataImported = false;
	
	/**
	 * Never null once loadServerXml has run. When the file is missing or cannot be read, an empty
	 * document is used.
	 */
	private Document serverXml;
	/**
	 * 调试模式
	 */
	private static boolean debug = true;
	
	/**
	 * Instances are created only by initialize, which also fills every map.
	 */
	protected Environment() {
	}

	/**
	 * @throws Exception
	 */
	public static synchronized Environment instance() throws Exception {
		// Holds the class lock, as initialize and reinitialize do, so another thread waits until
		// loading has finished instead of getting a half-loaded instance; the loading thread itself
		// re-enters and gets the instance being loaded.
		if (environment == null)
			initialize();
		return environment;
	}

	/**
	 * 重新初始化
	 * @throws Exception
	 */
	public static synchronized void  reinitialize() throws Exception {
		// Dropping the old instance first makes the guard in initialize build a fresh one.
		environment = null;
		initialize();
		// Runs only when initialize did not throw, so permissions are reset against the newly
		// loaded data.
		PermissionProxy.instance().reinitialize();
	}
	
	/**
	 * 初始化引擎环境，载入相关数据引擎才可以正常工作
	 * 
	 * @throws Exception
	 */
	private static synchronized void initialize() throws Exception {
		// Stops a second load when the instance already exists. Both entry points hold the class
		// lock, so no two threads run this together.
		if (environment != null)
			return;

		// Registers the new object as the session listener, so onSessionCreate and onSessionClose
		// reach this instance and not one replaced earlier.
		environment = new Environment();
		EntityManagerUtil.setSessionEvent(environment);
		// Every map is created before any loader runs, so a loader or getter that is called during
		// loading never meets a null map.
		environment.resTypes = new Hashtable<Long, ResourceType>();
		environment.groups = new Hashtable<Long, Group>();
		environment.menus = new Hashtable<Long, List<Object>>();
		environment.services = new Hashtable<String, Resource>();
		environment.domains = new Hashtable<Long, Domain>();
		environment.domainProp = new Hashtable<Long, Map<String, String>>();
		environment.domainConfigurations = new Hashtable<Long, DomainConfiguration>();
		environment.querys = new Hashtable<String, QueryDefinition>();
		environment.queryXml = new Hashtable<String, Element>();
		environment.forms = new Hashtable<String, Resource>();
		environment.dicts = new Hashtable<Long, Map<String,Map<String,Dictionary>>>();
		
		SessionContext context = null;
		try {
			if (Environment.debug)
				logger.info("正在读取数据库配置...");

			// One session context serves every loader. It is closed in finally whether loading
			// succeeded or not.
			context = EntityManagerUtil.currentContext();
			EntityManager em = context.getEntityManager();
			if (Environment.debug) {
				logger.info("正在装入服务配置文件...");
			}
			// Order of the loads: domains, resource types, groups, services, menus, queries,
			// forms, dictionaries. loadMenu reads groups 3 and 16, and loadDictionary reads group
			// 7, from the groups map, so loadGroup must come before both.
			environment.loadServerXml();
			if (Environment.debug) {
				logger.info("正在装入域数据...");
			}
			environment.loadDomain(em);
			if (Environment.debug) {
				logger.info("正在装入资源类型...");
			}
			environment.loadResourceType(em);
			if (Environment.debug) {
				logger.info("正在装入组及组权限...");
			}
			environment.loadGroup(em);
			if (Environment.debug) {
				logger.info("正在装入服务资源及权限...");
			}
			environment.loadService(em);
			if (Environment.debug) {
				logger.info("正在装入菜单及菜单权限...");
			}
			environment.loadMenu(em);
			if (Environment.debug) {
				logger.info("正在装入查询定义...");
			}
			environment.loadQuery(em);
			environment.loadForm(em);
			if (Environment.debug) {
				logger.info("正在装入字典表定义...");
			}
			environment.loadDictionary(em);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			// A failed load leaves no half-loaded instance, so the next instance() loads again.
			environment = null;
			throw ex;
		} finally {
			// If currentContext threw, context is still null here.
			EntityManagerUtil.closeSession(context);
		}
	}

	/**
	 * 获取服务器文件内容
	 * @return
	 */
	public Document getServerXml() {
		return serverXml;
	}
	
	/**
	 * 设置系统属性
	 * @param name
	 * @param value
	 */
	public void setSystemProperty(String name, String value) {
		systemProperty.put(name, value);
	}
	
	/**
	 * 获取系统属性
	 * @param name
	 * @return
	 */
	public String getSystemProperty(String name) {
		return systemProperty.get(name);
	}
	
	/**
	 * 取得系统所有属性
	 * @return
	 */
	public Map<String, String> getSystemProperties() {
		return systemProperty;
	}
	
	/**
	 * 获取域的数量
	 * @return
	 */
	public int getDomainCount() {
		// domains is null only on an instance that initialize has not filled yet.
		if (domains == null) {
			return 0;
		}
		return domains.size();
	}
	
	/**
	 * 系统基本数据是否已导入
	 * @return
	 */
	public boolean isInitDataImported() {
		return initDataImported;
	}
	
	/**
	 * 读取 ime-server.xml，装入系统属性及登录策略
	 */
	private void loadServerXml() {
		// Reset first, so a failed read still ends in the empty document set below.
		serverXml = null;

		StringBuilder buffer = new StringBuilder();
		// The file name is appended straight onto the resource path, with no separator added.
		buffer.append(Framework.instance().getResourcePath()).append("ime-server.xml");
		
		if (new File(buffer.toString()).exists()) {
			SAXReader reader = new SAXReader();
			try {
				serverXml = reader.read(new InputStreamReader(new FileInputStream(buffer.toString()), "UTF-8"));
				
				// Each property takes its "value" attribute. When that attribute is missing or
				// empty, the element text is used instead, so <property name="a">x</property>
				// gives a=x. A name that appears again overwrites the earlier value.
				List<Element> propertyNodes = serverXml.selectNodes("/ime-server/properties/property");
				for (Element node : propertyNodes) {
					String key = node.attributeValue("name");
					String value = node.attributeValue("value");
					if (value == null || value.length() == 0) {
						value = node.getText();
					}
					systemProperty.put(key, value);
				}
				
				// Only "FP" or "LP" changes the policy. Any other value, or no value, leaves
				// LoginSession.loginPolicy as it was.
				String policy = systemProperty.get("system.login.policy");
				
				if ("FP".equals(policy)) {
					LoginSession.loginPolicy = LoginSession.LoginPolicy.FP;
				} else if ("LP".equals(policy)) {
					LoginSession.loginPolicy = LoginSession.LoginPolicy.LP;
				}
				// The message is published twice: as a Framework attribute and in the static
				// LoginSession.DEPORTED_MESSAGE.
				policy = systemProperty.get("system.login.policy.message");
				
				if (policy != null) {
					Framework.setAttribute(LoginSession.DEPORTED_KEY, policy);
					LoginSession.DEPORTED_MESSAGE = policy;
				}
				
				
			} catch (Exception e) {
				// Read and parse errors are only logged. Properties read before the error stay in
				// systemProperty.
				logger.error(e);
			}
		}
		if (serverXml == null) {
			serverXml = DocumentFactory.getInstance().createDocument();
		}
	}
	
	
	
	/**
	 * 
	 * 加载字典表定义
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings({"unchecked"})
	private void loadDictionary(EntityManager em) throws Exception {
		// Maps each dictionary type group id to "categoryName.typeName". It is built from the
		// children of group 7 (the categories) and their children (the types). For example,
		// category "sys" with type "sex" gives "sys.sex".
		Map<Long, String> typeMap = new HashMap<Long, String>();
		
		StringBuilder buffer = new StringBuilder();
		
		
		Group  dictionary = getGroup(7L);
		for (Group group : dictionary.getChildren()) {
			for (Group type : group.getChildren()) {
				// The builder is reused, so it is cleared before each name is built.
				buffer.setLength(0);
				buffer.append(group.getName()).append(".").append(type.getName());
				typeMap.put(type.getId(), buffer.toString());
			}
			
		}
		
		// Reads the dictionaries of every domain in one query and files each one under its own
		// domain id.
		List<Dictionary> list = em.createQuery("from Dictionary").getResultList();
		
		for (Dictionary dict : list) {
			Long domainId = dict.getDomain().getId();
			Map<String, Map<String, Dictionary>> domainDicts = dicts.get(domainId);
			if (domainDicts == null) {
				domainDicts = new HashMap<String, Map<String, Dictionary>> ();
				dicts.put(domainId, domainDicts);
			}
			
			String typeName = typeMap.get(dict.getDictionaryType().getId());
			Map<String, Dictionary> typeDict = domainDicts.get(typeName);
			if (typeDict == null) {
				typeDict = new HashMap<String, Dictionary>();
				domainDicts.put(typeName, typeDict);
			}
			// An empty string value counts as missing here, so the number value is used as the
			// key, e.g. 3 becomes "3". Two entries with the same key in one type leave only the
			// later one.
			if (dict.getStringValue()!= null && dict.getStringValue().length() > 0) {
				typeDict.put(dict.getStringValue(), dict);
			} else {
				typeDict.put(Long.toString(dict.getNumberValue()), dict);
			}
		}
		
	}
	

	/**
	 * 获取字典表
	 * 
	 * @param type
	 * @param key
	 * @return
	 */
	@SuppressWarnings({"unchecked"})
	public Dictionary getDictionary(String type, String key, Long domainId) {
		// Falls back to domain 1 only when the requested domain has no map for this type. For
		// example, if domain 5 has "a.b" but no key "x", the result is null. If domain 5 has no
		// "a.b" at all, domain 1's "a.b" is searched.
		Map<String, Map<String, Dictionary>> domainDicts = dicts.get(domainId);
		if (domainDicts != null) {
			Map<String, Dictionary> typeDict = domainDicts.get(type);
			if (typeDict != null) {
				return typeDict.get(key);
			}
		}
		
		domainDicts = dicts.get(1L);
		if (domainDicts != null) {
			Map<String, Dictionary> typeDict = domainDicts.get(type);
			if (typeDict != null) {
				return typeDict.get(key);
			}
		}
		
		return null;
	}
	
	
	/**
	 * 获取字典表
	 * 
	 * @param type
	 * @return
	 */
	@SuppressWarnings({"unchecked"})
	public Map<String, Dictionary> getDictionaryMap(String type, Long domainId) {
		
		// Unlike getDictionary, the fallback happens only when the domain has no dictionaries at
		// all. A domain that has other types but not this one gets null, not domain 1's map.
		Map<String, Map<String, Dictionary>> domainDicts = dicts.get(domainId);
		if (domainDicts != null) {
			return domainDicts.get(type);
		}
		
		domainDicts = dicts.get(1L);
		if (domainDicts != null) {
			return domainDicts.get(type);
		}
		
		return null;
	}
	
	/**
	 * 加载资源类型
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadResourceType(EntityManager em) throws Exception {
		List<ResourceType> types = em.createQuery("from ResourceType")
				.getResultList();
		for (ResourceType rt : types) {
			// Loads the lazy actions collection while the session is still open. initialize closes
			// the session afterwards, and the cached types are used long after that.
			Hibernate.initialize(rt.getActions());
			resTypes.put(rt.getId(), rt);
		}
	}
	
	/**
	 * 加载域
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadDomain(EntityManager em) throws Exception {
		// Domains in state REMOVED are left out of the cache.
		Query q1 = em.createQuery("from Domain d where d.state != :state");
		q1.setParameter("state", Domain.State.REMOVED);
		List<Domain> datas = q1.getResultList();
		for (Domain d : datas) {
			domains.put(d.getId(), d);
			// Every cached domain gets a configuration and an empty property map, so the property
			// loop below finds a map for each domain it reads.
			domainConfigurations.put(d.getId(), new DomainConfiguration(d));
			HashMap<String, String> map = new HashMap<String, String>();
			domainProp.put(d.getId(),map);
		}
		
		// Links children to parents in memory. A domain whose parent is not cached, such as a
		// removed parent, is not linked.
		for (Domain d : domains.values()) {
			if (d.getParent() == null)
				continue;
			Domain dd = domains.get(d.getParent().getId());
			if (dd == null)
				continue;
			dd.getChildren().add(d);
		}
		// Properties are queried only when DomainProperty is mapped in the persistence
		// configuration. Otherwise the property maps stay empty.
		if (EntityManagerUtil.currentConfiguration().getClassMapping(DomainProperty.class.getName()) != null) {
			Query q2 = em.createQuery("from DomainProperty p where p.domain.state != :state");
			q2.setParameter("state", Domain.State.REMOVED);
			List<DomainProperty> datas2 = q2.getResultList();
			for (DomainProperty d : datas2) {
				domainProp.get(d.getDomain().getId()).put(d.getName(), d.getValue());
			}
		}
	}
	
	/**
	 * Returns the stored map itself, or null for an id that is not cached.
	 */
	public Map<String, String> getDomainProperties(long domainId) {
		return domainProp.get(domainId);
	}
	
	public void setDomainProperties(long domainId, Map<String, String> s) {
		domainProp.put(domainId, s);
	}

	/**
	 * 加载组及组权限
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadGroup(EntityManager em) throws Exception {
		List<Group> datas = em.createQuery("from Group").getResultList();
		for (Group d : datas) {
			// Child lists are emptied first. The second loop then rebuilds them only from parent
			// links among the loaded groups, so each child appears once.
			d.getChildren().clear();
			groups.put(d.getId(), d);
		}
		for (Group d : groups.values()) {
			if (d.getParent() == null)
				continue;
			Group dd = groups.get(d.getParent().getId());
			if (dd == null)
				continue;
			dd.getChildren().add(d);
		}
	}

	/**
	 * 加载服务资源及权限
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadService(EntityManager em) throws Exception {

		Query query = em
				.createQuery("from Resource res where res.resourceType = :serviceType");
		// Services are keyed by name, so two services with the same name keep only the later one.
		// A permission is registered for each service id.
		query.setParameter("serviceType", Reserved.getOperationResourceType(em));
		List<Resource> datas = query.getResultList();
		for (Resource d : datas) {
			services.put(d.getName(), d);
			PermissionProxy.instance().regPermission(d.getId());
		}
	}

	/**
	 * 加载菜单及菜单权限
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadMenu(EntityManager em) throws Exception {
		Query query = em
				.createQuery("from Resource res where res.resourceType = :menuType");
		query.setParameter("menuType", Reserved.getMenuResourceType(em));
		List<Resource> datas = query.getResultList();
		// An empty menu table marks the base data as not yet imported.
		if (datas.size() == 0) {
			initDataImported = false;
		} else {
			initDataImported = true;
		}
		// Each menu resource is added to the list of its own group. These resources come before
		// the child groups that constructMenu appends later.
		for (Resource d : datas) {
			List<Object> m = menus.get(d.getGroup().getId());
			if (m == null) {
				m = new ArrayList<Object>();
				menus.put(d.getGroup().getId(), m);
			}
			m.add(d);
			PermissionProxy.instance().regPermission(d.getId());
		}
		
		// Builds the menu tree under group 3. The groups must already be cached; a missing group 3
		// would fail here.
		constructMenu(groups.get(3L));
		
		// Under group 16, every grandchild whose member type is MENU also gets its tree built.
		Group isvMember = groups.get(16L);
		Iterator<Group> it = isvMember.getChildren().iterator();
		while(it.hasNext()) {
			Group member = it.next();
			for (Group childMember : member.getChildren()) {
				if (childMember.getMemberType() == Group.MemberType.MENU) {
					constructMenu(childMember);
				}
			}
		}
	}

	/**
	 * 组织菜单
	 * @param g
	 */
	private void constructMenu(Group g) {
		// Recursive and depth first. Each group gets a list, even an empty one, and its child
		// groups are appended after any resources already in it. For example, if group 3 holds
		// resource r1 and child group A holds r2, the result is menus[A] = [r2] and menus[3] =
		// [r1, A]. The recursion assumes the group tree has no cycles.
		List<Object> m = menus.get(g.getId());
		if (m == null) {
			m = new ArrayList<Object>();
			menus.put(g.getId(), m);
		}
		Iterator<Group> it = g.getChildren().iterator();
		while (it.hasNext()) {
			Group dd = it.next();

			List<Object> rs = menus.get(dd.getId());
			if (rs == null) {
				rs = new ArrayList<Object>();
				menus.put(dd.getId(), rs);
			}
			constructMenu(dd);
			m.add(dd);
		}
	}

	/**
	 * 加载查询定义
	 * 
	 * @param em
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loadQuery(EntityManager em) throws Exception {

		List<QueryDefinition> datas = em.createQuery("from QueryDefinition")
				.getResultList();
		for (QueryDefinition d : datas) {
			// The second put lets getQuery find a definition by its id text as well as by its uid.
			querys.put(d.getUid(), d);
			querys.put(Long.valueOf(d.getId()).toString(), d);
		}
	}
	
	
	@SuppressWarnings("unchecked")
	private void loadForm(EntityManager em) throws Exception {
		Query q = em
		.createQuery("from Resource r where r.resourceType.id = :resTypeId");
		// Forms are the resources whose resource type id is 5.
		q.setParameter("resTypeId", 5L);
		
		List<Resource> l = q.getResultList();
		for (Resource resource : l) {
			this.forms.put(resource.getName(), resource);
		}
	}

	
	/**
	 * 获取菜单
	 * 
	 * @return
	 */
	public Map<Long, List<Object>> getMenu() {
		return menus;
	}

	/**
	 * 根据id获取组
	 * 
	 * @param id
	 * @return
	 */
	public Group getGroup(long id) {
		// On a cache miss the group is read from the database and cached. An id that is not found
		// is not cached, so each later call queries again. Errors are logged and give null.
		Group rt = groups.get(id);
		if (rt == null) {
			SessionContext context = null;
			try {
				context = EntityManagerUtil.currentContext();
				EntityManager em = context.getEntityManager();
				rt = em.find(Group.class, id);
				if (rt != null) {
					groups.put(id, rt);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				return null;
			} finally {
				EntityManagerUtil.closeSession(context);
			}
		}
		return rt;
	}

	/**
	 * 根据id获取域
	 * 
	 * @param id
	 * @return
	 */
	public Domain getDomain(long id) {
		Domain rt = domains.get(id);
		if (rt == null) {
			SessionContext context = null;
			try {
				context = EntityManagerUtil.currentContext();
				EntityManager em = context.getEntityManager();
				// getReference may return an unloaded proxy. Calling getName forces the load, so
				// an unknown id throws here, is caught, and gives null without being cached.
				rt = em.getReference(Domain.class, id);
				rt.getName();
				domains.put(id, rt);
				domainConfigurations.put(id, new DomainConfiguration(rt));
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				return null;
			} finally {
				EntityManagerUtil.closeSession(context);
			}
		}
		return rt;
	}

	/**
	 * 根据域名查询域对象
	 * 
	 * @param name
	 * @return
	 */
	public Domain getDomain(String name) {
		Domain rt = null;
		Domain domain = null;
		Enumeration e = null;
		
		// A linear scan over the cached domains comes first. Only on a miss is the database
		// queried.
		for(e = domains.elements(); e.hasMoreElements();) {
			domain = (Domain) e.nextElement();
			if (name.equals(domain.getName())) {
				return domain;
			}
			domain = null;
		}

		// 从库里取回
		SessionContext context = null;
		try {
			context = EntityManagerUtil.currentContext();
			EntityManager em = context.getEntityManager();
			// Unlike loadDomain, this query does not filter on state. The first row found is
			// cached, together with a new configuration.
			Query query = em.createQuery("from Domain d where d.name = :name");
			query.setParameter("name", name);
			List<?> list = query.getResultList();
			if (list.size() == 0) {
				return null;
			}
			rt = (Domain)list.get(0);
			domains.put(rt.getId(), rt);
			domainConfigurations.put(rt.getId(), new DomainConfiguration(rt));
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		} finally {
			EntityManagerUtil.closeSession(context);
		}
		return rt;
	}

	/**
	 * 获取域配置
	 * 
	 * @param domainId
	 * @return
	 */
	public DomainConfiguration getDomainConfiguration(long domainId) {
		DomainConfiguration rt = domainConfigurations.get(domainId);
		if (rt == null) {
			// A cache miss goes through getDomain, which caches the configuration when it
			// succeeds. If getDomain fails, this returns null.
			this.getDomain(domainId);
			return domainConfigurations.get(domainId);
		}

		return rt;
	}

	/**
	 * 根据名称查询服务资源
	 * 
	 * @param name
	 * @return
	 */
	public Resource getService(String name) {
		return services.get(name);
	}

	/**
	 * 根据id获取资源类型
	 * 
	 * @param id
	 * @return
	 */
	public ResourceType getResourceType(long id) {
		return resTypes.get(id);
	}

	/**
	 * 根据UID查询查询定义
	 * 
	 * @param uid
	 * @return
	 */
	public QueryDefinition getQuery(String uid) {
		// Accepts either the uid or the decimal id text, because loadQuery and updateQuery store
		// both.
		return querys.get(uid);
	}

	/**
	 * @param uid
	 * @return
	 */
	public Element getQueryXml(String uid) {
		return queryXml.get(uid);
	}
	
	/**
	 * @param name
	 * @param xml
	 */
	public void setQueryXml(String name, Element xml) {
		queryXml.put(name, xml);
	}
	
	
	/**
	 * 根据名称获取窗体资源
	 * @param name
	 * @return
	 */
	public Resource getFormResource(String name) {
		return forms.get(name);
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 资源类型
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateResourceType(ResourceType obj, SystemAction action) {
		updateResourceType(obj, action, false);
	}
	
	/**
	 * With undo true, no log entry is written, so replaying the log does not add to it.
	 * undoSavedAction always passes true.
	 */
	public void updateResourceType(ResourceType obj, SystemAction action, boolean undo) {
		
		switch(action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			Hibernate.initialize(obj.getActions());
			resTypes.put(obj.getId(), obj);
			break;
		case WRITE_ACTION:
			if (!undo) {
				// The cached version is taken before it is replaced, so undoing the write can put
				// it back.
				ResourceType old = resTypes.get(obj.getId());
				saveObjectAction(obj, old, action);
			}
			resTypes.remove(obj.getId());
			Hibernate.initialize(obj.getActions());
			resTypes.put(obj.getId(), obj);
			break;
		case DELETE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			resTypes.remove(obj.getId());
			break;
		}
	}
	

	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 资源(服务|菜单)
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateResource(Resource obj, SystemAction action) {
		updateResource(obj, action, false);
	}
	
	public void updateResource(Resource obj, SystemAction action, boolean undo) {
		// Resource types other than these two are ignored. Forms have to go through updateForm.
		if (obj.getResourceTypeId() == 2L) {// 菜单
			updateMenu(obj, action, undo);
		} else if (obj.getResourceTypeId() == 3L){// 服务
			updateService(obj, action, undo);
		}
	}

	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 修改资源所在属组
	 * 
	 * @param obj 修改后的资源
	 * @param oldGroupId 原资源组
	 * @param newGroupId 新资源组
	 */
	public void updateResourceGroup(Resource obj, long oldGroupId, long newGroupId) {
		// Moves a menu resource between group lists without logging, so undoSavedAction does not
		// reverse the move. If the new group has no list, the resource is only removed.
		if (obj.getResourceTypeId() == 2L) {// 菜单
			List<Object> m = menus.get(oldGroupId);
			if (m != null) {
				for (Object object : m) {
					if (object instanceof Resource) {
						Resource o = (Resource) object;
						if (o.getId() == obj.getId()) {
							m.remove(o);
							// Stopping right after the removal keeps the for-each loop from
							// continuing over a list that has just changed, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
			}
			m = menus.get(newGroupId);
			if (m != null) {
				m.add(obj);
			}
		}
	}

	/**
	 * 修改菜单
	 * 
	 * @param obj
	 * @param action
	 */
	private void updateMenu(Resource obj, SystemAction action, boolean undo) {
		// The group's list is created when missing, so a create always has a list to add to.
		List<Object> m = menus.get(obj.getGroup().getId());
		if (m == null) {
			m = new ArrayList<Object>();
			menus.put(obj.getGroup().getId(), m);
		}

		Object r = null;
		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			m.add(obj);
			break;
		case WRITE_ACTION:
			// The replacement goes to the end of the list. If no entry has the same id, nothing
			// changes and no log entry is made.
			for (Object object : m) {
				if (object instanceof Resource) {
					r = (Resource) object;
					if (((Resource) r).getId() == obj.getId()) {
						if (!undo) {
							saveObjectAction(obj, r, action);
						}
						m.remove(r);
						m.add(obj);
						return;
					}
				}
			}
			break;
		case DELETE_ACTION:
			// The delete is logged even when the list holds no entry with this id.
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			for (Object object : m) {
				if (object instanceof Resource) {
					r = (Resource) object;
					if (((Resource) r).getId() == obj.getId()) {
						m.remove(r);
						return;
					}
				}
			}
			break;
		}
	}

	/**
	 * 修改菜单
	 * 
	 * @param obj
	 * @param action
	 */
	private void updateMenu(Group obj, SystemAction action) {
		// A group without a parent is not shown in any menu list, so it is ignored. updateGroup
		// logs the change; this method does not.
		if (obj.getParent() == null) {
			return;
		}
		List<Object> m = menus.get(obj.getParent().getId());
		if (m == null) {
			m = new ArrayList<Object>();
			menus.put(obj.getParent().getId(), m);
		}
		Object r = null;
		switch (action) {
		case CREATE_ACTION:
			m.add(obj);
			// A new group gets an empty list of its own, so later menu resources and child groups
			// have a place.
			menus.put(obj.getId(), new ArrayList<Object>());
			break;
		case WRITE_ACTION:
			for (Object object : m) {
				if (object instanceof Group) {
					r = (Group) object;
					if (((Group) r).getId() == obj.getId()) {
						m.remove(r);
						m.add(obj);
						return;
					}
				}
			}
			break;
		case DELETE_ACTION:
			for (Object object : m) {
				if (object instanceof Group) {
					r = (Group) object;
					if (((Group) r).getId() == obj.getId()) {
						m.remove(r);
						return;
					}
				}
			}
			break;
		}
	}

	/**
	 * 更新服务资源
	 * 
	 * @param obj
	 * @param action
	 */
	private void updateService(Resource obj, SystemAction action, boolean undo) {
		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			services.put(obj.getName(), obj);
			break;
		case WRITE_ACTION:
			// The previous entry with the same name is logged as old. It may be null, and
			// undoWriteAction then does nothing.
			Resource r = services.get(obj.getName());
			if (r != null) {
				services.remove(obj.getName());
			}
			if (!undo) {
				saveObjectAction(obj, r, action);
			}
			services.put(obj.getName(), obj);
			break;
		case DELETE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			if (services.get(obj.getName()) != null) {
				services.remove(obj.getName());
			}
			break;
		}
	}

	/**
	 * @param obj
	 * @param action
	 */
	public void updateForm(Resource obj, SystemAction action) {
		updateForm(obj, action, false);
	}
	
	/**
	 * @param obj
	 * @param action
	 */
	public void updateForm(Resource obj, SystemAction action, boolean undo) {
		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			forms.put(obj.getName(), obj);
			break;
		case WRITE_ACTION:
			// Works like updateService, but on the forms map.
			Resource r = this.forms.get(obj.getName());
			if (r != null) {
				forms.remove(obj.getName());
			}
			if (!undo) {
				saveObjectAction(obj, r, action);
			}
			forms.put(obj.getName(), obj);
			break;
		case DELETE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			if (forms.get(obj.getName()) != null) {
				forms.remove(obj.getName());
			}
			break;
		}
	}
	/**
	 * 更新二次开发模块时，同步更新内存数据组
	 * 
	 * 属组
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateGroup(Group obj, SystemAction action) {
		updateGroup(obj, action, false);
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据组
	 * 
	 * 属组
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateGroup(Group obj, SystemAction action, boolean undo) {
		Group parent = null;
		Group group = null;
		

		// A create for an id that is already cached is handled as a write, so the group is not
		// added to its parent twice.
		group = groups.get(obj.getId()); 

		if (action == SystemAction.CREATE_ACTION && group != null) {
			action = SystemAction.WRITE_ACTION;
		}

		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			// The parent reference is swapped for the cached parent, so the tree links point to
			// cached objects. The parent is also marked as having children.
			if (obj.getParent() != null) {
				group = groups.get(obj.getParent().getId());
				obj.setParent(group);
				group.getChildren().add(obj);
				group.setHasChildren(true);
			}
			groups.put(obj.getId(), obj);
			break;
		case WRITE_ACTION:
			if (obj.getParent() != null) {
				parent = groups.get(obj.getParent().getId());
			}
			
			group = groups.get(obj.getId());
			
			if (!undo) {
				saveObjectAction(obj, group, action);
			}
			// The new object takes over the cached group's child list. The cached group is then
			// detached from its parent's children, and the new object is attached to the parent
			// named by obj.
			obj.setChildren(group.getChildren());
			if (group.getParent() != null) {
				group.getParent().getChildren().remove(group);
			}
			if (parent != null) {
				obj.setParent(parent);
				parent.getChildren().add(obj);
			}
			groups.remove(group.getId());
			groups.put(obj.getId(), obj);
			break;
		case DELETE_ACTION:
			// Works on the cached instance, so the removal from the parent's children finds the
			// same object. An uncached id does nothing at all, because the null check at the end
			// returns early.
			obj = groups.get(obj.getId());
			
			if (obj == null) {
				break;
			}
			
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			if (obj.getParent() != null) {
				parent = groups.get(obj.getParent().getId());
			}
			if (parent != null) {
				parent.getChildren().remove(obj);
				// hasChildren is recomputed from whatever remains in the parent's child list.
				if (parent.getChildren().size() > 0) {
					parent.setHasChildren(true);
				} else {
					parent.setHasChildren(false);
				}
			}
			groups.remove(obj.getId());
			break;
		}

		if (obj == null) {
			return;
		}

		// The menu lists are updated for MENU groups and for any group that already has a menu
		// list. The action may already have been changed from create to write above.
		if (obj.getMemberType() == Group.MemberType.MENU
				|| menus.get(obj.getId()) != null) {
			updateMenu(obj, action);
		}
	}

	/**
	 * 更新二次开发模块时，同步更新内存数据 实例定义
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateQuery(QueryDefinition obj, SystemAction action) {
		updateQuery(obj, action, false);
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 实例定义
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateQuery(QueryDefinition obj, SystemAction action, boolean undo) {
		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			querys.put(obj.getUid(), obj);
			querys.put(Long.valueOf(obj.getId()).toString(), obj);
			break;
		case WRITE_ACTION:
			// The old definition is found by uid. Both of its keys are removed before the new ones
			// are put, and any cached XML under either key is dropped.
			QueryDefinition o = querys.get(obj.getUid());
			if (!undo) {
				saveObjectAction(obj, o, action);
			}
			if (o != null) {
				querys.remove(obj.getUid());
				querys.remove(Long.valueOf(o.getId()).toString());
			}
			querys.put(obj.getUid(), obj);
			querys.put(Long.valueOf(obj.getId()).toString(), obj);
			queryXml.remove(obj.getUid());
			queryXml.remove(Long.valueOf(obj.getId()).toString());
			break;
		case DELETE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			querys.remove(obj.getUid());
			querys.remove(Long.valueOf(obj.getId()).toString());
			queryXml.remove(obj.getUid());
			queryXml.remove(Long.valueOf(obj.getId()).toString());
			break;
		}
	}

	/**
	 * 更新二次开发模块时，同步更新内存数据 域
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateDomain(Domain obj, SystemAction action) {
		updateDomain(obj, action, false);
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 域
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateDomain(Domain obj, SystemAction action, boolean undo) {
		
		switch (action) {
		case CREATE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			// The parent is swapped for the cached instance and linked to the new child.
			if (obj.getParent() != null) {
				Domain parent = domains.get(obj.getParent().getId());
				obj.setParent(parent);
				parent.getChildren().add(obj);
			}
			domains.put(obj.getId(), obj);
			domainConfigurations.put(obj.getId(), new DomainConfiguration(obj));
			// putIfAbsent keeps the existing properties. Deleting a domain does not remove its
			// property map, so undoing a delete gets the old properties back.
			domainProp.putIfAbsent(obj.getId(), new HashMap<String, String>());
			break;
		case WRITE_ACTION:
			Domain parent = null;
			if (obj.getParent() != null) {
				parent = domains.get(obj.getParent().getId());
			}
			Domain old = domains.get(obj.getId());
			if (!undo) {
				saveObjectAction(obj, old, action);
			}
			// The new object takes the cached version's children and parent. It replaces the old
			// one in the parent's child list only if the old one was in that list.
			obj.setChildren(old.getChildren());
			obj.setParent(old.getParent());
			if (parent != null && parent.getChildren().remove(old))
				parent.getChildren().add(obj);
			domains.remove(old.getId());
			domains.put(obj.getId(), obj);
			// A new configuration is built and a "domain config change" event is fired with the
			// domain and that configuration. Any exception in this block is dropped, so the cache
			// update above still stands.
			try {
				DomainConfiguration o = domainConfigurations.get(obj.getId());
				if(o != null){
					domainConfigurations.remove(obj.getId());
				}
				DomainConfiguration d = new DomainConfiguration(obj);
				domainConfigurations.put(obj.getId(), d);
				Event event = new Event("domain config change",obj,d);
				EventManager.instance().fireEvent(event);
			} catch (Exception e) {
				
			}
			
			break;
		case DELETE_ACTION:
			if (!undo) {
				saveObjectAction(obj, null, action);
			}
			// The domain is removed from the map and from its cached parent's children. Its
			// property map is left in place.
			Domain removed = domains.remove(obj.getId());
			if (removed != null && removed.getParent() != null && domains.get(removed.getParent().getId()) != null)
				domains.get(removed.getParent().getId()).getChildren().remove(removed);
			domainConfigurations.remove(obj.getId());
			break;
		}
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 字典
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateDictionary(Dictionary obj, SystemAction action) {
		updateDictionary(obj, action, false);
	}
	
	/**
	 * 更新二次开发模块时，同步更新内存数据
	 * 
	 * 字典
	 * 
	 * @param obj
	 * @param action
	 */
	public void updateDictionary(Dictionary obj, SystemAction action, boolean undo) {
		try {
			// Entries are filed under the current login's domain, not under the dictionary's own
			// domain field.
			Long domainId = LoginSession.currentDomainId();
			
			StringBuilder typeName = new StringBuilder();
			
			Group type = groups.get(obj.getDictionaryType().getId());
			// Builds the same "categoryName.typeName" key that loadDictionary uses, from the
			// cached type group and its parent.
			typeName.append(type.getParent().getName()).append(".").append(type.getName());
			

			Map<String, Map<String, Dictionary>> domainDicts = dicts.get(domainId);
			if (domainDicts == null) {
				domainDicts = new HashMap<String, Map<String, Dictionary>> ();
				dicts.put(domainId, domainDicts);
			}
			
			Map<String, Dictionary> typeDict = domainDicts.get(typeName.toString());
			if (typeDict == null) {
				typeDict = new HashMap<String, Dictionary>();
				domainDicts.put(typeName.toString(), typeDict);
			}
			
			Dictionary old = null;
			if (action != SystemAction.CREATE_ACTION) {
				
				// Finds the old entry by id, because its key may differ from the new value's key.
				for (Map.Entry<String, Dictionary> e : typeDict.entrySet()) {
					
					old = e.getValue();
					if (old.getId() == obj.getId()) {
						break;
					}
					old = null;
				}
			}

			switch (action) {
			case CREATE_ACTION:
				if (!undo) {
					saveObjectAction(obj, null, action);
				}
				// Only null counts as missing here. loadDictionary also treats an empty string as
				// missing.
				if (obj.getStringValue() != null) {
					typeDict.put(obj.getStringValue(), obj);
				} else {
					typeDict.put(Long.toString(obj.getNumberValue()), obj);
				}
				break;
			case WRITE_ACTION:
				if (!undo) {
					saveObjectAction(obj, old, action);
				}
				// The old entry is removed under its own key before the new one is put, so a
				// changed key leaves no stale entry.
				if (old.getStringValue() != null) {
					typeDict.remove(old.getStringValue());
				} else {
					typeDict.remove(Long.toString(old.getNumberValue()));
				}
				
				if (obj.getStringValue() != null) {
					typeDict.put(obj.getStringValue(), obj);
				} else {
					typeDict.put(Long.toString(obj.getNumberValue()), obj);
				}
				
				break;
			case DELETE_ACTION:
				if (!undo) {
					saveObjectAction(obj, null, action);
				}
				if (old.getStringValue() != null) {
					typeDict.remove(old.getStringValue());
				} else {
					typeDict.remove(Long.toString(old.getNumberValue()));
				}
				break;
			}
			
			
		} catch (Exception e) {

		}
	}
	
	@SuppressWarnings({"unchecked"})
	private void saveObjectAction(Object obj, Object old, SystemAction action) {
		// The list is created lazily, once per thread per session, and onSessionClose clears it.
		List<UpdateAction> actions = savedActions.get();
		if (actions == null) {
			actions = new ArrayList<UpdateAction>();
			savedActions.set(actions);
		}
		
		// obj is the object passed in. old is the cached version before the change, recorded only
		// for writes.
		UpdateAction a = new UpdateAction();
		a.obj = obj;
		a.old = old;
		a.action = action;
		actions.add(a);
	}
	
	@SuppressWarnings({"unchecked"})
	public void undoSavedAction() {
		List<UpdateAction> actions = savedActions.get();
		if (actions == null) {
			return;
		}
		
		// Replays the log in reverse order, so a write made after a create is undone before the
		// create. Every undo call below passes undo=true, so nothing is appended to this list while
		// it is being walked. The list is kept as is until onSessionClose clears it.
		for (int i = actions.size() - 1; i >= 0; i--) {
			UpdateAction a = actions.get(i);
			switch (a.action) {
			case CREATE_ACTION:
				undoCreateAction(a);
				break;
			case WRITE_ACTION:
				undoWriteAction(a);
				break;
			case DELETE_ACTION:
				undoDeleteAction(a);
				break;
			}
		}
	}
	
	/**
	 * Undoes a create by deleting the same object. Resources are routed by resource type id, as in
	 * updateResource.
	 */
	private void undoCreateAction(UpdateAction a) {
		Object o = a.obj;
		if (o instanceof Group) {
			updateGroup((Group)o, SystemAction.DELETE_ACTION, true);
		} else if (o instanceof Resource) {
			this.updateResource((Resource)o, SystemAction.DELETE_ACTION, true);
		} else if (o instanceof QueryDefinition) {
			this.updateQuery((QueryDefinition)o, SystemAction.DELETE_ACTION, true);
		} else if (o instanceof Domain) {
			this.updateDomain((Domain)o, SystemAction.DELETE_ACTION, true);
		} else if (o instanceof ResourceType) {
			this.updateResourceType((ResourceType)o, SystemAction.DELETE_ACTION, true);
		} else if (o instanceof Dictionary) {
			this.updateDictionary((Dictionary)o, SystemAction.DELETE_ACTION, true);
		}
	}
	
	
	/**
	 * Undoes a write by writing the recorded old object back. When no old object was recorded,
	 * nothing is restored.
	 */
	private void undoWriteAction(UpdateAction a) {
		Object o = a.old;
		
		if (o == null) {
			return;
		}
		
		if (o instanceof Group) {
			updateGroup((Group)o, SystemAction.WRITE_ACTION, true);
		} else if (o instanceof Resource) {
			this.updateResource((Resource)o, SystemAction.WRITE_ACTION, true);
		} else if (o instanceof QueryDefinition) {
			this.updateQuery((QueryDefinition)o, SystemAction.WRITE_ACTION, true);
		} else if (o instanceof Domain) {
			this.updateDomain((Domain)o, SystemAction.WRITE_ACTION, true);
		} else if (o instanceof ResourceType) {
			this.updateResourceType((ResourceType)o, SystemAction.WRITE_ACTION, true);
		} else if (o instanceof Dictionary) {
			this.updateDictionary((Dictionary)o, SystemAction.WRITE_ACTION, true);
		}
	}
	
	/**
	 * Undoes a delete by creating the logged object again.
	 */
	private void undoDeleteAction(UpdateAction a) {
		Object o = a.obj;
		if (o instanceof Group) {
			updateGroup((Group)o, SystemAction.CREATE_ACTION, true);
		} else if (o instanceof Resource) {
			this.updateResource((Resource)o, SystemAction.CREATE_ACTION, true);
		} else if (o instanceof QueryDefinition) {
			this.updateQuery((QueryDefinition)o, SystemAction.CREATE_ACTION, true);
		} else if (o instanceof Domain) {
			this.updateDomain((Domain)o, SystemAction.CREATE_ACTION, true);
		} else if (o instanceof ResourceType) {
			this.updateResourceType((ResourceType)o, SystemAction.CREATE_ACTION, true);
		} else if (o instanceof Dictionary) {
			this.updateDictionary((Dictionary)o, SystemAction.CREATE_ACTION, true);
		}
	}
	
	
	public void onSessionCreate() {
		// Clears anything left on this thread from an earlier session, so it is not replayed.
		savedActions.set(null);
	}

	
	public void onSessionClose() {
		// The list is emptied as well as unset, in case something else still holds a reference to
		// it.
		List<UpdateAction> actions = savedActions.get();
		if (actions != null) {
			actions.clear();
		}
		savedActions.set(null);
	}
	
	/**
	 * One log record: the object, the previous cached version for writes, and the action.
	 */
	private class UpdateAction {
		public Object obj;
		public Object old;
		public SystemAction action;
	}
}
