/*
 * Provides a doubly linked node base (prevLink/nextLink with unlink) and hosts static client
 * routines that share the fields below. processLogin is a login state machine: it is called
 * repeatedly, advances ChatSettings.loginStage at most as far as the bytes already available
 * allow, and returns so the caller can poll again. It uses the shared incoming buffer for the
 * server key and the login reply. tickCache counts down overhead text on two entity tables,
 * mixVolume scales and clamps a volume, enqueue queues a disk request under a lock, and
 * closeConnection releases Session.table. Each routine increments its own call counter.
 */
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

class Node {
	static int processCount;
	/**
	 * Link to the previous node; unlink relies on it being non-null whenever nextLink is set.
	 */
	Node prevLink;
	static int spareCounter;
	private static Sprite2 alphabetText;
	static int pendingCount;
	static int mixCount;
	static int closeCount;
	static {
		alphabetText = Assets.fromText("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789(Q(R\u001c1(T(U^(V(Z(X(Y)2_=)0[*U]*W;:(W@(S*X)1<)3>)4?*6*V ", true);
		
	}
	static int decayCount;
	/**
	 * Static initialisers run in textual order, so the block above has already assigned
	 * alphabetText and this copy refers to the same sprite.
	 */
	static Sprite2 alphabetCopy = Node.alphabetText;
	static int unlinkCount;
	static int enqueueCount;
	/**
	 * Shared incoming buffer with 5000 bytes. During login it collects the 8-byte server key, is
	 * keyed with the seeds plus 50, and then holds the reply payload.
	 */
	static PacketBuffer buffer = new PacketBuffer(5000);
	static boolean isConnected;
	static boolean autoReconnect = true;
	static int retryCount;
	static int statusCode = 0;
	static int resetCode = 0;
	/**
	 * A null value marks the node as unlinked, which makes unlink a no-op.
	 */
	Node nextLink;
	long startTime;
	/**
	 * Splices this node out by pointing both neighbours at each other, then clears its own links
	 * so a second call returns early. When init is false, it also drops the shared
	 * addFriendMessage sprite.
	 */
	final void unlink(boolean init) {
		try {
			unlinkCount++;
			if (nextLink == null) {
				return;
			}
			nextLink.prevLink = prevLink;
			prevLink.nextLink = nextLink;
			prevLink = null;
			nextLink = null;
			if (init) {
				return;
			}
			addFriendMessage = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sd.P(" + init + ')');
		}
	}
	/**
	 * Decrements textCycle on every listed entity that has text showing, and clears overheadText
	 * when the count reaches 0. The first loop visits slot 2047 first, then the slots in
	 * Indices.bitMasks. The second loop visits the slots in TileRenderer.bufferData through
	 * Sprite2.entryTable.
	 */
	static final void tickCache(byte ignored) {
		boolean flag = client.callCount;
		try {
			decayCount++;
			int i = -1;
			// i starts at -1, so one extra pass handles slot 2047. With ClipMixer.initCount 0,
			// slot 2047 is the only slot processed.
			if (flag || i < ClipMixer.initCount) {
				do {
					// index -1 stands for slot 2047
					int index;
					if (i != -1) {
						index = Indices.bitMasks[i];
						if (flag) {
							index = 2047;
						}
					} else {
						index = 2047;
					}
					Entity entity = EntityList.entities[index];
					if (entity != null && entity.textCycle > 0) {
						entity.textCycle--;
						if (entity.textCycle == 0) {
							entity.overheadText = null;
						}
					}
					i++;
				} while (i < ClipMixer.initCount);
			}
			int j = 0;
			if (flag || j < NpcDefinition.defaultIdx) {
				do {
					int slot = TileRenderer.bufferData[j];
					Entity entity = Sprite2.entryTable[slot];
					// ~t < -1 is the same as t > 0, and the check below, ~t == -1, is the same as
					// t == 0.
					if (entity != null && ~entity.textCycle < -1) {
						entity.textCycle--;
						if (~entity.textCycle == -1) {
							entity.overheadText = null;
						}
					}
					j++;
				} while (j < NpcDefinition.defaultIdx);
			}
			if (ignored >= -19) {
				mixVolume(14, 17, 5);
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sd.N(" + ignored + ')');
		}
	}
	/**
	 * i == -1 clamps volume to 0..127 and inverts it, so 200 returns 0 and -5 returns 127. For any
	 * other i, the low 7 bits of i scale volume by /128 and the result is clamped to 2..126. The
	 * bits of i from 0x80 to 0xff80 are then added. For example, i=0x140 and volume=100 give
	 * 100*64/128=50, plus 0x100, which returns 306.
	 */
	static final int mixVolume(int i, int check, int volume) {
		boolean flag = client.callCount;
		try {
			mixCount++;
			if (i == -2) {
				return 12345678;
			}
			if (check <= 43) {
				closeConnection(-56);
			}
			if (i == -1) {
				if (volume >= 0) {
					if (volume > 127) {
						volume = 127;
						if (flag) {
							volume = 0;
						}
					}
				} else {
					volume = 0;
				}
				volume = 127 - volume;
				return volume;
			}
			volume = volume * (i & 0x7f) / 128;
			// ~v <= -3 means v >= 2, and ~v < -127 means v > 126.
			if (~volume <= -3) {
				if (~volume < -127) {
					volume = 126;
					if (flag) {
						volume = 2;
					}
				}
			} else {
				volume = 2;
			}
			volume += i & 0xff80;
			return volume;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, ("sd.S(" + i + ',' + check + ',' + volume + ')'));
		}
	}
	/**
	 * Drops the static sprites and the incoming buffer. After this call, buffer is null until it
	 * is reassigned.
	 */
	public static void reset(int ignored) {
		try {
			buffer = null;
			withCyanTag = null;
			whiteTag = null;
			alphabetCopy = null;
			alphabetText = null;
			reconnectMessage = null;
			addFriendMessage = null;
			if (ignored != 9754) {
				resetCode = -110;
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sd.O(" + ignored + ')');
		}
	}
	static Sprite2 withCyanTag = Assets.fromText(" with @cya@", true);
	static Sprite2 whiteTag;
	private static final SecureRandom keyRandom = new SecureRandom();
	/**
	 * Runs the login states from 0 (restart) through 10 (payload read). Stages 8 and 10 return
	 * before the timeout counter below, so only the other stages can time out.
	 */
	static final void processLogin(int i) {
		boolean flag = client.callCount;
		try {
			processCount++;
			try {
				if (ChatSettings.loginStage == 0) {
					// A restarted login drops the connection of the attempt before.
					if (Font2.connection != null) {
						Font2.connection.close(-32130);
					}
					Font2.connection = null;
					Display.ready = false;
					GameLoader.sharedBuffer = null;
					AssetQueue.resetIndex = 0;
					ChatSettings.loginStage = 1;
				}
				if (ChatSettings.loginStage == 1) {
					if (GameLoader.sharedBuffer == null) {
						// The open is asynchronous: status 1 means the socket is ready, status 2
						// means the open failed, and any other status means this is polled again
						// on the next call.
						GameLoader.sharedBuffer = TextureProvider.loader.open(i - 16548, EntityList.modeIndex);
					}
					if (~GameLoader.sharedBuffer.status == -3) {
						throw new IOException();
					}
					if (GameLoader.sharedBuffer.status == 1) {
						Font2.connection = new Session((Socket) GameLoader.sharedBuffer.value, TextureProvider.loader);
						GameLoader.sharedBuffer = null;
						ChatSettings.loginStage = 2;
					}
				}
				if (~ChatSettings.loginStage == -3) {
					long l = NpcEntity.lastTime = ChatSettings.username.encodeBase37(37);
					MusicDevice.outBuffer.position = 0;
					// Java uses only the low six bits of a long shift count, so this shift is by
					// 16, and the 5 bits taken are bits 16 to 20 of the encoded name.
					int keyBits = (int) (l >> -1319582064 & 0x1fL);
					MusicDevice.outBuffer.writeByte((i - 16753), 14);
					MusicDevice.outBuffer.writeByte(-86, keyBits);
					Font2.connection.write(2, i + 10466, 0, MusicDevice.outBuffer.data);
					ChatSettings.loginStage = 3;
					buffer.position = 0;
				}
				if (ChatSettings.loginStage == 3) {
					int status = Font2.connection.read(-30418);
					// A nonzero status is reported, and the stage stays at 3.
					if (status != 0) {
						Cache.reportCode(status, -17975);
						return;
					}
					buffer.position = 0;
					ChatSettings.loginStage = 4;
				}
				if (~ChatSettings.loginStage == -5) {
					// The server key may arrive in parts. Each call reads at most the bytes that
					// are available and never more than the 8 still missing, so buffer.position
					// adds up to exactly 8.
					if (~buffer.position > -9) {
						int count = Font2.connection.available((byte) -24);
						if (-buffer.position + 8 < count) {
							count = 8 + -buffer.position;
						}
						if (~count < -1) {
							Font2.connection.readFully(count, buffer.data, buffer.position, 46);
							buffer.position += count;
						}
					}
					if (~buffer.position == -9) {
						buffer.position = 0;
						LocDefinition.timeStamp = buffer.readLong(-107);
						ChatSettings.loginStage = 5;
					}
				}
				if (~ChatSettings.loginStage == -6) {
					// Two random seeds below 1e8 plus the server key split into halves: the shift
					// count masks to 32, so is[2] is the high word and is[3] is the low word.
					int[] is = new int[4];
					is[0] = (int) (keyRandom.nextDouble() * 9.9999999E7);
					is[1] = (int) (9.9999999E7 * keyRandom.nextDouble());
					is[2] = (int) (LocDefinition.timeStamp >> 972713312);
					is[3] = (int) LocDefinition.timeStamp;
					MusicDevice.outBuffer.position = 0;
					MusicDevice.outBuffer.writeByte(i - 16723, 10);
					MusicDevice.outBuffer.writeInt(is[0], true);
					MusicDevice.outBuffer.writeInt(is[1], true);
					MusicDevice.outBuffer.writeInt(is[2], true);
					MusicDevice.outBuffer.writeInt(is[3], true);
					MusicDevice.outBuffer.writeInt(TextureProvider.loader.sessionSeed, true);
					MusicDevice.outBuffer.writeLong((byte) 126, ChatSettings.username.encodeBase37(37));
					MusicDevice.outBuffer.writeString(0, ChatSettings.password);
					// The block written so far (opcode 10, the four seeds, the session seed, the
					// name, and the password) is encrypted as one unit.
					MusicDevice.outBuffer.writeRsa(Frame.keyHolder, ExceptionWrapper.rsaModulus, 0);
					EntityRegistry.loginBuffer.position = 0;
					// ~x == -41 means initCount == 40. That value selects header 18; any other
					// value sends 16.
					if (~GameLoader.initCount == -41) {
						EntityRegistry.loginBuffer.writeByte(-117, 18);
						if (flag) {
							EntityRegistry.loginBuffer.writeByte(-69, 16);
						}
					} else {
						EntityRegistry.loginBuffer.writeByte(-69, 16);
					}
					// 53 counts the fixed fields that follow: the 4-byte 412, the 1 hidden-flag
					// byte, and the 12 label ints of 48 bytes. The encrypted block length is added
					// to that.
					EntityRegistry.loginBuffer.writeByte(i - 16732, 53 + MusicDevice.outBuffer.position);
					EntityRegistry.loginBuffer.writeInt(412, true);
					EntityRegistry.loginBuffer.writeByte(i - 16733, (BaseWidget.hidden ? 1 : 0));
					EntityRegistry.loginBuffer.writeInt(GameLoader.activeScene.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(LabelHolder.primary.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(LabelHolder.secondary.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(SceneLoader.worldSource.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(InterfaceComponent.sharedTable.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(DiskWorker.spareBuffer.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(SceneTile.loginState.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(ComponentContext.labelSource.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(ConnectionState.current.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(ByteBuffer.stringSource.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(DiskWorker.activeBuffer.cachedLabel, true);
					EntityRegistry.loginBuffer.writeInt(InterfaceController.activePanel.cachedLabel, true);
					EntityRegistry.loginBuffer.writeBlock(false, MusicDevice.outBuffer.position, MusicDevice.outBuffer.data, 0);
					Font2.connection.write(EntityRegistry.loginBuffer.position, 27132, 0, EntityRegistry.loginBuffer.data);
					// The outgoing stream is keyed with the raw seeds and the incoming buffer with
					// each seed plus 50, so the two directions use different keys.
					MusicDevice.outBuffer.writeKeys(27, is);
					for (int k = 0; k < 4; k++) {
						is[k] += 50;
					}
					buffer.writeKeys(27, is);
					ChatSettings.loginStage = 6;
				}
				label1: {
					// The stage waits until at least one reply byte is available.
					if (ChatSettings.loginStage == 6 && ~Font2.connection.available((byte) -123) < -1) {
						int response = Font2.connection.read(i ^ 0xffffc834);
						if (~response == -22 && GameLoader.initCount == 20) {
							ChatSettings.loginStage = 7;
						} else {
							if (response == 2) {
								ChatSettings.loginStage = 9;
								if (!flag) {
									break label1;
								}
							}
							if (~response == -16 && ~GameLoader.initCount == -41) {
								Font2.reset(0);
								return;
							}
							// Response 23 restarts the login once: it is accepted only while
							// frameSerial is 0, because ~f <= -2 means f >= 1. Every other
							// unhandled response is reported.
							if (response != 23 || ~SceneState.frameSerial <= -2) {
								Cache.reportCode(response, -17975);
								return;
							}
							ChatSettings.loginStage = 0;
							SceneState.frameSerial++;
							if (flag) {
								Cache.reportCode(response, -17975);
								return;
							}
						}
					}
				}
				if (ChatSettings.loginStage == 7 && ~Font2.connection.available((byte) -86) < -1) {
					// A count byte of 2 gives 2*60+180 = 300 passes through stage 8, which
					// displays 5 at first.
					Indices.countdown = Font2.connection.read(i - 47084) * 60 + 180;
					ChatSettings.loginStage = 8;
				}
				if (i != 16666) {
					addFriendMessage = null;
				}
				if (ChatSettings.loginStage == 8) {
					AssetQueue.resetIndex = 0;
					client.setLoginMessages(Display.textColor, TileShading.concatBuffers(-38, new Sprite2[] { FileCache.profileText, SceneRenderer.loadLabel(Indices.countdown / 60, -36) }), 126);
					Indices.countdown--;
					if (Indices.countdown <= 0) {
						ChatSettings.loginStage = 0;
					}
					return;
				}
				// The 8 bytes awaited here are exactly the reads that follow: 1 byte each for
				// rights, flag, sentinel high, sentinel low, sequence and opcode, then 2 bytes for
				// the size.
				if (ChatSettings.loginStage == 9 && Font2.connection.available((byte) 120) >= 8) {
					ConnectionState.playerRights = Font2.connection.read(-30418);
					ResourceRequest.debugFlag = Font2.connection.read(-30418) == 1;
					// A flagged player's mouse is recorded while he plays (GamePackets sends it).
					if (ResourceRequest.debugFlag && Projectile.pending == null) {
						Projectile.pending = new MouseRecorder();
						TextureProvider.loader.startThread(Projectile.pending, 0, 10);
					}
					IsaacRandom.sentinel = Font2.connection.read(i ^ 0xffffc834);
					IsaacRandom.sentinel <<= 8;
					IsaacRandom.sentinel += Font2.connection.read(-30418);
					StateHolder.sequence = Font2.connection.read(-30418);
					Font2.connection.readFully(1, buffer.data, 0, 115);
					buffer.position = 0;
					SceneTile.mode = buffer.readOpcode(true);
					Font2.connection.readFully(2, buffer.data, 0, 123);
					buffer.position = 0;
					ClipMixer.timerCount = buffer.readUnsignedShort(true);
					// The announced payload size must fit the buffer. If it does not, an
					// IOException is thrown and handled like a connection failure.
					if (ClipMixer.timerCount < 0 || ClipMixer.timerCount > buffer.data.length) {
						throw new IOException();
					}
					ChatSettings.loginStage = 10;
				}
				if (~ChatSettings.loginStage == -11) {
					// ~a <= ~n means a >= n, so the payload is read only when it is fully
					// available, and the stage stays at 10 until then.
					if (~Font2.connection.available((byte) -85) <= ~ClipMixer.timerCount) {
						buffer.position = 0;
						Font2.connection.readFully(ClipMixer.timerCount, buffer.data, 0, 9);
						BzipTables.init(-22);
						SceneObject.bufferSize = -1;
						Frame.configure((byte) 102, false);
						SceneTile.mode = -1;
					}
					return;
				}
				// Each pass that reaches this point counts toward a timeout of 2000. The first
				// timeout switches modeIndex between MouseRecorder.mode and SceneState.sceneMark
				// and retries; a later timeout reports -3.
				AssetQueue.resetIndex++;
				if (~AssetQueue.resetIndex < -2001) {
					if (SceneState.frameSerial < 1) {
						if (MouseRecorder.mode != EntityList.modeIndex) {
							EntityList.modeIndex = MouseRecorder.mode;
							if (flag) {
								EntityList.modeIndex = SceneState.sceneMark;
							}
						} else {
							EntityList.modeIndex = SceneState.sceneMark;
						}
						ChatSettings.loginStage = 0;
						SceneState.frameSerial++;
						return;
					}
					Cache.reportCode(-3, -17975);
					return;
				}
			} catch (IOException ioexception) {
				// ~f > -2 means frameSerial < 1, so the first I/O failure retries with the other
				// mode, and later failures report -2.
				if (~SceneState.frameSerial > -2) {
					ChatSettings.loginStage = 0;
					if (MouseRecorder.mode != EntityList.modeIndex) {
						EntityList.modeIndex = MouseRecorder.mode;
						if (flag) {
							EntityList.modeIndex = SceneState.sceneMark;
						}
					} else {
						EntityList.modeIndex = SceneState.sceneMark;
					}
					SceneState.frameSerial++;
					return;
				}
				Cache.reportCode(-2, -17975);
			}
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sd.M(" + i + ')');
		}
	}
	static Sprite2 reconnectMessage;
	static Sprite2 addFriendMessage;
	static {
		reconnectMessage = Assets.fromText("Please wait )2 attempting to reestablish", true);
		whiteTag = Assets.fromText("@whi@", true);
		addFriendMessage = Assets.fromText("Add friend @whi@", true);
	}
	/**
	 * Packs the cache, entry id, target and type into a DiskRequest. It appends the request while
	 * holding the pool's lock, because the pool is shared, and then refreshes the session timeout.
	 */
	static final void enqueue(FileCache cache, int tag, ResourceRequest x, int y) {
		try {
			enqueueCount++;
			DiskRequest info = new DiskRequest();
			info.requestType = y;
			info.target = x;
			info.entryId = tag;
			info.store = cache;
			synchronized (LockHolder.bufferPool) {
				LockHolder.bufferPool.addLast(info, 1 ^ y);
			}
			SessionState.refreshTimeout(-10216);
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, (("sd.R(" + (cache != null ? "{...}" : "null") + ',' + tag + ',' + (x != null ? "{...}" : "null") + ',' + y) + ')'));
		}
	}
	/**
	 * Does nothing when no session table is open. Otherwise it clears the flags, flushes pending
	 * clicks, and releases the table. A caller argument above -114 also runs reset.
	 */
	static final void closeConnection(int i) {
		try {
			closeCount++;
			if (Session.table == null) {
				return;
			}
			Flags.clearFlags(-6602);
			if (MouseHandler.clickCount > 0) {
				Session.table.flush((byte) -114);
				MouseHandler.clickCount = 0;
			}
			if (i > -114) {
				reset(-69);
			}
			Session.table.release((byte) 10);
			Session.table = null;
		} catch (RuntimeException runtimeexception) {
			throw ExceptionWrapper.wrapException(runtimeexception, "sd.Q(" + i + ')');
		}
	}
	public Node() {
	}

	/** The walkable interface drawn over the game view (e.g. the wilderness level), -1 for none. */
	static int overlayId = -1;
}
