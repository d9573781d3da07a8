package game;

import java.io.DataInputStream;

public class PacketHeader {
   byte type;
   byte param1;
   byte param2;
   int intValue;

   public PacketHeader(DataInputStream stream) {

      try {
         this.type = stream.readByte();
         switch (this.type) {
            case 9:
               this.param1 = stream.readByte();
               this.param2 = stream.readByte();
               break;
            case 10:
               this.intValue = stream.readInt();
               break;
            case 15:
               this.param1 = stream.readByte();
               break;
            case 16:
               this.param1 = stream.readByte();
         }
      } catch (Exception e) {}

   }
}
