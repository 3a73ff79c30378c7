/**
 * Keeps a keyed cache of Assets nodes with a slot budget, plus the static client state used to
 * draw interface widgets each frame. findEntry, releaseEntry, evictEntry and releaseAll share
 * three pieces of state: hashTable maps keys to nodes, entryList holds the same nodes in list
 * order, and capacity counts free slots. drawWidgets draws one level of an interface tree per call
 * and recurses into containers. It folds any missing sprite, model or interface into its false
 * result. updateFrame runs the per-frame redraw flags, chat scrolling and tab handling, and
 * clearStatics and resetStatics drop shared references.
 */
final class WidgetCache
{
 static int unusedCount = 0;
 /**
  * Entries in list order; releaseEntry evicts from its front with unlinkFirst, and findEntry
  * re-links each hit into it.
  */
 private AssetQueue entryList = new AssetQueue();
 /**
  * Key-to-node index sized in the constructor; releaseEntry puts every added node here as well as
  * into entryList.
  */
 private LinkedCache hashTable;
 /**
  * Slot budget fixed at construction; releaseAll restores capacity to this value.
  */
 private int sizeLimit;
 /**
  * Free slots left: releaseEntry consumes one, evictEntry returns one when its key was present,
  * and releaseAll resets it to sizeLimit.
  */
 private int capacity;
 /**
  * Compared against the evicted front entry in releaseEntry; when the two match, the entry after
  * it is evicted too.
  */
 private Assets headEntry = new Assets();
 /**
  * Looks up key l in hashTable and returns null on a miss; on a hit it re-links the node into
  * entryList, which changes its place relative to the front that releaseEntry evicts from.
  */
 final Assets findEntry(int i, long l)
 {
 try
 {
 findCount++;
 Assets node = (Assets)hashTable.get(l, i + 86);
 if(i != -1)
 slotBuffer = null;
 if(node != null)
  entryList.insertAfter(node, true);
 return node;
 }
 catch(RuntimeException runtimeexception)
 {
 // Any RuntimeException is rethrown through ExceptionWrapper.wrapException with a tag holding the
 // call's arguments, so a failure report shows which call failed.
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.A(" + i + ',' + l + ')');
 }
 }

 /**
  * Adds node under key l. Room is made first when the argument i equals capacity: the front entry
  * of entryList is detached through both unlink calls. Otherwise one free slot is consumed.
  */
 final void releaseEntry(Assets node, long l, int i)
 {
 try {
 releaseCount++;
 if(i == capacity) {
 Assets first;
 // unlinkFirst's result is dereferenced at once, so this path expects a non-empty list; a null
 // here ends as a wrapped RuntimeException.
 first = entryList.unlinkFirst(-162);
 first.unlink(true);
 first.unlink2(false);
 if(first == headEntry) {
 Assets dummy;
 dummy = entryList.unlinkFirst(-162);
 dummy.unlink(true);
 dummy.unlink2(false);
 // On this eviction path capacity drops only while client.clientFlag is set; with it clear, the
 // count stays as it was.
 if(client.clientFlag)
  capacity--;
  }
 } else {
 capacity--;
 }
 // Registering the node in both structures keeps key lookups and list order in step for later
 // evictEntry and releaseAll calls.
 hashTable.put(i - 7807, node, l);
 entryList.insertAfter(node, true);
 } catch(RuntimeException runtimeexception) {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.E(" + (node != null ? "{...}" : "null") + ',' + l + ',' + i + ')');
 }
 }

 /**
  * Removes the entry for key l if one exists, detaching it through both unlink calls and returning
  * its slot to capacity; a missing key changes only the counter. Any nonzero i also clears
  * tickState.
  */
 final void evictEntry(long l, int i)
 {
 try
 {
 removeCount++;
 Assets node = (Assets)hashTable.get(l, 72);
 if(node != null)
 {
 node.unlink(true);
 node.unlink2(false);
 capacity++;
 }
 if(i != 0)
 tickState = null;
 }
 catch(RuntimeException runtimeexception)
 {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.G(" + l + ',' + i + ')');
 }
 }

 /**
  * Drains entryList from the front until unlinkFirst returns null, detaching each node, then sets
  * capacity back to sizeLimit so the cache counts as empty. With client.clientFlag set, the loop
  * body runs once per call because the while test is its negation.
  */
 final void releaseAll(int i)
 {
 boolean clientFlag = client.clientFlag;
 try
 {
 resetCount++;
 // Any i other than -17 also drops spriteArray.
 if(i != -17)
 spriteArray = null;
 do
 {
 Assets node = entryList.unlinkFirst(-162);
 if(node == null)
 break;
 node.unlink(true);
 node.unlink2(false);
 }
 while(!clientFlag);
 capacity = sizeLimit;
 }
 catch(RuntimeException runtimeexception)
 {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.C(" + i + ')');
 }
 }

 /**
  * Nulls the shared static references, defaultCache and smallCache included, so neither cache can
  * be used until it is reassigned. A nonzero i also sets resetValue to 95.
  */
 public static void resetStatics(int i)
 {
 try
 {
 widgetArray = null;
 mapData = null;
 textureHolder = null;
 spriteArray = null;
 smallCache = null;
 slotBuffer = null;
 if(i != 0)
 resetValue = 95;
 fontDisabled = null;
 defaultCache = null;
 addressBlockedText = null;
 spriteRef = null;
 fontNormal = null;
 tickState = null;
 }
 catch(RuntimeException runtimeexception)
 {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.D(" + i + ')');
 }
 }
 static {
 // Two shared caches are built with budgets of 500 and 50 slots.
 defaultCache = new WidgetCache(500);
 smallCache = new WidgetCache(50);
 timestamp = 0L;
 flagState = 0;
 lastIndex = -1;
 fontDisabled = Assets.fromText("Your account has been disabled)3", true);
 fontNormal = Assets.fromText(")3", true);
 pendingFlag = -1;
 pendingIndex = 0;
 frameFlag = -1;
 tickState = new MouseHandler();
 resetValue = -1;
 addressBlockedText = Assets.fromText("This computers address has been blocked", true);
 // 256 request slots, filled from widgetIndex 0.
 widgetArray = new ResourceRequest[256];
 widgetIndex = 0;
 }

 WidgetCache(int i)
 {
 try
 {
 // Budget and free count both start at i, so a new cache is empty.
 sizeLimit = i;
 capacity = i;
 int k;
 // smallest power of two whose double reaches the size
 for(k = 1; k + k < i; k += k);
 // For i = 500 the loop stops at k = 256, since 256 + 256 = 512 reaches 500. For i = 50 it stops
 // at k = 32, and for any i of 2 or less k stays 1.
 hashTable = new LinkedCache(k);
 }
 catch(RuntimeException runtimeexception)
 {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.<init>(" + i + ')');
 }
 }

 static Sprite2 fontDisabled;
 static Sprite2 fontNormal;
 static Sprite2 addressBlockedText;
 /**
  * Call counters for findEntry, releaseEntry, releaseAll and evictEntry in that order; each method
  * bumps its own on entry, even when it then throws.
  */
 static int findCount;
 static int releaseCount;
 static int resetCount;
 static int removeCount;
 static volatile int frameFlag;
 /**
  * frameCount counts updateFrame calls; drawCount counts drawWidgets calls, nested calls included.
  */
 static int frameCount;
 static int drawCount;
 static WidgetCache smallCache;
 static WidgetCache defaultCache;
 static byte mapData[][][];
 static int flagState;
 static long timestamp;
 static int lastIndex;
 static int lastFlag;
 static MouseHandler tickState;
 static int pendingIndex;
 static IndexedSprite spriteArray[];
 static TextureHolder textureHolder;
 /**
  * Allocated with 128 ints; findEntry with i other than -1 and resetStatics both null it.
  */
 static int slotBuffer[] = new int[128];
 static int resetValue;
 static int flushCount;
 static int clearCount;
 static volatile int pendingFlag;
 static int widgetIndex;
 static IndexedSprite spriteRef;
 static ResourceRequest widgetArray[];

 // Draws the children of the given parent; returns false when something was not available yet.
 static final boolean drawWidgets(int pass, byte mode, int originX, int scrollY, int originY, int scrollX, int clipRight, int hoverSlot, int rootIndex) {
 		// Read once per call. Each "if(!clientFlag) break" below ends a branch when the flag is
 		// false; when it is true, control runs on into the following code.
 		boolean clientFlag = client.clientFlag;
 		try {
 			drawCount++;
 			// Returns false before drawing or clipping anything while interface group rootIndex
 			// cannot be loaded.
 			if(!Flags.loadInterface(rootIndex, (byte) 122))
 				return false;
 			// pass acts as the bottom of the clip, with originX, originY and clipRight as left,
 			// top and right; the tooltip code below uses pass and clipRight the same way.
 			Canvas2.setClip(originX, originY, clipRight, pass);
 			InterfaceComponent widgets[] = DiskRequest.interfaceComponents[rootIndex];
 			boolean fullyDrawn = true;
 			boolean checkBounds = true;
 			// Only a call with mode other than 3 clears addressBlockedText; nested container calls
 			// always pass mode 3.
 			if(mode != 3) {
 				addressBlockedText = null;
 				checkBounds = !clientFlag;
 			}
 			// Walks every child of the group but draws only those whose parentId equals hoverSlot,
 			// so each call renders one level and containers recurse for the next. The loop returns
 			// the accumulated fullyDrawn once childIndex passes the array length.
 			for(int childIndex = 0; ; childIndex++) {
 				if(checkBounds && widgets.length <= childIndex)
 					return fullyDrawn;
 				checkBounds = true;
 				InterfaceComponent widget = widgets[childIndex];
 				draw: {
 					if(widget == null || hoverSlot != widget.parentId && !clientFlag)
 						break draw;
 					// ~contentType < -1 means contentType > 0; those widgets get their text
 					// refreshed before drawing.
 					if(~widget.contentType < -1) {
 						InterfaceScreen.updateWidgetText((byte) -103, widget);
 					}
 					// innerX is the child's vertical screen position, widget.y + originY -
 					// scrollX, and innerY is its horizontal one; y 40, originY 100 and scrollX 25
 					// give innerX 115.
 					int innerX = widget.y - (-originY - -scrollX);
 					int innerY = originX + widget.x;
 					// container
 					if(widget.type == 0) {
 						// A container marked hoverOnly is drawn only while matchesTarget reports
 						// it under the pointer.
 						if((!widget.hoverOnly || ItemAction.matchesTarget(-109, childIndex, scrollY))) {
 							// Clamps scrollPosition into 0..scrollHeight - height, with the upper
 							// bound applied first so content shorter than the box ends at 0.
 							// scrollHeight 300, height 100 and position 250 give 200; scrollHeight
 							// 80 with height 100 gives -20, which then becomes 0.
 							if(widget.scrollPosition > -widget.height + widget.scrollHeight) {
 								widget.scrollPosition = widget.scrollHeight + -widget.height;
 							}
 							if(widget.scrollPosition < 0) {
 								widget.scrollPosition = 0;
 							}
 							// The nested call is clipped to this container's rectangle and starts
 							// at its top-left. It uses the container's scrollPosition as scroll
 							// and its index as the parent filter, and anything missing below makes
 							// this level report false too.
 							fullyDrawn &= drawWidgets(widget.height + innerX, (byte) 3, innerY, scrollY, innerX, widget.scrollPosition, innerY - -widget.width, childIndex, rootIndex);
 							// The nested call replaced the clip, so this level's clip is set again
 							// before drawing more siblings.
 							Canvas2.setClip(originX, originY, clipRight, pass);
 							if(widget.scrollHeight > widget.height) {
 								SceneRenderer.drawScrollbar(innerY - -widget.width, (byte) 34, widget.scrollHeight, widget.scrollPosition, innerX, widget.height);
 							}
 						}
 					}
 					// item grid
 					if(widget.type == 2) {
 						int slot = 0;
 						// Rows run over height and columns over width, with slot counting along
 						// each row. Each cell is 32 pixels plus padding, so with paddingX 10 the
 						// column y = 2 starts 84 pixels right of innerY.
 						for(int x = 0; clientFlag && x == 0 || x < widget.height; x++) {
 							for(int y = 0; clientFlag && y == 0 || y < widget.width; y++) {
 								int drawX = innerY + y * (32 - -widget.paddingX);
 								int drawY = innerX - -(x * (32 - -widget.paddingY));
 								// ~slot > -21 means slot < 20, so only the first 20 slots take
 								// per-slot offsets.
 								if(~slot > -21) {
 									drawY += widget.slotOffsetY[slot];
 									drawX += widget.slotOffsetX[slot];
 								}
 								drawSlot: {
 									// itemIds hold the item id plus 1: 0 marks an empty slot, and
 									// a stored 5 draws item 4.
 									if(~widget.itemIds[slot] < -1) {
 										// dragOffsetY holds horizontal and dragOffsetX vertical
 										// movement of a dragged item; both stay 0 otherwise. The
 										// cull test below skips a cell fully outside the clip
 										// unless dragArea is nonzero and this slot is dragSlot.
 										int dragOffsetY = 0;
 										int itemId = widget.itemIds[slot] - 1;
 										int dragOffsetX = 0;
 										// off screen and not being dragged
 										if((drawX <= -32 + Canvas2.clipLeft || ~Canvas2.clipRight >= ~drawX || ~(-32 + Canvas2.clipTop) <= ~drawY || Canvas2.clipBottom <= drawY) && (SceneObject.dragArea == 0 || ~slot != ~InterfaceComponent.dragSlot))
 											break drawSlot;
 										int modelColour = 0;
 										// Widget ids are packed as (rootIndex << 16) + childIndex,
 										// because Java uses only the low five bits of an int shift
 										// distance and 1142250352 leaves 16; root 5 and child 3
 										// give 327683. When that id matches and viewMode is 1, the
 										// item is built with 0xffffff.
 										if(GroundItem.viewMode == 1 && ~SceneTile.selectedItemSlot == ~slot && PlayerEntity.selectedItemWidget == childIndex + (rootIndex << 1142250352)) {
 											modelColour = 0xffffff;
 										}
 										Sprite sprite = SceneRenderer.buildItemSprite(mode - 3, widget.slotAmounts[slot], itemId, modelColour);
 										if(sprite != null) {
 											dragDraw: {
 												// Only the item dragged from this widget and slot
 												// takes this path; the shift distances -1412467760
 												// and 1417792784 also reduce to 16.
 												if(~SceneObject.dragArea != -1 && ~InterfaceComponent.dragSlot == ~slot && ~MouseRecorder.dragWidget == ~((rootIndex << -1412467760) + childIndex)) {
 													dragOffsetX = Frame.mouseY - client.dragStartY;
 													// A move of under 5 pixels either way counts as
 													// none, and so does any drag younger than 5 cycles;
 													// a 3-pixel move draws the item at its own cell.
 													if(~dragOffsetX > -6 && ~dragOffsetX < 4) {
 														dragOffsetX = 0;
 													}
 													dragOffsetY = -StateHolder.dragStartX + UnderlayDefinition.stateCode;
 													if(dragOffsetY < 5 && dragOffsetY > -5) {
 														dragOffsetY = 0;
 													}
 													if(SceneObject.dragCycles < 5) {
 														dragOffsetY = 0;
 														dragOffsetX = 0;
 													}
 													sprite.drawBlended(dragOffsetY + drawX, drawY - -dragOffsetX, 128);
 													// hoverSlot -1 is the top level, which has no parent
 													// container to scroll.
 													if(~hoverSlot == 0)
 														break dragDraw;
 													// scroll the parent while dragging past its edges
 													InterfaceComponent hoverWidget = widgets[hoverSlot];
 													// Above the clip top, the parent scrolls up by the
 													// overshoot times ticks over 3, capped at ticks * 10
 													// and at the current scrollPosition. clipTop 100,
 													// item top 88 and ticks 2 give 24 / 3 = 8.
 													// dragStartY shifts by the same step so the offset
 													// matches the new scroll.
 													if(dragOffsetX + drawY < Canvas2.clipTop && hoverWidget.scrollPosition > 0) {
 														int scrollStep = (Canvas2.clipTop + (-drawY + -dragOffsetX)) * TickCounter.ticks / 3;
 														if(scrollStep > TickCounter.ticks * 10) {
 															scrollStep = TickCounter.ticks * 10;
 														}
 														if(scrollStep > hoverWidget.scrollPosition) {
 															scrollStep = hoverWidget.scrollPosition;
 														}
 														hoverWidget.scrollPosition -= scrollStep;
 														client.dragStartY += scrollStep;
 													}
 													// Below the clip bottom and short of the maximum
 													// scroll, the same rule applies downward, capped by
 													// the room left: scrollHeight - height -
 													// scrollPosition.
 													if(~Canvas2.clipBottom <= ~(32 + drawY - -dragOffsetX) || hoverWidget.scrollPosition >= hoverWidget.scrollHeight - hoverWidget.height)
 														break dragDraw;
 													int scrollAmount = (drawY + dragOffsetX + (32 + -Canvas2.clipBottom)) * TickCounter.ticks / 3;
 													if(TickCounter.ticks * 10 < scrollAmount) {
 														scrollAmount = TickCounter.ticks * 10;
 													}
 													if(-hoverWidget.scrollPosition + -hoverWidget.height + hoverWidget.scrollHeight < scrollAmount) {
 														scrollAmount = -hoverWidget.height + (hoverWidget.scrollHeight - hoverWidget.scrollPosition);
 													}
 													hoverWidget.scrollPosition += scrollAmount;
 													client.dragStartY -= scrollAmount;
 													if(!clientFlag)
 														break dragDraw;
 												}
 												// An item that is the current selection is drawn
 												// blended at 128: selectedArea is nonzero and both
 												// its slot and packed id match. Other items are
 												// drawn plainly.
 												if(~SessionHandler.selectedArea == -1 || slot != ItemSelection.slot || ~(childIndex + (rootIndex << 1417792784)) != ~SelectedWidget.id) {
 													sprite.draw(drawX, drawY);
 													if(clientFlag) {
 														sprite.drawBlended(drawX, drawY, 128);
 													}
 												} else {
 													sprite.drawBlended(drawX, drawY, 128);
 												}
 											}
 											// ~slotAmounts == -2 means an amount of 1, whose
 											// number is skipped unless the sprite is 33 wide.
 											if(sprite.width != 33 && ~widget.slotAmounts[slot] == -2)
 												break drawSlot;
 											int stackCount = widget.slotAmounts[slot];
 											// The amount is drawn twice: colour 0 one pixel right
 											// and down, then 16776960 at the cell corner, giving
 											// it a shadow. Drag offsets keep the number with a
 											// dragged item.
 											BzipTables.smallFont.drawString(ScreenRenderer.formatAmount(1408, stackCount), drawX - -1 + dragOffsetY, dragOffsetX + (10 + drawY), 0);
 											BzipTables.smallFont.drawString(ScreenRenderer.formatAmount(1408, stackCount), drawX + dragOffsetY, drawY + 9 - -dragOffsetX, 16776960);
 											if(!clientFlag)
 												break drawSlot;
 										}
 										// Reached when no item sprite was built, so the whole draw
 										// reports incomplete.
 										fullyDrawn = false;
 										if(!clientFlag)
 											break drawSlot;
 									}
 									// An empty slot among the first 20 may show a per-slot sprite;
 									// a missing one counts as incomplete only under
 									// ItemDefinition.debugFlag.
 									if(widget.slotSprites != null && ~slot > -21) {
 										Sprite sprite = widget.getSlotSprite(slot, (byte) 116);
 										if(sprite == null) {
 											if(ItemDefinition.debugFlag) {
 												fullyDrawn = false;
 												if(clientFlag) {
 													sprite.draw(drawX, drawY);
 												}
 											}
 										} else {
 											sprite.draw(drawX, drawY);
 										}
 									}
 								}
 								slot++;
 							}
 						}
 					}
 					// rectangle
 					if(~widget.type == -4) {
 						// By default the colour is textColor, or hoverColor when hovered and
 						// nonzero; when conditionsMet holds it is activeColor, or activeHoverColor
 						// when hovered and nonzero.
 						int colour;
 						colourPick: {
 							if(!SpotAnimation.conditionsMet((byte) -33, widget)) {
 								colour = widget.textColor;
 								if(!ItemAction.matchesTarget(mode ^ 0x5e, childIndex, scrollY) || ~widget.hoverColor == -1)
 									break colourPick;
 								colour = widget.hoverColor;
 								if(!clientFlag)
 									break colourPick;
 							}
 							colour = widget.activeColor;
 							if(ItemAction.matchesTarget(-44, childIndex, scrollY) && widget.activeHoverColor != 0) {
 								colour = widget.activeHoverColor;
 							}
 						}
 						// alpha 0 draws opaque, either filled or as an outline. Otherwise opacity
 						// is 256 - (alpha & 0xff), so alpha 64 draws at 192, through drawAlphaBox
 						// for outlines and blendRect when filled.
 						if(~widget.alpha == -1) {
 							if(widget.filled) {
 								Canvas2.fillRect(innerY, innerX, widget.width, widget.height, colour);
 								if(!clientFlag)
 									break draw;
 							}
 							Canvas2.drawBox(innerY, innerX, widget.width, widget.height, colour);
 							if(!clientFlag)
 								break draw;
 						}
 						if(!widget.filled) {
 							Canvas2.drawAlphaBox(innerY, innerX, widget.width, widget.height, colour, 256 - (widget.alpha & 0xff));
 							if(!clientFlag)
 								break draw;
 						}
 						Canvas2.blendRect(innerY, innerX, widget.width, widget.height, colour, 256 - (0xff & widget.alpha));
 						if(!clientFlag)
 							break draw;
 					}
 					// text
 					if(widget.type == 4) {
 						// Text colour is picked as for rectangles; the active state also swaps in
 						// activeText when it is non-empty.
 						FontRenderer font = BzipTables.fonts[widget.fontId];
 						Sprite2 text = widget.text;
 						int textColour;
 						textColourPick: {
 							if(!SpotAnimation.conditionsMet((byte) -42, widget)) {
 								textColour = widget.textColor;
 								if(!ItemAction.matchesTarget(-62, childIndex, scrollY) || widget.hoverColor == 0)
 									break textColourPick;
 								textColour = widget.hoverColor;
 								if(!clientFlag)
 									break textColourPick;
 							}
 							textColour = widget.activeColor;
 							if(ItemAction.matchesTarget(67, childIndex, scrollY) && ~widget.activeHoverColor != -1) {
 								textColour = widget.activeHoverColor;
 							}
 							if(widget.activeText.length((byte) -106) > 0) {
 								text = widget.activeText;
 							}
 						}
 						// With WallObject.useOverrideText set, actionType 6 widgets show
 						// PacketBuffer.overrideText in textColor, replacing the pick above.
 						if (widget.actionType == 6 && WallObject.useOverrideText) {
 							text = PacketBuffer.overrideText;
 							textColour = widget.textColor;
 						}
 						// On a canvas 479 wide, two colours are remapped: 16776960 to 255 and
 						// 49152 to 16777215.
 						if(Canvas2.width == 479) {
 							if(textColour == 16776960) {
 								textColour = 255;
 							}
 							if(textColour == 49152) {
 								textColour = 16777215;
 							}
 						}
 						// Lines are split at TileRenderer.fontHandle, and each suffix starts two
 						// past the break. The first line sits one font baseline below innerX and
 						// each later line one baseline lower.
 						Sprite2 remaining = ScreenRenderer.applyColorTags(text, mode ^ 0x36ce, widget);
 						int textY = font.baseline + innerX;
 						for(boolean skipCheck = clientFlag; skipCheck || ~remaining.length((byte) 66) < -1; skipCheck = false) {
 							int breakIndex = remaining.indexOf(TileRenderer.fontHandle, true);
 							Sprite2 line;
 							// ~breakIndex == 0 means no break was found: the rest becomes the last
 							// line and the loop ends on the empty text.
 							if(~breakIndex == 0) {
 								line = remaining;
 								remaining = TextConstants.empty;
 								if (clientFlag) {
 									line = remaining.substring(0, (byte) -41, breakIndex);
 									remaining = remaining.suffix(true, breakIndex + 2);
 								}
 							} else {
 								line = remaining.substring(0, (byte) -41, breakIndex);
 								remaining = remaining.suffix(true, breakIndex + 2);
 							}

 							// Lines start at innerY, or are centred on innerY + width / 2 when
 							// centered is set.
 							if(!widget.centered) {
 								font.drawTaggedString(line, innerY, textY, textColour, widget.shadowed);
 								if (clientFlag) {
 									font.drawStringCentered(line, innerY - -(widget.width / 2), textY, textColour, widget.shadowed);
 								}
 							} else {
 								font.drawStringCentered(line, innerY - -(widget.width / 2), textY, textColour, widget.shadowed);
 							}
 							textY += font.baseline;
 						}
 					}
 					// sprite
 					if(~widget.type == -6) {
 						// The sprite chosen depends on conditionsMet. A null sprite marks the draw
 						// incomplete only under debugFlag.
 						Sprite sprite = widget.getSprite((byte) -95, SpotAnimation.conditionsMet((byte) 52, widget));
 						if(sprite != null) {
 							sprite.draw(innerY, innerX);
 							if(!clientFlag)
 								break draw;
 						}
 						if(!ItemDefinition.debugFlag)
 							break draw;
 						fullyDrawn = false;
 						if(!clientFlag)
 							break draw;
 					}
 					// model
 					if(widget.type == 6) {
 						// Centres the rasterizer on the widget and derives two offsets from zoom
 						// and rotationX; both shift distances reduce to >> 16, so zoom 512 with a
 						// table value of 16384 gives 128.
 						Rasterizer.setOrigin(innerY + widget.width / 2, innerX - -(widget.height / 2));
 						int sinOffset = Rasterizer.sinTable[widget.rotationX] * widget.zoom >> 2013873616;
 						int cosOffset = widget.zoom * Rasterizer.cosTable[widget.rotationX] >> 1320544016;
 						boolean secondaryModel = SpotAnimation.conditionsMet((byte) 80, widget);
 						int model;
 						// The active state uses activeAnimationId; below, -1 takes the unanimated
 						// model, and any other id loads that sequence to pose frame
 						// animationFrame.
 						if(secondaryModel) {
 							model = widget.activeAnimationId;
 							if(clientFlag) {
 								model = widget.animationId;
 							}
 						} else {
 							model = widget.animationId;
 						}

 						Model mdl;
 						modelLoad: {
 							// modelType 5 takes the local player's animated model in place of the
 							// widget's own.
 							if(widget.modelType == 5) {
 								mdl = ComponentContext.localPlayer.loginScreen.getAnimatedModel(-1, null, -1, null, 512);
 								if(!clientFlag)
 									break modelLoad;
 							}
 							if(model == -1) {
 								mdl = widget.getModel(secondaryModel, false, -1, null, ComponentContext.localPlayer.loginScreen);
 								if(mdl != null || !ItemDefinition.debugFlag)
 									break modelLoad;
 								fullyDrawn = false;
 								if(!clientFlag)
 									break modelLoad;
 							}
 							AnimationDefinition sequence = ExceptionWrapper.getCachedDefinition(-1, model);
 							mdl = widget.getModel(secondaryModel, false, widget.animationFrame, sequence, ComponentContext.localPlayer.loginScreen);
 							if(mdl == null && ItemDefinition.debugFlag) {
 								fullyDrawn = false;
 							}
 						}
 						if(mdl != null) {
 							mdl.render(0, widget.rotationY, 0, widget.rotationX, 0, sinOffset, cosOffset);
 						}
 						// Undoes setOrigin so later drawing is not offset by this widget's centre.
 						Rasterizer.centerOrigin();
 						if(!clientFlag)
 							break draw;
 					}
 					// item names as text
 					if(~widget.type == -8) {
 						// Cells here are 115 + paddingX wide and 12 + paddingY tall, with y over
 						// rows and x over columns; paddingY 3 puts row 2 at innerX + 30.
 						FontRenderer metrics2 = BzipTables.fonts[widget.fontId];
 						int slot = 0;
 						for(int y = 0; clientFlag && y == 0 || y < widget.height; y++) {
 							for(int x = 0; clientFlag && x == 0 || x < widget.width; x++) {
 								if(widget.itemIds[slot] > 0) {
 									ItemDefinition itemDef = VisibilityMap.loadDefinition(true, widget.itemIds[slot] - 1);
 									Sprite2 label = itemDef.text;
 									if(label == null) {
 										label = BzipTables.defaultName;
 									}

 									// The amount follows Projectile.amountSeparator when the
 									// definition has hasActions set or the amount is not 1.
 									if(itemDef.hasActions || ~widget.slotAmounts[slot] != -2) {
 										label = TileShading.concatBuffers(mode - 56, new Sprite2[] { label, Projectile.amountSeparator, PlayerEntity.buildSprite(0, widget.slotAmounts[slot]) });
 									}
 									int textX = innerY + x * (115 - -widget.paddingX);
 									int textY = innerX + y * (12 + widget.paddingY);
 									if(!widget.centered) {
 										metrics2.drawTaggedString(label, textX, textY, widget.textColor, widget.shadowed);
 										if(clientFlag) {
 											metrics2.drawStringCentered(label, widget.width / 2 + textX, textY, widget.textColor, widget.shadowed);
 										}
 									} else {
 										metrics2.drawStringCentered(label, widget.width / 2 + textX, textY, widget.textColor, widget.shadowed);
 									}
 								}
 								slot++;
 							}
 						}
 					}
 					// tooltip
 					if(~widget.type == -9 && HoverState.isHovered(childIndex, scrollY, mode) && LoginScreen.hoverTime == ResourceRequest.tooltipTime) {
 						// Drawn only while hovered and while LoginScreen.hoverTime equals
 						// ResourceRequest.tooltipTime. A first pass sizes the box: widest line
 						// plus 6, and baseline + 1 per line plus 7.
 						int boxWidth = 0;
 						Sprite2 tipText = widget.text;
 						int boxHeight = 0;
 						FontRenderer mtc = BzipTables.smallFont;
 						Sprite2 tSprite = ScreenRenderer.applyColorTags(tipText, 14029, widget);
 						for(boolean skipCheck = clientFlag; skipCheck || tSprite.length((byte) -119) > 0; skipCheck = false) {
 							int breakIndex = tSprite.indexOf(TileRenderer.fontHandle, true);
 							Sprite2 line;
 							if(~breakIndex == 0) {
 								line = tSprite;
 								tSprite = TextConstants.empty;
 								if (clientFlag) {
 									line = tSprite.substring(0, (byte) -54, breakIndex);
 									tSprite = tSprite.suffix(true, breakIndex - -2);
 								}
 							} else {
 								line = tSprite.substring(0, (byte) -54, breakIndex);
 								tSprite = tSprite.suffix(true, breakIndex - -2);
 							}

 							int lineWidth = mtc.measureTaggedWidth(line);
 							if(lineWidth > boxWidth) {
 								boxWidth = lineWidth;
 							}
 							boxHeight += mtc.baseline - -1;
 						}

 						boxHeight += 7;
 						boxWidth += 6;
 						// The box sits 5 pixels below the widget and is moved up to end at pass if
 						// it would cross it.
 						int tipHeight = widget.height + innerX + 5;
 						if(~pass > ~(boxHeight + tipHeight)) {
 							tipHeight = pass - boxHeight;
 						}
 						// The box's right edge sits 5 pixels left of the widget's, but it starts
 						// no further left than innerY + 5 and ends no further right than
 						// clipRight. innerY 100, width 50 and box 80 give 65, which rises to 105
 						// and falls back to 80 when clipRight is 160.
 						int tipWidth = -boxWidth + innerY - (-widget.width + 5);
 						if(tipWidth < 5 + innerY) {
 							tipWidth = innerY - -5;
 						}
 						if(clipRight < boxWidth + tipWidth) {
 							tipWidth = clipRight + -boxWidth;
 						}
 						// Filled with 16777120 and outlined in 0 before the text goes on top.
 						Canvas2.fillRect(tipWidth, tipHeight, boxWidth, boxHeight, 16777120);
 						Canvas2.drawBox(tipWidth, tipHeight, boxWidth, boxHeight, 0);
 						int textY = 2 + mtc.baseline + tipHeight;
 						// The text is split again because the measuring loop consumed tSprite.
 						Sprite2 tipTextSprite = ScreenRenderer.applyColorTags(widget.text, 14029, widget);
 						for(boolean skipCheck = clientFlag; skipCheck || tipTextSprite.length((byte) 75) > 0; skipCheck = false) {
 							int breakIndex = tipTextSprite.indexOf(TileRenderer.fontHandle, true);
 							Sprite2 line;
 							if(breakIndex == -1) {
 								line = tipTextSprite;
 								tipTextSprite = TextConstants.empty;
 								if (clientFlag) {
 									line = tipTextSprite.substring(0, (byte) -43, breakIndex);
 									tipTextSprite = tipTextSprite.suffix(true, 2 + breakIndex);
 								}
 							} else {
 								line = tipTextSprite.substring(0, (byte) -43, breakIndex);
 								tipTextSprite = tipTextSprite.suffix(true, 2 + breakIndex);
 							}
 							mtc.drawTaggedString(line, tipWidth + 3, textY, 0, false);
 							textY += 1 + mtc.baseline;
 						}
 					}
 				}
 			}
 		} catch(RuntimeException runtimeexception) {
 			throw ExceptionWrapper.wrapException(runtimeexception, "kb.F(" + pass + ',' + mode + ',' + originX + ',' + scrollY + ',' + originY + ',' + scrollX + ',' + clipRight + ',' + hoverSlot + ',' + rootIndex + ')');
 		}
 	}

 /**
  * Drops image references held across many classes and clears Projectile.imagesLoaded. It returns
  * at once when images are not loaded, so calls after the first change nothing but clearCount. An
  * i other than 77 also runs updateFrame(-1) partway through.
  */
 static final void clearStatics(int i)
 {
 try
 {
 clearCount++;
 if(!Projectile.imagesLoaded)
 return;
 Frame.image = null;
 IsaacRandom.image = null;
 WallDecoration.image = null;
 StateHolder.image = null;
 TileRenderer.image = null;
 Font2.image = null;
 SceneLoader.image = null;
 Session.image = null;
 SceneTile.image = null;
 InterfaceController.image = null;
 Display.image = null;
 LandscapeLoader.image = null;
 SessionHandler.image = null;
 SessionHandler.overlayImage = null;
 MediaData.image = null;
 CachedFile.image = null;
 AssetCache.image = null;
 IsaacRandom.overlayImage = null;
 Huffman.image = null;
 Projectile.image = null;
 WallObject.image = null;
 SoundSample.image = null;
 Entity.image = null;
 ComponentContext.image = null;
 SessionHandler.backgroundImage = null;
 HudBuffer.image = null;
 InterfaceComponent.image = null;
 StateHolder.overlayImage = null;
 MapCollision.image = null;
 spriteArray = null;
 Map.image = null;
 Huffman.overlayImage = null;
 InterfaceScreen.image = null;
 if(i != 77)
 updateFrame(-1);
 ScreenRenderer.image = null;
 TileShading.image = null;
 InterfaceScreen.overlayImage = null;
 ExceptionWrapper.image = null;
 Assets.image = null;
 FriendServerMessages.image = null;
 Projectile.imagesLoaded = false;
 PlayerSlot.image = null;
 return;
 }
 catch(RuntimeException runtimeexception)
 {
 throw ExceptionWrapper.wrapException(runtimeexception, "kb.B(" + i + ')');
 }
 }

 /**
  * Runs the per-frame redraw pass: it sets flags from pending state, then redraws the sidebar,
  * chat area, minimap, side tabs and status bar as flagged. Each flag is cleared just before its
  * draw call. Any i other than 10 first calls clearStatics(105).
  */
 static final void updateFrame(int i) {
	 try {
		 frameCount++;
		 // A pending Session.running forces every region to redraw once.
		 if (Session.running) {
			 Session.running = false;
			 Huffman.drawOverlays(DataBlock.graphics, (byte) 106);
			 AssetQueue.active = true;
			 Font2.redrawChatbox = true;
			 SceneState.redrawSidebar = true;
			 Entity.redrawTabs = true;
		 }
		 if (i != 10) {
			 clearStatics(105);
		 }
		 LinkedCache.process(107);
		 // The sidebar also redraws for a menu in area 1, animation changes in the selected
		 // sidebar interface, or a selection or drag in area 2.
		 if (IsaacRandom.active && ~PacketBuffer.menuArea == -2)
			 SceneState.redrawSidebar = true;
		 if (~ScreenRenderer.selectedIndex != 0
				 && InterfaceScreen.updateWidgetAnimations(i ^ 0xffffff88, ScreenRenderer.selectedIndex))
			 SceneState.redrawSidebar = true;
		 if (SessionHandler.selectedArea == 2)
			 SceneState.redrawSidebar = true;
		 if (SceneObject.dragArea == 2) {
			 SceneState.redrawSidebar = true;
		 }
		 if (SceneState.redrawSidebar) {
			 SceneState.redrawSidebar = false;
			 LoginScreen.processLoginState((byte) 67);
		 }
		 if (Huffman.chatInterface == -1) {
			 // With no chat interface, sceneCount holds distance from the bottom and is turned
			 // into a top-based scrollPosition; contentHeight 200 and sceneCount 0 give 123, the
			 // bottom.
			 Sprite2.scratch.scrollPosition = -77 + -SceneState.sceneCount + ChatScroll.contentHeight;
			 // Scrollbar input is taken only while stateCode is 449..559 and mouseY is above 332.
			 if (UnderlayDefinition.stateCode > 448 && ~UnderlayDefinition.stateCode > -561 && ~Frame.mouseY < -333) {
				 SceneTile.handleScrollbar(463, 77, Sprite2.scratch,
						 Frame.mouseY - 357, ChatScroll.contentHeight, 0, -1,
						 i ^ 0xa, UnderlayDefinition.stateCode - 17);
			 }

			 int position = -Sprite2.scratch.scrollPosition + (ChatScroll.contentHeight - 77);
			 // Clamps the converted distance into 0..contentHeight - 77; a change stores it and
			 // redraws the chat area.
			 if (~position > -1) {
				 position = 0;
			 }

			 if (ChatScroll.contentHeight - 77 < position) {
				 position = -77 + ChatScroll.contentHeight;
			 }

			 if (position != SceneState.sceneCount) {
				 SceneState.sceneCount = position;
				 Font2.redrawChatbox = true;
			 }
		 }
		 if (~Huffman.chatInterface == 0
				 && ~TimingController.mode == -4) {
			 Sprite2.scratch.scrollPosition = SoundSample.chatInterfaceScroll;
			 // In mode 3 the content is 7 plus 14 per loaded entry: loadCount 10 gives 147, so the
			 // scroll runs 0..70.
			 int contentHeight = 7 + SearchState.loadCount * 14;
			 if (~UnderlayDefinition.stateCode < -449 && UnderlayDefinition.stateCode < 560 && Frame.mouseY > 332) {
				 SceneTile.handleScrollbar(463, 77, Sprite2.scratch, Frame.mouseY - 357, contentHeight, 0, -1,
						 0, -17 + UnderlayDefinition.stateCode);
			 }
			 int position = Sprite2.scratch.scrollPosition;
			 if (position < 0) {
				 position = 0;
			 }
			 if (position > contentHeight - 77) {
				 position = contentHeight - 77;
			 }
			 if (~position != ~SoundSample.chatInterfaceScroll) {
				 Font2.redrawChatbox = true;
				 SoundSample.chatInterfaceScroll = position;
			 }
		 }
		 // The chat area also redraws for chat interface animation, selection or drag in area 3,
		 // an open prompt, or a menu in area 2.
		 if (~Huffman.chatInterface != 0 && InterfaceScreen.updateWidgetAnimations(-128, Huffman.chatInterface)) {
			 Font2.redrawChatbox = true;
		 }
		 if (SessionHandler.selectedArea == 3) {
			 Font2.redrawChatbox = true;
		 }
		 if (SceneObject.dragArea == 3) {
			 Font2.redrawChatbox = true;
		 }
		 if (WallDecoration.promptText != null) {
			 Font2.redrawChatbox = true;
		 }
		 if (IsaacRandom.active && ~PacketBuffer.menuArea == -3) {
			 Font2.redrawChatbox = true;
		 }
		 if (Font2.redrawChatbox) {
			 Font2.redrawChatbox = false;
			 ScreenRenderer.drawScreen((byte) 119);
		 }
		 LocDefinition.drawMinimap(-50);
		 // A pending lastIndex redraws the tabs every frame while it is set.
		 if (~lastIndex != 0) {
			 Entity.redrawTabs = true;
		 }
		 if (Entity.redrawTabs) {
			 // Once the current tab is the pending one, currentTab is written after
			 // startPacket(127, 145) on MusicDevice.outBuffer and lastIndex is cleared.
			 if (lastIndex != -1 && ~InterfaceComponent.currentTab == ~lastIndex) {
				 ListCache.sentCount++;
				 lastIndex = -1;
				 MusicDevice.outBuffer.startPacket(127, 145);
				 MusicDevice.outBuffer.writeByte(-123, InterfaceComponent.currentTab);
			 }
			 Entity.redrawTabs = false;
			 WallObject.repaintNeeded = true;
			 // the pending tab flashes every ten cycles
			 DiskWorker.drawSideButtons(LoginScreen.pressedKeys, false,
					 DataBlock.graphics,
					 MouseRecorder.worldOffset % 20 < 10 ? -1 : lastIndex, InterfaceComponent.currentTab,
					 ScreenRenderer.selectedIndex == -1);
		 }
		 // The status bar redraws only when AssetQueue.active was set, for example by
		 // Session.running above.
		 if (AssetQueue.active) {
			 WallObject.repaintNeeded = true;
			 AssetQueue.active = false;
			 InterfaceScreen.drawStatusBar(Font2.publicChatMode,
					 TradeSettings.tradeMode, true,
					 DataBlock.graphics, BzipTables.smallFont,
					 TileRenderer.selectedRow);
		 }
		 // drawWidgets scales its drag-scroll steps by this value, so each frame's scrolling
		 // starts again from zero.
		 TickCounter.ticks = 0;
	 } catch (RuntimeException runtimeexception) {
		 throw ExceptionWrapper.wrapException(runtimeexception, "kb.H(" + i + ')');
	 }
 }

 /** Calls of InterfaceController.closeAllInterfaces. */
 static int refreshCount;
}
