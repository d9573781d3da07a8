/*
 * Tracks carried goods as two Vectors of two-element int arrays {id, count}, one for items and one
 * for equipment, plus a separate numeric amount kept within bounds by add and subtract. Ids whose
 * decimal form starts with "11" go to the item list and "12" to the equipment list. Adding and
 * removing look up per-id limits (maxCount, minCount) by loading ItemData or ItemInfo records from
 * classpath resources under /text/, which are cached in two Hashtables keyed by the id string. The
 * find methods return the array stored in the Vector itself, so changing its second slot changes
 * the stored count directly.
 */
package current;

import game.EffectTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Inventory
{
    /**
     * Cache of parsed ItemData keyed by resource name, which is the id as a decimal string; only
     * successful loads are stored, so a failed load is tried again on the next call.
     */
    public Hashtable itemCache;
    /**
     * Same role as itemCache but for ItemInfo records, kept separate even though both kinds are
     * read from the same /text/ directory.
     */
    public Hashtable infoCache;
    
    public int amount;
    
    int capacity = 99;
    
    /**
     * Each element is an int[2] of {id, count}; addItem reuses an entry found by findItem, so each
     * id has at most one entry.
     */
    public Vector items;
    public Vector equipment;

    public Inventory()
    {
        itemCache = new Hashtable();
        infoCache = new Hashtable();
        
        items = new Vector();
        equipment = new Vector();

        amount = 0;
    }

    public int getAmount()
    {
        return amount;
    }
    /**
     * Unlike add and subtract, this stores the value as given, with no floor at zero and no cap at
     * EffectTable.maxAmount.
     */
    public void setAmount( int newAmount )
    {
        this.amount = newAmount;
    }
    public void add( int num )
    {
        // Negative input is ignored rather than treated as a subtraction; the total is then capped
        // at EffectTable.maxAmount.
        if( num < 0 ){return;}
        amount += num;
        if(amount > EffectTable.maxAmount){
        	amount = EffectTable.maxAmount;
        }
    }
    public void subtract( int num )
    {
        // Negative input is ignored, and the result floors at zero, so subtracting 30 from 20
        // leaves 0.
        if( num < 0 ){return;}
        amount -= num;
        if( amount < 0 ){amount = 0;}
    }

    /**
     * Dispatches on the runtime type: ItemData goes to the item list and ItemInfo to equipment.
     * Any other object, or a non-positive amount, returns 0; otherwise the return value is how
     * many were actually added.
     */
    public int addObject( Object obj, int amount )
    {
        if( amount > 0 )
        {
            if( obj instanceof ItemData )
            {
                return addItem( ((ItemData)obj).id, amount );
            }
            else if( obj instanceof ItemInfo )
            {
                return addEquipment( ((ItemInfo)obj).id, amount );
            }
        }

        return 0;
    }

    public int addById( int id, int amount )
    {
        if( amount > 0 )
        {
            // The category comes from the first two characters of the id in decimal, e.g. 110305
            // gives "11" and goes to addItem; any other prefix adds nothing and returns 0. An id
            // with fewer than two characters makes substring throw
            // StringIndexOutOfBoundsException.
            String headStr = String.valueOf(id).substring(0, 2);
            if( headStr.equals("11") )
            {
                return addItem( id, amount );
            }
            else if( headStr.equals("12") )
            {
                return addEquipment( id, amount );
            }
        }

        return 0;
    }

    public int addItem( int id, int amount )
    {
        if( amount > 0 )
        {
            ItemData itemData = loadItemData( String.valueOf(id) );
            short max = itemData.maxCount;//堆叠上限
            // A new entry starts at count 0 and is appended before the limit check, so the cap
            // below applies the same way to new and existing stacks.
            int[] _item = findItem(id);
            if( _item == null )
            {
                int[] addItem = {id,0};
                items.addElement( addItem );
                _item = addItem;
            }

            // Caps the stack at maxCount and reports only what fit: with max 99 and 95 held,
            // adding 10 sets amount to 4, the count becomes 99 and 4 is returned.
            if( _item[1]+amount >= max )
            {
                amount = max - _item[1];
                _item[1] += amount;
            }
            else
            {
                _item[1] += amount;
            }

            return amount;
        }

        return 0;
    }

    public int addEquipment( int id, int amount )
    {
        if( amount > 0 )
        {
            ItemInfo equipData = loadEquipData( String.valueOf(id) );
            short max = equipData.maxCount;
            // Same flow as addItem, but against the equipment list and the limits read from
            // ItemInfo.
            int[] _equipment = findEquipment(id);
            if( _equipment == null )
            {
                int[] addEquipment = {id,0};
                equipment.addElement( addEquipment );
                _equipment = addEquipment;
            }

            if( _equipment[1]+amount >= max )
            {
                amount = max - _equipment[1];
                _equipment[1] += amount;
            }
            else
            {
                _equipment[1] += amount;
            }

            return amount;
        }

        return 0;
    }

    public int removeItem( int id, int amount )
    {
        if( amount > 0 )
        {
            // Routes by the same two-character prefix rule as addById.
            String headStr = String.valueOf(id).substring(0, 2);
            if( headStr.equals("11") )//道具
            {
                return removeFromItems( id, amount );
            }
            else if( headStr.equals("12") )//装备
            {
                return removeFromEquipment( id, amount );
            }
        }

        return 0;
    }

    public int removeFromItems( int id, int amount )
    {
        int[] _item = findItem(id);
        if( _item != null )
        {
            ItemData itemData = loadItemData( String.valueOf(id) );
            short minEffectiveAmount = itemData.minCount;//最小生效数量
            // Removal stops at minCount: holding 5 with minCount 1, removing 10 sets amount to 4,
            // leaves 1 and returns 4.
            if( _item[1]-amount <= minEffectiveAmount )
            {
                amount = _item[1] - minEffectiveAmount;
                _item[1] -= amount;
            }
            else
            {
                _item[1] -= amount;
            }
            // The entry leaves the list only when its count reaches 0 or below, which, given the
            // floor above, happens only when minCount is 0 or less.
            if( _item[1] <= 0 )
            {
                items.removeElement(_item);
            }

            return amount;
        }

        return 0;
    }

    public int removeFromEquipment( int id, int amount )
    {
        int[] _equipment = findEquipment(id);
        if( _equipment != null )
        {
            ItemInfo equipData = loadEquipData( String.valueOf(id) );
            short minEffectiveAmount = equipData.minCount;
            if( _equipment[1]-amount <= minEffectiveAmount )
            {
                amount = _equipment[1] - minEffectiveAmount;
                _equipment[1] -= amount;
            }
            else
            {
                _equipment[1] -= amount;
            }
            if( _equipment[1] <= 0 )
            {
                equipment.removeElement(_equipment);
            }
            
            return amount;
        }

        return 0;
    }

    /**
     * Drops the whole stack whatever its count, searching items before equipment; returns false
     * when the id is in neither list.
     */
    public boolean discard( int id )
    {
        int[] _item = findItem(id);
        if( _item != null )
        {
            items.removeElement(_item);
            return true;
        }

        int[] _equipment = findEquipment(id);
        if( _equipment != null )
        {
            equipment.removeElement(_equipment);
            return true;
        }

        return false;
    }

    /**
     * Items are searched first, so if the same id were in both lists, the item entry is returned.
     */
    public int[] findEntry( int id )
    {
        int[] _idAmount = findItem( id );

        if( _idAmount == null )
        {
            _idAmount = findEquipment( id );
        }

        return _idAmount;
    }

    public int[] findItem( int id )
    {
        int[] entry = null;
        // Linear scan that returns the stored array itself, so a caller that changes index 1
        // changes the inventory.
        for( int i=0; i<items.size(); i++ )
        {
            entry = (int[])items.elementAt(i);
            if( entry[0] == id )
            {
                return entry;
            }
        }

        return null;
    }

    public int[] findEquipment( int id )
    {
        int[] entry = null;
        for( int i=0; i<equipment.size(); i++ )
        {
            entry = (int[])equipment.elementAt(i);
            if( entry[0] == id )
            {
                return entry;
            }
        }

        return null;
    }
//装备分类
    public void sortEquipment( int kind )
    {
        // Moves every entry whose ItemInfo.kind equals the argument to the front, keeping their
        // relative order and the order of the rest. For example, [A(k1), B(k2), C(k1)] with kind 1
        // reinserts A at 0 and then C at 1, giving [A, C, B].
        int length = equipment.size();
        Vector temp = new Vector();
        for(int i=0; i<length; i++)
        {
            int[] _idAmount = (int[])equipment.elementAt(i);
            // The data is fetched through the inventory held by RPGMIDlet.instance, not through
            // this object's own cache.
            ItemInfo equipData = RPGMIDlet.instance.inventory.getEquipData( _idAmount[0] );
            if( equipData.kind == kind )
            {
                temp.addElement( _idAmount );
            }
        }
        int sortLength = temp.size();
        for( int i=0; i<sortLength; i++ )
        {
            equipment.removeElement( temp.elementAt( i ) );
            equipment.insertElementAt( temp.elementAt(i), i );
        }
    }
//通过ID读取道具数据
    public ItemData getItemData( int id )
    {
        return loadItemData( String.valueOf(id));
    }

    public ItemData loadItemData( String resName )
    {
        if( itemCache.containsKey(resName))
        {
            return (ItemData)itemCache.get(resName);
        }
        else
        {
            // The path is absolute from the classpath root, e.g. id 110305 reads /text/110305; a
            // missing resource returns null without touching the cache.
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/"+resName);

            if(is == null)
            {
                return null;
            }

            DataInputStream in = new DataInputStream(is);
            ItemData idata = null;
            try
            {
                // Only a fully parsed record is cached; an IOException during parsing falls
                // through to the null return after the finally block closes the stream.
                idata = new ItemData(in);

                itemCache.put(resName, idata);

                return idata;
            }
            catch(IOException e)
            {
            }
            finally
            {
                try
                {
                    if( in != null ){ in.close(); }
                }
                catch(IOException e)
                {
                }
            }
        }

        return null;
    }
//通过ID读取装备数据
   public ItemInfo getEquipData( int id )
    {
        return loadEquipData( String.valueOf(id));
    }

    /**
     * Mirror of loadItemData that parses ItemInfo records into infoCache.
     */
    public ItemInfo loadEquipData( String resName )
    {
        if( infoCache.containsKey(resName))
        {
            return (ItemInfo)infoCache.get(resName);
        }
        else
        {
            InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/"+resName);

            if(is == null)
            {
                return null;
            }

            DataInputStream in = new DataInputStream(is);
            ItemInfo idata = null;
            try
            {
                idata = new ItemInfo(in);

                infoCache.put(resName, idata);

                return idata;
            }
            catch(IOException e)
            {
            }
            finally
            {
                try
                {
                    if( in != null ){ in.close(); }
                }
                catch(IOException e)
                {
                }
            }
        }

        return null;
    }
}
