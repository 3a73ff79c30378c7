/**
 * A finished cache read waiting to be handed back to the archive that asked for it. The file
 * worker (DiskWorker.run) moves a served read request onto ListCache.registry, and
 * LinkedNodeList.processPending passes each one to target.receiveBlock on the game thread.
 * DiskRequest, the queued disk request, extends this node, so the same object travels from the
 * request queue to the delivery queue.
 */
class PendingUpdate extends Node {

	/** The archive that receives the data. Null for writes, which deliver nothing. */
	ResourceRequest target;

	/**
	 * The file's bytes: what a write stores, or what a read returned (null when the file is not
	 * on disk or the read failed).
	 */
	byte[] data;

	/** Id of the file (archive group) inside the store. */
	long entryId;

	/** The disk store the file is read from or written to. */
	FileCache store;
}
