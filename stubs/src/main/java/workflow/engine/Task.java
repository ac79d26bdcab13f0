/*
 * 第三方工作流引擎的替身（stand-in）：本类不是该引擎的实现，只提供 JSEntity.createHumanStartWorkflowContext
 * 查询的任务实体（name、state、processDefinition）。
 * Stand-in for the missing third-party workflow engine's task entity.
 */
package workflow.engine;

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

@Entity
@Table(name = "WF_Task")
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WF_TASK_ID")
public class Task {

	private long id;
	private String name;
	/**
	 * 0 为可启动的任务。
	 */
	private int state;
	private ProcessDefinition processDefinition;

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

	@Column(name = "State_NR", nullable = false)
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ProcessDefinition_ID", referencedColumnName = "id", nullable = false)
	public ProcessDefinition getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}
}
