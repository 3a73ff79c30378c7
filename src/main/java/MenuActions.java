/**
 * The menu's actions: execute does what the chosen entry of the menu (MusicDevice.menuTexts,
 * menuOpcodes, menuIds, menuArgsA, menuArgsB at one index) stands for. Entries of the game view
 * carry the tile (argA x, argB y, local to the region) and the loc uid, NPC or player index or
 * item id; entries of an interface carry the slot (argA) and the component ((interface << 16)
 * + child, argB); entries of the chat box and the friends and ignore lists carry the name in
 * their text, after its "@whi@". An action on something in the world first walks to it. The
 * packets are those of Protocol and those whose opcodes the code holds where it sends one.
 */
final class MenuActions {

	/** The component of the spell selected for casting (Huffman.unusedA 1). */
	private static int spellComponent;

	/**
	 * The side tabs' boxes, as DiskWorker.drawSideButtons draws them: tabs 0 to 6 above the
	 * side panel, 7 to 13 below it, each from TAB_LEFT to the next one's left (the last to 765).
	 */
	private static final int[] TAB_LEFT = {538, 570, 598, 626, 669, 697, 725, 765};
	private static final int TAB_TOP = 168;
	private static final int TAB_BOTTOM = 466;
	private static final int TAB_HEIGHT = 36;

	/** The minimap's box on the screen (the map is drawn 146 x 151 at 25, 5 of the surface at 550, 4) and the compass's. */
	private static final int MAP_LEFT = 575;
	private static final int MAP_TOP = 9;
	private static final int MAP_WIDTH = 146;
	private static final int MAP_HEIGHT = 151;
	private static final int COMPASS_SIZE = 33;
	/** Cycles the click cross's animation advances a tick. */
	private static final int CROSS_STEP = 20;

	/**
	 * The item under the mouse when the menu was last built: its grid's component (-1 for
	 * none), slot, the grid's place on the screen and the area it is in (1 the game view, 2 the
	 * side panel, 3 the chat box, as SceneObject.dragArea counts them).
	 */
	private static int hoverGrid = -1;
	private static int hoverSlot;
	private static int hoverGridX;
	private static int hoverGridY;
	private static int hoverArea;
	/** Where the grid of the dragged item is on the screen. */
	private static int dragGridX;
	private static int dragGridY;

	/**
	 * One tick of the mouse in the game, after SceneLoader.restoreState. With a menu open, a
	 * click chooses the row under it (if any) and closes the menu, and a mouse more than 10
	 * pixels away from it closes it. A dragged item is dropped on release: on another slot of
	 * its grid the two swap, else a short press is a left click. Otherwise a click on a side
	 * tab opens its panel, one on the compass turns the camera north and one on the minimap
	 * (unless state 2 hides its map) walks there; a press on an item of a grid whose items
	 * move starts a drag, a left click does the menu's top entry (with one mouse button, one
	 * over more than two entries opens the menu unless the top one adds a friend) and a right
	 * click opens the menu. Last, the walk of "Walk here" goes out once the draw has found its
	 * tile, and the click cross animates.
	 */
	static final void tick() {
		int button = MouseHandler.pressState;
		int clickX = Assets.counterB;
		int clickY = BaseWidget.selectionState;
		int count = UiAssets.optionCount;
		if (IsaacRandom.active) {
			// Menu positions are relative to the menu's area; this adds the area's screen origin.
			// Area 0 (the game view) starts at 4,4, area 1 (the side panel) at 553,205 and area 2
			// (the chat box) at 17,357.
			int left = SessionHandler.delayTicks + (PacketBuffer.menuArea == 0 ? 4 : PacketBuffer.menuArea == 1 ? 553 : 17);
			int top = Indices.menuTop + (PacketBuffer.menuArea == 0 ? 4 : PacketBuffer.menuArea == 1 ? 205 : 357);
			int width = WallObject.flagCounter;
			if (button != 0) {
				int chosen = -1;
				for (int row = 0; row < count; row++) {
					// Rows are stored bottom up. The last row is drawn 31 pixels below the top and
					// each earlier row 15 lower. With 3 entries, row 2 sits at top + 31 and row 0
					// at top + 61.
					int rowY = top + 31 + 15 * (count - 1 - row);
					// A row's hit band runs from 13 pixels above its baseline to 3 below it.
					if (clickX > left && clickX < left + width && clickY > rowY - 13 && clickY < rowY + 3) {
						chosen = row;
					}
				}
				// The menu closes on any click, whether or not it hit a row.
				closeMenu();
				if (chosen != -1) {
					execute(chosen);
				}
			} else {
				int mouseX = UnderlayDefinition.stateCode;
				int mouseY = Frame.mouseY;
				if (mouseX < left - 10 || mouseX > left + width + 10 || mouseY < top - 10 || mouseY > top + TileRenderer.viewHeight + 10) {
					closeMenu();
				}
			}
		} else if (SceneObject.dragArea != 0) {
			SceneObject.dragCycles++;
			if (Mouse.buttonDown == 0) {
				int area = SceneObject.dragArea;
				// dragArea is cleared at once, so the release is handled only once.
				SceneObject.dragArea = 0;
				redraw(area);
				InterfaceComponent grid = component(MouseRecorder.dragWidget);
				int to = slotAt(grid, dragGridX, dragGridY, UnderlayDefinition.stateCode, Frame.mouseY);
				// Both conditions are needed for a move: at least 5 ticks held and more than 4
				// pixels on either axis. Anything less counts as a click on the item, and the top
				// entry runs.
				boolean moved = Math.abs(UnderlayDefinition.stateCode - StateHolder.dragStartX) > 4 || Math.abs(Frame.mouseY - client.dragStartY) > 4;
				if (SceneObject.dragCycles >= 5 && moved) {
					// A drop on the item's own slot, or outside the grid (-1), moves nothing.
					if (to != -1 && to != InterfaceComponent.dragSlot) {
						moveItem(grid, MouseRecorder.dragWidget, InterfaceComponent.dragSlot, to);
					}
				} else if (count > 0) {
					execute(count - 1);
				}
			}
		} else if (button == 1 && tab(clickX, clickY) != -1) {
			int tab = tab(clickX, clickY);
			// A tab whose interface is -1 cannot be opened.
			if (LoginScreen.pressedKeys[tab] != -1) {
				InterfaceComponent.currentTab = tab;
				Entity.redrawTabs = true;
				SceneState.redrawSidebar = true;
			}
		} else if (button == 1 && clickX >= 550 && clickX < 550 + COMPASS_SIZE && clickY >= 4 && clickY < 4 + COMPASS_SIZE) {
			Session.sizeCounter = 0;
		} else if (button == 1 && clickX >= MAP_LEFT && clickX < MAP_LEFT + MAP_WIDTH && clickY >= MAP_TOP && clickY < MAP_TOP + MAP_HEIGHT
				&& ItemDefinition.minimapState != 2) {
			// The offset is taken from the minimap's centre. For example, a click at 648, 84 gives
			// dx 0, dy 0.
			walkOnMinimap(clickX - MAP_LEFT - MAP_WIDTH / 2, clickY - MAP_TOP - MAP_HEIGHT / 2);
		} else if (button == 1 && hoverGrid != -1 && component(hoverGrid).swappable) {
			SceneObject.dragArea = hoverArea;
			SceneObject.dragCycles = 0;
			MouseRecorder.dragWidget = hoverGrid;
			InterfaceComponent.dragSlot = hoverSlot;
			dragGridX = hoverGridX;
			dragGridY = hoverGridY;
			StateHolder.dragStartX = clickX;
			client.dragStartY = clickY;
		} else if (button == 1 && count > 0) {
			if (ChatSettings.chatMode == 1 && count > 2 && !ClipMixer.checkSlot(0, count - 1)) {
				Session.positionMenu(true);
			} else {
				execute(count - 1);
			}
		} else if (button == 2 && count > 0) {
			Session.positionMenu(true);
		}
		// The draw fills in Scene.clickedTileX. Resetting it to -1 makes each click walk once.
		if (Scene.clickedTileX != -1) {
			walkToTile(Scene.clickedTileX, Scene.clickedTileY, 0);
			Scene.clickedTileX = -1;
		}
		// The cross shows its four frames (CrossSprites.frames, 100 cycles each) and goes.
		if (ClickState.crossType != 0) {
			// The cross moves 20 cycles a tick, so it lasts 400 / 20 = 20 ticks, 5 for each
			// 100-cycle frame.
			CrossAnimation.cycle += CROSS_STEP;
			if (CrossAnimation.cycle >= 400) {
				ClickState.crossType = 0;
			}
		}
	}

	/**
	 * Codes of 2000 and up stand for the same action with 2000 added and are folded back first.
	 * Only the two selection codes keep an item or spell selection alive.
	 */
	static final void execute(int row) {
		int opcode = MusicDevice.menuOpcodes[row];
		int id = MusicDevice.menuIds[row];
		int x = MusicDevice.menuArgsA[row];
		int y = MusicDevice.menuArgsB[row];
		if (opcode >= 2000) {
			opcode -= 2000;
		}
		PacketBuffer out = MusicDevice.outBuffer;
		boolean selecting = false;
		int option = option(opcode);
		if (opcode == 46) {
			// Walk here: the tile under the point the entry was made at, found by the next draw.
			Scene.clickTile(x, y);
			cross(1);
		} else if (opcode == 13 || opcode == 48 || opcode == 24 || opcode == 54 || opcode == 1005 || opcode == 21 || opcode == 5) {
			// Nothing is sent when FileCache.loadEntry returns false.
			if (FileCache.loadEntry(y, id, 2, x)) {
				startAction(out, opcode == 21, opcode == 5, Protocol.USE_ON_LOC, Protocol.SPELL_ON_LOC, Protocol.LOC_OPTION, option);
				// Bits 14 to 28 of the loc uid hold the loc id.
				out.writeShort(id >> 14 & 0x7fff, 0);
				tileBody(out, x, y);
			}
		} else if (opcode == 1003) {
			out.startPacket(0, Protocol.EXAMINE);
			out.writeByte(0, 0);
			out.writeShort(id >> 14 & 0x7fff, 0);
		} else if (opcode == 18 || opcode == 16 || opcode == 26 || opcode == 30 || opcode == 28 || opcode == 1 || opcode == 15) {
			// The NPC may have gone since the menu was built. An empty slot sends nothing.
			NpcEntity npc = Sprite2.entryTable[id];
			if (npc != null) {
				walkTo(npc);
				startAction(out, opcode == 1, opcode == 15, Protocol.USE_ON_NPC, Protocol.SPELL_ON_NPC, Protocol.NPC_OPTION, option);
				out.writeShort(id, 0);
			}
		} else if (opcode == 1001) {
			out.startPacket(0, Protocol.EXAMINE);
			out.writeByte(0, 1);
			out.writeShort(id, 0);
		} else if (option(opcode, Entity.PLAYER_OPTION_CODES) > 0 || opcode == Entity.USE_ON_PLAYER || opcode == Entity.SPELL_ON_PLAYER) {
			PlayerEntity player = EntityList.entries[id];
			if (player != null) {
				walkTo(player);
				startAction(out, opcode == Entity.USE_ON_PLAYER, opcode == Entity.SPELL_ON_PLAYER, Protocol.USE_ON_PLAYER, Protocol.SPELL_ON_PLAYER,
						Protocol.PLAYER_OPTION, option(opcode, Entity.PLAYER_OPTION_CODES));
				out.writeShort(id, 0);
			}
		} else if (opcode == 19 || opcode == 9 || opcode == 12 || opcode == 45 || opcode == 23 || opcode == 11 || opcode == 40) {
			walkToTile(x, y, 2);
			cross(2);
			startAction(out, opcode == 11, opcode == 40, Protocol.USE_ON_GROUND_ITEM, Protocol.SPELL_ON_GROUND_ITEM, Protocol.GROUND_ITEM_OPTION, option);
			out.writeShort(id, 0);
			tileBody(out, x, y);
		} else if (opcode == 1002 || opcode == Protocol.MENU_EXAMINE_ITEM) {
			// An item's examine text is in its definition (ItemDefinition.description).
			Sprite2 description = VisibilityMap.loadDefinition(true, id).description;
			if (description != null) {
				EntityRegistry.addMessage(80, 0, description, ChatSettings.emptyText);
			}
		} else if (option(opcode, Protocol.MENU_ITEM_OPTIONS) > 0) {
			out.startPacket(0, Protocol.ITEM_OPTION);
			out.writeByte(0, option(opcode, Protocol.MENU_ITEM_OPTIONS));
			// Here argB (y) is the component and argA (x) the slot.
			itemBody(out, y, x, id);
		} else if (opcode == Protocol.MENU_USE_ON_ITEM || opcode == Protocol.MENU_SPELL_ON_ITEM) {
			out.startPacket(0, opcode == Protocol.MENU_USE_ON_ITEM ? Protocol.USE_ON_ITEM : Protocol.SPELL_ON_ITEM);
			sourceBody(out, opcode == Protocol.MENU_USE_ON_ITEM);
			itemBody(out, y, x, id);
		} else if (opcode == Protocol.MENU_USE_ITEM) {
			selecting = true;
			GroundItem.viewMode = 1;
			Huffman.unusedA = 0;
			SceneTile.selectedItemSlot = x;
			PlayerEntity.selectedItemWidget = y;
			// The entry reads "Use <item>": the item is what follows the verb.
			InterfaceComponent.label = MusicDevice.menuTexts[row].suffix(true, SceneTile.useVerb.length((byte) 0));
			SceneState.redrawSidebar = true;
		} else if (opcode == Protocol.MENU_SPELL) {
			selecting = true;
			InterfaceComponent spell = component(y);
			GroundItem.viewMode = 0;
			Huffman.unusedA = 1;
			spellComponent = y;
			// The spell's target mask decides which entries offer casting. For example, bit 16
			// allows items.
			Display.flags = spell.targetMask;
			ClipMixer.cachedLabel = TileShading.concatBuffers(-92, new Sprite2[] { spell.spellVerb, Protocol.SPELL_COLOUR, spell.spellName, Protocol.SPELL_ARROW });
		} else if (opcode == Protocol.MENU_BUTTON || opcode == Protocol.MENU_TOGGLE || opcode == Protocol.MENU_SELECT) {
			// A button with a content type goes to the server only when its action says so.
			InterfaceComponent button = component(y);
			if (button.contentType == 0 || WallObject.handlePacket(-503, button)) {
				out.startPacket(0, Protocol.BUTTON);
				out.writeInt(y, true);
			}
		} else if (opcode == Protocol.MENU_CLOSE) {
			InterfaceController.closeAllInterfaces((byte) -11);
		} else if (opcode == Protocol.MENU_CONTINUE) {
			out.startPacket(0, Protocol.CONTINUE);
			out.writeInt(y, true);
		} else if (opcode == 7) {
			// Report abuse: the report screen, with the name typed in.
			InterfaceController.closeAllInterfaces((byte) -11);
			if (BaseWidget.focusIndex != -1) {
				// The report screen and the field focus both take the same interface.
				Display.lastFocusIndex = InterfaceScreen.clickState = BaseWidget.focusIndex;
				SpriteCanvas.disabledFlag = false;
				InputState.fieldInput = name(row);
			}
		} else if (opcode == 4) {
			// The names below are encoded as base-37 longs before they are passed on or sent.
			TimingController.handleEvent(-13080, name(row).encodeBase37(37));
		} else if (opcode == 47) {
			ContactList.add(true, name(row).encodeBase37(37));
		} else if (opcode == 3 || opcode == 51) {
			out.startPacket(0, opcode == 3 ? Protocol.ACCEPT_TRADE : Protocol.ACCEPT_CHALLENGE);
			out.writeLong((byte) 0, name(row).encodeBase37(37));
		} else if (opcode == 10) {
			ClipMixer.flushQueue((byte) 124, name(row).encodeBase37(37));
		} else if (opcode == 34) {
			ContactList.message(name(row).encodeBase37(37));
		} else if (opcode == 50) {
			IsaacRandom.removeEntry(29008, name(row).encodeBase37(37));
		}
		// 1006 Cancel does nothing; every action but a selection ends the selection.
		if (!selecting && (GroundItem.viewMode != 0 || Huffman.unusedA != 0)) {
			GroundItem.viewMode = 0;
			Huffman.unusedA = 0;
			SceneState.redrawSidebar = true;
		}
	}

	/**
	 * Adds the entries of the interfaces under the mouse: the one open on the game view
	 * (InterfaceScreen.clickState), the side panel's (its own interface, else the current
	 * tab's) and the chat box's dialogue.
	 */
	static final void addInterfaceMenus() {
		// Reset on each build, so a grid no longer under the mouse never starts a drag.
		hoverGrid = -1;
		int x = UnderlayDefinition.stateCode;
		int y = Frame.mouseY;
		if (ItemDefinition.lastInteraction != -1) {
			// A full-screen interface (state 35) and its side-panel part are all there is.
			addInterfaceEntries(ItemDefinition.lastInteraction, -1, 0, 0, 0, 1);
			// The side panel box runs from 553 to 743 by 205 to 466, with edges excluded.
			if (TileShading.lastIndex != -1 && x > 553 && y > 205 && x < 743 && y < 466) {
				addInterfaceEntries(TileShading.lastIndex, -1, 553, 205, 0, 2);
			}
			return;
		}
		// The game view box runs from 4 to 516 by 4 to 338, with edges excluded.
		if (InterfaceScreen.clickState != -1 && x > 4 && y > 4 && x < 516 && y < 338) {
			addInterfaceEntries(InterfaceScreen.clickState, -1, 4, 4, 0, 1);
		}
		// The side panel's own interface takes precedence over the current tab's.
		int side = ScreenRenderer.selectedIndex != -1 ? ScreenRenderer.selectedIndex : LoginScreen.pressedKeys[InterfaceComponent.currentTab];
		if (side != -1 && x > 553 && y > 205 && x < 743 && y < 466) {
			addInterfaceEntries(side, -1, 553, 205, 0, 2);
		}
		if (Huffman.chatInterface != -1 && x > 17 && y > 357 && x < 496 && y < 453) {
			addInterfaceEntries(Huffman.chatInterface, -1, 17, 357, 0, 3);
		}
	}

	/** Closes the menu; the area it was drawn on is drawn anew. */
	static final void closeMenu() {
		IsaacRandom.active = false;
		// menuArea counts from 0 and redraw's areas from 1. A menu in area 1, the side panel,
		// redraws area 2.
		redraw(PacketBuffer.menuArea + 1);
	}

	/** Draws an area anew on the next frame: 2 the side panel, 3 the chat box (the game view is drawn each frame). */
	private static void redraw(int area) {
		if (area == 2) {
			SceneState.redrawSidebar = true;
		} else if (area == 3) {
			Font2.redrawChatbox = true;
		}
	}

	/** The side tab at a point of the screen, or -1. */
	private static int tab(int x, int y) {
		for (int i = 0; i < 7; i++) {
			// TAB_LEFT holds 8 edges for 7 columns, and the top and bottom rows share them. For
			// example, x 600 with y 180 is tab 2, and with y 480 it is tab 9.
			if (x >= TAB_LEFT[i] && x < TAB_LEFT[i + 1]) {
				return y >= TAB_TOP && y < TAB_TOP + TAB_HEIGHT ? i : y >= TAB_BOTTOM && y < TAB_BOTTOM + TAB_HEIGHT ? i + 7 : -1;
			}
		}
		return -1;
	}

	/** The slot of an item grid drawn at (left, top) under a point, or -1. */
	private static int slotAt(InterfaceComponent grid, int left, int top, int x, int y) {
		int slot = 0;
		for (int row = 0; row < grid.height; row++) {
			for (int column = 0; column < grid.width; column++, slot++) {
				// Each slot is 32 pixels plus padding, and only the first 20 slots have their own
				// offsets. For example, column 2 with paddingX 10 starts 84 pixels to the right.
				int slotX = left + column * (32 + grid.paddingX) + (slot < 20 ? grid.slotOffsetX[slot] : 0);
				int slotY = top + row * (32 + grid.paddingY) + (slot < 20 ? grid.slotOffsetY[slot] : 0);
				if (x >= slotX && x < slotX + 32 && y >= slotY && y < slotY + 32) {
					return slot;
				}
			}
		}
		return -1;
	}

	/** Swaps two slots of a grid and tells the server (Protocol.MOVE_ITEM). */
	static final void moveItem(InterfaceComponent grid, int component, int from, int to) {
		// The grid is swapped locally at once; the server is told afterwards.
		int item = grid.itemIds[from];
		grid.itemIds[from] = grid.itemIds[to];
		grid.itemIds[to] = item;
		int amount = grid.slotAmounts[from];
		grid.slotAmounts[from] = grid.slotAmounts[to];
		grid.slotAmounts[to] = amount;
		PacketBuffer out = MusicDevice.outBuffer;
		out.startPacket(0, Protocol.MOVE_ITEM);
		out.writeInt(component, true);
		out.writeShort(from, 0);
		out.writeShort(to, 0);
	}

	/**
	 * Walks to the tile shown at (dx, dy) from the minimap's centre, turned and scaled as
	 * LocDefinition.drawMinimap draws the map (its image holds 4 pixels a tile, y upward). The
	 * walk packet (Protocol.WALK[1]) carries 14 more bytes: what the map showed, [dx s16][dy
	 * s16][map angle u16][camera yaw u16][zoom u16][player tile x u16][player tile y u16].
	 */
	static final void walkOnMinimap(int dx, int dy) {
		// Both angles are in 2048 steps a turn. Dividing by 326.11, about 2048 / 2π, gives
		// radians.
		int angle = Session.sizeCounter + ResourceRequest.angleOffset & 0x7ff;
		int zoom = 256 + CameraState.minimapZoom;
		// Sine and cosine are scaled by 65536 and by zoom / 256, so zoom 256 draws at 1:1.
		int sin = (int) (Math.sin(angle / 326.11D) * 65536D) * zoom >> 8;
		int cos = (int) (Math.cos(angle / 326.11D) * 65536D) * zoom >> 8;
		PlayerEntity local = ComponentContext.localPlayer;
		// fineX / 32 gives minimap pixels (128 fine units a tile, 4 pixels a tile), and >> 2 turns
		// pixels back into tiles. The y term is subtracted because the map's y runs upward while
		// screen y runs down.
		int x = local.fineX / 32 + (dy * sin + dx * cos >> 16) >> 2;
		int y = local.fineY / 32 - (dy * cos - dx * sin >> 16) >> 2;
		// The 14 extra bytes are appended only when a path was found and the walk packet has been
		// started.
		if (walkToTile(x, y, 1)) {
			PacketBuffer out = MusicDevice.outBuffer;
			out.writeShort(dx, 0);
			out.writeShort(dy, 0);
			out.writeShort(angle, 0);
			out.writeShort(Session.sizeCounter, 0);
			out.writeShort(zoom, 0);
			tileBody(out, local.pathX[0], local.pathY[0]);
		}
	}

	/**
	 * Adds the entries of the components of an interface under the mouse (children of parent,
	 * drawn from (left, top) as WidgetCache.drawWidgets draws them, scrolled by scroll) in one
	 * area (1 the game view, 2 the side panel, 3 the chat box): the friends and ignore list
	 * rows (LocDefinition.processAction), buttons by their action type, the options of the
	 * item under the mouse in a grid; a container's scrollbar is worked by the mouse here too.
	 */
	static final void addInterfaceEntries(int root, int parent, int left, int top, int scroll, int area) {
		// An interface that is not loaded yet adds no entries this time.
		if (!Flags.loadInterface(root, (byte) 122)) {
			return;
		}
		int mouseX = UnderlayDefinition.stateCode;
		int mouseY = Frame.mouseY;
		InterfaceComponent[] components = DiskRequest.interfaceComponents[root];
		for (int child = 0; child < components.length; child++) {
			InterfaceComponent component = components[child];
			if (component == null || component.parentId != parent) {
				continue;
			}
			int x = left + component.x;
			// A child's position moves up by its container's scroll.
			int y = top + component.y - scroll;
			// For example, root 5 and child 3 give the id 327683.
			int id = (root << 16) + child;
			boolean over = mouseX >= x && mouseY >= y && mouseX < x + component.width && mouseY < y + component.height;
			if (component.type == 0) {
				// The scrollbar is worked only when the content is taller than the container.
				if (component.scrollHeight > component.height) {
					int position = component.scrollPosition;
					SceneTile.handleScrollbar(x + component.width, component.height, component, mouseY, component.scrollHeight, y, area, 0, mouseX);
					if (position != component.scrollPosition) {
						redraw(area);
					}
				}
				if (over || !component.hoverOnly) {
					// Children are added with this container as parent and at its scroll position.
					addInterfaceEntries(root, child, x, y, component.scrollPosition, area);
				}
			} else if (component.type == 2) {
				int slot = slotAt(component, x, y, mouseX, mouseY);
				// itemIds hold the item id + 1, with 0 for an empty slot; the - 1 below recovers
				// the id.
				if (slot != -1 && component.itemIds[slot] > 0) {
					hoverGrid = id;
					hoverSlot = slot;
					hoverGridX = x;
					hoverGridY = y;
					hoverArea = area;
					addItemEntries(component, id, slot, component.itemIds[slot] - 1);
				}
			} else if (over && component.actionType != 0 && !(component.contentType > 0 && LocDefinition.processAction(component, false))) {
				int action = component.actionType;
				// A spell button offers casting only while no spell is already selected.
				if (action == 2 && Huffman.unusedA == 0) {
					MusicDevice.addMenuEntry(0, 4, 0, Protocol.MENU_SPELL, id, TileShading.concatBuffers(-92, new Sprite2[] { component.spellVerb, Protocol.SPELL_COLOUR, component.spellName }));
				} else if (action == 3) {
					MusicDevice.addMenuEntry(0, 4, 0, Protocol.MENU_CLOSE, id, BaseWidget.closeLabel);
				} else if (action != 2 && component.menuText != null) {
					int opcode = action == 1 ? Protocol.MENU_BUTTON : action == 4 ? Protocol.MENU_TOGGLE : action == 5 ? Protocol.MENU_SELECT : Protocol.MENU_CONTINUE;
					MusicDevice.addMenuEntry(0, 4, 0, opcode, id, component.menuText);
				}
			}
		}
	}

	/**
	 * The entries of an item in a grid: with an item selected, using it on this one; with a
	 * spell selected that can be cast on items, casting it; otherwise examine, the item's
	 * options (the grid's own, else with item actions the item's) and "Use" where the grid's
	 * items are usable. The first option ends up on top.
	 */
	private static void addItemEntries(InterfaceComponent grid, int id, int slot, int item) {
		ItemDefinition definition = VisibilityMap.loadDefinition(true, item);
		if (GroundItem.viewMode == 1) {
			if (SceneTile.selectedItemSlot != slot || PlayerEntity.selectedItemWidget != id) {
				MusicDevice.addMenuEntry(slot, 4, item, Protocol.MENU_USE_ON_ITEM, id, TileShading.concatBuffers(-92, new Sprite2[] { SceneTile.useVerb, InterfaceComponent.label, InterfaceController.renderer, definition.text }));
			}
			return;
		}
		if (Huffman.unusedA == 1) {
			// Bit 16 of the selected spell's target mask allows casting on items.
			if ((Display.flags & 16) == 16) {
				MusicDevice.addMenuEntry(slot, 4, item, Protocol.MENU_SPELL_ON_ITEM, id, TileShading.concatBuffers(-92, new Sprite2[] { ClipMixer.cachedLabel, ArrayPool.itemLabel, definition.text }));
			}
			return;
		}
		MusicDevice.addMenuEntry(slot, 4, item, Protocol.MENU_EXAMINE_ITEM, id, TileShading.concatBuffers(-92, new Sprite2[] { SpriteCanvas.examineSprite, definition.text }));
		// Entries added later sit higher, so counting down leaves option 1 on top and examine at
		// the bottom. "Use" is added right after the fourth option and shows just above it.
		for (int i = 4; i >= 0; i--) {
			Sprite2 option = grid.itemOptions[i] != null ? grid.itemOptions[i] : grid.itemActions ? definition.models[i] : null;
			if (option != null) {
				MusicDevice.addMenuEntry(slot, 4, item, Protocol.MENU_ITEM_OPTIONS[i], id, TileShading.concatBuffers(-92, new Sprite2[] { option, ArrayPool.itemLabel, definition.text }));
			}
			if (i == 3 && grid.usable) {
				MusicDevice.addMenuEntry(slot, 4, item, Protocol.MENU_USE_ITEM, id, TileShading.concatBuffers(-92, new Sprite2[] { SceneTile.useVerb, Protocol.ITEM_COLOUR, definition.text }));
			}
		}
	}

	/** The option number (1 to 5) of a loc, NPC or ground item menu code, else 0. */
	private static int option(int opcode) {
		// The loc, NPC and ground item codes are listed in option order; the index + 1 is the
		// option.
		int option = option(opcode, new int[] { 13, 48, 24, 54, 1005 });
		if (option == 0) {
			option = option(opcode, new int[] { 18, 16, 26, 30, 28 });
		}
		return option != 0 ? option : option(opcode, new int[] { 19, 9, 12, 45, 23 });
	}

	private static int option(int opcode, int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == opcode) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Starts the packet of an action on a target: the use packet with the selected item, the
	 * spell packet with the selected spell, else the option packet with the option (1 to 5).
	 */
	private static void startAction(PacketBuffer out, boolean use, boolean spell, int usePacket, int spellPacket, int optionPacket, int option) {
		out.startPacket(0, use ? usePacket : spell ? spellPacket : optionPacket);
		if (use || spell) {
			sourceBody(out, use);
		} else {
			out.writeByte(0, option);
		}
	}

	/** [x u16][y u16], the tile in world coordinates. */
	private static void tileBody(PacketBuffer out, int x, int y) {
		// Local tile coordinates plus the region's base give the world tile.
		out.writeShort(x + LocDefinition.mapOffset, 0);
		out.writeShort(y + DataBlock.sumLight, 0);
	}

	/** [component int][slot u16][item id u16]. */
	private static void itemBody(PacketBuffer out, int component, int slot, int item) {
		out.writeInt(component, true);
		out.writeShort(slot, 0);
		out.writeShort(item, 0);
	}

	/** The selected item (item) or spell: [component int], with [slot u16][item id u16] for an item. */
	private static void sourceBody(PacketBuffer out, boolean item) {
		if (!item) {
			out.writeInt(spellComponent, true);
			return;
		}
		InterfaceComponent grid = component(PlayerEntity.selectedItemWidget);
		// The - 1 undoes the + 1 that itemIds store.
		itemBody(out, PlayerEntity.selectedItemWidget, SceneTile.selectedItemSlot, grid.itemIds[SceneTile.selectedItemSlot] - 1);
	}

	private static InterfaceComponent component(int id) {
		return DiskRequest.interfaceComponents[id >> 16][id & 0xffff];
	}

	/** The name in the entry's text: what follows its "@whi@". */
	private static Sprite2 name(int row) {
		Sprite2 text = MusicDevice.menuTexts[row];
		// The + 5 skips the "@whi@" tag itself.
		return text.suffix(true, text.indexOf(Node.whiteTag, true) + 5);
	}

	/** Walks next to an NPC or player (clickType 2) and shows the red cross. */
	private static void walkTo(Entity entity) {
		PlayerEntity local = ComponentContext.localPlayer;
		// The target's size is passed so the walk ends next to the entity, not on it.
		PathFinder.walkTo(0, entity.size, local.pathX[0], 0, -24465, local.pathY[0], 0, entity.pathX[0], 2, entity.pathY[0], entity.size, false);
		cross(2);
	}

	/**
	 * Walks to a tile by a click of clickType (0 the game view, 1 the minimap, 2 an entity);
	 * a tile that cannot be reached is walked toward. False when there is no path.
	 */
	static boolean walkToTile(int x, int y, int clickType) {
		PlayerEntity local = ComponentContext.localPlayer;
		return PathFinder.walkTo(0, 0, local.pathX[0], 0, -24465, local.pathY[0], 0, x, clickType, y, 0, true);
	}

	/** The cross at the click: 1 yellow (a walk), 2 red (an action). */
	static void cross(int type) {
		ClickState.crossType = type;
		CrossAnimation.cycle = 0;
		// The cross is drawn where the mouse was pressed, not where the menu entry was made.
		MouseClick.x = Assets.counterB;
		Interfaces.clickY = BaseWidget.selectionState;
	}
}
