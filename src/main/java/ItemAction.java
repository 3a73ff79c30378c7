/**
 * Holds an object's tile position, size and rotation with an optional animation, and builds its
 * model on demand. The constructor may fetch an AnimationDefinition and a start frame. Each
 * getDelegate call then moves pathIndex forward by the MouseRecorder.worldOffset ticks since
 * lastTick and, when asked, passes the frame to the LocDefinition looked up by tileX. The static
 * methods decode a bit-packed entity list from Node.buffer into Indices.entityIndices, test ids
 * and tile flags against global state, and choose a state change. reset drops the label sprites
 * built by the static initializer.
 */
final class ItemAction extends BaseWidget {

    /**
     * Each count goes up once per call: countT in processClick, countB in matchesTarget, countV in
     * pickTile, countL in getDelegate and countI in processEntries.
     */
    static int countT;
    private static Sprite2 takeLabel;
    static Sprite2 defaultTakeLabel;
    static int countL;
    static int countB;
    static int countI;
    static int countX;
    /**
     * Current frame of currentPath, whose faceIndices hold the frame durations and whose
     * surfaceTextureIds.length is the frame count.
     */
    private int pathIndex;
    private int originX;
    private int originY;
    private int tileX;
    private int sizeY;
    private int sizeX;
    private AnimationDefinition currentPath;
    private int tileY;
    static long lastTimestamp;
    private int lastTick;
    static int countV;
    private int rotation;
    static Sprite2 glowPrefix;

    static final void processClick(byte check) {
        try {
            countT++;
            if (check != 95) {
                lastTimestamp = 72L;
            }
            // ~n < -1 holds exactly when n > 0, so a positive Font2.pendingCount advances
            // StateHandler; otherwise the asset queue state changes and Font2.connection becomes
            // the display stream.
            if (~Font2.pendingCount < -1) {
                StateHandler.advance((byte) 101);
            } else {
                AssetQueue.changeState(40, 23626);
                Display.stream = Font2.connection;
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ga.A(" + check + ')');
        }
    }

    /**
     * Picks the id to compare by slotType: 0 uses WidgetCache.resetValue, 1 uses
     * FriendServerMessages.lastId, and 2 or 3 use Frame.targetId (~slotType != -3 means slotType
     * != 2); any other slot type returns false.
     */
    static final boolean matchesTarget(int check, int targetId, int slotType) {
        try {
            countB++;
            if (slotType == 0 && ~WidgetCache.resetValue == ~targetId) {
                return true;
            }
            if (slotType == 1 && FriendServerMessages.lastId == targetId) {
                return true;
            }
            int divisorCheck = -125 / ((check - 27) / 37);
            return (~slotType != -3 && slotType != 3 || ~Frame.targetId != ~targetId) ? false : true;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception,
                    "ga.D(" + check + ',' + targetId + ',' + slotType + ')');
        }
    }

    /**
     * Returns InterfaceScreen.lastOpenedId when the interpolated height less SceneLoader.mapSeed
     * is under 800 and the matching Map.tileFlags entry has bit 4 set; otherwise it returns 3.
     */
    static final int pickTile(int threshold) {
        try {
            countV++;
            if (WallObject.interpolateHeight(SceneState.pendingCount3, InterfaceScreen.lastOpenedId,
                    ConnectionState.cameraX, (byte) -84) - SceneLoader.mapSeed < 800
                    && ~(4 & Map.tileFlags[InterfaceScreen.lastOpenedId][SceneState.pendingCount3 >> -1500249049][ConnectionState.cameraX >> 331990567]) != -1) {
                return InterfaceScreen.lastOpenedId;
            }
            // Such a threshold also runs processEntries(false), which consumes bits from
            // Node.buffer and nulls the label sprites.
            if (threshold > -17) {
                processEntries(false);
            }
            return 3;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ga.B(" + threshold + ')');
        }
    }

    final Model getDelegate(boolean build) {
        boolean loopFlag = client.loopFlag;
        try {
            countL++;
            if (currentPath != null) {
                int elapsed = MouseRecorder.worldOffset - lastTick;
                boolean checkFrame;
                // An elapsed time above 100 is capped at 100 ticks when groupLabel is above 0.
                if (~elapsed < -101 && ~currentPath.groupLabel < -1) {
                    elapsed = 100;
                    checkFrame = !loopFlag;
                } else {
                    checkFrame = true;
                }
                // Frames are consumed while elapsed exceeds the current frame's duration, and past
                // the last frame pathIndex steps back by groupLabel. Example: durations 5, 5, 5,
                // groupLabel 2, pathIndex 2, elapsed 12. Since 12 > 5, elapsed becomes 7 and the
                // index becomes 3, which is past the end, so it steps back to 1. Since 7 > 5,
                // elapsed becomes 2 and the index becomes 2. 2 is not above 5, so the loop stops.
                while (true) {
                    if (checkFrame) {
                        if (elapsed > currentPath.faceIndices[pathIndex]) {
                            checkFrame = false;
                            continue;
                        }
                    } else {
                        elapsed -= currentPath.faceIndices[pathIndex];
                        pathIndex++;
                        if (currentPath.surfaceTextureIds.length > pathIndex) {
                            checkFrame = true;
                            continue;
                        }
                        pathIndex -= currentPath.groupLabel;
                        if (pathIndex >= 0 && ~pathIndex > ~currentPath.surfaceTextureIds.length) {
                            checkFrame = true;
                            continue;
                        }
                        currentPath = null;
                        if (loopFlag) {
                            checkFrame = true;
                            continue;
                        }
                    }
                    // Backdating lastTick by the leftover ticks (2 in the example above) lets the
                    // next call resume partway through the frame.
                    lastTick = -elapsed + MouseRecorder.worldOffset;
                    break;
                }
            }
            if (!build) {
                return null;
            }
            // A definition with transformIds is replaced by getTransform(0), and a null from that
            // yields no model.
            LocDefinition definition = EntityRegistry.getDefinition(tileX, 0);
            if (definition.transformIds != null) {
                definition = definition.getTransform(0);
            }
            return (definition == null ? null
                    : definition.getAnimatedModel(currentPath, (byte) 49, originY,
                    pathIndex, originX, tileY, sizeX, sizeY, rotation));
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ga.C(" + build + ')');
        }
    }

    /**
     * Reads an 8-bit count of entries kept from the previous list, then for each kept entry a
     * 1-bit changed flag and, when that flag is set, a 2-bit type; with enabled false it first
     * calls reset.
     */
    static final void processEntries(boolean enabled) {
        boolean loopFlag = client.loopFlag;
        try {
            countI++;
            if (!enabled) {
                reset(-29);
            }
            int count = Node.buffer.readBits(-1, 8);
            // Entries from count up to the old ClipMixer.initCount are queued as removed: an old
            // length of 5 and a count of 3 queue positions 3 and 4, while a count above the old
            // length throws.
            if (count < ClipMixer.initCount) {
                for (int index = count; ~ClipMixer.initCount < ~index; index++) {
                    ListCache.scratchInts[TextureProvider.removedCount++] = Indices.entityIndices[index];
                }
            }
            if (~ClipMixer.initCount > ~count) {
                throw new RuntimeException("gppov1");
            }
            // The list is rewritten in place, which works because the write position
            // ClipMixer.initCount never passes the read index; each entity kept is stamped with
            // the current tick.
            ClipMixer.initCount = 0;
            // with the loop flag set the first entry is read before the count is checked
            for (int index = 0; (loopFlag && index == 0) || ~count < ~index; index++) {
                int entityIndex = Indices.entityIndices[index];
                Entity entity = EntityList.entities[entityIndex];
                entry: {
                    if (Node.buffer.readBits(-1, 1) == 0) {
                        Indices.entityIndices[ClipMixer.initCount++] = entityIndex;
                        entity.lastUpdateCycle = MouseRecorder.worldOffset;
                        if (!loopFlag) {
                            break entry;
                        }
                    }
                    // Type 0 keeps the entity and queues an update. Type 1 takes one 3-bit step
                    // and type 2 takes two, each then reading a 1-bit flag where 1 queues an
                    // update. Type 3 drops the entity from the list into the removed queue.
                    int type = Node.buffer.readBits(-1, 2);
                    if (0 == type) {
                        Indices.entityIndices[ClipMixer.initCount++] = entityIndex;
                        entity.lastUpdateCycle = MouseRecorder.worldOffset;
                        Entity.pendingUpdates[InterfaceComponent.updateCount++] = entityIndex;
                        if (!loopFlag) {
                            break entry;
                        }
                    }
                    if (~type == -2) {
                        Indices.entityIndices[ClipMixer.initCount++] = entityIndex;
                        entity.lastUpdateCycle = MouseRecorder.worldOffset;
                        entity.step(Node.buffer.readBits(-1, 3), true, false);
                        if (~Node.buffer.readBits(-1, 1) != -2) {
                            break entry;
                        }
                        Entity.pendingUpdates[InterfaceComponent.updateCount++] = entityIndex;
                        if (!loopFlag) {
                            break entry;
                        }
                    }
                    if (~type == -3) {
                        Indices.entityIndices[ClipMixer.initCount++] = entityIndex;
                        entity.lastUpdateCycle = MouseRecorder.worldOffset;
                        entity.step(Node.buffer.readBits(-1, 3), true, true);
                        entity.step(Node.buffer.readBits(-1, 3), enabled, true);
                        if (~Node.buffer.readBits(-1, 1) != -2) {
                            break entry;
                        }
                        Entity.pendingUpdates[InterfaceComponent.updateCount++] = entityIndex;
                        if (!loopFlag) {
                            break entry;
                        }
                    }
                    if (~type == -4) {
                        ListCache.scratchInts[TextureProvider.removedCount++] = entityIndex;
                    }
                }
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ga.E(" + enabled + ')');
        }
    }

    /**
     * Any key other than 1597 first recurses once with 1597, so every key nulls the same three
     * sprites.
     */
    public static void reset(int key) {
        try {
            takeLabel = null;
            if (key != 1597) {
                reset(1597);
            }
            glowPrefix = null;
            defaultTakeLabel = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "ga.F(" + key + ')');
        }
    }

    static {
        takeLabel = Assets.fromText("Take", true);
        glowPrefix = Assets.fromText("glow2:", true);
        countX = 0;
        defaultTakeLabel = takeLabel;
        lastTimestamp = 0L;
    }

    /**
     * An animationId of -1 (~animationId == 0) leaves currentPath null; otherwise lastTick starts
     * one tick back, so the first getDelegate sees one elapsed tick.
     */
    ItemAction(int tileX, int originY, int sizeY, int originX, int sizeX, int tileY, int rotation,
               int animationId, boolean randomStart) {
        try {
            this.originX = originX;
            this.originY = originY;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.tileX = tileX;
            this.tileY = tileY;
            this.rotation = rotation;
            if (~animationId == 0) {
                return;
            }
            currentPath = ExceptionWrapper.getCachedDefinition(-1, animationId);
            lastTick = -1 + MouseRecorder.worldOffset;
            pathIndex = 0;
            // With randomStart and a groupLabel other than -1, a random frame is picked (4 frames
            // give 0 to 3) and lastTick is pushed back by a random part of that frame's duration.
            if (randomStart && ~currentPath.groupLabel != 0) {
                pathIndex = (int) (Math.random() * (double) currentPath.surfaceTextureIds.length);
                lastTick -= (int) ((double) currentPath.faceIndices[pathIndex]
                        * Math.random());
            }
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception,
                    "ga.<init>(" + tileX + ',' + originY + ',' + sizeY + ',' + originX + ',' + sizeX
                            + ',' + tileY + ',' + rotation + ',' + animationId + ',' + randomStart + ')');
        }
    }
}
