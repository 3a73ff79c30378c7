/*
 * Evaluates a script string in the browser window hosting the applet, through JSObject; a guard
 * below 70 returns null without evaluating.
 */
import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * Bridge to the JSObject class
 */
final class JsBridge {
	static final Object evalJavaScript(String script, Applet applet, int guard) throws Throwable {
		try {
			return guard < 70?null:JSObject.getWindow(applet).eval(script);
		} catch (RuntimeException e) {
			throw e;
		}
	}
}
