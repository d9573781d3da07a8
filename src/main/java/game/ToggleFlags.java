/*
 * Reads an item id, a bit selector and an on/off flag; applyMask then sets or clears one of the
 * low four bits in every byte of that item's config buffer.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class ToggleFlags extends ScreenUtil {
   int itemId;
   int mode2;
   boolean enabled;

   public ToggleFlags(DataInputStream stream) throws IOException {
      this.mode = 48;

      try {
         this.itemId = stream.readInt();
         this.mode2 = stream.readInt();
         this.enabled = stream.readBoolean();
      } catch (IOException e) {
         throw e;
      }

   }

   public void applyMask() {
      byte mask = 0;
      switch (this.mode2) {
         case 0:
            if (this.enabled) {
               mask |= 1;
            } else {
               mask = 14;
            }
            break;
         case 1:
            if (this.enabled) {
               mask |= 2;
            } else {
               mask = 13;
            }
            break;
         case 2:
            if (this.enabled) {
               mask |= 4;
            } else {
               mask = 11;
            }
            break;
         case 3:
            if (this.enabled) {
               mask |= 8;
            } else {
               mask = 7;
            }
      }

      byte[] buffer = game.GameEngine.instance.config.getBufferByIndex(this.itemId);

      for (int i = 0; i < buffer.length; ++i) {
         // Example: selector 1 with the flag on ORs in 2, turning 0x05 into 0x07; with the flag
         // off it ANDs with 13, which also clears the bits above the low four, so 0x37 becomes
         // 0x05. A selector outside 0 to 3 leaves the mask at 0, so the on flag changes nothing
         // and the off flag zeroes every byte.
         buffer[i] = (byte) (this.enabled ? buffer[i] | mask : buffer[i] & mask);
      }

   }
}
