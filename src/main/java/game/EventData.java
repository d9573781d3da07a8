/*
 * Holds one event record: a name, an x/y pair, a count and an int array, each stored exactly as
 * passed to the constructor.
 */
package game;

public class EventData {
   public String name;
   public int   x;
   public int   y;
   public int   count;
   public int[]  values;

   public EventData(
      String name,
      int    x,
      int    y,
      int    count,
      int[]  values)
   {
      this.name   = name;
      this.x      = x;
      this.y      = y;
      this.count  = count;
      this.values = values;
   }
}
