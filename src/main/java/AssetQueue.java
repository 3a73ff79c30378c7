/**
 * Keeps a circular doubly linked list of Assets nodes around one sentinel, with tail insert, head
 * insert, peek and pop, and also holds loading-screen text sprites and tile tables as statics. The
 * list needs no empty-list special case because the sentinel links to itself when nothing is
 * queued. changeState moves GameLoader.initCount from one state to another, tearing down what the
 * old state used and setting up what the new one needs. flushPending walks Cache.entries
 * backwards, and clearAll nulls the statics so they can be collected.
 */
final class AssetQueue {
	static int linkSwaps;
	static Sprite2 gameScreenText;
	static int initCount;
	static int drawCount;
	static int nextCount;
	static int insertCount;
	static int pendingCount;
	static int stateCounter;
	static int unlinkCount;
	static boolean active;
	static ComponentContext iconCache;
	static int processCount;
	static int pollCount;
	static int[][] tileHeights;
	static int[] tileFlags;
	static long[] timestamps;
	/** Calls of the login step that found nothing to do yet; past 2000 the login times out. */
	static int resetIndex;
	static Sprite2 sideIconSprite;
	/**
	 * Sentinel of the list: its next is the head and its previous the tail, and the list is empty
	 * exactly when both point back at it.
	 */
	private Assets sentinel = new Assets();
	static SpriteCanvas cacheSlot;
	static Sprite2 inventoryBack;
	static WidgetCache loadingCache;
	private static Sprite2 loadingTextPlain;
	static Sprite2 noReplyText;
	static Sprite2 loadingMessage;

	/**
	 * Drops the static sprites, caches and tables so they can be collected; 27477 is the token
	 * that skips the extra initialize call.
	 */
	public static void clearAll(int token) {
		try {
			sideIconSprite = null;
			cacheSlot = null;
			inventoryBack = null;
			timestamps = null;
			loadingTextPlain = null;
			loadingCache = null;
			noReplyText = null;
			gameScreenText = null;
			tileHeights = null;
			loadingMessage = null;
			if (token != 27477) {
				initialize(-125);
			}
			iconCache = null;
			tileFlags = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.H(" + token + ')');
		}
	}

	/**
	 * Replaces Flags.nodeList with a fresh empty list, discarding whatever was queued there;
	 * callers pass a check above 32 for the plain reset.
	 */
	static final void initialize(int check) {
		try {
			Flags.nodeList = new LinkedNodeList();
			if (check <= 32) {
				clearAll(29);
			}
			drawCount++;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.B(" + check + ')');
		}
	}

	/**
	 * Appends node at the tail, between the old tail and the sentinel; a node still linked
	 * elsewhere is unlinked first so it is never in two places at once.
	 */
	final void insertAfter(Assets node, boolean flag) {
		try {
			if (node.previous != null) {
				node.unlink2(!flag);
			}

			linkSwaps++;
			// The old tail is read here, before the neighbours are pointed at node below, since
			// that step overwrites sentinel.previous.
			node.previous = sentinel.previous;
			node.next = sentinel;
			if (!flag) {
				return;
			}

			node.previous.next = node;
			node.next.previous = node;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.C(" + (node != null ? "{...}" : "null") + ',' + flag + ')');
		}
	}

	/**
	 * Prepends node at the head, right after the sentinel; only mode 0 skips the setScreen call.
	 */
	final void insertBefore(int mode, Assets node) {
		try {
			insertCount++;
			if (node.previous != null) {
				node.unlink2(false);
			}

			node.next = sentinel.next;
			if (mode != 0) {
				setScreen(-116, 124);
			}

			node.previous = sentinel;
			node.previous.next = node;
			node.next.previous = node;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.D(" + mode + ',' + (node != null ? "{...}" : "null") + ')');
		}
	}

	/**
	 * Peeks at the head without unlinking it; returns null when the list is empty (head is the
	 * sentinel) and also whenever check is above -20.
	 */
	final Assets nextNode(byte check) {
		try {
			Assets node = sentinel.next;

			nextCount++;
			if (check > -20) {
				return null;
			}

			return sentinel == node ? null : node;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.E(" + check + ')');
		}
	}

	/**
	 * Pops the head and returns it already unlinked, or null on an empty list; any check other
	 * than -162 returns null without touching the list.
	 */
	final Assets unlinkFirst(int check) {
		try {
			if (check != -162) {
				return null;
			} else {
				Assets node = sentinel.next;

				unlinkCount++;

				if (sentinel == node) {
					return null;
				} else {
					node.unlink2(false);

					return node;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.F(" + check + ')');
		}
	}

	/**
	 * Walks Cache.entries from the last entry back to the first; entries whose tileOffsetT is -1
	 * get tileOffsetA zeroed and go to WallObject.updatePathing, every other entry is unlinked.
	 */
	static final void flushPending(byte check) {
		try {
			processCount++;
			TileShading entry = (TileShading) Cache.entries.getLast(-84);

			while (entry != null) {
				if (entry.tileOffsetT == -1) {
					entry.tileOffsetA = 0;
					WallObject.updatePathing(9758, entry);
				} else {
					entry.unlink(true);
				}

				entry = (TileShading) Cache.entries.previousCursor((byte) -19);
			}

			if (check <= 48) {
				loadingTextPlain = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.A(" + check + ')');
		}
	}

	/**
	 * Counts the call and shows the given screen through Frame.show; 9721 is the check that keeps
	 * inventoryBack.
	 */
	static final void setScreen(int screen, int check) {
		try {
			initCount++;
			Frame.show(screen, 1);
			if (check != 9721) {
				inventoryBack = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.G(" + screen + ',' + check + ')');
		}
	}

	/**
	 * Asking for the state that is already current does nothing at all, not even the
	 * Session.running update.
	 */
	static final void changeState(int state, int checkId) {
		try {
			stateCounter++;
			if (checkId != 23626) {
				loadingMessage = null;
			}

			// ~a != ~b is the same test as a != b; the checks below read initCount before it is
			// overwritten, so they test the state being left.
			if (~state != ~GameLoader.initCount) {
				// ~initCount == -1 means initCount is 0.
				if (~GameLoader.initCount == -1) {
					NpcDefinition.resetCaches(15);
				}

				// Entering 20 or 40 restarts the login step counters; every other target closes
				// Display.stream if one is open.
				if (state == 20 || state == 40) {
					ChatSettings.loginStage = 0;
					resetIndex = 0;
					SceneState.frameSerial = 0;
				}

				if (state != 20 && state != 40) {
					if (Display.stream != null) {
						Display.stream.close(-32130);
					}
				}

				// Leaving 25 or 40 cleans up cached files and blanks the pixel buffer.
				if (GameLoader.initCount == 25 || GameLoader.initCount == 40) {
					CachedFile.cleanup(116);
					Canvas2.clearPixels();
				}

				if (GameLoader.initCount == 25) {
					Frame.drawMode = 1;
					Frame.refreshMode = 1;
					WidgetCache.flagState = 0;
					AnimationDefinition.viewMode = 0;
					TileRenderer.clipDepth = 0;
				}

				// Example: with checkId 23626, checkId - 23549 is 77, the same argument the other
				// clearStatics call passes.
				if (state == 0 || state == 35) {
					WidgetCache.clearStatics(checkId - 23549);
					WallObject.clearCaches(true);
					if (SpriteCanvas.currentInstance == null) {
						// The 765 by 503 surface is built only if none exists, so repeated entries
						// into 0 or 35 reuse it.
						SpriteCanvas.currentInstance = ComponentContext.createSurface(503, Messages.getCanvas(127), 3, 765);
					}
				}

				// States 5, 10 and 20 drop the surface and set up the display through
				// GameLoader.initDisplay; 25, 30 and 40 drop it and load through BzipTables.load
				// instead.
				if (state == 5 || state == 10 || state == 20) {
					SpriteCanvas.currentInstance = null;
					WidgetCache.clearStatics(77);
					GameLoader.initDisplay(Messages.getCanvas(116), ConnectionState.current, DiskWorker.activeBuffer, (byte) 123);
				}

				if (state == 25 || state == 30 || state == 40) {
					SpriteCanvas.currentInstance = null;
					WallObject.clearCaches(true);
					BzipTables.load(ConnectionState.current, 92, Messages.getCanvas(112));
				}

				// The new state is stored only after every exit check above has used the old one.
				GameLoader.initCount = state;
				Session.running = true;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.I(" + state + ',' + checkId + ')');
		}
	}

	static {
		// Fills the static text sprites and allocates a 104 by 104 grid of tile heights plus
		// fixed-size flag and timestamp tables.
		gameScreenText = Assets.fromText("Loaded gamescreen", true);
		pendingCount = 0;
		active = false;
		sideIconSprite = Assets.fromText("sideicons", true);
		tileHeights = new int[104][104];
		loadingCache = new WidgetCache(50);
		inventoryBack = Assets.fromText("invback", true);
		tileFlags = new int[4000];
		resetIndex = 0;
		loadingTextPlain = Assets.fromText("Loading)3)3)3 ", true);
		// loadingMessage starts as the same object as loadingTextPlain; clearing either field
		// leaves the other still pointing at it.
		loadingMessage = loadingTextPlain;
		timestamps = new long[100];
		noReplyText = Assets.fromText("No reply from loginserver)3", true);
	}

	/**
	 * The field initializer has already created the sentinel when this body runs; linking it to
	 * itself in both directions makes the list empty.
	 */
	public AssetQueue() {
		try {
			sentinel.previous = sentinel;
			sentinel.next = sentinel;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "v.<init>(" + ')');
		}
	}

	/** Command lines ("::") sent as packet 92. */
	static int spareCount;
}
