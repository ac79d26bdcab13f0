package ime.core;

import ime.core.entity.Group;
import ime.core.entity.ResourceType;

import javax.persistence.EntityManager;

/**
 * 系统保留对象。Each getter returns a reference, through the caller's entity manager, to a row
 * the seed data creates with a fixed id.
 */
public class Reserved {

	/**
	 * 系统组：the group under which the resource of every new group is filed (group 2).
	 */
	public static Group getSystemGroup(EntityManager em) {
		return em.getReference(Group.class, 2L);
	}

	/**
	 * 组权限资源类型 (resource type 1).
	 */
	public static ResourceType getGroupResourceType(EntityManager em) {
		return em.getReference(ResourceType.class, 1L);
	}

	/**
	 * 菜单资源类型 (resource type 2).
	 */
	public static ResourceType getMenuResourceType(EntityManager em) {
		return em.getReference(ResourceType.class, 2L);
	}

	/**
	 * 服务操作资源类型 (resource type 3).
	 */
	public static ResourceType getOperationResourceType(EntityManager em) {
		return em.getReference(ResourceType.class, 3L);
	}
}
