/*
 * Keeps two listener registries in one lazily created singleton: global handlers keyed by event
 * type string, and per-entity handlers keyed by entity name. fireEvent passes a global event to
 * every handler for its type, in registration order. fireEntityEvent calls the matching lifecycle
 * method on each handler for the entity until one stops propagation, then reports whether the
 * default action was prevented. fireCustomerEvent sends a named custom event to every handler of
 * the entity and merges the maps they return. Only instance() is synchronized; the maps and lists
 * themselves have no locking.
 */
package ime.core.event;

import ime.core.i18n.I18N;
import ime.core.workflow.WorkflowContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 事件管理器。
 */
public class EventManager {
    /**
     * Created on the first instance() call and never reset afterwards.
     */
    private static EventManager manager = null;
    /**
     * Maps an event type to its handlers; addEventHandler keeps out any handler already present by
     * equals.
     */
    private HashMap<String, List<IEventHandler>> handlers;
    /**
     * Maps an entity name to its handlers; addEntityEventHandler keeps at most one handler per
     * concrete class.
     */
    private HashMap<String, List<IEntityEventHandler>> formHandlers;
    
    private EventManager() {
        handlers = new HashMap<String, List<IEventHandler>>();
        formHandlers = new HashMap<String, List<IEntityEventHandler>>();
    }
    
    /**
     * Synchronized so that two threads making the first call at the same time still get a single
     * shared manager.
     */
    public static synchronized EventManager instance() {
        if (manager == null) {
            manager = new EventManager();
        }
        return manager;
    }
    
    public enum EntityEvent{
    	PRE_CREATE,
    	POST_CREATE,
    	PRE_UPDATE,
    	POST_UPDATE,
    	PRE_REMOVE,
    	POST_REMOVE
    }
    
    public void addEventHandler(String type, IEventHandler handler) {
        List<IEventHandler> list = handlers.get(type);
        if (list == null) {
            list = new ArrayList<IEventHandler>();
            handlers.put(type, list);
        }
        // A handler that is already registered (by equals) is not added again, so registering it
        // twice still gives one call per fireEvent.
        if (list.indexOf(handler) == -1) {
            list.add(handler);
        }
    }
    
    
    /**
     * A handler whose runtime class exactly matches an existing one replaces it at the same
     * position, so reloading a class keeps its place in the calling order. A subclass counts as a
     * different class. A null handler is ignored.
     */
    public void addEntityEventHandler(String entityName, IEntityEventHandler handler) {
        if (handler == null) return;
        List<IEntityEventHandler> list = formHandlers.get(entityName);
        if (list == null) {
            list = new ArrayList<IEntityEventHandler>();
            formHandlers.put(entityName, list);
        }
        for (int i = 0; i < list.size(); i++) {
            if (handler.getClass().equals(list.get(i).getClass())) {
                list.set(i, handler);
                return;
            }
        }
        list.add(handler);
    }
    
    /**
     * Removes the first equal entry. An unknown type or an absent handler is a no-op, and an
     * emptied list stays in the map.
     */
    public void removeEventHandler(String type, IEventHandler handler) {
        List<IEventHandler> list = handlers.get(type);
        if (list != null) {
            list.remove(handler);
        }
    }
    
    public void removeFormEventHandler(String entity, IEntityEventHandler handler) {
        List<IEntityEventHandler> list = formHandlers.get(entity);
        if (list != null) {
            list.remove(handler);
        }
    }
    
    /**
     * Removes the first handler whose class equals clazz exactly. Since addEntityEventHandler
     * allows one handler per class, that is the only one.
     */
    public void removeFormEventHandler(String entity, Class clazz) {
        List<IEntityEventHandler> list = formHandlers.get(entity);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (clazz.equals(list.get(i).getClass())) {
                    list.remove(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Handlers run in registration order. An exception from one stops the rest and reaches the
     * caller. A type with no handlers does nothing.
     */
    public void fireEvent(Event evt) throws Exception {
        List<IEventHandler> list = handlers.get(evt.getType());
        if (list != null) {
            for (IEventHandler handler : list) {
                handler.handleEvent(evt);
            }
        }
    }
    
    /**
     * 触发预定义实体事件
     * @param evt
     * @param DEE
     * @param session
     * @return 是否继续执行, true继续, false已被阻止
     * @throws Exception
     */
    public boolean fireEntityEvent(EntityEvent evt, DynamicEntityEvent DEE, Session session) throws Exception {
        List<IEntityEventHandler> list = formHandlers.get(DEE.getEntityName());
        if (list != null) {
            Iterator<IEntityEventHandler> iter = list.iterator();
            while (iter.hasNext()) {
                // Each pass advances the iterator inside the switch, so every handler gets exactly
                // one call, to the method matching evt.
                switch (evt) {
                case PRE_CREATE:
                    iter.next().preCreate(DEE, session);
                    break;
                case POST_CREATE:
                    iter.next().postCreate(DEE, session);
                    break;
                case PRE_UPDATE:
                    iter.next().preUpdate(DEE, session);
                    break;
                case POST_UPDATE:
                    iter.next().postUpdate(DEE, session);
                    break;
                case PRE_REMOVE:
                    iter.next().preRemove(DEE, session);
                    break;
                case POST_REMOVE:
                    iter.next().postRemove(DEE, session);
                    break;
                }
                // Checked after each handler. For example, with handlers A, B and C, if B stops
                // propagation then C is never called.
                if (DEE.isPropagationStoped())break;
            }
            // The return value depends only on whether the default was prevented, not on whether
            // propagation stopped. An entity with no registered list falls through to true.
            return !DEE.isDefaultPrevented();
        }
        return true;
    }
    
    /**
     * 产生预定义事件并触发
     * @param entity
     * @param evt
     * @param model
     * @param ctx
     * @param session
     * @return 是否继续执行, true继续, false已被阻止
     * @throws Exception
     */
    public boolean fireEntityEvent(String entity, EntityEvent evt, Map<String, Object> model, 
            WorkflowContext ctx, Session session) throws Exception {
        // Wraps the raw model map and workflow context in a new event, so callers that have no
        // event object can use the same dispatch.
        DynamicEntityEvent DEE = new DynamicEntityEvent("system");
        DEE.setEntityName(entity);
        DEE.setEntity(model);
        DEE.setWorkflowContext(ctx);
        return this.fireEntityEvent(evt, DEE, session);
    }
    
    /**
     * 产生自定义事件并触发
     * @param entityName
     * @param evt
     * @param model
     * @param session
     * @return 返回自定义事件返回值
     * @throws Exception
     */
    public Map<String, Object> fireCustomerEvent(String entityName, String evt,
            Map<String, Object> model, Session session) throws Exception {
        List<IEntityEventHandler> list = formHandlers.get(entityName);
        Map<String, Object> rt = new HashMap<String, Object>();
        // Handlers get a shallow copy of model, so added or removed keys do not reach the caller's
        // map. All handlers share this one copy, though, so changes made by an earlier handler are
        // visible to later ones.
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.putAll(model);
        if (list != null && list.size() != 0) {
            Map<String, Object> last = null; 
            for (IEntityEventHandler handler : list) {
                last = handler.customerEvent(entityName, evt, 
                        entity, session);
                // Results are merged in handler order, and on a key clash the later handler wins.
                // For example, {a=1} followed by {a=2, b=3} gives {a=2, b=3}. Null results add
                // nothing.
                if (last != null)
                    rt.putAll(last);
            }
            return rt;
        }
        // Reached when the entity has no handlers at all, or an empty list left behind by
        // removals. This is an error, not an empty result; the localized message receives the
        // entity name and the event name.
        throw new Exception(I18N.getString("system",
                "event.0001", new Object[]{ entityName, evt }));
    }
}
