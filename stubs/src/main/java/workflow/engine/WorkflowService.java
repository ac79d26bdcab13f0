/*
 * 第三方工作流引擎的替身（stand-in）：不含流程引擎，只记录交给它的调用，使把记录交给工作流的代码可以运行。
 * Stand-in for the missing third-party workflow engine. Loaded as an extension from ime-server.xml
 * (extension "workflow", definition file /workflow.xml) and registered with WorkflowFactory.
 */
package workflow.engine;

import ime.core.ext.IExtension;
import ime.core.workflow.IWorkflowService;
import ime.core.workflow.WorkflowContext;
import ime.core.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each workflow call here only appends {method name, arguments} to records, with no engine behind
 * it; getRecords returns that live list, and handleUnload clears WorkflowFactory only while this
 * instance is still registered.
 */
public class WorkflowService implements IWorkflowService, IExtension {
	private static Logger logger = Logger.getLogger(WorkflowService.class);

	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * 收到的调用，每项为 {方法名, 参数...}，按到达顺序。
	 */
	private final List<Object[]> records = Collections.synchronizedList(new ArrayList<Object[]>());

	public List<Object[]> getRecords() {
		return records;
	}

	public void activeWorkflow(long humanTaskId, String processName, WorkflowContext wfc) throws Exception {
		records.add(new Object[] { "activeWorkflow", humanTaskId, processName, wfc });
	}

	public void submitTask(long taskId, long principalId, String submit, String submitNote, WorkflowContext wfc)
			throws Exception {
		records.add(new Object[] { "submitTask", taskId, principalId, submit, submitNote, wfc });
	}

	public void acceptTask(long taskId, long principalId) throws Exception {
		records.add(new Object[] { "acceptTask", taskId, principalId });
	}

	public void continueFlow(WorkflowContext wfc) throws Exception {
		records.add(new Object[] { "continueFlow", wfc });
	}

	public void setProperties(Map<String, String> props) {
		properties = props;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void handleLoad() throws Exception {
		WorkflowFactory.instance().setWorkflowService(this);
		logger.info("工作流服务（替身）已装入");
	}

	public void handleUnload() throws Exception {
		if (WorkflowFactory.instance().getWorkflowService() == this) {
			WorkflowFactory.instance().setWorkflowService(null);
		}
	}
}
