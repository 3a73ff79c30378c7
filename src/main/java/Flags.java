import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base of the PCM output pump (PacedSoundOutput) with the two routines that pull samples out of
 * the sound mixer (SpotAnimation.audioBuffer): fillBuffer mixes the next block into an int
 * buffer and skipSamples lets the same time pass without output. Mixed values are 16-bit samples
 * scaled by 256 (24 significant bits); SoundOutput keeps bits 8 to 23.
 *
 * The class also holds statics the obfuscator placed here: the chat message lines, the map
 * region ids, the varbit archive, the update-server request queueing (notifyEntry), the
 * interface loader and the date formatter.
 */
abstract class Flags {

	/** Text of each of the 100 chat lines, newest first; a null line is empty. */
	static Sprite2[] messages = new Sprite2[100];
	/** Region ids (x << 8 | y, 64 tiles each) of the map squares around the player. */
	static int[] regionIds;
	/** Config archive the varbit definitions (group 14) are read from. */
	static ComponentContext slotArchive;
	static LinkedNodeList nodeList;
	/**
	 * Prefetch requests waiting to be sent to the update server, in sending order (the head goes
	 * first). The same requests are in AnimationDefinition.modelCache by key; urgent ones wait in
	 * GameState.pool instead and go before all of these.
	 */
	static AssetQueue pendingWriteQueue = new AssetQueue();
	/** Interface archive: one group per interface, one file per component. */
	static ComponentContext interfaceArchive;
	private static Sprite2[] monthNames;
	private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

	/**
	 * The output runs at sampleRate samples per second; the mixer and the pump pace themselves by
	 * it (VisibilityMap.decodeCount).
	 */
	Flags(int sampleRate) {
		// The constructor sets a static, so the most recently constructed pump sets the rate for
		// everyone.
		VisibilityMap.decodeCount = sampleRate;
	}

	/**
	 * Clears the first length samples of buffer and mixes every playing stream into them. Without
	 * a mixer the block stays silent.
	 */
	static final void fillBuffer(int[] buffer, int length) {
		// Zeroed first so that the block is silent when there is no mixer.
		for (int i = 0; i < length; i++) {
			buffer[i] = 0;
		}
		AudioMixer mixer = SpotAnimation.audioBuffer;
		if (mixer != null) {
			mixer.fillPixels(buffer, 0, length);
		}
	}

	/**
	 * Advances every playing stream by length samples without producing output, used while the
	 * output line is paused so that sounds keep their timing.
	 */
	static final void skipSamples(int length, boolean guard) {
		AudioMixer mixer = SpotAnimation.audioBuffer;
		if (mixer != null) {
			mixer.applyLevel(length);
		}
	}

	/**
	 * Stops the music track that is playing, if any (the device then counts down its release
	 * delay). guard is the check value -6602.
	 */
	static final void clearFlags(int guard) {
		ClipMixer.sendStream(-1, false, null, 16);
	}

	/**
	 * Queues a request to the update server for one group: groupId of archive archiveId (255 for
	 * the reference tables), to be checked against crc and delivered to archive with padding
	 * spare bytes at the end. Urgent requests go out before the prefetch queue. A request already
	 * queued or in flight is not queued twice; a queued prefetch asked for urgently is moved to
	 * the urgent table. guard is the check value -12381.
	 */
	static final void notifyEntry(byte padding, ResourceRequest archive, boolean urgent, int crc, int archiveId, int groupId, int guard) {
		// One key is used across every request table: archive in bits 16 and up, group below.
		// Archive 255, group 3 gives 0xFF0003.
		long key = ((long) archiveId << 16) + groupId;
		// queued urgent, or urgent in flight: it comes anyway
		if (GameState.pool.get(key, 72) != null) {
			return;
		}
		if (SpotAnimation.pendingNodes.get(key, 72) != null) {
			return;
		}
		TileRenderer request = (TileRenderer) AnimationDefinition.modelCache.get(key, 72);
		if (request != null) {
			if (urgent) {
				// off the prefetch queue and into the urgent table
				request.unlink2(false);
				GameState.pool.put(-7807, request, key);
				// The counters follow the request from the prefetch table to the urgent one.
				TileRenderer.tickCounter--;
				FrameStats.tickCount++;
			}
			return;
		}
		// Only a prefetch is skipped on a hit in SceneLoader.intCache; an urgent request is still
		// queued.
		if (!urgent && SceneLoader.intCache.get(key, 72) != null) {
			return;
		}
		request = new TileRenderer();
		request.request = archive;
		request.slotIndex = crc;
		request.flagByte = padding;
		if (urgent) {
			GameState.pool.put(-7807, request, key);
			FrameStats.tickCount++;
		} else {
			// A prefetch is kept both in the queue, for sending order, and in modelCache, for
			// lookup by key; both must be updated together.
			pendingWriteQueue.insertAfter(request, true);
			AnimationDefinition.modelCache.put(-7807, request, key);
			TileRenderer.tickCounter++;
		}
	}

	/**
	 * Makes sure every component of interface id is decoded into DiskRequest.interfaceComponents,
	 * fetching what is still missing. Returns false while any component's data is not available
	 * yet; the components already decoded are kept, so a later call only fetches the rest (also
	 * after Frame.show dropped some of them). guard is the check value 122.
	 */
	static final boolean loadInterface(int id, byte guard) {
		ComponentContext archive = interfaceArchive;
		InterfaceComponent[][] all = DiskRequest.interfaceComponents;
		// An id beyond the table counts as not loaded yet.
		InterfaceComponent[] components = all != null && id < all.length ? all[id] : null;
		if (components == null) {
			// the archive's index has not arrived yet
			if (archive == null || archive.pendingCounts == null || id >= archive.pendingCounts.length) {
				return false;
			}
			int groups = archive.pendingCounts.length;
			// The table grows to the archive's group count and keeps interfaces already decoded.
			if (all == null || all.length < groups) {
				InterfaceComponent[][] grown = new InterfaceComponent[groups][];
				if (all != null) {
					System.arraycopy(all, 0, grown, 0, all.length);
				}
				DiskRequest.interfaceComponents = all = grown;
			}
			// getStatus here sets the number of component slots.
			components = all[id] = new InterfaceComponent[archive.getStatus(0, id)];
		}
		boolean complete = true;
		for (int child = 0; child < components.length; child++) {
			if (components[child] != null) {
				continue;
			}
			byte[] data = archive == null ? null : archive.getFile(child, id, 127);
			if (data == null) {
				// The loop keeps going so every available component is still decoded in this call.
				complete = false;
				continue;
			}
			InterfaceComponent component = new InterfaceComponent();
			component.decode(new ByteBuffer(data));
			components[child] = component;
		}
		return complete;
	}

	/**
	 * Formats a day number as a date, day-Mon-year ("27-Feb-2002" for day 0): the days count
	 * from 27 February 2002, which is day 11745 after 1 January 1970. guard is an unchecked
	 * value (81 to 118 at the calls).
	 */
	static final Sprite2 formatNumber(int guard, int days) {
		// The month labels are built on first use. They are indexed by Calendar.MONTH, which
		// counts from 0 for January.
		if (monthNames == null) {
			monthNames = new Sprite2[] {ListCache.shortMonthLabel, Assets.fromText("Feb", true), NpcEntity.monthLabel,
					Assets.fromText("Apr", true), Assets.fromText("May", true), SceneObject.junLabel,
					Assets.fromText("Jul", true), Sprite2.augLabel, TileShading.separator, SpotAnimationDefinition.hbText,
					PlainTile.monthText, Assets.fromText("Dec", true)};
		}
		int day;
		int month;
		int year;
		// The calendar is one shared static, so setTime and the reads must not interleave between
		// threads.
		synchronized (calendar) {
			// Long arithmetic is needed because 11745 days in milliseconds is about 1.0e12, beyond
			// int. Day 0 is 27 Feb 2002 GMT.
			calendar.setTime(new Date(((long) days + 11745L) * 86400000L));
			day = calendar.get(Calendar.DAY_OF_MONTH);
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);
		}
		return TileShading.concatBuffers(-60, new Sprite2[] {SceneRenderer.loadLabel(day, -68), ItemDefinition.emptyModel,
				monthNames[month], ItemDefinition.emptyModel, SceneRenderer.loadLabel(year, -68)});
	}
}
