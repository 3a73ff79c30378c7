/**
 * Decoder for headerless bzip2 streams.
 */
final class Bzip2Decompressor {

	/**
	 * Shared decoder state. decompress locks on it, so calls run one at a time. Once release sets
	 * it to null, the synchronized statement would throw NullPointerException.
	 */
	private static SceneLoader state = new SceneLoader();

	/**
	 * Keeps a bit accumulator in tileCount whose low planeCount bits are valid. It appends bytes
	 * from colorData at groupIndex until count bits are held, then returns them most significant
	 * first. For count 3 with 8 bits held it returns tileCount >> 5 & 7 and keeps 5 bits.
	 * sampleCount counts the bytes taken.
	 */
	private static final int readBits(int count, SceneLoader stream) {
		for (;;) {
			if (stream.planeCount >= count) {
				int value = stream.tileCount >> stream.planeCount - count
						& (1 << count) - 1;
				stream.planeCount -= count;
				return value;
			}
			stream.tileCount = stream.tileCount << 8
					| stream.colorData[stream.groupIndex] & 0xff;
			stream.planeCount += 8;
			stream.groupIndex++;
			stream.sampleCount++;
		}
	}

	/**
	 * Builds canonical Huffman decode tables. perm lists the symbols by length, then by number;
	 * limit[i] is the largest i-bit code; base[i] is subtracted from an i-bit code to index perm.
	 * For lengths 1, 2, 2 on symbols 0, 1, 2, limit[1] is 0, limit[2] is 3 and base[2] is 1, so
	 * the 2-bit code 2 gives perm[1], symbol 1. The 23 slots allow lengths up to 21.
	 */
	private static final void createHuffmanTables(int[] limit, int[] base, int[] perm,
			byte[] length, int minLen, int maxLen, int alphaSize) {
		int count = 0;
		for (int i = minLen; i <= maxLen; i++) {
			for (int j = 0; j < alphaSize; j++) {
				if (length[j] == i) {
					perm[count] = j;
					count++;
				}
			}
		}
		for (int i = 0; i < 23; i++)
			base[i] = 0;
		for (int i = 0; i < alphaSize; i++)
			base[length[i] + 1]++;
		for (int i = 1; i < 23; i++)
			base[i] += base[i - 1];
		for (int i = 0; i < 23; i++)
			limit[i] = 0;
		int code = 0;
		// code starts each pass as the first code of length i. Adding that length's symbol count,
		// minus one, gives its last code, and doubling gives the first code one bit longer.
		for (int i = minLen; i <= maxLen; i++) {
			code += base[i + 1] - base[i];
			limit[i] = code - 1;
			code <<= 1;
		}
		for (int i = minLen + 1; i <= maxLen; i++)
			base[i] = (limit[i - 1] + 1 << 1) - base[i];
	}

	/**
	 * Follows the links in BzipTables.table, where each entry holds a byte in its low 8 bits and
	 * the next index above them. It undoes bzip2's first run-length step, in which four equal
	 * bytes are followed by a count of extra copies. It writes into dataBuffer until posZ is used
	 * up or the block ends. A pending run is kept in offsetY and the read-ahead byte in posY for
	 * the next call.
	 */
	private static final void decodeSymbols(SceneLoader stream) {
		byte firstSymbol = stream.opcode;
		int runLength = stream.offsetY;
		int blocksUsed = stream.posX;
		int positionsSoFar = stream.posY;
		int[] data = BzipTables.table;
		int tableIndex = stream.tileFlags;
		byte[] array = stream.dataBuffer;
		int index = stream.bitPos;
		int availOut = stream.posZ;
		int availOutInit = availOut;
		int blockEnd = stream.offsetX + 1;
		decode: while (true) {
			flush: {
				// write out what is left of the pending run
				if (runLength > 0) {
					while (availOut != 0) {
						// If room runs out first, the rest stays in runLength and the outer break
						// saves it. Writing the last copy leaves flush so that further bytes are
						// read.
						if (runLength != 1) {
							array[index] = firstSymbol;
							runLength--;
							index++;
							availOut--;
							continue;
						}
						if (availOut == 0) {
							runLength = 1;
							break;
						}
						array[index] = firstSymbol;
						index++;
						availOut--;
						break flush;
					}
					break;
				}
			}
			boolean single = true;
			while (true) {
				// Two equal bytes were seen. A third raises the run to 3; a fourth means the next
				// entry is a count, so A A A A then 5 gives runLength 9 and the entry after the
				// count becomes the read-ahead byte. The run is written at the top of decode.
				if (!single) {
					runLength = 2;
					int tmp_to_write_in = data[tableIndex];
					byte symbol = (byte) (tmp_to_write_in & 0xff);
					tableIndex = tmp_to_write_in >> 8;
					if (++blocksUsed != blockEnd) {
						if (symbol != positionsSoFar) {
							positionsSoFar = symbol;
						} else {
							runLength = 3;
							int tmp_to_write_in2 = data[tableIndex];
							byte secondSymbol = (byte) (tmp_to_write_in2 & 0xff);
							tableIndex = tmp_to_write_in2 >> 8;
							if (++blocksUsed != blockEnd) {
								if (secondSymbol != positionsSoFar) {
									positionsSoFar = secondSymbol;
								} else {
									int tmp_to_write_in3 = data[tableIndex];
									byte extraLength = (byte) (tmp_to_write_in3 & 0xff);
									int nextIndex = tmp_to_write_in3 >> 8;
									blocksUsed++;
									runLength = (extraLength & 0xff) + 4;
									int tmp_to_write_in4 = data[nextIndex];
									positionsSoFar = (byte) (tmp_to_write_in4 & 0xff);
									tableIndex = tmp_to_write_in4 >> 8;
									blocksUsed++;
								}
							}
						}
					}
					continue decode;
				}
				single = false;
				// posX reaching count plus one means the last read lies past the block. That entry
				// is never written, and runLength 0 marks the block as done.
				if (blocksUsed == blockEnd) {
					runLength = 0;
					break;
				}
				firstSymbol = (byte) positionsSoFar;
				int tmp_to_write_in5 = data[tableIndex];
				byte symbol = (byte) (tmp_to_write_in5 & 0xff);
				tableIndex = tmp_to_write_in5 >> 8;
				blocksUsed++;
				if (symbol != positionsSoFar) {
					positionsSoFar = symbol;
					// With no room left, the byte is kept as a run of one for the next call.
					if (availOut == 0) {
						runLength = 1;
						break;
					}
					array[index] = firstSymbol;
					index++;
					availOut--;
					single = true;
				} else if (blocksUsed == blockEnd) {
					if (availOut == 0) {
						runLength = 1;
						break;
					}
					array[index] = firstSymbol;
					index++;
					availOut--;
					single = true;
				}
			}
			break;
		}
		// Adds the bytes written in this call to the running total in levelIndex.
		availOutInit -= availOut;
		stream.levelIndex += availOutInit;
		stream.opcode = firstSymbol;
		stream.offsetY = runLength;
		stream.posX = blocksUsed;
		stream.posY = positionsSoFar;
		BzipTables.table = data;
		stream.tileFlags = tableIndex;
		stream.dataBuffer = array;
		stream.bitPos = index;
		stream.posZ = availOut;
	}

	public static void release() {
		state = null;
	}

	/**
	 * Decodes each block in turn: the header, a 24-bit start pointer into fillIndex, the used byte
	 * values, the group selectors and the code lengths. Huffman, run and move-to-front decoding
	 * then fill BzipTables.table, whose sort links are built before decodeSymbols writes the
	 * bytes.
	 */
	private static final void decodeBlocks(SceneLoader stream) {
		int minLen = 0;
		int[] limit = null;
		int[] base = null;
		int[] perm = null;
		stream.cursor = 1;
		if (BzipTables.table == null)
			BzipTables.table = new int[100000 * stream.cursor];
		boolean more = true;
		while (more) {
			byte header = readByte(stream);
			// 0x17 starts bzip2's end-of-stream marker. For a block, the nine reads below skip the
			// rest of its six-byte marker and its four-byte checksum.
			if (header == '\u0017')
				break;
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readByte(stream);
			readBit(stream);
			stream.fillIndex = 0;
			byte value = readByte(stream);
			stream.fillIndex = stream.fillIndex << 8 | value & 0xff;
			value = readByte(stream);
			stream.fillIndex = stream.fillIndex << 8 | value & 0xff;
			value = readByte(stream);
			stream.fillIndex = stream.fillIndex << 8 | value & 0xff;
			for (int i = 0; i < 16; i++) {
				byte flag = readBit(stream);
				if (flag == 1)
					stream.visited[i] = true;
				else
					stream.visited[i] = false;
			}
			for (int i = 0; i < 256; i++)
				stream.activeFlags[i] = false;
			for (int i = 0; i < 16; i++) {
				if (stream.visited[i]) {
					for (int j = 0; j < 16; j++) {
						byte flag = readBit(stream);
						if (flag == 1)
							stream.activeFlags[i * 16 + j] = true;
					}
				}
			}
			makeSeqToUnseq(stream);
			// Symbols 0 and 1 encode runs, symbols 2 through heightBase are move-to-front
			// positions 1 onward, and heightBase plus 1 ends the block.
			int alphaSize = stream.heightBase + 2;
			int groupCount = readBits(3, stream);
			int selectorCount = readBits(15, stream);
			for (int i = 0; i < selectorCount; i++) {
				int position = 0;
				for (;;) {
					value = readBit(stream);
					if (value == 0)
						break;
					position++;
				}
				stream.rawBuffer[i] = (byte) position;
			}
			byte[] order = new byte[6];
			for (byte group = 0; group < groupCount; group++)
				order[group] = group;
			for (int i = 0; i < selectorCount; i++) {
				byte position = stream.rawBuffer[i];
				byte selected = order[position];
				for (; position > 0; position--)
					order[position] = order[position - 1];
				order[0] = selected;
				stream.inputBuffer[i] = selected;
			}
			for (int group = 0; group < groupCount; group++) {
				// Each symbol's length starts from the previous one. The bit pair 10 adds one and
				// 11 subtracts one, until a 0 bit ends the symbol.
				int length = readBits(5, stream);
				for (int i = 0; i < alphaSize; i++) {
					for (;;) {
						value = readBit(stream);
						if (value == 0)
							break;
						value = readBit(stream);
						if (value == 0)
							length++;
						else
							length--;
					}
					stream.bufferRows[group][i] = (byte) length;
				}
			}
			for (int group = 0; group < groupCount; group++) {
				byte min = 32;
				byte max = 0;
				for (int i = 0; i < alphaSize; i++) {
					if (stream.bufferRows[group][i] > max)
						max = stream.bufferRows[group][i];
					if (stream.bufferRows[group][i] < min)
						min = stream.bufferRows[group][i];
				}
				createHuffmanTables(stream.rowTable[group],
						stream.weightTable[group],
						stream.regionIds[group],
						stream.bufferRows[group], min, max, alphaSize);
				stream.lightValues[group] = min;
			}
			int endOfBlock = stream.heightBase + 1;
			int groupIndex = -1;
			int groupPos = 0;
			for (int i = 0; i <= 255; i++)
				stream.objectIds[i] = 0;
			// The move-to-front list lives in outputBuffer as 16 sublists of 16 entries. Sublist i
			// starts at shadowBuffer[i], first 3840 + 16 * i, and holds indices into auxBuffer.
			int slot = 4095;
			for (int i = 15; i >= 0; i--) {
				for (int j = 15; j >= 0; j--) {
					stream.outputBuffer[slot] = (byte) (i * 16 + j);
					slot--;
				}
				stream.shadowBuffer[i] = slot + 1;
			}
			int count = 0;
			if (groupPos == 0) {
				groupIndex++;
				groupPos = 50;
				byte group = stream.inputBuffer[groupIndex];
				minLen = stream.lightValues[group];
				limit = stream.rowTable[group];
				perm = stream.regionIds[group];
				base = stream.weightTable[group];
			}
			groupPos--;
			int bits = minLen;
			int code;
			for (code = readBits(bits, stream); code > limit[bits]; code = (code << 1 | (int) value)) {
				bits++;
				value = readBit(stream);
			}
			int symbol = perm[code - base[bits]];
			while (symbol != endOfBlock) {
				// Symbols 0 and 1 add 1 or 2 times a weight that doubles per symbol. run starts at
				// -1 and is incremented afterwards, so 0 then 1 gives 1 + 4 = 5 copies of the
				// front byte.
				if (symbol == 0 || symbol == 1) {
					int run = -1;
					int weight = 1;
					do {
						if (symbol == 0)
							run += weight;
						else if (symbol == 1)
							run += 2 * weight;
						weight *= 2;
						if (groupPos == 0) {
							groupIndex++;
							groupPos = 50;
							byte group = stream.inputBuffer[groupIndex];
							minLen = stream.lightValues[group];
							limit = stream.rowTable[group];
							perm = stream.regionIds[group];
							base = stream.weightTable[group];
						}
						groupPos--;
						bits = minLen;
						for (code = readBits(bits, stream); code > limit[bits]; code = (code << 1 | (int) value)) {
							bits++;
							value = readBit(stream);
						}
						symbol = perm[code - base[bits]];
					} while (symbol == 0 || symbol == 1);
					run++;
					byte runValue = stream.auxBuffer[stream.outputBuffer[stream.shadowBuffer[0]] & 255];
					stream.objectIds[runValue & 255] += run;
					for (; run > 0; run--) {
						BzipTables.table[count] = runValue & 255;
						count++;
					}
				} else {
					int position = symbol - 1;
					byte moved;
					if (position < 16) {
						int start = stream.shadowBuffer[0];
						moved = stream.outputBuffer[start + position];
						for (; position > 3; position -= 4) {
							int at = start + position;
							stream.outputBuffer[at] = stream.outputBuffer[at - 1];
							stream.outputBuffer[at - 1] = stream.outputBuffer[at - 2];
							stream.outputBuffer[at - 2] = stream.outputBuffer[at - 3];
							stream.outputBuffer[at - 3] = stream.outputBuffer[at - 4];
						}
						for (; position > 0; position--)
							stream.outputBuffer[start + position] = stream.outputBuffer[start + position - 1];
						stream.outputBuffer[start] = moved;
					} else {
						// Position 37, for example, is sublist 2 at offset 5. The entry leaves its
						// sublist; each sublist from there down to 1 then starts one slot lower
						// and takes in front the last entry of the sublist below it. The entry
						// itself goes in front of sublist 0.
						int list = position / 16;
						int offset = position % 16;
						int at = stream.shadowBuffer[list] + offset;
						moved = stream.outputBuffer[at];
						for (; at > stream.shadowBuffer[list]; at--)
							stream.outputBuffer[at] = stream.outputBuffer[at - 1];
						stream.shadowBuffer[list]++;
						for (; list > 0; list--) {
							stream.shadowBuffer[list]--;
							stream.outputBuffer[stream.shadowBuffer[list]] = stream.outputBuffer[stream.shadowBuffer[list - 1] + 16 - 1];
						}
						stream.shadowBuffer[0]--;
						stream.outputBuffer[stream.shadowBuffer[0]] = moved;
						if (stream.shadowBuffer[0] == 0) {
							// compact the move-to-front lists back to the end of the buffer
							int target = 4095;
							for (int i = 15; i >= 0; i--) {
								for (int j = 15; j >= 0; j--) {
									stream.outputBuffer[target] = stream.outputBuffer[stream.shadowBuffer[i] + j];
									target--;
								}
								stream.shadowBuffer[i] = target + 1;
							}
						}
					}
					stream.objectIds[stream.auxBuffer[moved & 255] & 255]++;
					BzipTables.table[count] = stream.auxBuffer[moved & 255] & 255;
					count++;
					if (groupPos == 0) {
						groupIndex++;
						groupPos = 50;
						byte group = stream.inputBuffer[groupIndex];
						minLen = stream.lightValues[group];
						limit = stream.rowTable[group];
						perm = stream.regionIds[group];
						base = stream.weightTable[group];
					}
					groupPos--;
					bits = minLen;
					for (code = readBits(bits, stream); code > limit[bits]; code = (code << 1 | (int) value)) {
						bits++;
						value = readBit(stream);
					}
					symbol = perm[code - base[bits]];
				}
			}
			stream.offsetY = 0;
			stream.opcode = 0;
			// histogram[b] becomes the count of block bytes below b; for b 2 it is 3 when two
			// bytes are 0 and one is 1. The next loop uses it to place each index i in the upper
			// bits of its sorted slot.
			stream.histogram[0] = 0;
			for (int i = 1; i <= 256; i++)
				stream.histogram[i] = stream.objectIds[i - 1];
			for (int i = 1; i <= 256; i++)
				stream.histogram[i] += stream.histogram[i - 1];
			for (int i = 0; i < count; i++) {
				value = (byte) (BzipTables.table[i] & 0xff);
				BzipTables.table[stream.histogram[value & 255]] |= i << 8;
				stream.histogram[value & 255]++;
			}
			stream.tileFlags = BzipTables.table[stream.fillIndex] >> 8;
			stream.posX = 0;
			stream.tileFlags = BzipTables.table[stream.tileFlags];
			stream.posY = (byte) (stream.tileFlags & 0xff);
			stream.tileFlags >>= 8;
			stream.posX++;
			stream.offsetX = count;
			decodeSymbols(stream);
			// Another block is read only when this one was written out in full with no run
			// pending.
			more = stream.posX == stream.offsetX + 1 && stream.offsetY == 0;
		}
	}

	private static final void makeSeqToUnseq(SceneLoader stream) {
		stream.heightBase = 0;
		for (int i = 0; i < 256; i++) {
			if (stream.activeFlags[i]) {
				stream.auxBuffer[stream.heightBase] = (byte) i;
				stream.heightBase++;
			}
		}
	}

	private static final byte readBit(SceneLoader stream) {
		int i = readBits(1, stream);
		return (byte) i;
	}

	/**
	 * Decodes from input at offset into output, writing at most length bytes, and returns how many
	 * were written. No file header is read, so the input must begin at a block or end-of-stream
	 * marker. The fourth argument is not read.
	 */
	static final int decompress(byte[] output, int length, byte[] input,
			int unused, int offset) {
		synchronized (state) {
			state.colorData = input;
			state.groupIndex = offset;
			state.dataBuffer = output;
			state.bitPos = 0;
			state.posZ = length;
			state.planeCount = 0;
			state.tileCount = 0;
			state.sampleCount = 0;
			state.levelIndex = 0;
			decodeBlocks(state);
			length -= state.posZ;
			state.colorData = null;
			state.dataBuffer = null;
			return length;
		}
	}

	private static final byte readByte(SceneLoader stream) {
		int i = readBits(8, stream);
		return (byte) i;
	}
}
