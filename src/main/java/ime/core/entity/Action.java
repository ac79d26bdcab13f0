/*
 * JPA entity for one operation on a resource type, stored in CORE_Action with ids from
 * SEQ_CORE_ACTION_ID. It is sent to Flex clients as a remote object without its resource type.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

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
 * 资源类型上的操作(活动)
 */
@Entity
@Table(name = "CORE_Action")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_ACTION_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Action implements IAnnotatedProxy {

	private long id;
	private String name;
	/**
	 * 在权限字符串中的位置(从0开始)，如 "YN" 中第0位对应 bit 0 的操作。
	 */
	private int bit;
	private ResourceType resourceType;

	public Action() {
	}

	/**
	 * Sets only the id; every other field keeps its default, so name and resource type are null.
	 */
	public Action(long id) {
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

	@Column(name = "Name_TX", nullable = false, length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The column is not null; an unset bit is stored as 0, the first position.
	 */
	@Column(name = "Bit_NR", nullable = false)
	public int getBit() {
		return bit;
	}

	public void setBit(int bit) {
		this.bit = bit;
	}

	/**
	 * Lazy and excluded from Flex transfer, so clients never receive the type. It must be set
	 * before the row is stored, since the column is not null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ResourceType_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
}
