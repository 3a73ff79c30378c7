/**
 * A node in a doubly linked list through previous and next that can remove itself, plus static
 * helpers that build Sprite2 byte buffers from strings or from byte-array slices, counting each
 * load. The static initializer makes two text buffers at class load, and reset drops the shared
 * static references.
 */
class Assets
   extends Node {

   static int sentinelOffset = 0;
   static int indexA;
   static int indexB;
   static int stringLoadCount;
   static int bufferLoadCount;
   static int[] lookupTable;
   static Sprite2 importCompleteText;
   static int stateA;
   static WidgetCache pending;
   Assets previous;
   static int stateB;
   static Sprite2 updatedText;
   Assets next;
   static SpriteCanvas resourceHandle;
   static int counterA = 0;
   static int counterB = 0;
   static int releaseCount;
   static int[] scratchArray;

   static {
      lookupTable = new int[128];
      // Passing true leaves sentinelOffset at 0; only a false flag changes it.
      importCompleteText = fromText("Import complete", true);
      updatedText = fromText("RuneScape has been updated(Q", true);
   }

   public static void reset(boolean flag) {
      try {
         updatedText = null;
         pending = null;
         if(flag) {
            fromText((String)null, false);
         }

         lookupTable = null;
         scratchArray = null;
         importCompleteText = null;
         resourceHandle = null;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "m.IB(" + flag + ')');
      }
   }

   final void unlink2(boolean flag) {
      try {
         // The count goes up on every call, even when the node is already unlinked.
         ++releaseCount;
         if(flag) {
            fromText((String)null, false);
         }

         // A node counts as linked when previous is set, and next must then be set too. Nulling
         // both links afterwards makes a second call do nothing.
         if(this.previous != null) {
            this.previous.next = this.next;
            this.next.previous = this.previous;
            this.previous = null;
            this.next = null;
         }
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "m.HB(" + flag + ')');
      }
   }

   static final Sprite2 fromBytes(int check, int offset, byte[] source, int length) {
      try {
         ++bufferLoadCount;
         Sprite2 result = new Sprite2();
         // Unlike fromText, length is the full requested size, because all length bytes are copied
         // from source starting at offset.
         result.length = length;
         result.bytes = new byte[length];
         ArrayUtil.copy(source, offset, result.bytes, 0, length);
         if(check <= 12) {
            updatedText = null;
         }

         return result;
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "m.GB(" + check + ',' + offset + ',' + (source != null?"{...}":"null") + ',' + length + ')');
      }
   }

   public Assets() {
   }

   static final Sprite2 fromText(String text, boolean flag) {
      try {
         if(!flag) {
            sentinelOffset = -24;
         }

         ++stringLoadCount;
         int pos = 0;
         byte[] textBytes = text.getBytes();
         int textLength = textBytes.length;
         Sprite2 result = new Sprite2();
         result.bytes = new byte[textLength];

         // ~pos > ~textLength is the same as pos < textLength.
         while(~pos > ~textLength) {
            int value = 255 & textBytes[pos++];
            // bytes 40..45 start a two-byte escape combined with the following byte
            if(~value >= -46 && ~value <= -41) {
               // An escape byte at the end of the text, with no byte after it, is dropped and ends
               // the loop.
               if(textLength <= pos) {
                  break;
               }

               int next = textBytes[pos++] & 255;
               // For example, byte 41 followed by '2' (50) gives 41*43 + 2 - 1720 = 45, and 40
               // followed by '0' gives 0.
               value = -1720 + value * 43 + (next - 48);
            }

            // result.length counts the bytes written, which can be fewer than the array size
            // because each escape pair gives one byte.
            result.bytes[result.length++] = (byte)value;
         }

         result.compact((byte)124);
         return result.intern(true);
      } catch (RuntimeException e) {
         throw ExceptionWrapper.wrapException(e, "m.FB(" + (text != null?"{...}":"null") + ',' + flag + ')');
      }
   }

   /** One of the frame images released by WidgetCache.clearStatics. */
   static IndexedSprite image;
}
