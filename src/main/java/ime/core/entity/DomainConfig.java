/*
 * Stores a domain's configuration as one XML text in a LOB column of CORE_DomainCfg. The owning
 * side of the one-to-one is Domain.config through config_fk. The owner here is the inverse side,
 * so setting it alone writes nothing, and the config is saved and deleted by cascade from its
 * Domain.
 */
package ime.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_DomainCfg")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_DOMAINCFG_ID") 
public class DomainConfig {
	
	private long id;
	private String configXml;	
	private Domain owner;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence") 
	public long getId() {
		return id;
	}
	
	
	public void setId(long id) {
		this.id = id;		
	}
	
	@Lob
	@Column(name = "ConfigXML_CB", nullable = false)
	public String getConfigXml() {
		return configXml;
	}

	public void setConfigXml(String configXml) {
		this.configXml = configXml;
	}
	
	@OneToOne(mappedBy="config")
	public Domain getOwner() {
		return owner;
	}

	public void setOwner(Domain owner) {
		this.owner = owner;
	}


	
}
