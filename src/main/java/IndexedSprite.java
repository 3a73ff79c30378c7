/**
 * A palette-indexed sprite whose stored pixels cover a width-by-height rectangle placed at
 * offsetX, offsetY inside a larger fullWidth-by-fullHeight frame. Each pixel byte indexes palette,
 * and byte 0 is skipped when drawn. drawClipped adds the offsets, clips against the Canvas2 bounds
 * and passes the visible rectangle to plotIndexed. resize, the flips and shiftColor change pixels,
 * offsets or palette in place, while copy duplicates both arrays.
 */
final class IndexedSprite
  extends Canvas2
{
  int offsetX;
  int width;
  byte[] pixels;
  int height;
  int offsetY;
  int[] palette;
  int fullWidth;
  int fullHeight;
  
  /**
   * Copies a height-by-width block four pixels per inner step, then the width % 4 leftover pixels;
   * the counters run from negative values up to zero. For example, width 10 gives two groups of
   * four plus two leftovers. After each row, destStep and srcStep skip the clipped columns. Byte 0
   * leaves the destination pixel as it was; other bytes are masked to 0..255 before the palette
   * lookup.
   */
  private static final void plotIndexed(int[] dest, byte[] source, int[] colors, int srcIndex, int destIndex, int width, int height, int destStep, int srcStep)
  {
    int i = -(width >> 2);
    int j = -(width & 0x3);
    for (int k = -height; k < 0; k++)
    {
      for (int m = i; m < 0; m++)
      {
        byte value = source[(srcIndex++)];
        if (value != 0) {
          dest[(destIndex++)] = colors[(value & 0xFF)];
        } else {
          destIndex++;
        }
        value = source[(srcIndex++)];
        if (value != 0) {
          dest[(destIndex++)] = colors[(value & 0xFF)];
        } else {
          destIndex++;
        }
        value = source[(srcIndex++)];
        if (value != 0) {
          dest[(destIndex++)] = colors[(value & 0xFF)];
        } else {
          destIndex++;
        }
        value = source[(srcIndex++)];
        if (value != 0) {
          dest[(destIndex++)] = colors[(value & 0xFF)];
        } else {
          destIndex++;
        }
      }
      for (int m = j; m < 0; m++)
      {
        byte value = source[(srcIndex++)];
        if (value != 0) {
          dest[(destIndex++)] = colors[(value & 0xFF)];
        } else {
          destIndex++;
        }
      }
      destIndex += destStep;
      srcIndex += srcStep;
    }
  }
  
  /**
   * Expands the trimmed pixels into a full-size array with the margins left as 0, then clears both
   * offsets. Returns early when nothing is trimmed.
   */
  final void resize()
  {
    if ((this.width == this.fullWidth) && (this.height == this.fullHeight)) {
      return;
    }
    byte[] resized = new byte[this.fullWidth * this.fullHeight];
    int i = 0;
    for (int j = 0; j < this.height; j++) {
      for (int k = 0; k < this.width; k++) {
        resized[(k + this.offsetX + (j + this.offsetY) * this.fullWidth)] = this.pixels[(i++)];
      }
    }
    this.pixels = resized;
    this.width = this.fullWidth;
    this.height = this.fullHeight;
    this.offsetX = 0;
    this.offsetY = 0;
  }
  
  /**
   * Reverses each row and mirrors offsetX within the full width. For example, fullWidth 20, width
   * 8, offsetX 2 gives offsetX 10, so the margins swap sides.
   */
  final void flipHorizontal()
  {
    byte[] flipped = new byte[this.width * this.height];
    int i = 0;
    for (int j = 0; j < this.height; j++) {
      for (int k = this.width - 1; k >= 0; k--) {
        flipped[(i++)] = this.pixels[(k + j * this.width)];
      }
    }
    this.pixels = flipped;
    this.offsetX = (this.fullWidth - this.width - this.offsetX);
  }
  
  /**
   * Adds the deltas to each palette entry's red, green and blue bytes and clamps each to 0..255;
   * red 240 plus 32 becomes 255. Any bits above the low 24 are dropped when the entry is rebuilt.
   */
  final void shiftColor(int red, int green, int blue)
  {
    for (int i = 0; i < this.palette.length; i++)
    {
      int j = (this.palette[i] >> 16 & 0xFF) + red;
      if (j < 0) {
        j = 0;
      } else if (j > 255) {
        j = 255;
      }
      int k = (this.palette[i] >> 8 & 0xFF) + green;
      if (k < 0) {
        k = 0;
      } else if (k > 255) {
        k = 255;
      }
      int m = (this.palette[i] & 0xFF) + blue;
      if (m < 0) {
        m = 0;
      } else if (m > 255) {
        m = 255;
      }
      this.palette[i] = ((j << 16) + (k << 8) + m);
    }
  }
  
  /**
   * Reverses the row order and mirrors offsetY within the full height, just as flipHorizontal does
   * for x.
   */
  final void flipVertical()
  {
    byte[] flipped = new byte[this.width * this.height];
    int i = 0;
    for (int j = this.height - 1; j >= 0; j--) {
      for (int k = 0; k < this.width; k++) {
        flipped[(i++)] = this.pixels[(k + j * this.width)];
      }
    }
    this.pixels = flipped;
    this.offsetY = (this.fullHeight - this.height - this.offsetY);
  }
  
  /**
   * The new sprite gets fresh pixel and palette arrays filled element by element, so changes to
   * the copy leave this sprite unchanged.
   */
  final IndexedSprite copy()
  {
    IndexedSprite sprite = new IndexedSprite(this.width, this.height, this.palette.length);
    sprite.fullWidth = this.fullWidth;
    sprite.fullHeight = this.fullHeight;
    sprite.offsetX = this.offsetX;
    sprite.offsetY = this.offsetY;
    int i = this.pixels.length;
    for (int j = 0; j < i; j++) {
      sprite.pixels[j] = this.pixels[j];
    }
    int paletteLength = this.palette.length;
    for (int k = 0; k < paletteLength; k++) {
      sprite.palette[k] = this.palette[k];
    }
    return sprite;
  }
  
  /**
   * Each clipped edge shortens m (visible width) or k (visible height) and moves the source start
   * j and destination start i. Left and right clipping also widen the per-row skips i1 and n. For
   * example, drawing 3 pixels left of clipLeft starts 3 pixels into each source row and skips 3
   * more at each row end. Nothing is drawn when no width or height remains.
   */
  final void drawClipped(int x, int y)
  {
    x += this.offsetX;
    y += this.offsetY;
    int i = x + y * Canvas2.width;
    int j = 0;
    int k = this.height;
    int m = this.width;
    int n = Canvas2.width - m;
    int i1 = 0;
    if (y < Canvas2.clipTop)
    {
      int i2 = Canvas2.clipTop - y;
      k -= i2;
      y = Canvas2.clipTop;
      j += i2 * m;
      i += i2 * Canvas2.width;
    }
    if (y + k > Canvas2.clipBottom) {
      k -= y + k - Canvas2.clipBottom;
    }
    if (x < Canvas2.clipLeft)
    {
      int i2 = Canvas2.clipLeft - x;
      m -= i2;
      x = Canvas2.clipLeft;
      j += i2;
      i += i2;
      i1 += i2;
      n += i2;
    }
    if (x + m > Canvas2.clipRight)
    {
      int i2 = x + m - Canvas2.clipRight;
      m -= i2;
      i1 += i2;
      n += i2;
    }
    if ((m <= 0) || (k <= 0)) {
      return;
    }
    plotIndexed(Canvas2.pixels, this.pixels, this.palette, j, i, m, k, n, i1);
  }
  
  IndexedSprite() {}
  
  /**
   * Used by copy. The sprite starts untrimmed, so its full size equals its stored size and both
   * offsets are 0.
   */
  private IndexedSprite(int width, int height, int paletteSize)
  {
    this.width = width;
    this.fullWidth = width;
    this.height = height;
    this.fullHeight = height;
    this.offsetY = 0;
    this.offsetX = 0;
    this.pixels = new byte[width * height];
    this.palette = new int[paletteSize];
  }
}
