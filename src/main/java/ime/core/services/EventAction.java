/*
 * Bundles an EntityManager.EntityEvent, an entity name and a string-keyed map for that entity.
 */
package ime.core.services;

import ime.core.event.EventManager;

import java.util.Map;

class EventAction {
	EventManager.EntityEvent event;
	String entityName;
	Map<String,Object> entity;
}
