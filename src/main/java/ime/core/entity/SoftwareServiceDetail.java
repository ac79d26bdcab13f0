/*
 * Maps the CORE_SoftwareServiceDetail table, where each row points at Resource rows through three
 * nullable foreign keys: a service operation, a menu and a menu group. All three load lazily, and
 * nothing in this class requires exactly one of them to be set. dynamicUpdate writes only the
 * changed columns.
 */
package ime.core.entity;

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
 * 软件服务的明细项：一项服务包含的服务操作、菜单或菜单组资源。
 * ResourceService.removeResource 删除资源前先删除引用它的明细行。
 */
@Entity
@Table(name = "CORE_SoftwareServiceDetail")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_SOFTWARESERVICEDETAIL_ID")
public class SoftwareServiceDetail {

	private long id;
	private Resource operation;
	private Resource menu;
	private Resource menuGroupResource;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Nullable, so a row that carries only a menu leaves this null; a reader must check each of
	 * the three getters.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Operation_ID", referencedColumnName = "id", nullable = true)
	public Resource getOperation() {
		return operation;
	}

	public void setOperation(Resource operation) {
		this.operation = operation;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Menu_ID", referencedColumnName = "id", nullable = true)
	public Resource getMenu() {
		return menu;
	}

	public void setMenu(Resource menu) {
		this.menu = menu;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MenuGroupRes_ID", referencedColumnName = "id", nullable = true)
	public Resource getMenuGroupResource() {
		return menuGroupResource;
	}

	public void setMenuGroupResource(Resource menuGroupResource) {
		this.menuGroupResource = menuGroupResource;
	}
}
