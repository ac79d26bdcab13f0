/*
 * JPA entity for a permission-controlled resource in CORE_Resource, with ids from
 * SEQ_CORE_RESOURCE_ID. Its resource type is loaded eagerly and sent to Flex clients, which also
 * get the type id through a transient getter. Group, domain and owner are lazy and excluded from
 * transfer. Name and both times are required columns.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.security.entity.Principal;

import java.util.Date;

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
 * 受权限控制的资源(组权限、菜单、服务操作、表单等)
 */
@Entity
@Table(name = "CORE_Resource")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_RESOURCE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Resource extends BuiltinObject implements IAnnotatedProxy {

	private long id;
	private String name;
	private String note;
	private String privateValue;      //私有属性值
	private ResourceType resourceType;
	private Group group;              //所属组
	private Domain domain;
	private Principal owner;          //属主
	private Date createTime;
	private Date updateTime;

	public Resource() {
	}

	/**
	 * Sets only the id, leaving the other fields null.
	 */
	public Resource(long id) {
		this.id = id;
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
	 * Required, up to 255 characters.
	 */
	@Column(name = "Name_TX", nullable = false, length = 255)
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

	/**
	 * Optional, up to 1024 characters.
	 */
	@Column(name = "PriValue_TX", nullable = true, length = 1024)
	public String getPrivateValue() {
		return privateValue;
	}

	public void setPrivateValue(String privateValue) {
		this.privateValue = privateValue;
	}

	/**
	 * Loaded eagerly and sent to the client: the client names the type of a new or modified
	 * resource with this object.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ResourceType_ID", referencedColumnName = "id", nullable = false)
	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	//与resourceType配合使用，仅用于传输数据
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Transient)
	public long getResourceTypeId() {
		// 0 means no type.
		ResourceType t = this.getResourceType();
		if (t == null) {
			return 0;
		}
		// Computed on each call from the eagerly loaded type and not mapped to any column.
		return t.getId();
	}

	/**
	 * Nullable, so a resource may exist without a group.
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
	 * Required; lazy and hidden from clients, like the group.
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
	 * Optional, so a resource may have no owner.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Owner_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Principal getOwner() {
		return owner;
	}

	public void setOwner(Principal owner) {
		this.owner = owner;
	}

	/**
	 * Both times are required columns that this class never fills, so callers set them before
	 * storing.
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
}
