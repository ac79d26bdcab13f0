// Stand-in for the missing outside code: only what this project uses.
package flex.messaging.annotations;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import flex.messaging.io.BeanProxy;

import org.hibernate.proxy.HibernateProxy;

/**
 * Sends an IAnnotatedProxy bean to the client: getters marked FlexField Excluded are left out,
 * read-only getters are sent only when marked FlexField Transient; a Hibernate lazy-loading proxy
 * is sent as the entity it stands for. Register it at start with
 * PropertyProxyRegistry.getRegistry().register(IAnnotatedProxy.class, new AnnotatedBeanProxy()).
 */
public class AnnotatedBeanProxy extends BeanProxy {

	private static final long serialVersionUID = 1L;

	/** Per class: the property names to send. */
	private static final Map<Class<?>, List<String>> names = new ConcurrentHashMap<Class<?>, List<String>>();

	public AnnotatedBeanProxy() {
		// read-only properties must be readable by getValue; getPropertyNames filters them
		includeReadOnly = true;
	}

	/** A Hibernate proxy (em.getReference) goes out as its entity: the entity's alias and properties. */
	@Override
	public Object getInstanceToSerialize(Object instance) {
		if (instance instanceof HibernateProxy) {
			return ((HibernateProxy) instance).getHibernateLazyInitializer().getImplementation();
		}
		return instance;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getPropertyNames(Object instance) {
		if (instance == null) {
			return super.getPropertyNames(instance);
		}
		List<String> list = names.get(instance.getClass());
		if (list == null) {
			Map<String, FlexField.FlexFieldType> marks = marks(instance.getClass());
			list = new ArrayList<String>();
			for (Object o : super.getPropertyNames(instance)) {
				String name = (String) o;
				FlexField.FlexFieldType mark = marks.get(name);
				if (mark == FlexField.FlexFieldType.Excluded) {
					continue;
				}
				BeanProperty property = getBeanProperty(instance, name);
				if (mark == null && property != null && !property.isWrite()) {
					continue;
				}
				list.add(name);
			}
			names.put(instance.getClass(), list);
		}
		return new ArrayList<String>(list);
	}

	/** FlexField marks by property name, also found through subclasses such as lazy-loading proxies. */
	private static Map<String, FlexField.FlexFieldType> marks(Class<?> cls) {
		Map<String, FlexField.FlexFieldType> marks = new HashMap<String, FlexField.FlexFieldType>();
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
				Method read = pd.getReadMethod();
				for (Class<?> c = cls; read != null && c != null; c = c.getSuperclass()) {
					try {
						FlexField f = c.getDeclaredMethod(read.getName()).getAnnotation(FlexField.class);
						if (f != null) {
							marks.put(pd.getName(), f.fieldType());
							break;
						}
					} catch (NoSuchMethodException e) {
						// declared further up
					}
				}
			}
		} catch (java.beans.IntrospectionException e) {
			throw new IllegalStateException(e);
		}
		return marks;
	}
}
