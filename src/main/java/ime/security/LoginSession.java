/*
 * Authenticates users against principals and their domains, and stores the login in the current
 * HTTP session or, when a thread has no request, in a per-thread map. Each constructor or static
 * helper first binds a LoginContext to the calling thread, and every later attribute read or write
 * goes through that context. A successful login fills a login-info map and writes the session
 * attributes. It also records the user in the static online-state registry, fires a "login" event,
 * and can deport an earlier session of the same account. Logout, session teardown, login checks
 * and permission-filtered menu XML all read the same session attributes and static maps.
 */
package ime.security;

import apf.crypto.Base64;
import apf.crypto.XXTEA;
import apf.util.BusinessException;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import flex.messaging.FlexContext;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.entity.Group;
import ime.core.entity.Resource;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.i18n.I18N;
import ime.core.query.XmlQuery;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class LoginSession {

	private static Logger logger = Logger.getLogger(LoginSession.class.getName());

	/**
	 * Entries set through setGlobalInfo are copied into every new login-info map before the
	 * per-login keys are written, so a global key named like "domainId" is overwritten for that
	 * login.
	 */
	private static Map<String, String> globalLoginInfo = new HashMap();

	/**
	 * Two-level registry of domain id, then full login id ("loginId@domainName"), then
	 * OnlineState. It is shared by all threads and only changed through updateOnlineState and
	 * logout.
	 */
	private static Map<Long, Map<String, OnlineState>> onlineState = new ConcurrentHashMap();

	/**
	 * Maps each full login id to the HTTP session that last logged in with it. applyLoginPolicy
	 * adds entries only when the policy is not NONE, and logout and onHttpSessionClosed remove
	 * them.
	 */
	private static Map<String, HttpSession> onlineHttpSession = new ConcurrentHashMap();

	/**
	 * 单用户单位置实现方式
	 * NONE：不控制多终端登录，可以在多个地方登录同一个帐户
	 * FP：first，先登录的人保留，后面登录的人身份验证失败
	 * LP：last，后登录的人保留，先登录的人有异地登录通知
	 */
	public enum LoginPolicy {
		NONE, FP, LP
	};

	/**
	 * Static and global, so changing it affects every later login in the JVM but leaves sessions
	 * that are already registered alone.
	 */
	public static LoginPolicy loginPolicy = LoginPolicy.NONE;

	/**
	 * Session attribute set to true on an older session when LP policy lets a newer login take
	 * over. checkLogin and checkLoginPolicy read it.
	 */
	public static String DEPORTED_KEY = "__ime.deported__";

	public static String DEPORTED_MESSAGE = "相同用户已在其他地方登入";

	public static final String LOGIN_PRINCIPAL_ID = "_Login_PrincipalID";

	public static final String LOGIN_NAME = "_Login_Name";

	public static final String LOGIN_ID = "_Login_LoginID";

	public static final String LOGIN_UID = "_Login_LoginUID";

	public static final String FULL_LOGIN_ID = "_Login_FullLoginID";

	public static final String DOMAIN_ID = "_Login_DomainID";

	public static final String ADMIN_ID = "_DomainAdminID";

	public static final String LOGIN_INFO = "_LoginInfo";

	public static final String LOCALE = "_Locale";

	/**
	 * Fallback attribute store used only when no HttpSession could be found; it is the same map
	 * object as the thread context's defaultSession.
	 */
	private Map defaultSession = null;

	/**
	 * Per-thread binding of session, request and response. Every static accessor reads the session
	 * through it, so pooled threads must call clean() to drop a previous request's binding.
	 */
	public static final ThreadLocal<LoginContext> thread_ctx = new ThreadLocal<LoginContext>();

	/**
	 * When non-null, it takes priority over defaultSession in setAttribute, getAttribute and
	 * removeAttribute.
	 */
	private HttpSession httpSession = null;

	/**
	 * Key whose bytes decrypt passwords that the client sends wrapped as "${...}".
	 */
	private String _pwdKey = "PASSWORD_TRANSPORT_KEY_PLACEHOLDER";

	public LoginSession() {
		// Looks up the session from DWR, Flex or the thread context.
		this.initSession();
	}

	public LoginSession(HttpSession httpSession) {
		// Replaces any existing thread context with a new one, so a defaultSession held by an
		// earlier context on this thread is no longer reachable.
		this.httpSession = httpSession;
		LoginContext ctx = new LoginContext();
		ctx.httpSession = httpSession;
		thread_ctx.set(ctx);
	}

	public LoginSession(HttpServletRequest request, HttpServletResponse response) {
		// getSession() creates an HTTP session if the request has none, so this constructor always
		// ends up with a non-null session.
		this.httpSession = request.getSession();

		LoginContext ctx = new LoginContext();
		ctx.httpSession = httpSession;
		ctx.httpRequest = request;
		ctx.httpResponse = response;
		thread_ctx.set(ctx);
	}

	public static void clean() {
		// After remove(), set(null) stores an explicit null entry. getThreadSession then sees no
		// context and falls back to the DWR or Flex lookup.
		thread_ctx.remove();
		thread_ctx.set(null);
	}

	public static void setHttpSession(HttpSession session) {
		// Keeps the request, response and defaultSession of an existing context and only swaps its
		// session.
		LoginContext ctx = thread_ctx.get();
		if (ctx == null) {
			ctx = new LoginContext();
		}
		ctx.httpSession = session;
		thread_ctx.set(ctx);
	}

	private void initSession() {

		// An existing context is reused so that a defaultSession created earlier on this thread
		// keeps its attributes across several LoginSession instances.
		LoginContext ctx = thread_ctx.get();
		if (ctx == null) {
			ctx = new LoginContext();
		}

		WebContext webCtx = WebContextFactory.get();
		if (webCtx != null) {
			httpSession = webCtx.getSession();
			ctx.httpSession = httpSession;
			ctx.httpRequest = webCtx.getHttpServletRequest();
			ctx.httpResponse = webCtx.getHttpServletResponse();
		}

		// This check runs after the DWR one, so when both DWR and Flex expose a request, the Flex
		// session wins.
		HttpServletRequest request = FlexContext.getHttpRequest();
		if (request != null) {
			httpSession = request.getSession();
			ctx.httpSession = httpSession;
			ctx.httpRequest = request;
			ctx.httpResponse = FlexContext.getHttpResponse();
		}

		//Tool\List: don't have request\response,
		//thread session is null
		//so ctx.defaultSession,
		if (httpSession == null) {
			// Reached only for threads without a DWR or Flex request. The order is an HttpSession
			// bound earlier through setHttpSession or a constructor, then an existing default map,
			// then a new empty map that is stored in the context for later calls on the same
			// thread.
			if (ctx.httpSession != null) {
				httpSession = ctx.httpSession;
			} else if (ctx.defaultSession != null) {
				defaultSession = ctx.defaultSession;
			} else {
				defaultSession = new HashMap();
				ctx.defaultSession = defaultSession;
			}
		}
		thread_ctx.set(ctx);
	}

	public static Object getThreadSession() {
		// The thread context takes priority. Once a context exists, its defaultSession is returned
		// even when it is null, and the DWR/Flex lookup below is skipped.
		LoginContext ctx = thread_ctx.get();
		if (ctx != null) {
			if (ctx.httpSession != null) {
				return ctx.httpSession;
			} else {
				return ctx.defaultSession;
			}
		}

		// Without a context, a Flex request overrides a DWR session because it is checked second.
		// Null is returned when neither framework has a request.
		HttpSession session = null;
		WebContext webCtx = WebContextFactory.get();
		if (webCtx != null) {
			session = webCtx.getSession();
		}

		HttpServletRequest request = FlexContext.getHttpRequest();
		if (request != null) {
			session = request.getSession();
		}

		return session;
	}

	public static HttpServletRequest getCurrentRequest() {
		// The priority here is the reverse of initSession: a DWR request is returned before a Flex
		// one, and the thread context is used only when neither exists.
		WebContext webCtx = WebContextFactory.get();
		HttpServletRequest request = FlexContext.getHttpRequest();

		if (webCtx != null) {
			return webCtx.getHttpServletRequest();
		} else if (request != null) {
			return request;
		} else {
			LoginContext ctx = thread_ctx.get();
			if (ctx != null) {
				return ctx.httpRequest;
			}
		}
		return null;
	}

	public static void setGlobalInfo(String key, String value) {
		globalLoginInfo.put(key, value);
	}

	/**
	 * Writes to the HTTP session when one is bound, otherwise to the default map. One of the two
	 * is always set by initSession, but not by the HttpSession constructor when it is given null.
	 */
	public void setAttribute(String key, Object obj) {
		if (httpSession != null) {
			httpSession.setAttribute(key, obj);
		} else {
			this.defaultSession.put(key, obj);
		}
	}

	public Object getAttribute(String key) {
		if (httpSession != null) {
			return httpSession.getAttribute(key);
		} else {
			return this.defaultSession.get(key);
		}
	}

	public void removeAttribute(String key) {
		if (httpSession != null) {
			httpSession.removeAttribute(key);
		} else {
			this.defaultSession.remove(key);
		}
	}

	public  Map<String, Object> login(String loginId, String password, String domainName) throws Exception {
		try {
			// Resolves the domain, unwraps an encrypted password, authenticates either as an
			// administrator acting for a user or as the user itself, checks block and state, and
			// then delegates to login(Principal, Domain) for the session side effects. Every
			// exception is logged and rethrown unchanged.
			PrincipalService service = new PrincipalService();

			// 获取当前域对象.
			Environment env = Environment.instance();
			Domain domain = null;
			// An empty or null domain name falls back to the domain with id 1.
			if (domainName != null && domainName.length() != 0) {
				domain = env.getDomain(domainName);
			} else {
				domain = env.getDomain(1L);
			}

			if (domain == null) {
				throw new BusinessException("Principal.NoSuchDomain", I18N.getString("system","login.0003"));
			}

			if (domain.getState() == Domain.State.REMOVED) {
				throw new BusinessException("Principal.DomainNotActivate", I18N.getString("system","login.0004"));
			}

			String enpwd = "${";
			// The password is unwrapped only when it starts with "${" and its first "}" is the
			// last character. For "${QUJD}" the text "QUJD" is Base64-decoded, XXTEA-decrypted
			// with _pwdKey and read as UTF-8. A "}" anywhere earlier leaves the password as typed.
			if (password.indexOf(enpwd) == 0 && password.indexOf("}") == password.length() - 1) {
				String pwd = password.substring(password.indexOf(enpwd) + 2, password.indexOf("}"));
				byte[] b = Base64.decode(pwd);
				password = new String(XXTEA.decrypt(b, _pwdKey.getBytes()), "UTF-8");
			}
			Principal principal = null;
			Map user = null;

			// Administrator impersonation form "administrator#loginId@domain". For
			// "administrator#alice@sales", the parts are "administrator" and "alice@sales", and
			// the code then looks up alice in domain "sales" using the administrator's password.
			// Without "@", as in "administrator#alice", the requested domain's name is used.
			if (loginId.indexOf("#") != -1) {
				//管理员登陆
				String tmp[] = loginId.split("#");
				if (tmp.length==2 && tmp[0].equals("administrator")) {
					String userDomain[] = tmp[1].split("@");
					String loginDomain = null;
					if (userDomain.length == 2) {
						loginId = userDomain[0];
						loginDomain = userDomain[1];
					}
					else{
						loginId = userDomain[0];
						loginDomain = domain.getName();
					}
					// The administrator password is always checked against the "administrator"
					// principal of domain 1. A wrong password here does not call onPasswordError,
					// so it never counts toward blocking.
					Principal manager = service.findPrincipal("administrator", 1L);
					if (manager == null) {
						throw new BusinessException("Principal.PasswordError", I18N.getString("system","login.0002"));
					}

					if (!Password.isEqual(manager.getPassword(), password)) {
						throw new BusinessException("Principal.PasswordError", I18N.getString("system","login.0001"));
					}
					// If no principal matches, principal stays null and the normal path below runs
					// with the rewritten loginId in the requested domain, where the password is
					// compared with that user's own password.
					principal = service.findPrincipal(loginId, loginDomain);
					if (this.isBlocked(getUser(principal))) {
						throw new BusinessException("Principal.Blocked", I18N.getString("system","login.0005"));
					}
				}
			}

			// Normal path: the block check happens before the password check, so a blocked account
			// is refused even with the right password, and wrong passwords on a blocked account
			// are not counted.
			if (principal == null) {
				principal = service.findPrincipal(loginId, domain.getId());
				if (principal == null) {
					throw new BusinessException("Principal.NoSuchLoginID", I18N.getString("system","login.0007"));
				}
				user = getUser(principal);
				if (this.isBlocked(user)) {
					throw new BusinessException("Principal.Blocked", I18N.getString("system","login.0005"));
				}
				// Only this failure path updates the error counter and may block the account.
				if (!Password.isEqual(principal.getPassword(), password)) {
					this.onPasswordError(user);
					throw new BusinessException("Principal.PasswordError", I18N.getString("system","login.0001"));
				}
			}

			// Principal states 1 and 2 are refused with different messages, and the state check
			// runs after authentication.
			if (principal.getState() == 1) {
				throw new BusinessException("Principal.StateError", I18N.getString("system","login.0005"));
			}

			if (principal.getState() == 2) {
				throw new BusinessException("Principal.StateError", I18N.getString("system","login.0006"));
			}

			// Reloads the domain from the principal, because an administrator login may target a
			// domain other than the one named in the request.
			domain = env.getDomain(principal.getDomain().getId());
			return this.login(principal, domain);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Reads the Employee row linked to the principal as a dynamic map, or returns null. Any query
	 * error is logged and also gives null, which isBlocked treats as not blocked.
	 */
	private Map<String, Object> getUser(Principal p) {
		SessionContext sCtx = null;
		try {
			sCtx = EntityManagerUtil.currentContext();
			Session session = sCtx.getHibernateSession();
			Query q = session.createQuery("from Employee e where e.operator_id = :operatorId");
			q.setParameter("operatorId", p.getId());
			List<Map<String, Object>> list = q.list();
			if (list.size() == 0) {
				return null;
			}
			return list.get(0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			EntityManagerUtil.closeSession(sCtx);
		}
	}

	/**
	 * Blocking applies only when system property "system.login.block" is exactly "true". Any
	 * exception, including a missing or non-numeric duration property, is logged and treated as
	 * not blocked.
	 */
	private boolean isBlocked(Map<String, Object> user) {
		if (user == null) {
			return false;
		}

		try {
			String s = Environment.instance().getSystemProperty("system.login.block");
			boolean enabled = "true".equals(s);
			if (!enabled) {
				return false;
			}

			Boolean blocked = (Boolean) user.get("isBlocked");
			if (!Boolean.TRUE.equals(blocked)) {
				return false;
			}

			s = Environment.instance().getSystemProperty("system.login.block.duration");
			// The duration property is in minutes. For example, "30" gives 1000*60*30 = 1,800,000
			// ms.
			long duration = 1000 * 60 * Long.valueOf(s);
			Date lastErrorTime = (Date) user.get("lastErrorTime");
			// Once the block is older than the duration, the counter and flag are reset in the
			// database and the login is allowed. A block with no lastErrorTime never expires here.
			if (lastErrorTime != null && (new Date().getTime() - lastErrorTime.getTime()) > duration) {
				//解锁
				SessionContext sCtx = null;
				try {
					sCtx = EntityManagerUtil.currentContext();
					Session session = sCtx.getHibernateSession();
					Query q = session.createQuery("from Employee e where e.id = :id");
					q.setParameter("id", user.get("id"));
					Map u = (Map) q.uniqueResult();
					Transaction t = session.getTransaction();
					try {
						// The transaction is begun and committed only when this context created
						// the session, so inside an outer transaction the reset joins it instead
						// of committing on its own.
						if (sCtx.isCreater()) {
							t.begin();
						}
						u.put("errorCount", 0L);
						u.put("isBlocked", false);
						session.merge("Employee", u);
						session.flush();
						if (sCtx.isCreater()) {
							t.commit();
						}
					} catch (Exception e) {
						if (sCtx.isCreater()) {
							t.rollback();
						}
						throw e;
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					return false;
				} finally {
					EntityManagerUtil.closeSession(sCtx);
				}

				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Counts consecutive wrong passwords and sets isBlocked once the count exceeds
	 * "system.login.block.count". Every exception is logged and swallowed, so login still fails
	 * with the password error.
	 */
	private void onPasswordError(Map<String, Object> user) {
		try {
			String enabled = Environment.instance().getSystemProperty("system.login.block");
			if (!"true".equals(enabled)) {
				return;
			}

			// Errors less than "checktime" minutes after the previous one add to the stored count,
			// and otherwise the count restarts at 1. With checktime 10 and count 3, errors at
			// minutes 0, 2, 5 and 7 give counts 1, 2, 3 and 4, and the fourth one blocks.
			String s = Environment.instance().getSystemProperty("system.login.block.checktime");
			long interval = 1000 * 60 * Long.valueOf(s);
			Date lastErrorTime = (Date) user.get("lastErrorTime");
			Date nowTime = new Date();
			long errorCount = 1;
			if (lastErrorTime != null) {
				if ((nowTime.getTime() - lastErrorTime.getTime()) < interval) {
					// The increment starts from the errorCount read in getUser, before the
					// transaction below, not from the row reloaded inside it.
					errorCount = (Long) user.get("errorCount") + 1;
				}
			}

			SessionContext sCtx = null;
			try {
				sCtx = EntityManagerUtil.currentContext();
				Session session = sCtx.getHibernateSession();
				Query q = session.createQuery("from Employee e where e.id = :id");
				q.setParameter("id", user.get("id"));
				Map u = (Map) q.uniqueResult();
				Transaction t = session.getTransaction();
				try {
					if (sCtx.isCreater()) {
						t.begin();
					}
					u.put("errorCount", errorCount);
					u.put("lastErrorTime", nowTime);
					s = Environment.instance().getSystemProperty("system.login.block.count");
					// Strictly greater, so with a limit of 3 the account is blocked on the fourth
					// counted error, not the third.
					if (errorCount > Long.valueOf(s)) {
						u.put("isBlocked", true);
					} else {
						u.put("isBlocked", false);
					}
					session.merge("Employee", u);
					session.flush();
					if (sCtx.isCreater()) {
						t.commit();
					}
				} catch (Exception e) {
					if (sCtx.isCreater()) {
						t.rollback();
					}
					throw e;
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				EntityManagerUtil.closeSession(sCtx);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Returns the server time in milliseconds as text while a principal id is in the thread
	 * session, and null otherwise.
	 */
	public static String live() {
		String live = null;
		if (!isLogined()) {
			// 未登录,返回空.
		} else {
			live = "" + new Date().getTime();
		}
		return live;
	}

	private Map<String, Object> login(Principal principal, Domain domain) throws Exception {
		// Shared by password login and trustLogin. Accounts refused by canLogin stop before any
		// session state changes.
		if (!canLogin(principal.getLoginId(), domain.getId())) {
			throw new BusinessException("Principal.CannotLogin", I18N.getString("system","login.0008"));
		}
		StringBuilder fullLoginId = new StringBuilder();
		fullLoginId.append(principal.getLoginId()).append("@").append(domain.getName());
		// Global entries go in first so that the per-login values put below take precedence.
		Map<String, Object> loginInfo = new HashMap();
		for (Map.Entry<String, String> e : globalLoginInfo.entrySet()) {
			loginInfo.put(e.getKey(), e.getValue());
		}

		loginInfo.put("principalId", principal.getId());
		loginInfo.put("principalUid", principal.getUid());
		loginInfo.put("principalName", principal.getName());
		loginInfo.put("fullLoginName", fullLoginId.toString());
		loginInfo.put("domainId", domain.getId());
		loginInfo.put("domainName", domain.getName());
		loginInfo.put("domainLabel", domain.getNote());
		loginInfo.put("database", XmlQuery.getCurrentDatabase());
		long serverTimer = System.currentTimeMillis();
		loginInfo.put("serverTimer", serverTimer);
		// The same instant as serverTimer, truncated to whole seconds, for example 1700000123456
		// ms gives 1700000123.
		loginInfo.put("server_seconds", (serverTimer / 1000));
		loginInfo.put("domainProperties", Environment.instance().getDomainProperties(domain.getId()));

		if (principal.getGroup() != null) {
			Group group = Environment.instance().getGroup(principal.getGroup().getId());
			loginInfo.put("groupName", group.getName());
		}
		// Same text as fullLoginId above. It is the key for onlineHttpSession, onlineState and
		// FULL_LOGIN_ID.
		String _fullloginId = principal.getLoginId() + "@" + domain.getName();

		//查看是否需要挤人
		this.applyLoginPolicy(_fullloginId);
		// The policy check runs before any attribute is written, so an FP rejection leaves the
		// current session unchanged.
		setAttribute(LOGIN_PRINCIPAL_ID, principal.getId());
		setAttribute(LOGIN_NAME, principal.getName());
		setAttribute(LOGIN_ID, principal.getLoginId());
		setAttribute(LOGIN_UID, principal.getUid());
		setAttribute(FULL_LOGIN_ID, _fullloginId);

		// DOMAIN_ID is taken from the principal. Both callers pass the domain loaded by that same
		// id, so it matches loginInfo's domainId.
		setAttribute(DOMAIN_ID, principal.getDomain().getId());
		setAttribute(ADMIN_ID, 1L);
		setAttribute(LOGIN_INFO, loginInfo);

		// A session that was deported earlier and logs in again is no longer treated as deported
		// by checkLogin.
		removeAttribute(DEPORTED_KEY);

		// Each login gets a new random token on the shared OnlineState. getLoginInfo returns that
		// same token until the next login replaces it.
		OnlineState state = this.updateOnlineState(principal.getDomain().getId(), _fullloginId, OnlineState.ONLINE);
		state.token = UUID.randomUUID().toString();
		loginInfo.put("token", state.token);

		Event evt = new Event("login", principal, null);
		EventManager.instance().fireEvent(evt);
		return loginInfo;
	}

	/**
	 * With NONE, or when this instance has no HTTP session, nothing is checked or registered.
	 */
	private void applyLoginPolicy(String _fullloginId) throws Exception {
		//是否需要先登录同步
		if (loginPolicy == LoginPolicy.NONE) {
			return;
		}
		if (this.httpSession == null || this.httpSession.getId() == null) {
			//相当于没有登录
			return;
		}

		// Writing a dummy attribute probes whether the stored session is still alive. An
		// invalidated session throws, and its entry is dropped so that it no longer blocks or gets
		// deported.
		HttpSession target = onlineHttpSession.get(_fullloginId);
		try {
			if (target != null) {
				target.setAttribute("__just_check__", 1);
			}
		} catch (Exception e) {
			target = null;
			onlineHttpSession.remove(_fullloginId);
		}

		// A different session id means another location holds the account. Re-logging in from the
		// same session only re-registers it.
		if (target != null && !this.httpSession.getId().equals(target.getId())) {

			if (loginPolicy == LoginPolicy.FP) {
				//如果是先登录的,抛出异常,登录失败
				throw new BusinessException("Login.Deported", I18N.getString("system","login.0011"));
			} else if (loginPolicy == LoginPolicy.LP) {
				//如果是后登录的,踢出之前用户
				try {
					target.setAttribute(DEPORTED_KEY, true);
				} catch (Exception e) {
				}
			}
		}
		//重新抓住当前的httpSession
		onlineHttpSession.put(_fullloginId, this.httpSession);
	}

	/**
	 * 用来验证当前用户是否被顶掉了
	 */
	public static boolean checkLoginPolicy() {
		// Returns false only when the thread's session is an HttpSession marked as deported.
		// Default-map sessions always pass.
		Object obj = getThreadSession();
		if (obj instanceof HttpSession) {
			HttpSession session = (HttpSession) obj;
			if (Boolean.TRUE.equals(session.getAttribute(LoginSession.DEPORTED_KEY))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Called when an HTTP session ends. It removes the first registry entry whose session is the
	 * same object or has the same id, and fires a "logout" event for the principal found by that
	 * full login id. All errors are swallowed so teardown never fails.
	 */
	public static void onHttpSessionClosed(HttpSession session) {
		try {
			for (Iterator iterator = onlineHttpSession.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, HttpSession> entry = (Map.Entry<String, HttpSession>) iterator.next();
				HttpSession tmp = entry.getValue();
				if (tmp != null && (tmp == session || tmp.getId().equals(session.getId()))) {
					String loginId = entry.getKey();
					onlineHttpSession.remove(loginId);
					//会话被摧毁，则
					try {
						PrincipalService service = new PrincipalService();
						Principal p = service.getPrincipal(loginId);
						if (p != null) {
							Event evt = new Event("logout", p, null);
							EventManager.instance().fireEvent(evt);
						}
					} catch (Exception e) {}
					// Stops after the first match, so at most one registry entry is cleared per
					// call.
					return;
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Logs a user in without a password, by login id and domain name, or by domain 1 when the name
	 * is empty. "administrator" is always refused. Any failure, including canLogin or an FP policy
	 * rejection, is logged and returns false.
	 */
	public boolean trustLogin(String loginId, String domainName) {
		try {
			if ("administrator".equals(loginId)) {
				return false;
			}
			PrincipalService service = new PrincipalService();

			// 获取当前域对象.
			Environment env = Environment.instance();
			Domain domain = null;
			Principal principal;
			if (domainName != null && domainName.length() != 0) {
				principal = service.findPrincipal(loginId, domainName);
			} else {
				principal = service.findPrincipal(loginId, 1L);
			}
			if (principal == null) {
				return false;
			} else {
				domain = env.getDomain(principal.getDomain().getId());
				this.login(principal, domain);
				return true;
			}
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
	}

	//后台执行程序，临时使用userId
	public static void backUse(HttpSession session, long userId, long domainId) {
		// Binds either the given HTTP session or a new default map to this thread so that static
		// accessors work in background jobs. If a context already exists with neither a session
		// nor a map, getThreadSession returns null and the attributes below are not stored.
		if (session != null) {
			LoginSession.setHttpSession(session);
		} else {
			LoginContext cnx = thread_ctx.get();
			if (cnx == null) {
				cnx = new LoginContext();
				cnx.defaultSession = new HashMap();
				thread_ctx.set(cnx);
			}
		}
		LoginSession.setCurrentAttribute(DOMAIN_ID, domainId);
		LoginSession.setCurrentAttribute(LOGIN_PRINCIPAL_ID, userId);
		// For principal id 5 only, FULL_LOGIN_ID is also set to "backuser@" plus the name of
		// domain 1. Errors while looking up the domain are ignored.
		if (userId == 5L) {
			try {
				Domain domain = Environment.instance().getDomain(1L);
				LoginSession.setCurrentAttribute(FULL_LOGIN_ID, "backuser@" + domain.getName());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Checks credentials and account state without touching the session, online state or block
	 * counters. Unlike login, it does not unwrap "${...}" passwords. It returns true or throws a
	 * BusinessException.
	 */
	public static boolean auth(String loginId, String password, String domainName) throws Exception {
		PrincipalService service = new PrincipalService();

		Environment.instance();
		Principal principal;
		if (domainName != null && domainName.length() != 0) {
			principal = service.findPrincipal(loginId, domainName);
		} else {
			principal = service.findPrincipal(loginId, 1L);
		}
		if (principal == null) {
			throw new BusinessException("Principal.NoSuchLoginID", I18N.getString("system","login.0007"));
		}
		if (!Password.isEqual(principal.getPassword(), password)) {
			throw new BusinessException("Principal.PasswordError", I18N.getString("system","login.0001"));
		}
		if (principal.getState() == 1) {
			throw new BusinessException("Principal.StateError", I18N.getString("system","login.0005"));
		}

		if (principal.getState() == 2) {
			throw new BusinessException("Principal.StateError", I18N.getString("system","login.0006"));
		}
		return true;
	}

	/**
	 * In domain 1, the login ids "messenger" and "workflow" are refused. In other domains every id
	 * passes.
	 */
	private boolean canLogin(String loginId, long domainId) {
		if (domainId == 1L) {
			if (loginId.equals("messenger")) {
				return false;
			}
		}

		if (domainId == 1L) {
			if (loginId.equals("workflow")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates the domain map on first use, then sets the state and time of the user's entry,
	 * creating it if needed. The returned OnlineState is the shared registry object, so changes to
	 * it, such as setting token, are visible to every thread.
	 */
	public static OnlineState updateOnlineState(long domainId, String loginId, int state) {
		Map dState = onlineState.get(domainId);
		if (dState == null) {
			dState = new ConcurrentHashMap();
			synchronized (onlineState) {
				// putIfAbsent is followed by a re-read, so two threads racing on a new domain both
				// end up with the same inner map, and the losing thread's map is discarded.
				onlineState.putIfAbsent(domainId, dState);
				dState = onlineState.get(domainId);
			}
		}
		// Locking on the domain map makes check-and-create of the user entry atomic with logout's
		// removal, which locks the same map.
		synchronized (dState) {
			OnlineState uState = (OnlineState) dState.get(loginId);
			if (uState == null) {
				uState = new OnlineState();
				dState.put(loginId, uState);
			}
			uState.state = state;
			uState.updateTime = new Date();
			return uState;
		}

	}

	/**
	 * Returns the live inner map, or null when nobody in the domain has been registered.
	 */
	public Map<String, OnlineState> getOnlineStateList(long domainId) {
		return onlineState.get(domainId);
	}

	/**
	 * Expects a full login id such as "bob@sales". The domain is the text after the first "@", and
	 * the key is the whole string. Without "@", or for an unknown domain, the result is false.
	 */
	public static boolean isUserOnline(String loginId) {
		int idx = loginId.indexOf("@");
		if (idx == -1) {
			return false;
		}
		// A failed domain lookup, including a null domain, is swallowed and leaves domainId null.
		String domainName = loginId.substring(idx + 1);
		Long domainId = null;
		try {
			domainId = Environment.instance().getDomain(domainName).getId();
		} catch (Exception e) {
		}
		if (domainId != null) {
			Map dState = onlineState.get(domainId);
			if (dState != null && loginId != null) {
				OnlineState uState = (OnlineState) dState.get(loginId);
				if (uState != null) {
					if (uState.state == OnlineState.ONLINE) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static OnlineState getUserOnlineState(String loginId) {
		int idx = loginId.indexOf("@");
		if (idx == -1) {
			return null;
		}
		String domainName = loginId.substring(idx + 1);
		Long domainId = null;
		try {
			domainId = Environment.instance().getDomain(domainName).getId();
		} catch (Exception e) {
		}
		if (domainId != null) {
			Map dState = onlineState.get(domainId);
			if (dState != null && loginId != null) {
				OnlineState uState = (OnlineState) dState.get(loginId);
				if (uState != null) {
					return uState;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 用户登出
	 */
	public void logout() throws Exception {
		try {

			// The values are read through the thread session but removed through this instance, so
			// both must refer to the same store for the attributes to be cleared.
			String _fullloginId = (String) getCurrentAttribute(FULL_LOGIN_ID);
			Long principalId = (Long) getCurrentAttribute(LOGIN_PRINCIPAL_ID);
			Long domainId = (Long) getCurrentAttribute(DOMAIN_ID);
			if (domainId != null) {
				//更新用户登出状态
				Map dState = onlineState.get(domainId);
				if (dState != null && _fullloginId != null) {
					synchronized (dState) {
						dState.remove(_fullloginId);
					}
				}
			}

			// Attributes are removed before invalidate, because invalidate makes the session
			// unusable for further attribute calls.
			removeAttribute(LOGIN_PRINCIPAL_ID);
			removeAttribute(LOGIN_NAME);
			removeAttribute(LOGIN_ID);
			removeAttribute(DOMAIN_ID);
			removeAttribute(FULL_LOGIN_ID);
			removeAttribute(ADMIN_ID);
			removeAttribute(LOGIN_INFO);
			if (httpSession != null) {
				httpSession.invalidate();
			}

			// Unregistering lets the next login of this account on another session pass the FP
			// check.
			if (_fullloginId != null) {
				onlineHttpSession.remove(_fullloginId);
			}
			if (principalId != null) {
				Principal p = PrincipalService.getPrincipal(principalId.longValue());
				Event evt = new Event("logout", p, null);
				EventManager.instance().fireEvent(evt);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public static Map<String, Object> getLoginInfo() {
		Map<String, Object> loginInfo = (Map<String, Object>) getCurrentAttribute(LOGIN_INFO);
		if (loginInfo != null) {
			// Mutates the stored map, so serverTimer in the session always holds the time of the
			// latest call.
			loginInfo.put("serverTimer", new Date().getTime());
			Long domainId = (Long) getCurrentAttribute(DOMAIN_ID);
			String _fullloginId = (String) getCurrentAttribute(FULL_LOGIN_ID);
			// Each call also acts as a heartbeat that marks the user ONLINE again. The existing
			// token is kept, and a new one is created only if none is set.
			OnlineState uState = updateOnlineState(domainId, _fullloginId, OnlineState.ONLINE);
			if (uState.token == null || uState.token.length() == 0) {
				uState.token = UUID.randomUUID().toString();
			}
			loginInfo.put("token", uState.token);
		}
		return loginInfo;
	}

	/**
	 * Reads through this instance's own store and throws the not-logged-in error instead of
	 * returning null.
	 */
	public Long getPrincipalId() throws BusinessException {
		Long principalId = (Long) getAttribute(LOGIN_PRINCIPAL_ID);
		if (principalId == null) {
			throw new BusinessException("System.NotLogin", I18N.getString("system","login.0009"));
		}
		return principalId;
	}

	/**
	 * 获取登录用户的实名
	 */
	public String getLoginName() {
		return (String) getAttribute(LOGIN_NAME);
	}

	public String getLoginId() {
		return (String) getAttribute(LOGIN_ID);
	}

	public Long getDomainId() throws BusinessException {
		Long domainId = (Long) getAttribute(DOMAIN_ID);
		if (domainId == null) {
			throw new BusinessException("System.NotLogin", I18N.getString("system","login.0009"));
		}
		return domainId;
	}

	/**
	 * Unlike getPrincipalId, it first runs checkLogin, so a deported session throws even though
	 * its principal id is still present.
	 */
	public static Long currentPrincipalId() throws BusinessException {
		checkLogin();
		Long principalId = (Long) getCurrentAttribute(LOGIN_PRINCIPAL_ID);
		if (principalId == null) {
			throw new BusinessException("System.NotLogin", I18N.getString("system","login.0009"));
		}
		return principalId;
	}

	public static String currentLoginName() {
		return (String) getCurrentAttribute(LOGIN_NAME);
	}

	public static String currentLoginId() {
		return (String) getCurrentAttribute(LOGIN_ID);
	}

	public static Long currentDomainId() throws BusinessException {
		checkLogin();
		Long domainId = (Long) getCurrentAttribute(DOMAIN_ID);
		if (domainId == null) {
			throw new BusinessException("System.NotLogin", I18N.getString("system","login.0009"));
		}
		return domainId;
	}

	/**
	 * Does nothing when the thread has no session or map.
	 */
	public static void setCurrentAttribute(String key, Object obj) {
		Object session = getThreadSession();
		if (session instanceof HttpSession) {
			((HttpSession) session).setAttribute(key, obj);
		} else if (session instanceof Map) {
			((Map) session).put(key, obj);
		}
	}

	/**
	 * Returns null when the thread has no session or map.
	 */
	public static Object getCurrentAttribute(String key) {
		Object session = getThreadSession();
		if (session instanceof HttpSession) {
			return ((HttpSession) session).getAttribute(key);
		} else if (session instanceof Map) {
			return ((Map) session).get(key);
		}

		return null;
	}

	public static boolean isLogined() {
		try {
			// A non-Long value under the key throws ClassCastException, which is treated as not
			// logged in.
			Long id = (Long) getCurrentAttribute(LoginSession.LOGIN_PRINCIPAL_ID);
			if (id == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 根据主体id,构造主体菜单
	 */
	public String generateMenuBar() throws Exception {
		// Builds the menu rooted at resource id 3.
		return this.generateMenu(3L);
	}

	/**
	 * Returns "" when not logged in or when the root has no menu entries. Otherwise it emits one
	 * menuitem element per visible Group child and recurses into each through generateSubMenu.
	 */
	public String generateMenu(long resourceId) throws Exception {
		Long principalId = (Long) this.getAttribute(LoginSession.LOGIN_PRINCIPAL_ID);
		if (principalId == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			PrincipalService ps = new PrincipalService();
			List<Role> roles = ps.getRoles(principalId);
			Environment env = Environment.instance();
			Map<Long, List<Object>> menuMap = env.getMenu();

			List<Object> menu = menuMap.get(resourceId);
			if (menu == null) {
				return "";
			}
			for (Object resource : menu) {
				if (resource instanceof Group) {
					Group group = (Group) resource;
					String p = null;
					boolean hasPower = false;
					boolean isEnabled = false;
					// Principal ids 1 and 2, the ids isAdministrator and isConfigManager test for,
					// see every group as visible and enabled without any permission lookup.
					if (principalId == 1L || principalId == 2L) {
						hasPower = true;
						isEnabled = true;
					} else {
						// For groups, the first character of the permission string decides
						// visibility and the second decides enabled. "YN" is shown but disabled,
						// and "N" or "" is hidden together with its whole subtree.
						p = PermissionProxy.instance().getPower(roles, group.getResource());
						hasPower = (p.length() > 0 && p.charAt(0) == "Y".charAt(0));
						isEnabled = (p.length() > 1 && p.charAt(1) == "Y".charAt(0));
					}
					if (hasPower) {
						// The group name, note and private value are appended as they are. The
						// private value is placed in the tag as extra attribute text.
						sb.append("<menuitem label=\"").append(group.getName()).append("\" order=\"").append(group.getNote()).append("\" ");
						if (group.getPrivateValue() != null) {
							sb.append(group.getPrivateValue());
							sb.append(" ");
						}
						if (isEnabled) {
							sb.append(">");
						} else {
							sb.append("disabled=\"true\" >");
						}
						sb.append(this.generateSubMenu(principalId, roles, group, menuMap));
						sb.append("</menuitem>");
					}
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return sb.toString();
	}

	/**
	 * Recursive step keyed by the parent group's id in menuMap. Group children follow the same
	 * rules as generateMenu, and Resource children become leaf menuitems.
	 */
	private String generateSubMenu(long principalId, List<Role> roles, Group parent, Map<Long, List<Object>> menuMap) throws Exception {
		StringBuilder sb = new StringBuilder();
		List<Object> childMenu = menuMap.get(parent.getId());
		if (childMenu == null) {
			return "";
		}

		for (Object resource : childMenu) {
			if (resource instanceof Group) {
				Group group = (Group) resource;
				String p = null;
				boolean hasPower = false;
				boolean isEnabled = false;
				if (principalId == 1L || principalId == 2L) {
					hasPower = true;
					isEnabled = true;
				} else {
					p = PermissionProxy.instance().getPower(roles, group.getResource());
					hasPower = p.length() > 0 && p.charAt(0) == "Y".charAt(0);
					isEnabled = p.length() > 1 && p.charAt(1) == "Y".charAt(0);
				}
				if (hasPower) {
					sb.append("<menuitem label=\"").append(group.getName()).append("\" order=\"").append(group.getNote()).append("\" ");
					if (group.getPrivateValue() != null) {
						sb.append(group.getPrivateValue());
						sb.append(" ");
					}
					if (isEnabled) {
						sb.append(">");
					} else {
						sb.append("disabled=\"true\" >");
					}
					sb.append(this.generateSubMenu(principalId, roles, group, menuMap));
					sb.append("</menuitem>");
				}
			} else if (resource instanceof Resource) {
				Resource r = (Resource) resource;
				String p = null;
				boolean hasPower = false;
				boolean isEnabled = false;
				if (principalId == 1L || principalId == 2L) {
					hasPower = true;
					isEnabled = true;
				} else {
					// For resources, the first character decides enabled and the second decides
					// the other flag. An item is emitted if either is "Y". "NY" is emitted as
					// disabled, "YN" is emitted enabled, and "NN" is skipped.
					p = PermissionProxy.instance().getPower(roles, r);
					isEnabled = (p.length() > 0 && p.charAt(0) == "Y".charAt(0));
					hasPower = (p.length() > 1 && p.charAt(1) == "Y".charAt(0));
				}

				if (!isEnabled && !hasPower) {
					continue;
				} else {
					// A resource named "-" becomes a separator that keeps only its order.
					if (r.getName().equals("-")) {
						sb.append("<menuitem type=\"separator\" order=\"").append(r.getNote()).append("\"/>");
					} else {
						sb.append("<menuitem label=\"").append(r.getName()).append("\" order=\"").append(r.getNote()).append("\" ").append(r.getPrivateValue() != null ? r.getPrivateValue() : "").append(" ");
						if (isEnabled) {
							sb.append(">");
						} else {
							sb.append("disabled=\"true\" >");
						}
						sb.append("</menuitem>");
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Goes through currentPrincipalId, so a session that is not logged in or is deported throws
	 * instead of returning false.
	 */
	public static boolean isAdministrator() throws Exception {
		Long id = currentPrincipalId();
		if (id == null) {
			return false;
		}
		if (id.longValue() == 1L) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isConfigManager() throws Exception {
		Long id = currentPrincipalId();
		if (id == null) {
			return false;
		}
		if (id.longValue() == 2L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the current principal with the administrator recorded on the current domain. It
	 * throws when no one is logged in.
	 */
	public static boolean isDomainAdmin() throws Exception {
		Long id = currentPrincipalId();
		if (id == null) {
			return false;
		} else {
			Domain domain = Environment.instance().getDomain(currentDomainId().longValue());
			if (Long.valueOf(domain.getAdministrator().getId()).equals(id)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * The deported check comes first, so a deported session gets the deported message even though
	 * its principal id is still stored.
	 */
	public static void checkLogin() throws BusinessException {
		Boolean b = (Boolean) getCurrentAttribute(LoginSession.DEPORTED_KEY);
		if (b != null && b) {
			throw new BusinessException("System.Deported", I18N.getString("system","login.0010"));
		}

		if (!isLogined()) {
			throw new BusinessException("System.NotLogin", I18N.getString("system","login.0009"));
		}
	}
}
