/*
 * JPA entity, mapped to SCRT_PagePermission with ids drawn from SEQ_SCRT_PAGEPERMISSION_ID, that
 * holds one permission string for a pairing of a Group and a Role. Both associations are lazy and
 * are excluded from the Flex remote object, so a client receives only the id, the permission text
 * and the derived group id. With dynamicUpdate, Hibernate writes only changed columns on update.
 */
package ime.security.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.Group;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 页面控件权限实体类
 */
@Entity
@Table(name = "SCRT_PagePermission")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_SCRT_PAGEPERMISSION_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class PagePermission implements IAnnotatedProxy{
	private long id;

	private String permissions;

	private Group group;
	
	private Role role;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Non-null column of at most 1024 characters. PagePermissionService deletes the row rather
	 * than storing an empty string here.
	 */
	@Column(name = "CtrlPT_TX", nullable = false, length = 1024)
	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	/**
	 * Lazy and required. Because it is excluded from the Flex output, getGroupId carries the
	 * group's id to the client instead.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
	
	/**
	 * Required like the group and also excluded from the Flex output, but no matching role id
	 * getter is offered.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Role_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
	
	/**
	 * Not persisted. Returns -1 when no Group is set, for example on a new entity before setGroup
	 * has been called.
	 */
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Transient)
	public long getGroupId(){
		Group g = getGroup();
		if(g == null){
			return -1;
		}
		return g.getId();
	}
}
