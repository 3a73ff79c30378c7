/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (plugin.jar), which no
 * registry serves and JDK 17's jdk.jsobject lacks getWindow(Applet) of. The client runs as a
 * program, not in a browser page, so the page is a stand-in too: getWindow returns a window
 * whose eval runs the script in the Rhino JavaScript engine and returns its result.
 */
package netscape.javascript;

import java.applet.Applet;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class JSObject {
	public abstract Object eval(String script);

	/**
	 * Ignores the applet; the real class returns its page's window.
	 */
	public static JSObject getWindow(Applet applet) {
		return new JSObject() {
			private Scriptable scope;

			public Object eval(String script) {
				Context context = Context.enter();
				// Interpreted: compiled scripts need jdk.dynalink, outside java.se.
				context.setInterpretedMode(true);
				try {
					if (scope == null) {
						scope = context.initStandardObjects();
					}
					return Context.jsToJava(context.evaluateString(scope, script, "page", 1, null), Object.class);
				} finally {
					Context.exit();
				}
			}
		};
	}
}
