import java.applet.Applet;
import java.awt.Component;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * The client's link to the host (once the signed-applet "signlink"). Sockets, threads and URL
 * streams are opened by its own worker thread: open, startThread and openUrl queue a HostRequest
 * and return it at once, and the caller polls its status (see HostRequest). It also opens the
 * audio source of HostSoundOutput.
 *
 * The game server's host is the system property client.host (default localhost).
 */
final class HostLink implements Runnable {

	/** Java vendor, reported with client errors (SceneTile.reportError). */
	static String version1 = "Unknown";

	/** Java version, reported with client errors. */
	static String version2 = "1.1";

	static {
		// In a sandbox getProperty may throw SecurityException; the defaults above are then kept.
		try {
			version1 = System.getProperty("java.vendor");
			version2 = System.getProperty("java.version");
		} catch (Exception ignored) {
		}
	}

	/** The applet the client runs in; its code base is the base of reported URLs. */
	Applet applet;

	/** Per-install id sent in the login block. */
	int sessionSeed;

	/** Host of the game server. */
	private final String host;

	private HostRequest head;
	private HostRequest tail;

	HostLink(Applet applet, int sessionSeed) {
		this.applet = applet;
		this.sessionSeed = sessionSeed;
		this.host = System.getProperty("client.host", "localhost");
		Thread worker = new Thread(this);
		// As a daemon thread, the worker never keeps the JVM alive on its own.
		worker.setDaemon(true);
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	/** Queues a request and wakes the worker. */
	private final HostRequest queue(int type, int intArg, Object objectArg) {
		HostRequest request = new HostRequest();
		request.type = type;
		request.intArg = intArg;
		request.objectArg = objectArg;
		// Requests run in the order queued; notify wakes the worker waiting in run.
		synchronized (this) {
			if (tail != null) {
				tail.next = request;
				tail = request;
			} else {
				head = tail = request;
			}
			notify();
		}
		return request;
	}

	/** Opens a socket to the game server's host on port. */
	final HostRequest open(int check, int port) {
		return queue(1, port, null);
	}

	/** Starts task on a new thread with the given priority; value is the Thread. */
	final HostRequest startThread(Runnable task, int check, int priority) {
		return queue(2, priority, task);
	}

	/** Opens url for reading; value is a DataInputStream on it. */
	final HostRequest openUrl(URL url, int check) {
		return queue(3, 0, url);
	}

	/**
	 * Returns a new audio source: 22050 Hz, 16-bit, mono PCM on a javax.sound line, fed 256
	 * samples at a time by HostSoundOutput.
	 */
	final AudioLine createSource(int check) {
		return new LineSource();
	}

	/** Serves the queued requests in order, forever. */
	public final void run() {
		while (true) {
			HostRequest request;
			synchronized (this) {
				// The loop waits again after an interrupt or a wakeup that found no request.
				while (head == null) {
					try {
						wait();
					} catch (InterruptedException ignored) {
					}
				}
				request = head;
				head = request.next;
				if (head == null) {
					tail = null;
				}
				// Unlinking the request means a served one holds no reference to the rest of the
				// queue.
				request.next = null;
			}
			try {
				if (request.type == 1) {
					request.value = new Socket(InetAddress.getByName(host), request.intArg);
				} else if (request.type == 2) {
					Thread thread = new Thread((Runnable) request.objectArg);
					thread.start();
					thread.setPriority(request.intArg);
					request.value = thread;
				} else if (request.type == 3) {
					request.value = new DataInputStream(((URL) request.objectArg).openStream());
				} else {
					throw new IllegalArgumentException();
				}
				// value is written before status, so a poller that sees 1 finds the result.
				request.status = 1;
			} catch (Throwable failure) {
				// Catching Throwable keeps the worker alive after any failure; value stays null
				// and status is 2.
				request.status = 2;
			}
		}
	}

	/** The audio source of createSource. */
	private static final class LineSource implements AudioLine {

		private AudioFormat format;
		private SourceDataLine line;
		private byte[] bytes = new byte[512];

		/** Sets up the format; the component is not needed for a javax.sound line. */
		public void attach(byte filterIndex, Component source) throws Exception {
			format = new AudioFormat(22050.0F, 16, 1, true, false);
		}

		/** Opens the line with room for end samples (2 bytes each). */
		public void setRange(int start, int end) throws Exception {
			try {
				// The line buffer holds end 16-bit mono samples: 16384 samples take 32768 bytes.
				line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format, end * 2));
				line.open(format, end * 2);
				line.start();
			} catch (Exception e) {
				line = null;
				throw e;
			}
		}

		/**
		 * Writes the samples as 16-bit little-endian PCM. Values outside the signed 24-bit range
		 * are clamped, and bits 8 to 23 are kept.
		 */
		public void fill(int[] buffer) {
			int count = buffer.length;
			if (bytes.length < count * 2) {
				bytes = new byte[count * 2];
			}
			for (int i = 0; i < count; i++) {
				int sample = buffer[i];
				// Adding 2^23 maps the signed 24-bit range onto 0 to 2^24-1; anything outside
				// becomes 8388607 or -8388608 (by the sign bit). Then 8388607 is written as 0xFF,
				// 0x7F, which is 32767.
				if ((sample + 8388608 & 0xff000000) != 0) {
					sample = 8388607 ^ sample >> 31;
				}
				bytes[i * 2] = (byte) (sample >> 8);
				bytes[i * 2 + 1] = (byte) (sample >> 16);
			}
			line.write(bytes, 0, count * 2);
		}

		/** Closes the line; setRange opens a new one. */
		public void setActive(boolean active) {
			if (line != null) {
				line.close();
				line = null;
			}
		}

		/** Free room in the line, in samples. */
		public int getStatus(byte filterIndex) {
			// available() counts bytes, and each sample takes two.
			return line.available() >> 1;
		}
	}
}
