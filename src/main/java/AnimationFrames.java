/**
 * The frames of one animation (one group of the frames archive), each decoded against its
 * skeleton (a file of the bases archive). CachedFile.loadArchive builds it once every file is
 * there, and ResourceRequest.lookupRecord caches it.
 *
 * A frame file starts with its skeleton id (u16) and the skeleton's slot count (u8), then one
 * flag byte per slot (bit 0, 1, 2: an x, y, z value follows), then the values as signed smarts.
 * A skeleton file holds its slot count (u8), each slot's transform type (u8: 0 origin, 1
 * translate, 2 rotate, 3 scale, 5 alpha), each slot's label count (u8) and then the labels (u8),
 * the vertex or face groups that the slot moves.
 *
 * The arrays are indexed by frame id (the file id within the group); a frame id that the group
 * does not hold has null entries. Model applies transform k of frame f as: slot
 * frameLabels[f][k], of type skeletonTypes[f][slot], on the groups skeletonLabels[f][slot], by
 * frameX/Y/Z[f][k].
 */
final class AnimationFrames extends Assets {

	/**
	 * Scratch space for one frame; no skeleton has more than 255 slots, and each flagged slot adds
	 * at most one extra origin transform.
	 */
	private static final int	MAX_TRANSFORMS	= 512;

	/**
	 * The skeleton slot of each transform of a frame, with its x, y and z values.
	 */
	int[][]		frameLabels;
	int[][]		frameX;
	int[][]		frameY;
	int[][]		frameZ;
	/**
	 * The transform type of each slot of the frame's skeleton (shared between frames of one
	 * skeleton).
	 */
	int[][]		skeletonTypes;
	/**
	 * The label groups of each slot of the frame's skeleton.
	 */
	int[][][]	skeletonLabels;
	/**
	 * True for a frame with an alpha (type 5) transform.
	 */
	boolean[]	alphaTransforms;

	/**
	 * Loads every frame of group id of the frames archive. baseIdFirst selects how a skeleton is
	 * addressed in the bases archive: as file id of group 0, or as group id with file 0. Throws
	 * when a file is missing or malformed; the caller then gives up on the set.
	 */
	AnimationFrames(ComponentContext frames, ComponentContext bases, int id, boolean baseIdFirst) {
		// The arrays are sized by the highest file id rather than the file count. For example, ids
		// {0, 2, 5} give 6 entries and leave 1, 3 and 4 null. An empty group gives empty arrays.
		int[] ids = frames.getFileIds(id, 40);
		int highest = -1;
		for (int index = 0; index < ids.length; index++) {
			if (ids[index] > highest)
				highest = ids[index];
		}
		int capacity = highest + 1;
		frameLabels = new int[capacity][];
		frameX = new int[capacity][];
		frameY = new int[capacity][];
		frameZ = new int[capacity][];
		skeletonTypes = new int[capacity][];
		skeletonLabels = new int[capacity][][];
		alphaTransforms = new boolean[capacity];
		// Frames of one set mostly share one skeleton, so each is decoded once.
		int[] loadedBaseIds = new int[ids.length];
		int[][] loadedTypes = new int[ids.length][];
		int[][][] loadedLabels = new int[ids.length][][];
		int loadedCount = 0;
		for (int index = 0; index < ids.length; index++) {
			int frame = ids[index];
			byte[] data = frames.getFile(frame, id, -1);
			// The skeleton id is a big-endian u16, so bytes 0x01 0x02 give 258.
			int baseId = (data[0] & 0xff) << 8 | data[1] & 0xff;
			int base = -1;
			for (int loaded = 0; loaded < loadedCount; loaded++) {
				if (loadedBaseIds[loaded] == baseId) {
					base = loaded;
					break;
				}
			}
			if (base == -1) {
				byte[] baseData;
				if (baseIdFirst)
					baseData = bases.getFile(baseId, 0, -1);
				else
					baseData = bases.getFile(0, baseId, -1);
				// The slot is taken before decodeBase runs. If decodeBase throws, the whole
				// constructor fails.
				base = loadedCount++;
				loadedBaseIds[base] = baseId;
				decodeBase(baseData, base, loadedTypes, loadedLabels);
			}
			// Frames of one skeleton share these arrays by reference, so a change made through one
			// frame shows in all of them.
			skeletonTypes[frame] = loadedTypes[base];
			skeletonLabels[frame] = loadedLabels[base];
			decodeFrame(frame, data, loadedTypes[base]);
		}
	}

	private static void decodeBase(byte[] data, int base, int[][] types, int[][][] labels) {
		int position = 0;
		int count = data[position++] & 0xff;
		int[] baseTypes = new int[count];
		int[][] baseLabels = new int[count][];
		for (int slot = 0; slot < count; slot++)
			baseTypes[slot] = data[position++] & 0xff;
		for (int slot = 0; slot < count; slot++)
			baseLabels[slot] = new int[data[position++] & 0xff];
		for (int slot = 0; slot < count; slot++) {
			for (int label = 0; label < baseLabels[slot].length; label++)
				baseLabels[slot][label] = data[position++] & 0xff;
		}
		types[base] = baseTypes;
		labels[base] = baseLabels;
	}

	/**
	 * A slot that moves anything but the origin pulls in the nearest earlier origin slot not yet
	 * used, with zero values, so the pivot is recomputed first. A scale slot defaults to 128 (1.0)
	 * on an axis without a value, every other slot to 0.
	 */
	private void decodeFrame(int frame, byte[] data, int[] types) {
		// The flags start after the 3 header bytes, and the values start after the flags. A count
		// of 4 puts the first value at byte 7.
		int flagPosition = 3;
		int count = data[2] & 0xff;
		int valuePosition = flagPosition + count;
		int[] slots = new int[MAX_TRANSFORMS];
		int[] xs = new int[MAX_TRANSFORMS];
		int[] ys = new int[MAX_TRANSFORMS];
		int[] zs = new int[MAX_TRANSFORMS];
		int lastSlot = -1;
		int transforms = 0;
		for (int slot = 0; slot < count; slot++) {
			int flags = data[flagPosition++] & 0xff;
			if (flags == 0)
				continue;
			// types[slot] throws when the frame lists more slots than its skeleton has.
			if (types[slot] != 0) {
				// The search stops at lastSlot, so an origin is added at most once per gap. With
				// types {0, 2} and only slot 1 flagged, the frame gets two transforms: origin 0
				// with zeros, then slot 1.
				for (int origin = slot - 1; origin > lastSlot; origin--) {
					if (types[origin] == 0) {
						slots[transforms] = origin;
						xs[transforms] = 0;
						ys[transforms] = 0;
						zs[transforms] = 0;
						transforms++;
						break;
					}
				}
			}
			slots[transforms] = slot;
			int fallback = types[slot] == 3 ? 128 : 0;
			if ((flags & 1) != 0) {
				xs[transforms] = smartAt(data, valuePosition);
				valuePosition += smartLength(data, valuePosition);
			} else
				xs[transforms] = fallback;
			if ((flags & 2) != 0) {
				ys[transforms] = smartAt(data, valuePosition);
				valuePosition += smartLength(data, valuePosition);
			} else
				ys[transforms] = fallback;
			if ((flags & 4) != 0) {
				zs[transforms] = smartAt(data, valuePosition);
				valuePosition += smartLength(data, valuePosition);
			} else
				zs[transforms] = fallback;
			lastSlot = slot;
			transforms++;
			if (types[slot] == 5)
				alphaTransforms[frame] = true;
		}
		// The values must use up the file exactly.
		if (valuePosition != data.length)
			throw new RuntimeException();
		frameLabels[frame] = new int[transforms];
		frameX[frame] = new int[transforms];
		frameY[frame] = new int[transforms];
		frameZ[frame] = new int[transforms];
		System.arraycopy(slots, 0, frameLabels[frame], 0, transforms);
		System.arraycopy(xs, 0, frameX[frame], 0, transforms);
		System.arraycopy(ys, 0, frameY[frame], 0, transforms);
		System.arraycopy(zs, 0, frameZ[frame], 0, transforms);
	}

	/**
	 * A signed smart: one byte below 128 gives -64..63, otherwise two bytes give -16384..16383.
	 */
	private static int smartAt(byte[] data, int position) {
		int peek = data[position] & 0xff;
		if (peek < 128)
			return peek - 64;
		// Two-byte values subtract 0xC000, so 0x80 0x00 gives -16384 and 0xFF 0xFF gives 16383.
		return ((peek << 8 | data[position + 1] & 0xff) - 49152);
	}

	private static int smartLength(byte[] data, int position) {
		return (data[position] & 0xff) < 128 ? 1 : 2;
	}

	/**
	 * True when the frame changes transparency (an alpha transform), so a model animated with it
	 * needs its own alpha values. The check is not used.
	 */
	final boolean hasTransform(byte check, int frame) {
		return alphaTransforms[frame];
	}
}
