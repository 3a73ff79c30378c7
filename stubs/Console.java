import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the game server's operator console: reads one command a line from standard input,
 * `name arguments...`, and runs the command registered under that name with the line's words.
 */
final class Console {

	/** The commands by name; each part of the stand-in registers its own. */
	static final Map<String, Consumer<String[]>> COMMANDS = new HashMap<>();

	static void start() {
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null; ) {
					String[] words = line.trim().split("\\s+");
					Consumer<String[]> command = COMMANDS.get(words[0]);
					if (command == null) {
						System.out.println("console: no command " + words[0] + "; commands: " + COMMANDS.keySet());
						continue;
					}
					try {
						command.accept(words);
					} catch (RuntimeException e) {
						System.out.println("console: " + line + ": " + e);
					}
				}
			} catch (java.io.IOException e) {
				System.out.println("console: " + e);
			}
		});
		reader.setDaemon(true);
		reader.start();
	}
}
