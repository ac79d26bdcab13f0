/*
 * Maps the CORE_ResourceType table as a Hibernate entity. Its id comes from the
 * SEQ_CORE_RESOURCETYPE_ID sequence, and it has a required name, an optional note and two required
 * timestamps. dynamicUpdate makes Hibernate write only the changed columns on update. The class is
 * also exposed to Flex clients as a remote object, and its lazy action set is left out of what is
 * sent to them.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 资源类型：1 组权限，2 菜单，3 服务操作，5 表单。
 */
@Entity
@Table(name = "CORE_ResourceType")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_RESOURCETYPE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ResourceType extends BuiltinObject implements IAnnotatedProxy {

	private long id;
	private String name;
	private String note;
	private Date createTime;
	private Date updateTime;
	/**
	 * Starts as an empty set, so a new object can be filled and iterated before it is loaded or
	 * given another set.
	 */
	private Set<Action> actions = new HashSet<Action>();

	public ResourceType() {
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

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

	/**
	 * Both timestamps are NOT NULL and nothing here fills them, so a caller must set them before
	 * the first save.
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
	 * 反向端，由 Action.resourceType 维护。
	 */
	@OneToMany(mappedBy = "resourceType", fetch = FetchType.LAZY)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<Action> getActions() {
		return actions;
	}

	public void setActions(Set<Action> actions) {
		this.actions = actions;
	}
}
