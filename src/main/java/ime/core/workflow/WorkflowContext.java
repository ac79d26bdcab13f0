/*
 * Carries the state of one workflow step between callers and the workflow service. It holds the
 * ids of the current task, start task and process, the submit topic and note, and the target
 * participant. It also holds the business form (a WorkForm entity or a dynamic map with its entity
 * name), form and parent-form states, the form URL and activation parameters. Fields are plain
 * mutable properties with no validation, and three setters write workFormId, so whichever of
 * setWorkForm, setDynamicEntity and setWorkFormId runs last decides its value.
 */
package ime.core.workflow;

import ime.core.entity.WorkForm;

import java.util.Map;

/**
 * 工作流的流程数据上下文
 */
public class WorkflowContext  
{
	/**
	 * Task-kind names for the start task, human approval and simple approval; mode is a plain
	 * String and nothing in this class ties it to these values.
	 */
	public static final String HUMAN_START="HumanStart";     //开始任务
	public static final String HUMAN_SUBMIT="HumanSubmit";   //人工批复任务
	public static final String SIMPLE_SUBMIT="SimpleSubmit"; //简单批复任务
	
	private long    workItemId;        //当前任务节点ID 
	private long    humanStartTaskId;  //开始任务节点ID 
	private long    processId;         //执行环境ID
	private String  processName;       //流程名称
	private long    targetPrincipalId; //提交给某个参与者
	private String  submit;            //人工任务停在某个主题上
	private String  submitNote;        //提交意见
	private String  mode;              //当前任务类型
	private WorkForm workForm;   //当前业务对象
	/**
	 * Set only together with entityName through setDynamicEntity, and its presence is what
	 * isDynamicWorkForm tests.
	 */
	private Map<String,Object>  dynamicEntity; //当前业务对象，动态实体
	private long    workFormId;        //当前业务对象ID
	private String  entityName;        //动态实体名称
	private int     formState;         //表单状态字
	private String  formStateName;     //表单状态描述
	private String  formUrl;           //表单对应URL
	private int     parentFormState;   //关联父表单状态字
	private String  parentFormStateName;//关联父表单状态描述
    
	private String    parentSubmit;      //指定父表单状态值时的Submit值
	
	/**
	 * The setter stores the caller's map reference, so later changes to that map are seen through
	 * getActiveParams.
	 */
	private Map<String, String>   activeParams; //工作流激活参数项
	
	
	public WorkflowContext()
	{
	}
	public String getMode() 
	{
		return mode;
	}
	public void setMode(String mode) 
	{
		this.mode = mode;
	}
	public Map<String, String> getActiveParams() {
		return activeParams;
	}
	public void setActiveParams(Map<String, String> activeParams) {
		this.activeParams = activeParams;
	}
	/**
	 * 开始任务节点ID
	 * @return
	 */
	public long getHumanStartTaskId() 
	{
		return humanStartTaskId;
	}
	/**
	 * 开始任务节点ID
	 * @param humanStartTaskId
	 */
	public void setHumanStartTaskId(long humanStartTaskId) 
	{
		this.humanStartTaskId = humanStartTaskId;
	}
	/**
	 * 工作流执行环境实例ID
	 * @return
	 */
	public long getProcessId() 
	{
		return processId;
	}
	/**
	 * 工作流执行环境实例ID
	 * @param processId
	 */
	public void setProcessId(long processId) 
	{
		this.processId = processId;
	}
	/**
	 * 工作流实例名
	 * @return
	 */
	public String getProcessName() 
	{
		return processName;
	}
	/**
	 * 流程名称
	 * @param processName 工作流执行环境实例名
	 */
	public void setProcessName(String processName) 
	{
		this.processName = processName;
	}
	/**
	 * 工作流继续过程时的提交主题
	 * @return
	 */
	public String getSubmit() 
	{
		return submit;
	}
	/**
	 * 工作流时的提交主题
	 * @param submit
	 */
	public void setSubmit(String submit) 
	{
		this.submit = submit;
	}
	/**
	 * 工作流的批复
	 * @return
	 */
	public String getSubmitNote() 
	{
		return submitNote;
	}
	/**
	 * 工作流的批复
	 * @param submitNote
	 */
	public void setSubmitNote(String submitNote) 
	{
		this.submitNote = submitNote;
	}
	/**
	 * 当前工作流的流程节点ID
	 * @return
	 */
	public long getWorkItemId() 
	{
		return workItemId;
	}
	/**
	 * 当前工作流的流程节点ID
	 * @param workItemId
	 */
	public void setWorkItemId(long workItemId) 
	{
		this.workItemId = workItemId;
	}
	public WorkForm getWorkForm() 
	{
		return workForm;
	}
	/**
	 * Sets the entity and its id in one call; the id is passed separately rather than read from
	 * the entity.
	 */
	public void setWorkForm(WorkForm workForm,long workFormId) 
	{
		this.workForm = workForm;
		this.workFormId=workFormId;
	}
	public Map<String, Object> getDynamicWorkForm() 
	{
		return dynamicEntity;
	}
	public String getEntityName()
	{
		return entityName;
	}
	public void setDynamicEntity(Map<String, Object> dynamicEntity,String entityName) 
	{
		this.dynamicEntity = dynamicEntity;
		this.entityName=entityName;
		// The map must hold a Long under "id": a missing key fails when null is unboxed, and an
		// Integer value such as 5 throws ClassCastException.
		this.workFormId=(Long)dynamicEntity.get("id");
	}
	/**
	 * True whenever a dynamic map has been set, even if a WorkForm was also set; a WorkForm alone
	 * gives false.
	 */
	public boolean isDynamicWorkForm()
	{
		if(dynamicEntity!=null)
			return true;
		else
			return false;
	}
	public int getFormState() {
		return formState;
	}
	public void setFormState(int formState) {
		this.formState = formState;
	}
	public String getFormStateName() {
		return formStateName;
	}
	public void setFormStateName(String formStateName) {
		this.formStateName = formStateName;
	}
	public int getParentFormState() {
		return parentFormState;
	}
	public void setParentFormState(int parentFormState) {
		this.parentFormState = parentFormState;
	}
	public String getParentFormStateName() {
		return parentFormStateName;
	}
	public void setParentFormStateName(String parentFormStateName) {
		this.parentFormStateName = parentFormStateName;
	}
	public String getParentSubmit() {
		return parentSubmit;
	}
	public void setParentSubmit(String parentSubmit) {
		this.parentSubmit = parentSubmit;
	}
	public long getTargetPrincipalId() {
		return targetPrincipalId;
	}
	public void setTargetPrincipalId(long targetPrincipalId) {
		this.targetPrincipalId = targetPrincipalId;
	}
	public String getFormUrl() {
		return formUrl;
	}
	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}
	public long getWorkFormId() {
		return workFormId;
	}
	/**
	 * Overwrites any id set by setWorkForm or setDynamicEntity without touching the form objects
	 * themselves.
	 */
	public void setWorkFormId(long workFormId) {
		this.workFormId = workFormId;
	}
}
