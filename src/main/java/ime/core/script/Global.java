/*
 * Gives scripts an include function that loads server-side script files, compiling each file once
 * and running it in the caller's scope. A static cache keyed by the normalized path keeps compiled
 * scripts across all scopes, and the clear and remove methods drop entries so that changed files
 * compile again.
 */
package ime.core.script;

import apf.framework.Framework;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Global extends ImporterTopLevel {
	private static Logger logger = Logger.getLogger(ScriptEngine.class);
	/**
	 * A cached path is reused until it is cleared or removed, so edits to the file are ignored
	 * until then.
	 */
	private static Map<String, Script> compiledScript = Collections.synchronizedMap(new HashMap<String, Script>());

	private static final long serialVersionUID = 1L;

	public void init(Context cx) {
		initStandardObjects(cx, false);
		
		String[] names = { "include" };
		// Exposes include as a non-enumerable global function.
		defineFunctionProperties(names, Global.class,	ScriptableObject.DONTENUM);
	}
	
	/**
	 * 清空所有已经编译的脚本
	 */
	public static void clearCompiledScript() {
		compiledScript.clear();
	}
	
	/**
	 * 移除已经编译的脚本
	 * @param uri
	 */
	public static void removeCompiledScript(String uri) {
		compiledScript.remove(uri);
	}

	/**
	 * 装入脚本文件
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 */
	public static void include(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {
		for (int i = 0; i < args.length; i++) {
			includeFile(cx, thisObj, Context.toString(args[i]));
		}
	}
	
	private static void includeFile(Context cx, Scriptable thisObj, String filePath) {
		if(filePath==null) {
			return;
		}
		// The path is also the cache key: "lib//util.js" becomes "/lib/util.js" and is then
		// resolved under the server js folder.
		filePath = filePath.replace("//", "/");
		if(filePath.indexOf("/")!=0) {
			filePath = "/"+filePath;
		}
		String absPath = Framework.instance().getAbsolutePath("/docroot/rootdm/applications/js/server/"+filePath);
		
		
		// Failures while reading, compiling or running are only logged, so the including script
		// carries on.
		try {
			Script script=null;
			if(!compiledScript.containsKey(filePath)) {	//首次装入时编译并缓存
				script = cx.compileString(SourceReader.read(absPath, "UTF8"), filePath, 0, null);
				compiledScript.put(filePath, script);
			} else {
				script=compiledScript.get(filePath);
			}
			if(script!=null) {
				script.exec(cx, thisObj);
			}
		} catch (Exception e) {
			logger.error("无法装入文件："+filePath,e);
		}
	}

}
