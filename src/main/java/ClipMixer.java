/**
 * Keeps a 14-bit volume for each of the 16 MIDI channels in GroundItem.channelVolumes and scales
 * it by the master level in TileShading.volume before sending it as controller 7 (coarse) and 39
 * (fine) through the subclass's sendMessage. handleControl intercepts incoming volume changes and
 * reset-all-controllers messages. setVolume changes the master level and resends every channel.
 * resetChannels and sendAllChannels return all channels to a known state. Static helpers beside
 * them start or stop a track through Session.table, remove an entry from three parallel arrays and
 * report it in an outgoing packet, test a menu opcode, and drop cached sprites.
 */
abstract class ClipMixer extends MusicDevice
{

    /**
     * status carries the message type in its high nibble and the channel in its low nibble; data1
     * and data2 are the message's data bytes.
     */
    abstract void sendMessage(int status, int data1, int data2, long timestamp);

    /**
     * Returns true only after it has itself sent replacement messages for a volume or
     * reset-all-controllers change. Any other message sends nothing and returns false, so the
     * caller still has to deal with it.
     */
    final boolean handleControl(int status, int data1, int data2, long timestamp)
    {
        // 176 is a control change; controller 121 resets all controllers, 7 and 39 carry the volume
        if((status & 0xf0) == 176)
        {
            if(data1 == 121)
            {
                // The reset goes out first. The stored volume then returns to 12800 (coarse 100,
                // fine 0) and the master-scaled level follows, so the channel ends at the scaled
                // default.
                sendMessage(status, data1, data2, timestamp);
                int channel = status & 0xf;
                GroundItem.channelVolumes[channel] = 12800;
                int level = computeLevel(channel);
                sendMessage(status, 7, level >> 7, timestamp);
                sendMessage(status, 39, level & 0x7f, timestamp);
                return true;
            }
            if(data1 == 7 || data1 == 39)
            {
                int channel = status & 0xf;
                // The coarse controller replaces bits 7-13 and keeps the low 7 bits. The fine
                // controller keeps bits 7-13 (mask 0x3f80) and replaces the low 7. Example: stored
                // 12800 and coarse 64 give 0 + 8192 = 8192, which is sent at master 256 as 64 and
                // 0.
                if(data1 == 7)
                    GroundItem.channelVolumes[channel] = (GroundItem.channelVolumes[channel] & 0x7f) + (data2 << 7);
                else
                    GroundItem.channelVolumes[channel] = (GroundItem.channelVolumes[channel] & 0x3f80) + data2;
                // Both halves are resent even when only one changed, because scaling can move
                // either byte.
                int level = computeLevel(channel);
                sendMessage(status, 7, level >> 7, timestamp);
                sendMessage(status, 39, level & 0x7f, timestamp);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored volume times sqrt(master/256), rounded. The channel value is multiplied
     * by itself once scaled, and the square root is taken. Example: volume 12800 at master 64
     * gives scaled 3200, and sqrt(3200 * 12800) = 6400, which is coarse 50 and fine 0. At master
     * 256 the level equals the stored volume.
     */
    private static final int computeLevel(int channel)
    {
        int volume = GroundItem.channelVolumes[channel];
        int scaled = volume * TileShading.volume >> 8;
        return (int) (Math.sqrt(scaled * volume) + 0.5D);
    }

    /**
     * Sets the master to 256 and every stored volume to 12800. The hard-coded 100 and 0 then match
     * what computeLevel would give (12800 >> 7 = 100, 12800 & 0x7f = 0).
     */
    final void resetChannels(byte check, long timestamp)
    {
        try
        {
            TileShading.volume = 256;
            for(int i = 0; i < 16; i++)
                GroundItem.channelVolumes[i] = 12800;

            for(int j = 0; j < 16; j++)
            {
                sendMessage(176 + j, 7, 100, timestamp);
                sendMessage(176 + j, 39, 0, timestamp);
            }

            if(check < 11)
                bufferRef = null;
            sliceCount++;
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.T(").append(check).append(',').append(timestamp).append(')').toString());
        }
    }

    /**
     * The incoming volume is scaled by 10^(-attenuation/2000) and rounded before it becomes the
     * master level. Example: attenuation 600 gives a factor of about 0.501, so 256 becomes 128.
     */
    final void setVolume(int volume, long timestamp, int attenuation, byte check)
    {
        try
        {
            volumeCount++;
            if(check < 79)
            {
                clearCaches(true);
            }
            volume = (int) (Math.pow(0.1D, attenuation * 0.00050000000000000001D) * volume + 0.5D);
            // Channels are resent only when the rounded master level actually changes, so repeated
            // calls that give the same value send nothing.
            if(volume != TileShading.volume)
            {
                TileShading.volume = volume;
                for(int channel = 0; channel < 16; channel++)
                {
                    int level = computeLevel(channel);
                    // Java uses only the low five bits of an int shift count, so this shift is by
                    // 7, the same coarse byte as in handleControl.
                    sendMessage(176 + channel, 7, level >> 1489764679, timestamp);
                    sendMessage(176 + channel, 39, level & 0x7f, timestamp);
                }

            }
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.M(").append(volume).append(',').append(timestamp).append(',').append(attenuation).append(',').append(check).append(')').toString());
        }
    }

    /**
     * All-notes-off (controller 123) always goes to every channel. With full set, it is followed
     * by all-sound-off, reset-all-controllers, both bank-select bytes and program change 0, in
     * that order.
     */
    final void sendAllChannels(long timestamp, boolean full)
    {
        try
        {
            frameCount++;
            for(int i = 0; i < 16; i++)
                sendMessage(176 + i, 123, 0, timestamp);

            if(!full)
                return;
            for(int j = 0; j < 16; j++)
                sendMessage(176 + j, 120, 0, timestamp);

            // These resets go straight to sendMessage, not through handleControl, so
            // GroundItem.channelVolumes keeps its values.
            for(int k = 0; k < 16; k++)
                sendMessage(176 + k, 121, 0, timestamp);

            for(int i = 0; i < 16; i++)
                sendMessage(176 + i, 0, 0, timestamp);

            for(int j = 0; j < 16; j++)
                sendMessage(176 + j, 32, 0, timestamp);

            for(int k = 0; k < 16; k++)
            {
                // Status 192 plus the channel is a program change, which has a single data byte,
                // so data2 is ignored by the message type.
                sendMessage(192 + k, 0, 0, timestamp);
            }
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.N(").append(timestamp).append(',').append(full).append(')').toString());
        }
    }

    /**
     * Does nothing when Session.table is null. If a track is current, it is stopped and the shared
     * playback state is cleared first. Null data stops without starting anything.
     */
    static final void sendStream(int id, boolean loop, byte data[], int check)
    {
        try
        {
            streamCount++;
            if(check != 16)
            {
                clearCaches(false);
            }
            if(Session.table == null)
                return;
            if(ConnectionState.currentId >= 0)
            {
                Session.table.stop((byte) 52);
                ConnectionState.currentId = -1;
                SceneObject.pending = null;
                // Setting delay to 20 here means that whenever a track was stopped and new data
                // follows, the table reset below runs before playData.
                MouseHandler.delay = 20;
                StateHolder.counter = 0;
            }
            if(data == null)
                return;
            // True when delay is above 0. The table is reset once and the delay is cleared, so a
            // later call skips the reset.
            if(~MouseHandler.delay < -1)
            {
                Session.table.reset((byte) 76);
                MouseHandler.delay = 0;
            }
            ConnectionState.currentId = id;
            Session.table.playData(loop, id, (byte) 77, data);
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.K(").append(id).append(',').append(loop).append(',').append(data != null ? "{...}" : "null").append(',').append(check).append(')').toString());
        }
    }

    /**
     * A name of 0 is ignored. Otherwise only the first entry whose hash equals name is removed,
     * and the name is then written into packet 21.
     */
    static final void flushQueue(byte check, long name)
    {
        try
        {
            queueCount++;
            if(name == 0L)
                return;
            // removes the matching entry from the list and reports it
            for(int i = 0; i < CachedFile.friendCount; i++)
                if(~name == ~WallDecoration.nameHashes[i])
                {
                    CachedFile.friendCount--;
                    ListState.changeCount++;
                    SceneState.redrawSidebar = true;
                    // Shifts the three parallel arrays left over the removed slot. Example: count
                    // 3 with a match at 0 gives count 2, with old entries 1 and 2 moved to 0 and
                    // 1. The old last entry stays in the arrays past the new count.
                    for(int j = i; j < CachedFile.friendCount; j++)
                    {
                        ItemDefinition.spriteCache[j] = ItemDefinition.spriteCache[j + 1];
                        TimingController.friendWorlds[j] = TimingController.friendWorlds[j + 1];
                        WallDecoration.nameHashes[j] = WallDecoration.nameHashes[j + 1];
                    }

                    MusicDevice.outBuffer.startPacket(21, 30);
                    MusicDevice.outBuffer.writeLong((byte) -126, name);
                    break;
                }

            if(check < 86)
                channelBuffers = null;
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.S(").append(check).append(',').append(name).append(')').toString());
        }
    }

    /**
     * Releases the static sprite and buffer references. Later readers of these fields see null
     * until something assigns them again.
     */
    public static void clearCaches(boolean keep)
    {
        try
        {
            bufferRef = null;
            channelBuffers = null;
            cachedLabel = null;
            creditWarningText = null;
            inputHandlerText = null;
            rememberText = null;
            recoveryText = null;
            invalidLoginText = null;
            if(keep)
                return;
            inputHandlerText = null;
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.O(").append(keep).append(')').toString());
        }
    }

    static final void clearPending(int check)
    {
        try
        {
            if(check != 12800)
                inputHandlerText = null;
            resetCount++;
            // The null check is needed because synchronizing on null throws NullPointerException.
            // The monitor is held only while the reference is dropped.
            if(Projectile.pending != null)
                synchronized(Projectile.pending)
                {
                    Projectile.pending = null;
                }
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.R(").append(check).append(')').toString());
        }
    }

    /**
     * Returns false when index is greater than slot. Otherwise it returns whether the slot's menu
     * opcode, with 2000 taken off when it is at least 2000, equals 47. Example: 2047 and 47 both
     * give true.
     */
    static final boolean checkSlot(int index, int slot)
    {
        try
        {
            checkCount++;
            if(index > slot)
                return false;
            int code = MusicDevice.menuOpcodes[slot];
            if(~code <= -2001)
                code -= 2000;
            return ~code == -48;
        }
        catch(RuntimeException e)
        {
            throw ExceptionWrapper.wrapException(e, new StringBuffer("j.Q(").append(index).append(',').append(slot).append(')').toString());
        }
    }

    static int opCount = 0;
    static int checkCount;
    static int keepaliveCount;
    static Sprite2 cachedLabel;
    static int volumeCount;
    static Sprite2 invalidLoginText;
    /**
     * Cleared by clearCaches, and also by resetChannels depending on its check argument.
     */
    static IndexedSprite bufferRef;
    static int timerCount;
    static int pendingFlagCount = 0;
    static int queueCount;
    static int sliceCount;
    /**
     * Cleared by clearCaches, and also by flushQueue depending on its check argument.
     */
    static byte channelBuffers[][];
    static int stateCount;
    static int frameCount;
    static Sprite2 rememberText;
    static int resetCount;
    static int streamCount;
    static Sprite2 recoveryText;
    static int flushCount;
    static int idleCount;
    static Sprite2 creditWarningText;
    static Sprite2 inputHandlerText;

    /**
     * Builds the text sprites once, when the class is initialized. clearCaches and clearPending
     * can later null them, and nothing shown here rebuilds them.
     */
    static
    {
        invalidLoginText = Assets.fromText("Invalid username or password)3", true);
        rememberText = Assets.fromText("*6n*6nYou have @gre@", true);
        recoveryText = Assets.fromText("*6n*6nRecovery Questions Last Set:*6n@gre@", true);
        timerCount = 0;
        inputHandlerText = Assets.fromText("Loaded input handler", true);
        idleCount = 0;
        creditWarningText = Assets.fromText("@yel@ days of*6nmember credit remaining)3*6n*6n@lre@Credit low(Q Renew now*6n@lre@to avoid losing members)3", true);
        cachedLabel = null;
        flushCount = 0;
    }

    /**
     * Number of other players in view, listed in the player index list (Indices.indices); the
     * player update (ItemAction.processEntries) sets it.
     */
    static int initCount;
}
