/*
 * Reads a one-byte type tag, then fields that depend on it: two bytes for 9, an int for 10 and one
 * byte for 15 or 16. Any other type reads nothing more, and IOExceptions propagate to the caller.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public class PacketHeader {
   byte type;
   byte sizeA;
   byte sizeB;
   int intValue;

   public PacketHeader(DataInputStream stream) throws IOException {

      try {
         this.type = stream.readByte();
         switch (this.type) {
            case 9:
               this.sizeA = stream.readByte();
               this.sizeB = stream.readByte();
               break;
            case 10:
               this.intValue = stream.readInt();
               break;
            case 15:
               this.sizeA = stream.readByte();
               break;
            case 16:
               this.sizeA = stream.readByte();
         }
      } catch (IOException e) {
         throw e;
      }

   }
}
