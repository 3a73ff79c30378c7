import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Formats a throwable for the error report.
 */
final class ErrorFormatter {

	/**
	 * Builds the report text: the labels a ProtocolException gathered on its way out (their
	 * method tags and arguments) and " | ", then for every stack frame its method and line number
	 * ("Node.processLogin:217 "), and finally "| " and the first trace line, the exception
	 * itself. A wrapped throwable is described by its cause. The check argument is not used.
	 */
	static String describe(int check, Throwable throwable) throws IOException {
		String text;
		if (throwable instanceof ProtocolException) {
			ProtocolException wrapped = (ProtocolException) throwable;
			text = wrapped.message + " | ";
			throwable = wrapped.cause;
		} else {
			text = "";
		}
		StringWriter trace = new StringWriter();
		PrintWriter writer = new PrintWriter(trace);
		throwable.printStackTrace(writer);
		writer.close();
		BufferedReader reader = new BufferedReader(new StringReader(trace.toString()));
		// The first line is the throwable's own description. It is held back and appended last.
		String first = reader.readLine();
		for (;;) {
			String line = reader.readLine();
			if (line == null) {
				break;
			}
			int open = line.indexOf('(');
			int close = line.indexOf(')', open + 1);
			String method = open != -1 ? line.substring(0, open) : line;
			method = method.trim();
			// Strips the leading "at " and tabs, leaving only the qualified method name.
			method = method.substring(method.lastIndexOf(' ') + 1);
			method = method.substring(method.lastIndexOf('\t') + 1);
			text += method;
			// A frame without ".java:" inside its brackets, such as a native one, adds only its
			// method name.
			if (open != -1 && close != -1) {
				int at = line.indexOf(".java:", open);
				if (at >= 0) {
					// The cut starts at the colon, so "(Node.java:217)" adds ":217".
					text += line.substring(at + 5, close);
				}
			}
			text += ' ';
		}
		text += "| " + first;
		return text;
	}
}
