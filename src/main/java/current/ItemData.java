/*
 * Parses one item record from a DataInputStream into public fields, reading every value in a fixed
 * order that must match the binary layout of the resource. Inventory builds one per id and reads
 * its maxCount and minCount to cap stacking and removal.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemData
{
    // 类型
    public static final byte TYPE_NONE       = 0;
    public static final byte TYPE_WEAPON     = 1;
    public static final byte TYPE_ARMOR      = 2;
    public static final byte TYPE_ACCESSORY  = 3;
    public static final byte TYPE_CONSUMABLE = 4;
    public static final byte TYPE_MATERIAL   = 5;
    public static final byte TYPE_KEY        = 6;
    public static final byte TYPE_OTHER      = 7;
    public static final int TYPE_COUNT      = 8;
    // 稀有度
    public static final byte RARITY_COMMON = 0;
    public static final byte RARITY_RARE   = 1;
    public static final byte RARITY_EPIC   = 2;
    public byte type;//道具类型
    public int id;//道具ID
    public String name;
    public String description;
    public byte rarity;//稀有度

    //物品属性
    public short hpChange;
    public short mpChange;
    public short magic;
    public short speed;
    public short hp;
    public short mp;
    public short price;
    public short weight;
    public short element;
    public short level;
    public short useSkillId;
    /**
     * maxCount is the stack cap applied in Inventory.addItem, and minCount is the floor applied in
     * Inventory.removeFromItems.
     */
    public short maxCount;
    public short minCount;
    public short basePrice;
    public boolean usable;

    public byte targetType; //作用目标类型
    public byte grade; //品质
    public boolean equippable;
    
    public int[] statIds;
    
    public int[] addStateIds;
    public byte[] addStateChances;
    public int[] removeStateIds; //相关状态的ID
    public byte[] removeStateChances;

    public boolean hasTail;
    public String tail;

    /**
     * Fields are read in stream order, not declaration order. DataInputStream reads big-endian
     * integers, and readUTF expects a two-byte length followed by modified UTF-8, so inserting or
     * reordering any read shifts every later field.
     */
    public ItemData( DataInputStream in ) throws IOException
    {
            this.id = in.readInt();
            this.type = in.readByte();
            this.name = in.readUTF();
            this.description = in.readUTF();
            this.rarity = in.readByte();

        this.hpChange = in.readShort();
        mpChange = in.readShort();
        magic = in.readShort();
        speed = in.readShort();
        hp = in.readShort();
        mp = in.readShort();
        price = in.readShort();
        weight = in.readShort();
        element = in.readShort();
        level = in.readShort();
        
        useSkillId = in.readShort();
        maxCount = in.readShort();
        minCount = in.readShort();
        basePrice = in.readShort();
        usable = in.readBoolean();

        targetType = in.readByte();
        grade = in.readByte();
        equippable = in.readBoolean();
        
        // Each list is a signed length byte followed by its entries; a length of zero or below
        // leaves the arrays null rather than empty, so callers must check for null.
        byte arr1Length = in.readByte();
        if( arr1Length > 0 )
        {
            statIds = new int[arr1Length];
            for( int i=0; i<arr1Length; i++ )
            {
                statIds[i] = in.readInt();
            }
        }

        // Entries interleave a four-byte id and a one-byte chance, so the two parallel arrays
        // share the same index.
        byte arr2Length = in.readByte();
        if( arr2Length > 0 )
        {
            addStateIds = new int[arr2Length];
            addStateChances = new byte[arr2Length];
            for( int i=0; i<arr2Length; i++ )
            {
                addStateIds[i] = in.readInt();
                addStateChances[i] = in.readByte();
            }
        }

        byte arr3Length = in.readByte();
        if( arr3Length > 0 )
        {
            removeStateIds = new int[arr3Length];
            removeStateChances = new byte[arr3Length];
            for( int i=0; i<arr3Length; i++ )
            {
                removeStateIds[i] = in.readInt();
                removeStateChances[i] = in.readByte();
            }
        }

        // The trailing string is present only when the flag byte is true; otherwise tail stays
        // null.
        hasTail = in.readBoolean();
        if( hasTail )
        {
            tail = in.readUTF();
        }
    }
}
