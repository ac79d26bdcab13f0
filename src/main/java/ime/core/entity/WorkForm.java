/*
 * Holds the workflow and audit columns that persistent form entities share: the workflow state and
 * its name, the process, the current processor and work item, and who created and last updated the
 * record and when. As a JPA mapped superclass it is not an entity itself. Each entity subclass
 * inherits these columns through the annotated getters, so the mapping sits on properties rather
 * than on the fields. copy moves all of these values over from another form, and
 * isPropertyResetable answers yes for any property name.
 */
package ime.core.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class WorkForm {

	/**
	 * Fields are protected, so subclasses and copy can read them directly. The persistent mapping
	 * comes from the getter annotations, not from these declarations.
	 */
	protected int WF_State;

	protected String WF_StateName;

	protected long WF_ProcessId;

	protected String WF_ProcessName;

	protected long FM_CreatePrinId;

	protected String FM_CreatePrinName;

	protected long FM_UpdatePrinId;

	protected String FM_UpdatePrinName;

	protected Date FM_CreateTime;

	protected Date FM_UpdateTime;
	
	protected long WF_ProcessorPrinId;

	protected String WF_ProcessorPrinName;

	protected long WF_WorkItemId;

    /**
     * 流程的当前状态分类
     */
	@Column(name = "WF_State", nullable = true)
	public int getWF_State() {
		return WF_State;
	}
	public void setWF_State(int wF_State) {
		WF_State = wF_State;
	}
	
	@Column(name = "WF_StateName", length = 50, nullable = true)
	public String getWF_StateName() {
		return WF_StateName;
	}
	public void setWF_StateName(String wF_StateName) {
		WF_StateName = wF_StateName;
	}
	
	@Column(name = "WF_ProcessId", nullable = true)
	public long getWF_ProcessId() {
		return WF_ProcessId;
	}
	public void setWF_ProcessId(long wF_ProcessId) {
		WF_ProcessId = wF_ProcessId;
	}
	@Column(name = "WF_ProcessName", length = 100, nullable = true)
	public String getWF_ProcessName() {
		return WF_ProcessName;
	}
	public void setWF_ProcessName(String wF_ProcessName) {
		WF_ProcessName = wF_ProcessName;
	}
	
	@Column(name = "FM_CreatePrinId", nullable = true)
	public long getFM_CreatePrinId() {
		return FM_CreatePrinId;
	}
	public void setFM_CreatePrinId(long fM_CreatePrinId) {
		FM_CreatePrinId = fM_CreatePrinId;
	}
	@Column(name = "FM_CreatePrinName", length = 30, nullable = true)
	public String getFM_CreatePrinName() {
		return FM_CreatePrinName;
	}
	public void setFM_CreatePrinName(String fM_CreatePrinName) {
		FM_CreatePrinName = fM_CreatePrinName;
	}
	
	@Column(name = "FM_CreateTime", nullable = true)
	public Date getFM_CreateTime() {
		return FM_CreateTime;
	}
	public void setFM_CreateTime(Date fM_CreateTime) {
		FM_CreateTime = fM_CreateTime;
	}
	
	@Column(name = "FM_UpdatePrinId", nullable = true)
	public long getFM_UpdatePrinId() {
		return FM_UpdatePrinId;
	}
	public void setFM_UpdatePrinId(long fM_UpdatePrinId) {
		FM_UpdatePrinId = fM_UpdatePrinId;
	}
	@Column(name = "FM_UpdatePrinName", length = 30, nullable = true)
	public String getFM_UpdatePrinName() {
		return FM_UpdatePrinName;
	}
	public void setFM_UpdatePrinName(String fM_UpdatePrinName) {
		FM_UpdatePrinName = fM_UpdatePrinName;
	}
	
	@Column(name = "FM_UpdateTime", nullable = true)
	public Date getFM_UpdateTime() {
		return FM_UpdateTime;
	}
	public void setFM_UpdateTime(Date fM_UpdateTime) {
		FM_UpdateTime = fM_UpdateTime;
	}

	@Column(name = "WF_ProcessorPrinId", nullable = true)
	public long getWF_ProcessorPrinId() {
		return WF_ProcessorPrinId;
	}
	public void setWF_ProcessorPrinId(long wF_ProcessorPrinId) {
		WF_ProcessorPrinId = wF_ProcessorPrinId;
	}
	
	@Column(name = "WF_ProcessorPrinName", length = 30, nullable = true)
	public String getWF_ProcessorPrinName() {
		return WF_ProcessorPrinName;
	}
	public void setWF_ProcessorPrinName(String wF_ProcessorPrinName) {
		WF_ProcessorPrinName = wF_ProcessorPrinName;
	}
	
	@Column(name = "WF_WorkItemId", nullable = true)
	public long getWF_WorkItemId() {
		return WF_WorkItemId;
	}
	public void setWF_WorkItemId(long wF_WorkItemId) {
		WF_WorkItemId = wF_WorkItemId;
	}
	
	/**
	 * Assigns all thirteen fields straight from src without going through the setters, so any
	 * subclass override of a setter is not run. Strings and Dates are copied as references, so
	 * both forms then share the same Date objects, and changing one changes the other. A null src
	 * throws NullPointerException on the first read.
	 */
	public void copy(WorkForm src) {
		WF_State = src.WF_State;
		WF_StateName = src.WF_StateName;
		WF_ProcessId = src.WF_ProcessId;
		WF_ProcessName = src.WF_ProcessName;
		FM_CreatePrinId = src.FM_CreatePrinId;
		FM_CreatePrinName = src.FM_CreatePrinName;
		FM_UpdatePrinId = src.FM_UpdatePrinId;
		FM_UpdatePrinName = src.FM_UpdatePrinName;
		FM_CreateTime = src.FM_CreateTime;
		FM_UpdateTime = src.FM_UpdateTime;
		WF_ProcessorPrinId = src.WF_ProcessorPrinId;
		WF_ProcessorPrinName = src.WF_ProcessorPrinName;
		WF_WorkItemId = src.WF_WorkItemId;
	}
	
	/**
	 * Returns true for every name, null included, without looking at it. Because the method is
	 * public and not final, a subclass can override it to exclude particular properties.
	 */
	public boolean isPropertyResetable(String name) {
		return true;
	}

}
