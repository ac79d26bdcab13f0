package ime.security;

import apf.util.BusinessException;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;
import ime.security.constant.SystemAction;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import org.apache.log4j.Logger;

/**
 * 服务权限信息
 */
public class Service {
	private static Logger logger = Logger.getLogger(Service.class.getName());
	/**
	 * Permission name checked through PermissionProxy for executing a service; every service-level
	 * check in this class uses it.
	 */
	private static final String SERVICE_POWER = "Y";
	
	/**
	 * 检查登录及当前登录人员对服务的执行权限
	 * 
	 * @param context 会话上下文
	 * @param serviceName 服务名称
	 * @throws Exception
	 */
	public static void checkPermission(SessionContext context, String serviceName) throws Exception {
		// The check runs only when context.isCreater() is true; otherwise this returns without
		// checking anything.
		if(context.isCreater()) checkPermission(serviceName);
	}
	
	/**
	 * 判断是否登录
	 *  
	 * @throws Exception 未登录抛异常
	 */
	public static void checkLogin() throws Exception {
		LoginSession.checkLogin();
	}
	
	/**
	 * 检查登录及当前登录人员对服务的执行权限
	 * 
	 * @param serviceName 服务名称
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(String serviceName) throws Exception {
		// Administrators pass before the login check and the service lookup. Every failure is
		// logged here and rethrown unchanged, including the not-logged-in BusinessException.
		try {
			//超级管理员可以执行所有服务
			if(LoginSession.isAdministrator()) return;

			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
			
			Resource service = Environment.instance().getService(serviceName);
			// An unknown service name is refused with the same exception type as a missing
			// permission.
			if(service == null) throw new NoPermissionException("服务\"" + serviceName + "\"不存在，无法执行。");
			
			boolean isPowerfull = PermissionProxy.instance().hasPermission(principalId, service, SERVICE_POWER);
			if(!isPowerfull) throw new NoPermissionException("您无权执行\"" + service.getNote() + "\"服务！请与您的系统管理员联系。");
		}catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
			throw ee;
		}
	}
	
	 /**
	  * 检查当前登陆者是否拥有对服务名称对应服务的执行权限
	  * 
	  * @param serviceName 服务名称
	  * @throws Exception
	  */
	public static boolean hasPermission(String serviceName) throws Exception{
	 	// Same order as checkPermission(String), but not logged in or an unknown service gives
	 	// false instead of an exception.
	 	try{
	 		//超级管理员可以执行所有服务
			if(LoginSession.isAdministrator()) return true;
			
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) return false;
			
			Resource service = Environment.instance().getService(serviceName);
			if(service == null) return false;
			
			return PermissionProxy.instance().hasPermission(principalId, service, SERVICE_POWER);
	 	}catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
			throw ee;
		}
	 }
	
	 /**
	  * 检查指定用户是否拥有对服务名称对应服务的执行权限(后台程序服务)
	  * 
	  * @param principal 指定用户
	  * @param serviceName 服务名称
	  * @throws Exception
	  */
	 public static boolean hasPermission(Principal principal,String serviceName) throws Exception{
		 try{
			// Works from the given principal, not the login session, so it can run without a
			// logged-in user. Id 1 is granted everything.
			long principalId = principal.getId();
			if(principalId == 1) return true; //管理员具有所有权限
			
			Resource service = Environment.instance().getService(serviceName);
			if(service == null) return false;
			
			return PermissionProxy.instance().hasPermission(principalId, service, SERVICE_POWER);
		 }catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
			throw ee;
		 }
	 }
	
	/**
	 * 检查登录及当前登录人员对现域的服务的执行权限
	 * 
	 * @param context 会话上下文
	 * @param serviceName 服务名称
	 * @param domainId 权限域
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, String serviceName, long domainId) throws Exception {
		if(context.isCreater()) checkPermission(serviceName, domainId);
	}
	
	/**
	 * 是否拥有指定权限域的指定服务权限
	 * 
	 * @param serviceName 服务名称
	 * @param domainId 权限域Id
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(String serviceName, long domainId) throws Exception {
		//超级管理员可以执行所有服务
		if(LoginSession.isAdministrator()) return;
		
		// The target must be exactly the current domain; descendant domains are refused here,
		// unlike the overload that also takes allowConfigManager.
		if(domainId != LoginSession.currentDomainId()) throw new NoPermissionException("您无权执行夸域操作。");
		
		checkPermission(serviceName);
	}
	
	/**
	 * 判断登陆者对服务是否 有相应权限
	 * 
	 * @param context 会话上下文
	 * @param serviceName 服务名称
	 * @param allowConfigManager 是否开放给配置管理员
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, String serviceName, boolean allowConfigManager) throws Exception {
		if(context.isCreater()) checkPermission(serviceName, allowConfigManager);
	}
	
	/**
	 * 判断登录者对服务是否有执行权限
	 * 
	 * @param serviceName 服务名称
	 * @param allowConfigManager 是否开放给配置管理员
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(String serviceName, boolean allowConfigManager) throws Exception {
		try {
			// When allowed, config managers and administrators both pass. Otherwise administrators
			// still pass inside checkPermission(String).
			if(allowConfigManager){
				//普通功能对于配置项的处理也应该考虑配置管理员的权限
				if(LoginSession.isConfigManager() || LoginSession.isAdministrator()) return;
			}
			
			checkPermission(serviceName);
		}catch(Exception ee) {
			logger.error(ee.getMessage(), ee);
			throw ee;
		}
	}
	
	/**
	 * 判断登录者对服务是否有对当前域的执行权限
	 * 配置管理员可以执行所有域的配置
	 * 
	 * @param context 会话上下文
	 * @param serviceName 服务名称
	 * @param allowConfigManager 是否开放给配置管理员
	 * @param domainId 权限域
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, String serviceName, boolean allowConfigManager, long domainId) throws Exception {
		if(context.isCreater()) checkPermission(serviceName, allowConfigManager, domainId);
	}
	
	/**
	 * 判断登录者对服务是否有对当前域的执行权限
	 * 配置管理员可以执行所有域的配置
	 * 
	 * @param serviceName 服务名称
	 * @param allowConfigManager 是否开放给配置管理员
	 * @param domainId 权限域
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(String serviceName, boolean allowConfigManager, long domainId) throws Exception {
		// Config managers pass for any domain when allowed. Administrators get no shortcut before
		// the domain check below.
		if(allowConfigManager){
			//普通功能对于配置项的处理也应该考虑配置管理员的权限
			if(LoginSession.isConfigManager()) return;
		}
		
		// The target may be the current domain or any descendant of it.
		if(domainId != LoginSession.currentDomainId() && !isDescendantDomain(LoginSession.currentDomainId(), domainId))  throw new NoPermissionException("您无权执行夸域操作。");
		
		checkPermission(serviceName, allowConfigManager);
	}
	
	/**
	 * 判断子域是不是父域的后代
	 * 
	 * @param parentId 父域
	 * @param childId 子域
	 * @return boolean 是否子域是不是父域的后代
	 */
	private static boolean isDescendantDomain(long parentId, long childId){
		try {
			Domain parent = Environment.instance().getDomain(parentId);
			Domain child = Environment.instance().getDomain(childId);
			
			// Walks up from the child through getParent until the ids match. Any exception during
			// the lookups or the walk yields false, so the check denies rather than throws.
			while(child.getId() != parent.getId()){
				if(child != null) child = child.getParent();
				else return false;
			}
			
			if(child.getId() != parent.getId()) return false;
			
			return true;
		}catch(Exception ee) {
			return false;
		}
	}
	
	/**
	 * 检查用户对资源的操作权限和资源属性的编辑权限
	 * 
	 * @param context 会话上下文
	 * @param resource 待填加的子节点资源
	 * @param action 要操作的权限，如“增”
	 * @param editPermission 权限名称 ，如“编辑”
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, Resource resource, SystemAction action, String editPermission) throws Exception {
		// A null context, or one where isCreater() is false, skips all checks. No administrator
		// shortcut here; PermissionProxy alone decides.
		if(context != null && context.isCreater()) {
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
			
			if(! PermissionProxy.instance().hasPermission(principalId, resource, action)){
				throw new NoPermissionException("您无权对\"" + resource.getName() + "\"" + "进行操作！");
			}
					
			// The edit permission is checked only when it is non-empty, and only after the action
			// check has passed. Both failures give the same message.
			if(editPermission != null && editPermission.length() > 0){
				if(! PermissionProxy.instance().hasPermission(principalId, resource, editPermission)){
					throw new NoPermissionException("您无权对\"" + resource.getName() + "\"" + "进行操作！");
				}
			}
		}
	}
	
	/**
	 * 检查用户对角色的操作权限
	 * 
	 * @param context 会话上下文
	 * @param role 目标角色
	 * @param action 要操作的权限，如“增”
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, Role role, SystemAction action) throws Exception {
		if(context != null && context.isCreater()) {
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
			
			if(! PermissionProxy.instance().hasPermission(principalId, role, action)){
				throw new NoPermissionException("您无权对\"" + role.getName() + "\"" + "进行操作！");
			}
		}
	}
	
	/**
	 * 检查用户对类型的操作权限
	 * 
	 * @param context 会话上下文
	 * @param resourceType 目标类型
	 * @param action 要操作的权限
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, ResourceType resourceType, SystemAction action) throws Exception {
		if(context != null && context.isCreater()) {
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
			
			if(! PermissionProxy.instance().hasPermission(principalId, resourceType, action)){
				throw new NoPermissionException("您无权对\"" + resourceType.getName() + "\"" + "进行操作！");
			}
		}
	}
	
	/**
	 * 检查用户对用户的操作权限
	 * 
	 * @param context 会话上下文
	 * @param principal 目标用户
	 * @param action 要操作的权限
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, Principal principal, SystemAction action) throws Exception {
		if(context != null && context.isCreater()) {
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
			
			if(! PermissionProxy.instance().hasPermission(principalId, principal, action)){
				throw new NoPermissionException("您无权对\"" + principal.getName() + "\"" + "进行操作！");
			}
		}
	}
	
	/**
	 * 检查用户对组的操作权限
	 * 
	 * @param context 会话上下文
	 * @param group 目标组
	 * @param action 要操作的权限
	 * @throws Exception 未登录或无权限抛异常
	 */
	public static void checkPermission(SessionContext context, Group group, SystemAction action) throws Exception {
		if(context != null && context.isCreater()) {
			Long principalId = LoginSession.currentPrincipalId();
			if(principalId == null) throw new BusinessException("System.NotLogin","您尚未登入或登入时间超时，请重新登入。");
				// Same pattern as the role, type and principal checks above.
				if(! PermissionProxy.instance().hasPermission(principalId, group, action)){
					throw new NoPermissionException("您无权对\"" + group.getName() + "\"" + "进行操作！");
				}
		}
	}
}
