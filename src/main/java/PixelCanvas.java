/*
 * Backs a drawable image with a plain int pixel array: the BufferedImage wraps pixelData directly,
 * so pixels written into the array appear in the image without copying. drawOnComponent sets up
 * the array and image for a given size and component, and paintGraphics blits the image onto a
 * Graphics at a position.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public final class PixelCanvas extends SpriteCanvas {

	private Component x;

	/**
	 * i is the width and newHeight is the height. If check does not match, only offsetX is updated
	 * and no buffer is built. The array has one element more than width*height.
	 */
	final void drawOnComponent(int i, Component component, int check, int newHeight) {
		try {
			offsetX = i;
			if (check != -552835289)
				return;
			pixelData = new int[1 + offsetX * newHeight];
			offsetY = newHeight;
			DataBufferInt databufferint = new DataBufferInt(pixelData, pixelData.length);
			// Maps each int to RGB: red is bits 16 to 23, green bits 8 to 15, and blue bits 0 to
			// 7, with no alpha channel.
			ColorModel colormodel
					= new DirectColorModel(32, 16711680, 65280, 255);
			WritableRaster writableraster
					= (Raster.createWritableRaster
					   (colormodel.createCompatibleSampleModel(offsetX, offsetY),
					    databufferint, null));
			backBuffer = new BufferedImage(colormodel, writableraster, false,
						  new Hashtable());
			x = component;
			paintBuffer(false);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void paintGraphics(Graphics graphics, boolean bool, int i, int top) {
		try {
			// Passing false clears the stored observer permanently, so this draw and every later
			// one use a null observer.
			if (!bool)
				x = (Component) null;
			graphics.drawImage(backBuffer, i, top, x);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public PixelCanvas() {
	}
}
