/**
 * A request handed to the HostLink worker thread: open a socket, start a thread or open a
 * URL. The caller gets it back at once and polls status: 0 while the worker has not served it,
 * 1 when value holds the result, 2 when the request failed. value is written before status, so a
 * caller that sees status 1 also sees the result.
 */
final class HostRequest {

	/** Next request in the factory's queue. */
	HostRequest next;

	/** 1 opens a socket, 2 starts a thread, 3 opens a URL stream. */
	int type;

	/** The port of a socket request, the priority of a thread request. */
	int intArg;

	/** The Runnable of a thread request, the URL of a stream request. */
	Object objectArg;

	/** 0 pending, 1 done, 2 failed. */
	volatile int status = 0;

	/**
	 * The result once status is 1: a Socket, the started Thread, or a DataInputStream on the
	 * URL.
	 */
	volatile Object value;
}
