/**
 * Instances hold index, ticket and flags, filled from an opcode stream by readEntries, which hands
 * each opcode to readEntry until a 0 terminator. The statics hold label sprites built in the
 * static initializer, slot bookkeeping and call counters. release drops the sprite references, and
 * nextTicket and bumpCounter hand out successive values of Counters.ticket and
 * SpotAnimation.stateVersion.
 */
final class PlayerSlot extends Assets {

    static Sprite2 backLeftLabel;
    /**
     * Set only by opcode 1: ticket and flags each come from one unsigned byte (0 to 255), and
     * index comes from an unsigned short (0 to 65535).
     */
    int ticket;
    static Sprite2 dropColouredLabel;
    static Sprite2 loggedInLabel;
    int index;
    static int[] slotIds;
    static Sprite2 withLabel;
    int flags;
    static Sprite2 tutorialText;
    static int lastSlot;
    static int loginCounter;
    static SpriteCanvas selectedSlot;
    static int lastIndex;
    static int firstSlot;
    static int slotCount;
    static int baseIndex;
    static int callsD;
    static int callsB;
    static int callsE;
    static int callsV;

    public PlayerSlot() {
    }

    /**
     * Returns Counters.ticket and then increments it, so successive calls return consecutive
     * values.
     */
    static final int nextTicket(int include) {
        try {
            callsD++;
            if (include != 0) {
                bumpCounter((byte) 20);
            }
            return Counters.ticket++;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "g.A(" + include + ')');
        }
    }

    /**
     * Nulls selectedSlot, slotIds and all five label sprites, dropColouredLabel included whatever
     * preserveDrop is; a preserveDrop of false also uses up one ticket through nextTicket(0).
     */
    public static void release(boolean preserveDrop) {
        try {
            selectedSlot = null;
            withLabel = null;
            backLeftLabel = null;
            if (!preserveDrop) {
                nextTicket(0);
            }
            dropColouredLabel = null;
            tutorialText = null;
            slotIds = null;
            loggedInLabel = null;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "g.B(" + preserveDrop + ')');
        }
    }

    /**
     * Returns SpotAnimation.stateVersion, then increments it.
     */
    static final int bumpCounter(byte priority) {
        try {
            if (priority < 111) {
                nextTicket(33);
            }
            callsB++;
            return SpotAnimation.stateVersion++;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "g.D(" + priority + ')');
        }
    }

    /**
     * Opcode 1 reads four bytes: an unsigned short into index, then ticket and flags. Any other
     * opcode reads nothing more and is ignored.
     */
    private void readEntry(byte direction, ByteBuffer buffer, int opcode) {
        try {
            int divisorCheck = 43 / ((-58 - direction) / 63);
            callsE++;
            if (opcode != 1) {
                return;
            }
            index = buffer.readUnsignedShort(true);
            ticket = buffer.readUnsignedByte(10260);
            flags = buffer.readUnsignedByte(10260);
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "g.C(" + direction + ','
                    + (buffer != null ? "{...}" : "null") + ',' + opcode + ')');
        }
    }

    /**
     * A stream of 1, four data bytes and then 0 sets index, ticket and flags and stops at the 0;
     * with client.loopFlag set only one opcode is read. A nonzero clear also nulls tutorialText.
     */
    final void readEntries(ByteBuffer buffer, int clear) {
        boolean checkedDropCommand = client.loopFlag;
        try {
            do {
                int opcode = buffer.readUnsignedByte(10260);
                if (opcode == 0) {
                    break;
                }
                readEntry((byte) -124, buffer, opcode);
            } while (!checkedDropCommand);
            if (clear != 0) {
                tutorialText = null;
            }
            callsV++;
        } catch (RuntimeException exception) {
            throw ExceptionWrapper.wrapException(exception, "g.E("
                    + (buffer != null ? "{...}" : "null") + ',' + clear + ')');
        }
    }

    static {
        loggedInLabel = Assets.fromText(" has logged in)3", true);
        dropColouredLabel = Assets.fromText("Drop @lre@", true);
        backLeftLabel = Assets.fromText("backleft1", true);
        loginCounter = 0;
        withLabel = Assets.fromText(" with @yel@", true);
        tutorialText = Assets.fromText("To play on this world move to a free area first", true);
    }

    /** One of the frame images released by WidgetCache.clearStatics. */
    static IndexedSprite image;

    /** Chat-mode packets sent after a chat line (packets 24 and 42). */
    static int callsW;

    /** Camera pitch (128 to 383), eased toward its target by ResourceRequest.updateCamera. */
    static int callsX = 128;

    /** The plane the minimap image was last drawn for, -1 before the first (SpriteCanvas.updateSelection). */
    static int selectedIndex = -1;
}
