/*
 * Manages principals (user accounts) stored through JPA. It covers counting and paged listing
 * within a group, creation with a license and login-id check, moving between groups, editing,
 * password changes, role assignment and soft removal. Every method except the private counter
 * takes the current SessionContext from EntityManagerUtil, works through its EntityManager, logs
 * and rethrows any exception, and closes the session in a finally block. Writes begin, commit or
 * roll back a transaction only when ctx.isCreater() is true, and all writes except a user changing
 * their own password first pass Service.checkPermission. State 2 marks a removed principal and is
 * filtered out by the count, list and login-id queries. Creation, moves, password changes and
 * removal fire named Events through EventManager before commit.
 */
package ime.security.services;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.Environment;
import ime.core.License;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.services.DomainService;
import ime.core.utils.NumberUtil;
import ime.security.LoginSession;
import ime.security.Password;
import ime.security.Service;
import ime.security.constant.SystemAction;
import ime.security.constant.SystemPermission;
import ime.security.entity.Principal;
import ime.security.entity.Role;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * This service provide security services for Member Management. Operations
 * include Principal creation, modification, deletion. It also provide methods
 * for Role association, group change and password update.
 */
public class PrincipalService {

    private static Logger logger = Logger.getLogger(PrincipalService.class
            .getName());

    // 用于解密以 ${...} 形式传入的密码
    private String _pwdKey = "PWD_KEY_PLACEHOLDER";


    /**
     * 获取指定组中未删除的Principal数量。
     *
     * @param groupId 组编号
     * @return 总记录数
     * @throws Exception
     */
    public long getPrincipalCount(long groupId) throws Exception {
        // Counts non-removed principals in one group. The group is fetched through Environment,
        // and its domain must share a domain tree with the caller's current domain or a
        // BusinessException is thrown.
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Group parent = Environment.instance().getGroup(groupId);
            Domain domain = parent.getDomain();
            // 检查域一致性权限，即被操作的Group是否与操作者属于同一域树中。
            if (DomainService.isInSameDomainTree(domain.getId(), LoginSession.currentDomainId()) == false) {
                throw new BusinessException("Domain.NotInSameDomainTree", "您所在的域与操作对象不在同一域树中。");
            }

            Query query;
            // Configuration managers count every non-removed principal, while everyone else gets a
            // count that leaves out principals whose systemPermission is HIDDEN. This is the same
            // filter getPrincipals applies, so the count matches the pages.
            if (LoginSession.isConfigManager()) {
                query = em
                        .createQuery("select count(*) from Principal p where p.state != :rmstate and p.group.id = :groupId");
            } else {
                query = em
                        .createQuery("select count(*) from Principal p where p.state != :rmstate and p.systemPermission != :sysperm and p.group.id = :groupId");
                query.setParameter("sysperm", SystemPermission.HIDDEN);
            }

            query.setParameter("groupId", groupId);
            // State 2 is the value removePrincipal sets, so binding it as rmstate excludes
            // soft-deleted accounts.
            query.setParameter("rmstate", 2);
            // count(*) yields a Long here, so the cast holds, and an empty group gives 0.
            return (Long) query.getSingleResult();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 从一个组中分页获取未删除的Principal，返回对象的密码被清空。
     *
     * @param groupId    组编号
     * @param firstRow   起始记录位置
     * @param numPerPage 每页显示记录数
     * @return 匹配的Principal列表
     * @throws Exception
     */
    public List<Principal> getPrincipals(long groupId, int firstRow, int numPerPage)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // Only a reference is taken. Reading its domain below loads the group, so an unknown
            // groupId fails there with an exception that is logged and rethrown, rather than
            // returning an empty list.
            Group parent = em.getReference(Group.class, groupId);


            Domain domain = parent.getDomain();
            // 检查域一致性权限，即被操作的Group是否与操作者属于同一域树中。
            if (DomainService.isInSameDomainTree(domain.getId(), LoginSession.currentDomainId()) == false) {
                throw new BusinessException("Domain.NotInSameDomainTree", "您所在的域与操作对象不在同一域树中。");
            }

            Query query;
            // Uses the same visibility split as getPrincipalCount(long): HIDDEN principals are
            // listed only to configuration managers.
            if (LoginSession.isConfigManager()) {
                query = em
                        .createQuery("from Principal p where p.state != :rmstate and p.group.id = :groupId");
            } else {
                query = em
                        .createQuery("from Principal p where p.state != :rmstate and p.group.id = :groupId and p.systemPermission != :sysperm");
                query.setParameter("sysperm", SystemPermission.HIDDEN);
            }
            query.setParameter("groupId", groupId);
            query.setParameter("rmstate", 2);
            // firstRow is zero-based and numPerPage caps the page size. For example, firstRow 20
            // with numPerPage 10 returns the third page of ten, or fewer rows at the end.
            query.setFirstResult(firstRow);
            query.setMaxResults(numPerPage);
            List list = query.getResultList();
            // Blanks the password on each returned entity so stored password values are not handed
            // to callers.
            for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                Principal ui = (Principal) iter.next();
                ui.setPassword("");
            }
            return list;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * get roles by principal.
     *
     * @param principalId principal Id
     * @return Role的实例列表
     * @throws Exception
     */
    public List<Role> getRoles(long principalId)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Finds every role whose principals collection contains this principal. No domain or
            // permission check is made, and a principal with no roles yields an empty list.
            Principal p = em.getReference(Principal.class, principalId);
            Query query = em
                    .createQuery("from Role r where :principal in elements(r.principals)");
            query.setParameter("principal", p);
            return query.getResultList();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * set roles for principal, this method will adjust the roles to match the given list.
     *
     * @param principalId 主体编号
     * @param roleIds     角色编号列表
     * @throws Exception
     */
    public void setRoles(long principalId, List<Long> roleIds)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();


            // The domain-level modify check uses the principal's own domain, so the principal must
            // load before any role is touched.
            Principal principal = em.getReference(Principal.class, new Long(principalId));
            // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.modify", false, principal.getDomain().getId());


            // AMF 传来的编号是 Integer 或 Double（DWR 按泛型给出 Long）
            List<Long> ids = new ArrayList<Long>();
            // Each element, whatever its boxed type, is converted through its string form with
            // NumberUtil.toLong, so the later contains and remove calls compare Long with Long.
            for (Object id : (List<?>) roleIds) ids.add(NumberUtil.toLong(String.valueOf(id)));
            roleIds = ids;
            // Diffs current roles against the request. With current roles {1,2,3} and a request of
            // [2,4], id 2 is dropped from the request as already held, roles 1 and 3 go to
            // removedRoles, and only 4 is left to add.
            Iterator it = principal.getRoles().iterator();
            List<Role> removedRoles = new ArrayList<Role>();
            while (it.hasNext()) {
                Role role = (Role) it.next();
                if (roleIds.contains(role.getId())) {
                    // Removes by value. If an id appears twice in the request, only one copy is
                    // dropped, so the other still reaches the add loop.
                    roleIds.remove(new Long(role.getId()));
                } else {
                    removedRoles.add(role);
                }
            }

            // Removals are applied after the iteration so the role collection is not changed while
            // it is being iterated. Any role that SystemPermission.canWrite rejects aborts the
            // whole call with a BusinessException before merge.
            for (int i = 0; i < removedRoles.size(); i++) {
                Role role = removedRoles.get(i);
                if (SystemPermission.canWrite(role.getSystemPermission())
                        == false) {
                    throw new BusinessException("Role.NoPermission",
                            "无法将用户从系统角色中删除。");
                }
                principal.getRoles().remove(role);
            }

            // Each remaining id is loaded by reference. Reading its systemPermission loads the
            // role, so an unknown id fails here.
            for (Long roleId : roleIds) {
                Role role = em.getReference(Role.class, roleId);
                if (SystemPermission.canWrite(role.getSystemPermission())
                        == false) {
                    throw new BusinessException("Role.NoPermission",
                            "无法将用户加入到系统角色中。");
                }
                principal.getRoles().add(role);
            }

            EntityTransaction tran = em.getTransaction();
            try {
                // The transaction is begun, committed and rolled back only when this context is
                // the creator. Otherwise this method merges without starting or ending a
                // transaction.
                if (ctx.isCreater()) {
                    tran.begin();
                }
                em.merge(principal);
                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * append role to principal.
     *
     * @param principalId 主体Id
     * @param roleId      角色Id
     * @throws Exception
     */
    public void appendRole(long principalId, long roleId) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Adds one role after two checks: modify permission in the principal's domain, then
            // write access on the principal itself.
            Principal principal = em.getReference(Principal.class, new Long(principalId));


            // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.modify", false, principal.getDomain().getId());

            // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, principal, SystemAction.WRITE_ACTION);

            Role role = em.getReference(Role.class, new Long(roleId));
            // A role whose systemPermission fails canWrite cannot gain members through this
            // method.
            if (SystemPermission.canWrite(role.getSystemPermission()) == false) {
                throw new BusinessException("Role.NoPermission",
                        "无法将用户加入到系统角色中。");
            }

            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }
                // The collection change and the merge both sit inside the try, so a failure in
                // either takes the rollback branch.
                principal.getRoles().add(role);
                em.merge(principal);
                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * remove role from principal
     *
     * @param principalId 主体Id
     * @param roleId      角色Id
     * @throws Exception
     */
    public void removeRole(long principalId, long roleId) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Uses the same two checks as appendRole. A role that fails canWrite cannot lose
            // members, and removing a role the principal does not hold leaves the collection
            // unchanged.
            Principal principal = em.getReference(Principal.class, new Long(principalId));


            // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.modify", false, principal.getDomain().getId());

            // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, principal, SystemAction.WRITE_ACTION);

            Role role = em.getReference(Role.class, new Long(roleId));
            if (SystemPermission.canWrite(role.getSystemPermission()) == false) {
                throw new BusinessException("Role.NoPermission",
                        "无法将用户从系统角色中删除。");
            }

            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }
                principal.getRoles().remove(role);
                em.merge(principal);
                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * Counts principals in state 0 across the whole system, with no group or domain filter, so
     * removed principals are not counted. createPrincipal uses this total for the license limit.
     */
    private long getPrincipalCount(EntityManager em) {
        Query query = em.createQuery("select count(*) from Principal where state = :state");
        query.setParameter("state", 0);
        return ((Long) query.getSingleResult()).longValue();

    }

    /**
     * 创建一个主体对象。
     *
     * @param principal 待创建的Principal对象.
     * @param groupId   所属组编号
     * @param domainId  指定域编号，如果 &lt;= 0 则取当前域。
     * @return 返回已经创建好的实例。
     * @throws Exception
     */
    public Principal createPrincipal(Principal principal, long groupId, long domainId) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            // 检查当前用户是否拥有创建权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.create", false);

            EntityManager em = ctx.getEntityManager();

            // 检查用户数量是否超过许可证限制
            if (License.getMaxUsers() != -1 && getPrincipalCount(em) > License.getMaxUsers() + 4) {
                // A limit of -1 turns the check off. Otherwise creation is refused once the active
                // count exceeds max + 4: with a max of 10, it fails when 15 or more active
                // principals already exist. The message text comes from the system.maxUserExceed
                // property.
                throw new Exception(Environment.instance().getSystemProperty("system.maxUserExceed"));
            }

            Group group = em.getReference(Group.class, groupId);
            // Group.isValidMember decides whether this principal fits the group, and a mismatch is
            // refused before any domain or login-id work.
            if (group.isValidMember(principal) == false) {
                throw new BusinessException("Principal.GroupNotMatch",
                        "无法将权限主体加入到组：组类型不符。");
            }

            // For example, a domainId of 0 or -1 falls back to LoginSession.currentDomainId().
            if (domainId <= 0) domainId = LoginSession.currentDomainId();
            Domain domain = em.getReference(Domain.class, domainId);

            // The login id is normalised with Principal.getLoginPart first, so the uniqueness
            // check and the stored value use the same form.
            principal.setLoginId(Principal.getLoginPart(principal.getLoginId()));
            // 检查是否同名
            if (findPrincipal(principal.getLoginId(), domain.getName()) != null) {
                throw new BusinessException("Principal.LoginIdNotUnique",
                        "相同的登入名已经被使用，请更换登入名。");
            }

            EntityTransaction tran = em.getTransaction();
            // The plain password is kept before encoding so the creation event receives it. A null
            // password stays null both on the entity and in the event.
            String rawPwd = principal.getPassword();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                if (principal.getPassword() != null)
                    principal.setPassword(Password.encode(rawPwd));

                principal.setGroup(group);
                principal.setDomain(domain);
                // New principals start in state 0, the state the license count looks for.
                principal.setState(0);
                principal.setCreateTime(new Timestamp(System.currentTimeMillis()));
                principal.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                // uid is a random UUID in upper case, independent of the numeric id.
                principal.setUid(UUID.randomUUID().toString().toUpperCase());
                em.persist(principal);


                // The event fires after persist and before commit, so an exception from a listener
                // takes the rollback path.
                Event e = new Event("principal created", principal, rawPwd);
                EventManager.instance().fireEvent(e);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }

            // Returns a reference by the id assigned during persist, not the argument object.
            return em.getReference(Principal.class, principal.getId());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * Move Principal to another group
     *
     * @param principalId 主体编号
     * @param groupId     目标组编号
     * @throws Exception
     */
    public void changeGroup(long principalId, long groupId)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // Four checks run before the move: modify permission on the principal's domain, then
            // write access on the target group, on the principal and on its current group.
            Group newGroup = em.getReference(Group.class, groupId);
            Principal ui = em.getReference(Principal.class, principalId);

            // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.modify", true, ui.getDomain().getId());

            // 检查当前用户是否具有对指定组的写操作权限，没有则发出BusinessException。
            Service.checkPermission(ctx, newGroup, SystemAction.WRITE_ACTION);

            // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, ui, SystemAction.WRITE_ACTION);
            // 检查当前用户是否有操作对象原所在组的权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, ui.getGroup(), SystemAction.WRITE_ACTION);

            // A target group in another domain is refused even when the caller could write to both
            // groups.
            if (ui.getDomain().getId() != newGroup.getDomain().getId()) {
                throw new BusinessException("Principal.DomainError",
                        "不能夸域移动对象。");
            }

            if (newGroup.isValidMember(ui) == false) {
                throw new BusinessException("Principal.GroupNotMatch",
                        "无法将资源加入到组：组类型不符。");
            }

            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // The previous group is captured before setGroup so the principal moved event can
                // carry it alongside the principal.
                Group oldGroup = ui.getGroup();
                ui.setGroup(newGroup);
                em.merge(ui);

                Event e = new Event("principal moved", ui,
                        oldGroup);
                EventManager.instance().fireEvent(e);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * Modify principal information
     *
     * @param principal 含有新信息的主体对象
     * @return ime.security.entity.Principal
     * @throws Exception
     */
    public Principal modifyPrincipal(Principal principal)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            // Only loginId, name and note are copied from the argument onto the loaded entity.
            // Every other field of the argument, including password, group and state, is ignored.
            Principal ui = em.getReference(Principal.class, principal.getId());

            // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.modify", false, ui.getDomain().getId());
            // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, ui, SystemAction.WRITE_ACTION);

            // The login id is normalised with getLoginPart as in createPrincipal, but no
            // uniqueness check is made here.
            ui.setLoginId(Principal.getLoginPart(principal.getLoginId()));
            ui.setName(principal.getName());
            ui.setNote(principal.getNote());


            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }
                ui.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                em.merge(ui);
                if (ctx.isCreater()) {
                    tran.commit();
                }
                // The managed entity is returned with its stored password, unlike the blanked
                // results of getPrincipals.
                return ui;
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 更新用户的密码。
     *
     * @param principalId 主体编号
     * @param oldPassword
     * @param newPassword
     * @throws Exception
     */
    public void changePassword(long principalId, String oldPassword, String newPassword)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Principal ui = em.getReference(Principal.class, principalId);
            // Users changing their own password skip both permission checks and need only the
            // correct old password. Changing someone else's needs Principal.changePassword in the
            // target's domain plus write access on the target.
            if (principalId != LoginSession.currentPrincipalId()) {
                // 检查当前用户在操作对象域中是否拥有修改权限。如果没有，则会抛出BusinessException。
                Service.checkPermission(ctx, "Principal.changePassword", false, ui.getDomain().getId());

                // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
                Service.checkPermission(ctx, ui, SystemAction.WRITE_ACTION);
            }


            // A value wrapped as ${...} is unwrapped, Base64-decoded, XXTEA-decrypted with the
            // bytes of _pwdKey and read as UTF-8. For example, '${abc}' has its first '}' at index
            // 5, which equals length - 1, so 'abc' is decoded. In '${a}b}' the first '}' comes
            // earlier, so the text is used as typed. A null argument throws here.
            if (oldPassword.indexOf("${") == 0 && oldPassword.indexOf("}") == oldPassword.length() - 1) {
                oldPassword = oldPassword.substring(oldPassword.indexOf("${") + 2, oldPassword.indexOf("}"));
                oldPassword = new String(XXTEA.decrypt(Base64.decode(oldPassword), _pwdKey.getBytes()), "UTF-8");
            }

            // The new password is unwrapped the same way, independently of whether the old one was
            // wrapped.
            if (newPassword.indexOf("${") == 0 && newPassword.indexOf("}") == newPassword.length() - 1) {
                newPassword = newPassword.substring(newPassword.indexOf("${") + 2, newPassword.indexOf("}"));
                newPassword = new String(XXTEA.decrypt(Base64.decode(newPassword), _pwdKey.getBytes()), "UTF-8");
            }


            // 判断原密码是否相同。
            if (Password.isEqual(ui.getPassword(), oldPassword) == false) { // 原密码错误。
                // Password.isEqual compares the stored encoded value with the plain old password.
                // This check runs before any transaction starts.
                throw new BusinessException("Principal.PasswordError",
                        "无法修改密码：原密码错误。");
            }

            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }
                // The new password is encoded before storage, while the event below receives the
                // plain value.
                ui.setPassword(Password.encode(newPassword));
                ui.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                em.merge(ui);

                Event e = new Event("password changed", ui, newPassword);
                EventManager.instance().fireEvent(e);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 系统管理用户更新用户的密码。
     *
     * @param principalId 主体编号
     * @param password
     * @throws Exception
     */
    public void setPassword(long principalId, String password)
            throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();

            Principal ui = em.getReference(Principal.class, principalId);

            // Unwraps a ${...} value the same way changePassword does, and does so before the
            // permission check runs.
            if (password.indexOf("${") == 0 && password.indexOf("}") == password.length() - 1) {
                password = password.substring(password.indexOf("${") + 2, password.indexOf("}"));
                password = new String(XXTEA.decrypt(Base64.decode(password), _pwdKey.getBytes()), "UTF-8");
            }

            // 检查当前用户在操作对象域中是否拥有设置密码权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.setPassword", false, ui.getDomain().getId());


            // Only the Principal.setPassword permission in the target's domain is checked. No old
            // password and no write access on the principal itself is required.
            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater())
                    tran.begin();

                ui.setPassword(Password.encode(password));
                ui.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                em.merge(ui);

                // As in changePassword, the event carries the plain password, not the encoded one.
                Event e = new Event("password changed", ui, password);
                EventManager.instance().fireEvent(e);

                if (ctx.isCreater())
                    tran.commit();
            } catch (Exception ex) {
                if (ctx.isCreater())
                    tran.rollback();
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 删除系统中的用户（标记为已删除状态）。
     *
     * @param principalId 将删除的用户编号。
     * @throws Exception
     */
    public void removePrincipal(long principalId) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();


            // Soft-deletes the principal: its role links are deleted, its state becomes 2 and its
            // group changes, but the Principal row itself stays.
            Principal principal = em.getReference(Principal.class, new Long(principalId));
            // 检查当前用户在操作对象域中是否拥有删除权限。如果没有，则会抛出BusinessException。
            Service.checkPermission(ctx, "Principal.remove", false, principal.getDomain().getId());


            // 检查当前用户是否有操作权限。没有操作权限，则发出BusinessException。
            Service.checkPermission(ctx, principal, SystemAction.DELETE_ACTION);

            EntityTransaction tran = em.getTransaction();
            try {
                if (ctx.isCreater()) {
                    tran.begin();
                }

                // 删除角色
                Query query = em.createNativeQuery("delete from SCRT_PrincipalRole where Principal_ID = :id");
                // The native delete clears every row linking this principal to a role directly in
                // SCRT_PrincipalRole, bypassing the entity's role collection.
                query.setParameter("id", principalId);
                query.executeUpdate();

                // State 2 is the removed marker that the count, list and login-id queries filter
                // out.
                principal.setState(2);
                // 将用户移入编号为17的组
                principal.setGroup(em.getReference(Group.class, 17L));
                em.merge(principal);
                // flush writes the state and group changes to the database before the removal
                // event fires and before commit.
                em.flush();

                // The removal event carries no extra data.
                Event e = new Event("principal removed", principal, null);
                EventManager.instance().fireEvent(e);

                if (ctx.isCreater()) {
                    tran.commit();
                }
            } catch (Exception ex) {
                if (ctx.isCreater()) {
                    tran.rollback();
                }
                throw ex;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 给出主体编号，返回主体对象。
     *
     * @param id 主体编号
     * @return 返回主体对象。
     */
    public static Principal getPrincipal(long id) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // find returns null for an unknown id. No permission check or state filter applies, so
            // a removed principal is still returned.
            return em.find(Principal.class, id);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * 给出登入名，返回对象。
     *
     * @param loginId 对象的登入名称。
     * @return 返回对象。如果有多个对象使用该登入名，则返回第一个。
     */
    public Principal getPrincipal(String loginId) throws Exception {
        // A login with exactly one '@' is looked up by domain name: 'alice@sales' becomes
        // findPrincipal('alice', 'sales'). A value like 'a@b@c' splits into three parts, skips
        // this branch and is treated as a plain login id.
        String[] parts = loginId.split("@");
        if (parts.length == 2) {
            return findPrincipal(parts[0], parts[1]);
        }

        // 尝试是否全数字id
        try {
            // A positive number is taken as a principal id: '42' loads id 42 and '1.9' loads id 1,
            // and a missing id returns null with no fallback. Non-numeric text throws and is
            // ignored, and zero or negative values fall through. So a login id made only of digits
            // above zero is never searched as a login id here.
            Double d = Double.valueOf(loginId);
            if (d > 0) {
                return getPrincipal(d.longValue());
            }
        } catch (Exception e) {
        }


        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // Plain login ids are searched only in the caller's current domain, excluding removed
            // principals. With several matches the first row is returned, and the query sets no
            // order.
            Query query = em
                    .createQuery("from Principal p where p.loginId = :loginId and p.state != :rmstate and p.domain.id = :domainId ");
            query.setParameter("loginId", loginId);
            query.setParameter("rmstate", 2);
            query.setParameter("domainId", LoginSession.currentDomainId());
            List ret = query.getResultList();
            if (ret.size() == 0) return null;
            return (Principal) ret.get(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 查找满足条件的用户，如果用户不存在，则返回null。
     *
     * @param loginId    指定的登入名，结果返回第一个用户。
     * @param domainName 用户所在的域名称。
     * @return 返回用户对象，如果没有找到匹配对象，返回null。
     * @throws Exception
     */
    public Principal findPrincipal(String loginId, String domainName) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // Matches login id and domain name exactly, excluding state 2. The query has no
            // ordering, so which of several matches comes first is left to the database, and no
            // match gives null.
            Query query = em
                    .createQuery("from Principal p where p.loginId = :loginId and p.state != :rmstate and p.domain.name = :domainName ");
            query.setParameter("loginId", loginId);
            query.setParameter("rmstate", 2);
            query.setParameter("domainName", domainName);
            List ret = query.getResultList();
            if (ret.size() == 0) return null;
            return (Principal) ret.get(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


    /**
     * 查找满足条件的用户，如果用户不存在，则返回null。
     *
     * @param loginId  指定的登入名，结果返回第一个用户。
     * @param domainId 用户所在的域编号。
     * @return 返回用户对象，如果没有找到匹配对象，返回null。
     * @throws Exception
     */
    public Principal findPrincipal(String loginId, long domainId) throws Exception {
        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            EntityManager em = ctx.getEntityManager();
            // Performs the same lookup keyed by domain id instead of domain name. The id is boxed
            // as a Long to match the type of the domain id parameter.
            Query query = em
                    .createQuery("from Principal p where p.loginId = :loginId and p.state != :rmstate and p.domain.id = :domainId ");
            query.setParameter("loginId", loginId);
            query.setParameter("rmstate", 2);
            query.setParameter("domainId", new Long(domainId));
            List ret = query.getResultList();
            if (ret.size() == 0) return null;
            return (Principal) ret.get(0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }


}
