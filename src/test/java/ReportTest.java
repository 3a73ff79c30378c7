/*
 * Runs the client's error reporter against a local server socket that serves as the applet's code
 * base, and checks the request line it sends. It also fills a mouse recorder with 70 positions and
 * checks the packet written for them and the entries left queued.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * What the client reports of itself: an error (SceneTile.reportError) as a request under the
 * applet's code base, and the mouse positions the recorder (Projectile.pending) took as the
 * packet GamePackets.sendMouseSamples writes.
 */
class ReportTest {

	static {
		// The applet needs no display to exist, only AWT not to be headless (this class runs in
		// a JVM of its own: see the build's surefire settings).
		System.setProperty("java.awt.headless", "false");
	}

	@Test
	void errorReportCarriesTheClientsFields() throws Exception {
		// Port 0 lets the system pick a free port, which the code base URL then names.
		try (ServerSocket server = new ServerSocket(0)) {
			System.setProperty("client.codeBase", "http://localhost:" + server.getLocalPort() + "/");
			Launcher.instance = new HostLink(new client(), 0);
			NpcEntity.lastTime = Assets.fromText("tester", true).encodeBase37(37);
			// The report waits on the HTTP exchange, so it runs on its own thread while this one
			// accepts the connection and answers.
			Thread reporter = new Thread(() -> SceneTile.reportError(16, "at: a&b#c@d", new RuntimeException()));
			reporter.start();
			try (Socket socket = server.accept()) {
				String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1")).readLine();
				assertTrue(request.startsWith("GET /clienterror.ws?c=412&u=" + NpcEntity.lastTime + "&v1=" + System.getProperty("java.vendor")
						+ "&v2=" + System.getProperty("java.version") + "&e=ReportTest"), request);
				// The text "at: a&b#c@d" is expected to arrive as "at. a_b_c_d".
				assertTrue(request.endsWith(" | java.lang.RuntimeException | at. a_b_c_d HTTP/1.1"), request);
				// The reply lets the reporter finish, and the join below checks that it ended
				// within 5 seconds.
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n0".getBytes("ISO-8859-1"));
			}
			reporter.join(5000);
			assertFalse(reporter.isAlive());
		} finally {
			System.clearProperty("client.codeBase");
		}
	}

	@Test
	void recordedPositionsGoOutAtMost63APacketAndTheRestWait() {
		int[] seeds = {1, 2, 3, 4};
		// The reading buffer below gets the same seeds, so it can read back the opcode written
		// here.
		MusicDevice.outBuffer.writeKeys(27, seeds.clone());
		MusicDevice.outBuffer.position = 0;
		MouseRecorder recorder = new MouseRecorder();
		for (int i = 0; i < 70; i++) {
			recorder.queuedTypes[i] = i;
			recorder.queuedArgs[i] = 1000 + i;
		}
		recorder.queueIndex = 70;
		Projectile.pending = recorder;
		try {
			// At 3 × MOUSE_SAMPLE_TICKS + 1 nothing is written; at 4 × MOUSE_SAMPLE_TICKS the
			// packet goes out.
			MouseRecorder.worldOffset = Protocol.MOUSE_SAMPLE_TICKS * 3 + 1;
			GamePackets.sendMouseSamples();
			assertEquals(0, MusicDevice.outBuffer.position);
			MouseRecorder.worldOffset = Protocol.MOUSE_SAMPLE_TICKS * 4;
			GamePackets.sendMouseSamples();
			PacketBuffer sent = new PacketBuffer(5000);
			sent.writeKeys(27, seeds.clone());
			System.arraycopy(MusicDevice.outBuffer.data, 0, sent.data, 0, MusicDevice.outBuffer.position);
			assertEquals(Protocol.MOUSE_SAMPLES, sent.readOpcode(true));
			// The size is 4 bytes for each of the 63 positions: 4 × 63 = 252.
			assertEquals(4 * 63, sent.readUnsignedByte(10260));
			for (int i = 0; i < 63; i++) {
				assertEquals(i, sent.readUnsignedShort(true));
				assertEquals(1000 + i, sent.readUnsignedShort(true));
			}
			assertEquals(MusicDevice.outBuffer.position, sent.position);
			// 70 queued minus 63 sent leaves 7, moved to the front: slot 0 now holds entry 63
			// (type 63, argument 1063).
			assertEquals(7, recorder.queueIndex);
			assertEquals(63, recorder.queuedTypes[0]);
			assertEquals(1063, recorder.queuedArgs[0]);
		} finally {
			Projectile.pending = null;
			MusicDevice.outBuffer.position = 0;
		}
	}
}
