/**
 * Keeps Node objects in a circular doubly linked list around a sentinel and offers head and tail
 * access, removal, insertion at either end or after a given node, and cursor walks in both
 * directions. getFirst or getLast sets the cursor field, and nextCursor or previousCursor then
 * returns and advances it until the sentinel is reached. The static part holds text sprites built
 * at class load and dropped by clearCaches. It also holds per-method call counters, a readiness
 * check and processPending, which drains ListCache.registry and hands each update to its target.
 * Every method wraps a RuntimeException with a tag naming the method and its arguments.
 */
final class LinkedNodeList {

	/**
	 * Each of the static int counters named after a method is incremented by that method, in some
	 * methods only after an early guard has passed.
	 */
	static int processCount;
	static int[] buffer;
	// Circular list head; its next and previous point to itself when the list is empty.
	Node sentinel = new Node();
	/**
	 * The node the next cursor step will return; it is null when no walk is active or a walk has
	 * ended at the sentinel.
	 */
	private Node cursor;
	static Sprite2 updateText;
	static Sprite2 reportAbuseText;
	static Sprite2 mText;
	static Sprite2 backRightSprite;
	static int resetCount;
	static Sprite2 fromPrefixText;
	static int insertAfterCount;
	static int clearCount;
	static int lastCount;
	static int pollFirstCount;
	static int validCount;
	static int firstCount;
	static Sprite2 muteOptionText;
	static int previousCount;
	static int pollLastCount;
	static Sprite2 loggedInText;
	static int pendingCount;
	static int nextCount;
	static int insertCount;
	static int addLastCount;

	static {
		// These sprites and the 500-int buffer are created once at class load; after clearCaches
		// they are null until something assigns them again.
		loggedInText = Assets.fromText("Your account is already logged in)3", true);
		updateText = Assets.fromText("Checking for updates )2 ", true);
		fromPrefixText = Assets.fromText("@bla@ from: @red@", true);
		reportAbuseText = Assets.fromText("Report abuse", true);
		buffer = new int[500];
		mText = Assets.fromText("M", true);
		backRightSprite = Assets.fromText("backright1", true);
		muteOptionText = Assets.fromText("Moderator option: Mute player for 48 hours: <OFF>", true);
	}

	/**
	 * Returns the cursor node and moves the cursor to its prevLink, so getLast followed by
	 * repeated calls walks from tail to head. The node comes back only when idx is -19; for any
	 * other value the cursor still moves but null is returned. Reaching the sentinel clears the
	 * cursor and returns null; restart with getLast before calling again.
	 */
	final Node previousCursor(byte idx) {
		try {
			Node cur = this.cursor;
			previousCount++;
			if (this.sentinel == cur) {
				this.cursor = null;
				return null;
			} else {
				this.cursor = cur.prevLink;
			}
			if (idx != -19) {
				return null;
			}
			return cur;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.E(" + idx + ')');
		}
	}

	/**
	 * Forward counterpart of previousCursor: after getFirst, repeated calls with 0 return the
	 * second, third and later nodes, then null at the sentinel. A nonzero argument still returns
	 * the node but clears the cursor, so the walk stops there.
	 */
	final Node nextCursor(int dummy) {
		try {
			nextCount++;
			Node cur = this.cursor;
			if (this.sentinel == cur) {
				this.cursor = null;
				return null;
			} else {
				this.cursor = cur.nextLink;
			}
			if (dummy != 0) {
				this.cursor = null;
			}
			return cur;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.L(" + dummy + ')');
		}
	}

	final void clear(byte byte0) {
		try {
			clearCount++;
			// Any value other than 8 first calls getLast, which only repositions the cursor.
			if (byte0 != 8) {
				this.getLast(-49);
			}
			while (true) {
				// The loop re-reads the tail on every pass and ends only when unlinking has left
				// the sentinel linked to itself.
				Node curNode = this.sentinel.prevLink;
				if (this.sentinel == curNode) {
					return;
				}
				curNode.unlink(true);
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.J(" + byte0 + ')');
		}
	}

	/**
	 * Returns the head without removing it and points the cursor at its successor, so nextCursor
	 * continues from the second node. On an empty list it returns null and clears the cursor; a
	 * nonzero i also sets the static updateText to null.
	 */
	final Node getFirst(int i) {
		try {
			firstCount++;
			Node curNode = this.sentinel.nextLink;
			if (i != 0) {
				updateText = null;
			}
			if (curNode == this.sentinel) {
				this.cursor = null;
				return null;
			} else {
				this.cursor = curNode.nextLink;
				return curNode;
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.B(" + i + ')');
		}
	}

	final Node pollFirst(byte i) {
		try {
			pollFirstCount++;
			// pollLast(-87) returns at once because its argument is nonzero, so this branch
			// removes nothing.
			if (i < 56) {
				this.pollLast(-87);
			}
			Node front = this.sentinel.nextLink;
			if (front == this.sentinel) {
				return null;
			} else {
				front.unlink(true);
				return front;
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.K(" + i + ')');
		}
	}

	final void addFirst(Node node, int i) {
		try {
			// A non-null nextLink marks the node as linked somewhere, so it is unlinked before
			// being spliced in here.
			if (node.nextLink != null) {
				node.unlink(true);
			}
			if (i != 0) {
				return;
			}
			insertCount++;
			node.prevLink = this.sentinel;
			node.nextLink = this.sentinel.nextLink;
			// The node's own links are set first so these two neighbour updates can reach the old
			// head and the sentinel through them.
			node.nextLink.prevLink = node;
			node.prevLink.nextLink = node;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.H(" + (node != null ? "{...}" : "null") + ',' + i + ')');
		}
	}

	/**
	 * An empty list is the sentinel pointing to itself both ways, which is what every empty check
	 * here tests.
	 */
	public LinkedNodeList() {
		try {
			this.sentinel.nextLink = this.sentinel;
			this.sentinel.prevLink = this.sentinel;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.<init>(" + ')');
		}
	}

	/**
	 * With i of 0 the node is spliced between the old tail and the sentinel and becomes the new
	 * tail.
	 */
	final void addLast(Node node, int i) {
		try {
			if (node.nextLink != null) {
				node.unlink(true);
			}

			node.nextLink = this.sentinel;
			addLastCount++;
			if (i != 0) {
				return;
			}

			node.prevLink = this.sentinel.prevLink;
			node.nextLink.prevLink = node;
			node.prevLink.nextLink = node;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.D(" + (node != null ? "{...}" : "null") + ',' + i + ')');
		}
	}

	/**
	 * Splices subject directly after object; passing the sentinel as object puts subject at the
	 * head. Callers pass i of 40 or more, and the method then returns right after the splice.
	 */
	final void insertAfter(byte i, Node subject, Node object) {
		try {
			if (subject.nextLink != null)
				subject.unlink(true);
			subject.nextLink = object.nextLink;
			insertAfterCount++;
			subject.prevLink = object;
			subject.nextLink.prevLink = subject;
			subject.prevLink.nextLink = subject;
			if (i >= 40) {
				return;
			}
			this.insertAfter((byte) 93, (Node) null, (Node) null);
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.G(" + i + ',' + (subject != null ? "{...}" : "null") + ','
					+ (object != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Returns true when force is set; otherwise it returns true only once Session.table is
	 * non-null.
	 */
	static final boolean isReady(boolean force) {
		try {
			validCount++;
			if (force) {
				return true;
			}
			if (Session.table == null) {
				return false;
			}
			return true;
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.F(" + force + ')');
		}
	}

	/**
	 * Removes and returns the tail, or null when the list is empty; any i other than 0 returns
	 * null without touching the list or the counter.
	 */
	final Node pollLast(int i) {
		try {
			if (i != 0) {
				return null;
			} else {
				pollLastCount++;
				Node tail = this.sentinel.prevLink;
				if (this.sentinel == tail) {
					return null;
				} else {
					tail.unlink(true);
					return tail;
				}
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.N(" + i + ')');
		}
	}

	/**
	 * Returns the tail without removing it and points the cursor at its predecessor for
	 * previousCursor; on an empty list it returns null and clears the cursor.
	 */
	final Node getLast(int i) {
		try {
			lastCount++;
			Node fromNode = this.sentinel.prevLink;
			if (fromNode == this.sentinel) {
				this.cursor = null;
				return null;
			} else {
				int x = -32 / ((42 - i) / 50);
				this.cursor = fromNode.prevLink;
				return fromNode;
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.I(" + i + ')');
		}
	}

	/**
	 * Sets every static sprite and the buffer to null.
	 */
	public static void clearCaches(byte idx) {
		try {
			loggedInText = null;
			buffer = null;
			reportAbuseText = null;
			fromPrefixText = null;
			mText = null;
			backRightSprite = null;
			muteOptionText = null;
			updateText = null;
			int check = -34 % ((idx - -50) / 43);
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.C(" + idx + ')');
		}
	}

	/**
	 * Does nothing when flags is 7 or less. Otherwise it takes updates from the tail of
	 * ListCache.registry one at a time and passes each one's data, entry id (narrowed to int) and
	 * store to its target's receiveBlock, until the registry is empty.
	 */
	static final void processPending(byte flags) {
		try {
			processCount++;
			if (flags <= 7) {
				return;
			}
			while (true) {
				PendingUpdate pendingUpdate;
				// Only the poll runs while holding the LockHolder.bufferPool monitor, so
				// receiveBlock is called with that lock released.
				synchronized (LockHolder.bufferPool) {
					pendingUpdate = (PendingUpdate) ListCache.registry.pollLast(0);
				}

				if (pendingUpdate == null) {
					return;
				}
				pendingUpdate.target.receiveBlock(pendingUpdate.data, false, (int) pendingUpdate.entryId, -126,
						pendingUpdate.store);
			}
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.M(" + flags + ')');
		}
	}

	/**
	 * Paints the panel buffer, draws the monitor at the origin and replaces FrameBuffer.pixels
	 * with the array Rasterizer.initBuffer returns for the old one. An i below 1 also sets
	 * updateText to null.
	 */
	static final void resetState(byte i) {
		try {
			Viewport.panel.paintBuffer(false);
			if (i < 1) {
				updateText = null;
			}
			ExceptionWrapper.monitor.drawClipped(0, 0);
			resetCount++;
			FrameBuffer.pixels = Rasterizer.initBuffer(FrameBuffer.pixels);
		} catch (RuntimeException erre) {
			throw ExceptionWrapper.wrapException(erre, "vc.A(" + i + ')');
		}
	}
}
