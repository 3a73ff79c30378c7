/*
 * Holds text as a byte array plus a separate length, and offers string operations on those bytes:
 * search (byte scan and a Boyer-Moore pattern search), case folding, trimming, radix parsing,
 * hashing, base-37 packing and Latin-1 drawing through AWT. Interning ties three pieces of state
 * together. intern stores an instance in the shared ListCache.pixelCache and clears its writable
 * flag. matches then compares cached hashes before bytes for such instances, and compact refuses
 * to touch them. Static routines that work on other classes' statics sit alongside: decoding a
 * sprite archive, applying numeric settings, keeping entities on the map, and resolving linked
 * sprites. Many methods take a check argument whose value only decides whether some static field
 * is overwritten, null is returned or a side call is made. Each method also bumps a static call
 * counter.
 */
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

/**
 * Only the first length bytes count; bytes may be longer until compact cuts the array down to
 * length.
 */
final class Sprite2 implements Stringable {

   /**
    * Number of valid bytes. Every loop here bounds itself by this, not by bytes.length.
    */
   int length;
   /**
    * Read as unsigned via & 255 when hashing, parsing and packing, and decoded as ISO-8859-1 when
    * drawn or measured.
    */
   byte[] bytes;
   /**
    * Hash cache used by matches: 0 means not yet computed, and a computed 0 is stored as 1.
    * compact resets it to 0, while startsWith and parseRadixInt overwrite it for some check
    * values.
    */
   private int hashCache;
   /**
    * Starts true. intern sets it false, which makes compact throw and makes matches use hashCache.
    * appendByte with keepWritable false sets it back to true on the receiver.
    */
   private boolean writable = true;


   /**
    * Compares suffix bytes from index start onward with the same positions counted from the end of
    * this. Example: this "abcde", suffix "de", start 0 gives offset 3; bytes 3 and 4 match 'd' and
    * 'e', so it returns true.
    */
   final boolean endsWith(Sprite2 suffix, int start) {
      try {
         endsWithCalls++;
         // A suffix longer than this string can never match, and the check also keeps offset from
         // going negative.
         if(this.length < suffix.length) {
            return false;
         } else {
            int offset = this.length - suffix.length;
            int index = start;

            while(true) {
               // Bitwise NOT reverses order, so this reads index >= suffix.length: every remaining
               // byte has matched.
               if(~index <= ~suffix.length) {
                  return true;
               }

               if(this.bytes[offset + index] != suffix.bytes[index]) {
                  return false;
               }

               ++index;
            }
         }
      } catch (RuntimeException ex) {
         // Each catch here passes the exception and a text of the arguments, with "{...}" standing
         // for any non-null object, to ExceptionWrapper.wrapException, and throws what that
         // returns.
         throw ExceptionWrapper.wrapException(ex, "pa.M(" + (suffix != null?"{...}":"null") + ',' + start + ')');
      }
   }

   /**
    * Returns null unless check is -97; the result object is allocated before that test.
    */
   final Sprite2 toTitleCase(byte check) {
      try {
         titleCaseCalls++;
         Sprite2 result = new Sprite2();
         result.length = this.length;
         // Every other check value ends here with null, so callers must pass exactly -97.
         if(check != -97) {
            return null;
         } else {
            result.bytes = new byte[this.length];
            // underscores become spaces and the letter after one is upper-cased
            boolean capitalize = true;
            int index = 0;

            byte ch;
            while(true) {
               // ~length >= ~index is index >= length, so the loop ends after the last byte.
               if(~this.length >= ~index) {
                  return result;
               }

               ch = this.bytes[index];
               if(ch == 95) {
                  result.bytes[index] = 32;
                  capitalize = true;
               } else if(ch >= 97 && ~ch >= -123 && capitalize) {
                  result.bytes[index] = (byte)(ch + -32);
                  capitalize = false;
               } else {
                  capitalize = false;
                  result.bytes[index] = ch;
               }

               ++index;
            }
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.U(" + check + ')');
      }
   }

   /**
    * Builds a lowered copy; the receiver is left unchanged.
    */
   final Sprite2 toLowerCase(int check) {
      try {
         lowerCaseCalls++;
         Sprite2 result = new Sprite2();
         result.length = this.length;
         result.bytes = new byte[this.length];

         int index;
         int ch;
         for(index = 0; this.length > index; ++index) {
            ch = this.bytes[index];
            // Lowers ASCII 'A' to 'Z' and the Latin-1 bytes -64 to -34 (192 to 222 unsigned),
            // excluding -41, by adding 32.
            if(ch >= 65 && ch <= 90 || ch >= -64 && ~ch >= 33 && ~ch != 40) {
               ch += 32;
            }

            result.bytes[index] = (byte)ch;
         }

         // For any check above -104 this reaches indexOfPattern with a null pattern, whose first
         // read of pattern.length throws. Callers therefore pass -104 or less.
         if(check > -104) {
            this.indexOfPattern((Sprite2)null, true, -73);
         }

         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.IA(" + check + ')');
      }
   }

   /**
    * Reports whether the bytes form a base-10 int; check values other than 10 also set augLabel to
    * null.
    */
   final boolean isInteger(int check) {
      try {
         if(check != 10) {
            augLabel = null;
         }

         isIntegerCalls++;
         // Passing -66 keeps isRadixParsable from clearing ignoreFullMessage.
         return this.isRadixParsable(-66, 10);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.E(" + check + ')');
      }
   }

   /**
    * The first position of the pattern in this string, or -1.
    */
   final int indexOf(Sprite2 pattern, boolean check) {
      // The boolean is ignored; this gives the same result as parseInt(pattern, true).
      return indexOfPattern(pattern, false, 0);
   }

   // Boyer-Moore search for the pattern, starting at the given offset
   private final int indexOfPattern(Sprite2 pattern, boolean skipSearch, int start) {
      // The bad-character and good-suffix tables are rebuilt on every call, so one search costs
      // O(256 + pattern length) before scanning starts.
      try {
         // goodSuffix[i] is the shift used when a mismatch happens at pattern index i.
         int[] goodSuffix = new int[pattern.length];
         patternCalls++;
         // badChar holds, for each unsigned byte value, the shift from its last occurrence to the
         // pattern's end. Bytes absent from the pattern keep the full pattern length.
         int[] badChar = new int[256];
         int[] border = new int[pattern.length];

         int index;
         for(index = 0; ~index > ~badChar.length; ++index) {
            badChar[index] = pattern.length;
         }

         for(index = 1; index <= pattern.length; ++index) {
            // For int the shift count is masked to its low 5 bits, and 1490455073 leaves 1, so the
            // start value is 2*length - index. For a length-3 pattern that is 5, 4, 3.
            goodSuffix[index - 1] = -index + (pattern.length << 1490455073);
            badChar[InterfaceComponent.bitwiseAnd(255, pattern.bytes[-1 + index])] = pattern.length - index;
         }

         // Here the tables are built but no search runs, and the fixed value -43 is returned.
         if(skipSearch) {
            return -43;
         } else {
            index = pattern.length + 1;

            int tail;
            // First pass walks suffixes from the end. border[tail-1] records where the widest
            // border of the suffix starting at tail begins, and each mismatch found while
            // following borders tightens goodSuffix to length - tail.
            for(tail = pattern.length; tail > 0; --index) {
               border[tail - 1] = index;

               while(index <= pattern.length && ~pattern.bytes[tail - 1] != ~pattern.bytes[-1 + index]) {
                  if(pattern.length - tail <= goodSuffix[-1 + index]) {
                     goodSuffix[index - 1] = pattern.length + -tail;
                  }

                  index = border[-1 + index];
               }

               --tail;
            }

            // When that pass ends, index is where the widest border of the whole pattern begins.
            // The second pass below reuses border as a prefix-failure table to fill the
            // good-suffix entries that no inner suffix covered.
            int low = 1;
            int prefix = 0;
            int high = index;
            int span = pattern.length + 1 + -high;

            for(int pos = 1; pos <= span; ++pos) {
               border[pos - 1] = prefix;

               while(prefix >= 1 && pattern.bytes[prefix - 1] != pattern.bytes[-1 + pos]) {
                  prefix = border[-1 + prefix];
               }

               ++prefix;
            }

            while(high < pattern.length) {
               for(int pos = low; pos <= high; ++pos) {
                  if(goodSuffix[-1 + pos] >= pattern.length + high - pos) {
                     goodSuffix[pos - 1] = high + (pattern.length - pos);
                  }
               }

               low = high + 1;
               high += span - border[-1 + span];
               span = border[-1 + span];
            }

            // textPos points at the text byte aligned with the pattern's last byte, shifted by
            // start. An empty pattern therefore returns start when start - 1 < length.
            int textPos = pattern.length + start - 1;

            while(textPos < this.length) {
               int patternPos = -1 + pattern.length;

               // Compares right to left, stepping textPos back together with patternPos. After a
               // full match textPos sits one before the match, hence the +1 below.
               while(patternPos >= 0 && pattern.bytes[patternPos] == this.bytes[textPos]) {
                  --textPos;
                  --patternPos;
               }

               if(patternPos == -1) {
                  return textPos + 1;
               }

               // Example: text "abcabd", pattern "abd". At textPos 2, 'c' mismatches and
               // badChar['c'] is 3, so textPos becomes 5; the bytes at 5, 4 and 3 then match and 3
               // is returned.
               textPos += Math.max(badChar[this.bytes[textPos] & 255], goodSuffix[patternPos]);
            }

            return -1;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.G(" + (pattern != null?"{...}":"null") + ',' + skipSearch + ',' + start + ')');
      }
   }

   /**
    * Returns length once check passes the guard below.
    */
   final int length(byte check) {
      try {
         lengthCalls++;
         // (-55 - check) / 41 is 0 for check -95 to -15, so those values throw
         // ArithmeticException, which the catch wraps.
         int guard = 78 / ((-55 - check) / 41);
         return this.length;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.D(" + check + ')');
      }
   }

   /**
    * Parses a packed sprite archive into static arrays of other classes. The metadata sits at the
    * end of data and the pixel blocks start at offset 0.
    */
   static final void decodeTables(byte[] data, boolean flag) {
      try {
         decodeCalls++;
         ByteBuffer buffer = new ByteBuffer(data);
         // The final 2 bytes hold the sprite count that sizes every table below.
         buffer.position = data.length - 2;
         SpriteIndex.viewCount = buffer.readUnsignedShort(flag);
         Font2.offsets = new int[SpriteIndex.viewCount];
         SpritePixels.dataBlocks = new byte[SpriteIndex.viewCount][];
         SpriteOffsets.cacheSizes = new int[SpriteIndex.viewCount];
         HeightTable.heights = new int[SpriteIndex.viewCount];
         SceneCollisionMap.heightCache = new int[SpriteIndex.viewCount];
         // The header starts 7 + 8*count bytes from the end: two shorts and a byte (5 bytes), then
         // four shorts per sprite, then the 2-byte count. For 2 sprites it starts 23 bytes before
         // the end.
         buffer.position = data.length - 7 + -(SpriteIndex.viewCount * 8);
         LinkedCache.spriteWidth = buffer.readUnsignedShort(flag);
         TextureProvider.soundCount = buffer.readUnsignedShort(flag);
         // The stored byte is one less than the palette size; a stored 3 gives 4 entries, of which
         // 1 to 3 are read.
         int paletteSize = 1 + (buffer.readUnsignedByte(10260) & 255);

         int index;
         // The four per-sprite loops must stay in this order, since the position only advances.
         // The third table read is used as widths and the fourth as heights.
         for(index = 0; SpriteIndex.viewCount > index; ++index) {
            SpriteOffsets.cacheSizes[index] = buffer.readUnsignedShort(true);
         }

         for(index = 0; ~index > ~SpriteIndex.viewCount; ++index) {
            Font2.offsets[index] = buffer.readUnsignedShort(true);
         }

         for(index = 0; index < SpriteIndex.viewCount; ++index) {
            SceneCollisionMap.heightCache[index] = buffer.readUnsignedShort(true);
         }

         for(index = 0; index < SpriteIndex.viewCount; ++index) {
            HeightTable.heights[index] = buffer.readUnsignedShort(true);
         }

         // palette entries are three bytes each; entry 0 stays unread
         buffer.position = -(8 * SpriteIndex.viewCount) - 7 + data.length + -(paletteSize * 3) + 3;
         // Entry 0 stays 0; a read color of 0 is stored as 1, so only entry 0 ever holds 0.
         InterfaceController.bufferCache = new int[paletteSize];

         for(index = 1; index < paletteSize; ++index) {
            InterfaceController.bufferCache[index] = buffer.readMedium(true);
            if(InterfaceController.bufferCache[index] == 0) {
               InterfaceController.bufferCache[index] = 1;
            }
         }

         // Pixel blocks are read from the start of data, one block per sprite in index order.
         buffer.position = 0;

         for(index = 0; index < SpriteIndex.viewCount; ++index) {
            int width = SceneCollisionMap.heightCache[index];
            int height = HeightTable.heights[index];
            int size = width * height;
            byte[] pixels = new byte[size];
            SpritePixels.dataBlocks[index] = pixels;
            // Order 0 stores rows in sequence and order 1 stores columns. For any other value no
            // bytes are consumed and the sprite keeps all-zero pixels.
            int order = buffer.readUnsignedByte(10260);
            if(order == 0) {
               for(int pos = 0; size > pos; ++pos) {
                  pixels[pos] = buffer.readSignedByte(-126);
               }
            }

            // order 1 stores the pixels column by column
            if(order == 1) {
               for(int x = 0; x < width; ++x) {
                  for(int y = 0; y < height; ++y) {
                     // Reading runs column-major but storage stays row-major, so pixel (x, y)
                     // always lands at x + width*y.
                     pixels[x + width * y] = buffer.readSignedByte(93);
                  }
               }
            }
         }

         return;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.FA(" + (data != null?"{...}":"null") + ',' + flag + ')');
      }
   }

   /**
    * Applies one numbered setting. The type comes from ConnectionState.lookupState and the new
    * level from FontMetricsHelper.indexBuffer[index]. Type 0 does nothing.
    */
   static final void handleNumericKey(int index, int check) {
      try {
         int type = ConnectionState.lookupState(index, check - 48);
         handleKeyCalls++;
         if(type == 0) {
            return;
         } else {
            if(check != 48) {
               handleNumericKey(-91, -52);
            }

            int level = FontMetricsHelper.indexBuffer[index];
            // Type 1 maps levels 1 to 4 to brightness 0.9, 0.8, 0.7 and 0.6 for both the palette
            // and the texture source. TileRenderer is reset and Session.running is set for every
            // level, including ones with no brightness match.
            if(type == 1) {
               if(level == 1) {
                  Rasterizer.buildPalette(0.9D);
                  ((TextureProvider)Rasterizer.textureSource).applyBrightness(check - 48, 0.9D);
               }

               // ~level == -3 is level == 2. With check 48, check - 48 and check ^ 48 both give 0.
               if(~level == -3) {
                  Rasterizer.buildPalette(0.8D);
                  ((TextureProvider)Rasterizer.textureSource).applyBrightness(check ^ 48, 0.8D);
               }

               if(~level == -4) {
                  Rasterizer.buildPalette(0.7D);
                  ((TextureProvider)Rasterizer.textureSource).applyBrightness(check - 48, 0.7D);
               }

               if(level == 4) {
                  Rasterizer.buildPalette(0.6D);
                  ((TextureProvider)Rasterizer.textureSource).applyBrightness(check - 48, 0.6D);
               }

               TileRenderer.resetAll((byte)-81);
               Session.running = true;
            }

            int volume;
            // ~type == -4 is type 3. Levels 0 to 4 map to volume 255, 192, 128, 64 and 0, and any
            // other level gives 0.
            if(~type == -4) {
               volume = 0;
               if(~level == -1) {
                  volume = 255;
               }

               if(level == 1) {
                  volume = 192;
               }

               if(~level == -3) {
                  volume = 128;
               }

               if(~level == -4) {
                  volume = 64;
               }

               if(level == 4) {
                  volume = 0;
               }

               // Acts only when the volume differs from the stored LocDefinition.alphaMask, and
               // the new value is stored afterwards.
               if(~LocDefinition.alphaMask != ~volume) {
                  // ~Entity.currentTarget == 0 means currentTarget is -1. startSession is reached
                  // only when the stored value is 0 and currentTarget is set. Otherwise a nonzero
                  // volume goes to PlayerEntity.guardedSet, and 0 calls handleDisconnect and
                  // clears pendingValue.
                  if(LocDefinition.alphaMask != 0 || ~Entity.currentTarget == 0) {
                     if(~volume != -1) {
                        PlayerEntity.guardedSet(volume, (byte)-119);
                     } else {
                        SessionHandler.handleDisconnect(check ^ -19989);
                        InterfaceComponent.pendingValue = 0;
                     }
                  } else {
                     SessionHandler.startSession(SceneTile.loginState, Entity.currentTarget, volume, false, check - 49, 0, 0);
                     InterfaceComponent.pendingValue = 0;
                  }

                  LocDefinition.alphaMask = volume;
               }
            }

            // Type 4 maps levels 0 to 4 to maxSlot 127, 96, 64, 32 and 0; other levels leave it
            // unchanged.
            if(~type == -5) {
               if(level == 0) {
                  VisibilityMap.maxSlot = 127;
               }

               if(~level == -2) {
                  VisibilityMap.maxSlot = 96;
               }

               if(level == 2) {
                  VisibilityMap.maxSlot = 64;
               }

               if(level == 3) {
                  VisibilityMap.maxSlot = 32;
               }

               if(~level == -5) {
                  VisibilityMap.maxSlot = 0;
               }
            }

            if(type == 5) {
               ChatSettings.chatMode = level;
            }

            if(type == 9) {
               Assets.counterA = level;
            }

            if(type == 6) {
               SpotAnimationDefinition.lastMode = level;
            }

            // ~type == -9 is type 8; besides storing the level it flags the chatbox for redraw.
            if(~type == -9) {
               Font2.redrawChatbox = true;
               SceneLoader.loadedRegions = level;
            }

         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.A(" + index + ',' + check + ')');
      }
   }

   /**
    * 64-bit form of the same recurrence as computeHash, used by intern as the cache key.
    */
   private final long computeHash64(byte check) {
      try {
         hash64Calls++;
         long hash = 0L;

         for(int index = 0; index < this.length; ++index) {
            // For long the shift count is masked to 6 bits, and -1818740795 leaves 5, so this is
            // hash*31 + unsigned byte. "ab" gives 97*31 + 98 = 3105.
            hash = (hash << -1818740795) + (-hash + (long)(this.bytes[index] & 255));
         }

         // (check + 37) / 47 is 0 for check -83 to 9, and those values throw; intern passes -103,
         // which gives -1.
         int guard = 28 / ((check - -37) / 47);
         return hash;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.T(" + check + ')');
      }
   }

   /**
    * Always throws, wrapped through ExceptionWrapper; content comparison goes through matches or
    * equalsIgnoreCase instead.
    */
   public final boolean equals(Object other) {
      try {
         equalsObjCalls++;
         throw new RuntimeException();
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.equals(" + (other != null?"{...}":"null") + ')');
      }
   }

   /**
    * Strips bytes 0 to 32 (space and control bytes) from both ends; negative bytes, 128 to 255
    * unsigned, are kept.
    */
   final Sprite2 trim(int from) {
      try {
         trimCalls++;

         int start;
         for(start = 0; ~this.length < ~start && this.bytes[start] >= 0 && this.bytes[start] <= 32; ++start) {
            ;
         }

         int end;
         // Stops at start, so an all-blank string yields length 0 instead of crossing over.
         for(end = this.length; ~end < ~start && this.bytes[-1 + end] >= 0 && this.bytes[end - 1] <= 32; --end) {
            ;
         }

         Sprite2 result = new Sprite2();
         result.length = end - start;
         result.bytes = new byte[result.length];

         // Copying begins at result index from; earlier result bytes stay 0, and from 0 gives a
         // plain trim, so " ab\t" becomes "ab".
         for(int index = from; ~result.length < ~index; ++index) {
            result.bytes[index] = this.bytes[start + index];
         }

         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.LA(" + from + ')');
      }
   }

   /**
    * Returns the first index of (byte)ch from position 0, or -1.
    */
   final int indexOfChar(int ch, byte check) {
      try {
         indexOfCalls++;
         // (3 - check) / 34 is 0 for check -30 to 36, which throws on the modulo; toInt passes
         // -83, giving a divisor of 2.
         int guard = 25 % ((3 - check) / 34);
         return this.indexOfByte(ch, (byte)43, 0);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.N(" + ch + ',' + check + ')');
      }
   }

   /**
    * Returns a new string one byte longer holding the low 8 bits of value; the receiver's bytes
    * are not changed.
    */
   final Sprite2 appendByte(int value, boolean keepWritable) {
      try {
         if(!keepWritable) {
            this.writable = true;
         }

         appendCalls++;
         Sprite2 result = new Sprite2();
         result.bytes = new byte[this.length + 1];
         result.length = this.length + 1;
         ArrayUtil.copy(this.bytes, 0, result.bytes, 0, this.length);
         result.bytes[this.length] = (byte)value;
         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.V(" + value + ',' + keepWritable + ')');
      }
   }

   /**
    * Case-insensitive comparison. A null other or a different length gives false before any byte
    * is read.
    */
   final boolean equalsIgnoreCase(int check, Sprite2 other) {
      try {
         equalsCalls++;
         if(other == null) {
            return false;
         } else if(other.length != this.length) {
            return false;
         } else {
            for(int index = 0; this.length > index; ++index) {
               byte otherCh = other.bytes[index];
               // Folds each byte as toLowerCase does: 65 to 90 and -64 to -34 except -41 gain 32.
               if(~otherCh <= -66 && ~otherCh >= -91 || ~otherCh <= 63 && otherCh <= -34 && ~otherCh != 40) {
                  otherCh += 32;
               }

               byte ch = this.bytes[index];
               if(ch >= 65 && ~ch >= -91 || ~ch <= 63 && ~ch >= 33 && ch != -41) {
                  ch += 32;
               }

               if(~ch != ~otherCh) {
                  return false;
               }
            }

            // When check is not -16064, stringWidth runs with null metrics after a successful
            // comparison and throws, so true is returned only for -16064.
            if(check != -16064) {
               this.stringWidth((FontMetrics)null, 103);
            }

            return true;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.GA(" + check + ',' + (other != null?"{...}":"null") + ')');
      }
   }

   /**
    * Decodes the valid bytes as ISO-8859-1 and draws them with the baseline at (x, y).
    */
   final void drawString(Graphics graphics, int x, boolean keepFlags, int y) {
      try {
         drawCalls++;
         String text;
         try {
            text = new String(this.bytes, 0, this.length, "ISO-8859-1");
            if(!keepFlags) {
               // Sits inside the encoding try, so flags is set only when the Latin-1 decode
               // succeeds.
               flags = 66;
            }
         } catch (UnsupportedEncodingException encodingEx) {
            // Falls back to the platform default charset if ISO-8859-1 is reported unsupported.
            text = new String(this.bytes, 0, this.length);
         }

         graphics.drawString(text, x, y);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.AA(" + (graphics != null?"{...}":"null") + ',' + x + ',' + keepFlags + ',' + y + ')');
      }
   }

   /**
    * Always throws, wrapped through ExceptionWrapper; text for display comes from drawString or
    * toByteArray.
    */
   public final String toString() {
      try {
         toStringCalls++;
         throw new RuntimeException();
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.toString(" + ')');
      }
   }

   /**
    * Linear scan from start for the first byte equal to ch truncated to a byte; -1 when none is
    * found.
    */
   private final int indexOfByte(int ch, byte check, int start) {
      try {
         indexOfByteCalls++;
         byte target = (byte)ch;
         if(check < 1) {
            flags = -107;
         }

         for(int index = start; ~index > ~this.length; ++index) {
            if(this.bytes[index] == target) {
               return index;
            }
         }

         return -1;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.F(" + ch + ',' + check + ',' + start + ')');
      }
   }

   /**
    * The copy is exactly length bytes long even when bytes is larger.
    */
   final byte[] toByteArray(int check) {
      try {
         byte[] result = new byte[this.length];
         ArrayUtil.copy(this.bytes, 0, result, 0, this.length);
         if(check > -31) {
            flags = 23;
         }

         toBytesCalls++;
         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.HA(" + check + ')');
      }
   }

   /**
    * Copies bytes [start, end) into target at targetOffset and returns the count, so start 2 and
    * end 5 give 3.
    */
   final int copyInto(byte check, byte[] target, int end, int targetOffset, int start) {
      try {
         copyCalls++;
         ArrayUtil.copy(this.bytes, start, target, targetOffset, end - start);
         // For check 80 or less, unsignedByteAt reads index -63 and throws after the copy has been
         // made, so callers pass more than 80.
         if(check <= 80) {
            this.unsignedByteAt(99, -63);
         }

         return -start + end;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.S(" + check + ',' + (target != null?"{...}":"null") + ',' + end + ',' + targetOffset + ',' + start + ')');
      }
   }

   /**
    * Dry run of parseRadixInt: the same digit rules and overflow test, but false is returned where
    * that method throws.
    */
   private final boolean isRadixParsable(int check, int radix) {
      try {
         radixCheckCalls++;
         // ~radix > -2 is radix < 1 and ~radix < -37 is radix > 36; either falls back to 10.
         if(~radix > -2 || ~radix < -37) {
            radix = 10;
         }

         boolean found = false;
         boolean negative = false;
         int value = 0;
         if(check != -66) {
            ignoreFullMessage = null;
         }

         for(int index = 0; index < this.length; ++index) {
            int digit = this.bytes[index] & 255;
            // A sign is accepted only at index 0; "-" or "+" alone gives no digit, so found stays
            // false.
            if(index == 0) {
               if(digit == 45) {
                  negative = true;
                  continue;
               }

               if(digit == 43) {
                  continue;
               }
            }

            if(digit >= 48 && digit <= 57) {
               digit -= 48;
            } else if(~digit <= -66 && ~digit >= -91) {
               digit -= 55;
            } else {
               if(~digit > -98 || ~digit < -123) {
                  return false;
               }

               digit -= 87;
            }

            // ~radix >= ~digit is digit >= radix, so with radix 1 only '0' passes.
            if(~radix >= ~digit) {
               return false;
            }

            // Negative values build with negated digits, so "-2147483648" fits even though its
            // positive form does not.
            if(negative) {
               digit = -digit;
            }

            int next = value * radix + digit;
            // overflow check
            if(value != next / radix) {
               return false;
            }

            value = next;
            found = true;
         }

         return found;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.NA(" + check + ',' + radix + ')');
      }
   }

   /**
    * Returns the first index of pattern in this string, searching from 0, or -1, despite the name.
    */
   final int parseInt(Sprite2 pattern, boolean keepLabel) {
      try {
         indexOfPaCalls++;
         if(!keepLabel) {
            attackLabel = null;
         }

         return this.indexOfPattern(pattern, false, 0);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.BA(" + (pattern != null?"{...}":"null") + ',' + keepLabel + ')');
      }
   }

   /**
    * Instantiates the class named by the literal "ed" reflectively as a Frame. Any Throwable,
    * including a failed cast, falls back to a new TimingController.
    */
   static final Frame createInstance(byte check) {
      try {
         if(check <= 45) {
            entryTable = null;
         }

         createCalls++;

         try {
            return (Frame)Class.forName("ed").newInstance();
         } catch (Throwable loadEx) {
            return new TimingController();
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.W(" + check + ')');
      }
   }

   /**
    * Java-style string hash: for int the shift count is masked to 5 bits, and -508839995 leaves 5,
    * so each step is hash*31 + unsigned byte, wrapping on overflow.
    */
   final int computeHash(int check) {
      try {
         computeHashCalls++;
         int hash = 0;

         for(int index = 0; ~index > ~this.length; ++index) {
            hash = -hash + (hash << -508839995) + (this.bytes[index] & 255);
         }

         // hashCode and matches pass 16987, so they never clear attackLabel.
         if(check != 16987) {
            attackLabel = null;
         }

         return hash;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.JA(" + check + ')');
      }
   }

   /**
    * Measures the Latin-1 text in the given metrics; null metrics throws inside the try and is
    * wrapped.
    */
   final int stringWidth(FontMetrics metrics, int check) {
      try {
         stringWidthCalls++;
         if(check != -14849) {
            widthSeed = 126;
         }

         String text;
         try {
            text = new String(this.bytes, 0, this.length, "ISO-8859-1");
         } catch (UnsupportedEncodingException encodingEx) {
            text = new String(this.bytes, 0, this.length);
         }

         return metrics.stringWidth(text);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.R(" + (metrics != null?"{...}":"null") + ',' + check + ')');
      }
   }

   /**
    * Only check -1 does any work; other values return null without touching context.
    */
   static final IndexedSprite resolveLink(int check, ComponentContext context, Sprite2 name, Sprite2 childName) {
      try {
         resolveCalls++;
         if(check != -1) {
            return null;
         } else {
            // The group id for name must be looked up first, because the file lookup for childName
            // is made inside that group.
            int index = context.getGroupId(true, name);
            return NpcDefinition.loadRc(2, context, context.getFileId((byte)-113, index, childName), index);
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.K(" + check + ',' + (context != null?"{...}":"null") + ',' + (name != null?"{...}":"null") + ',' + (childName != null?"{...}":"null") + ')');
      }
   }

   /**
    * Keeps an entity inside the map area, picks its movement step from cycle counters, then turns
    * it and paints it.
    */
   static final void updateWalk(int mode, Entity entity, int check) {
      try {
         movementCalls++;
         // (check - 22) / 41 is 0 for check -18 to 62, which throws on the modulo.
         int guard = -51 % ((check - 22) / 41);
         // Positions are fine units of 128 per tile. Anything outside 128 to 13183 resets
         // animation and cycles and snaps the entity to the centre of its first path tile: tile 10
         // with size 1 gives 1344.
         if(entity.fineX < 128 || entity.fineY < 128 || entity.fineX >= 13184 || entity.fineY >= 13184) {
            entity.anim = -1;
            entity.moveEndCycle = 0;
            entity.spotAnimId = -1;
            entity.moveStartCycle = 0;
            entity.fineX = 128 * entity.pathX[0] + entity.size * 64;
            entity.fineY = 128 * entity.pathY[0] + 64 * entity.size;
            entity.resetPath(0);
         }

         // The local player has a tighter box: 1536 to 11775 on both axes (~x > -1537 is x <
         // 1536).
         if(entity == ComponentContext.localPlayer && (~entity.fineX > -1537 || entity.fineY < 1536 || ~entity.fineX <= -11777 || ~entity.fineY <= -11777)) {
            entity.anim = -1;
            entity.moveEndCycle = 0;
            entity.moveStartCycle = 0;
            entity.spotAnimId = -1;
            entity.fineX = entity.pathX[0] * 128 + entity.size * 64;
            entity.fineY = 128 * entity.pathY[0] + 64 * entity.size;
            entity.resetPath(0);
         }

         // ~a < ~b means a > b. moveStartCycle above worldOffset goes to applyEntity. Otherwise
         // worldOffset above moveEndCycle moves the entity, and anything else updates the camera.
         if(~entity.moveStartCycle < ~MouseRecorder.worldOffset) {
            ChatSettings.applyEntity(entity, 31);
         } else if(~MouseRecorder.worldOffset < ~entity.moveEndCycle) {
            MusicDevice.moveEntity(entity, 4);
         } else {
            SpotAnimationDefinition.updateCamera(entity, 1024);
         }

         // Turning and painting run after every branch, including after a snap back.
         UnderlayDefinition.turnTowardTarget(0, entity);
         Projectile.paintEntity(false, entity);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.MA(" + mode + ',' + (entity != null?"{...}":"null") + ',' + check + ')');
      }
   }

   /**
    * Agrees with the value matches caches, since both use computeHash(16987).
    */
   public final int hashCode() {
      try {
         hashCodeCalls++;
         return this.computeHash(16987);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.hashCode(" + ')');
      }
   }

   /**
    * Parses a signed integer in radix 1 to 36 (others become 10). Bad characters, overflow or a
    * missing digit throw NumberFormatException, which is a RuntimeException and so is wrapped by
    * the catch.
    */
   private final int parseRadixInt(int check, int radix) {
      try {
         boolean negative = false;
         if(radix < 1 || ~radix < -37) {
            radix = 10;
         }

         boolean found = false;
         int value = 0;
         parseRadixCalls++;

         int index;
         for(index = 0; index < this.length; ++index) {
            int digit = this.bytes[index] & 255;
            // ~index == -1 is index 0, and ~digit == -44 is '+'; signs count only as the first
            // byte.
            if(~index == -1) {
               if(digit == 45) {
                  negative = true;
                  continue;
               }

               if(~digit == -44) {
                  continue;
               }
            }

            if(~digit <= -49 && ~digit >= -58) {
               digit -= 48;
            } else if(~digit <= -66 && digit <= 90) {
               digit -= 55;
            } else {
               if(digit < 97 || digit > 122) {
                  throw new NumberFormatException();
               }

               digit -= 87;
            }

            // Example: radix 16 accepts "ff" as 255, while "g" maps to 16 and throws.
            if(digit >= radix) {
               throw new NumberFormatException();
            }

            if(negative) {
               digit = -digit;
            }

            int next = value * radix + digit;
            // overflow check
            if(next / radix != value) {
               throw new NumberFormatException();
            }

            found = true;
            value = next;
         }

         if(!found) {
            throw new NumberFormatException();
         } else {
            // Callers passing -86 or more overwrite hashCache with 117; toInt passes -122 and
            // leaves it alone.
            if(check >= -86) {
               hashCache = 117;
            }

            return value;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.CA(" + check + ',' + radix + ')');
      }
   }

   /**
    * Parses the bytes as a base-10 int. When check is false an extra byte search runs whose result
    * is dropped.
    */
   final int toInt(boolean check) {
      try {
         if(!check) {
            this.indexOfChar(-104, (byte)-83);
         }

         parseIntCalls++;
         return this.parseRadixInt(-122, 10);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.B(" + check + ')');
      }
   }

   /**
    * Returns a new copy of bytes [start, end); end < start makes the array size negative and
    * throws.
    */
   final Sprite2 substring(int start, byte check, int end) {
      try {
         Sprite2 result = new Sprite2();
         result.length = -start + end;
         result.bytes = new byte[-start + end];
         if(check > -39) {
            rulesMessage = null;
         }

         ArrayUtil.copy(this.bytes, start, result.bytes, 0, result.length);
         substringCalls++;
         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.P(" + start + ',' + check + ',' + end + ')');
      }
   }

   /**
    * Shrinks bytes to exactly length in place and returns this; any check other than 124 returns
    * null.
    */
   final Sprite2 compact(byte check) {
      try {
         if(check != 124) {
            return null;
         } else {
            compactCalls++;
            // Interned instances are shared through the cache, so in-place changes to them are
            // rejected.
            if(!this.writable) {
               throw new IllegalArgumentException();
            } else {
               // Resets the cached hash, so matches recomputes it when next needed.
               this.hashCache = 0;
               if(this.length != this.bytes.length) {
                  byte[] trimmed = new byte[this.length];
                  ArrayUtil.copy(this.bytes, 0, trimmed, 0, this.length);
                  this.bytes = trimmed;
               }

               return this;
            }
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.EA(" + check + ')');
      }
   }

   /**
    * Returns the cached instance equal to this one or, if none exists, stores this one and marks
    * it non-writable.
    */
   final Sprite2 intern(boolean keepLength) {
      try {
         long key = this.computeHash64((byte)-103);
         internCalls++;
         // Locking the Class object for Sprite2, cached in cachedClass, makes every intern call
         // share one monitor around the cache.
         Class lock = cachedClass != null?cachedClass:(cachedClass = loadClass("Sprite2"));
         synchronized (lock) {
            if(ListCache.pixelCache != null) {
               // Entries sharing the 64-bit key are walked with findFirst then findNext, and
               // matches confirms the bytes.
               for(SceneState entry = (SceneState)ListCache.pixelCache.findFirst(key, 75); entry != null; entry = (SceneState)ListCache.pixelCache.findNext((byte)89)) {
                  if(this.matches(entry.title, false)) {
                     return entry.title;
                  }
               }
            } else {
               // The cache is created on the first call, with 4096 passed to LinkedCache.
               ListCache.pixelCache = new LinkedCache(4096);
            }

            if(!keepLength) {
               this.length = -108;
            }

            SceneState entry = new SceneState();
            entry.title = this;
            // From here on, compact rejects this instance and matches compares by cached hash
            // first.
            this.writable = false;
            ListCache.pixelCache.put(-7807, entry, key);
            return this;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.O(" + keepLength + ')');
      }
   }

   /**
    * Returns the byte at index as 0 to 255; check values other than -44 also build a starred copy
    * that is discarded.
    */
   final int unsignedByteAt(int check, int index) {
      try {
         if(check != -44) {
            this.maskWithStars((byte)101);
         }

         charAtCalls++;
         return 255 & this.bytes[index];
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.Q(" + check + ',' + index + ')');
      }
   }

   /**
    * Returns bytes from start to the end; passing -68 keeps substring from clearing rulesMessage.
    */
   final Sprite2 suffix(boolean keepMessage, int start) {
      try {
         suffixCalls++;
         if(!keepMessage) {
            importMessage = null;
         }

         return this.substring(start, (byte)-68, this.length);
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.C(" + keepMessage + ',' + start + ')');
      }
   }

   /**
    * Drops the static texts, the table and scratch so they can be collected; any check other than
    * -31103 also sets flags to 106.
    */
   public static void clearCaches(int check) {
      try {
         ignoreFullMessage = null;
         augLabel = null;
         attackLabel = null;
         importMessage = null;
         entryTable = null;
         rulesMessage = null;
         if(check != -31103) {
            flags = 106;
         }

         scratch = null;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.L(" + check + ')');
      }
   }

   /**
    * Builds a lower-case identifier of at most 12 bytes; any check of -57 or more returns null.
    */
   final Sprite2 toIdentifier(int check) {
      try {
         if(check >= -57) {
            return null;
         } else {
            identifierCalls++;
            Sprite2 result = new Sprite2();
            result.length = 0;
            int count = 0;
            result.bytes = new byte[12];

            // underscores only count towards the length once a letter or digit follows
            for(int index = 0; ~this.length < ~index; ++index) {
               // Upper-case letters are lowered through 97 + b - 65; lower-case letters and digits
               // are copied as they are.
               if(~this.bytes[index] <= -66 && this.bytes[index] <= 90) {
                  result.bytes[count++] = (byte)(97 + this.bytes[index] - 65);
                  result.length = count;
               } else if((this.bytes[index] < 97 || this.bytes[index] > 122) && (this.bytes[index] < 48 || this.bytes[index] > 57)) {
                  // Any other byte, including Latin-1 bytes, becomes '_', but only after something
                  // has been written, so leading separators vanish.
                  if(count > 0) {
                     result.bytes[count++] = 95;
                  }
               } else {
                  result.bytes[count++] = this.bytes[index];
                  result.length = count;
               }

               // Stops once 12 bytes are written, matching the array size. Example: "  John
               // Smith!" gives "john_smith" with length 10, because the trailing '_' is never
               // counted.
               if(~count == -13) {
                  break;
               }
            }

            return result;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.I(" + check + ')');
      }
   }

   /**
    * Sentence-cases a copy: letters are lowered except the first and each one after '.', '!' or
    * '?'. "hELLO. yOU?" becomes "Hello. You?".
    */
   final Sprite2 toCapitalized(int check) {
      try {
         camelCalls++;
         Sprite2 result = new Sprite2();
         if(check != 90) {
            this.substring(-118, (byte)-119, -55);
         }

         result.length = this.length;
         result.bytes = new byte[this.length];
         // the first letter and each letter after '.', '!' or '?' is upper-cased, the rest lower-cased
         boolean capitalize = true;

         for(int index = 0; this.length > index; ++index) {
            byte ch = this.bytes[index];
            // Takes the first branch for any byte that is not a lower-case letter. Lower-case here
            // means ASCII 97 to 122 or Latin-1 -32 to -2, except -9 (~ch == 8).
            if((~ch > -98 || ch > 122) && (ch < -32 || ch > -2 || ~ch == 8)) {
               // Upper-case letters, ASCII and Latin-1 except -41, are lowered unless capitalize
               // is set. Spaces, digits and other bytes leave the flag as it is, so "x. y" still
               // raises the 'y'.
               if(~ch <= -66 && ch <= 90 || ~ch <= 63 && ch <= -34 && ch != -41) {
                  if(!capitalize) {
                     ch += 32;
                  }

                  capitalize = false;
               }
            } else {
               if(capitalize) {
                  ch += -32;
               }

               capitalize = false;
            }

            result.bytes[index] = ch;
            // The values -47, -34 and -64 under ~ are '.', '!' and '?'.
            if(~ch == -47 || ~ch == -34 || ~ch == -64) {
               capitalize = true;
            }
         }

         return result;
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.J(" + check + ')');
      }
   }

   /**
    * Packs up to the first 12 bytes as base-37 digits in a long; any check other than 37 returns
    * 27. 37^12 is below Long.MAX_VALUE, so it cannot overflow.
    */
   final long encodeBase37(int check) {
      try {
         if(check != 37) {
            return 27L;
         } else {
            encodeCalls++;
            long encoded = 0L;

            int index;
            for(index = 0; index < this.length && index < 12; ++index) {
               encoded *= 37L;
               byte ch = this.bytes[index];
               if(~ch <= -66 && ~ch >= -91) {
                  // Letters of either case map to 1 to 26 ('a' via ch - 96), and digits map to 27
                  // to 36 via ch - 21. Other bytes add 0.
                  encoded += (long)(1 + ch - 65);
               } else if(~ch <= -98 && ch <= 122) {
                  encoded += (long)(1 - (-ch - -97));
               } else if(~ch <= -49 && ch <= 57) {
                  encoded += (long)(27 - (-ch - -48));
               }
            }

            // Trailing zero digits are removed, so "a_" (37) becomes 1, the same as "a"; "ab"
            // gives 1*37 + 2 = 39.
            while(encoded % 37L == 0L && encoded != 0L) {
               encoded /= 37L;
            }

            return encoded;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.DA(" + check + ')');
      }
   }

   /**
    * Returns a copy of the same length filled with '*'; any check of 91 or less returns null.
    */
   final Sprite2 maskWithStars(byte check) {
      try {
         maskCalls++;
         Sprite2 result = new Sprite2();
         if(check <= 91) {
            return null;
         } else {
            result.length = this.length;
            result.bytes = new byte[this.length];

            for(int index = 0; ~this.length < ~index; ++index) {
               result.bytes[index] = 42;
            }

            return result;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.H(" + check + ')');
      }
   }

   /**
    * Compares the first prefix.length bytes; a longer prefix is rejected before any byte is read.
    */
   final boolean startsWith(int check, Sprite2 prefix) {
      try {
         compareCalls++;
         if(~prefix.length < ~this.length) {
            return false;
         } else {
            if(check <= 63) {
               // With check 63 or less, hashCache becomes -125, which matches then treats as this
               // string's cached hash.
               this.hashCache = -125;
            }

            for(int index = 0; ~index > ~prefix.length; ++index) {
               if(this.bytes[index] != prefix.bytes[index]) {
                  return false;
               }
            }

            return true;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.OA(" + check + ',' + (prefix != null?"{...}":"null") + ')');
      }
   }

   /**
    * Exact byte equality; null or a different length gives false at once.
    */
   final boolean matches(Sprite2 other, boolean clearScratch) {
      try {
         matchesCalls++;
         if(other == null) {
            return false;
         } else if(~this.length != ~other.length) {
            return false;
         } else {
            // interned strings compare cached hashes first; 0 means not yet computed
            if(!this.writable || !other.writable) {
               if(~this.hashCache == -1) {
                  this.hashCache = this.computeHash(16987);
                  if(~this.hashCache == -1) {
                     this.hashCache = 1;
                  }
               }

               if(~other.hashCache == -1) {
                  other.hashCache = other.computeHash(16987);
                  if(other.hashCache == 0) {
                     other.hashCache = 1;
                  }
               }

               if(other.hashCache != this.hashCache) {
                  return false;
               }
            }

            for(int index = 0; this.length > index; ++index) {
               if(other.bytes[index] != this.bytes[index]) {
                  return false;
               }
            }

            // clearScratch only sets the static scratch to null after a match; it does not affect
            // the result.
            if(clearScratch) {
               scratch = null;
            }

            return true;
         }
      } catch (RuntimeException ex) {
         throw ExceptionWrapper.wrapException(ex, "pa.KA(" + (other != null?"{...}":"null") + ',' + clearScratch + ')');
      }
   }

   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that the
    * RuntimeException catches here do not intercept.
    */
   static Class loadClass(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /**
    * Each field ending in Calls is raised by one by its method on every call, before any early
    * return that follows that increment.
    */
   static int lowerCaseCalls;
   static int identifierCalls;
   static int movementCalls;
   static int internCalls;
   static int endsWithCalls;
   static int compareCalls;
   /**
    * Filled on the first intern call and used as its lock from then on.
    */
   static Class cachedClass;
   static int indexOfCalls;
   /**
    * Created in the static initializer; matches(clearScratch) and clearCaches set it to null.
    */
   static InterfaceComponent scratch;
   /**
    * Set to 126 by stringWidth when check is not -14849.
    */
   static int widthSeed;
   static int maskCalls;
   /**
    * Starts at 1. drawString, indexOfByte, toByteArray and clearCaches overwrite it with fixed
    * values depending on check.
    */
   static int flags;
   static int suffixCalls;
   static int isIntegerCalls;
   static int substringCalls;
   static int charAtCalls;
   static int lengthCalls;
   static int titleCaseCalls;
   static int decodeCalls;
   /**
    * Text fields built in the static initializer. clearCaches and some check branches set them to
    * null, so readers must allow for null.
    */
   static Sprite2 rulesMessage;
   static int handleKeyCalls;
   static int parseRadixCalls;
   static int hash64Calls;
   static int drawCalls;
   static int compactCalls;
   static int copyCalls;
   static int indexOfPaCalls;
   static int indexOfByteCalls;
   static int toStringCalls;
   static int stringWidthCalls;
   static int equalsCalls;
   static int parseIntCalls;
   static int slotCounter;
   static int appendCalls;
   static int resolveCalls;
   static int spareCounter;
   static int toBytesCalls;
   static int hashCodeCalls;
   static int camelCalls;
   static int encodeCalls;
   static int radixCheckCalls;
   static int matchesCalls;
   static Sprite2 attackLabel;
   static Sprite2 augLabel;
   static int createCalls;
   static int patternCalls;
   static Sprite2 importMessage;
   static Sprite2 ignoreFullMessage;
   static int equalsObjCalls;
   static int trimCalls;
   static int computeHashCalls;
   /**
    * Allocated with 16384 slots in the static initializer; createInstance with check 45 or less
    * and clearCaches release it.
    */
   static NpcEntity[] entryTable;

   static {
      // Runs once when the class loads. Each text below is a Sprite2 built by Assets.fromText from
      // its literal.
      scratch = new InterfaceComponent();
      rulesMessage = Assets.fromText("as it was used to break our rules", true);
      importMessage = Assets.fromText("Importing music )2 ", true);
      ignoreFullMessage = Assets.fromText("Your ignore list is full)3 Max of 100 hit", true);
      flags = 1;
      entryTable = new NpcEntity[16384];
      augLabel = Assets.fromText("Aug", true);
      attackLabel = Assets.fromText("attack", true);
      widthSeed = 0;
   }

   /** "Walk here" entries added (IsaacRandom.renderObjects). */
   static int checkCount;

   /** Number of the world the client plays on (the worldid start argument). */
   static int currentWorld;
}
