/*
 * JPA entity for a saved XML query in CORE_QueryDefinition, identified by a uid and exposed with
 * all its fields to Flex clients as a remote object. No relation ties it to a domain or an owner.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.IAnnotatedProxy;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 保存的XML查询定义
 */
@Entity
@Table(name = "CORE_QueryDefinition")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_QUERYDEFINITION_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class QueryDefinition implements IAnnotatedProxy {

	private long id;
	private String uid;
	private String name;
	private String definitionXml;
	private Date createTime;
	private Date updateTime;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Required, up to 100 characters; no unique constraint is declared here.
	 */
	@Column(name = "Uid_TX", nullable = false, length = 100)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Column(name = "Name_TX", nullable = true, length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Mapped to a large-object column, so the definition XML has no fixed length limit.
	 */
	@Lob
	@Column(name = "DefinitionXML_CB", nullable = true)
	public String getDefinitionXml() {
		return definitionXml;
	}

	public void setDefinitionXml(String definitionXml) {
		this.definitionXml = definitionXml;
	}

	/**
	 * Both times are required columns that this class never fills, so the caller must set them
	 * before storing.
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
