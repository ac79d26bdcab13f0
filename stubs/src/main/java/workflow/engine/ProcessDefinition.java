/*
 * 第三方工作流引擎的替身（stand-in）：本类不是该引擎的实现，只提供本项目查询所需的流程定义实体。
 * Stand-in for the missing third-party workflow engine's process definition entity.
 */
package workflow.engine;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "WF_ProcessDefinition")
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WF_PROCESSDEFINITION_ID")
public class ProcessDefinition {

	private long id;
	private String name;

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
}
