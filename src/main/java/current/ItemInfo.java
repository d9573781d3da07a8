/*
 * Parses one equipment record from a DataInputStream in the same fixed-order way as ItemData, but
 * with its own field layout. Inventory reads maxCount and minCount from it to cap stacking and
 * removal, and reads kind for sortEquipment.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemInfo
{
    // 道具分类
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    /**
     * Compared against the argument of Inventory.sortEquipment to choose which entries move to the
     * front.
     */
    public byte kind;//道具类型
    public int id;//道具ID
    public String name;//名字
    public String text;
    public short hp;
    public short mp;
    public short attack;
    public short defense;
    public short magic;
    public short speed;
   
    public short attackBonus;
    public short defenseBonus;
    public short sellPrice;
    public short level;
    public short stackLimit;
    public short element;
    public short status;
    public short requiredLevel;
    public short maxCount;
    public short minCount;
    public short basePrice;
    public boolean usable;
    public byte count;
    public int[] effectIds;
    public int[] statIds;
    public byte[] statValues;
    public int[] extraIds;//道具ID数组
    public byte[] extraValues;//属性

    public boolean hasTail;
    public String tail;

    /**
     * Every read must stay in this order to match the resource layout; count is a single byte read
     * after usable and before the three lists.
     */
    public ItemInfo( DataInputStream in ) throws IOException
    {
            this.id = in.readInt();
            this.kind = in.readByte();
            this.name = in.readUTF();
            this.text = in.readUTF();

        hp = in.readShort();
        mp = in.readShort();
        attack = in.readShort();
        defense = in.readShort();
        magic = in.readShort();
        speed = in.readShort();
        
        attackBonus = in.readShort();
        defenseBonus = in.readShort();
        sellPrice = in.readShort();
        level = in.readShort();
        stackLimit = in.readShort();
        element = in.readShort();
        status = in.readShort();
        requiredLevel = in.readShort();
        
        maxCount = in.readShort();
        minCount = in.readShort();
        basePrice = in.readShort();
        usable = in.readBoolean();
        count = in.readByte();

        // A length byte of zero or below leaves that array null; the second and third lists
        // interleave a four-byte id with a one-byte value for each entry.
        byte arr1Length = in.readByte();
        if(arr1Length > 0)
        {
            effectIds = new int[arr1Length];
            for( int i=0; i<arr1Length; i++ )
            {
                effectIds[i] = in.readInt();
            }
        }
        
        byte arr2Length = in.readByte();
        if(arr2Length > 0)
        {
            statIds = new int[arr2Length];
            statValues = new byte[arr2Length];
            for( int i=0; i<arr2Length; i++ )
            {
                statIds[i] = in.readInt();
                statValues[i] = in.readByte();
            }
        }        

        byte arr3Length = in.readByte();
        if(arr3Length > 0)
        {
            extraIds = new int[arr3Length];
            extraValues = new byte[arr3Length];
            for( int i=0; i<arr3Length; i++ )
            {
                extraIds[i] = in.readInt();
                extraValues[i] = in.readByte();
            }
        }

        // tail is read only when the flag is true and stays null otherwise.
        hasTail = in.readBoolean();
        if( hasTail )
        {
            tail = in.readUTF();
        }
    }

    /**
     * Builds a record with only name and text set; every numeric field is zero, every array is
     * null and kind is 0.
     */
    public ItemInfo( String n, String t ){ name = n; text = t; }
}
