/*
 * Names the system event types as plain strings. EventManager files global handlers under these
 * keys and matches an event's type against them. PartHandler registers handlers under the type
 * attribute from XML, so configuration must use the exact text, such as "user created", and not
 * the constant's name.
 */
package ime.core.event;

/**
 * 系统事件的事件类型。
 */
public final class EventType {
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";

    public static final String DOMAIN_CREATED = "domain created";
    public static final String ENTERPRISE_CREATED = "enterprise created";
    public static final String PRINCIPAL_CREATED = "principal created";
    public static final String PRINCIPAL_REMOVED = "principal removed";
    public static final String PASSWORD_CHANGED = "password changed";
    public static final String PRINCIPAL_MOVED = "principal moved";
    public static final String USER_CREATED = "user created";
    public static final String USER_REMOVE = "user remove";

    public static final String DOMAIN_CONFIG_CHANGE = "domain config change";

    public static final String WORKFLOW_FORM_REMOVED = "workflow form removed";
    public static final String WORKITEM_ASSIGNED = "workitem assigned";
    
    public static final String FILE_EVENT = "file event";
}
