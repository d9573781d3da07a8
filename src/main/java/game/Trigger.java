/*
 * Ties an event index to a level cell through an Actor. The stream constructor reads the index,
 * column and row from the engine's shared data stream and swallows any error, leaving fields
 * unset. The second constructor takes these values as arguments. checkFlag tests one of the low
 * four bits of the level flag byte at eventIndex, and -1 always passes.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

public class Trigger {
   int eventIndex;
   int lastIndex = -1;
   boolean active = true;
   Vector listeners = new Vector();
   public static final int FLAG_NONE = 0;
   public static final int FLAG_ONE = 1;
   public static final int FLAG_TWO = 2;
   public static final int FLAG_THREE = 3;
   Actor actor;

   public Trigger(Level level) {
      DataInputStream stream = game.GameEngine.instance.dataStream;
      try {
         this.eventIndex = stream.readInt();
         byte col = stream.readByte();
         byte row = stream.readByte();
         this.actor = new Actor(this, level);
         this.actor.placeAt(col, row);
      } catch (Exception e) {}

   }

   public Trigger(Level level, int flagIndex, byte col, byte row) {
      this.eventIndex = flagIndex;
      this.actor = new Actor(this, level);
      this.actor.placeAt(col, row);
   }
   
   /**
    * Listeners are asked from the last element back, and the loop stops at the first whose check
    * returns true, so the earlier ones are not asked.
    */
   public void notifyListeners(boolean flag) {
      // walk listeners from last to first until one reports it handled the event
      for (int i = this.listeners.size() - 1; i >= 0 && !((game.EventTrigger)this.listeners.elementAt(i)).check(flag); --i) {}

   }

   public boolean checkFlag(int bit) {
      if (bit == -1) {
         return true;
      } else {
         // Example: a flags byte of 0x06 makes bits 1 and 2 return true and bits 0 and 3 return
         // false; any bit above 3 returns false.
         byte flags = game.GameEngine.instance.level.flags[this.eventIndex];
         switch (bit) {
            case 0:
               if ((flags & 1) != 0) {
                  return true;
               }
               return false;
            case 1:
               if ((flags & 2) != 0) {
                  return true;
               }
               return false;
            case 2:
               if ((flags & 4) != 0) {
                  return true;
               }
               return false;
            case 3:
               if ((flags & 8) != 0) {
                  return true;
               }
               return false;
            default:
               return false;
         }
      }
   }
}
