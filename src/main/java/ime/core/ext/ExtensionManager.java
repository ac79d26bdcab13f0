/*
 * Loads extensions and their event handlers from XML configuration and keeps the loaded extensions
 * by name in one shared registry. For each extension node, loadExtension creates or accepts an
 * IExtension and gives it the node's properties. It then registers the node's entity-event,
 * system-event and entity-handler definitions with EventManager and EntityManager, calls
 * handleLoad, and stores the extension. Later, callers can look extensions up, collect their
 * property maps, or notify all of them through unloadAllExtensions.
 */
package ime.core.ext;

import ime.core.dynamic.EntityManager;
import ime.core.dynamic.IEntityImplementer;
import ime.core.event.EventManager;
import ime.core.event.IEntityEventHandler;
import ime.core.event.IEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 活动扩展服务
 *
 */
public class ExtensionManager {

    private static Logger logger = Logger.getLogger(ExtensionManager.class);
    /**
     * Registered extensions keyed by name; adding under an existing name replaces the earlier
     * extension, and nothing in this class removes entries.
     */
    private Map<String, IExtension> extMap = new HashMap<String, IExtension>();

    private static ExtensionManager instance = null;
    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static ExtensionManager getInstance(){
        if(instance==null){
            instance = new ExtensionManager();
        }
        return instance;
    }


    /**
     * 添加已加入的扩展服务
     * @param name
     * @param ext
     */
    public void addExtension(String name, IExtension ext){
        extMap.put(name,ext);
    }

    /**
     * 装入扩展服务
     * @param extNode
     */
    public void loadExtension(Element extNode,String name) throws Exception{
        // Stays null when the class attribute is missing or empty, or when instantiation fails. In
        // those cases the event definitions below are still registered, but no extension is loaded
        // or stored.
        IExtension ext = null;
        //创建扩展服务
        String extDefine = extNode.attributeValue("class");
        if(extDefine!=null&&extDefine.length()>0){
        	try{
        		  // The class needs a public no-argument constructor and must implement
        		  // IExtension. A failure here or in property loading is caught below; if
        		  // instantiation itself succeeded, ext stays set and the extension is still
        		  // loaded.
        		  ext = (IExtension)Class.forName(extDefine).newInstance();
                  //设置扩展属性
                  Map<String,String> props = new HashMap<String,String>();
                  // Reads the property children of the properties element, e.g. <property
                  // name="url" value="x"/> gives url -> x.
                  loadProperty((Element)extNode.selectSingleNode("properties"), props);
                  ext.setProperties(props);
        	}
        	catch(Exception ex){
              	logger.error(ex.getMessage(),ex);
               }
        }
      
        //事件映射
        loadEvent(extNode);

        //通知扩展服务
        if(ext!=null){
            // handleLoad runs before registration; if it throws, the exception leaves this method
            // and the extension is not added.
            ext.handleLoad();
            //添加到配置
            addExtension(name,ext);
        }
        // Logged even when no extension object was created.
        logger.info("扩展服务"+name+"已装入。");
    }

    /**
     * 直接装入扩展服务
     * @param extNode
     */
    public void loadExtension(Element extNode,String name,IExtension ext) throws Exception{

    	    //设置扩展属性
            Map<String,String> props = new HashMap<String,String>();
        // Same sequence as the other overload, for an object created by the caller. Property
        // errors are logged, event mapping and handleLoad still run, and a handleLoad exception
        // prevents registration.
        try{
        	  loadProperty((Element)extNode.selectSingleNode("properties"), props);
              ext.setProperties(props);
        }
        catch(Exception ex){
        	logger.error(ex.getMessage(),ex);
        }
            //事件映射
            loadEvent(extNode);

            //通知扩展服务
            ext.handleLoad();
            //添加到配置
            addExtension(name,ext);
        logger.info("扩展服务"+name+"已装入。");
    }
    /**
     * A later property with the same name overwrites an earlier one, and a property without a
     * value attribute is stored with a null value.
     */
    private void loadProperty(Element propsNode,Map<String,String> props){

        List nodeList = propsNode.selectNodes("property");
        for(Object node:nodeList){
            Element propNode = (Element)node;
            props.put(propNode.attributeValue("name"),propNode.attributeValue("value"));
        }
    }
    /**
     * Handles three kinds of definitions under the node, each needing a non-empty key attribute
     * and class attribute. entity-event/event is keyed by entityName and goes to
     * addEntityEventHandler, system-event/event is keyed by type and goes to addEventHandler, and
     * entity-handler/handler is keyed by entityName and goes to addEntityImplementer. An entry
     * missing either attribute is skipped with a warning.
     */
    private void loadEvent(Element nodeRoot){

        //装入实体事件定义
        List nodeList = nodeRoot.selectNodes("entity-event/event");
        for(Object node:nodeList){
            //获取事件节点
            Element eventNode = (Element)node;
            String entityName = eventNode.attributeValue("entityName");
            String eventHandlerName = eventNode.attributeValue("class");
            if(entityName==null||entityName.length()==0){
                logger.warn("entity-event: 实体对应名称为空");
                continue;
            }
            //装入处理类
            if(eventHandlerName==null || eventHandlerName.length()==0){
                logger.warn("entity-event: 事件处理类名称为空");
                continue;
            }
            // Each handler is created through its no-argument constructor. An unknown class, a
            // failed construction or the wrong type is logged, and only that entry is skipped.
            try {
                Class clazz = Class.forName(eventHandlerName);
                if(clazz==null){
                    logger.error("entity-event: 无法找到事件处理类"+eventHandlerName);
                }
                else{
                    EventManager.instance().addEntityEventHandler(entityName, (IEntityEventHandler)clazz.newInstance());
                    logger.info("已装入实体事件处理器：" + eventHandlerName);
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }

        //装入系统事件定义
        nodeList = nodeRoot.selectNodes("system-event/event");
        for(Object node:nodeList){
            //获取事件节点
            Element eventNode = (Element)node;
            String eventType = eventNode.attributeValue("type");
            String eventHandlerName = eventNode.attributeValue("class");
            if(eventType==null||eventType.length()==0){
                logger.warn("system-event: 事件类型为空");
                continue;
            }
            //装入处理类
            if(eventHandlerName==null || eventHandlerName.length()==0){
                logger.warn("system-event: 事件处理类名称为空");
                continue;
            }
            try {
                Class clazz = Class.forName(eventHandlerName);
                if (clazz == null) {
                    logger.error("system-event: 无法找到事件处理类" + eventHandlerName);
                } else {
                    EventManager.instance().addEventHandler(eventType, (IEventHandler) clazz.newInstance());
                    logger.info("已装入系统事件处理器：" + eventHandlerName);
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }

        //装入实体处理类定义
        nodeList = nodeRoot.selectNodes("entity-handler/handler");
        for(Object node:nodeList){
            //获取节点
            Element eventNode = (Element)node;
            String entityName = eventNode.attributeValue("entityName");
            String eventHandlerName = eventNode.attributeValue("class");
            if(entityName==null||entityName.length()==0){
                logger.warn("event_register: 实体对应名称为空");
                continue;
            }
            //装入处理类
            if(eventHandlerName==null || eventHandlerName.length()==0){
                logger.warn("event_register: 实体处理类名称为空");
                continue;
            }
            try {
                Class clazz = Class.forName(eventHandlerName);
                if (clazz == null) {
                    logger.error("entity-handler: 无法找到实体处理类" + eventHandlerName);
                } else {
                    EntityManager.instance().addEntityImplementer(entityName, (IEntityImplementer) clazz.newInstance());
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }


    /**
     * 获取已加入的扩展服务
     * @param name
     * @return
     */
    public IExtension getExtension(String name){
        return extMap.get(name);
    }

    /**
     * 获取扩展服务的属性
     * @param extensionMap
     */
    public void putAllExtensionProperties(Map<String,Map<String,String>> extensionMap){

        for(Map.Entry<String,IExtension> entry : extMap.entrySet()){
            // Copies each extension's property map into the caller's map under the extension name,
            // replacing any entry already there.
            extensionMap.put(entry.getKey(), entry.getValue().getProperties());
        }
    }

    /**
     * 装出所有扩展服务
     */
    public void unloadAllExtensions(){

        // Every registered extension is notified. Exceptions from handleUnload are swallowed so
        // that one failure does not stop the rest, and the registry itself is left unchanged.
        for(Map.Entry<String,IExtension> entry : extMap.entrySet()){
            IExtension ext = entry.getValue();
            if(ext!=null){
                try {
                    ext.handleUnload();
                }
                catch (Exception e) {
                }
            }
        }
    }

}
