/*
 * Instances resample signed 8-bit sample data between two rates: the constructor reduces the
 * size/adjust ratio and builds rows of 14-tap windowed-sinc filter weights, resample convolves
 * input through them, and scale and offsetScale map lengths and positions by the same ratio. The
 * static side draws the chatbox panel (prompts, search results, interface widgets or the filtered
 * message list) and then the options menu and HUD. Further static helpers cache definitions,
 * filter typed characters, format amounts, map type descriptors to classes and substitute markers
 * in text. Static text sprites are built at class load and released by clearStatics.
 */
import java.awt.Image;
import java.awt.event.KeyEvent;

final class ScreenRenderer {
	/**
	 * Numerator of the rate ratio after the constructor divides both rates by a common divisor;
	 * scale, offsetScale and resample all multiply by it and divide by scaleDenominator.
	 */
	private int scaleNumerator;
	static Image backgroundImage;
	static int keyEventCount = 0;
	static int unusedCounter = 0;
	static int encodeCount;
	static int spriteCount;
	static int classLookupCount;
	private int scaleDenominator;
	static Sprite2 connectionLostText;
	private static Sprite2 swapNoteText;
	static int scaleCount;
	/**
	 * One row per phase step (scaleDenominator rows) of 14 filter taps scaled by 65536; stays null
	 * when both rates are equal, which makes scale, offsetScale and resample return their input
	 * unchanged.
	 */
	private int[][] resampleKernel;
	static int itemFormatCount;
	static int drawCount;
	static Object lock;
	static Sprite2 unexpectedResponseText;
	static int unusedIndex;
	static IndexedSprite cacheRef;
	static int loadCount;
	static int offsetCount;
	static int selectedIndex;
	static Sprite[] widgetArray;
	static SpriteCanvas cache;
	static ComponentContext context;
	static ComponentContext fontB;
	static Sprite2 cancelRequestText;
	static Sprite2 noteText;
	static Sprite2 titleButtonText;
	static int mapLoadCount;
	static int unusedValue;
	static {
		unexpectedResponseText = Assets.fromText("Unexpected server response: ", true);
		cancelRequestText = Assets.fromText("To cancel this request:*6n1(Y Logout and return to the frontpage of this website)3*6n2(Y Choose (WCancel recovery questions(W)3", true);
		connectionLostText = Assets.fromText("Connection lost", true);
		swapNoteText = Assets.fromText("Swap this note at any bank for the equivalent item", true);
		noteText = swapNoteText;
		titleButtonText = Assets.fromText("titlebutton", true);
		lock = new Object();
		selectedIndex = -1;
	}

	/**
	 * Converts a length to the output rate: with a kernel, 1000 at a ratio of 1/2 becomes 1000 * 1
	 * / 2 = 500; size * scaleNumerator must fit in an int.
	 */
	final int scale(int size, boolean adjust) {
		try {
			if (adjust) {
				return -21;
			}
			scaleCount++;
			if (this.resampleKernel != null) {
				size = this.scaleNumerator * size / this.scaleDenominator;
			}
			return size;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.D(" + size + ',' + adjust + ')');
		}
	}

	/**
	 * Nulls the static sprites, images, canvas, contexts and lock; the counters and selectedIndex
	 * keep their values.
	 */
	public static void clearStatics(int guard) {
		try {
			connectionLostText = null;
			fontB = null;
			cache = null;
			cancelRequestText = null;
			swapNoteText = null;
			lock = null;
			titleButtonText = null;
			backgroundImage = null;
			noteText = null;
			int uselessCheck = -59 % ((28 - guard) / 39);
			unexpectedResponseText = null;
			cacheRef = null;
			widgetArray = null;
			context = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.A(" + guard + ')');
		}
	}

	/**
	 * Polyphase convolution: each input sample is spread over 14 output slots using the kernel row
	 * for its current fractional position, then the sums are rounded back to bytes.
	 */
	final byte[] resample(byte[] input, byte uselessParam) {
		boolean flag = client.flowFlag;
		try {
			if (this.resampleKernel != null) {
				// The 14 extra slots hold the tail of the last filter window, so the last sample's
				// 14 taps stay in range; 1000 samples at a ratio of 1/2 need 514 slots.
				int pcmLength = 14 + (input.length * this.scaleNumerator / this.scaleDenominator);
				int[] accumBuf = new int[pcmLength];
				int accumPos = 0;
				int accumCounter = 0;
				int inputPos = 0;
				// when the flow flag is set, the first sample is taken before the end check
				boolean checkEnd = !flag;
				while (!checkEnd || inputPos < input.length) {
					checkEnd = true;
					int cur = input[inputPos];
					int[] kernelRow = this.resampleKernel[accumCounter];
					for (int tap = 0; tap < 14; tap++) {
						accumBuf[accumPos + tap] += cur * kernelRow[tap];
					}

					// accumCounter is the fractional position in units of 1/scaleDenominator and
					// picks the kernel row; whole steps carry into accumPos, so at 1/2 the counter
					// goes 1, 0, 1, 0 and accumPos moves on every second input sample.
					accumCounter = accumCounter + this.scaleNumerator;
					accumPos += accumCounter / this.scaleDenominator;
					accumCounter %= this.scaleDenominator;
					inputPos++;
				}
				byte[] output = new byte[pcmLength];
				for (int pos = 0; pos < pcmLength; pos++) {
					// Adding 32768 before >> 16 rounds the scaled sum to the nearest integer;
					// results are then clamped to the byte range -128..127.
					int sample = accumBuf[pos] + 32768 >> 16;
					if (sample < -128) {
						output[pos] = (byte) -128;
						if (flag) {
							output[pos] = (byte) 127;
						}
					} else if (sample > 127) {
						output[pos] = (byte) 127;
					} else {
						output[pos] = (byte) sample;
						if (flag) {
							output[pos] = (byte) 127;
						}
					}
				}
				input = output;
			}
			encodeCount++;
			int uselessCheck = -34 / ((78 - uselessParam) / 37);
			return input;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.E(" + (input != null ? "{...}" : "null") + ',' + uselessParam + ')');
		}
	}

	/**
	 * Redraws the chatbox area; values of what below 117 only raise ColorConfig.redrawFlag and
	 * return before anything is drawn.
	 */
	static final void drawScreen(byte what) {
		boolean flag = client.flowFlag;
		try {
			drawCount++;
			ColorConfig.redrawFlag = true;
			if (what < 117) {
				return;
			}
			Screen.clearFrame(1);
			// With client.flowFlag clear, each panel ends by leaving this block, so only one of
			// the prompts, the search list, the interface widgets or the message list is drawn per
			// call.
			drawing: {
				if (SceneLoader.debugMode) {
					Session.codec.drawStringCentered(ChatInput.prompt, 239, 40, 0);
					Session.codec.drawStringCentered(TextUtil.concat(-90, new Sprite2[]{InputState.promptInput, ComponentContext.sharedText}), 239, 60, 128);
					if (!flag) {
						break drawing;
					}
				}
				if (TimingController.mode == 1) {
					Session.codec.drawStringCentered(InterfaceController.amountPrompt, 239, 40, 0);
					Session.codec.drawStringCentered(TextUtil.concat(-48, new Sprite2[]{InputState.dialogInput, ComponentContext.sharedText}), 239, 60, 128);
					if (!flag) {
						break drawing;
					}
				}
				// ~mode == -3 is mode == 2.
				if (~TimingController.mode == -3) {
					Session.codec.drawStringCentered(TileShading.nameprompt, 239, 40, 0);
					Session.codec.drawStringCentered(TextUtil.concat(-21, new Sprite2[]{InputState.dialogInput, ComponentContext.sharedText}), 239, 60, 128);
				} else {
					if (TimingController.mode == 3) {
						// Compares references, not contents, so the search reruns only when
						// dialogInput has been replaced by a new object.
						if (InputState.lastInputText != InputState.dialogInput) {
							client.updateSearch(InputState.dialogInput, -95);
							InputState.lastInputText = InputState.dialogInput;
						}
						FontRenderer codec = FontSet.smallFont;
						Canvas2.setClip(0, 0, 463, 77);
						boolean checkRow = !flag;
						for (int row = 0; !checkRow || SearchState.loadCount > row; row++) {
							checkRow = true;
							// Rows are 14 pixels apart from y = 18, moved up by the scroll offset;
							// with scroll 0 row 2 sits at y = 46, and only rows with 0 < y < 110
							// are drawn.
							int rowY = (14 * row) + 18 + (-SoundSample.chatInterfaceScroll);
							if (rowY > 0 && rowY < 110) {
								codec.drawStringCentered(SearchList.entries[row], 239, rowY, 0);
							}
						}
						Canvas2.resetClip();
						if (SearchState.loadCount > 5) {
							SceneRenderer.drawScrollbar(463, (byte) 109, (7 + 14 * SearchState.loadCount), SoundSample.chatInterfaceScroll, 0, 77);
						}
						// Empty input shows the object name prompt; non-empty input with no
						// results shows the no-match message instead.
						if (InputState.dialogInput.length((byte) 6) != 0) {
							if (SearchState.loadCount == 0) {
								Session.codec.drawStringCentered(CachedFile.noMatchMessage, 239, 40, 0);
								if (flag) {
									Session.codec.drawStringCentered(ResourceRequest.objectNamePrompt, 239, 40, 255);
								}
							}
						} else {
							Session.codec.drawStringCentered(ResourceRequest.objectNamePrompt, 239, 40, 255);
						}
						codec.drawStringCentered(TextUtil.concat(-57, new Sprite2[]{InputState.dialogInput, ComponentContext.sharedText}), 239, 90, 0);
						Canvas2.drawHorizontalLine(0, 77, 479, 0);
						if (!flag) {
							break drawing;
						}
					}
					// Without a pending prompt text, a chat interface at Huffman.chatInterface is
					// drawn first, then the one at ChatFilters.lastIndex, and otherwise the
					// message list.
					if (WallDecoration.promptText == null) {
						if (Huffman.chatInterface != -1) {
							if (WidgetCache.drawWidgets(96, (byte) 3, 0, 2, 0, 0, 479, -1, Huffman.chatInterface)) {
								break drawing;
							}
							Font2.redrawChatbox = true;
							if (!flag) {
								break drawing;
							}
						}
						// ~lastIndex != 0 is lastIndex != -1.
						if (~ChatFilters.lastIndex != 0) {
							if (WidgetCache.drawWidgets(96, (byte) 3, 0, 3, 0, 0, 479, -1, ChatFilters.lastIndex)) {
								break drawing;
							}
							Font2.redrawChatbox = true;
							if (!flag) {
								break drawing;
							}
						}
						FontRenderer canvas = FontSet.smallFont;
						Canvas2.setClip(0, 0, 463, 77);
						int counter = 0;
						// Scans all 100 message slots; counter counts lines that pass their
						// filters, each 14 pixels above the previous, so with
						// SceneState.sceneCount 0 the first counted line is at y = 70 and the
						// sixth at y = 0, which is not drawn.
						for (int flagIndex = 0; flagIndex < 100; flagIndex++) {
							if (Flags.messages[flagIndex] != null) {
								int listener = Huffman.levelFlags[flagIndex];
								int y = -(14 * counter) + 70 + SceneState.sceneCount;
								Sprite2 text = InterfaceScreen.optionTexts[flagIndex];
								int iconIndex = 0;
								// A name starting with Session.textCrown or PacketBuffer.hoverText
								// is cut with suffix(true, 5) and drawn after icon 0 or 1 of
								// InterfaceScreen.panelList, each icon taking 14 pixels.
								if (text != null && text.startsWith(106, Session.textCrown)) {
									text = text.suffix(true, 5);
									iconIndex = 1;
								}
								if (text != null && text.startsWith(112, PacketBuffer.hoverText)) {
									iconIndex = 2;
									text = text.suffix(true, 5);
								}
								if (listener == 0) {
									if (~y < -1 && y < 110) {
										canvas.drawString(Flags.messages[flagIndex], 4, y, 0);
									}
									counter++;
								}
								// Types 1 and 2 (~listener == -3); type 1 always shows, type 2
								// only when Font2.publicChatMode is 0, or is 1 and
								// GameText.matchesAny accepts the name, since && binds tighter
								// than ||.
								if (listener == 1 || ~listener == -3) {
									if (listener == 1 || Font2.publicChatMode == 0 || ~Font2.publicChatMode == -2 && GameText.matchesAny((byte) 4, text)) {
										counter++;
										if (y > 0 && ~y > -111) {
											int tmpx = 4;
											if (iconIndex == 1) {
												InterfaceScreen.panelList[0].drawClipped(tmpx, -12 + y);
												tmpx += 14;
											}
											if (iconIndex == 2) {
												InterfaceScreen.panelList[1].drawClipped(tmpx, y - 12);
												tmpx += 14;
											}
											canvas.drawString(TextUtil.concat(-61, new Sprite2[]{text, ProtocolException.colonText}), tmpx, y, 0);
											// The message starts 8 pixels past the name's width,
											// leaving room for the colon.
											int colonPos = tmpx + (8 + canvas.measureWidth(text));
											canvas.drawString(Flags.messages[flagIndex], colonPos, y, 255);
										}
									}
								}
								// Types 3 and 7 (~listener == -8) need SceneLoader.loadedRegions
								// of 0; type 7 then always shows, type 3 needs
								// TileRenderer.selectedRow 0 (~selectedRow == -1), or 1 with a
								// matching name.
								if ((listener == 3 || ~listener == -8) && SceneLoader.loadedRegions == 0 && (listener == 7 || ~TileRenderer.selectedRow == -1 || TileRenderer.selectedRow == 1 && GameText.matchesAny((byte) 4, text))) {
									counter++;
									if (y > 0 && y < 110) {
										int xPos = 4;
										canvas.drawString(Messages.fromLabel, xPos, y, 0);
										xPos += canvas.measureWidth(ProtocolException.fromText);
										if (iconIndex == 1) {
											InterfaceScreen.panelList[0].drawClipped(xPos, y - 12);
											xPos += 14;
										}
										if (iconIndex == 2) {
											InterfaceScreen.panelList[1].drawClipped(xPos, y - 12);
											xPos += 14;
										}
										canvas.drawString(TextUtil.concat(-71, new Sprite2[]{text, ProtocolException.colonText}), xPos, y, 0);
										int nameStart = xPos + (canvas.measureWidth(text) + 8);
										canvas.drawString(Flags.messages[flagIndex], nameStart, y, 0x800000);
									}
								}
								// Types 4 and 8 (~listener == -9) are filtered by
								// TradeSettings.tradeMode: 0 shows all, 1 only matching names.
								if (listener == 4) {
									if (TradeSettings.tradeMode == 0 || TradeSettings.tradeMode == 1 && GameText.matchesAny((byte) 4, text)) {
										if (~y < -1 && ~y > -111) {
											canvas.drawString(TextUtil.concat(-80, new Sprite2[]{text, ResourceRequest.spaceLabel, Flags.messages[flagIndex]}), 4, y, 0x800080);
										}
										counter++;
									}
								}
								// Types 5 (~listener == -6) and 6 (~listener == -7) need
								// loadedRegions 0 and selectedRow below 2.
								if (~listener == -6 && SceneLoader.loadedRegions == 0 && TileRenderer.selectedRow < 2) {
									if (y > 0 && y < 110) {
										canvas.drawString(Flags.messages[flagIndex], 4, y, 0x800000);
									}
									counter++;
								}
								if (~listener == -7 && SceneLoader.loadedRegions == 0 && TileRenderer.selectedRow < 2) {
									counter++;
									if (y > 0 && ~y > -111) {
										canvas.drawString(TextUtil.concat(-95, new Sprite2[]{IsaacRandom.toText, text, ProtocolException.colonText}), 4, y, 0);
										canvas.drawString(Flags.messages[flagIndex], canvas.measureWidth(TextUtil.concat(-36, new Sprite2[]{IsaacRandom.toText, text})) + 12, y, 0x800000);
									}
								}
								if (~listener == -9) {
									if (TradeSettings.tradeMode == 0 || ~TradeSettings.tradeMode == -2 && GameText.matchesAny((byte) 4, text)) {
										counter++;
										if (~y < -1 && y < 110) {
											canvas.drawString(TextUtil.concat(-57, new Sprite2[]{text, ResourceRequest.spaceLabel, Flags.messages[flagIndex]}), 4, y, 8270336);
										}
									}
								}
							}
						}
						Canvas2.resetClip();
						// Content height is 7 plus 14 per counted line, at least 78: three lines
						// give 49, raised to 78.
						ChatScroll.contentHeight = 7 + 14 * counter;
						if (~ChatScroll.contentHeight > -79) {
							ChatScroll.contentHeight = 78;
						}
						// Scroll position is contentHeight - 77 - sceneCount, so a sceneCount of 0
						// keeps the bar at the bottom; 20 lines give 287 and position 210.
						SceneRenderer.drawScrollbar(463, (byte) 125, ChatScroll.contentHeight, -77 + (-SceneState.sceneCount + ChatScroll.contentHeight), 0, 77);
						Sprite2 indicatorText;
						// Falls back to ChatSettings.username when there is no local player or it
						// has no spriteRef.
						if (ComponentContext.localPlayer == null || ComponentContext.localPlayer.spriteRef == null) {
							indicatorText = ChatSettings.username;
							if (flag) {
								indicatorText = ComponentContext.localPlayer.spriteRef;
							}
						} else {
							indicatorText = ComponentContext.localPlayer.spriteRef;
						}
						canvas.drawString(TextUtil.concat(-108, new Sprite2[]{indicatorText, ProtocolException.colonText}), 4, 90, 0);
						canvas.drawString(TextUtil.concat(-116, new Sprite2[]{InputState.chatInput, ComponentContext.sharedText}), canvas.measureWidth(TextUtil.concat(-69, new Sprite2[]{indicatorText, ProtocolException.colonText})) + 6, 90, 255);
						Canvas2.drawHorizontalLine(0, 77, 479, 0);
						if (!flag) {
							break drawing;
						}
					}
					Session.codec.drawStringCentered(WallDecoration.promptText, 239, 40, 0);
					Session.codec.drawStringCentered(Messages.continueLabel, 239, 60, 128);
					if (flag) {
						Session.codec.drawStringCentered(TileShading.nameprompt, 239, 40, 0);
						Session.codec.drawStringCentered(TextUtil.concat(-21, new Sprite2[]{InputState.dialogInput, ComponentContext.sharedText}), 239, 60, 128);
					}
				}
			}
			// ~menuArea == -3 means menuArea == 2.
			if (IsaacRandom.active && ~PacketBuffer.menuArea == -3) {
				UiAssets.drawOptionsMenu(false);
			}
			// The options menu and HUD are painted after the chatbox on every call that gets past
			// the early return.
			DiskWorker.paintHud((byte) -30, GameFrame.graphics);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.J(" + what + ')');
		}
	}

	/**
	 * Cached lookup: on a miss the entry is read from Resources.configArchive, decoded only when
	 * data exists, warmed up and stored under itemId, so an id with no data is cached as a default
	 * definition.
	 */
	static final NpcDefinition loadItemDefinition(int itemId, int guard) {
		try {
			int unusedRef = 84 / ((76 - guard) / 35);
			spriteCount++;
			NpcDefinition def = (NpcDefinition) SpriteCanvas.spriteCache.findEntry(-1, (long) itemId);
			if (def == null) {
				byte[] data = Resources.configArchive.getFile(itemId, 9, 127);
				def = new NpcDefinition();
				def.cacheKey = itemId;
				if (data != null) {
					def.readDefinition(-1, new ByteBuffer(data));
				}
				def.warmUp((byte) -106);
				SpriteCanvas.spriteCache.releaseEntry(def, itemId, 0);
			}
			return def;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.G(" + itemId + ',' + guard + ')');
		}
	}

	/**
	 * Returns the typed character only for codes 1..255; ~charCode >= -1 means charCode <= 0, so
	 * 0, negatives and codes such as 0xFFFF all give -1.
	 */
	static final int keyTypedChar(int guard, KeyEvent event) {
		try {
			keyEventCount++;
			if (guard != -7) {
				context = null;
			}
			int charCode = event.getKeyChar();
			if (~charCode >= -1 || charCode >= 256) {
				charCode = -1;
			}
			return charCode;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception,
					"jd.I(" + guard + ',' + (event != null ? "{...}" : "null") + ')');
		}
	}

	final int offsetScale(int value, int uselessParam) {
		try {
			if (uselessParam <= 42) {
				clearStatics(18);
			}
			if (this.resampleKernel != null) {
				// 7 - -(x) is x + 7: with a ratio of 1/2, 100 becomes 57; without a kernel the
				// value passes through with no offset.
				value = 7 - -(value * this.scaleNumerator / this.scaleDenominator);
			}
			offsetCount++;
			return value;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.B(" + value + ',' + uselessParam + ')');
		}
	}

	/**
	 * Amounts below 100000 are written in full, below 10000000 as thousands with
	 * Map.thousandsSuffix (2500000 gives 2500), and larger ones as millions with
	 * LinkedNodeList.mText (15000000 gives 15); negative amounts take the first branch.
	 */
	static final Sprite2 formatAmount(int guard, int amount) {
		try {
			itemFormatCount++;
			if (amount < 100000) {
				return SceneRenderer.loadLabel(amount, -54);
			}
			if (amount < 10000000) {
				return TextUtil.concat(-58, new Sprite2[]{SceneRenderer.loadLabel(amount / 1000, -101), Map.thousandsSuffix});
			}
			// Only guard 1408 reaches the millions case; 1408 ^ 0xfffffa04 is -124, the value
			// passed to loadLabel.
			if (guard != 1408) {
				return null;
			}
			return TextUtil.concat(-40, new Sprite2[]{SceneRenderer.loadLabel(amount / 1000000, guard ^ 0xfffffa04), LinkedNodeList.mText});
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.H(" + guard + ',' + amount + ')');
		}
	}

	/**
	 * Both rates are divided by the value ResourceRequest.computeGcd gives for them, then adjust
	 * becomes the numerator and size the denominator; equal rates leave resampleKernel null.
	 */
	ScreenRenderer(int size, int adjust) {
		boolean flag = client.flowFlag;
		try {
			int divisor = ResourceRequest.computeGcd((byte) -122, adjust, size);
			adjust /= divisor;
			size /= divisor;
			this.scaleNumerator = adjust;
			this.scaleDenominator = size;
			if (size != adjust) {
				this.resampleKernel = new int[size][14];
				// when the flow flag is set, a loop's first pass runs before its end check
				boolean checkRow = !flag;
				for (int row = 0; !checkRow || size > row; row++) {
					checkRow = true;
					int[] kernelRow = this.resampleKernel[row];
					// ds is the fractional phase row / size shifted to the centre tap 6, so it
					// lies in [6, 7) and start always works out to 0.
					double ds = (double) row / size + 6.0D;
					double ratio = (double) adjust / size;
					int start = (int) Math.floor(-7.0D + ds + 1.0D);
					if (~start > -1) {
						start = 0;
					}
					// end is 13 for row 0 and 14 for the other rows, so row 0 leaves tap 13 at
					// zero.
					int end = (int) Math.ceil(ds + 7.0D);
					boolean checkTap = true;
					if (~end < -15) {
						end = 14;
						checkTap = !flag;
					}
					for (int tap = start; !checkTap || end > tap; tap++) {
						checkTap = true;
						double phase = 3.141592653589793D * (tap - ds);
						double weight = ratio;
						// Skips the sinc division near phase 0, where sin(phase) / phase tends to
						// 1.
						if (phase < -1.0E-4D || phase > 1.0E-4D) {
							weight *= Math.sin(phase) / phase;
						}
						// Ratio times sinc times a Hamming window (0.54 + 0.46 cos), scaled by
						// 65536; at row 0 tap 6 both factors are 1, so a ratio of 1/2 gives 32768.
						kernelRow[tap] = (int) Math.floor(0.5D
								+ weight * (0.54D + Math.cos(0.2243994752564138D * (-ds + tap)) * 0.46D) * 65536.0D);
					}
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.<init>(" + size + ',' + adjust + ')');
		}
	}

	/**
	 * Maps one-letter type descriptors to primitive classes; B, I, S and J are matched before the
	 * guard test, any guard other than -1 returns null for the rest, and unmatched names go to
	 * Class.forName.
	 */
	static final Class classForDescriptor(String descriptor, int guard) throws ClassNotFoundException {
		try {
			classLookupCount++;
			if (descriptor.equals("B")) {
				return Byte.TYPE;
			}
			if (descriptor.equals("I")) {
				return Integer.TYPE;
			}
			if (descriptor.equals("S")) {
				return Short.TYPE;
			}
			if (descriptor.equals("J")) {
				return Long.TYPE;
			}
			if (guard != -1) {
				return null;
			}
			if (descriptor.equals("Z")) {
				return Boolean.TYPE;
			}
			if (descriptor.equals("F")) {
				return Float.TYPE;
			}
			if (descriptor.equals("D")) {
				return Double.TYPE;
			}
			if (descriptor.equals("C")) {
				return Character.TYPE;
			}
			return Class.forName(descriptor);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.F(" + (descriptor != null ? "{...}" : "null") + ',' + guard + ')');
		}
	}

	static final Sprite2 applyColorTags(Sprite2 input, int uselessParam, InterfaceComponent tagHandler) {
		boolean flag = client.flowFlag;
		try {
			// When the marker is present, each of five tags is replaced, one occurrence at a time
			// until none remain, by the text for value index 0 to 4 from Entity.computeValue on
			// tagHandler.
			if (input.indexOf(MarkupText.colorTagMarker, true) != -1) {
				do {
					int tagPos = input.indexOf(FriendServerMessages.firstColorTag, true);
					if (tagPos == -1) {
						break;
					}
					// uselessParam ^ 0xffffc943 is -114 for the expected 14029; the text after the
					// tag starts at tagPos + 2 because each tag is two characters wide.
					input = TextUtil.concat(uselessParam ^ 0xffffc943, new Sprite2[]{input.substring(0, (byte) -91, tagPos), NpcDefinition.lookupString(Entity.computeValue(tagHandler, 0, (byte) -110), false), input.suffix(true, 2 + tagPos)});
				} while (!flag);
				do {
					int tagPos = input.indexOf(WorldView.secondColorTag, true);
					if (tagPos == -1) {
						break;
					}
					input = TextUtil.concat(-95, new Sprite2[]{input.substring(0, (byte) -84, tagPos), NpcDefinition.lookupString(Entity.computeValue(tagHandler, 1, (byte) -123), false), input.suffix(true, tagPos + 2)});
				} while (!flag);
				do {
					int tagPos = input.indexOf(MarkupTags.thirdColorTag, true);
					if (tagPos == -1) {
						break;
					}
					input = TextUtil.concat(-23, new Sprite2[]{input.substring(0, (byte) -45, tagPos), NpcDefinition.lookupString(Entity.computeValue(tagHandler, 2, (byte) 110), false), input.suffix(true, 2 + tagPos)});
				} while (!flag);
				do {
					int tagPos = input.indexOf(AnimationDefinition.markerText, true);
					if (tagPos == -1) {
						break;
					}
					input = TextUtil.concat(-121, new Sprite2[]{input.substring(0, (byte) -110, tagPos), NpcDefinition.lookupString(Entity.computeValue(tagHandler, 3, (byte) 65), false), input.suffix(true, tagPos - -2)});
				} while (!flag);
				do {
					int tagPos = input.indexOf(Session.textWrap, true);
					if (tagPos == -1) {
						break;
					}
					input = TextUtil.concat(-108, new Sprite2[]{input.substring(0, (byte) -109, tagPos), NpcDefinition.lookupString(Entity.computeValue(tagHandler, 4, (byte) 108), false), input.suffix(true, tagPos - -2)});
				} while (!flag);
			}
			mapLoadCount++;
			if (uselessParam != 14029) {
				applyColorTags(null, 29, null);
			}
			return input;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "jd.C(" + (input != null ? "{...}" : "null") + ',' + uselessParam + ',' + (tagHandler != null ? "{...}" : "null") + ')');
		}
	}

	/** One of the frame images released by WidgetCache.clearStatics. */
	static IndexedSprite image;

	/** Non-attack NPC options added to the menu (ProtocolException.drawMenuOptions). */
	static int pendingCount;

	/** Overhead prayer icons, indexed by the player's prayer icon. */
	static Sprite[] prayerSprites;
}
