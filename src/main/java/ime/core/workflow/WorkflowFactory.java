/*
 * Keeps one shared factory, created lazily by instance(), holding whichever IWorkflowService was
 * last set; getWorkflowService returns null until setWorkflowService is called.
 */
package ime.core.workflow;

public class WorkflowFactory {
	private static WorkflowFactory interfaceFactory = null;
	private IWorkflowService interfaceService =null;
	/**
	 * 获取单例
	 * @return
	 */
	public static WorkflowFactory instance()
	{
		if (interfaceFactory == null)
		{
	      interfaceFactory = new WorkflowFactory();
		}
		return interfaceFactory;
	 }
	public void setWorkflowService(IWorkflowService interfaceService)
	{
		this.interfaceService=interfaceService;
	}
	public IWorkflowService getWorkflowService()
	{
		return this.interfaceService;
	}
}
