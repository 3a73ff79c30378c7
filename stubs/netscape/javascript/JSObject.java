/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject (plugin.jar), which no
 * registry serves and JDK 17's jdk.jsobject lacks getWindow(Applet) of. The client runs as a
 * program, not in a browser page, so there is no page window to hand out.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {
	public abstract Object eval(String script);

	public static JSObject getWindow(Applet applet) {
		throw new IllegalStateException("no browser page holds " + applet);
	}
}
