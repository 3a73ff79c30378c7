import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the game's update server: it serves the placeholder cache over the update
 * protocol of Protocol (handshake, status byte, 4-byte requests, each answered with
 * [archive u8][group u16] and the group's container). Requests are served in the order they
 * arrive; each one served, and each one that cannot be, is logged on one line of stdout.
 */
final class UpdateServer implements Runnable {

	/** The client's revision, the one its login block sends too (Node.processLogin). */
	private static final int REVISION = 412;
	/** The messages the code holds: logged in, logged out (VisibilityMap.sendRequest), XOR key (GameLoader.connect). */
	private static final int LOGGED_IN = 2;
	private static final int LOGGED_OUT = 3;
	private static final int SET_KEY = 4;

	private final ServerSocket server;
	private final PlaceholderCache cache;

	UpdateServer(int port, PlaceholderCache cache) throws IOException {
		this.server = new ServerSocket(port);
		this.cache = cache;
	}

	void start() {
		new Thread(this, "update server").start();
		System.out.println("update server: port " + server.getLocalPort());
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket), "update connection").start();
			} catch (IOException e) {
				System.out.println("update server: " + e);
				return;
			}
		}
	}

	private void serve(Socket socket) {
		String peer = socket.getRemoteSocketAddress().toString();
		try (Socket open = socket) {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			int opcode = in.readUnsignedByte();
			int revision = in.readInt();
			if (opcode != Protocol.UPDATE_HANDSHAKE || revision != REVISION) {
				System.out.println("update " + peer + ": refused handshake " + opcode + "/" + revision);
				return;
			}
			out.write(Protocol.UPDATE_OK);
			out.flush();
			System.out.println("update " + peer + ": connected");
			int key = 0;
			byte[] message = new byte[4];
			while (true) {
				in.readFully(message);
				opcode = message[0] & 0xff;
				if (opcode == Protocol.REQUEST_PREFETCH || opcode == Protocol.REQUEST_URGENT) {
					int archive = message[1] & 0xff;
					int group = (message[2] & 0xff) << 8 | message[3] & 0xff;
					String what = (opcode == Protocol.REQUEST_URGENT ? "urgent " : "prefetch ") + archive + "/" + group;
					byte[] container = cache.get(archive, group);
					if (container == null) {
						System.out.println("update " + peer + ": cannot serve " + what);
						continue;
					}
					byte[] response = new byte[3 + container.length];
					response[0] = (byte) archive;
					response[1] = (byte) (group >> 8);
					response[2] = (byte) group;
					System.arraycopy(container, 0, response, 3, container.length);
					if (key != 0) {
						for (int i = 0; i < response.length; i++)
							response[i] ^= key;
					}
					out.write(response);
					out.flush();
					System.out.println("update " + peer + ": served " + what + " (" + container.length + " bytes)");
				} else if (opcode == SET_KEY) {
					key = message[1] & 0xff;
				} else if (opcode != LOGGED_IN && opcode != LOGGED_OUT) {
					System.out.println("update " + peer + ": cannot serve message " + opcode);
				}
			}
		} catch (EOFException e) {
			System.out.println("update " + peer + ": closed");
		} catch (IOException e) {
			System.out.println("update " + peer + ": " + e);
		}
	}
}
