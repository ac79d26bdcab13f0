/*
 * Collects log output from scripts. Errors go to log4j and to an error buffer, trace lines go only
 * to a trace buffer and only while debug is on, and info and warn go only to log4j.
 */
package ime.core.script;

import org.apache.log4j.Logger;

/**
 * js引擎的日志工具，方便在js中打印日志
 *
 */
public class ScriptLogger {
	private static Logger logger = Logger.getLogger(ScriptLogger.class);
	private boolean debug = false;
	/**
	 * Each buffer is created on its first append, so the getters return null until something is
	 * logged; each entry ends with CRLF.
	 */
	private StringBuilder traceLog, errorLog;

	public void clear() {
		if (this.traceLog != null) {
			this.traceLog.setLength(0);
		}
		if (this.errorLog != null) {
			this.errorLog.setLength(0);
		}
	}
	
	public boolean isDebug() {
		return this.debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void error(String msg) {
		logger.error(msg);
		if (this.errorLog == null) {
			this.errorLog = new StringBuilder();
		}
		this.errorLog.append(msg).append("\r\n");
	}

	public String getErrorLog() {
		if (this.errorLog != null) {
			return this.errorLog.toString();
		}
		return null;
	}

	public void trace(String msg) {
		if (!this.debug) {
			return;
		}
		if (this.traceLog == null) {
			this.traceLog = new StringBuilder();
		}
		this.traceLog.append(msg).append("\r\n");
	}

	public String getTraceLog() {
		if (this.traceLog != null) {
			return this.traceLog.toString();
		}
		return null;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}
}
