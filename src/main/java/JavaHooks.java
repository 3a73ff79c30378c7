import java.awt.Component;
import java.lang.reflect.Method;

final class JavaHooks {

	/**
	 * Component.setFocusTraversalKeysEnabled, looked up by reflection so that a Java without it
	 * still runs; AnimationDefinition.addInputListeners calls it with false so Tab reaches the key
	 * listener. null when the method is missing.
	 */
	static Method focusTraversalMethod;

	static {
		try {
			// Boolean.TYPE selects the primitive boolean parameter; Boolean.class would not match
			// this method.
			focusTraversalMethod = Component.class.getMethod("setFocusTraversalKeysEnabled", Boolean.TYPE);
		} catch (Exception e) {
			// getMethod throws when the method is absent; any failure leaves the hook off.
			focusTraversalMethod = null;
		}
	}
}
