/*
 * Hosts an applet inside its own non-resizable AWT frame. The constructor puts this canvas in a
 * frame, registers it as the window listener and shows it; after that, painting and updating go to
 * the applet, and closing the window destroys the applet. Other window events only increment
 * static counters. processLocalEntities adds visible players to the scene, and readPlacements
 * decodes a delta-coded byte stream of placed locations. The remaining static helpers release
 * shared sprites, audio and caches.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

final class GameWindow
  extends Canvas
  implements WindowListener
{
  static int deiconifiedCount;
  static int paintCount;
  private Frame frame;
  static int iconifiedCount;
  static int activeCount;
  static int openedCount;
  static int closingCount;
  static int deactivationCount;
  private Applet applet;
  static Sprite2 loginLimitMessage = Assets.fromText("Login attempts exceeded)3", true);
  /**
   * Starts at -1. readPlacements sets it to -64 when its flag is false, and clearReferences sets
   * it to -33 for guards of -98 or above.
   */
  static int lastWindowState = -1;
  
  /**
   * Drops both text sprites. Any guard other than 10 also sets stateFlag to -28.
   */
  public static void clearStrings(byte guard)
  {
    try
    {
      if (guard != 10) {
        stateFlag = -28;
      }
      contactLabel = null;
      loginLimitMessage = null;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.B(" + guard + ')');
    }
  }
  
  /**
   * Adds each ready player inside the 104-by-104 tile area to the scene, or only the local player
   * when localOnly is set. The target reset runs before the guard test, so a guard above -92 can
   * still clear targetX even though it returns with nothing drawn.
   */
  static final void processLocalEntities(int guard, boolean localOnly)
  {
	  boolean lowDetail = client.lowDetail;
    try
    {
      callCount++;
      // Java uses only the low five bits of an int shift distance, so each of these shifts moves
      // by 7. The player's tile is compared with the target tile, and a match clears targetX.
      if (FriendServerMessages.targetX == ComponentContext.localPlayer.fineX >> 2089270279 && DiskRequest.targetY == ComponentContext.localPlayer.fineY >> -1321490905) {
        FriendServerMessages.targetX = 0;
      }
      int count = ClipMixer.initCount;
      if (localOnly) {
        count = 1;
      }
      if (guard >= -92) {
        return;
      }
      int index = 0;
      // The loop tests index against count only while checkBounds is set. With lowDetail off, this
      // behaves as a plain loop over indices 0 to count-1.
      boolean checkBounds = lowDetail ? false : true;
      for (;;)
      {
        if (checkBounds)
        {
          if (index >= count) {
            return;
          }
          checkBounds = false;
          continue;
        }
        int key;
        PlayerEntity actor;
        if (!localOnly)
        {
          // The left shift masks to 14, so the scene key is the player index times 16384. The
          // local player's key, 33538048, equals 2047 << 14.
          key = PlayerList.indices[index] << -1249513458;
          actor = PlayerTable.players[PlayerList.indices[index]];
          if (lowDetail)
          {
            actor = ComponentContext.localPlayer;
            key = 33538048;
          }
        }
        else
        {
          actor = ComponentContext.localPlayer;
          key = 33538048;
        }
        render:
        {
          if ((actor != null) && (actor.isReady((byte)97)))
          {
            actor.lowDetail = false;
            // Non-local players who are standing are marked low detail when the area is crowded:
            // more than 200 players, or more than 50 while BaseWidget.hidden is set.
            if (((BaseWidget.hidden && ClipMixer.initCount > 50) || ClipMixer.initCount > 200) && !localOnly && actor.movementAnim == actor.standAnim) {
              actor.lowDetail = true;
            }
            // 128 fine units make one tile; for example, fineX 1344 is tile 10.
            int y = actor.fineY >> -1578981177;
            int x = actor.fineX >> -2062310009;
            if ((x >= 0) && (x < 104) && (y >= 0) && (y < 104))
            {
              // The plain path runs when there is no mounted model or the current offset falls
              // outside [attachStartCycle, attachEndCycle). Otherwise the tinted, scaled add below
              // is used.
              if ((actor.mountedModel == null) || (MouseRecorder.worldOffset < actor.attachStartCycle) || (MouseRecorder.worldOffset >= actor.attachEndCycle))
              {
                // A player exactly on a tile centre (low seven bits equal to 64, as with fineX
                // 1344) claims the tile by writing Ground.marker. A later centred player on a tile
                // already holding the marker is skipped, so only one centred player is added per
                // tile.
                if (((actor.fineX & 0x7F) == 64) && ((0x7F & actor.fineY) == 64))
                {
                  if (Ground.marker == Tiles.flags[x][y]) {
                    break render;
                  }
                  Tiles.flags[x][y] = Ground.marker;
                }
                // Height is interpolated from the fine position on the current plane, then the
                // entity is added at that height with its yaw and key.
                actor.zBase = WallObject.interpolateHeight(actor.fineX, InterfaceScreen.lastOpenedId, actor.fineY, (byte)-73);
                InterfaceController.scene.addEntity(InterfaceScreen.lastOpenedId, actor.fineX, actor.fineY, 
                  actor.zBase, 60, actor, actor.yaw, key, actor.animStretches);
                // With lowDetail on, the player is added a second time through the tinted path
                // below.
                if (!lowDetail) {
                  break render;
                }
              }
              actor.lowDetail = false;
              actor.zBase = WallObject.interpolateHeight(actor.fineX, InterfaceScreen.lastOpenedId, actor.fineY, (byte)-72);
              InterfaceController.scene.addEntity(InterfaceScreen.lastOpenedId, actor.fineX, actor.fineY, 
                actor.zBase, 60, actor, actor.yaw, key, actor.tintA, actor.tintB, actor.tintC, actor.scale);
            }
          }
        }
        // Advancing the index and setting checkBounds again makes the next pass stop at count.
        index++;
        checkBounds = true;
      }
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.A(" + guard + ',' + localOnly + ')');
    }
  }
  
  /**
   * Decodes a stream of location ids, each followed by its positions, and places each location in
   * region with the offsets added. Ids and positions are delta-coded smarts. The id starts at -1
   * and grows by each nonzero step; a zero id step ends the stream, and a zero position step ends
   * the current id's list.
   */
  static final void readPlacements(int offsetY, boolean flag, SceneCollisionMap[] placements, int offsetX, Scene region, byte[] data)
  {
	  boolean lowDetail = client.lowDetail;
    try
    {
      if (!flag) {
        lastWindowState = -64;
      }
      readCount += 1;
      ByteBuffer reader = new ByteBuffer(data);
      int id = -1;
      do
      {
        int idStep = reader.readUnsignedSmart((byte)33);
        if (idStep == 0) {
          return;
        }
        id += idStep;
        int position = 0;
        for (;;)
        {
          int positionStep = reader.readUnsignedSmart((byte)59);
          if (positionStep == 0) {
            break;
          }
          // Each step adds its value minus 1, so a step of 1 repeats the previous position.
          // Position restarts at 0 for every id.
          position += positionStep - 1;
          // The shifts mask to 6, 2 and 12. Position therefore packs the level from bit 12 up,
          // local x in bits 6 to 11 and local y in bits 0 to 5; for example, 4756 gives level 1, x
          // 10, y 20.
          int localX = 0x3F & position >> 1314287302;
          // The attribute byte holds the type in its upper six bits and the orientation in its
          // lower two; for example, 0x2A gives type 10, orientation 2.
          int attributes = reader.readUnsignedByte(10260);
          int x = localX + offsetX;
          int orientation = attributes & 0x3;
          int localY = 0x3F & position;
          int type = attributes >> -1375662622;
          int level = position >> 317569836;
          int y = localY + offsetY;
          // Only tiles 1 to 102 on both axes are placed; the border rows and columns are skipped.
          if ((x <= 0) || (y <= 0) || (x >= 103) || (y >= 103)) {
            continue;
          }
          int placementLevel = level;
          // When the level-1 flag at this tile has bit 2 set, the collision map one level lower is
          // used. At level 0 that gives -1 and no collision map, but the location is still placed
          // at its own level.
          if ((Maps.flags[1][x][y] & 0x2) == 2) {
            placementLevel--;
          }
          SceneCollisionMap placement = null;
          if (placementLevel >= 0) {
            placement = placements[placementLevel];
          }
          WallDecoration.placeLocation(x, y, (byte)39, region, orientation, type, id, level, placement);
          if (lowDetail) {
            break;
          }
        }
      } while (!lowDetail);
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.E(" + offsetY + ',' + flag + ',' + (placements != null ? "{...}" : "null") + ',' + offsetX + ',' + (region != null ? "{...}" : "null") + ',' + (data != null ? "{...}" : "null") + ')');
    }
  }
  
  static final void shutdownAudio(int guard)
  {
    try
    {
      // Only guards below -15 release the sound; any other guard returns with nothing done.
      if (guard >= -15) {
        return;
      }
      Audio.sound.releaseAll(-17);
      activeCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.C(" + guard + ')');
    }
  }
  
  public final void windowDeiconified(WindowEvent event)
  {
    try
    {
      deiconifiedCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowDeiconified(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  public final void windowOpened(WindowEvent event)
  {
    try
    {
      openedCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowOpened(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  /**
   * Closing the frame destroys the hosted applet before the counter is bumped.
   */
  public final void windowClosing(WindowEvent event)
  {
    try
    {
      this.applet.destroy();
      closeCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowClosing(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  public final void windowIconified(WindowEvent event)
  {
    try
    {
      iconifyEvents++;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowIconified(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  /**
   * Paint and update both pass the canvas graphics to the applet, so the applet draws straight
   * onto this canvas.
   */
  public final void paint(Graphics graphics)
  {
    try
    {
      this.applet.paint(graphics);
      paintCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.paint(" + (graphics != null ? "{...}" : "null") + ')');
    }
  }
  
  public final void windowDeactivated(WindowEvent event)
  {
    try
    {
      deactivationCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowDeactivated(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  public final void windowActivated(WindowEvent event)
  {
    try
    {
      activationCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowActivated(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  public final void update(Graphics graphics)
  {
    try
    {
      this.applet.update(graphics);
      updateCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.update(" + (graphics != null ? "{...}" : "null") + ')');
    }
  }
  
  /**
   * The canvas is sized before it is added and the frame packed, so pack fits the frame around the
   * requested width and height. The listener is attached before the frame becomes visible.
   */
  GameWindow(Applet applet, int width, int height)
  {
    try
    {
      this.applet = applet;
      this.frame = new Frame();
      this.frame.setTitle("Jagex");
      this.frame.setResizable(false);
      setSize(width, height);
      this.frame.add(this);
      this.frame.pack();
      this.frame.addWindowListener(this);
      this.frame.setVisible(true);
      this.frame.toFront();
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.<init>(" + (applet != null ? "{...}" : "null") + ',' + width + ',' + height + ')');
    }
  }
  
  public final void windowClosed(WindowEvent event)
  {
    try
    {
      closedCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.windowClosed(" + (event != null ? "{...}" : "null") + ')');
    }
  }
  
  /**
   * Drops shared caches and pools. Guards of -98 or above also set lastWindowState to -33.
   */
  static final void clearReferences(int guard)
  {
    try
    {
      Registry.cache = null;
      SceneCollisionMap.pool = null;
      SpritePixels.dataBlocks = null;
      Renderers.cache = null;
      FileCache.sectorBuffer = null;
      if (guard >= -98) {
        lastWindowState = -33;
      }
      SceneCollisionMap.heightCache = null;
      closingCount += 1;
    }
    catch (RuntimeException e)
    {
      throw ExceptionWrapper.wrapException(e, "rb.D(" + guard + ')');
    }
  }
  
  static Sprite2 contactLabel = Assets.fromText("Contact Details Last Set:*6n@gre@", true);
  static int callCount;
  static int updateCount;
  static int activationCount;
  static int closedCount;
  static boolean finished = false;
  static int readCount;
  static int stateFlag;
  static int closeCount;
  static int iconifyEvents;
  static int redrawSerial = 0;
}
