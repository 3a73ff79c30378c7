/*
 * Decodes a definition from an opcode stream and builds its models. readUpdate hands each opcode
 * to readOpcode, which fills up to five model ids, a list of extra model ids and paired recolor
 * values. allModelsLoaded and loadAnim report whether those ids are ready in
 * LoadingScreen.streamHandle, and buildModel and buildExtraModel fetch them, merge them into one
 * Model and apply the recolor pairs. Static helpers cache ItemDefinitions by id, send a short
 * packet over InterfaceScreen.menuRenderer and decode tables from an archive, and releaseStatics
 * drops the static text sprites, slot array and font.
 */
import java.awt.Font;
import java.io.IOException;

final class VisibilityMap extends Assets {
    boolean hasData;
    static Sprite2 walkHereText;
    static int buildCount;
    int dataVersion;
    static Sprite2 connectingText;
    private int[] modelIds;
    static int extraValidityCount;
    private int[] modelOffsets = new int[6];
    static Font labelFont;
    static int sentinelIndex = -1;
    private int[] modelScales;
    static Sprite2 visibilityTitle = Assets.fromText("Prepared visibility map", true);
    static int checkCallCount;
    private int[] extraModelIds;
    static int opcodeCount;
    static int decodeCount;
    /** Base level of each skill, from its experience (DiskWorker.levelThresholds). */
    static int slotIds[] = new int[25];
    static int lookupCount;
    static int validityCheckCount;
    static int maxSlot = 127;
    static int readCount;
    static int loadCount;
    static int sendCount;

    static {
        walkHereText = Assets.fromText("Walk here @whi@", true);
        connectingText = Assets.fromText("Connecting to server)3)3)3", true);
    }

    /**
     * Returns false at once unless dummy is -51. Empty slots (-1) count as ready, and all five
     * slots are checked even after a missing one is found.
     */
    final boolean allModelsLoaded(int dummy) {
        try {
            ++checkCallCount;
            if (dummy != -51) {
                return false;
            } else {
                boolean loaded = true;
                int index = 0;

                while (index < 5) {
                    if (this.modelIds[index] != -1 && !LoadingScreen.streamHandle.isFileReady(0, (byte) 53, this.modelIds[index])) {
                        loaded = false;
                    }

                    ++index;
                }

                return loaded;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.F(" + dummy + ')');
        }
    }

    /**
     * Does nothing while InterfaceScreen.menuRenderer is null. Otherwise writes one byte, 2 when
     * log is true and 3 when it is false, then a medium, and passes packet.data to
     * menuRenderer.write.
     */
    static final void sendRequest(boolean log, int selfDef) {
        try {
            ++sendCount;
            if (InterfaceScreen.menuRenderer != null) {
                try {
                    ByteBuffer packet = new ByteBuffer(selfDef);
                    packet.writeByte(-48, log ? 2 : 3);
                    packet.writeMedium(0, (byte) 40);
                    InterfaceScreen.menuRenderer.write(4, 27132, 0, packet.data);
                } catch (IOException ioException) {
                    try {
                        InterfaceScreen.menuRenderer.close(selfDef ^ 0xffff827a);
                    } catch (Exception ignored) {
                        ;
                    }

                    ++Node.statusCode;
                    InterfaceScreen.menuRenderer = null;
                }
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.J(" + log + ',' + selfDef + ')');
        }
    }

    /**
     * labelFont is nulled whatever b is; the b < 3 branch only does it earlier.
     */
    public static void releaseStatics(byte b) {
        try {
            VisibilityMap.walkHereText = null;
            VisibilityMap.slotIds = null;
            VisibilityMap.connectingText = null;
            VisibilityMap.visibilityTitle = null;
            if (b < 3) {
                VisibilityMap.labelFont = null;
            }

            VisibilityMap.labelFont = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.D(" + b + ')');
        }
    }

    /**
     * Looks the id up in PacketBuffer.definitionCache first, so a hit is returned even when flag
     * is false. On a miss it reads the file from LocDefinition.cache and, when flag is false,
     * returns null without caching. Otherwise the new definition is decoded (an absent file leaves
     * its defaults), flushed and stored under the same id, so two calls of loadDefinition(true,
     * 10) decode once and return the same object.
     */
    static final ItemDefinition loadDefinition(boolean flag, int offset) {
        try {
            ++loadCount;
            ItemDefinition type = (ItemDefinition) PacketBuffer.definitionCache.findEntry(-1, (long) offset);
            if (type != null) {
                return type;
            } else {
                byte[] data = LocDefinition.cache.getFile(offset, 10, 127);
                type = new ItemDefinition();
                if (!flag) {
                    return null;
                } else {
                    type.id = offset;
                    if (data != null) {
                        type.decodeParams(0, new ByteBuffer(data));
                    }

                    type.flushCache((byte) 107);
                    // When coverId is set, the definition is filled from two others loaded through
                    // this same method, those at spellIndex and at coverId, before it is cached.
                    if (type.coverId != -1) {
                        type.copyFrom(loadDefinition(true, type.spellIndex), 95, loadDefinition(true, type.coverId));
                    }

                    // While Node.isConnected is false, interactable definitions get placeholder
                    // text and description and lose their models and animation.
                    if (!Node.isConnected && type.interactable) {
                        type.text = GameState.membersAlias;
                        type.description = PacketBuffer.defaultSprite;
                        type.models = null;
                        type.extraModels = null;
                        type.animationId = 0;
                    }

                    PacketBuffer.definitionCache.releaseEntry(type, offset, 0);
                    return type;
                }
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.G(" + flag + ',' + offset + ')');
        }
    }

    /**
     * Fetches each non-empty slot from LoadingScreen.streamHandle and packs them to the front: ids
     * {5, -1, 7, -1, -1} give parts {model 5, model 7} with partCount 2. allModelsLoaded checks
     * the same slots for readiness.
     */
    final Model buildModel(int selfDef) {
        try {
            Model[] parts = new Model[5];
            int partCount = 0;
            int index = 0;

            while (index < 5) {
                if (this.modelIds[index] != -1) {
                    parts[partCount++] = Model.fromArchive(LoadingScreen.streamHandle, this.modelIds[index], 0);
                }

                ++index;
            }

            if (selfDef <= 78) {
                this.modelIds = null;
            }

            ++buildCount;
            Model result = new Model(parts, partCount);
            int slot = 0;

            // Applies recolor pairs in order, the first argument from modelScales and the second
            // from modelOffsets; a zero in modelScales ends the list, and at most six pairs are
            // read.
            while (slot < 6 && this.modelScales[slot] != 0) {
                result.recolor(this.modelScales[slot], this.modelOffsets[slot]);
                ++slot;
            }

            return result;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.C(" + selfDef + ')');
        }
    }

    /**
     * true returns without reading. Otherwise opcodes are read one unsigned byte at a time and
     * passed to readOpcode until a 0 byte ends the record, leaving buf just past it.
     */
    final void readUpdate(boolean flag, ByteBuffer buf) {
        boolean flowFlag = client.controlFlag;

        try {
            if (flag) {
                return;
            }

            do {
                int op = buf.readUnsignedByte(10260);
                if (op == 0) {
                    break;
                }

                this.readOpcode(op, buf, 113);
            } while (!flowFlag);

            ++readCount;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.I(" + flag + ',' + (buf != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * No extra ids means nothing to wait for, so the result is true; a selfDef other than 19232
     * returns false before any check. Every id is checked even after a missing one is found.
     */
    final boolean loadAnim(int selfDef) {
        try {
            ++extraValidityCount;
            if (this.extraModelIds == null) {
                return true;
            }

            boolean loaded = true;
            int index = 0;
            if (selfDef != 19232) {
                return false;
            }

            while (this.extraModelIds.length > index) {
                if (!LoadingScreen.streamHandle.isFileReady(0, (byte) 54, this.extraModelIds[index])) {
                    loaded = false;
                }

                ++index;
            }

            return loaded;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.E(" + selfDef + ')');
        }
    }

    /**
     * Loads extra models from startIndex to the end into an array sized for all of them; slots
     * before startIndex stay null. A single model is returned as it is, and several are merged
     * into a new Model; the same recolor pairs as in buildModel are then applied to the result.
     */
    final Model buildExtraModel(int startIndex) {
        boolean flowFlag = client.controlFlag;
        try {
            lookupCount++;

            if (extraModelIds == null) return null;

            Model[] models = new Model[extraModelIds.length];

            int i = startIndex;

            while (~i > ~extraModelIds.length) {
                models[i] = Model.fromArchive(LoadingScreen.streamHandle, extraModelIds[i], 0);
                i++;
            }

            Model result = models.length != 1
                    ? new Model(models, models.length)
                    : models[0];
            if (flowFlag) {
                result = models[0];
            }

            i = 0;
            while (i < 6 && modelScales[i] != 0) {
                result.recolor(modelScales[i], modelOffsets[i]);
                i++;
            }

            return result;

        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ke.A(" + startIndex + ')');
        }
    }

    /**
     * Each opcode selects one field and reads its value: 1 reads a byte into dataVersion, 2 reads
     * a count byte and then that many unsigned shorts into extraModelIds, and 3 sets hasData and
     * reads nothing. The ranges 40..49, 50..59 and 60..69 read one unsigned short into
     * modelScales, modelOffsets or modelIds, indexed by the opcode minus 40, 50 or 60: 41 fills
     * modelScales[1], 52 fills modelOffsets[2], 61 fills modelIds[1]. Any other opcode reads
     * nothing, so its bytes stay in buf.
     */
    private final void readOpcode(int opcode, ByteBuffer buf, int dummy) {
        boolean flowFlag = client.controlFlag;

        try {
            ++opcodeCount;
            decode: {
                if (opcode == 1) {
                    this.dataVersion = buf.readUnsignedByte(10260);
                    if (!flowFlag) {
                        break decode;
                    }
                }

                if (opcode == 2) {
                    int extraModelCount = buf.readUnsignedByte(10260);
                    this.extraModelIds = new int[extraModelCount];
                    int index = 0;

                    while (extraModelCount > index) {
                        this.extraModelIds[index] = buf.readUnsignedShort(true);
                        ++index;
                    }

                    if (!flowFlag) {
                        break decode;
                    }
                }

                // With client.controlFlag false, each branch breaks out after its own field;
                // opcodes 40..49 reach the modelScales line by skipping the inner block, since
                // they are neither 3 nor outside 40..49.
                if (opcode != 3) {
                    if (opcode < 40 || opcode >= 50) {
                        if (opcode >= 50 && opcode < 60) {
                            this.modelOffsets[opcode - 50] = buf.readUnsignedShort(true);
                            if (!flowFlag) {
                                break decode;
                            }
                        }

                        if (opcode < 60 || opcode >= 70) {
                            break decode;
                        }

                        this.modelIds[opcode - 60] = buf.readUnsignedShort(true);
                        if (!flowFlag) {
                            break decode;
                        }
                    }

                    this.modelScales[opcode - 40] = buf.readUnsignedShort(true);
                    if (flowFlag) {
                        this.hasData = true;
                    }
                } else {
                    this.hasData = true;
                }
            }

            int unused = -28 / ((dummy - 30) / 62);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.B(" + opcode + ',' + (buf != null ? "{...}" : "null") + ',' + dummy + ')');
        }
    }

    /**
     * Starts with five empty model slots (-1) and six zero scales, so no recolor is applied until
     * opcodes fill them; dataVersion stays -1 until opcode 1 sets it.
     */
    public VisibilityMap() {
        this.dataVersion = -1;
        this.modelScales = new int[6];
        this.modelIds = new int[]{-1, -1, -1, -1, -1};
        this.hasData = false;
    }

    /**
     * Fetches the file from ctx before checking b; only a b of 114 with a file present decodes it
     * through Sprite2.decodeTables and returns true.
     */
    static final boolean loadArchive(byte b, int group, ComponentContext ctx, int file) {
        try {
            ++VisibilityMap.validityCheckCount;
            byte[] data = ctx.getFile(group, file, 127);
            if (b != 114) {
                return false;
            } else if (data == null) {
                return false;
            } else {
                Sprite2.decodeTables(data, true);
                return true;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ke.H(" + b + ',' + group + ',' + (ctx != null ? "{...}" : "null") + ',' + file + ')');
        }
    }

    /**
     * Sample rate of the sound output in Hz; InterfaceController.tickTimer turns elapsed
     * milliseconds into samples with it.
     */
    static int rate = 22050;
}
