/*
 * 第三方工作流引擎的替身（stand-in）：本类不是该引擎的实现，只提供 RoleService.removeRole
 * 删除角色前清理的流程节点实体（节点的参与角色 role）。
 * Stand-in for the missing third-party workflow engine's process node entity.
 */
package workflow.engine;

import ime.security.entity.Role;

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
@Table(name = "WF_Node")
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WF_NODE_ID")
public class Node {

	private long id;
	private String name;
	private Role role;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", nullable = true, length = 100)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 节点的参与角色。
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Role_ID", referencedColumnName = "id", nullable = true)
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}
}
