/*
 * Manages enterprise domains. It builds an XML tree of the current domain with its ancestors and
 * descendants, reads and writes a domain's config XML, and creates, modifies and removes domains.
 * It also reads and writes per-domain name/value properties. Methods that change data follow one
 * pattern: get the SessionContext from EntityManagerUtil, check a "Domain.*" permission, run the
 * JPA work in a transaction, push the changed domain or group to Environment, and close the
 * session in finally. The property methods keep the map returned by
 * Environment.getDomainProperties in step with DomainProperty rows, then fire a "domain config
 * change" event.
 */
package ime.core.services;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.License;
import ime.core.entity.Domain;
import ime.core.entity.DomainConfig;
import ime.core.entity.DomainProperty;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.ext.ExtensionManager;
import ime.core.ext.IExtension;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.Service;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DomainService {

	private static Logger logger = Logger.getLogger(DomainService.class
			.getName());

	/**
	 * 获取企业域的层次结构，父域和子域
	 * */
	public String getDomainTree() throws Exception {
		try {
            Element root = DocumentFactory.getInstance().createElement("domain");
            //获取当前域信息和父域
            Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
            // Walking up, each ancestor is inserted at index 0, so the list ends up root-first:
            // for current domain C with parent B and grandparent A, domains becomes [A, B].
            List<Domain> domains = new ArrayList<Domain>();
            Domain parent = domain.getParent();
            while (parent != null) {
                Domain da = Environment.instance().getDomain(parent.getId());
                domains.add(0, da);
                parent = da.getParent();
            }
            Element parentElement = null;
            // With ancestors, the outermost one becomes the root element and each later ancestor
            // nests inside the previous one, and the current domain gets a new child element under
            // the deepest ancestor. With no ancestors, the root element itself describes the
            // current domain.
            if (domains.size() > 0) {
                Domain da = domains.get(0);
                String note = da.getNote();
                if (note == null) {
                    note = da.getName();
                }
                root.addAttribute("id", Long.valueOf(da.getId()).toString());
                root.addAttribute("name", da.getName());
                root.addAttribute("label", note);
                parentElement = root;

                for (int i = 1; i < domains.size(); i++) {
                    da = domains.get(i);
                    note = da.getNote();
                    if (note == null) {
                        note = da.getName();
                    }
                    Element ele = parentElement.addElement("domain")
                            .addAttribute("id", Long.valueOf(da.getId()).toString())
                            .addAttribute("name", da.getName())
                            .addAttribute("label", note);
                    parentElement = ele;
                }
                //为当前域创建结点
                parentElement = parentElement.addElement("domain");
            } else {
                parentElement = root;
            }

            String note = domain.getNote();
            if (note == null) {
                note = domain.getName();
            }

            // Only the current domain's node gets active="true". Its descendants come from
            // getChildDomainTree, while siblings of the current domain and of its ancestors are
            // left out of the tree.
            parentElement.addAttribute("id", Long.valueOf(domain.getId()).toString())
                    .addAttribute("name", domain.getName())
                    .addAttribute("label",note)
                    .addAttribute("active", "true");
            Element e = null;
            Set<Domain> children = domain.getChildren();
            for (Domain childDomain : children) {
                e = getChildDomainTree(childDomain);
                parentElement.add(e);
            }
            return root.asXML();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

    /**
     * Builds a detached element for this domain and, depth-first, all its descendants, with label
     * falling back to name when note is null. The recursion keeps no visited set, so the children
     * sets must form a tree.
     */
    private Element getChildDomainTree(Domain domain) {
        String note = domain.getNote();
        if (note == null) {
            note = domain.getName();
        }
        Element element = DocumentFactory.getInstance()
                .createElement("domain");
        element.addAttribute("id", Long.valueOf(domain.getId()).toString())
                .addAttribute("label", note)
                .addAttribute("name", domain.getName());
        Element child = null;
        Set<Domain> children = domain.getChildren();
        for (Domain childDomain : children) {
            child = getChildDomainTree(childDomain);
            element.add(child);
        }
        return element;
    }

    public Set<Domain> getChildren(long domainId) throws Exception {
		try {
            // Reads from Environment rather than the database. A missing domain raises
            // BusinessException "Domain.NoSuchDomain".
            Domain d = Environment.instance().getDomain(domainId);
            if (d != null) {
                return d.getChildren();
            } else {
                throw new BusinessException("Domain.NoSuchDomain","无法找到父对象。");
            }
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public String getDomainConfig(long domainId) throws Exception {
		try {
			// A domainId of 0 stands for the logged-in session's domain, here and in
			// setDomainConfig.
			if (domainId == 0)
				domainId = LoginSession.currentDomainId();
			return Environment.instance().getDomain(domainId).getConfig()
					.getConfigXml();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public void setDomainConfig(long domainId, String configXml)
			throws Exception {

		SessionContext ctx = null;
		try {
			if (domainId == 0)
				domainId = LoginSession.currentDomainId();
			ctx = EntityManagerUtil.currentContext();
			// 检查权限
			Service.checkPermission(ctx, "Domain.modify", true, domainId);

			EntityManager emg = ctx.getEntityManager();
			Domain d = emg.getReference(Domain.class, domainId);

			EntityTransaction tx = emg.getTransaction();
			try {
				// Begin, commit and rollback all carry the same ctx.isCreater() guard, so when it
				// is false this method neither opens nor ends the transaction.
				if (ctx.isCreater())
					tx.begin();
				DomainConfig config = d.getConfig();

				// With no config yet, both sides of the association are linked before persist so
				// the new row has its owner. Otherwise only the XML is replaced and merged.
				if ( config == null) {
						config = new DomainConfig();
						
						d.setConfig(config);
						config.setOwner(d);
						config.setConfigXml(configXml);
						emg.persist(config);
				} else {
					config.setConfigXml(configXml);
					emg.merge(config);
				}
				//更新度域的更改时间
				d.setUpdateTime(new Timestamp(
						System.currentTimeMillis()));
				emg.merge(d);
				if (ctx.isCreater())
					tx.commit();
			} catch (Exception e) {
				if (ctx.isCreater())
					tx.rollback();
				throw e;
			}
			
			//更新Environment空间
			Environment.instance().updateDomain(d, SystemAction.WRITE_ACTION);
			Environment.instance().updateGroup(d.getMainGroup(), SystemAction.WRITE_ACTION);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public List<Group> getRootGroups() throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager emg = ctx.getEntityManager();
			Domain d = emg.getReference(Domain.class,
					LoginSession.currentDomainId());

			// Returns the direct children of the current domain's main group, leaving out any
			// group whose systemPermission equals SystemPermission.HIDDEN.
			Query q = emg.createQuery("from Group g where g.systemPermission != :sysperm" +
									" and g.parent = :parent");
			q.setParameter("parent", d.getMainGroup());
			q.setParameter("sysperm", SystemPermission.HIDDEN);
			return (List<Group>) q.getResultList();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	private long getDomainCount(EntityManager emg) {
		// Counts domains in state 0, the state createDomain assigns once setup is complete. The
		// JPQL count(*) comes back as a Long, hence the cast.
		Query q = emg.createQuery("select count(*) from Domain where state = :state");
		q.setParameter("state", 0);
		return (Long) q.getSingleResult();
	}

	public Domain createDomain(long parentId, Domain domain,
			String adminPassword, String configXml) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();

			// 检查权限
			Service.checkPermission(ctx, "Domain.create", true, parentId);

			EntityManager emg = ctx.getEntityManager();

			// A limit of -1 disables the check. Otherwise the active-domain count, read before
			// this insert, is compared with getMaxDomains(), and the error text is the system
			// property "system.maxDomainExceed".
			if(License.getMaxDomains() != -1 && getDomainCount(emg) > License.getMaxDomains()) {
				throw new Exception(Environment.instance().getSystemProperty(
						"system.maxDomainExceed"));
			}
			
			Domain parent = emg.getReference(Domain.class, parentId);

			EntityTransaction tx = emg.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				if (parent == null)
					throw new BusinessException("Domain.NoSuchDomain",
							"无法找到父对象。");

				// 检测域的DNS名称是否唯一
				if (findDomainFromName(emg, domain.getName()) != null)
					throw new BusinessException("Domain.DNSError",
							"域的DNS名称必须唯一。");

				// 更新域信息
				domain.setParent(parent);

				domain.setCreateTime(new Timestamp(System.currentTimeMillis()));
				domain.setUpdateTime(new Timestamp(System.currentTimeMillis()));

				// 创建域配置信息
				DomainConfig xml = new DomainConfig();
				xml.setOwner(domain);
				xml.setConfigXml(configXml);
				domain.setConfig(xml);
				// The storage is created from the domain name, and its returned name is kept so
				// that removeDomain can rename that storage later.
				domain.setStorageName(DocumentStorage.createStorage(domain.getName()));
				
				//设置唯一标识
				String uid = UUID.randomUUID().toString().toUpperCase();
				domain.setUid(uid);
				
				// The domain is persisted before its groups, administrator and role are made, so
				// domain.getId() is available to createPrincipal.
				emg.persist(domain);
				
				// 创建域组织机构
				Group mainGroup = createMainGroup(emg, domain);
				domain.setMainGroup(mainGroup);
				
				// 创建域管理员信息
				PrincipalService pService = new PrincipalService();
				// In every domain created here, the administrator's login id is "admin" with
				// systemPermission 2. The admin role gets systemPermission 3 and is named after
				// the domain.
				Principal admin = new Principal();
				admin.setName("管理员"); // name
				admin.setPassword(adminPassword); // 密码
				admin.setLoginId("admin"); // login Id
				admin.setSystemPermission(2);
				
				admin = pService.createPrincipal(admin, 12L, domain.getId());
				domain.setAdministrator(admin);
				
				//创建域管理员角色
				RoleService rService = new RoleService();
				Role adminRole = new Role();
				adminRole.setName(domain.getName() + "管理员");
				adminRole.setSystemPermission(3);
				rService.createRole(adminRole, 12L);
				// appendRole reads adminRole.getId() from the object passed to createRole, so it
				// depends on createRole having filled in the id on that same instance.
				pService.appendRole(admin.getId(), adminRole.getId());
				domain.setAdminRole(adminRole);

				// 激活域信息
				domain.setState(0);

				// 更新域信息
				emg.merge(domain);

				// 产生域创建事件
		    	Event event = new Event("domain created",domain,null);
		    	// The event is fired inside the transaction, before commit, so listeners see the
		    	// domain already merged but not yet committed.
		    	EventManager.instance().fireEvent(event);

				if (ctx.isCreater())
					tx.commit();
			} catch (Exception e) {
				if (ctx.isCreater())
					tx.rollback();
				throw e;
			}
			
			// The domain is fetched again by id from the same EntityManager after commit and
			// handed to Environment with CREATE_ACTION.
			Domain ret = emg.getReference(Domain.class, domain.getId());
			//更新Environment空间
			Environment.instance().updateDomain(ret, SystemAction.CREATE_ACTION);
			
			return ret;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Domain modifyDomain(Domain domain, String configXml) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();

			// 检查权限
			Service.checkPermission(ctx, "Domain.modify", true, domain.getId());

			EntityManager emg = ctx.getEntityManager();
			// tdo is the managed entity, and values from the passed domain are copied onto it. A
			// null name leaves the name unchanged, but the note is always copied, so a null note
			// clears it on both the domain and its main group.
			Domain tdo = emg.getReference(Domain.class, domain.getId());
			
			//更新域名
			if(domain.getName() != null){
				// 检测域的DNS名称是否唯一
				Domain check = findDomainFromName(emg, domain.getName());
				// Finding a domain with the same id means the name did not change. Any other
				// active domain holding the name rejects the update.
				if (check != null && check.getId() != domain.getId()){
					throw new BusinessException("Domain.DNSError",
						"企业域名已经被" + check.getNote() + "使用。");
				}
				// The main group's name is kept equal to the domain name.
				tdo.getMainGroup().setName(domain.getName());
				tdo.setName(domain.getName());
			}
		
			tdo.getMainGroup().setNote(domain.getNote());
			tdo.setNote(domain.getNote());
			
			//更新配置信息
			if(configXml != null){
				// The name, note and config are changed on the managed entity before tx.begin().
				// They are written by the merges below, together with the new update time.
				if(tdo.getConfig() == null){
					DomainConfig config = new DomainConfig();
					tdo.setConfig(config);
					config.setOwner(tdo);
				}
				tdo.getConfig().setConfigXml(configXml);
			}
			
			EntityTransaction tx = emg.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();
				
				//更新最后修改时间
				tdo.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				
				//更新域信息
				emg.merge(tdo);
				emg.merge(tdo.getMainGroup());

				if (ctx.isCreater())
					tx.commit();
			} catch (Exception e) {
				if (ctx.isCreater())
					tx.rollback();
				throw e;
			}
			
			//更新Environment空间
			Environment.instance().updateDomain(tdo, SystemAction.WRITE_ACTION);
			Environment.instance().updateGroup(tdo.getMainGroup(), SystemAction.WRITE_ACTION);
			return tdo;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public void removeDomain(long domainId) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();

			// 检查权限
			Service.checkPermission(ctx, "Domain.remove", true);

			EntityManager emg = ctx.getEntityManager();
			Domain domain = emg.getReference(Domain.class, new Long(domainId));

			EntityTransaction tx = emg.getTransaction();
			try {
				if (ctx.isCreater())
					tx.begin();

				StringBuilder sb = new StringBuilder();
				// Removal is soft: "sales" becomes "sales_" followed by currentTimeMillis, which
				// frees the original name. The document storage is renamed to match, and the state
				// becomes REMOVED.
				sb.append(domain.getName()).append("_").append(System.currentTimeMillis());
				domain.setName(sb.toString());
				DocumentStorage.renameStorage(domain.getStorageName(),domain.getName());
				domain.setState(Domain.State.REMOVED);
				emg.merge(domain);

				Group mainGroup = domain.getMainGroup();
				if ( mainGroup != null) {
					//更新系统组的名称
					mainGroup.setName(domain.getName());
						
					emg.merge(mainGroup);
					
					//清除系统组
					mainGroup.setParent(
							emg.getReference(Group.class, 17L));
					// The main group is renamed to the suffixed domain name and reparented to the
					// group with id 17.
					emg.merge(mainGroup);
					
				}
				if (ctx.isCreater())
					tx.commit();

				// Environment receives the group only after commit, and the domain with
				// DELETE_ACTION after the inner try. A rollback rethrows, so both updates are
				// skipped.
				if ( mainGroup != null)
					Environment.instance().updateGroup(mainGroup, SystemAction.WRITE_ACTION);
			} catch (Exception e) {
				if (ctx.isCreater())
					tx.rollback();
				throw e;
			}
			//更新Environment空间
			Environment.instance().updateDomain(domain, SystemAction.DELETE_ACTION);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Creates the domain's main group under the parent domain's child-domain group, then two
	 * children beneath it: a root document group and a child-domain group. Only the main group is
	 * returned. If the parent has no child-domain group, BusinessException "Domain.ParentError" is
	 * thrown.
	 */
	private Group createMainGroup(EntityManager emg, Domain domain)
			throws Exception {

		//查找父域的子域组结点
		Group pmg = domain.getParent().getChildrenDomainGroup();
		if ( pmg == null)
			throw new BusinessException("Domain.ParentError","父域对象结构错误，不存在子域结点。");
		Group parent = emg.getReference(Group.class, pmg.getId());


        GroupService groupService = new GroupService();
		Group group = new Group();
		group.setName(domain.getName());
		group.setNote(domain.getNote());

		Group resultGroup = groupService.createDomainGroup(emg, parent, domain, group);

		//创建根文档组
		group = new Group();
		group.setName("根文档组");
		groupService.createDomainGroup(emg, resultGroup, domain, group);

		group = new Group();
		group.setName("子域组");
		groupService.createDomainGroup(emg, resultGroup, domain, group);

		return resultGroup;
	}

	/**
	 * Returns the first domain with exactly this name whose state is not REMOVED, or null.
	 * createDomain and modifyDomain use it as their uniqueness check.
	 */
	public Domain findDomainFromName(EntityManager emg, String name) {
		Query q = emg.createQuery("from Domain d where d.name = :name and " +
						"d.state != :state");
		q.setParameter("name", name);
		q.setParameter("state", Domain.State.REMOVED);
		List result = q.getResultList();
		if (result != null && result.size() != 0) {
			return (Domain) result.get(0);
		}
		return null;
	}

	public Domain getDomain(long domainId) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			// Reads the database directly through find, which returns null when no row matches,
			// unlike the static helpers below that read Environment.
			return ctx.getEntityManager().find(Domain.class, domainId);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Two domains share a tree when each climbs to the same ancestor whose parent is domain 1, and
	 * id 1 matches any domain. Example: 5 under 3 under 1, and 7 under 3, both climb to 3, so the
	 * result is true. For 5 and 8, with 8 under 4 under 1, the climbs end at 3 and 4, so the
	 * result is false. Any exception during the lookups or the climb yields false.
	 */
	public static boolean isInSameDomainTree(long d1,long d2){
		try{
			if(d1 == d2) return true;
			if(d1 == 1L || 
					d2 == 1L){
				return true;
			}
			Domain dm1 = Environment.instance().getDomain(d1);
			Domain dm2 = Environment.instance().getDomain(d2);
			
			if ( dm1 == null || dm2 == null) return false;
			
			while(dm1.getParent().getId() !=  1L)
				dm1 = Environment.instance().getDomain(dm1.getParent().getId());
			while(dm2.getParent().getId() !=  1L)
				dm2 = Environment.instance().getDomain(dm2.getParent().getId());
			
			if(dm1.getId() != dm2.getId()) return false;
			
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public static Map<String, String> getExtensionProperties(String name) throws Exception {		
		IExtension extension = ExtensionManager.getInstance().getExtension(name);
		
		// Returns null when ExtensionManager has no extension with that name.
		if(extension != null)
			return extension.getProperties();
		else
			return null;
	}

	
	public static Map<String, Map<String, String>> getServerProperties() throws Exception {
		try{
			// Maps group names to property maps. Every extension's properties come from
			// putAllExtensionProperties, plus a "server" entry holding a fresh copy of the current
			// domain's properties. That entry is empty when the domain has none and replaces any
			// "server" key an extension put there. Errors are logged and null is returned.
			Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();

			long domainId = LoginSession.currentDomainId();

			//获取扩展的以属性
			ExtensionManager.getInstance().putAllExtensionProperties(result);

			Map<String,String> temp = null;

			//获取企业级的属性
			Map<String,String> domainProps = Environment.instance().getDomainProperties(domainId);
			
			if(temp == null)
				temp = new HashMap<String,String>();
			
			if(domainProps != null)
				temp.putAll(domainProps);
			
			result.put("server", temp);
			
			return result;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	public static void updateSystemProperty(String inf) throws Exception {
		// inf is Base64 text of XXTEA ciphertext under QueryService.key. The UTF-8 plaintext must
		// split on '=' into exactly two parts: "a=b" sets property a to b, while "a=b=c", "a=" or
		// text without '=' is ignored.
		byte[] input = Base64.decode(inf);
		byte[] result = XXTEA.decrypt(input, QueryService.key.getBytes());
		String s = new String(result, "UTF-8");
		
		String[] props = s.split("=");

		if(props.length == 2){
			Environment.instance().setSystemProperty(props[0], props[1]);
		}
	}
	
	/**
	 * Synchronized on the class, so the check of the cached map and the database write of one call
	 * don't interleave with another call. The map is registered when missing, and it receives the
	 * new value only after the transaction block succeeds. The event fires last.
	 */
	public static synchronized void setDomainProperty(long domainId,String name,String value) throws Exception {
		Map<String,String> values = Environment.instance().getDomainProperties(domainId);
		if( values == null)
		{
			values = new HashMap<String,String>();
			Environment.instance().setDomainProperties(domainId, values);
		}

		SessionContext ctx = null;
		Domain d;
		try{
			ctx = EntityManagerUtil.currentContext();		
			EntityManager emg = ctx.getEntityManager();
			
			Service.checkPermission(ctx,"Domain.modify",true,domainId);
			
			d = emg.getReference(Domain.class, domainId);
			
			EntityTransaction tx = emg.getTransaction();
			try{
				if(ctx.isCreater())
					tx.begin();
				
				// Whether the name is already in the cached map decides between a bulk JPQL update
				// and persisting a new row, so the map must match the stored rows.
				if(values.containsKey(name)){
					Query q = emg.createQuery("update DomainProperty p set p.value = :value where p.name = :name and p.domain.id = :domainId");
					q.setParameter("value", value);
					q.setParameter("name",name);
					q.setParameter("domainId", domainId);				
					
					q.executeUpdate();
				}else{
					DomainProperty p = new DomainProperty();
					p.setDomain(d);
					p.setName(name);
					p.setValue(value);
				
					emg.persist(p);
				}
				if(ctx.isCreater())
					tx.commit();
			}catch(Exception e){
				if(ctx.isCreater())
					tx.rollback();
				
				throw e;
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(ctx);		
		}

		values.put(name, value);

		//产生企业级配置改变事件
		Event event = new Event("domain config change", d, null);
		EventManager.instance().fireEvent(event);
	}
	
	/**
	 * Always works on the logged-in domain. Property names are grouped by the part before the
	 * first '.'. A cached property whose prefix occurs in updates is updated if named there and
	 * deleted if not, names not yet cached are inserted, and other prefixes are untouched.
	 */
	public static synchronized void setDomainProperties(Map<String,String> updates) throws Exception {
		long domainId = LoginSession.currentDomainId();
		
		Map<String,String> values = Environment.instance().getDomainProperties(domainId);
		if( values == null)
		{
			values = new HashMap<String,String>();
			Environment.instance().setDomainProperties(domainId, values);
		}
		
		//首先选择出需要操作的属性名
		Map<String,String> recheckUpdates = new HashMap<String,String>();
		List<String> rechecks = new ArrayList<String>();
		for ( String e : updates.keySet())
			rechecks.add(e.split("\\.")[0]);
		
		// Example: with cache {mail.host, mail.port, ui.theme} and updates {mail.host, mail.user},
		// recheckUpdates holds mail.host and mail.port. mail.host is then updated, mail.user
		// inserted and mail.port deleted.
		for ( String key : values.keySet())
		{
			String tmp = key.split("\\.")[0];
			if ( rechecks.contains(tmp))
				recheckUpdates.put(key, values.get(key));
		}
		
		SessionContext ctx = null;
		Domain d;
		try{
			ctx = EntityManagerUtil.currentContext();		
			EntityManager emg = ctx.getEntityManager();
			
			Service.checkPermission(ctx,"Domain.modify",true,domainId);
			
			d = emg.getReference(Domain.class, domainId);
			
			EntityTransaction tx = emg.getTransaction();
			try{
				if(ctx.isCreater())
					tx.begin();
				
				for ( Map.Entry<String, String> entry : updates.entrySet())
				{
					String name = entry.getKey();
					String value = entry.getValue();
					
					if(recheckUpdates.containsKey(name)){
						//更新原有属性值
						Query q = emg.createQuery("update DomainProperty p set p.value = :value where p.name = :name and p.domain.id = :domainId");
						q.setParameter("value", value);
						q.setParameter("name",name);
						q.setParameter("domainId", domainId);						
						
						q.executeUpdate();
					
						//清理原有的属性
						recheckUpdates.remove(name);
						values.remove(name);
					}else{
						//增加新属性值
						DomainProperty p = new DomainProperty();
						p.setDomain(d);
						p.setName(name);
						p.setValue(value);
					
						emg.persist(p);
					}
				}

				// What is left shares a prefix with the updates but was not named in them, so it
				// is removed from both the database and the cache.
				for ( Map.Entry<String,String> entry : recheckUpdates.entrySet()) {
					String name = entry.getKey();
					
					Query q = emg.createQuery("delete DomainProperty p where p.name = :name and p.domain.id = :domainId");
					q.setParameter("name",name);
					q.setParameter("domainId",domainId);
					
					q.executeUpdate();
					
					values.remove(name);
				}
				
				if(ctx.isCreater())
					tx.commit();
			}catch(Exception e){
				if(ctx.isCreater())
					tx.rollback();
				
				throw e;
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			throw e;
		}finally{
			EntityManagerUtil.closeSession(ctx);		
		}

		// The cache receives all updated values only after the database work has finished without
		// an exception, and the event is fired after that.
		values.putAll(updates);

		//产生企业级配置改变事件
		Event event = new Event("domain config change", d, null);
		EventManager.instance().fireEvent(event);		
	}
	
	/**
	 * Reads only the Environment cache. Returns null when the domain has no map or the name is
	 * absent.
	 */
	public static String getDomainProperty(long domainId,String name) throws Exception {
		Map<String,String> values = Environment.instance().getDomainProperties(domainId);
		return values == null ? null : values.get(name);
	}
		
	public static Map<String,String> getDomainProperties() throws Exception {
		return Environment.instance().getDomainProperties(LoginSession.currentDomainId());
	}
	

}
