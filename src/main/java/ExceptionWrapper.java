/*
 * Turns a RuntimeException into a ProtocolException tagged with the failing method and its
 * arguments, and every other method here sends its own failures through that wrapper. An instance
 * is an open-addressing int hash that maps each key of the constructor's array to its index in
 * that array, and lookup answers queries against it. The static helpers read a length-capped
 * string from a ByteBuffer, load and cache animation definitions by id, find or create a
 * TileShading entry in Cache.dataCache, and null out the shared statics.
 */
import java.math.BigInteger;

final class ExceptionWrapper {

	/**
	 * Holds pairs of ints: the key at an even index and its array position at the next odd index.
	 * Both are -1 in an empty slot, and the number of pairs is a power of two.
	 */
	private int[] hashTable;


	static IndexedSprite spriteCache = null;
	static BigInteger rsaModulus = new BigInteger("7162900525229798032761816791230527296329313291232324290237849263501208207972894053929065636522363163621000728841182238772712427862772219676577293600221789");
	static {
		// The login block's RSA modulus; the setting client.rsaModulus replaces the code's.
		rsaModulus = new BigInteger(System.getProperty("client.rsaModulus", rsaModulus.toString()));
	}
	static Sprite[] entityTable;
	static int callCount = 0;
	static int errorCount = 0;
	static int lookupCount = 0;
	static int cacheHits = 0;
	static int scanCount = 0;
	static int wrapCount = 0;
	static int sequence = 0;
	static Sprite2 fullLabel = Assets.fromText("q8_full", true);
	static boolean enabled = false;



	/**
	 * Drops the static sprites, labels and modulus. Any code but 12 also calls readBytes with a
	 * null buffer. That read fails at once and returns the fallback label, so the call ends
	 * without coming back here.
	 */
	public static void releaseCaches(int code) {
		try {
			entityTable = null;
			spriteCache = null;
			rsaModulus = null;
			fullLabel = null;
			if (code != 12)
				readBytes(126, -58, null);
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.D(" + code + ')');
		}
	}

	ExceptionWrapper(int[] values) {
		boolean bool = client.debugFlag;
		try {
			// Java masks the shift count to five bits, so the operand is length >> 1. With five
			// keys the bound is 7, and size doubles 1, 2, 4, 8.
			int size = 1;
			// grow to a power of two above one and a half times the key count
			if (bool || size <= values.length - -(values.length >> -922129183))
				do
					size <<= 1;
				while (size <= values.length - -(values.length >> -922129183));
			// The table is twice the pair count because each slot holds a key and its index.
			// Filling it with -1 marks every slot empty.
			hashTable = new int[size + size];
			int index = 0;
			do {
				hashTable[index] = -1;
				index++;
			} while (index < size + size);
			int key = 0;
			if (bool || values.length > key)
				do {
					// The home slot is the key's low bits. Size exceeds 1.5 times the key count,
					// so probing always reaches a free slot. A duplicate key gets its own slot
					// further along the chain, and lookup returns the first one it meets.
					int slot = -1 + size & values[key];
					// linear probing for a free slot
					if (bool || hashTable[1 + slot + slot] != -1)
						do
							slot = -1 + size & slot - -1;
						while (hashTable[1 + slot + slot] != -1);
					hashTable[slot + slot] = values[key];
					hashTable[slot + slot + 1] = key;
					key++;
				} while (values.length > key);
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.<init>(" + (values != null ? "{...}" : "null") + ')');
		}
	}

	final int lookup(int key, int check) {
		try {
			// Any other check value returns 88 without searching.
			if (check != 29699)
				return 88;
			lookupCount++;
			int mask = -2 + hashTable.length;
			int slot;
			// The masked shift count is 1, so slot is the even index of the key's home pair: with
			// size 8, key 13 starts at index 10. The loop walks pairs, wrapping through the mask,
			// until the key matches or an empty key slot ends the search with -1.
			for (slot = mask & key << -930683423; ~hashTable[slot] != ~key; slot = mask & slot + 2) {
				if (hashTable[slot] == -1)
					return -1;
			}
			return hashTable[1 + slot];
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.B(" + key + ',' + check + ')');
		}
	}

	static final void updateObjectEntry(int offsetT, int bufferLength, int marker, int offsetQ, int offsetI,
			int offsetK,
			int offsetH, int offsetA, int offsetG, int offsetW) {
		boolean bool = client.debugFlag;
		try {
			scanCount++;
			TileShading entry = null;
			// Only marker -1 gets past this test, so the cache is always read with 118 and written
			// with 0.
			if (marker != -1)
				return;
			entry = (TileShading) Cache.dataCache.getLast(119 + marker);
			if (bool || entry != null)
				do {
					if (offsetK == entry.tileOffsetK && ~offsetG == ~entry.tileOffsetG
							&& ~entry.bufferLength == ~bufferLength
							&& ~entry.tileOffsetI == ~offsetI)
						break;
					entry = (TileShading) Cache.dataCache.previousCursor((byte) -19);
				} while (entry != null);
			// A miss creates the entry with the four key fields, hands it to
			// WallObject.updatePathing and appends it. Both paths then overwrite the five
			// remaining offsets.
			if (entry == null) {
				entry = new TileShading();
				entry.tileOffsetG = offsetG;
				entry.tileOffsetK = offsetK;
				entry.tileOffsetI = offsetI;
				entry.bufferLength = bufferLength;
				WallObject.updatePathing(9758, entry);
				Cache.dataCache.addLast(entry, ~marker);
			}
			entry.tileOffsetH = offsetH;
			entry.tileOffsetW = offsetW;
			entry.tileOffsetA = offsetA;
			entry.tileOffsetQ = offsetQ;
			entry.tileOffsetT = offsetT;
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.A(" + offsetT + ',' + bufferLength + ',' + marker + ',' + offsetQ + ','
					+ offsetI + ',' + offsetK + ',' + offsetH + ',' + offsetA + ',' + offsetG + ',' + offsetW
					+ ')');
		}
	}

	/**
	 * Reads a length-prefixed string, capped at length bytes, and advances buf.position by the bytes
	 * consumed. Any exception, including a null buf, yields cabbageLabel.
	 */
	static final Sprite2 readBytes(int length, int check, ByteBuffer buf) {
		try {
			wrapCount++;
			try {
				Sprite2 text = new Sprite2();
				text.length = buf.readUnsignedSmart((byte) 115);
				// A nonzero check first runs releaseCaches(95). That clears the statics and makes
				// a nested readBytes call with a null buffer, which returns the fallback label;
				// this call then carries on.
				if (check != 0)
					releaseCaches(95);
				// Caps the read length. With length 126, a prefix of 200 gives ~200 = -201 < -127,
				// so only 126 bytes are allocated.
				if (~text.length < ~length)
					text.length = length;
				text.bytes = new byte[text.length];
				// Advances by the count that fontBold.readBytes returns, not by text.length.
				buf.position += (UiAssets.fontBold.readBytes(buf.position, 0, text.bytes, buf.data, true, text.length));
				return text;
			} catch (Exception exception) {
				return SceneRenderer.cabbageLabel;
			}
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.C(" + length + ',' + check + ','
					+ (buf != null ? "{...}" : "null") + ')');
		}
	}

	static final AnimationDefinition getCachedDefinition(int check, int id) {
		try {
			// Any check but -1 first clears the statics through releaseCaches(-81).
			if (check != -1)
				releaseCaches(-81);
			cacheHits++;
			AnimationDefinition entityDef = (AnimationDefinition) EntityRegistry.cache.findEntry(-1, (long) id);
			if (entityDef != null)
				return entityDef;
			// With check -1 the last argument is 127, and the decode below gets 0.
			byte[] bs = Indices.archive.getFile(id, 12, check ^ 0xffffff80);
			entityDef = new AnimationDefinition();
			// A missing file still produces a fresh, undecoded definition, which is flagged and
			// passed to the cache under id just like a decoded one.
			if (bs != null) {
				ByteBuffer buf = new ByteBuffer(bs);
				entityDef.decodeModel(check + 1, buf);
			}
			entityDef.setRenderFlags(true);
			EntityRegistry.cache.releaseEntry(entityDef, id, 0);
			return entityDef;
		} catch (RuntimeException runtimeexception) {
			throw wrapException(runtimeexception, "i.E(" + check + ',' + id + ')');
		}
	}

	static final ProtocolException wrapException(Throwable throwable, String string) {
		try {
			errorCount++;
			// An exception of any other type gets a new wrapper. An existing ProtocolException is
			// returned as it is, with the tag appended after a space, so as it passes out through
			// nested callers its message collects one tag per frame, innermost first.
			if (!(throwable instanceof ProtocolException)) {
				return new ProtocolException(throwable, string);
			}
			ProtocolException wrapped = ((ProtocolException) throwable);
			wrapped.message = new StringBuffer(String.valueOf(wrapped.message)).append(' ')
					.append(string).toString();
			return wrapped;
		} catch (RuntimeException rethrown) {
			throw rethrown;
		}
	}


	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/**
	 * The side panel background ("invback" in the sprite archive), drawn at the panel's origin
	 * before the open tab (LinkedNodeList.resetState).
	 */
	static IndexedSprite monitor;
}
