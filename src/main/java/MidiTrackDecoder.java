import java.io.ByteArrayOutputStream;

/**
 * Reads a music track from the cache as a standard MIDI file, the form MusicDevice.playData
 * plays.
 */
final class MidiTrackDecoder {

	/**
	 * Returns file fileId of group groupId of archive as a standard MIDI file, or null while
	 * the group is not loaded yet (SessionHandler.processPending then tries again on its next
	 * call). A track stored as a MIDI file ("MThd") is returned as it is. Otherwise it is in
	 * the cache's packed form, which keeps each kind of value in a stream of its own: first the
	 * status bytes of every track (the low 4 bits the event kind, the high 4 bits XORed into
	 * the channel; 7 ends a track, 23 is a tempo change), then the delta times, then the
	 * controller numbers, then the values by kind, mostly as deltas from the previous value of
	 * that kind; the last 3 bytes hold the track count and the time division. spare is the
	 * value staged with the request; the read does not need it. guard is the check value
	 * 23528.
	 */
	static final byte[] encode(int fileId, int spare, int groupId, ComponentContext archive, int guard) {
		if (archive == null) {
			return null;
		}
		byte[] data = archive.getFile(fileId, groupId, 127);
		if (data == null) {
			return null;
		}
		// The length check keeps a file shorter than 4 bytes from indexing past its end.
		if (data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
			return data;
		}
		return unpack(data);
	}

	/** Position in the packed track while its header streams are read. */
	private static int position;

	/** Unpacks a track in the cache's packed form into a standard MIDI file. */
	private static byte[] unpack(byte[] in) {
		// Last three bytes: track count, then a big-endian division; 0x02 0x01 0xE0 gives 2 tracks
		// and 480.
		int tracks = in[in.length - 3] & 0xff;
		int division = (in[in.length - 2] & 0xff) << 8 | in[in.length - 1] & 0xff;
		// Count the events of each kind; the status stream comes first.
		position = 0;
		int tempos = 0;
		int controls = 0;
		int noteOns = 0;
		int noteOffs = 0;
		int pitchBends = 0;
		int channelPressures = 0;
		int keyPressures = 0;
		int programs = 0;
		for (int track = 0; track < tracks; track++) {
			while (true) {
				// 7 and 23 are tested before the kind because both have low bits 7, which would
				// otherwise throw.
				int status = in[position++] & 0xff;
				if (status == 7) {
					break;
				}
				int kind = status & 15;
				if (status == 23) {
					tempos++;
				} else if (kind == 0) {
					noteOns++;
				} else if (kind == 1) {
					noteOffs++;
				} else if (kind == 2) {
					controls++;
				} else if (kind == 3) {
					pitchBends++;
				} else if (kind == 4) {
					channelPressures++;
				} else if (kind == 5) {
					keyPressures++;
				} else if (kind == 6) {
					programs++;
				} else {
					throw new RuntimeException();
				}
			}
		}
		// The delta times, one per event and one per track end.
		int deltaStart = position;
		// One extra delta per track, for its end-of-track marker.
		int eventCount = tracks + tempos + controls + noteOns + noteOffs + pitchBends + channelPressures + keyPressures + programs;
		for (int i = 0; i < eventCount; i++) {
			readVarInt(in);
		}
		// The controller numbers; sort the controller events by the stream their values are in.
		int controllerStart = position;
		int modulation = 0;
		int modulationFine = 0;
		int volume = 0;
		int volumeFine = 0;
		int pan = 0;
		int panFine = 0;
		int nrpnMsb = 0;
		int nrpnLsb = 0;
		int rpnMsb = 0;
		int rpnLsb = 0;
		int switches = 0;
		int others = 0;
		int controller = 0;
		for (int i = 0; i < controls; i++) {
			// Controller numbers are deltas modulo 128, so 125 then 5 gives 2.
			controller = controller + (in[position++] & 0xff) & 127;
			if (controller == 0 || controller == 32) {
				// bank selects share the program stream
				programs++;
			} else if (controller == 1) {
				modulation++;
			} else if (controller == 33) {
				modulationFine++;
			} else if (controller == 7) {
				volume++;
			} else if (controller == 39) {
				volumeFine++;
			} else if (controller == 10) {
				pan++;
			} else if (controller == 42) {
				panFine++;
			} else if (controller == 99) {
				nrpnMsb++;
			} else if (controller == 98) {
				nrpnLsb++;
			} else if (controller == 101) {
				rpnMsb++;
			} else if (controller == 100) {
				rpnLsb++;
			} else if (controller == 64 || controller == 65 || controller == 120 || controller == 121 || controller == 123) {
				switches++;
			} else {
				others++;
			}
		}
		// Where each value stream starts.
		int switchAt = position;
		// The stream order is fixed by the format; moving one shifts every later offset.
		position += switches;
		int keyPressureAt = position;
		position += keyPressures;
		int channelPressureAt = position;
		position += channelPressures;
		int pitchHighAt = position;
		position += pitchBends;
		int modulationAt = position;
		position += modulation;
		int volumeAt = position;
		position += volume;
		int panAt = position;
		position += pan;
		int noteAt = position;
		// Note on, note off and key pressure share one note stream, in event order.
		position += noteOns + noteOffs + keyPressures;
		int noteOnVelocityAt = position;
		position += noteOns;
		int otherAt = position;
		position += others;
		int noteOffVelocityAt = position;
		position += noteOffs;
		int modulationFineAt = position;
		position += modulationFine;
		int volumeFineAt = position;
		position += volumeFine;
		int panFineAt = position;
		position += panFine;
		int programAt = position;
		position += programs;
		int pitchLowAt = position;
		position += pitchBends;
		int nrpnMsbAt = position;
		position += nrpnMsb;
		int nrpnLsbAt = position;
		position += nrpnLsb;
		int rpnMsbAt = position;
		position += rpnMsb;
		int rpnLsbAt = position;
		position += rpnLsb;
		// Tempos take the rest, 3 bytes each.
		int tempoAt = position;

		// Only a starting capacity; the stream grows as needed.
		ByteArrayOutputStream midi = new ByteArrayOutputStream(in.length * 2 + 14 + tracks * 10);
		writeInt(midi, 0x4d546864); // "MThd"
		writeInt(midi, 6);
		// Format 1 for several tracks, format 0 for one.
		writeShort(midi, tracks > 1 ? 1 : 0);
		writeShort(midi, tracks);
		writeShort(midi, division);
		// The delta stream is now read in step with the status stream, which starts at byte 0.
		position = deltaStart;
		int statusAt = 0;
		int channel = 0;
		int note = 0;
		int noteOnVelocity = 0;
		int noteOffVelocity = 0;
		int pitch = 0;
		int channelPressure = 0;
		int keyPressure = 0;
		int[] controllerValues = new int[128];
		// Restarts at 0 so the deltas decode the same as in the counting pass.
		controller = 0;
		for (int track = 0; track < tracks; track++) {
			ByteArrayOutputStream events = new ByteArrayOutputStream();
			// Reset per track so each track's first event writes its status byte.
			int lastStatus = -1;
			while (true) {
				writeVarInt(events, readVarInt(in));
				int status = in[statusAt++] & 0xff;
				// a repeated status is left out (running status)
				boolean newStatus = status != lastStatus;
				// Only low bits are kept, so a status with nonzero high bits (a channel change)
				// never matches and always writes a status byte.
				lastStatus = status & 15;
				if (status == 7) {
					if (newStatus) {
						events.write(0xff);
					}
					events.write(0x2f);
					events.write(0);
					break;
				}
				if (status == 23) {
					if (newStatus) {
						events.write(0xff);
					}
					events.write(0x51);
					events.write(3);
					events.write(in[tempoAt++]);
					events.write(in[tempoAt++]);
					events.write(in[tempoAt++]);
					continue;
				}
				// The channel persists across events and tracks; channel 2 with status 0x30
				// becomes 1.
				channel ^= status >> 4;
				int kind = status & 15;
				if (kind == 0) {
					if (newStatus) {
						events.write(0x90 + channel);
					}
					// Signed deltas; note 60 plus byte -2 gives 58, masked to 7 bits on output.
					note += in[noteAt++];
					noteOnVelocity += in[noteOnVelocityAt++];
					events.write(note & 127);
					events.write(noteOnVelocity & 127);
				} else if (kind == 1) {
					if (newStatus) {
						events.write(0x80 + channel);
					}
					note += in[noteAt++];
					noteOffVelocity += in[noteOffVelocityAt++];
					events.write(note & 127);
					events.write(noteOffVelocity & 127);
				} else if (kind == 2) {
					if (newStatus) {
						events.write(0xb0 + channel);
					}
					controller = controller + in[controllerStart++] & 127;
					events.write(controller);
					byte delta;
					if (controller == 0 || controller == 32) {
						delta = in[programAt++];
					} else if (controller == 1) {
						delta = in[modulationAt++];
					} else if (controller == 33) {
						delta = in[modulationFineAt++];
					} else if (controller == 7) {
						delta = in[volumeAt++];
					} else if (controller == 39) {
						delta = in[volumeFineAt++];
					} else if (controller == 10) {
						delta = in[panAt++];
					} else if (controller == 42) {
						delta = in[panFineAt++];
					} else if (controller == 99) {
						delta = in[nrpnMsbAt++];
					} else if (controller == 98) {
						delta = in[nrpnLsbAt++];
					} else if (controller == 101) {
						delta = in[rpnMsbAt++];
					} else if (controller == 100) {
						delta = in[rpnLsbAt++];
					} else if (controller == 64 || controller == 65 || controller == 120 || controller == 121 || controller == 123) {
						delta = in[switchAt++];
					} else {
						delta = in[otherAt++];
					}
					// Each controller number keeps its own running value, across channels and
					// tracks.
					controllerValues[controller] += delta;
					events.write(controllerValues[controller] & 127);
				} else if (kind == 3) {
					if (newStatus) {
						events.write(0xe0 + channel);
					}
					pitch += in[pitchLowAt++];
					// Fourteen bits: 8192 is written as low 0, high 64.
					pitch += in[pitchHighAt++] << 7;
					events.write(pitch & 127);
					events.write(pitch >> 7 & 127);
				} else if (kind == 4) {
					if (newStatus) {
						events.write(0xd0 + channel);
					}
					channelPressure += in[channelPressureAt++];
					events.write(channelPressure & 127);
				} else if (kind == 5) {
					if (newStatus) {
						events.write(0xa0 + channel);
					}
					note += in[noteAt++];
					keyPressure += in[keyPressureAt++];
					events.write(note & 127);
					events.write(keyPressure & 127);
				} else {
					if (newStatus) {
						events.write(0xc0 + channel);
					}
					// The program number is written as stored, not as a delta.
					events.write(in[programAt++]);
				}
			}
			writeInt(midi, 0x4d54726b); // "MTrk"
			// The chunk length comes first, so each track is built in full before copying.
			writeInt(midi, events.size());
			byte[] bytes = events.toByteArray();
			midi.write(bytes, 0, bytes.length);
		}
		return midi.toByteArray();
	}

	/** Reads a variable-length number: 7 bits a byte, most significant first, bit 8 set on all but the last. */
	private static int readVarInt(byte[] in) {
		int value = 0;
		// Bytes are signed, so a negative byte has its continuation bit set: 0x81 0x00 reads as
		// 128.
		int b = in[position++];
		while (b < 0) {
			value = (value | b & 127) << 7;
			b = in[position++];
		}
		return value | b;
	}

	/**
	 * Writes the number in as few 7-bit bytes as it needs: 200 becomes 0x81 0x48.
	 */
	private static void writeVarInt(ByteArrayOutputStream out, int value) {
		if ((value & ~127) != 0) {
			if ((value & ~16383) != 0) {
				if ((value & ~2097151) != 0) {
					if ((value & ~268435455) != 0) {
						out.write(value >>> 28 | 128);
					}
					out.write(value >>> 21 | 128);
				}
				out.write(value >>> 14 | 128);
			}
			out.write(value >>> 7 | 128);
		}
		out.write(value & 127);
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		// Big-endian; write keeps only the low 8 bits of each value.
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value >>> 8);
		out.write(value);
	}
}
