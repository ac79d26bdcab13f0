/*
 * Persists a node of a domain hierarchy in CORE_Domain, linked to a parent domain, a cascaded main
 * Group, a cascaded DomainConfig, an administrator Principal and an admin Role. Two named
 * subgroups of the main group, the root folder group and the children-domain group, are found by
 * name through Group.findFromName. The transient children set is not loaded by persistence and
 * must be filled by callers. A DomainConfiguration wrapper is built on demand and cached for the
 * life of the object. Relations are excluded from Flex transfer, and administratorId and
 * adminRoleId carry only their ids to clients.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.configuration.DomainConfiguration;
import ime.core.Environment;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "CORE_Domain")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_DOMAIN_ID")
@FlexClass(classType=FlexClass.FlexClassType.RemoteObject)
public class Domain extends BuiltinObject implements IAnnotatedProxy {
	
	/**
	 * Names looked up among the main group's children; renaming those groups makes
	 * getRootFolderGroup and getChildrenDomainGroup return null.
	 */
	public static final String ROOTFOLDER_GROUP_NAME="根文档组";
	public static final String CHILDRENDOMAIN_GROUP_NAME="子域组";
	
	
	private long id;
	private String name;
	private String note;
	private Set<Domain> children = new HashSet();
	private Domain parent;
	private Date createTime;
	private Date updateTime;
	private Group mainGroup;
	private String storageName;
	
	private DomainConfig config;
	/**
	 * Not persisted; created on the first getConfiguration call and reused afterwards.
	 */
	private DomainConfiguration configuration = null;
		
	/**
	 * Compared against the State constants below; the setter accepts any int.
	 */
	private int state;
	
	private Principal administrator;	
	private Role adminRole;
	
	private String uid;//唯一编号
	
	//域状态
	public class State{
		public static final int ACTIVATED=0;//激活
		public static final int SUSPENDED=1;//暂停
		public static final int REMOVED=2;//清除
	}


	public Domain() {
	}
	
	public Domain(long id) {
		super();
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
	
	/**
	 * Not mapped to a column or relation, so after loading it stays an empty set until code fills
	 * it.
	 */
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Set<Domain> getChildren() {
		return children;
	}

	public void setChildren(Set<Domain> children) {
		this.children = children;
	}

	/**
	 * The column is unique, and since setName trims, names that differ only by surrounding spaces
	 * collide.
	 */
	@Column(name = "Name_TX",nullable=false,length=50,unique=true)
	public String getName() {
		return name;
	}

	/**
	 * Trims surrounding whitespace before storing, so " HR " is stored as "HR"; a null name throws
	 * NullPointerException here.
	 */
	public void setName(String name) {
		this.name = name.trim();
	}

	@Column(name = "Note_TX",nullable=true,length=255)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	@Column(name = "Uid_TX",nullable=false,length=50)
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	
	@Column(name = "State_NR",nullable=false)
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Parent_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Domain getParent() {
		return parent;
	}

	public void setParent(Domain parent) {
		this.parent = parent;
	}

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
	
	
	@ManyToOne(fetch=FetchType.LAZY,cascade=CascadeType.ALL)
	@JoinColumn(name="MainGroup_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getMainGroup() {
		return mainGroup;
	}
	public void setMainGroup(Group mainGroup) {
		this.mainGroup = mainGroup;
	}
	
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "config_fk")
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public DomainConfig getConfig() {
		return config;
	}
	public void setConfig(DomainConfig config) {
		this.config = config;
	}
	
	@Column(name = "Storage_TX", nullable = false,length=255)
	public String getStorageName() {
		return storageName;
	}
	

	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}
	
	//域的管理员
	@OneToOne(fetch=FetchType.LAZY,cascade = CascadeType.ALL)	
	@JoinColumn(name = "Admin_ID")
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Principal getAdministrator() {
		return administrator;
	}
	public void setAdministrator(Principal administrator) {
		this.administrator = administrator;		
	}
	
	//域的管理角色
	@OneToOne(fetch=FetchType.LAZY,cascade = CascadeType.ALL)	
	@JoinColumn(name = "AdminRole_ID")
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Role getAdminRole() {
		return adminRole;
	}
	public void setAdminRole(Role adminRole) {
		this.adminRole = adminRole;
	}
	
	
	//获得根文档组
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getRootFolderGroup(){	//根文档组
		// Searches the in-memory children of the main group; returns null when there is no main
		// group or no child has exactly that name.
		Group group = this.getMainGroup();
		if(group!=null){
			return group.findFromName(ROOTFOLDER_GROUP_NAME);
		}else{
			return null;
		}
	}
	
	
	
	//获得子域组
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getChildrenDomainGroup(){	//子域组
		// Unlike getRootFolderGroup, this fetches the main group again through Environment by its
		// id and then searches its children; any exception, including the NullPointerException
		// from a missing main group, yields null.
		try {
			Group group = Environment.instance().getGroup(this.getMainGroup().getId());
			if(group==null){
				return null;
			}
			return group.findFromName(CHILDRENDOMAIN_GROUP_NAME);			
		} catch (Exception e) {
			return null;
		}
	}
	
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public DomainConfiguration getConfiguration(){
		// Created on the first call and kept in the field, so each later call returns the same
		// instance.
		if( this.configuration == null ){
			this.configuration = new DomainConfiguration(this);
		}
		return this.configuration;
	}
	
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Transient)
	public long getAdministratorId(){
		// Returns 0 when no administrator is set; Flex clients receive this transient id instead
		// of the excluded entity.
		if( this.getAdministrator()!=null ){
			return this.getAdministrator().getId();
		}else{
			return 0;
		}
	}
	
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Transient)
	public long getAdminRoleId(){
		// Same convention as getAdministratorId: 0 when no admin role is set.
		if( this.getAdminRole()!=null ){
			return this.getAdminRole().getId();
		}else{
			return 0;
		}
	}
	
}
