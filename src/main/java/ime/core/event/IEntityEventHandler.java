/*
 * The contract for entity listeners. EventManager calls one of the six pre/post methods for each
 * lifecycle event, passing one shared event, and checks that event after each call for stopped
 * propagation and a prevented default. It calls customerEvent for named events and merges any
 * non-null map it returns.
 */
package ime.core.event;

import java.util.Map;

import org.hibernate.Session;

/**
 * 触发实体预定义事件
 */
public interface IEntityEventHandler {
    void preCreate(DynamicEntityEvent evt, Session session) throws Exception;
    void postCreate(DynamicEntityEvent evt, Session session) throws Exception;
    void preUpdate(DynamicEntityEvent evt, Session session) throws Exception;
    void postUpdate(DynamicEntityEvent evt, Session session) throws Exception;
    void preRemove(DynamicEntityEvent evt, Session session) throws Exception;
    void postRemove(DynamicEntityEvent evt, Session session) throws Exception;
    /**
     * 触发实体自定义事件
     * @return 自定义事件返回值
     */
    Map<String, Object> customerEvent(String entityName, String evt, 
            Map<String, Object> model, Session session) throws Exception;
}
