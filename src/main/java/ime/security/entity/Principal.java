/*
 * Maps a login user to SCRT_Principal, on top of BuiltinObject. It holds the login name, display
 * name, stored password text, state, an optional group, a required domain and two timestamps. The
 * principal side owns the role membership: additions to its roles set become rows in the join
 * table. All associations are lazy and left out of Flex output. The static getLoginPart splits a
 * login id without touching any instance.
 */
package ime.security.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.core.entity.BuiltinObject;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 权限主体(用户)
 */
@Entity
@Table(name = "SCRT_Principal")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_SCRT_PRINCIPAL_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class Principal extends BuiltinObject implements IAnnotatedProxy {

	/**
	 * Filled from the sequence SEQ_SCRT_PRINCIPAL_ID when the entity is persisted; it stays 0 on a
	 * new object until then.
	 */
	private long id;
	private String loginId;       //登入名
	private String name;          //姓名
	private String note;
	private String uid;           //唯一编号
	/**
	 * The setter stores the value exactly as given and does no encoding here, so callers must pass
	 * the already encoded form. The column holds up to 1024 characters.
	 */
	private String password;      //编码后的密码
	/**
	 * 0:正常 1:停用 2:已删除
	 */
	private int state;
	private Group group;
	private Domain domain;
	private Date createTime;
	private Date updateTime;
	/**
	 * Starts empty so that roles can be added to a new principal without a null check. setRoles
	 * replaces the whole set.
	 */
	private Set<Role> roles = new HashSet<Role>();

	public Principal() {
	}

	/**
	 * 取登入名中"@"之前的部分，如 "tom@demo" 得 "tom"。
	 */
	public static String getLoginPart(String loginId) {
		// A null login id gives null back, with no exception.
		if (loginId == null) {
			return null;
		}
		// Only the first '@' counts: "a@b@c" gives "a", "@demo" gives "", and "tom" has no '@' and
		// comes back whole.
		int pos = loginId.indexOf('@');
		if (pos < 0) {
			return loginId;
		}
		return loginId.substring(0, pos);
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Required, up to 100 characters; a principal with a null loginId cannot be saved.
	 */
	@Column(name = "LoginId_TX", nullable = false, length = 100)
	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	@Column(name = "Name_TX", nullable = true, length = 100)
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

	@Column(name = "Uid_TX", nullable = true, length = 50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Column(name = "Password_TX", nullable = true, length = 1024)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Not nullable. A new Principal starts at 0 because that is the int default.
	 */
	@Column(name = "State_NR", nullable = false)
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Group_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * Domain is required at save time, while group may stay null.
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

	/**
	 * Both timestamps are not null and nothing in this class fills them, so callers must set
	 * createTime and updateTime before persisting.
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
	 * 主体所属的角色，本端维护关联表 SCRT_PrincipalRole。
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "SCRT_PrincipalRole",
			joinColumns = @JoinColumn(name = "Principal_ID"),
			inverseJoinColumns = @JoinColumn(name = "Role_ID"))
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Set<Role> getRoles() {
		return roles;
	}

	/**
	 * Replacing the owning set makes Hibernate rewrite this principal's rows in SCRT_PrincipalRole
	 * from the new set at flush.
	 */
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}
}
