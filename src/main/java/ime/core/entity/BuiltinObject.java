/*
 * Mapped superclass that adds a nullable integer SystemPermission_NR column to every entity
 * extending it, such as Domain and Group.
 */
package ime.core.entity;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class BuiltinObject
{
	
	protected int systemPermission; //系统权限
	
	@Column(name="SystemPermission_NR",nullable=true)
	public int getSystemPermission() {
		return systemPermission;
	}
	public void setSystemPermission(int systemPermission) {
		this.systemPermission = systemPermission;
	}
	
	
	
}
