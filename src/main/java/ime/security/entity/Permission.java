/*
 * Maps one row of SCRT_Permission, which gives a role an access code on one action of one
 * resource. The id comes from the sequence SEQ_SCRT_PERMISSION_ID. The role, resource and action
 * links are required, lazily loaded, and left out of Flex output, so a Flex client sees only id
 * and access. dynamicUpdate makes Hibernate write only the columns that changed.
 */
package ime.security.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.Action;
import ime.core.entity.Resource;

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

/**
 * 角色对资源某一操作的授权
 */
@Entity
@Table(name = "SCRT_Permission")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_SCRT_PERMISSION_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Permission implements IAnnotatedProxy {

	private long id;
	private Role role;
	private Resource resource;
	private Action action;
	/**
	 * Y:授权 N:拒绝 -:撤销 (见 AccessLevel)
	 */
	private String access;

	/**
	 * The annotations sit on the getters, so Hibernate reads and writes the entity through these
	 * accessors, not through the fields.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The role is required. A Permission flushed with no role set fails at the database, and the
	 * same holds for resource and action.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Role_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Resource_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Action_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * A single character that may not be null, so access must be set before the row is saved.
	 */
	@Column(name = "Access_TX", nullable = false, length = 1)
	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}
}
