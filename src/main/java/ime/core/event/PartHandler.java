/*
 * Starts the core module when the framework loads it. It sets Oracle field names, loads the
 * license, and applies system.property.dat. It then registers an optional security provider, loads
 * i18n resources, registers the handlers declared in the server XML, sets the script timeout,
 * loads each declared extension, and finally registers dynamic entity definitions. Failures are
 * logged, not thrown. A failure in the server-XML stage still lets the dynamic entity step run,
 * while an error before that stage ends startup. handleUnload asks ExtensionManager to unload
 * every extension and discards any exception.
 */
package ime.core.event;

import apf.event.IPartHandler;
import apf.framework.ConfigLoader;
import apf.framework.Framework;

import ime.core.Environment;
import ime.core.License;
import ime.core.dynamic.EntityManager;
import ime.core.dynamic.IEntityImplementer;
import ime.core.entity.Group;
import ime.core.ext.ExtensionManager;
import ime.core.ext.IExtension;
import ime.core.i18n.DefaultResourceSet;
import ime.core.i18n.ResourceManager;
import ime.core.script.ScriptEngine;
import ime.core.services.WorkshopService;
import ime.security.LoginSession;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 处理核心模块加载。
 */
public class PartHandler implements IPartHandler {
	private static Logger logger = Logger.getLogger(PartHandler.class.getName());
	
	/**
	 * 调试时请设置为true。
	 */
	private static boolean debug = true;
	
	public void handleLoad(Map<String, String> params) {
		try {
		    // Set first, before any later step of this startup runs.
		    if (Framework.instance().getDatabaseType() == Framework.DB_ORACLE) {
		        WorkshopService.FIELD_ML_CODE = "ml_code_";
                WorkshopService.FIELD_ML_LEVEL = "ml_level_";
		    }
		    
	        // 装入授权信息
		    License.getInstance();
		    
	        // 启动系统各服务
	        if(debug)logger.info("正在启动核心模块...");
			ConfigLoader configLoader = new ConfigLoader();
			String file = Framework.instance().getAbsolutePath("/WEB-INF/classes/" + "system.property.dat");
			// When load returns false the loop is skipped, and startup continues with no
			// properties from this file.
			if(configLoader.load(new File(file), "")){
				// system.errorMessage goes to LoginSession's global info instead of the
				// environment; every other key becomes a system property. The double cast bypasses
				// generic checking of the raw name set.
				for ( String key : (Set<String>) (Set) configLoader.getNameSet()) {
					if ("system.errorMessage".equals(key)) {
						LoginSession.setGlobalInfo(key, configLoader.getItem(key));
					} else {
						Environment.instance().setSystemProperty(key, configLoader.getItem(key));						
					}
				}
			}
			// This inner try keeps a failure in the server-XML stage from skipping the dynamic
			// entity registration below.
			try{
				Document doc = Environment.instance().getServerXml();
                // This lookup comes after the property file is applied, so it can pick up a value
                // set from that file.
                String secProvider = Environment.instance().getSystemProperty("security.provider");
                if (secProvider != null) {
                    try {
                        // The class must have a public no-argument constructor and be a Provider.
                        // Any failure is only logged, and startup continues.
                        Class providerClass = Class.forName(secProvider);
                        if (providerClass != null)
                            Security.addProvider((Provider)providerClass.newInstance());
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
				// 国际化设置
				if (debug)logger.info("正在装入国际化资源...");
				file = Framework.instance().getAbsolutePath("/WEB-INF/classes/" + "i18n.xml");
				DefaultResourceSet resourceSet = new DefaultResourceSet();
				resourceSet.load(file);
				ResourceManager.getInstance().addResourceSet("system", resourceSet);

				// 加载扩展服务
				if(debug)logger.info("正在装入扩展服务...");
				
				// Handlers declared in the server XML are registered before any extension's. An
				// extension that declares an entity handler of the same class therefore replaces
				// the server one in place.
				loadEvent(doc.getRootElement());
				
				try {
				    // Without this element the timeout is left unchanged. A missing or non-numeric
				    // timeout attribute makes Long.valueOf throw, which is logged without stopping
				    // startup.
				    Element e = (Element)doc.selectSingleNode("/ime-server/scriptengine");
				    if (e != null) {
				        ScriptEngine.setTimeout(
				                Long.valueOf(e.attributeValue("timeout")));
				    }
				}catch(Exception e1) {
				    logger.error("脚本引擎装入错误: " + e1.getMessage());
				}
				
				// Each extension's definition is read from the classpath root as its name plus
				// ".xml"; for example, name="mail" loads /mail.xml. A missing file or a failing
				// extension is logged, and the loop moves on to the next.
				List list = doc.selectNodes("/ime-server/extension");
				for(Object element :list){
					Element ext = (Element) element;
					String name = ext.attributeValue("name");
					try {
						InputStream inputFile = getClass().getResourceAsStream("/"+ name + ".xml");
						if (inputFile != null) {
							loadExtension(ext, name, inputFile);
						}else{
							logger.error("找不到服务扩展的定义文件："+name);
						}
					} catch (Exception e2) {
						logger.error("服务扩展装入失败:"+name,e2);
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage());
			}
			   
			//加载自定义实体信息
			if(debug)logger.info("正在装入动态实体定义...");
			// Runs even when the server-XML stage failed, because that stage has its own catch.
			for (Group group : Environment.instance().getGroup(16L).getChildren()) {
			    EntityManager.instance().updateRegister(group);
			}
			if(debug)logger.info("核心模块启动完成");
		} catch(Exception e){
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * Properties are built in two steps: property entries under the server XML's extension element
	 * first, then the definition file's properties section, so a file value overrides a server
	 * value with the same name. For example, server timeout=10 and file timeout=30 gives 30. If
	 * the class attribute is empty or creating the instance fails, no extension is registered, but
	 * the file's event and handler entries are still loaded.
	 */
	private void loadExtension(Element element, String name, InputStream input) throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(new InputStreamReader(input, "UTF-8"));
		IExtension ext = null;
		String extensionClass = doc.getRootElement().attributeValue("class");
		if (extensionClass != null && extensionClass.length() > 0) {
			try {
				ext = (IExtension) Class.forName(extensionClass).newInstance();
				Map<String, String> propertyMap = new HashMap<String, String>();
				loadProperty(element, propertyMap);
				loadProperty(
						(Element) doc.getRootElement().selectSingleNode("properties"),
						propertyMap);
				ext.setProperties(propertyMap);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		// Events are registered before handleLoad runs, so the extension's handlers are in place
		// when it starts.
		loadEvent(doc.getRootElement());
		if (ext != null) {
			// If handleLoad throws, the extension is never added to ExtensionManager, and the
			// caller logs the failure.
			ext.handleLoad();
			ExtensionManager.getInstance().addExtension(name, ext);			
		}
		logger.info("扩展服务"+name+"已装入。");
	}
	
	/**
	 * Reads three sections under the given element: entity-event/event (entityName, class) into
	 * EventManager's entity handlers, system-event/event (type, class) into global handlers, and
	 * entity-handler/handler (entityName, class) into EntityManager implementers. Entries with an
	 * empty name or class are skipped with a warning. A class that fails to load, instantiate or
	 * cast is logged and skipped, so one bad entry does not block the rest. Each entry gets its
	 * own new instance.
	 */
	private void loadEvent(Element element) {
        List list = element.selectNodes("entity-event/event");
        Class handlerClass;
        for(Object node:list){
            Element eventElement = (Element) node;
            String entity = eventElement.attributeValue("entityName");
            String clazz = eventElement.attributeValue("class");
            if (entity == null || entity.length() == 0) {
                logger.warn("entity-event: 实体对应名称为空");
                continue;
            }
            if (clazz == null || clazz.length() == 0) {
                logger.warn("entity-event: 事件处理类名称为空");
                continue;
            }

            try {
                handlerClass = Class.forName(clazz);
                if (handlerClass == null) {
                    logger.error("entity-event: 无法找到事件处理类" + clazz);
                    continue;
                } else {
                	EventManager.instance().addEntityEventHandler(entity,
                        (IEntityEventHandler)handlerClass.newInstance());
                	logger.info("已装入实体事件处理器：" + clazz);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        list = element.selectNodes("system-event/event");
        for(Object node:list){
            Element eventElement = (Element) node;
            String type = eventElement.attributeValue("type");
            String clazz = eventElement.attributeValue("class");
            if (type == null || type.length() == 0) {
                logger.warn("system-event: 事件类型为空");
                continue;
            }
            if (clazz == null || clazz.length() == 0) {
                logger.warn("system-event: 事件处理类名称为空");
                continue;
            }

            try {
                handlerClass = Class.forName(clazz);
                if (handlerClass == null) {
                    logger.error("system-event: 无法找到事件处理类" + clazz);
                    continue;
                } else {
                	EventManager.instance().addEventHandler(type,
                        (IEventHandler)handlerClass.newInstance());
                	logger.info("已装入系统事件处理器：" + clazz);
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        list = element.selectNodes("entity-handler/handler");
        for(Object node:list){
            Element handlerElement = (Element) node;
            String entity = handlerElement.attributeValue("entityName");
            String clazz = handlerElement.attributeValue("class");
            if (entity == null || entity.length() == 0) {
                logger.warn("event_register: 实体对应名称为空");
                continue;
            }
            if (clazz == null || clazz.length() == 0) {
                logger.warn("event_register: 实体处理类名称为空");
                continue;
            }
            try {
                handlerClass = Class.forName(clazz);
                if (handlerClass == null) {
                    logger.error("entity-handler: 无法找到实体处理类" + clazz);
                    continue;
                } else {
                    EntityManager.instance().addEntityImplementer(entity,
                            (IEntityImplementer)handlerClass.newInstance());
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
	}

	/**
	 * Properties are put in document order, so a name that appears again keeps its last value and
	 * overrides any value added earlier.
	 */
	private void loadProperty(Element element,Map<String, String> propertyMap){
		// A definition file without a properties section adds none.
		if (element == null) return;
		List propertys = element.selectNodes("property");
		for(Object propertyEle :propertys){
			Element property = (Element) propertyEle;
			propertyMap.put(property.attributeValue("name"),property.attributeValue("value"));
		}
	}

	/**
	 * Exceptions from unloading are swallowed, so this call never fails for the framework.
	 */
	public void handleUnload() {
		try{
			ExtensionManager.getInstance().unloadAllExtensions();
		}catch(Exception e){
			
		}
			
	}
}
