/*
 * Holds an image as row-major int RGB pixels, drawn into Canvas2's static pixel buffer. The image
 * may be trimmed to width by height and placed at offsetX, offsetY inside an originalWidth by
 * originalHeight frame. draw, drawTransparent, drawBlended and drawMasked add the offsets and clip
 * the rectangle against Canvas2's clip bounds. They then hand start offsets, sizes and per-row
 * strides to a static row loop. The two rotate methods instead walk destination rows in 16.16
 * fixed point and do no clipping. A pixel value of 0 is skipped by the transparent, blended,
 * masked and drawRotated paths and by tint.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;

final class Sprite extends Canvas2 {

	/**
	 * Draws a rotated, scaled copy centred on source point (cx, cy). Each destination row yr
	 * writes only spanLen[yr] pixels, starting spanX[yr] pixels in. Zero pixels are copied, not
	 * skipped. A sample outside the pixel array throws, and the catch then ends the whole draw,
	 * leaving earlier rows drawn.
	 */
	final void drawRotatedSpans(int x, int y, int w, int h, int cx, int cy, int angle, int zoom, int[] spanX, int[] spanLen) {
		try {
			int halfW = -w / 2;
			int halfH = -h / 2;
			// sin and cos become 16.16 fixed point and are then scaled by zoom / 256. With angle 0
			// and zoom 512, u steps two source pixels per destination pixel, so the image shows at
			// half size.
			int sin = (int) (Math.sin((double) angle / 326.11D) * 65536D);
			int cos = (int) (Math.cos((double) angle / 326.11D) * 65536D);
			sin = sin * zoom >> 8;
			cos = cos * zoom >> 8;
			// n and o are the 16.16 source coordinates of the top-left destination pixel. They
			// start at the centre and step back half of w and half of h along the rotated axes.
			int n = (cx << 16) + halfH * sin + halfW * cos;
			int o = (cy << 16) + halfH * cos - halfW * sin;
			int p = x + y * Canvas2.width;
			for (int yr = 0; yr < h; yr++) {
				int xo = spanX[yr];
				int x2 = p + xo;
				// Skipping xo destination pixels means advancing the source point by xo steps.
				int u = n + cos * xo;
				int v = o - sin * xo;
				for (int xr = -spanLen[yr]; xr < 0; xr++) {
					Canvas2.pixels[x2++] = pixels[(u >> 16) + (v >> 16) * width];
					u += cos;
					v -= sin;
				}
				// One destination row down moves the source point by (sin, cos), at right angles
				// to the per-pixel step.
				n += sin;
				o += cos;
				p += Canvas2.width;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Copies the rows four pixels at a time, then copies the remaining width & 3 pixels. A width
	 * of 10 gives two groups of four and two leftovers. dstOff advances even for a skipped zero so
	 * the pixels stay aligned. After each row, the strides jump to the start of the next row.
	 */
	private static final void copyRowsTransparent(int[] dst, int[] src, int passes, int srcOff, int dstOff, int width, int height, int dstStride, int srcStride) {
		int qw = -(width >> 2);
		int rw = -(width & 3);
		for (int y = -height; y < 0; y++) {
			for (int x = qw; x < 0; x++) {
				int s1 = src[srcOff++];
				if (s1 != 0) {
					dst[dstOff++] = s1;
				} else {
					dstOff++;
				}
				int s2 = src[srcOff++];
				if (s2 != 0) {
					dst[dstOff++] = s2;
				} else {
					dstOff++;
				}
				int s3 = src[srcOff++];
				if (s3 != 0) {
					dst[dstOff++] = s3;
				} else {
					dstOff++;
				}
				int s4 = src[srcOff++];
				if (s4 != 0) {
					dst[dstOff++] = s4;
				} else {
					dstOff++;
				}
			}
			for (int x = rw; x < 0; x++) {
				int s = src[srcOff++];
				if (s != 0) {
					dst[dstOff++] = s;
				} else {
					dstOff++;
				}
			}
			dstOff += dstStride;
			srcOff += srcStride;
		}
	}

	final void drawBlended(int x, int y, int blend) {
		x += offsetX;
		y += offsetY;
		int srcOff = 0;
		int srcHeight = height;
		int srcWidth = width;
		int dstStride = Canvas2.width - srcWidth;
		int srcStride = 0;
		int dstOff = x + y * Canvas2.width;
		// Rows above clipTop are cut by skipping gap whole rows in both buffers. Rows below
		// clipBottom only shorten srcHeight.
		if (y < Canvas2.clipTop) {
			int gap = Canvas2.clipTop - y;
			srcHeight -= gap;
			y = Canvas2.clipTop;
			srcOff += gap * srcWidth;
			dstOff += gap * Canvas2.width;
		}
		if (y + srcHeight > Canvas2.clipBottom) {
			srcHeight -= (y + srcHeight) - Canvas2.clipBottom;
		}
		// A left cut moves both starts right and adds the gap to both strides, so each row still
		// ends at the right place. For x = clipLeft - 3 and width 10, the result is srcWidth 7,
		// srcOff 3, srcStride 3 and dstStride Canvas2.width - 7.
		if (x < Canvas2.clipLeft) {
			int gap = Canvas2.clipLeft - x;
			srcWidth -= gap;
			x = Canvas2.clipLeft;
			srcOff += gap;
			dstOff += gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (x + srcWidth > Canvas2.clipRight) {
			int gap = (x + srcWidth) - Canvas2.clipRight;
			srcWidth -= gap;
			srcStride += gap;
			dstStride += gap;
		}
		// Nothing is drawn if clipping leaves no width or height.
		if (srcWidth > 0 && srcHeight > 0) {
			// blend goes in the last argument, as the sprite's weight out of 256.
			blendRows(Canvas2.pixels, pixels, 0, srcOff, dstOff, srcWidth, srcHeight, dstStride, srcStride, blend);
		}
	}

	/**
	 * endOff is set 3 short of the row end, so the four-at-a-time loop never passes it. For width
	 * 10 it copies 8, then the single loop copies 2. For width 2 only the single loop runs. Zero
	 * pixels are copied like any other.
	 */
	private static final void copyRows(int[] dst, int[] src, int srcOff, int dstOff, int width, int height, int dstStride, int srcStride) {
		for (int y = -height; y < 0; y++) {
			int endOff = dstOff + width - 3;
			while (dstOff < endOff) {
				dst[dstOff++] = src[srcOff++];
				dst[dstOff++] = src[srcOff++];
				dst[dstOff++] = src[srcOff++];
				dst[dstOff++] = src[srcOff++];
			}
			endOff += 3;
			while (dstOff < endOff) {
				dst[dstOff++] = src[srcOff++];
			}
			dstOff += dstStride;
			srcOff += srcStride;
		}
	}

	/**
	 * Mixes each non-zero source pixel with the destination as (src * amount + dst * inv) >> 8.
	 * For example, amount 128 with source 0xff0000 over black gives red 0x7f.
	 */
	private static final void blendRows(int[] dst, int[] src, int blend, int srcOff, int dstOff, int width, int height, int dstStride, int srcStride, int amount) {
		int inv = 256 - amount;
		for (int y = -height; y < 0; y++) {
			for (int x = -width; x < 0; x++) {
				int src2 = src[srcOff++];
				if (src2 != 0) {
					int dst2 = dst[dstOff];
					// red/blue and green are mixed separately so the channels don't overflow into each other
					dst[dstOff++] = (((src2 & 0xff00ff) * amount + (dst2 & 0xff00ff) * inv & ~0xff00ff) + ((src2 & 0xff00) * amount + (dst2 & 0xff00) * inv & HIGH)) >> 8;
				} else {
					dstOff++;
				}
			}
			dstOff += dstStride;
			srcOff += srcStride;
		}
	}

	/**
	 * Opaque copy with the same clipping as drawBlended; zero pixels overwrite the destination.
	 */
	final void draw(int x, int y) {
		x += offsetX;
		y += offsetY;
		int srcOff = 0;
		int srcHeight = height;
		int srcWidth = width;
		int dstStride = Canvas2.width - srcWidth;
		int srcStride = 0;
		int dstOff = x + y * Canvas2.width;
		if (y < Canvas2.clipTop) {
			int gap = Canvas2.clipTop - y;
			srcHeight -= gap;
			y = Canvas2.clipTop;
			srcOff += gap * srcWidth;
			dstOff += gap * Canvas2.width;
		}
		if (y + srcHeight > Canvas2.clipBottom) {
			srcHeight -= (y + srcHeight) - Canvas2.clipBottom;
		}
		if (x < Canvas2.clipLeft) {
			int gap = Canvas2.clipLeft - x;
			srcWidth -= gap;
			x = Canvas2.clipLeft;
			srcOff += gap;
			dstOff += gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (x + srcWidth > Canvas2.clipRight) {
			int gap = (x + srcWidth) - Canvas2.clipRight;
			srcWidth -= gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (srcWidth > 0 && srcHeight > 0) {
			copyRows(Canvas2.pixels, pixels, srcOff, dstOff, srcWidth, srcHeight, dstStride, srcStride);
		}
	}

	/**
	 * mask is indexed by dstOff, so it must follow Canvas2's pixel layout and be at least as long.
	 * A pixel is written only where the mask byte is 0.
	 */
	private static final void copyRowsMasked(int[] dst, int[] src, int passes, int srcOff, int dstOff, int width, int height, int dstStride, int srcStride, byte[] mask) {
		int qw = -(width >> 2);
		int rw = -(width & 3);
		for (int y = -height; y < 0; y++) {
			for (int x = qw; x < 0; x++) {
				int s1 = src[srcOff++];
				if (s1 != 0 && mask[dstOff] == 0) {
					dst[dstOff++] = s1;
				} else {
					dstOff++;
				}
				int s2 = src[srcOff++];
				if (s2 != 0 && mask[dstOff] == 0) {
					dst[dstOff++] = s2;
				} else {
					dstOff++;
				}
				int s3 = src[srcOff++];
				if (s3 != 0 && mask[dstOff] == 0) {
					dst[dstOff++] = s3;
				} else {
					dstOff++;
				}
				int s4 = src[srcOff++];
				if (s4 != 0 && mask[dstOff] == 0) {
					dst[dstOff++] = s4;
				} else {
					dstOff++;
				}
			}
			for (int x = rw; x < 0; x++) {
				int s = src[srcOff++];
				if (s != 0 && mask[dstOff] == 0) {
					dst[dstOff++] = s;
				} else {
					dstOff++;
				}
			}
			dstOff += dstStride;
			srcOff += srcStride;
		}
	}

	/**
	 * Works like drawRotatedSpans, but angle is in radians, every row covers the full w pixels,
	 * and zero samples are skipped.
	 */
	final void drawRotated(int x, int y, int w, int h, int cx, int cy, double angle, int zoom) {
		try {
			int halfW = -w / 2;
			int halfH = -h / 2;
			int sin = (int) (Math.sin(angle) * 65536D);
			int cos = (int) (Math.cos(angle) * 65536D);
			sin = sin * zoom >> 8;
			cos = cos * zoom >> 8;
			int n = (cx << 16) + halfH * sin + halfW * cos;
			int o = (cy << 16) + halfH * cos - halfW * sin;
			int p = x + y * Canvas2.width;
			for (int yr = 0; yr < h; yr++) {
				int x2 = p;
				int u = n;
				int v = o;
				for (int xr = -w; xr < 0; xr++) {
					int pix = pixels[(u >> 16) + (v >> 16) * width];
					if (pix != 0) {
						Canvas2.pixels[x2++] = pix;
					} else {
						x2++;
					}
					u += cos;
					v -= sin;
				}
				n += sin;
				o += cos;
				p += Canvas2.width;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each channel is clamped to 1..255, so a tinted pixel never becomes 0 and stays visible. With
	 * offsets (0, 0, -50), pixel 0x000010 becomes 0x010101. Bits above blue, green and red are
	 * dropped.
	 */
	final void tint(int rOffset, int gOffset, int bOffset) {
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			if (pixel != 0) {
				int r = pixel >> 16 & 0xff;
				r += rOffset;
				if (r < 1) {
					r = 1;
				} else if (r > 255) {
					r = 255;
				}
				int g = pixel >> 8 & 0xff;
				g += gOffset;
				if (g < 1) {
					g = 1;
				} else if (g > 255) {
					g = 255;
				}
				int b = pixel & 0xff;
				b += bOffset;
				if (b < 1) {
					b = 1;
				} else if (b > 255) {
					b = 255;
				}
				pixels[i] = (r << 16) + (g << 8) + b;
			}
		}
	}

	/**
	 * Expands trimmed pixels back into a zero-filled full frame at their offsets, then zeroes the
	 * offsets so draw positions stay the same. A pixel (0,0) trimmed at offset (2,1) in a 10-wide
	 * frame lands at index 12.
	 */
	final void resize() {
		if (width == originalWidth && height == originalHeight) {
			return;
		}
		int[] srcPixels = pixels;
		pixels = new int[originalWidth * originalHeight];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[(y + offsetY) * originalWidth + (x + offsetX)] = srcPixels[y * width + x];
			}
		}
		width = originalWidth;
		height = originalHeight;
		offsetX = 0;
		offsetY = 0;
	}

	Sprite() {
	}

	final void present() {
		Canvas2.setPixelBuffer(pixels, width, height);
	}

	final void drawTransparent(int x, int y) {
		x += offsetX;
		y += offsetY;
		int srcOff = 0;
		int srcHeight = height;
		int srcWidth = width;
		int dstStride = Canvas2.width - srcWidth;
		int srcStride = 0;
		int dstOff = x + y * Canvas2.width;
		if (y < Canvas2.clipTop) {
			int gap = Canvas2.clipTop - y;
			srcHeight -= gap;
			y = Canvas2.clipTop;
			srcOff += gap * srcWidth;
			dstOff += gap * Canvas2.width;
		}
		if (y + srcHeight > Canvas2.clipBottom) {
			srcHeight -= (y + srcHeight) - Canvas2.clipBottom;
		}
		if (x < Canvas2.clipLeft) {
			int gap = Canvas2.clipLeft - x;
			srcWidth -= gap;
			x = Canvas2.clipLeft;
			srcOff += gap;
			dstOff += gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (x + srcWidth > Canvas2.clipRight) {
			int gap = (x + srcWidth) - Canvas2.clipRight;
			srcWidth -= gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (srcWidth > 0 && srcHeight > 0) {
			copyRowsTransparent(Canvas2.pixels, pixels, 0, srcOff, dstOff, srcWidth, srcHeight, dstStride, srcStride);
		}
	}

	/**
	 * sprite.pixels serves only as the destination mask for copyRowsMasked.
	 */
	final void drawMasked(IndexedSprite sprite, int x, int y) {
		x += offsetX;
		y += offsetY;
		int srcOff = 0;
		int srcHeight = height;
		int srcWidth = width;
		int dstStride = Canvas2.width - srcWidth;
		int srcStride = 0;
		int dstOff = x + y * Canvas2.width;
		if (y < Canvas2.clipTop) {
			int gap = Canvas2.clipTop - y;
			srcHeight -= gap;
			y = Canvas2.clipTop;
			srcOff += gap * srcWidth;
			dstOff += gap * Canvas2.width;
		}
		if (y + srcHeight > Canvas2.clipBottom) {
			srcHeight -= (y + srcHeight) - Canvas2.clipBottom;
		}
		if (x < Canvas2.clipLeft) {
			int gap = Canvas2.clipLeft - x;
			srcWidth -= gap;
			x = Canvas2.clipLeft;
			srcOff += gap;
			dstOff += gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (x + srcWidth > Canvas2.clipRight) {
			int gap = (x + srcWidth) - Canvas2.clipRight;
			srcWidth -= gap;
			srcStride += gap;
			dstStride += gap;
		}
		if (srcWidth > 0 && srcHeight > 0) {
			copyRowsMasked(Canvas2.pixels, pixels, 0, srcOff, dstOff, srcWidth, srcHeight, dstStride, srcStride, sprite.pixels);
		}
	}

	/**
	 * Starts all zero, so the transparent draw paths show nothing until pixels are filled.
	 */
	Sprite(int w, int h) {
		pixels = new int[w * h];
		originalWidth = width = w;
		originalHeight = height = h;
		offsetY = offsetX = 0;
	}

	/**
	 * Decodes the image bytes with the AWT Toolkit and waits for loading before reading its size
	 * and grabbing its pixels row by row. An interrupt is swallowed, leaving whatever fields were
	 * set before it.
	 */
	Sprite(byte[] bs, Component component) {
		try {
			Image image = Toolkit.getDefaultToolkit().createImage(bs);
			MediaTracker mediatracker = new MediaTracker(component);
			mediatracker.addImage(image, 0);
			mediatracker.waitForAll();
			width = image.getWidth(component);
			height = image.getHeight(component);
			originalWidth = width;
			originalHeight = height;
			offsetX = 0;
			offsetY = 0;
			pixels = new int[width * height];
			PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
			pixelgrabber.grabPixels();
		} catch (InterruptedException ignored) {
		}
	}

	int height;
	int width;
	/**
	 * After green is multiplied by a weight of up to 256, its bits sit in this range, ready for
	 * the >> 8.
	 */
	private static final int HIGH = 0xff0000;
	/**
	 * offsetX and offsetY give where the trimmed pixels sit in the full frame, and are added to
	 * every draw position.
	 */
	int offsetX;
	int offsetY;
	int[] pixels;
	int originalWidth;
	int originalHeight;

}
