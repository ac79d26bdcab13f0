package ime.core.workflow;

/**
 * 工作流服务接口
 * 封装第三方工作流核心业务功能接口
 */
public interface IWorkflowService {
	
	/**
	 * Activates the process named processName for the human task humanTaskId, with wfc as its
	 * context. Implementations are reached through WorkflowFactory.
	 */
	public void activeWorkflow(long humanTaskId,String processName,WorkflowContext wfc) throws Exception;
	/**
	 * 提交某个流程节点任务
	 * @param taskId 节点任务ID
	 * @param principalId 工作流参与者
	 * @param submit 提交提示
	 * @param submitNote 批复意见
	 * @param wfc 工作流上下文
	 * @throws Exception 处理异常
	 */
	public void submitTask(long taskId,long principalId,String submit,String submitNote,WorkflowContext wfc) throws Exception;
	/**
	 * 签收任务
	 * @param taskId 待签收任务ID
	 * @param principalId 工作流参与者
	 * @throws Exception
	 */
	public void acceptTask(long taskId,long principalId) throws Exception;
	/**
	 * 继续工作流过程
	 * @param wfc
	 * @throws Exception
	 */
	public void continueFlow(WorkflowContext wfc) throws Exception;
}
