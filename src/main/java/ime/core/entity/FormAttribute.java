/*
 * JPA entity describing one attribute of a form, stored in CORE_FormAttribute with ids from
 * SEQ_CORE_FORMATTRIBUTE_ID. Clients get its own columns through a Flex remote object, while the
 * owning form group and the domain stay on the server.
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
 * 表单属性定义
 */
@Entity
@Table(name = "CORE_FormAttribute")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_FORMATTRIBUTE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class FormAttribute implements IAnnotatedProxy {

	private long id;
	private String name;
	private String label;
	private int type;                 //属性类型
	private boolean encrypt;          //是否加密
	private String dictionaryType;    //字典类型名称
	private Group formDefinition;     //所属表单，实际存储的是表单group.id
	private Domain domain;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Required, up to 100 characters; the label below is optional display text of the same length.
	 */
	@Column(name = "Name_TX", nullable = false, length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "Label_TX", nullable = true, length = 100)
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Column(name = "Type_NR", nullable = false)
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Stored in a not-null column, so an attribute whose flag was never set is saved as false.
	 */
	@Column(name = "Encrypt_YN", nullable = false)
	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * Optional, up to 255 characters.
	 */
	@Column(name = "DictType_TX", nullable = true, length = 255)
	public String getDictionaryType() {
		return dictionaryType;
	}

	public void setDictionaryType(String dictionaryType) {
		this.dictionaryType = dictionaryType;
	}

	/**
	 * The form is the Group row referenced by Group_ID; it is lazy, required and excluded from
	 * Flex transfer.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Group getFormDefinition() {
		return formDefinition;
	}

	public void setFormDefinition(Group formDefinition) {
		this.formDefinition = formDefinition;
	}

	/**
	 * Required and lazy. It is excluded from Flex, so a client can neither see nor change the
	 * domain through this object.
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
}
