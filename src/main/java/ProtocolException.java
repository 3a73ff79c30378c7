/**
 * Defines an unchecked exception type that stores a message and a cause, and also holds shared
 * static UI state and routines: text sprites built at class load, call counters, an overhead pass
 * that draws icons, chat text, health bars and hit marks above visible players and NPCs, a builder
 * that adds menu entries for an NPC definition, and a clamped level value made from three
 * interpolated samples. The overhead pass relies on ArrayPool.projectEntity leaving a screen
 * position in GroundItem.posX and ArrayPool.posY. It fills the MouseRecorder slot arrays in its
 * first loop and lays them out in its second. Most catch blocks rethrow what
 * ExceptionWrapper.wrapException returns for the exception plus a tag holding the call's
 * arguments.
 */
final class ProtocolException extends RuntimeException {
    /**
     * Call counters: computeLevel bumps dodgeCount, refreshUi refreshCount, renderEntities
     * frameCount, drawMenuOptions drawCallCount and probeDivision ticks.
     */
    static int dodgeCount;
    static int tickCount;
    static int refreshCount;
    /**
     * The five text sprites are set once in the static initializer and set to null by clearTexts;
     * drawMenuOptions also nulls colonText whenever its second argument is not -31574, so readers
     * must allow null.
     */
    static Sprite2 colonText;
    static Sprite2 friendListText;
    static Sprite2 fromText;
    /**
     * These are the class's own fields; the constructor does not pass them to RuntimeException, so
     * getMessage and getCause of the superclass do not return them.
     */
    String message;
    static Sprite2 walkHereText;
    static Sprite2 colorTagText;
    static int frameCount;
    static int lastIndex;
    Throwable cause;
    static int drawCallCount;
    static int ticks;
    
    static {
	friendListText = Assets.fromText(" is already on your friend list", true);
	colonText = Assets.fromText(": ", true);
	colorTagText = Assets.fromText("@or1@", true);
	walkHereText = Assets.fromText("Walk here", true);
	fromText = Assets.fromText("From ", true);
    }
    
    static final int probeDivision(byte abyte0) {
	try {
	    // For abyte0 from -101 to -5 the divisor is zero, so ArithmeticException is thrown before
	    // ticks is counted; the catch wraps it with the argument.
	    int i = -104 % ((-53 - abyte0) / 49);
	    ticks++;
	    return 19;
	} catch (RuntimeException runtimeexception) {
	    throw ExceptionWrapper.wrapException(runtimeexception, "o.A(" + abyte0 + ')');
	}
    }
    
    public static void clearTexts(byte abyte0) {
	try {
	    colorTagText = null;
	    colonText = null;
	    walkHereText = null;
	    // For abyte0 from -84 to 22 this divides by zero, so three sprites are already null while
	    // friendListText and fromText keep their values when the exception escapes.
	    int i = -126 / ((abyte0 - -31) / 54);
	    friendListText = null;
	    fromText = null;
	} catch (RuntimeException runtimeexception) {
	    throw runtimeexception;
	}
    }
    
    static final void refreshUi(int i) {
	try {
	    refreshCount++;
	    Palette.primaryBuffer.releaseAll(-17);
	    Buffers.secondaryBuffer.releaseAll(-17);
	    // Both buffers are released before this check, so they are released whatever i is.
	    if (i < -78)
		return;
	    // drawMenuOptions returns early here only when UiAssets.optionCount is 400 or more;
	    // otherwise reading configIds on the null definition throws NullPointerException, which
	    // both catch blocks wrap.
	    drawMenuOptions(-127, 66, null, 103, 123);
	} catch (RuntimeException runtimeexception) {
	    throw ExceptionWrapper.wrapException(runtimeexception, "o.E(" + i + ')');
	}
    }
    
    static final void renderEntities(int i) {
	try {
	    // Resets the overhead-text slot count; the first loop fills slots 0 up to count minus one
	    // and the second loop draws them.
	    SceneState.count = 0;
	    frameCount++;
	    // For i from -22 to 58 this divides by zero, so the exception escapes after the count
	    // reset and frameCount++ and before anything is drawn.
	    int i_0_ = -44 / ((i - 18) / 41);
	    // Index -1 is the local player, then players, then NPCs.
	    for (int i_1_ = -1;
		 i_1_ < NpcDefinition.defaultIdx + ClipMixer.initCount;
		 i_1_++) {
		Entity mob;
		// Players come from EntityList.entries through PlayerIndexTable.playerIndices, and NPCs
		// from Sprite2.entryTable through TileRenderer.bufferData, each offset by
		// ClipMixer.initCount.
		if (i_1_ == -1)
		    mob = ComponentContext.localPlayer;
		else if (i_1_ >= ClipMixer.initCount)
		    mob = (Sprite2.entryTable
			   [TileRenderer.bufferData[i_1_ - ClipMixer.initCount]]);
		else
		    mob = (EntityList.entries
			   [PlayerIndexTable.playerIndices[i_1_]]);
		if (mob == null || !mob.isReady((byte) 87))
		    continue;
		if (mob instanceof NpcEntity) {
		    // When configIds is set the NPC's definition is resolved through getOverrideDef, and
		    // an NPC whose resolved definition is null is skipped for this frame.
		    NpcDefinition def = ((NpcEntity) mob).definitionSource;
		    if (def.configIds != null)
			def = def.getOverrideDef(-19123);
		    if (def == null)
			continue;
		}
		if (i_1_ >= ClipMixer.initCount) {
		    NpcDefinition def = ((NpcEntity) mob).definitionSource;
		    if (def.interactType >= 0
			&& UiAssets.headIconSprites.length > def.interactType) {
			// After projection, a posX of -1 or less means nothing is drawn for this step; sprites
			// are placed 12 pixels left of the projected point.
			ArrayPool.projectEntity((byte) -111, mob.modelHeight + 15, mob);
			if (GroundItem.posX > -1)
			    UiAssets.headIconSprites[def.interactType]
				.draw(GroundItem.posX - 12, ArrayPool.posY - 30);
		    }
		    // The hint icon blinks: it is drawn only while worldOffset % 20 is below 10, that is
		    // for 10 ticks out of every 20.
		    if (TileShading.sizeS == 1
			&& (TileRenderer.bufferData[i_1_ - ClipMixer.initCount]
			    == WorldState.hintNpcIndex)
			&& MouseRecorder.worldOffset % 20 < 10) {
			ArrayPool.projectEntity((byte) -33, mob.modelHeight + 15, mob);
			if (GroundItem.posX > -1)
			    HintIcons.sprites[0].draw(GroundItem.posX - 12,
						      ArrayPool.posY - 28);
		    }
		} else {
		    // Vertical offset above the projected point, growing 25 per icon so icons stack; with
		    // a prayer icon and a head icon they sit at 30 and 55 and the hint icon at 80.
		    int i_2_ = 30;
		    PlayerEntity player = (PlayerEntity) mob;
		    if (player.modelId != -1 || player.iconId != -1) {
			ArrayPool.projectEntity((byte) -37, mob.modelHeight + 15, mob);
			if (GroundItem.posX > -1) {
			    if (player.modelId != -1) {
				ScreenRenderer.prayerSprites[player.modelId]
				    .draw(GroundItem.posX - 12, ArrayPool.posY - i_2_);
				i_2_ += 25;
			    }
			    if (player.iconId != -1) {
				UiAssets.headIconSprites[player.iconId]
				    .draw(GroundItem.posX - 12, ArrayPool.posY - i_2_);
				i_2_ += 25;
			    }
			}
		    }
		    // The i_1_ >= 0 test keeps the local player, index -1, from reading playerIndices[-1].
		    if (i_1_ >= 0 && TileShading.sizeS == 10
			&& (PlayerIndexTable.playerIndices[i_1_]
			    == HintTarget.playerIndex)) {
			ArrayPool.projectEntity((byte) -108, mob.modelHeight + 15, mob);
			if (GroundItem.posX > -1)
			    HintIcons.sprites[1].draw(GroundItem.posX - 12,
						      ArrayPool.posY - i_2_);
		    }
		}
		// NPC text always shows; player text shows only in chat mode 0 or 3, or in mode 1 when
		// GameText.matchesAny accepts the player's spriteRef.
		if (mob.overheadText != null
		    && (i_1_ >= ClipMixer.initCount
			|| Font2.publicChatMode == 0
			|| Font2.publicChatMode == 3
			|| (Font2.publicChatMode == 1
			    && GameText.matchesAny((byte) 4,
						   ((PlayerEntity) mob).spriteRef)))) {
		    // Text is projected at modelHeight rather than modelHeight + 15, so it sits 15 units
		    // lower than the icons, and slots stop once maxMenuEntries are filled.
		    ArrayPool.projectEntity((byte) -25, mob.modelHeight, mob);
		    if (GroundItem.posX > -1
			&& SceneState.count < MouseRecorder.maxMenuEntries) {
			// Each slot keeps half the text width, the font baseline as height, the x and y
			// position, color code, effect code, cycle and the text itself.
			MouseRecorder.menuIds[SceneState.count]
			    = Session.codec.measureWidth(mob.overheadText) / 2;
			MouseRecorder.menuParam2[SceneState.count]
			    = Session.codec.baseline;
			MouseRecorder.menuParam0[SceneState.count] = GroundItem.posX;
			MouseRecorder.menuOpcodes[SceneState.count] = ArrayPool.posY;
			MouseRecorder.menuParam1[SceneState.count] = mob.textColor;
			MouseRecorder.menuArgs[SceneState.count] = mob.textEffect;
			MouseRecorder.menuFlags[SceneState.count] = mob.textCycle;
			MouseRecorder.menuLabels[SceneState.count] = mob.overheadText;
			SceneState.count++;
		    }
		}
		if (MouseRecorder.worldOffset < mob.healthCycle) {
		    ArrayPool.projectEntity((byte) -21, mob.modelHeight + 15, mob);
		    if (GroundItem.posX > -1) {
			// Bar width is 30 * currentHealth / maxHealth capped at 30; for 7 of 10 health that
			// gives 21 green (0x00FF00) pixels followed by 9 red (0xFF0000).
			int i_3_ = 30 * mob.currentHealth / mob.maxHealth;
			if (i_3_ > 30)
			    i_3_ = 30;
			Canvas2.fillRect(GroundItem.posX - 15, ArrayPool.posY - 3,
					i_3_, 5, 65280);
			Canvas2.fillRect(GroundItem.posX + i_3_ - 15,
					ArrayPool.posY - 3, 30 - i_3_, 5,
					16711680);
		    }
		}
		// Up to four hit marks, each shown while its hitCycle is ahead of worldOffset: slot 0 at
		// the mid-height point, slot 1 raised 20, slot 2 moved 15 left and 10 up, slot 3 moved 15
		// right and 10 up.
		for (int i_4_ = 0; i_4_ < 4; i_4_++) {
		    if (mob.hitCycles[i_4_] > MouseRecorder.worldOffset) {
			ArrayPool.projectEntity((byte) -72, mob.modelHeight / 2, mob);
			if (GroundItem.posX > -1) {
			    if (i_4_ == 1)
				ArrayPool.posY -= 20;
			    if (i_4_ == 2) {
				GroundItem.posX -= 15;
				ArrayPool.posY -= 10;
			    }
			    if (i_4_ == 3) {
				GroundItem.posX += 15;
				ArrayPool.posY -= 10;
			    }
			    NpcEntity.hitMarkSprites[mob.hitTypes[i_4_]]
				.draw(GroundItem.posX - 12, ArrayPool.posY - 12);
			    // The damage is drawn in black 1 pixel right and 1 lower, then in white, giving a
			    // drop shadow.
			    GroundItem.hitFont.drawStringCentered(SceneRenderer.loadLabel(mob.hitDamages[i_4_], -47),
						       GroundItem.posX,
						       ArrayPool.posY + 4, 0);
			    GroundItem.hitFont.drawStringCentered(SceneRenderer.loadLabel(mob.hitDamages[i_4_], -101),
						       GroundItem.posX - 1,
						       ArrayPool.posY + 3, 16777215);
			}
		    }
		}
	    }
	    for (int j = 0; j < SceneState.count; j++) {
		int k = MouseRecorder.menuParam0[j];
		int l = MouseRecorder.menuOpcodes[j];
		boolean flag_1_ = true;
		int i_3_ = MouseRecorder.menuIds[j];
		int i_4_ = MouseRecorder.menuParam2[j];
		// Keep moving the label up until it clears every earlier label.
		while (flag_1_) {
		    flag_1_ = false;
		    for (int i_6_ = 0; i_6_ < j; i_6_++) {
			// A label spans x minus half-width to x plus half-width and y minus height to y, and
			// overlap is tested with a 2-pixel margin; for example an earlier label at y 100 with
			// height 12 (top 88) moves a new label at y 95 up to 88, and the next pass stops
			// because 88 < 88 fails.
			if ((l + 2
			     > (MouseRecorder.menuOpcodes[i_6_]
				- MouseRecorder.menuParam2[i_6_]))
			    && (MouseRecorder.menuOpcodes[i_6_] + 2
				> l - i_4_)
			    && (k - i_3_
				< (MouseRecorder.menuParam0[i_6_]
				   + MouseRecorder.menuIds[i_6_]))
			    && ((MouseRecorder.menuParam0[i_6_]
				 - MouseRecorder.menuIds[i_6_])
				< k + i_3_)
			    && ((MouseRecorder.menuOpcodes[i_6_]
				 - MouseRecorder.menuParam2[i_6_])
				< l)) {
			    l = (MouseRecorder.menuOpcodes[i_6_]
				 - MouseRecorder.menuParam2[i_6_]);
			    flag_1_ = true;
			}
		    }
		}
		GroundItem.posX = MouseRecorder.menuParam0[j];
		// The moved y is written back so later labels test against this label's final position.
		MouseRecorder.menuOpcodes[j] = l;
		ArrayPool.posY = l;
		Sprite2 var_pa = MouseRecorder.menuLabels[j];
		// With lastMode non-zero every label is drawn plainly in yellow (0xFFFF00) with a black
		// shadow, ignoring its color and effect codes.
		if (SpotAnimationDefinition.lastMode != 0) {
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       ArrayPool.posY + 1, 0);
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       ArrayPool.posY, 16776960);
		    continue;
		}
		int i_7_ = 16776960;
		// Codes 0 to 5 come from DiskWorker.paletteColors; codes 6, 7 and 8 flash between two
		// colors every 10 ticks.
		if (MouseRecorder.menuParam1[j] < 6)
		    i_7_ = DiskWorker.paletteColors[MouseRecorder.menuParam1[j]];
		if (MouseRecorder.menuParam1[j] == 6)
		    i_7_ = (MouseRecorder.worldOffset % 20 >= 10 ? 16776960 : 16711680);
		if (MouseRecorder.menuParam1[j] == 7)
		    i_7_ = (MouseRecorder.worldOffset % 20 < 10 ? 255 : 65535);
		if (MouseRecorder.menuParam1[j] == 8)
		    i_7_ = (MouseRecorder.worldOffset % 20 >= 10 ? 8454016 : 45056);
		if (MouseRecorder.menuParam1[j] == 9) {
		    // Code 9 steps on 150 minus the stored cycle: below 50 green rises 5 per step from
		    // red, below 100 red falls 5 per step from yellow, below 150 blue rises from green;
		    // for 25 the color is red plus green 125.
		    int i_8_ = 150 - MouseRecorder.menuFlags[j];
		    if (i_8_ < 50)
			i_7_ = 16711680 + i_8_ * 1280;
		    else if (i_8_ < 100)
			i_7_ = 16776960 - (i_8_ - 50) * 327680;
		    else if (~i_8_ > -151)
			i_7_ = 65280 + (i_8_ - 100) * 5;
		}
		// Code 10: below 50 blue rises 5 per step from red, then red falls from magenta, then blue
		// falls while red rises again.
		if (~MouseRecorder.menuParam1[j] == -11) {
		    int i_9_ = 150 - MouseRecorder.menuFlags[j];
		    if (i_9_ < 50)
			i_7_ = 16711680 + i_9_ * 5;
		    else if (~i_9_ > -101)
			i_7_ = 16711935 - i_9_ * 327680 + 327680 * 50;
		    else if (i_9_ < 150)
			i_7_ = 255 - (i_9_ * 5 - 500) + 327680 * (i_9_ - 100);
		}
		// Code 11: below 50 red and blue fall 5 per step from white, up to 99 they rise back from
		// green, then red falls from white.
		if (~MouseRecorder.menuParam1[j] == -12) {
		    int i_10_ = 150 - MouseRecorder.menuFlags[j];
		    if (~i_10_ <= -51) {
			if (i_10_ < 100)
			    i_7_ = 65280 - -(327685 * (i_10_ - 50));
			else if (~i_10_ > -151)
			    i_7_ = 16777215 - 327680 * (i_10_ - 100);
		    } else
			i_7_ = 16777215 - i_10_ * 327685;
		}
		// Effect codes: 0 plain, 1 wave, 2 double wave and 3 sine, each drawn as a black shadow 1
		// pixel lower and then in color; the animated ones take worldOffset as phase.
		if (~MouseRecorder.menuArgs[j] == -1) {
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       ArrayPool.posY + 1, 0);
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       ArrayPool.posY, i_7_);
		}
		if (~MouseRecorder.menuArgs[j] == -2) {
		    Session.codec.drawWaveString(var_pa, GroundItem.posX,
						       ArrayPool.posY + 1, 0,
						       MouseRecorder.worldOffset);
		    Session.codec.drawWaveString(var_pa, GroundItem.posX,
						       ArrayPool.posY, i_7_,
						       MouseRecorder.worldOffset);
		}
		if (MouseRecorder.menuArgs[j] == 2) {
		    Session.codec.drawDoubleWaveString(var_pa, GroundItem.posX,
						    ArrayPool.posY + 1, 0,
						    MouseRecorder.worldOffset);
		    Session.codec.drawDoubleWaveString(var_pa, GroundItem.posX,
						    ArrayPool.posY, i_7_,
						    MouseRecorder.worldOffset);
		}
		if (MouseRecorder.menuArgs[j] == 3) {
		    Session.codec.drawSineString(var_pa, GroundItem.posX,
							    ArrayPool.posY + 1, 0,
							    MouseRecorder.worldOffset,
							    150 - MouseRecorder.menuFlags[j]);
		    Session.codec.drawSineString(var_pa, GroundItem.posX,
							    ArrayPool.posY, i_7_,
							    MouseRecorder.worldOffset,
							    -MouseRecorder.menuFlags[j] + 150);
		}
		if (~MouseRecorder.menuArgs[j] == -5) {
		    // Effect 4 scrolls text leftwards through a 100-pixel clip window around posX; with
		    // text width 60 at step 75 of 150, the offset is 160 * 75 / 150 = 80 and the text
		    // starts at posX - 30.
		    int i_11_ = ((Session.codec.measureWidth(var_pa) - -100)
				 * (-MouseRecorder.menuFlags[j] + 150)) / 150;
		    Canvas2.setClip(-50 + GroundItem.posX, 0, GroundItem.posX + 50,
				   334);
		    Session.codec.drawString(var_pa, 50 + GroundItem.posX - i_11_,
						  ArrayPool.posY + 1, 0);
		    Session.codec.drawString(var_pa, 50 + GroundItem.posX - i_11_,
						  ArrayPool.posY, i_7_);
		    Canvas2.resetClip();
		}
		if (~MouseRecorder.menuArgs[j] == -6) {
		    int i_12_ = 150 - MouseRecorder.menuFlags[j];
		    Canvas2.setClip(0,
				   ArrayPool.posY + (-Session.codec.baseline) - 1, 512,
				   ArrayPool.posY + 5);
		    int i_13_ = 0;
		    // Effect 5 clips to a band around the line; below step 25 the text sits 25 - step
		    // pixels higher and slides into place, from 25 to 125 it stays still, and past 125 it
		    // slides down out of the band.
		    if (~i_12_ <= -26) {
			if (i_12_ > 125)
			    i_13_ = i_12_ + -125;
		    } else
			i_13_ = i_12_ + -25;
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       (ArrayPool.posY + i_13_) + 1, 0);
		    Session.codec.drawStringCentered(var_pa, GroundItem.posX,
					       ArrayPool.posY + i_13_, i_7_);
		    Canvas2.resetClip();
		}
	    }
	} catch (RuntimeException runtimeexception) {
	    throw ExceptionWrapper.wrapException(runtimeexception, "o.B(" + i + ')');
	}
    }
    
    static final void drawMenuOptions(int i, int i_14_, NpcDefinition loc, int i_15_,
				      int i_16_) {
	try {
	    drawCallCount++;
	    // No entries are added once UiAssets.optionCount reaches 400.
	    if (~UiAssets.optionCount <= -401)
		return;
	    if (loc.configIds != null)
		loc = loc.getOverrideDef(-19123);
	    if (loc == null)
		return;
	    // Definitions that resolve to null or have clipped false add no entries.
	    if (!loc.clipped)
		return;
	    Sprite2 var_pa = loc.nameText;
	    // A non-zero mapSceneId appends a level-dependent background picked for the local player's
	    // variant, the level text, the number and a suffix to the name.
	    if (loc.mapSceneId != 0)
		var_pa = TileShading.concatBuffers((i_14_ ^ 0x7b0d),
						(new Sprite2[]
						 { var_pa,
						   CachedFile.pickBackgroundByLevel(114,
										    loc.mapSceneId,
										    (ComponentContext
										     .localPlayer
										     .variant)),
						   NpcDefinition.xLevelText,
						   (SceneRenderer.loadLabel
						    (loc.mapSceneId, -96)),
						   MouseRecorder.suffixText }));
	    if (i_14_ != -31574)
		colonText = null;
	    // viewMode 1 adds a single entry of type 1; with the usual second argument -31574 its
	    // second value is -31574 + 31578 = 4.
	    if (~GroundItem.viewMode == -2) {
		MusicDevice.addMenuEntry(i_16_, (i_14_ + 31578), i, 1, i_15_,
				       TileShading.concatBuffers(-65,
							      (new Sprite2[]
							       { SceneTile.useVerb,
								 InterfaceComponent.label,
								 PlayerSlot.withLabel, var_pa })));
		UseState.useCount++;
	    } else if (Huffman.unusedA == 1) {
		// In the other mode an entry of type 15 is added only when bit 0x2 of Display.flags is
		// set.
		if (~(Display.flags & 0x2) == -3) {
		    SpellState.castCount++;
		    MusicDevice.addMenuEntry(i_16_, 4, i, 15, i_15_,
					   TileShading.concatBuffers(-56,
								  (new Sprite2[]
								   { ClipMixer.cachedLabel,
								     SceneRenderer.spacerLabel, var_pa })));
		}
	    } else {
		Session.counterM++;
		Sprite2[] var_pas = loc.textures;
		if (SceneCollisionMap.lockFlag)
		    var_pas = CachedFile.mergePaletteTexts((byte) -127, var_pas);
		// Slots 0 to 4 of the option array are read, so it must hold at least five entries;
		// non-attack options get types 18, 16, 26, 30 and 28 by slot, added from slot 4 down to 0.
		if (var_pas != null) {
		    int i_17_ = 4;
		    for (/**/; i_17_ >= 0; i_17_--) {
			if (var_pas[i_17_] != null
			    && !var_pas[i_17_].equalsIgnoreCase(-16064, Sprite2.attackLabel)) {
			    ScreenRenderer.pendingCount++;
			    int i_18_ = 0;
			    if (i_17_ == 0)
				i_18_ = 18;
			    if (~i_17_ == -2)
				i_18_ = 16;
			    if (~i_17_ == -3)
				i_18_ = 26;
			    if (i_17_ == 3)
				i_18_ = 30;
			    if (i_17_ == 4)
				i_18_ = 28;
			    // For -31574, XOR with 0xffff84ae gives 4, the same value passed directly in the
			    // other calls.
			    MusicDevice.addMenuEntry(i_16_, (i_14_ ^ 0xffff84ae), i,
						   i_18_, i_15_,
						   TileShading.concatBuffers(-49,
									  (new Sprite2[]
									   { var_pas[i_17_],
									     (SceneRenderer
									      .spacerLabel),
									     var_pa })));
			}
		    }
		}
		if (var_pas != null) {
		    int i_19_ = 4;
		    for (/**/; i_19_ >= 0; i_19_--) {
			if (var_pas[i_19_] != null
			    && var_pas[i_19_].equalsIgnoreCase((i_14_ + 15510),
						      Sprite2.attackLabel)) {
			    GameState.renderCount++;
			    int i_20_ = 0;
			    // Attack options get 2000 added to their type when the local player's variant is
			    // below the definition's mapSceneId.
			    if (~(ComponentContext.localPlayer.variant) > ~loc.mapSceneId)
				i_20_ = 2000;
			    int i_21_ = 0;
			    if (i_19_ == 0)
				i_21_ = 18 - -i_20_;
			    if (i_19_ == 1)
				i_21_ = 16 - -i_20_;
			    if (~i_19_ == -3)
				i_21_ = 26 + i_20_;
			    if (~i_19_ == -4)
				i_21_ = 30 + i_20_;
			    if (i_19_ == 4)
				i_21_ = 28 + i_20_;
			    MusicDevice.addMenuEntry(i_16_, 4, i, i_21_, i_15_,
						   TileShading.concatBuffers(-38,
									  (new Sprite2[]
									   { var_pas[i_19_],
									     (SceneRenderer
									      .spacerLabel),
									     var_pa })));
			}
		    }
		}
		// An examine entry of type 1001 is always added last in this branch.
		MusicDevice.addMenuEntry(i_16_, 4, i, 1001, i_15_,
				       TileShading.concatBuffers((i_14_ ^ 0x7b0d),
							      (new Sprite2[]
							       { SceneTile.examineText, var_pa })));
	    }
	} catch (RuntimeException runtimeexception) {
	    throw ExceptionWrapper.wrapException(runtimeexception,
						 ("o.F(" + i + ',' + i_14_
						  + ',' + (loc != null
							   ? "{...}"
							   : "null")
						  + ',' + i_15_ + ','
						  + i_16_ + ')'));
	}
    }
    
    ProtocolException(Throwable throwable, String string) {
	try {
	    message = string;
	    cause = throwable;
	} catch (RuntimeException runtimeexception) {
	    throw runtimeexception;
	}
    }
    
    static final int computeLevel(int i, int i_22_, int i_23_) {
	try {
	    dodgeCount++;
	    // Any i_23_ other than 2 calls drawMenuOptions with a null definition, whose outcome is
	    // described in refreshUi.
	    if (i_23_ != 2)
		drawMenuOptions(96, 127, null, -4, -123);
	    // Three samples at scales 4, 2 and 1 are centred on 128; the shift counts use only their
	    // low five bits, so they shift by 1 and 2, weighting the samples 1, 1/2 and 1/4 before
	    // scaling by 0.3 and adding 35.
	    int i_24_
		= 35 + (int) ((Session.interpolate(45365 + i_22_, (byte) -60,
							91923 - -i, 4)
				- 128
				+ (Session.interpolate(i_22_ + 10294,
							   (byte) -60,
							   i + 37821, 2)
				   - 128
				   >> -694333215)
				+ (Session.interpolate(i_22_, (byte) -60, i, 1)
				   - 128
				   >> 1179802530))
			       * 0.3);
	    // Clamped to 10 to 60: samples all at 128 give 35, while a first sample of 228 with the
	    // others at 128 gives 35 + 30 = 65, clamped to 60.
	    if (i_24_ < 10) {
		i_24_ = 10;
	    }
	    if (i_24_ > 60)
		i_24_ = 60;
	    return i_24_;
	} catch (RuntimeException runtimeexception) {
	    throw ExceptionWrapper.wrapException(runtimeexception,
						 ("o.D(" + i + ',' + i_22_ + ','
						  + i_23_ + ')'));
	}
    }
}
