package ime.security;

/**
 * 权限视图：one action's access level ("Y"/"N"/"-") on one resource, as sent to and from the
 * client.
 */
public class PermissionView {
	private long resourceId;
	private long actionId;
	private String actionName;
	private String accessLevel;

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}
}
