/*
 * JPA entity holding one name/value pair of a domain in CORE_DomainProperty, with ids from
 * SEQ_CORE_DOMAINPROPERTY_ID; it carries no Flex annotations.
 */
package ime.core.entity;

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
 * 域属性(名称/值)
 */
@Entity
@Table(name = "CORE_DomainProperty")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_DOMAINPROPERTY_ID")
public class DomainProperty {

	private long id;
	private Domain domain;
	private String name;
	private String value;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Lazy and required, so a property row cannot be stored without its domain.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	/**
	 * Required and at most 255 characters; nothing here makes a name unique within a domain.
	 */
	@Column(name = "Name_TX", nullable = false, length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Optional, up to 2048 characters.
	 */
	@Column(name = "Value_TX", nullable = true, length = 2048)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
