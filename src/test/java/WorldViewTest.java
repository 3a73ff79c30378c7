import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The 3D world as the frame draws it: the roof test that chooses the top plane drawn
 * (UnderlayDefinition.findTopLevel), and translucent faces blended over what is already drawn.
 */
class WorldViewTest {

	@Test
	void roofBetweenCameraAndPlayerOrOverBothHidesTheUpperPlanes() {
		PlayerEntity local = new PlayerEntity();
		// 128 fine units per tile, so this is the centre of tile 50, 50.
		local.fineX = 50 * 128 + 64;
		local.fineY = 50 * 128 + 64;
		ComponentContext.localPlayer = local;
		InterfaceScreen.lastOpenedId = 0;
		PlayerSlot.callsX = 256;
		SceneState.pendingCount3 = 47 * 128 + 64;
		ConnectionState.cameraX = 50 * 128 + 64;
		assertEquals(3, UnderlayDefinition.findTopLevel(27951));
		// Flag 4 on a tile between the camera (tile 47) and the player (tile 50) drops the top
		// plane from 3 to 0.
		Map.tileFlags[0][48][50] = 4;
		assertEquals(0, UnderlayDefinition.findTopLevel(27951));

		// The camera over the player's own tile.
		Map.tileFlags[0][48][50] = 0;
		SceneState.pendingCount3 = 50 * 128 + 10;
		assertEquals(3, UnderlayDefinition.findTopLevel(27951));
		Map.tileFlags[0][50][50] = 4;
		assertEquals(0, UnderlayDefinition.findTopLevel(27951));
	}

	@Test
	void translucentFacesBlendWithThePixelsTheyCover() {
		int[] pixels = new int[8 * 8];
		Canvas2.setPixelBuffer(pixels, 8, 8);
		Rasterizer.initBuffer(null);
		Rasterizer.alpha = 128;
		for (int flat = 0; flat < 2; flat++) {
			for (int i = 0; i < pixels.length; i++) {
				// Halving 0xfe is exact (0x7f), so a 50% blend of 0xfefefe over black gives
				// 0x7f7f7f with no rounding.
				pixels[i] = i % 2 == 0 ? 0xfefefe : 0;
			}
			if (flat == 1) {
				Rasterizer.drawFlatTriangle(0, 0, 8, 0, 8, 0, 0);
			} else {
				Rasterizer.drawShadedTriangle(0, 0, 8, 0, 8, 0, 0, 0, 0);
			}
			for (int x = 0; x < 8; x++) {
				assertEquals(x % 2 == 0 ? 0x7f7f7f : 0, pixels[x], "pixel " + x);
			}
		}
	}
}
