/*
 * Copies models and applies animation frames to them, using per-index ids that this definition
 * decodes from a byte stream. decodeModel reads opcode-tagged attributes through decodeAttribute.
 * Opcode 1 fills surfaceTextureIds with packed ids: the high 16 bits pick an AnimationFrames
 * record through ResourceRequest.lookupRecord, and the low 16 bits pick a frame in it. Each copy
 * method looks up that record, copies the given Model and applies one or two frames, with variants
 * for a second definition, an auxiliary frame list or a rotation. Static members hold text
 * sprites, call counters and an overlay routine that draws cursor crosses, widgets, statistics and
 * a countdown, and every method rethrows runtime exceptions through ExceptionWrapper with its
 * arguments in the message.
 */
import java.awt.Component;
import java.lang.reflect.Method;

final class AnimationDefinition extends Assets {

    /**
     * Starts at -1 from the constructor and is set by opcode 10; setRenderFlags replaces a
     * remaining -1 with 0 or 2, depending on whether surfaceColors exists.
     */
    int   shadingModeB;
    /**
     * Packed like surfaceTextureIds and read by opcode 12; copyFacesWithOverlay uses the entry at
     * the same index as a second frame, and a low half of 65535 means there is none.
     */
    private int[] auxIndices;
    int   lightingMode;
    int   alphaLevel;
    int   groupLabel;
    int   defaultSize;
    int   ambientLevel;
    /**
     * Opcode 1 fills it as (second short << 16) + first short. For example, 5 then 12 give 786437,
     * which the copy methods split into record 12 (>> 16) and frame 5 (& 0xffff).
     */
    int[] surfaceTextureIds;
    /**
     * -1 marks it as unset. If opcode 9 never sets it, setRenderFlags picks 2 when surfaceColors
     * is present and 0 when it is not, or 0 in both cases while client.controlFlag is set.
     */
    int   renderPriority   = -1;
    boolean transparent;
    int   shadowLevel      = -1;
    int[] faceIndices;
    /**
     * Opcode 3 stores one entry per counted byte plus a trailing 9999999, so its length is count +
     * 1; it is passed to applyInterleavedFrames, and whether it is null decides the defaults in
     * setRenderFlags.
     */
    private int[] surfaceColors;
    static Sprite2 markerText;
    static Sprite2 clientDropCommand;
    static Sprite2 importedModelsText;
    static Sprite2 backMessage;
    static int viewMode;
    static int unusedCounterA;
    static int unusedCounterB;
    static int unusedCounterC;
    /**
     * copyFaces increments this counter; the other counters below are likewise bumped once per
     * call by their matching method, for example lookupCopyCount by copyFacesWithLookup and
     * textureCopyCount by copyFacesWithTexture.
     */
    static int rotateCallCount;
    static int rotateLookupCount;
    static int unusedCounterD;
    static int attributeCallCount;
    static int lookupCopyCount;
    static int setCallCount;
    /**
     * decodeAttribute clears this when called with any check other than 20; decodeModel passes 20,
     * so decoding through it leaves the flag unchanged.
     */
    static boolean shouldRebuild = true;
    static int listenerCallCount;
    static int orientCallCount;
    static LinkedCache modelCache = new LinkedCache(4096);
    static int overlayCallCount;
    static int textureCopyCount;
    static int decodeCallCount;
    static int debugDrawCount;

    /**
     * Applies this definition's frame at index frame together with other's frame at index
     * otherFrame to a copy of model. Both index parameters are reused to hold packed ids and then
     * frame numbers. If this side's record is missing, the work goes to other.copyFaces with the
     * still-raw otherFrame index. If only the other record is missing, just this frame is applied.
     * check must be 16711680, or null is returned after the copy is built.
     */
    final Model copyFacesWithTexture(int otherFrame, AnimationDefinition other, Model model, int check, int frame) {
        try {
            frame = this.surfaceTextureIds[frame];
            ++textureCopyCount;
            // Java uses only the low five bits of an int shift amount, and here they come to 16,
            // so this takes the high half of the packed id as the record id; the other lookups
            // below reduce the same way.
            AnimationFrames frames = ResourceRequest.lookupRecord(frame >> -1305281232, check - 16711618);
            frame &= 0xffff;
            if (frames == null) {
                // -126 is the check value that lets copyFaces skip drawDebugOverlay.
                return other.copyFaces(model, otherFrame, (byte) -126);
            }
            otherFrame = other.surfaceTextureIds[otherFrame];
            AnimationFrames otherFrames = ResourceRequest.lookupRecord(otherFrame >> 1990493136, 26);
            otherFrame &= 0xffff;
            if (otherFrames == null) {
                Model copy = model.copyForAnimation(!frames.hasTransform((byte) 119, frame));
                copy.applyFrame(frames, frame);
                return copy;
            }
            // true is passed only when neither frame reports a transform.
            Model copy = model.copyForAnimation((!frames.hasTransform((byte) 99, frame) & !otherFrames.hasTransform((byte) 102, otherFrame)));
            // Both frames are applied in one call together with surfaceColors, whereas
            // copyFacesWithOverlay applies two frames one after the other.
            copy.applyInterleavedFrames(frames, frame, otherFrames, otherFrame, this.surfaceColors);
            if (check != 16711680) {
                return null;
            }
            return copy;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.K(").append(otherFrame).append(',').append(other != null ? 
                "{...}" : "null").append(',').append(model != null ? "{...}" : "null").append(',').append(check).append(',').append(frame).append(')').toString());
        }
    }

    /**
     * Copies model and applies this definition's frame at index i. If the record is missing, it
     * returns copyForAnimation(true) with no frame applied; otherwise the flag passed is the
     * inverse of hasTransform for that frame.
     */
    final Model copyFaces(Model model, int i, byte check) {
        try {
            rotateCallCount++;
            i = this.surfaceTextureIds[i];
            AnimationFrames frames = ResourceRequest.lookupRecord(i >> -59473904, 81);
            // Any check other than -126 first runs the whole overlay routine.
            if (check != -126)
                drawDebugOverlay(-123);
            i &= 0xffff;
            if (frames == null)
                return model.copyForAnimation(true);
            else {
                Model copy = model.copyForAnimation((frames.hasTransform((byte) 121, i) ^ true));
                copy.applyFrame(frames, i);
                return copy;
            }
       } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.G(").append(model != null ? "{...}" : "null").append(',').append(i).append(',').append(check).append(')').toString());
        }
    }

    /**
     * Chooses a result by orientation & 3: 0 returns w, 1 returns y, 2 returns 8 - x - w and 3
     * returns 8 - y - h, after swapping x and h when bit 0 of orientationFlags is set.
     * drawDebugOverlay's call (orientation 96, flags 112, w 50) takes case 0 and returns 50.
     */
    static final int rotateOrientation(byte b, int orientation, int x, int y, int w, int h, int orientationFlags) {
        try {
            rotateLookupCount++;
            // When (b - 15) / 56 is 0, that is for b from -40 to 70, the division throws
            // ArithmeticException and the catch wraps it; -118 gives -2, which passes.
            int check = 48 % ((b - 15) / 56);
            orientation &= 3;
            if ((orientationFlags & 0x1) == 1) {
                int swap = x;
                x = h;
                h = swap;
            }
            // ~orientation == -1 means orientation is 0, and ~orientation == -3 means it is 2.
            if (~orientation == -1)
                return w;
            else if (orientation == 1)
                return y;
            else if (~orientation == -3)
                return -x - (-1 - -w) + 7;
            else
                return 7 - y - (-1 + h);
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.E(").append(b).append(',').append(orientation).append(',').append(x).append(',').append(y).append(',').append(w).append(',').append(h).append(',').append(orientationFlags).append(')').toString());
        }
    }

    /**
     * Resolves renderPriority and shadingModeB when they are still -1 after decoding, keeping
     * values that opcodes 9 and 10 set. Passing false also nulls the static backMessage sprite.
     */
    final void setRenderFlags(boolean flag) {
        boolean b = client.controlFlag;
        try {
            // ~renderPriority == 0 holds exactly when renderPriority is -1.
            if (~this.renderPriority == 0)
                if (this.surfaceColors != null) {
                    this.renderPriority = 2;
                    if (b)
                        this.renderPriority = 0;
                } else
                    this.renderPriority = 0;
            if (flag != true)
                backMessage = null;
            if (this.shadingModeB == -1)
                if (this.surfaceColors == null) {
                    this.shadingModeB = 0;
                    if (b)
                        this.shadingModeB = 2;
                } else
                    this.shadingModeB = 2;
            ++setCallCount;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.B(").append(flag).append(')').toString());
        }
    }

    /**
     * Works like copyFaces but copies through copyForEffect, again passing true when the record is
     * missing or the frame has no transform.
     */
    final Model copyFacesWithLookup(byte b, int i, Model model) {
        try {
            if (b != -105)
                copyFacesWithOverlay(-18, null, -86);
            i = this.surfaceTextureIds[i];
            ++lookupCopyCount;
            AnimationFrames frames = ResourceRequest.lookupRecord(i >> -226313808, b + 195);
            i &= 0xffff;
            if (frames == null)
                return model.copyForEffect(true);
            else {
                Model copy = model.copyForEffect((frames.hasTransform((byte) 125, i) ^ true));
                copy.applyFrame(frames, i);
                return copy;
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.C(").append(b).append(',').append(i).append(',').append(model != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * After DrawQueue.flush, draws in this order: the click cross, the overlay and click-state
     * widgets, the main scene layer, the side panel or options menu, and the hint arrow. When
     * LockHolder.ready is set it adds right-aligned statistics and one-shot warnings, then draws
     * an update countdown. Callers pass 16711680 or other values; any other value also runs
     * rotateOrientation, whose result is discarded.
     */
    static final void drawDebugOverlay(int i) {
        try {
            ++debugDrawCount;
            DrawQueue.flush(false);
            // Cross type 1 uses sprites from 0 upward and type 2 from 4 upward, indexed by cycle /
            // 100 (cycle 250 gives 2 or 6), and each is drawn 12 pixels up and left of the click
            // point.
            if (ClickState.crossType == 1)
                CrossSprites.frames[CrossAnimation.cycle/100].draw(MouseClick.x - 12, Interfaces.clickY - 12);
            if (i != 16711680)
                rotateOrientation((byte)-118, 96, 17, -66, 50, 32, 112);
            if (ClickState.crossType == 2)
                CrossSprites.frames[4 + CrossAnimation.cycle/100].draw(MouseClick.x - 12, Interfaces.clickY - 12);
            if (Node.overlayId != -1) {
                InterfaceScreen.updateWidgetAnimations(-125, Node.overlayId);
                WidgetCache.drawWidgets(334, (byte)3 , 0, 4, 0, 0, 512, -1, Node.overlayId);
            }
            if (~InterfaceScreen.clickState != 0) {
                InterfaceScreen.updateWidgetAnimations(-125, InterfaceScreen.clickState);
                WidgetCache.drawWidgets(334, (byte)3 , 0, 0, 0, 0, 512, -1, InterfaceScreen.clickState);
            }
            SceneTile.drawMain((byte)120);
            sidePanels: {
                // With IsaacRandom.active false the side panel is drawn and the block normally
                // ends there; the options-menu test runs when IsaacRandom.active is true or
                // client.controlFlag forces fall-through, and ~menuArea == -1 means menuArea is 0.
                if (!IsaacRandom.active) {
                    SidePanel.draw((byte) -69);
                    SceneTile.drawSide(true);
                    if (!client.controlFlag)
                        break sidePanels;
                }
                if (~PacketBuffer.menuArea == -1)
                    UiAssets.drawOptionsMenu(false);
            }
            if (HintArrow.mode == 1)
                HintSprites.arrow.draw(472, 296);
            if (LockHolder.ready) {
                // Each statistics line is right-aligned at x 507, and yOff moves down 15 per line
                // drawn, starting at 20.
                int yOff = 20;
                int h = 507;
                int s = 0xFFFF00;
                // The FPS line is red below 30 while DisplayState.hidden is set and below 20 while
                // it is not; otherwise it is yellow.
                if (FrameTimer.fps < 30 && DisplayState.hidden)
                    s = 0xFF0000;
                if (FrameTimer.fps < 20 && !DisplayState.hidden)
                    s = 0xFF0000;
                Fonts.small.drawStringRight(TextUtil.concat(i - 16711739, new Sprite2[] {
                    LoadingScreen.fpsLabel, SceneRenderer.loadLabel(FrameTimer.fps, -98)}), h, yOff, s);
                yOff += 15;
                Runtime runtime = Runtime.getRuntime();
                // Used heap in kilobytes, total minus free; for example, 96 MiB total with 32 MiB
                // free gives 65536.
                int gcbytes = (int)((-runtime.freeMemory() + runtime.totalMemory()) / 1024L);
                int mem = 0xFFFF00;
                if (gcbytes > 32768 && DisplayState.hidden)
                    mem = 0xFF0000;
                // ~gcbytes < -65537 means gcbytes > 65536, so the limit is 32768 when hidden and
                // 65536 otherwise; the 65536 example is red when hidden and yellow when not.
                if (~gcbytes < -65537 && !DisplayState.hidden)
                    mem = 0xFF0000;
                Fonts.small.drawStringRight(TextUtil.concat(-105, new Sprite2[] {
                    LoadingScreen.memLabel, SceneRenderer.loadLabel(gcbytes, -84), UnitLabels.kilobytes}), h, yOff, mem);
                yOff += 15;
                // Each warning is drawn by one call only, because its pending flag is cleared as
                // soon as it is shown.
                if (DiskWarning.pending) {
                    Fonts.small.drawStringRight(StatusText.diskWarning, h, yOff, 0xFF0000);
                    yOff += 15;
                    DiskWarning.pending = false;
                }
                if (SoundWarning.pending) {
                    Fonts.small.drawStringRight(SoundText.warning, h, yOff, 0xFF0000);
                    SoundWarning.pending = false;
                    yOff += 15;
                }
                if (DecodeWarning.pending) {
                    Fonts.small.drawStringRight(DecodeText.warning, h, yOff, 0xFF0000);
                    DecodeWarning.pending = false;
                    yOff += 15;
                }
            }
            // ~updateTimer == -1 means the timer is 0, and then no countdown is drawn.
            if (~SceneTile.updateTimer == -1)
                return;
            // For example, 3050 / 50 = 61, which splits into 1 minute and 1 second.
            int playLengthInSeconds = SceneTile.updateTimer / 50;
            int minuteLen = playLengthInSeconds / 60;
            int secLen = playLengthInSeconds % 60;
            // ~secLen > -11 means secLen < 10, so single-digit seconds use
            // TimeText.paddedSeparator and larger values use client.timeSeparator; the 1-second
            // example takes the padded form.
            if (~secLen > -11)
                Fonts.small.drawString(TextUtil.concat(-61, new Sprite2[] {
                    StatusText.updatePrefix, SceneRenderer.loadLabel(minuteLen, i - 16711751), TimeText.paddedSeparator, SceneRenderer.loadLabel(secLen, -80)}), 4, 329, 0xFFFF00);
            else
                Fonts.small.drawString(TextUtil.concat(-87, new Sprite2[] {
                    StatusText.updatePrefix, SceneRenderer.loadLabel(minuteLen, -122), client.timeSeparator, SceneRenderer.loadLabel(secLen, -45)}), 4, 329, 0xFFFF00);
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.D(").append(i).append(')').toString());
        }
    }

    /**
     * Invokes the reflective JavaHooks.focusTraversalMethod on component with false when it
     * exists, then registers Keyboard.handler as both the key listener and the focus listener.
     */
    static final void addInputListeners(Component component, int i) {
        try {
            // Any Throwable from the reflective call or from drawDebugOverlay is swallowed, so the
            // listener registration below still happens.
            try {
                Method method = JavaHooks.focusTraversalMethod;
                if (method != null)
                    method.invoke(component, Boolean.FALSE);
                if (i != 1)
                    drawDebugOverlay(121);
            } catch (Throwable throwable) {
            }
            component.addKeyListener(Keyboard.handler);
            component.addFocusListener(Keyboard.handler);
            ++listenerCallCount;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.F(").append(component != null ? "{...}" : "null").append(',').append(i).append(')').toString());
        }
    }

    /**
     * Copies model and turns it by orientation & 3 before applying the frame, then calls the
     * paired rotation afterwards: 1 uses rotate90 then rotate270, 2 uses rotate180 twice, and 3
     * uses rotate270 then rotate90. Orientation 0 and a missing record apply no rotation. A check
     * above -95 also runs setRenderFlags(false), which clears backMessage.
     */
    final Model copyWithOrientation(int i, Model model, byte check, int orientation) {
        boolean bool = client.controlFlag;
        try {
            ++orientCallCount;
            i = this.surfaceTextureIds[i];
            AnimationFrames frames = ResourceRequest.lookupRecord(i >> 29071632, 20);
            i &= 0xffff;
            if (frames == null)
                return model.copyForAnimation(true);
            else {
                Model copy = model.copyForAnimation((frames.hasTransform((byte) 108, i) ^ true));
                if (check > -95)
                    setRenderFlags(false);
                orientation &= 0x3;
                // With client.controlFlag set, each case falls through, so the later rotations
                // also run.
                rotate: {
                    if (orientation == 1) {
                        copy.rotate90();
                        if (!bool)
                            break rotate;
                    }
                    if (orientation == 2) {
                        copy.rotate180();
                        if (!bool)
                            break rotate;
                    }
                    if (orientation == 3) {
                        copy.rotate270();
                    }
                }
                copy.applyFrame(frames, i);
                // ~orientation == -2 means orientation 1; the tests below send 2 to rotate180 and
                // 3 to rotate90, and return 0 unchanged.
                if (~orientation == -2) {
                    copy.rotate270();
                    if (!bool)
                        return copy;
                }
                if (~orientation != -3) {
                    if (~orientation != -4)
                        return copy;
                    copy.rotate90();
                    if (!bool)
                        return copy;
                }
                copy.rotate180();
                return copy;
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.I(").append(i).append(',').append(model != null ? "{...}" : "null").append(',').append(check).append(',').append(orientation).append(')').toString());
        }
    }

    /**
     * Nulls the text sprites and modelCache, while counters and viewMode keep their values. (-69 -
     * i) / 46 must be nonzero, so i must lie outside -114 to -24; otherwise ArithmeticException
     * skips the two assignments after it.
     */
    public static void releaseStatics(int i) {
        try {
            importedModelsText = null;
            clientDropCommand = null;
            modelCache = null;
            int check = -115 % ((-69 - i) / 46);
            backMessage = null;
            markerText = null;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.H(").append(i).append(')').toString());
        }
    }

    /**
     * Only i == 0 decodes anything. Each nonzero opcode byte goes to decodeAttribute with check 20
     * until a zero byte ends the stream, and with client.controlFlag set at most one attribute is
     * read.
     */
    final void decodeModel(int i, ByteBuffer reader) {
        boolean bool = client.controlFlag;
        try {
            if (i != 0)
                return;
            ++decodeCallCount;
            while (true) {
                int type = reader.readUnsignedByte(10260);
                if (type == 0)
                    break;
                decodeAttribute(type, 20, reader);
                if (bool)
                    break;
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.J(").append(i).append(',').append(reader != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Applies this definition's frame at index. If auxIndices has an entry at index whose record
     * exists and whose low half is not 65535, it also applies that auxiliary frame afterwards.
     * copyForAnimation gets true only when no applied frame reports a transform.
     */
    final Model copyFacesWithOverlay(int i, Model model, int index) {
        try {
            ++overlayCallCount;
            int packed = this.surfaceTextureIds[index];
            AnimationFrames frames = ResourceRequest.lookupRecord(packed >> 1386045360, 123);
            packed &= 0xffff;
            if (frames == null)
                return model.copyForAnimation(true);
            else {
                AnimationFrames auxFrames = null;
                int auxFrame = 0;
                // ~length < ~index reduces to length > index, which bounds index from above only.
                if (this.auxIndices != null && ~this.auxIndices.length < ~index) {
                    int auxPacked = this.auxIndices[index];
                    auxFrames = ResourceRequest.lookupRecord(auxPacked >> 310035952, 96);
                    auxFrame = auxPacked & 0xffff;
                }
                // For example, packed 0x0003FFFF has a low half of 65535, so it takes the
                // single-frame branch below.
                if (auxFrames != null && auxFrame != 65535) {
                    // On this path (i - 22) / 32 must be nonzero, so i must lie outside -9 to 53,
                    // or ArithmeticException is thrown.
                    int check = -91 / ((i - 22) / 32);
                    Model copy = model.copyForAnimation(!frames.hasTransform((byte) 111, packed) & !auxFrames.hasTransform((byte) 107, auxFrame));
                    copy.applyFrame(frames, packed);
                    copy.applyFrame(auxFrames, auxFrame);
                    return copy;
                } else {
                    Model copy = model.copyForAnimation(frames.hasTransform((byte) 111, packed) ^ true);
                    copy.applyFrame(frames, packed);
                    return copy;
                }
            }
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.L(").append(i).append(',').append(model != null ? "{...}" : "null").append(',').append(index).append(')').toString());
        }
    }

    /**
     * Reads the payload for one opcode into its field; opcodes not listed here read no bytes.
     */
    private final void decodeAttribute(int opcode, int check, ByteBuffer reader) {
        boolean playFile = client.controlFlag;
        try {
            attributeCallCount++;
            // with playFile set, each loop reads its first entry before testing the count,
            // and opcodes 12 down to 6 fall through into the following ones
            switch (opcode) {
            case 2:
                groupLabel = reader.readUnsignedShort(true);
                break;
            case 3: {
                int i = reader.readUnsignedByte(10260);
                // The extra slot holds the 9999999 terminator written after the loop.
                surfaceColors = new int[1 + i];
                for (int index = 0; index < i || playFile && index == 0; index++)
                    surfaceColors[index] = reader.readUnsignedByte(10260);
                surfaceColors[i] = 9999999;
                break;
            }
            case 4:
                transparent = true;
                break;
            case 5:
                defaultSize = reader.readUnsignedByte(10260);
                break;
            case 12: {
                int i = reader.readUnsignedByte(10260);
                auxIndices = new int[i];
                for (int index = 0; index < i || playFile && index == 0; index++)
                    auxIndices[index] = reader.readUnsignedShort(true);
                for (int index = 0; index < i || playFile && index == 0; index++)
                    auxIndices[index] = (reader.readUnsignedShort(true) << -883179216) - -auxIndices[index];
                if (!playFile)
                    break;
            }
            case 11:
                // From decodeModel, check is 20, and 10240 ^ 20 = 10260 is the same argument the
                // other byte reads pass.
                lightingMode = reader.readUnsignedByte(10240 ^ check);
                if (!playFile)
                    break;
            case 10:
                shadingModeB = reader.readUnsignedByte(10260);
                if (!playFile)
                    break;
            case 9:
                renderPriority = reader.readUnsignedByte(10260);
                if (!playFile)
                    break;
            case 8:
                alphaLevel = reader.readUnsignedByte(10260);
                if (!playFile)
                    break;
            case 7:
                shadowLevel = reader.readUnsignedShort(true);
                if (!playFile)
                    break;
            case 6:
                ambientLevel = reader.readUnsignedShort(true);
                if (!playFile)
                    break;
            case 1: {
                int amount = reader.readUnsignedByte(10260);
                faceIndices = new int[amount];
                for (int index = 0; index < amount || playFile && index == 0; index++)
                    faceIndices[index] = reader.readUnsignedShort(true);
                surfaceTextureIds = new int[amount];
                for (int index = 0; index < amount || playFile && index == 0; index++)
                    surfaceTextureIds[index] = reader.readUnsignedShort(true);
                // The second pass of shorts becomes the high 16 bits, completing each packed
                // record-and-frame id.
                for (int index = 0; index < amount || playFile && index == 0; index++)
                    surfaceTextureIds[index] = (reader.readUnsignedShort(true) << 1315821360) - -surfaceTextureIds[index];
                break;
            }
            }
            // Only decodeModel's value 20 leaves shouldRebuild untouched.
            if (check != 20)
                shouldRebuild = false;
        } catch (RuntimeException runtimeexception) {
            throw ExceptionWrapper.wrapException(runtimeexception, new StringBuffer().append("cd.A(").append(opcode).append(',').append(check).append(',').append(reader != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Sets the defaults that decoding may overwrite; shadingModeB's -1 is the unset marker that
     * setRenderFlags resolves, as is the -1 initializer of renderPriority.
     */
    public AnimationDefinition() {
        this.shadingModeB = -1;
        this.ambientLevel = -1;
        this.alphaLevel = 99;
        this.lightingMode = 2;
        this.defaultSize = 5;
        this.groupLabel = -1;
    }

    static {
        // Builds the four text sprites through Assets.fromText with true and starts viewMode at 0;
        // releaseStatics later nulls these sprites.
        markerText = Assets.fromText("(U4", true);
        backMessage = Assets.fromText("go back to the main RuneScape webpage", true);
        importedModelsText = Assets.fromText("Imported models", true);
        clientDropCommand = Assets.fromText("::clientdrop", true);
        viewMode = 0;
    }

    /** Packets 103 sent after a map region is built (LockHolder.drawScene). */
    static int loadCounter;
}
