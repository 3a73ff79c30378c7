/**
 * Holds a pending track request in static fields of other classes and turns it into output when
 * polled. startSession and restoreSession record the request and set Messages.muted, which marks
 * it pending. processPending encodes it with MidiTrackDecoder.encode, passes the payload to
 * queueTrack, sendStream or encodeBlock, then clears the flag and context; onFrame and
 * handleDisconnect clear them without encoding. Most methods count their calls and return early
 * when LinkedNodeList.isReady fails. Each rethrows a RuntimeException through
 * ExceptionWrapper.wrapException with a tag and its arguments.
 */
final class SessionHandler {
  
  /**
   * Clears the pending request after dispatching code, so processPending will not encode it.
   */
  static final synchronized void onFrame(int code, boolean released) {
    try {
      updateCount++;
      
      if (!LinkedNodeList.isReady(released)) {
        return;
      }
      BaseWidget.dispatchInput(0, code);
      Messages.muted = false;
      EntityList.currentContext = null;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.I(" + code + ',' + released + ')');
    }
  }
  
  /**
   * Records the request with lastSlot -1, so processPending never calls queueTrack for it.
   */
  static final synchronized void startSession(ComponentContext context, int index, int hits, boolean sendFlag, int count, int spare, int offset) {
    try {
      frameCount++;

      if (!LinkedNodeList.isReady(false)) {
        return;
      }
      LandscapeLoader.nCount = count;
      EntityList.currentContext = context;
      FileCache.spare1 = spare;
      PlayerSlot.lastSlot = -1;
      Messages.muted = true;
      LinkedCache.sendFlag = sendFlag;
      ListCache.hitCount = hits;
      SceneState.lastIndex = index;
      LandscapeLoader.oCount = offset;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception,
              "ob.C(" + (context != null ? "{...}" : "null") + ',' + index + ',' + hits + ',' + sendFlag + ',' + count + ','
                      + spare + ',' + offset + ')');
    }
  }
  
  static final boolean checkReply(byte b, int loc, int i) {
    try {
      if (b != -116){
        reset((byte) 113);
      }
      
      // ~i == -12 means i is 11, which becomes 10; ~i <= -6 means i >= 5, so 5 to 8 become 4.
      // Example: 7 gives 4, 11 gives 10, and 3 stays 3.
      if (~i == -12){
        i = 10;
      }
      
      if (~i <= -6 && i <= 8){
        i = 4;
      }
      
      LocDefinition definition = EntityRegistry.getDefinition(loc, 0);
      sessionCounter++;
      
      // With b at -116 the first argument is 65535.
      return definition.isReady(65651 + b, i);
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.K(" + b + ',' + loc + ',' + i + ')');
    }
  }
  
  static final synchronized void processPending(int value) {
    // Read before the try; it decides which sinks get the payload.
    boolean isLauncher = client.keepBuffer;
    try {
      tickCount++;

      if (value < 73){
        checkReply((byte) -69, -51, -121);
      }
      
      if (!LinkedNodeList.isReady(false)) {
        return;
      }
      
      if (Messages.muted) {
        // A null payload leaves Messages.muted set, so the next call tries again.
        byte[] payload = MidiTrackDecoder.encode(LandscapeLoader.oCount, FileCache.spare1, SceneState.lastIndex, EntityList.currentContext, 23528);

        if (payload != null) {
          dispatch: {
            // ~nCount > -1 holds exactly when nCount is negative. Example: nCount -1 with lastSlot
            // 2 and keepBuffer false only queues the track, while keepBuffer true also sends the
            // stream and encodes the block. A non-negative nCount only encodes the block.
            if (~LandscapeLoader.nCount > -1) {
              if (PlayerSlot.lastSlot >= 0) {
                LockHolder.queueTrack(PlayerSlot.lastSlot, payload, LinkedCache.sendFlag, ListCache.hitCount, 30470);

                if (!isLauncher){
                  break dispatch;
                }
              }
              
              ClipMixer.sendStream(ListCache.hitCount, LinkedCache.sendFlag, payload, 16);

              if (isLauncher){
                  InterfaceComponent.encodeBlock(LandscapeLoader.nCount, payload, 1, ListCache.hitCount, LinkedCache.sendFlag);
              }
            } else{
                InterfaceComponent.encodeBlock(LandscapeLoader.nCount, payload, 1, ListCache.hitCount, LinkedCache.sendFlag);
            }
          }
          
          Messages.muted = false;
          EntityList.currentContext = null;
        }
      }
      
      // Runs on every ready call, whether or not a request was pending.
      ConnectionState.resetState((byte) 114);
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.D(" + value + ')');
    }
  }

  static final int handleCode(int code) {
    try {
      // Only 5 is counted and returned; any other code gives -60.
      if (code != 5){
        return -60;
      }
      commandCount++;
      
      return 5;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.J(" + code + ')');
    }
  }
  
  static final synchronized void sendKeepAlive(int code) {
    try {
      eventCount++;
      // The connection is closed for every code. -1 stops there; any other code records a session
      // with fixed arguments and no context.
      Node.closeConnection(code - 127);

      if (code == -1){
        return;
      }
      startSession(null, 118, -85, false, 63, -117, -86);
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.B(" + code + ')');
    }
  }
  
  static final synchronized void beginRequest(boolean isForeign, int service, int actorIndex, int delay, Sprite2 title, ComponentContext context, int j, Sprite2 message) {
    try {
      loginAttempts++;
      if (!LinkedNodeList.isReady(false)) {
        return;
      }
      // Any j other than -12 first processes the pending request.
      if (j != -12){
        processPending(36);
      }
      
      int uuid = context.getGroupId(true, message);
      int textureIndex = context.getFileId((byte) -116, uuid, title);
      
      // Arguments shift position here. j - 110 goes in as delay, and -122 for j = -12 skips
      // restoreSession's checkReply. The caller's delay becomes FileCache.spare1, and the group id
      // becomes SceneState.lastIndex.
      restoreSession(service, isForeign, textureIndex, j - 110, actorIndex, context, delay, uuid);
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception,
              "ob.G(" + isForeign + ',' + service + ',' + actorIndex + ',' + delay + ',' + (title != null ? "{...}" : "null")
                      + ',' + (context != null ? "{...}" : "null") + ',' + j + ','
                      + (message != null ? "{...}" : "null") + ')');
    }
  }
  
  /* General reset function */
  public static void reset(byte b) {
    try {
      pendingPacket = null;

      // b up to 117 first runs sendKeepAlive(39), which closes the connection and records a
      // session, before the references are dropped.
      if (b <= 117){
        sendKeepAlive(39);
      }
      connection = null;
      pendingName = null;
      buffer = null;
      scratch = null;
      indices = null;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.E(" + b + ')');
    }
  }
  
  static final synchronized void handleDisconnect(int code) {
    try {
      pollCount++;
      if (!LinkedNodeList.isReady(false)) {
        return;
      }
      if (code != -20005){
        // Only -20005 leaves delayTicks unchanged.
        delayTicks = 52;
      }
      Flags.clearFlags(code ^ 0x57ed);
      Messages.muted = false;
      EntityList.currentContext = null;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.A(" + code + ')');
    }
  }

  static final void flushState(int code) {
    try {
      Messages.cache.releaseAll(-17);
      // 27250 keeps pendingPacket; the cache is released in every case.
      if (code != 27250){
        pendingPacket = null;
      }
      resetCount++;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception, "ob.H(" + code + ')');
    }
  }
  
  static final synchronized void restoreSession(int service, boolean isForeign, int textureIndex, int delay, int actorIndex, ComponentContext context, int uuid, int eventIndex) {
    try {
      requestCount++;
      if (!LinkedNodeList.isReady(false)) {
        return;
      }
      // A delay above -104 runs checkReply first.
      if (delay > -104){
        checkReply((byte) 119, -58, 95);
      }
      PlayerSlot.lastSlot = -1;
      LandscapeLoader.oCount = textureIndex;
      LandscapeLoader.nCount = actorIndex;
      Messages.muted = true;
      FileCache.spare1 = uuid;
      LinkedCache.sendFlag = isForeign;
      EntityList.currentContext = context;
      SceneState.lastIndex = eventIndex;
      ListCache.hitCount = service;
    } catch (RuntimeException runtimeexception) {
      throw ExceptionWrapper.wrapException(runtimeexception,
              "ob.F(" + service + ',' + isForeign + ',' + textureIndex + ',' + delay + ',' + actorIndex + ','
                      + (context != null ? "{...}" : "null") + ',' + uuid + ',' + eventIndex + ')');
    }
  }

  volatile static int generation = 0;
  static Sprite2 pendingPacket = Assets.fromText("Login limit exceeded)3", true);
  static int loginAttempts;
  static int frameCount;
  static int[] buffer;
  static int[] indices;
  static Sprite2 pendingName = Assets.fromText("@whi@ )4 ", true);
  static int updateCount;
  static int sessionCounter;

  static int state = 0;
  static int delayTicks;
  static int pollCount;
  static ComponentContext connection;
  static int requestCount;
  static int[] scratch;
  static int tickCount;
  static int phase = 0;
  static int resetCount;
  static int flags = 0;
  static int commandCount;
  static int eventCount;

  /** Frame images released by WidgetCache.clearStatics. */
  static IndexedSprite image;
  static IndexedSprite overlayImage;
  static IndexedSprite backgroundImage;

  /**
   * Area of the component clicked with an item action pending: 0 none, 1 game view, 2 side
   * tabs, 3 chat box (that area is redrawn while it is set).
   */
  static int selectedArea;
}
