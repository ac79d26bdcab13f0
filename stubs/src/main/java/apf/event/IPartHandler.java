// Stand-in for the missing outside framework: only what this project calls.
package apf.event;

import java.util.Map;

/**
 * A part of the application that is loaded when the web application starts and unloaded when
 * it stops.
 */
public interface IPartHandler {

	void handleLoad(Map<String, String> params);

	void handleUnload();
}
