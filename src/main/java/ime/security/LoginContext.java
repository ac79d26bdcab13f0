/*
 * Package-private mutable holder grouping a session map with the servlet session, request and
 * response; every field starts null.
 */
package ime.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 这是用户登录成功后的用户上下文，包含获取session、http请求和应答的环境变量信息。
 */
class LoginContext
{
	public HttpSession httpSession = null;
	public Map<String, Object> defaultSession = null;
	public HttpServletRequest httpRequest = null;
	public HttpServletResponse httpResponse = null;
}
