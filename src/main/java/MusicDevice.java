import java.io.ByteArrayInputStream;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;

/**
 * The MIDI music device (Session.table). A sequencer plays the track and sends its events here
 * instead of to the synthesizer; volume controllers go through handleControl, which keeps the
 * channel volumes scaled by the master volume, and everything else is forwarded unchanged.
 * ClipMixer supplies the volume handling and the subclass the sending of its own messages, for
 * which sendShortMessage is provided.
 *
 * The class also holds statics the obfuscator placed here: the outgoing packet stream, the
 * subtitle of the map-loading box, the menu entry list with addMenuEntry and the walking step of
 * an entity (moveEntity).
 */
abstract class MusicDevice implements Receiver {

	/**
	 * Outgoing stream: the login block is built in it, then it is keyed with the session seeds
	 * and every game packet goes out through it.
	 */
	static PacketBuffer outBuffer = new PacketBuffer(5000);
	/** Subtitle of the "Loading - please wait." box once the map is built: "(100%)". */
	static Sprite2 titleFont = Assets.fromText("(X100(U(Y", true);

	/** Text of each menu entry; UiAssets.optionCount entries are in use. */
	static Sprite2[] menuTexts = new Sprite2[500];
	/** Action code of each menu entry, read when the entry is chosen. */
	static int[] menuOpcodes = new int[500];
	/** Identifier of each entry (loc uid, npc or player index, item id, ...). */
	static int[] menuIds = new int[500];
	/**
	 * First argument of each entry: a scene tile coordinate for scene entries, else 0 or a mouse
	 * position.
	 */
	static int[] menuArgsA = new int[500];
	/** Second argument of each entry (the other tile coordinate, or an interface id). */
	static int[] menuArgsB = new int[500];

	/** The synthesizer the sequencer output and the volume messages are sent to. */
	private Receiver synthesizer;
	/**
	 * Null once release has run; every track method tests it first and then does nothing, so a
	 * released device stays silent.
	 */
	private Sequencer sequencer;

	/**
	 * Appends a menu entry. argA, id, opcode and argB are stored for the entry's action; guard is
	 * the check value 4. A full list of 500 ignores further entries.
	 */
	static final void addMenuEntry(int argA, int guard, int id, int opcode, int argB, Sprite2 text) {
		if (UiAssets.optionCount >= 500) {
			return;
		}
		// Entries fill upward from 0 and the arrays are never cleared, so slots at or past
		// optionCount keep old values.
		int index = UiAssets.optionCount;
		menuTexts[index] = text;
		menuOpcodes[index] = opcode;
		menuIds[index] = id;
		menuArgsA[index] = argA;
		menuArgsB[index] = argB;
		UiAssets.optionCount++;
	}

	/**
	 * One cycle of walking along the queued path: moves entity toward the next tile (the last of
	 * pathX/pathY) and picks the movement animation. A tile more than two tiles away is jumped to.
	 * The step is 4 units a cycle, 2 while turning toward a new heading, 6 or 8 when more tiles are
	 * queued or the walk was held back, doubled for a run tile; a fast walk uses the run
	 * animation. A primary animation whose precedence forbids moving holds the walk and counts
	 * the held cycles in stepCounter. guard is the check value 4.
	 */
	static final void moveEntity(Entity entity, int guard) {
		// Stand animation unless a later step picks another, so an empty queue or a held walk
		// shows standing.
		entity.movementAnim = entity.standAnim;
		if (entity.pathLength == 0) {
			entity.stepCounter = 0;
			return;
		}
		if (entity.anim != -1 && entity.animDelay == 0) {
			AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, entity.anim);
			// savedStart counts the tiles already queued when the animation started. While some
			// are left renderPriority decides, afterwards shadingModeB; 0 holds the walk.
			if (entity.savedStart > 0 && sequence.renderPriority == 0) {
				entity.stepCounter++;
				return;
			}
			if (entity.savedStart <= 0 && sequence.shadingModeB == 0) {
				entity.stepCounter++;
				return;
			}
		}
		int x = entity.fineX;
		int y = entity.fineY;
		// Tile centre in fine units, 128 per tile plus half the size: a size-1 entity heading for
		// tile 10 targets 10 * 128 + 64 = 1344.
		int nextX = entity.pathX[entity.pathLength - 1] * 128 + entity.size * 64;
		int nextY = entity.pathY[entity.pathLength - 1] * 128 + entity.size * 64;
		// The snap returns without removing the tile; on the next cycle the distance is 0 and the
		// tile is dropped below.
		if (nextX - x > 256 || nextX - x < -256 || nextY - y > 256 || nextY - y < -256) {
			entity.fineX = nextX;
			entity.fineY = nextY;
			return;
		}
		// heading toward the tile: 0 south, 512 west, 1024 north, 1536 east, and the diagonals
		if (x < nextX) {
			if (y < nextY) {
				entity.targetYaw = 1280;
			} else if (y > nextY) {
				entity.targetYaw = 1792;
			} else {
				entity.targetYaw = 1536;
			}
		} else if (x > nextX) {
			if (y < nextY) {
				entity.targetYaw = 768;
			} else if (y > nextY) {
				entity.targetYaw = 256;
			} else {
				entity.targetYaw = 512;
			}
		} else if (y < nextY) {
			entity.targetYaw = 1024;
		} else {
			entity.targetYaw = 0;
		}
		// The animation follows the angle between the heading and the facing: within a quarter
		// turn walk, a quarter to three quarters sideways, beyond that backwards.
		int turn = entity.targetYaw - entity.yaw & 0x7ff;
		if (turn > 1024) {
			turn -= 2048;
		}
		int animation = entity.turnAroundAnim;
		if (turn >= -256 && turn <= 256) {
			animation = entity.walkAnim;
		} else if (turn >= 256 && turn < 768) {
			animation = entity.turnLeftAnim;
		} else if (turn >= -768 && turn <= -256) {
			animation = entity.turnRightAnim;
		}
		// Entities without a sideways or backward animation walk forward instead.
		if (animation == -1) {
			animation = entity.walkAnim;
		}
		entity.movementAnim = animation;
		int speed = 4;
		// Half speed only while still turning, with targetIndex -1 and a non-zero turnSpeed; the
		// queue checks below override it.
		if (entity.yaw != entity.targetYaw && entity.targetIndex == -1 && entity.turnSpeed != 0) {
			speed = 2;
		}
		if (entity.pathLength > 2) {
			speed = 6;
		}
		if (entity.pathLength > 3) {
			speed = 8;
		}
		// Each cycle at this catch-up speed pays back one held cycle, never on the last queued
		// tile.
		if (entity.stepCounter > 0 && entity.pathLength > 1) {
			speed = 8;
			entity.stepCounter--;
		}
		// Run flag of the tile being approached; 8 becomes 16.
		if (entity.pathRun[entity.pathLength - 1]) {
			speed <<= 1;
		}
		// Only the forward walk animation turns into running; sideways and backward ones are kept
		// at any speed.
		if (speed >= 8 && entity.movementAnim == entity.walkAnim && entity.runAnim != -1) {
			entity.movementAnim = entity.runAnim;
		}
		// Each axis moves and is clamped on its own, so a diagonal step moves speed units on both
		// axes and never overshoots the centre.
		if (x < nextX) {
			entity.fineX += speed;
			if (entity.fineX > nextX) {
				entity.fineX = nextX;
			}
		} else if (x > nextX) {
			entity.fineX -= speed;
			if (entity.fineX < nextX) {
				entity.fineX = nextX;
			}
		}
		if (y < nextY) {
			entity.fineY += speed;
			if (entity.fineY > nextY) {
				entity.fineY = nextY;
			}
		} else if (y > nextY) {
			entity.fineY -= speed;
			if (entity.fineY < nextY) {
				entity.fineY = nextY;
			}
		}
		// tile reached: drop it from the queue
		if (entity.fineX == nextX && entity.fineY == nextY) {
			entity.pathLength--;
			if (entity.savedStart > 0) {
				entity.savedStart--;
			}
		}
	}

	/**
	 * Opens the default synthesizer and a sequencer that is not connected to it, then routes the
	 * sequencer into this receiver. A machine without a MIDI device throws here (wrapped, since
	 * ClipMixer's implicit constructor cannot declare it), and the creator leaves Session.table
	 * null, which every music path checks.
	 */
	MusicDevice() {
		try {
			synthesizer = MidiSystem.getReceiver();
			// false: the sequencer is not wired to the default synthesizer, so this receiver is
			// its only output.
			sequencer = MidiSystem.getSequencer(false);
			sequencer.getTransmitter().setReceiver(this);
			sequencer.open();
		} catch (MidiUnavailableException e) {
			// Closes what was opened before the failure; release skips fields that are still null.
			release((byte) 10);
			throw new IllegalStateException(e);
		}
		resetChannels((byte) 20, -1L);
	}

	/** Implemented by ClipMixer: intercepts volume and reset controllers; true when consumed. */
	abstract boolean handleControl(int status, int data1, int data2, long timestamp);

	/** Implemented by ClipMixer: master volume back to 256 and every channel to 12800. */
	abstract void resetChannels(byte check, long timestamp);

	/** Implemented by ClipMixer: sets the master volume, less attenuation in 1/100 dB. */
	abstract void setVolume(int volume, long timestamp, int attenuation, byte check);

	/** Implemented by ClipMixer: all notes off, and with full every controller and program. */
	abstract void sendAllChannels(long timestamp, boolean full);

	/**
	 * Sends one three-byte message straight to the synthesizer; the subclass's sendMessage comes
	 * here. An invalid status is dropped.
	 */
	final void sendShortMessage(int status, int data1, int data2, long timestamp) {
		try {
			ShortMessage message = new ShortMessage();
			message.setMessage(status, data1, data2);
			synthesizer.send(message, timestamp);
		} catch (javax.sound.midi.InvalidMidiDataException e) {
			// not a valid short message: nothing to send
		}
	}

	/**
	 * Receives the sequencer's events. Three-byte messages are offered to handleControl first;
	 * the rest, and whatever it does not consume, go to the synthesizer.
	 */
	public final synchronized void send(MidiMessage message, long timestamp) {
		byte[] data = message.getMessage();
		// The status byte is masked to 0..255. Data bytes of short messages are 0..127, so they
		// pass unchanged as signed bytes. Longer messages are offered by their first three bytes.
		if (data.length < 3 || !handleControl(data[0] & 0xff, data[1], data[2], timestamp)) {
			synthesizer.send(message, timestamp);
		}
	}

	/**
	 * Part of Receiver: the sequencer's transmitter closing this receiver leaves the device open;
	 * release closes it.
	 */
	public final void close() {
	}

	/**
	 * Starts a track: data is a standard MIDI file, played at volume (256 full) and repeated
	 * while loop is set. Data that does not parse leaves the device silent.
	 */
	final void playData(boolean loop, int volume, byte guard, byte[] data) {
		if (sequencer == null) {
			return;
		}
		try {
			Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
			sequencer.setSequence(sequence);
			sequencer.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 0);
			// -1 means no timestamp, so the volume applies at once, before start plays the first
			// note.
			setVolume(volume, -1L, 0, (byte) 100);
			sequencer.start();
		} catch (Exception e) {
			// unreadable track: nothing plays
		}
	}

	/**
	 * Changes the volume of the playing track: the master volume becomes volume lowered by
	 * attenuation (1/100 dB, 0 for none).
	 */
	final void playTrack(int attenuation, byte guard, int volume) {
		if (sequencer == null) {
			return;
		}
		setVolume(volume, -1L, attenuation, (byte) 100);
	}

	/**
	 * Stops the track. Notes still sounding are released, so they die away instead of being cut;
	 * flush or reset silences the rest.
	 */
	final void stop(byte guard) {
		if (sequencer == null) {
			return;
		}
		sequencer.stop();
		// false sends notes off only, keeping controllers and programs for the next start.
		sendAllChannels(-1L, false);
	}

	/**
	 * Silences the synthesizer at once: all notes and sounds off, controllers reset, bank and
	 * program 0 on every channel.
	 */
	final void flush(byte guard) {
		if (sequencer == null) {
			return;
		}
		sendAllChannels(-1L, true);
	}

	/**
	 * Readies the device for a new track after a stop: everything is silenced as by flush and the
	 * channel volumes go back to their defaults.
	 */
	final void reset(byte guard) {
		if (sequencer == null) {
			return;
		}
		sendAllChannels(-1L, true);
		resetChannels((byte) 20, -1L);
	}

	/**
	 * Closes the sequencer and the synthesizer; the device cannot be used again.
	 */
	final void release(byte guard) {
		if (sequencer != null) {
			// The sequencer is closed first so it sends no more events into send, which would
			// otherwise reach the nulled synthesizer.
			sequencer.close();
			sequencer = null;
		}
		if (synthesizer != null) {
			synthesizer.close();
			synthesizer = null;
		}
	}
}
