/*
 * Runs JavaScript with Rhino for the current thread. create enters a context, builds a Global
 * scope and registers the engine and its logger in thread-locals; exit leaves the context and
 * clears them, so both calls must happen on the same thread. Each run uses either the uri-keyed
 * compiled cache or a fresh evaluation, with a new ScriptService and the logger bound into scope
 * while it runs. Results are converted back to plain Java values, and an object result whose error
 * property is true becomes an exception.
 */
package ime.core.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * 脚本引擎
 *
 */
public class ScriptEngine {
	/**
	 * Keyed by uri only, so new source under an already cached uri still runs the old compiled
	 * script until that entry is removed.
	 */
	private static Map<String, Script> compiledScript = Collections.synchronizedMap(new HashMap<String, Script>());
	private static final ThreadLocal<ScriptLogger> currentLogger = new ThreadLocal<ScriptLogger>();
	private static final ThreadLocal<ScriptEngine> currentEngine = new ThreadLocal<ScriptEngine>();

	private Global global = new Global();
	private Context scriptContext;
	private Scriptable scope;
	private ScriptLogger logger;
	/**
	 * True only when this engine installed the thread's logger, so exit removes only a logger it
	 * created.
	 */
	private boolean createLogger = false;
	private static boolean debug = false;
	private static TimeLimitedContextFactory factory;
	private static long timeout = 0;

	/**
	 * 设置脚本执行超时时间
	 * @param value
	 */
	public static void setTimeout(long value) {
		timeout = value;
		if (timeout > 0) {
			// create picks this factory up, so only engines created after this call get the limit;
			// zero or a negative value turns the limit off.
			factory = new TimeLimitedContextFactory(timeout, TimeUnit.MILLISECONDS);
		} else {
			factory = null;
		}
	}
	
	public static long getTimeout() {
		return timeout;
	}



	public static ScriptEngine create() {
		ScriptEngine engine = new ScriptEngine();
		if (factory != null) {
			engine.scriptContext = factory.enterContext();
		} else {
			engine.scriptContext = Context.enter();
			
		}
		engine.scriptContext.setGeneratingDebug(isDebug());
		engine.global.init(engine.scriptContext);
		engine.scope = engine.global;
		// Reuses a logger already set for this thread, so engines created later on the same thread
		// share one log.
		engine.logger = currentLogger.get();
		if (engine.logger == null) {
			engine.logger = new ScriptLogger();
			currentLogger.set(engine.logger);
			engine.createLogger = true;
		}
		engine.set("logger", engine.logger);
		currentEngine.set(engine);
		return engine;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean value) {
		debug = value;
		// Cached scripts are dropped so that they are compiled again under the new debug setting.
		compiledScript.clear();
		Global.clearCompiledScript();
	}

	public static void setCurrentLogger(ScriptLogger logger) {
		currentLogger.set(logger);
	}

	protected ScriptEngine() {
	}

	public static ScriptEngine getCurrentEngine() {
		return currentEngine.get();
	}

	public Scriptable getScriptScope() {
		return this.scope;
	}

	public Context getScriptContext() {
		return this.scriptContext;
	}

	public void exit() {
		// Must run on the thread that called create, since the context and the thread-locals
		// belong to that thread.
		Context.exit();
		currentEngine.remove();
		if (this.createLogger) {
			currentLogger.remove();
		}
	}

	/**
	 * 清空所有已经编译的脚本
	 */
	public static void clearCompiledScript() {
		compiledScript.clear();
		Global.clearCompiledScript();
	}

	/**
	 * 移除已经编译的脚本
	 * 
	 * @param uri
	 */
	public static void removeCompiledScript(String uri) {
		compiledScript.remove(uri);
		Global.removeCompiledScript(uri);
	}

	public ScriptLogger getLogger() {
		return this.logger;
	}

	public Object run(String source, String uri) throws Exception {
		if (source == null || source.length() == 0) {
			return null;
		}
		Script script = compiledScript.get(uri);
		if (script == null) {
			// Compiles on the first use of a uri; a later call with the same uri skips compiling
			// and ignores the source passed in.
			script = this.scriptContext.compileString(source, uri, 1, null);
			compiledScript.put(uri, script);
		}

		if (script == null) {
			return run(source, uri, false);
		}

		ScriptService service = null;
		try {
			service = new ScriptService();
			// A new service is made for each run. It is removed from scope in finally together
			// with the logger, so neither stays visible after run returns, including the logger
			// bound in create.
			this.set("service", service);
			this.set("logger", this.logger);
			if (this.logger != null) {
				this.logger.setDebug(debug);
			}
			Object ret = script.exec(this.scriptContext, this.scope);
			if (ret instanceof NativeObject) {
				NativeObject result = (NativeObject) ret;
				// A result such as {error: true, message: "bad input"} becomes an exception with
				// the message "bad input"; without a message, a generic error text is used.
				if (Boolean.TRUE.equals(result.get("error", null))) {
					if (result.has("message", null)) {
						throw new Exception(result.get("message", null)
								.toString());
					}
					throw new Exception("脚本执行发生错误。");
				}
				return toJavaObject(ret);
			}
			return toJavaObject(ret);
		} catch (JavaScriptException e) {
			// A value thrown by the script becomes the exception message through its toString.
			if (e.getValue() != null) {
				throw new Exception(e.getValue().toString());
			} else {
				throw new Exception(e.getMessage());
			}
		} catch (TimeLimitedContextFactory.TimeExceededException e) {
			this.logger.error("执行超时:" + uri + "\n" + source);
			throw new Exception("执行超时");
		} finally {
			if (service != null) {
				service.clean();
			}
			this.unset("service");
			this.unset("logger");
		}
	}

	/**
	 * 运行脚本，不对脚本进行缓存
	 * 
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public Object run(String source) throws Exception {
		return run(source, false);
	}

	/**
	 * 运行脚本，不对脚本进行缓存
	 * 
	 * @param source
	 * @param isModule
	 *            是否是模块
	 * @return
	 * @throws Exception
	 */
	public Object run(String source, boolean isModule) throws Exception {
		return run(source, "script", isModule);
	}

	/**
	 * 运行脚本，不对脚本进行缓存
	 * 
	 * @param source
	 * @param uri
	 *            源文件标识
	 * @param isModule
	 * @return
	 * @throws Exception
	 */
	public Object run(String source, String uri, boolean isModule)
			throws Exception {
		if (source == null || source.length() == 0) {
			return null;
		}
		ScriptService service = null;
		Object ret = null;
		try {
			service = new ScriptService();
			this.set("service", service);
			this.set("logger", this.logger);
			if (this.logger != null) {
				this.logger.setDebug(debug);
			}
			if (isModule) {
				StringBuilder script = new StringBuilder();
				// Wrapping lets module code use a top-level return. For example, the source
				// "return 1+1;" makes wrap_function return 2, which is stored in the global result
				// and read back. Both wrap_function and result stay defined in the scope
				// afterwards.
				script.append("function wrap_function(){/**Begin Script*/")
						.append(source).append("/**End Script*/}")
						.append("result = wrap_function();");
				this.scriptContext.evaluateString(scope, script.toString(),
						uri, 1, null);
				ret = this.scope.get("result", this.scope);
			} else {
				ret = this.scriptContext.evaluateString(this.scope, source, uri,
						1, null);
			}

			if (ret instanceof NativeObject) {
				NativeObject result = (NativeObject) ret;
				if (Boolean.TRUE.equals(result.get("error", null))) {
					if (result.has("message", null)) {
						throw new Exception(result.get("message", null)
								.toString());
					}
					throw new Exception("脚本执行发生错误。");
				}
				return toJavaObject(ret);
			}
			return toJavaObject(ret);
		} catch (JavaScriptException e) {
			if (e.getValue() != null) {
				// Unlike the cached path, the thrown value is converted to Java first, so a thrown
				// object is reported as the text of its converted map.
				throw new Exception(toJavaObject(e.getValue()).toString());
			} else {
				throw new Exception(e.getMessage());
			}
		} catch (TimeLimitedContextFactory.TimeExceededException e) {
			this.logger.error("执行超时:" + uri + "\n" + source);
			throw new Exception("执行超时");
		} finally {
			if (service != null) {
				service.clean();
			}
			this.unset("service");
			this.unset("logger");
		}
	}

	/**
	 * Recursively unwraps Java wrappers and turns script arrays into Object[] and script objects
	 * into a HashMap keyed by property name. Rhino ConsString joins become String, and other
	 * values such as numbers pass through unchanged.
	 */
	@SuppressWarnings("rawtypes")
	public Object toJavaObject(Object ret) {
		if (ret instanceof NativeJavaObject) {
			return ((NativeJavaObject) ret).unwrap();
		} else if (ret instanceof NativeArray) {
			NativeArray array = (NativeArray) ret;
			long size = array.getLength();
			// Assumes the array length fits in an int.
			Object[] result = new Object[(int) size];
			for (int i = 0; i < size; i++) {
				result[i] = toJavaObject(array.get(i, null));
			}
			return result;
		} else if (ret instanceof NativeObject) {
			NativeObject object = (NativeObject) ret;
			Object[] ids = object.getIds();
			Map<String, Object> result = new HashMap<String, Object>();
			for (Object id : ids) {
				String name = id.toString();
				result.put(name, toJavaObject(object.get(name, object)));
			}
			return result;
		} else if (ret instanceof CharSequence) {
			// 脚本中用 + 拼接的字符串是 Rhino 的 ConsString
			return ret.toString();
		}
		return ret;
	}

	/**
	 * Builds a script object from a map, converting nested maps, JSON objects, JSON arrays and
	 * lists recursively. Keys are turned into strings, and other values are stored without
	 * wrapping.
	 */
	@SuppressWarnings("unchecked")
	public NativeObject toScriptObject(Map obj) {
		NativeObject retScript = new NativeObject();
		for (Map.Entry<Object, Object> entry : ((Set<Map.Entry<Object, Object>>) obj
				.entrySet())) {
			Object name = entry.getKey();
			Object v = entry.getValue();
			if (v instanceof Map) {
				v = toScriptObject((Map) v);
			} else if (v instanceof JSONObject) {
				v = toScriptObject((JSONObject) v);
			} else if (v instanceof JSONArray) {
				v = toScriptArray(((JSONArray) v).toList());
			} else if (v instanceof List) {
				v = toScriptArray((List) v);
			}
			NativeObject.putProperty(retScript, name.toString(), v);
		}
		return retScript;
	}

	public NativeObject toScriptObject(JSONObject obj) {
		NativeObject retScript = new NativeObject();
		for (Iterator<?> it = obj.keys(); it.hasNext();) {
			Object name = it.next();
			Object v = obj.opt((String) name);
			if (v instanceof Map) {
				v = toScriptObject((Map) v);
			} else if (v instanceof JSONObject) {
				v = toScriptObject((JSONObject) v);
			} else if (v instanceof JSONArray) {
				v = toScriptArray(((JSONArray) v).toList());
			} else if (v instanceof List) {
				v = toScriptArray((List) v);
			}
			NativeObject.putProperty(retScript, name.toString(), v);
		}
		return retScript;
	}

	/**
	 * Elements keep the list's iteration order, at indices 0 to size-1.
	 */
	public NativeArray toScriptArray(List obj) {
		int index = 0;
		NativeArray retScript = new NativeArray(obj.size());
		for (Object v : obj) {
			if (v instanceof Map) {
				v = toScriptObject((Map) v);
			} else if (v instanceof JSONObject) {
				v = toScriptObject((JSONObject) v);
			} else if (v instanceof JSONArray) {
				v = toScriptArray(((JSONArray) v).toList());
			} else if (v instanceof List) {
				v = toScriptArray((List) v);
			}
			NativeArray.putProperty(retScript, index, v);
			index++;
		}
		return retScript;
	}

	/**
	 * 将对象注入到上下文中
	 */
	public void set(String name, Object value) {
		if (name == null || name.length() == 0) {
			return;
		}
		// Java values are wrapped for script access; a null or empty name is ignored.
		value = Context.javaToJS(value, this.scope);
		this.scope.put(name, this.scope, value);
	}

	/**
	 * 将注入到上下文中的对象移除
	 * 
	 * @param name
	 */
	public void unset(String name) {
		if (name == null || name.length() == 0) {
			return;
		}
		this.scope.delete(name);
	}

	public Object get(String name) throws Exception {
		// A name that is not in scope yields Rhino's NOT_FOUND marker rather than null.
		Object obj = this.scope.get(name, this.scope);
		if (obj instanceof NativeJavaObject) {
			return ((NativeJavaObject) obj).unwrap();
		} else {
			return obj;
		}
	}

}
