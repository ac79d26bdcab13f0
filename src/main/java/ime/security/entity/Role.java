/*
 * Maps a role to SCRT_Role, on top of BuiltinObject. The id comes from a sequence, the name is
 * required, note, uid and group are optional, and the domain and both timestamps are required.
 * principals is the inverse side of Principal.roles, so membership is saved only through the
 * principal's set. All associations are lazy and left out of Flex output. Permission rows point at
 * a role through their Role_ID column.
 */
package ime.security.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.BuiltinObject;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 角色
 */
@Entity
@Table(name = "SCRT_Role")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_SCRT_ROLE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Role extends BuiltinObject implements IAnnotatedProxy {

	/**
	 * Assigned from SEQ_SCRT_ROLE_ID on persist; it stays 0 until then.
	 */
	private long id;
	private String name;
	private String note;
	private String uid;           //唯一编号
	private Group group;
	private Domain domain;
	private Date createTime;
	private Date updateTime;
	/**
	 * Starts empty. Adding a principal here without also adding this role to that principal's
	 * roles saves nothing, and leaves the two in-memory sides out of step until they are reloaded.
	 */
	private Set<Principal> principals = new HashSet<Principal>();

	public Role() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Required, up to 100 characters; a role with no name cannot be saved.
	 */
	@Column(name = "Name_TX", nullable = false, length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "Note_TX", nullable = true, length = 255)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "Uid_TX", nullable = true, length = 50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * The group link is optional (nullable), unlike the domain link below.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * Domain is required, so it must be set before the role is flushed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * Not nullable and never set here, so callers fill both timestamps before saving.
	 */
	@Column(name = "CreateTime_DT", nullable = false)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UpdateTime_DT", nullable = false)
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * 反向端：成员关系由 Principal.roles 写入 SCRT_PrincipalRole。
	 */
	@ManyToMany(mappedBy = "roles", fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<Principal> getPrincipals() {
		return principals;
	}

	public void setPrincipals(Set<Principal> principals) {
		this.principals = principals;
	}
}
