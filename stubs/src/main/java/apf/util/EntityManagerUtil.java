// Stand-in for the missing outside framework: only what this project calls.
package apf.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.Ejb3Configuration;

import apf.framework.Framework;

/**
 * One EntityManager per thread, from persistence unit "default" plus the dynamic entity
 * mappings listed in hbm-register.xml. The first currentContext() on a thread opens it (the
 * "creater"); later calls share it until the creater closes it with closeSession.
 */
public final class EntityManagerUtil {

	private static final Logger logger = Logger.getLogger(EntityManagerUtil.class.getName());

	/** A built factory, with the count of its EntityManagers still open. */
	private static class Factory {
		EntityManagerFactory emf;
		Configuration configuration;
		int open;
		boolean retired;
	}

	private static class Binding {
		EntityManager em;
		Factory factory;
	}

	private static final ThreadLocal<Binding> current = new ThreadLocal<Binding>();
	private static Factory factory;
	private static volatile ISessionEvent sessionEvent;

	private EntityManagerUtil() {
	}

	public static SessionContext currentContext() {
		Binding b = current.get();
		if (b != null && b.em.isOpen()) {
			return new SessionContext(b.em, false);
		}
		b = new Binding();
		synchronized (EntityManagerUtil.class) {
			b.factory = factory();
			b.em = b.factory.emf.createEntityManager();
			b.factory.open++;
		}
		current.set(b);
		ISessionEvent event = sessionEvent;
		if (event != null) {
			event.onSessionCreate();
		}
		return new SessionContext(b.em, true);
	}

	/** Does nothing for null or a context that did not open the EntityManager. */
	public static void closeSession(SessionContext ctx) {
		if (ctx == null || !ctx.isCreater()) {
			return;
		}
		EntityManager em = ctx.getEntityManager();
		try {
			if (em.isOpen()) {
				EntityTransaction tx = em.getTransaction();
				if (tx.isActive()) {
					tx.rollback();
				}
			}
		} catch (RuntimeException e) {
			logger.error(e.getMessage(), e);
		}
		try {
			ISessionEvent event = sessionEvent;
			if (event != null) {
				event.onSessionClose();
			}
		} catch (RuntimeException e) {
			logger.error(e.getMessage(), e);
		} finally {
			Binding b = current.get();
			if (b != null && b.em == em) {
				current.remove();
			}
			try {
				if (em.isOpen()) {
					em.close();
				}
			} catch (RuntimeException e) {
				logger.error(e.getMessage(), e);
			}
			if (b != null && b.em == em) {
				release(b.factory);
			}
		}
	}

	public static void setSessionEvent(ISessionEvent event) {
		sessionEvent = event;
	}

	/** The Hibernate configuration the live factory was built from. */
	public static synchronized Configuration currentConfiguration() {
		return factory().configuration;
	}

	/**
	 * Builds a new factory (after dynamic entities were published). EntityManagers already open
	 * keep the old one, which is closed when the last of them closes.
	 */
	public static synchronized void reinitialize() {
		Factory old = factory;
		factory = build();
		if (old != null) {
			old.retired = true;
			if (old.open == 0) {
				old.emf.close();
			}
		}
	}

	/** Copies every property that the source has set (not null) to the same-named property of the target. */
	public static void beanCopy(Object from, Object to) {
		try {
			Map<String, PropertyDescriptor> targets = new HashMap<String, PropertyDescriptor>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(to.getClass()).getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null) {
					targets.put(pd.getName(), pd);
				}
			}
			BeanInfo info = Introspector.getBeanInfo(from.getClass());
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				PropertyDescriptor target = targets.get(pd.getName());
				if (pd.getReadMethod() == null || target == null) {
					continue;
				}
				Object value = pd.getReadMethod().invoke(from);
				if (value != null) {
					target.getWriteMethod().invoke(to, value);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static synchronized void release(Factory f) {
		f.open--;
		if (f.retired && f.open == 0) {
			f.emf.close();
		}
	}

	private static synchronized Factory factory() {
		if (factory == null) {
			factory = build();
		}
		return factory;
	}

	private static Factory build() {
		Map<String, String> overrides = new HashMap<String, String>();
		override(overrides, "hibernate.connection.url", "ime.db.url", "IME_DB_URL");
		override(overrides, "hibernate.connection.username", "ime.db.user", "IME_DB_USER");
		override(overrides, "hibernate.connection.password", "ime.db.password", "IME_DB_PASSWORD");
		Ejb3Configuration cfg = new Ejb3Configuration().configure("default", overrides);
		if (cfg == null) {
			throw new IllegalStateException("persistence unit \"default\" not found");
		}
		for (String path : registeredMappings()) {
			cfg.addFile(path);
		}
		Factory f = new Factory();
		f.configuration = cfg.getHibernateConfiguration();
		f.emf = cfg.buildEntityManagerFactory();
		return f;
	}

	private static void override(Map<String, String> overrides, String key, String property, String env) {
		String v = Framework.setting(property, env, null);
		if (v != null) {
			overrides.put(key, v);
		}
	}

	/** The mapping files of hbm-register.xml (&lt;hbm&gt;&lt;entity uid=".." path="/hbm/..hbm.xml"/&gt;), paths under WEB-INF. */
	@SuppressWarnings("unchecked")
	private static String[] registeredMappings() {
		String appPath = Framework.instance().getApplicationPath();
		if (appPath == null) {
			return new String[0];
		}
		try {
			File file = new File(URLDecoder.decode(Framework.instance().getResourcePath() + "hbm-register.xml", "UTF-8"));
			if (!file.exists()) {
				return new String[0];
			}
			Document doc = new SAXReader().read(file);
			List<Element> entities = doc.getRootElement().elements("entity");
			String[] paths = new String[entities.size()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = appPath + "/WEB-INF" + entities.get(i).attributeValue("path");
			}
			return paths;
		} catch (Exception e) {
			throw new IllegalStateException("hbm-register.xml: " + e.getMessage(), e);
		}
	}
}
