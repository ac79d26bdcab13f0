package ime.core.script;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.services.DynamicEntityService;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;

/**
 * 脚本服务，在脚本中以service访问。ScriptEngine creates one for each run and calls clean when the
 * run ends. Queries run on the session of the thread's current context (the caller's, when a
 * script runs inside an event); that context is held until clean.
 */
public class ScriptService {
	/**
	 * 脚本可以访问的服务类所在的包
	 */
	private static final String[] SERVICE_PACKAGES = { "ime.core.services.",
			"ime.security.services.", "ime.document.services.", "ime.security." };

	private SessionContext context;
	private Map<String, Object> services = new HashMap<String, Object>();

	private Session getSession() throws Exception {
		if (this.context == null) {
			this.context = EntityManagerUtil.currentContext();
		}
		return this.context.getHibernateSession();
	}

	/**
	 * 取得服务对象，name为服务类的类名，如DomainService、LoginSession。
	 * One object per name for the run; its static methods are callable through it as well.
	 */
	public Object getService(String name) throws Exception {
		Object service = services.get(name);
		if (service != null) {
			return service;
		}
		for (String pkg : SERVICE_PACKAGES) {
			Class<?> clazz;
			try {
				clazz = Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			service = clazz.getDeclaredConstructor().newInstance();
			services.put(name, service);
			return service;
		}
		throw new Exception("无法找到服务：" + name);
	}

	/**
	 * 新建实体对象，保存时才写入数据库
	 */
	public JSEntity createEntity(String entityName) {
		return new JSEntity(entityName);
	}

	/**
	 * 读取实体对象，不存在时返回null
	 */
	public JSEntity getEntity(String entityName, long id) throws Exception {
		Map<String, Object> entity = DynamicEntityService.getEntity(id, entityName);
		if (entity == null) {
			return null;
		}
		return new JSEntity(entity, entityName);
	}

	/**
	 * 创建HQL查询
	 */
	public ScriptQuery createQuery(String hql) throws Exception {
		return new ScriptQuery(getSession().createQuery(hql));
	}

	/**
	 * 创建SQL查询
	 */
	public ScriptQuery createSQLQuery(String sql) throws Exception {
		return new ScriptQuery(getSession().createSQLQuery(sql));
	}

	/**
	 * 释放脚本运行中取得的资源
	 */
	public void clean() {
		services.clear();
		if (this.context != null) {
			EntityManagerUtil.closeSession(this.context);
			this.context = null;
		}
	}
}
