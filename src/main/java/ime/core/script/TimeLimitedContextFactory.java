/*
 * Bounds how long Rhino scripts may run. Each context made by this factory records when its
 * top-level call began. Rhino's instruction observer then compares the elapsed time with the limit
 * and aborts the script with TimeExceededException once the limit is passed.
 */
package ime.core.script;

import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

/**
 * 限时执行的脚本上下文工厂：脚本从顶层调用开始计时，超过限定时间后抛出TimeExceededException。
 * The clock starts again at every top-level call (each script run) on a context of this factory.
 */
public class TimeLimitedContextFactory extends ContextFactory {

	/**
	 * 每执行这么多条指令检查一次时间
	 */
	private static final int INSTRUCTION_THRESHOLD = 10000;

	private final long timeoutMillis;

	public TimeLimitedContextFactory(long timeout, TimeUnit unit) {
		// Stored in milliseconds, e.g. (5, TimeUnit.SECONDS) gives 5000.
		this.timeoutMillis = unit.toMillis(timeout);
	}

	@Override
	protected Context makeContext() {
		TimeLimitedContext cx = new TimeLimitedContext(this);
		// The clock is read only once per 10000 instructions, so a script can overrun the limit by
		// as long as that many instructions take.
		cx.setInstructionObserverThreshold(INSTRUCTION_THRESHOLD);
		return cx;
	}

	@Override
	protected void observeInstructionCount(Context cx, int instructionCount) {
		// The cast holds because makeContext creates every context this factory hands out.
		TimeLimitedContext tcx = (TimeLimitedContext) cx;
		if (System.currentTimeMillis() - tcx.startTime > timeoutMillis) {
			throw new TimeExceededException();
		}
	}

	@Override
	protected Object doTopCall(Callable callable, Context cx, Scriptable scope,
			Scriptable thisObj, Object[] args) {
		((TimeLimitedContext) cx).startTime = System.currentTimeMillis();
		return super.doTopCall(callable, cx, scope, thisObj, args);
	}

	private static class TimeLimitedContext extends Context {
		private long startTime;

		TimeLimitedContext(ContextFactory factory) {
			super(factory);
		}
	}

	/**
	 * 脚本执行超时
	 */
	public static class TimeExceededException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TimeExceededException() {
			super("脚本执行超时");
		}
	}
}
