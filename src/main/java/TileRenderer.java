/**
 * Holds static scene and UI state and places one map object onto a tile. addTileObjects reads the
 * tile's four corner heights and packs kind, rotation, position and id into two keys. It then
 * looks up the object's definition and branches on kind. Each branch hands a model, either from
 * the definition or an ItemAction, to the matching Scene method: ground decoration, object, wall
 * or wall decoration. Solid objects also mark SceneCollisionMap. releaseResources and resetAll
 * drop static references, and every method rethrows runtime failures wrapped with a tag and its
 * arguments.
 */
final class TileRenderer extends Assets {

    static int pendingCount4 = 0;
    ResourceRequest                request;
    /**
     * Incremented by each resetAll call.
     */
    static int                     frameCounter;
    static int                     rollingTotal;
    static int[]                   bufferData     = new int[16384];
    static int[]                   scratchArray2;
    static DataBlock               scratchBuffer;
    static int                     selectedRow;
    static Sprite2                 unreadLabel    = Assets.fromText("@gre@1 unread message", true);
    static Sprite2                 fontHandle     = Assets.fromText("*6n", true);
    static int                     tickCounter    = 0;
    static int                     menuOffset     = 0;
    static int                     clipDepth = 0;
    static SpriteCanvas            sceneCache;
    /**
     * Read by UiAssets.drawOptionsMenu as the options panel height.
     */
    static int                     viewHeight;
    /**
     * Incremented at the start of each addTileObjects call, before any lookup, so failed calls are
     * counted too.
     */
    static int                     placeCount;
    static Sprite2                 tradeRequestText = Assets.fromText("wishes to trade with you)3", true);
    int                            slotIndex;
    static int                     lastIndex = -1;
    byte                           flagByte;

    public TileRenderer() {}

    /**
     * bufferData is always nulled. The remaining statics are nulled only when flag is -69; any
     * other value returns after the first step.
     */
    public static void releaseResources(byte flag) {
        try {
            bufferData = null;
            if (flag != -69) {
                return;
            }
            tradeRequestText = null;
            scratchArray2 = null;
            unreadLabel = null;
            scratchBuffer = null;
            sceneCache = null;
            fontHandle = null;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ib.B(" + flag + ')');
        }
    }

    /**
     * When d is above -9, this first calls releaseResources with 12, which clears only bufferData.
     * It then releases InterfaceScreen.cache and counts the call in frameCounter.
     */
    static final void resetAll(byte d) {
        try {
            if (d > -9) {
                releaseResources((byte) 12);
            }

            InterfaceScreen.cache.releaseAll(-17);
            frameCounter++;
        } catch (RuntimeException e) {
            throw ExceptionWrapper.wrapException(e, "ib.C(" + d + ')');
        }
    }

    static final void addTileObjects(int kind, SceneCollisionMap collision, Scene sink, int salt,
                                     int rotation, int tileX, int tileY, int plane, int locId, int layer) {
        // Every branch below switches its model source on this flag, in one of two opposite
        // patterns.
        boolean canvaz = client.branchFlag;
        try {
            // A negative kind matches no branch and adds nothing, although the count has already
            // risen.
            placeCount++;
            // Corner heights of the tile
            int h0 = NpcEntity.lightingGrid[plane][tileX][tileY];
            int h1 = NpcEntity.lightingGrid[plane][tileX][1 + tileY];
            int h2 = NpcEntity.lightingGrid[plane][1 + tileX][1 + tileY];
            // Java uses only the low five bits of a shift distance, so this computes kind +
            // rotation * 64; a minimapIcon of 1 later adds 256.
            int packedA = kind + (rotation << -151928986);
            // The shift distances resolve to 14 and 7, placing tileX at bit 0, tileY at bit 7 and
            // locId at bit 14, with bit 30 always set. Example: tileX 5, tileY 3, locId 2 gives 5
            // + 384 + 32768 + 2^30. For the fields not to overlap, tileX and tileY must stay below
            // 128 and locId below 65536.
            int packedB = tileX + (locId << -1201135986) + 1073741824 + (tileY << -894824121);
            int h3 = NpcEntity.lightingGrid[plane][tileX + 1][tileY];
            // The shift resolves to 2, so this averages the four corners; heights 10, 12, 14 and
            // 16 give 13.
            int avgHeight = (h0 + h2 + h1 + h3) >> -1205791582;
            LocDefinition loc = EntityRegistry.getDefinition(locId, 0);
            // frameCount 0 sets the sign bit of packedB.
            if (loc.frameCount == 0) {
                packedB += Integer.MIN_VALUE;
            }
            if (loc.minimapIcon == 1) {
                packedA += 256;
            }
            // Kind 22 is tested first because the later kind >= 12 test would also catch it.
            if (kind == 22) {
                BaseWidget widget;
                buildModel:
                {
                    // Without an override (minimapRot -1 and no transformIds) and with the flag
                    // false, the definition model is kept. Otherwise the break is skipped and an
                    // ItemAction replaces it.
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        widget = loc.getModel(22, h0, h2, rotation, h1, -94, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 22, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addGroundDecoration(layer, tileX, tileY, avgHeight, widget, packedB, packedA);
                // A solid ground decoration blocks the tile only when frameCount is 1.
                if (loc.isSolid && loc.frameCount == 1) {
                    collision.addFlag(tileX, tileY, (byte) -99);
                }
                return;
            }

            // ~kind == -11 means kind 10, so this branch covers kinds 10 and 11; ~kind == -12
            // below means kind 11, which adds 256.
            if (~kind == -11 || kind == 11) {
                BaseWidget widget;
                // The opposite pattern: an override builds an ItemAction, and the flag then swaps
                // in the definition model.
                if (loc.minimapRot != -1 || loc.transformIds != null) {
                    widget = new ItemAction(locId, 10, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                    if (canvaz) {
                        widget = loc.getModel(10, h0, h2, rotation, h1, salt + 23742, h3);
                    }
                } else {
                    widget = loc.getModel(10, h0, h2, rotation, h1, salt + 23742, h3);
                }

                // Only a non-null model is added; collision below is marked either way.
                if (widget != null) {
                    int ah = 0;
                    if (~kind == -12) {
                        ah += 256;
                    }

                    int uw;
                    int vd;
                    // For rotation 1 or 3, renderMode and priority trade places in the size pair
                    // given to addObject, unless the flag is set.
                    if (rotation == 1 || rotation == 3) {
                        uw = loc.renderMode;
                        vd = loc.priority;
                        if (canvaz) {
                            uw = loc.priority;
                            vd = loc.renderMode;
                        }
                    } else {
                        vd = loc.renderMode;
                        uw = loc.priority;
                    }

                    sink.addObject(layer, tileX, tileY, avgHeight, vd, uw, widget, ah, packedB, packedA);
                }

                // fillWallRect always receives priority and renderMode in their unswapped order,
                // together with rotation.
                if (loc.isSolid) {
                    collision.fillWallRect(rotation, tileY, false, loc.isInteractive, loc.priority, loc.renderMode, tileX);
                }

                return;
            }

            // Kinds 12 and up, other than 22, are added with a 1 by 1 size.
            if (kind >= 12) {
                BaseWidget widget;
                buildModel:
                {
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        widget = loc.getModel(kind, h0, h2, rotation, h1, -107, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, kind, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addObject(layer, tileX, tileY, avgHeight, 1, 1, widget, 0, packedB, packedA);
                if (loc.isSolid) {
                    collision.fillWallRect(rotation, tileY, false, loc.isInteractive, loc.priority, loc.renderMode, tileX);
                }

                return;
            }

            // The wall branches look up their addWall value by rotation, so rotation must be 0 to
            // 3.
            if (kind == 0) {
                BaseWidget widget;
                buildModel:
                {
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        widget = loc.getModel(0, h0, h2, rotation, h1, 62, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 0, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addWall(layer, tileX, tileY, avgHeight, widget, null, ChatSettings.rotationMasks[rotation], 0, packedB, packedA);
                if (loc.isSolid) {
                    collision.addWallFlags(loc.isInteractive, tileX, rotation, 1, tileY, kind);
                }

                return;
            }

            if (kind == 1) {
                BaseWidget widget;
                if (loc.minimapRot != -1 || loc.transformIds != null) {
                    widget = new ItemAction(locId, 1, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                    if (canvaz) {
                        widget = loc.getModel(1, h0, h2, rotation, h1, salt + 23776, h3);
                    }
                } else {
                    widget = loc.getModel(1, h0, h2, rotation, h1, salt + 23776, h3);
                }

                sink.addWall(layer, tileX, tileY, avgHeight, widget, null, ResourceRequest.sizeSteps[rotation], 0, packedB, packedA);
                if (loc.isSolid) {
                    collision.addWallFlags(loc.isInteractive, tileX, rotation, 1, tileY, kind);
                }

                return;
            }

            if (kind == 2) {
                // + binds before &, so this is (rotation + 1) & 3; rotation 3 gives 0.
                int dirB = 1 + rotation & 3;
                BaseWidget widget;
                BaseWidget widget1;
                buildModel:
                {
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        // Kind 2 builds two halves, one at rotation + 4 and one at dirB, each with
                        // its own mask from rotationMasks.
                        widget = loc.getModel(2, h0, h2, rotation + 4, h1, salt ^ 0xffffa2b8, h3);
                        widget1 = loc.getModel(2, h0, h2, dirB, h1, 46, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 2, 4 + rotation, h0, h3, h2, h1, loc.minimapRot, true);
                    widget1 = new ItemAction(locId, 2, dirB, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addWall(layer, tileX, tileY, avgHeight, widget, widget1, ChatSettings.rotationMasks[rotation],
                             ChatSettings.rotationMasks[dirB], packedB, packedA);
                if (loc.isSolid) {
                    collision.addWallFlags(loc.isInteractive, tileX, rotation, 1, tileY, kind);
                }

                return;
            }

            if (salt != -23867) {
                viewHeight = -102;
            }

            // ~kind == -4 means kind 3.
            if (~kind == -4) {
                BaseWidget widget;
                buildModel:
                {
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        widget = loc.getModel(3, h0, h2, rotation, h1, 111, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 3, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addWall(layer, tileX, tileY, avgHeight, widget, null, ResourceRequest.sizeSteps[rotation], 0, packedB, packedA);
                if (loc.isSolid) {
                    collision.addWallFlags(loc.isInteractive, tileX, rotation, 1, tileY, kind);
                }

                return;
            }

            // Kind 9 is added like a 1 by 1 object and blocks through fillWallRect.
            if (kind == 9) {
                BaseWidget widget;
                if (loc.minimapRot != -1 || loc.transformIds != null) {
                    widget = new ItemAction(locId, kind, rotation, h0, h3, h2, h1, loc.minimapRot, true);
                    if (canvaz) {
                        widget = loc.getModel(kind, h0, h2, rotation, h1, 81, h3);
                    }
                } else {
                    widget = loc.getModel(kind, h0, h2, rotation, h1, 81, h3);
                }

                sink.addObject(layer, tileX, tileY, avgHeight, 1, 1, widget, 0, packedB, packedA);
                if (loc.isSolid) {
                    collision.fillWallRect(rotation, tileY, false, loc.isInteractive, loc.priority, loc.renderMode, tileX);
                }

                return;
            }

            // Rotate the corner heights to match the orientation
            l6:
            {
                if (loc.isOverlay) {
                    // Rotation 1 cycles the corners: h0 takes old h1, h1 old h2, h2 old h3 and h3
                    // old h0. Rotation 2 swaps opposite corners, and rotation 3 cycles the other
                    // way. When the flag is set, the later tests still run but cannot match. Only
                    // kinds 4 to 8 below see the rotated heights; avgHeight was computed earlier.
                    if (rotation == 1) {
                        int tmp = h1;
                        h1 = h2;
                        h2 = h3;
                        h3 = h0;
                        h0 = tmp;
                        if (!canvaz) {
                            break l6;
                        }
                    }

                    if (rotation == 2) {
                        int tmp = h1;
                        h1 = h3;
                        h3 = tmp;
                        int tmp2 = h2;
                        h2 = h0;
                        h0 = tmp2;
                        if (!canvaz) {
                            break l6;
                        }
                    }

                    if (~rotation == -4) {
                        int tmp = h1;
                        h1 = h0;
                        h0 = h3;
                        h3 = h2;
                        h2 = tmp;
                    }
                }
            }

            // Kinds 4 to 8 build kind-4 models at rotation 0 and pass the rotation to
            // addWallDecoration instead.
            if (kind == 4) {
                BaseWidget widget;
                buildModel:
                {
                    // ~minimapRot == 0 means minimapRot == -1, the same no-override test as above.
                    if (~loc.minimapRot == 0 && loc.transformIds == null) {
                        widget = loc.getModel(4, h0, h2, 0, h1, salt ^ 0x5d5a, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 4, 0, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addWallDecoration(layer, tileX, tileY, avgHeight, widget, ChatSettings.rotationMasks[rotation], 512 * rotation, 0, 0, packedB, packedA);
                return;
            }

            // Kind 5 is offset by clearance along its rotation. The default is 16; if a wall
            // object is already on the tile, its definition's ambient is used, with its id read
            // back from bit 14 of its key as packed above.
            if (kind == 5) {
                int clearance = 16;
                int cached = sink.getWallObjectId(layer, tileX, tileY);
                if (cached > 0) {
                    clearance = EntityRegistry.getDefinition((0x1ffffba1 & cached) >> 1017464430, 0).ambient;
                }

                BaseWidget widget;
                if (loc.minimapRot != -1 || loc.transformIds != null) {
                    widget = new ItemAction(locId, 4, 0, h0, h3, h2, h1, loc.minimapRot, true);
                    if (canvaz) {
                        widget = loc.getModel(4, h0, h2, 0, h1, -127, h3);
                    }
                } else {
                    widget = loc.getModel(4, h0, h2, 0, h1, -127, h3);
                }

                // UiAssets.offsets is {0, -1, 0, 1}, so rotation 1 with clearance 16 gives a
                // second offset of -16; DiskWorker.stateFlags scales the first offset the same
                // way.
                sink.addWallDecoration(layer, tileX, tileY, avgHeight, widget, ChatSettings.rotationMasks[rotation], 512 * rotation,
                       DiskWorker.stateFlags[rotation] * clearance, UiAssets.offsets[rotation] * clearance, packedB, packedA);
                return;
            }

            if (~kind == -7) {
                BaseWidget widget;
                buildModel:
                {
                    if (~loc.minimapRot == 0 && loc.transformIds == null) {
                        widget = loc.getModel(4, h0, h2, 0, h1, salt ^ 0x5d4b, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 4, 0, h0, h3, h2, h1, loc.minimapRot, true);
                }

                // Kinds 6, 7 and 8 pass 256, 512 and 768 with the raw rotation, where kinds 4 and
                // 5 pass a rotation mask and 512 * rotation.
                sink.addWallDecoration(layer, tileX, tileY, avgHeight, widget, 256, rotation, 0, 0, packedB, packedA);
                return;
            }

            if (kind == 7) {
                BaseWidget widget;
                buildModel:
                {
                    if (loc.minimapRot == -1 && loc.transformIds == null) {
                        widget = loc.getModel(4, h0, h2, 0, h1, -92, h3);
                        if (!canvaz) {
                            break buildModel;
                        }
                    }

                    widget = new ItemAction(locId, 4, 0, h0, h3, h2, h1, loc.minimapRot, true);
                }

                sink.addWallDecoration(layer, tileX, tileY, avgHeight, widget, 512, rotation, 0, 0, packedB, packedA);
                return;
            }

            if (kind == 8) {
                BaseWidget widget;
                // ~minimapRot != 0 means minimapRot != -1.
                if (~loc.minimapRot != 0 || loc.transformIds != null) {
                    widget = new ItemAction(locId, 4, 0, h0, h3, h2, h1, loc.minimapRot, true);
                    if (canvaz) {
                        widget = loc.getModel(4, h0, h2, 0, h1, -85, h3);
                    }
                } else {
                    widget = loc.getModel(4, h0, h2, 0, h1, -85, h3);
                }

                sink.addWallDecoration(layer, tileX, tileY, avgHeight, widget, 768, rotation, 0, 0, packedB, packedA);
                return;
            }

        } catch (RuntimeException e) {
            // Rethrows with the method tag and every argument; objects appear only as {...} or
            // null.
            throw ExceptionWrapper.wrapException(e, "ib.A("
                                                            + kind
                                                            + ','
                                                            + (collision != null ? "{...}" : "null")
                                                            + ','
                                                            + (sink != null ? "{...}" : "null")
                                                            + ','
                                                            + salt
                                                            + ','
                                                            + rotation
                                                            + ','
                                                            + tileX
                                                            + ','
                                                            + tileY
                                                            + ','
                                                            + plane
                                                            + ','
                                                            + locId
                                                            + ','
                                                            + layer
                                                            + ')');
        }
    }


    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;

    /**
     * Data of the update-server reply being received; its position counts the bytes read so far
     * (DataBlock reports the download percentage from it).
     */
    static ByteBuffer widgetCache;
}
