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

	final void drawOnComponent(int i, Component component, int check, int newHeight) {
		try {
			width = i;
			if (check != -552835289)
				return;
			// One element more than width*height. The raster wraps this same array, so writes to
			// pixels show up in image.
			pixels = new int[1 + width * newHeight];
			height = newHeight;
			DataBufferInt databufferint = new DataBufferInt(pixels, pixels.length);
			ColorModel colormodel
					= new DirectColorModel(32, 16711680, 65280, 255);
			WritableRaster writableraster
					= (Raster.createWritableRaster
					   (colormodel.createCompatibleSampleModel(width, height),
					    databufferint, null));
			image = new BufferedImage(colormodel, writableraster, false,
						  new Hashtable());
			x = component;
			paintBuffer(false);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	final void paintGraphics(Graphics graphics, boolean bool, int i, int top) {
		try {
			// Passing false clears the stored observer for this and all later draws.
			if (!bool)
				x = (Component) null;
			graphics.drawImage(image, i, top, x);
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

	public PixelCanvas() {
	}
}
