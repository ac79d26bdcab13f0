/*
 * Holds an in-memory table from resource id to per-role permission contexts and answers access
 * checks from it. In each context string, the character at an action's bit position is the first
 * character of that permission's access value. instance() lazily creates the singleton and loads
 * group, operation and menu resource types; reinitialize rebuilds the table, and updatePermission
 * edits it in place. hasPermission tests roles one at a time, getPower merges all roles, and
 * built-in objects are judged by their own system-permission flags.
 */
package ime.security;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.Reserved;
import ime.core.entity.Action;
import ime.core.entity.BuiltinObject;
import ime.core.entity.Resource;
import ime.core.entity.ResourceType;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;
import ime.security.entity.Permission;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * <b>PermissionProxy</b>：缓存各资源按角色划分的权限上下文，并提供权限检查。<br>
 */
public class PermissionProxy 
{
	private static Logger logger = Logger.getLogger(PermissionProxy.class.getName());
	private static PermissionProxy theProxy = null;
	private Hashtable<Long, Hashtable<Long, String>> permissions = null;
	
	protected PermissionProxy()
	{
	}
	
	/**
	 * Swaps the singleton and returns the previous one, which may be null; the new proxy is not
	 * initialized here.
	 */
	protected static PermissionProxy setInstance(PermissionProxy proxy)
	{
		PermissionProxy old = theProxy;
		theProxy = proxy;
		return old;
	}

	/**
	 * Created and loaded only on the first call; later calls return the same object.
	 */
	public final static PermissionProxy instance() throws Exception
	{
		if (theProxy == null)
		{
			theProxy = new PermissionProxy();
			theProxy.initialize();
		}
		return theProxy;
	}
	
	public synchronized void reinitialize() throws Exception
	{
		this.initialize();
	}
	
	protected synchronized void initialize() throws Exception 
	{
		// A fresh table replaces the old one before loading, so entries added by updatePermission
		// or regPermission are discarded.
		this.permissions = new Hashtable<Long, Hashtable<Long, String>>();

		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			Environment.instance();
			
			// 加载资源组权限。
			loadPermission(em, Reserved.getGroupResourceType(em));
			// 加载操作控制权限。
			loadPermission(em, Reserved.getOperationResourceType(em));
			// 加载菜单控制权限。
			loadPermission(em, Reserved.getMenuResourceType(em));
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * Adds an empty role map only when the resource has none, leaving existing contexts intact.
	 */
	public void regPermission(long resourceId)
	{
		permissions.putIfAbsent(resourceId, new Hashtable<Long, String>());
	}
	
	/**
	 * Each query row sets one character of one role's context for one resource, and rows for the
	 * same resource and role accumulate into one string.
	 */
	@SuppressWarnings("unchecked")
	public void loadPermission(EntityManager em, ResourceType resType) throws Exception
	{
		Query query = em.createQuery(
				"select perm, res, action from Permission perm, Resource res, Action action " +
				"where perm.resource = res and perm.action = action and res.resourceType = :resType");
        query.setParameter("resType", resType);
        List objs = query.getResultList();
        Iterator itr = objs.iterator();
        
        Permission perm = null;
        Resource res = null;
        Action action = null;
        while (itr.hasNext())
        {
        	Object row[] = (Object []) itr.next();
        	perm = (Permission) row[0];
        	res = (Resource) row[1];
        	action = (Action) row[2];

            // 设置组权限。
        	Hashtable<Long, String> permsByRole = permissions.get(res.getId());
        	if (permsByRole == null)
        	{
        		permsByRole = new Hashtable<Long, String>();
        		permissions.put(res.getId(), permsByRole);
        	}
            
            String permContext = permsByRole.get(perm.getRole().getId());
            if (permContext == null)
            	permContext = "";
            
            StringBuilder context = new StringBuilder(permContext);
            // Pads with spaces up to the bit position: for context "Y" and bit 3, pos is 3, giving
            // "Y   " before setCharAt(3), so spaces mark actions without a permission row. A bit
            // already inside the string gives no padding.
            int pos = action.getBit() + 1 - context.length();
            for (int i = 0; i < pos; i ++)
            	context.append(' ');
            context.setCharAt(action.getBit(), perm.getAccess().charAt(0));
            permsByRole.put(perm.getRole().getId(), context.toString());
        }
	}
	
	/**
	 * 检查用户对指定资源的权限。
	 * @param principalId 实际用户标识符。
	 * @param res 待检查权限的资源。
	 * @param action 检查的操作标识符。
	 * @return 如果具有权限，返回true；否则，返回false。
	 * @throws Exception
	 */
	public boolean hasPermission(long principalId, Resource res, String action) throws Exception
	{
		// 如果是资源的拥有者，直接返回True。
		if (res.getOwner() != null && res.getOwner().getId() == principalId)
			return true;
		
		// Roles are tested one by one, so a single role must grant every required action; unlike
		// getPower, rights are not combined across roles.
		List<Role> roles = (new PrincipalService()).getRoles(principalId);
		Map<Long, String> permsByRole = getPermission(res.getId());
		if (permsByRole == null)
			return false;

		// 根据当前用户的角色检查用户对待测资源的操作权限。
		String powerContext = null;
		for (Role role : roles)
		{
			powerContext = permsByRole.get(role.getId());
			if (checkPower(action, powerContext))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Folds the contexts of all given roles with mergePower; roles without an entry are skipped,
	 * and "" is returned when none has one.
	 */
	public String getPower(List<Role> roles, Resource resource) throws Exception
	{
		Map<Long, String> permsByRole = getPermission(resource.getId());
		if (permsByRole == null)
			return "";
		
		// 依次按用户所有角色合并权限上下文。
		String merged = null;
		String powerContext = null;
		for (Role role : roles)
		{
			powerContext = permsByRole.get(role.getId());
			if (powerContext == null)
				continue;
			
			merged = mergePower(merged, powerContext);
		}
		
		if (merged == null)
			return "";
		else
			return merged;
	}
	
	public String getPower(long principalId, Resource resource) throws Exception
	{
		List<Role> roles = (new PrincipalService()).getRoles(principalId);
		return getPower(roles, resource);
	}

	
	/**
	 * The action string is a mask in which each 'Y' at index i requires a 'Y' at i in the context,
	 * and other characters are ignored. For example, mask "-Y" passes "NY" but fails "Y". An empty
	 * mask passes any non-null context.
	 */
	private boolean checkPower(String action, String powerContext)
	{
		if (powerContext == null)
			return false;
		
		int len = powerContext.length();
		for (int i = 0; i < action.length(); i ++)
		{
			if (action.charAt(i) == 'Y')
			{
				if (len <= i)
					return false;
				if (powerContext.charAt(i) != 'Y')
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 合并两个权限上下文到一个权限上下文中。
	 * 合并规则：任一方为Y则为Y；否则任一方为-则为-；否则为N。
	 * @param context1
	 * @param context2
	 * @return
	 */
	private String mergePower(String context1, String context2)
	{
		StringBuilder powerContext = new StringBuilder();

		if (context1 == null && context2 == null)
			return "";

		// The result is as long as the longer input; past a string's end its character reads as
		// '-', while a null input reads as 'N' at every position.
		int len = 0;
		if (context1 == null)
			len = context2.length();
		else if (context2 == null)
			len = context1.length();
		else
			len = context1.length() > context2.length() ? context1.length() : context2.length();
		
		char p1, p2;
		for (int i = 0; i < len; i ++)
		{
			if (context1 == null)
				p1 = "N".charAt(0);
			else if (context1.length() > i)
				p1 = context1.charAt(i);
			else
				p1 = "-".charAt(0);
			
			if (context2 == null)
				p2 = "N".charAt(0);
			else if (context2.length() > i)
				p2 = context2.charAt(i);
			else
				p2 = "-".charAt(0);
			
			// For example, "YN" merged with "N-Y" gives "Y-Y". In getPower's first merge context1
			// is null, so spaces in a role's context become N.
			if (p1 == "Y".charAt(0) || p2 == "Y".charAt(0))
				powerContext.append("Y");
			else if (p1 == "-".charAt(0) || p2 == "-".charAt(0))
				powerContext.append("-");
			else
				powerContext.append("N");
		}
		
		return powerContext.toString();
	}
	
	/**
	 * 检查用户对指定资源的权限。
	 * @param principalId 实际用户标识符。
	 * @param object 系统内建资源。
	 * @param action 检查的操作标识符。
	 * @return 如果具有权限，返回true；否则，返回false。
	 * @throws Exception
	 */
	public boolean hasPermission(long principalId, BuiltinObject object, SystemAction action) throws Exception
	{
		// 如果是管理员用户，直接返回True。
		if (principalId == 2L || principalId == 1L)
			return true;
		
		// The object's own flags decide here, not the cached table; creation is always allowed,
		// and principals may read and write, but never delete, their own record.
		int systemPermission = object.getSystemPermission();

		switch (action) {
		case CREATE_ACTION:
			// 用户具有建立自身用户、角色的权利。
			return true;
		case READ_ACTION:
			if (object instanceof Principal && principalId == ((Principal )object).getId())
				return true;
			return SystemPermission.canRead(systemPermission);
		case WRITE_ACTION:
			if (object instanceof Principal && principalId == ((Principal )object).getId())
				return true;
			return SystemPermission.canWrite(systemPermission);
		case DELETE_ACTION:
			if (object instanceof Principal && principalId == ((Principal )object).getId())
				return false;	// 用户不可以删除自身用户。
			return SystemPermission.canDelete(systemPermission);
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * Rewrites one role's cached context for a resource of type 1, 2 or 3, and returns untouched
	 * for any other type; only the in-memory table changes. A null list drops the role's entry,
	 * and otherwise a new context is built from the views alone.
	 */
	public void updatePermission(Resource resource, Role role, List<PermissionView> permViews) throws Exception
	{
		ResourceType resourceType = resource.getResourceType();
		long resType = resourceType.getId();
		
		// 只处理资源类型1、2、3。
		if (resType != 1L &&
			resType != 3L && 
			resType != 2L)
			return;

        // 定位组权限上下文。
    	Hashtable<Long, String> permsByRole = permissions.get(resource.getId());
    	// The role map is created even when the call only removes an entry, so getPermission then
    	// serves it from the table instead of loading.
    	if (permsByRole == null)
    	{
    		permsByRole = new Hashtable<Long, String>();
    		permissions.put(resource.getId(), permsByRole);
    	}
    	
    	if (permViews == null)
    	{
    		// 直接删除权限上下文。
    		permsByRole.remove(role.getId());
    	}
    	else {
    		StringBuilder buffer = new StringBuilder();
    		Iterator itr = permViews.iterator();
    		// 构造权限上下文。
            resourceType = Environment.instance().getResourceType(resType);
    		Set actions = resourceType.getActions();
    		while (itr.hasNext()) 
    		{
    			PermissionView permView = (PermissionView )itr.next();
                Iterator itrActions = actions.iterator();
                while (itrActions.hasNext())
                {
    		    	Action action = (Action) itrActions.next();
    		    	if (action.getId() == permView.getActionId())
    		    	{
    		            // Pads with spaces as in loadPermission, then places the first character
    		            // of the access level.
    		            int pos = action.getBit() + 1 - buffer.length();
    		            for (int i = 0; i < pos; i ++)
    		            	buffer.append(' ');
    		            buffer.setCharAt(action.getBit(), permView.getAccessLevel().charAt(0));
    		    		break;
    		    	}
                }
    		}
    		// 存储权限上下文。
    		permsByRole.put(role.getId(), buffer.toString());
    	}
	}
	
	/**
	 * 获得指定资源的权限列表。
	 * @param resourceId 资源的标识符。
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, String> getPermission(long resourceId) throws Exception
	{
		// Returns the cached map when present; otherwise builds one from the database for this
		// resource without storing it in the table, so a later call queries again.
		Map<Long, String> perms = permissions.get(resourceId);
		if (perms != null)
			return perms;
		
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			
			perms = new Hashtable<Long, String>();
	        Query query = em.createQuery(
	        		"select perm, action from Permission perm, Action action " +
	        		"where perm.action = action and perm.resource = :resource");
	        query.setParameter("resource", new Resource(resourceId));
	        List objs = query.getResultList();
	        Iterator itr = objs.iterator();
	        
	        Permission perm = null;
	        Action action = null;
	        StringBuffer buffer = new StringBuffer();
	        while (itr.hasNext())
	        {
	        	Object row[] = (Object []) itr.next();
	        	perm = (Permission) row[0];
	        	action = (Action) row[1];
	        	// The buffer is reused for each row: it is cleared, refilled with the role's
	        	// current context, padded and updated, then stored back as a new string.
	        	buffer.setLength(0);
	            String permContext = perms.get(perm.getRole().getId());
	            if (permContext != null)
	            	buffer.append(permContext);
	            int pos = action.getBit() + 1 - buffer.length();
	            for (int i = 0; i < pos; i ++)
	            	buffer.append(' ');
	            buffer.setCharAt(action.getBit(), perm.getAccess().charAt(0));
	            perms.put(perm.getRole().getId(), buffer.toString());
	        }
	        
	        return perms;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		finally {
			EntityManagerUtil.closeSession(ctx);
		}	
	}
}
