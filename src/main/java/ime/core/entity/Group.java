/*
 * Persists a tree node in CORE_Group. Each group has an optional parent, belongs to one Domain,
 * may have an owning Principal and a linked Resource, and declares through memberType which kinds
 * of objects it may contain. The children set is transient, so findFromName and findFromPath see
 * only children that callers have placed in memory. isValidMember checks a candidate against the
 * member type, and isPropertyResetable names the fields callers may overwrite.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import ime.security.entity.Principal;
import ime.security.entity.Role;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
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
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="CORE_Group")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name="id_sequence",sequenceName="SEQ_CORE_GROUP_ID")
@FlexClass(classType=FlexClass.FlexClassType.RemoteObject)
public class Group extends BuiltinObject implements IAnnotatedProxy {
	
	private long id;
	private String name;
	private Group parent;
	/**
	 * Not persisted; empty after loading until filled, while hasChildren is stored separately in a
	 * column, so the two can disagree.
	 */
	private Set<Group> children = new HashSet();	
	private boolean hasChildren;  //是否有子结点	
	private String note;	
	private Date createTime;
	private Date updateTime;
	private int memberType;	
    private Resource resource;    //关联资源,如表单，菜单，实体，业务图等
	private String privateValue;  //私有属性值
	private Principal owner;	  //属主
    private Domain domain;        //组成员所属的domain
	
	public Group(){
		
	}
	
	public Group(long id){
		this.setId(id);
	}
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO,generator="id_sequence")
	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}

	@Column(name="MemberType_NR",nullable = false)
	public int getMemberType() {
		return memberType;
	}


	public void setMemberType(int memberType) {
		this.memberType = memberType;
	}


	@Column(name="Name_TX",nullable = false,length=100)
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	@Column(name="Note_TX",nullable = true,length=255)
	public String getNote() {
		return note;
	}


	public void setNote(String note) {
		this.note = note;
	}


	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Parent_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getParent() {
		return parent;
	}


	public void setParent(Group parent) {
		this.parent = parent;
	}

	
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Set<Group> getChildren() {
		return children;
	}

	public void setChildren(Set<Group> children) {
		this.children = children;
	}
    
    @Column(name="PriValue_TX",nullable = true,length=1024)
    public String getPrivateValue() {
        return privateValue;
    }


    public void setPrivateValue(String privateValue) {
        this.privateValue = privateValue;
    }
    
	/**
	 * Cascade ALL on a many-to-one means saving or deleting the group also saves or deletes its
	 * resource.
	 */
	@ManyToOne(fetch=FetchType.LAZY,cascade=CascadeType.ALL)
	@JoinColumn(name="Resource_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
    public Resource getResource() {
        return resource;
    }
    

    public void setResource(Resource resource) {
        this.resource = resource;
    }

	
	@Column(name="CreateTime_DT",nullable=false)
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


	@Column(name="UpdateTime_DT",nullable=false)
	public Date getUpdateTime() {
		return updateTime;
	}


	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}


	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Owner_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Principal getOwner() {
		return owner;
	}


	public void setOwner(Principal owner) {
		this.owner = owner;
	}
	
	/**
	 * Join column is non-nullable, so a group cannot be saved without a domain.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="Domain_ID",referencedColumnName="id",nullable=false)
    @FlexField(fieldType=FlexField.FlexFieldType.Excluded)
    public Domain getDomain() {
        return domain;
    }

    
    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    @Column(name="HasChildren_YN",nullable = false)
    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

	/**
	 * 验证member是否为组的有效成员
	 * @param member
	 * @return 是则返回true,否则返回false
	 */
	@Transient
	public boolean isValidMember(Object member) {
		// ALL admits anything. DEPARTMENT admits roles and principals. MENU and OPERATION admit
		// only resources whose resource type id is 2 and 3 respectively. ENTITY, BIZSERVICE and
		// unknown codes fall to default and reject everything.
		switch(this.getMemberType()){
			case MemberType.ALL:
				return true;
			case MemberType.RESOURCE:
				if(member instanceof Resource){
					return true;
				}
				return false;
			
			case MemberType.DEPARTMENT:
				if(member instanceof Role||member instanceof Principal ){
					return true;
				}
				return false;
				
			case MemberType.MENU:
				if(member instanceof Resource){
					if(((Resource)member).getResourceType().getId()==2L){
						return true;
					}
					return false;
				}
				return false;
			case MemberType.OPERATION:				
				if(member instanceof Resource){
					if(((Resource)member).getResourceType().getId()==3L){
						return true;
					}
					return false;
				}
				return false;
				
			case MemberType.DICTIONARY:
				if(member instanceof Dictionary){
					return true;
				}
				return false;
				
			case MemberType.FORM:
				if(member instanceof FormAttribute){
					return true;
				}
				return false;
				
			default:
				return false;
		}
	}
	
	//与resource配合使用，仅用于传输数据
	@Transient
	@FlexField(fieldType=FlexField.FlexFieldType.Transient)
	public long getResourceId(){
	    // Returns -1 rather than 0 when no resource is linked, unlike Domain, which uses 0 for
	    // absent ids.
	    Resource r = this.getResource();
	    if( r == null ){
	        return -1;
	    }
	    return r.getId();
	}
    
	/**
	 * 从其所有子组中，通过指定组名查找子组；
	 * @param groupName 指定组名
	 * @return  若找到，则返回子组，否则返回null；
	 */
	public Group findFromName( String groupName ){
		// Linear scan of the in-memory children for an exact, case-sensitive match; with duplicate
		// names, which child is returned depends on HashSet iteration order.
		Iterator<Group> it = this.getChildren().iterator();
		while( it.hasNext() ){
			Group subG = it.next();
			if( subG.getName().equals(groupName) ){
				return subG;
			}
		}
		return null;
	}
	
	
	//从path路径查找子组
	public Group findFromPath( String path ){
		// Null, empty and "/" return this group itself.
		if( path==null||path.length()==0||path.equals("/") ){
			return this; 
		}
		// Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/"
		// resolves like "a/b": find a under this group, then b under a. Any missing segment
		// returns null. A path of only slashes such as "//" leaves g null and returns null, not
		// this.
		String[] groupNames = path.split("/");		
		Group g=null;
		Group curG = this;
		for(int i=0;i<groupNames.length;i++){
			if( groupNames[i].length()==0){
				continue;
			}
			g = curG.findFromName(groupNames[i]);
			if( g==null ){
				return null;
			}
			curG = g;
		}
		return g;
	}
	
	// 可重设的字段
	public boolean isPropertyResetable( String fieldName ){
	    // Only memberType, name, note, privateValue and updateTime count as resettable; matching
	    // is exact and case-sensitive.
	    if( fieldName.equals("memberType")
	    		||fieldName.equals("name")
	    		||fieldName.equals("note")
	    		||fieldName.equals("privateValue")
	    		||fieldName.equals("updateTime")){
	        return true;
	    }else{
	        return false;
	    }
	}

	//内部类，存储类型
	public static final class MemberType{
		public static final int ALL=0;//全部
		public static final int RESOURCE=1;
		public static final int DEPARTMENT=2;//部门
		public static final int MENU=3;//菜单
		public static final int OPERATION=4;//操作
		public static final int DICTIONARY=5;//字典
		public static final int FORM=6;//表单
		public static final int ENTITY=7;//实体
		public static final int BIZSERVICE=8;//业务

	}
	
}
