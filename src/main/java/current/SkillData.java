/*
 * Loads one skill's parameters from the classpath resource /text/Skill/<skillId> in its
 * constructor, reading strings, ints and two id/value lists in a fixed order. The constants group
 * target, element and kind codes; the parsing itself reads none of them.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkillData
{
    public int skillId;
    public String name;
    public String description;
    public int iconFrame;
    public int targetType;
    public int range;
    public int animationId;
    public boolean tinted;
    public int tint;
    public byte tintExtra;
    public int mpCost;
    public int basePower;
    public int speed;
    public int delay;
    public int lifetime;
    public int radius;
    public int damageBonus;
    public int flags;
    public int targetMask;
    public int effectId;
    public int effectChance;
    public int variance;
    public int[] effectIds;
    public byte[] effectValues;
    public int[] extraIds;
    public byte[] extraValues;
    
    public static final int TARGET_SELF = 0;
    public static final int TARGET_ENEMY = 1;
    public static final int TARGET_ALL = 2;
    
    public static final int ELEMENT_NONE = 0;
    public static final int ELEMENT_FIRE = 1;
    public static final int ELEMENT_WATER = 2;
    public static final int ELEMENT_WIND = 3;
    public static final int ELEMENT_EARTH = 4;
    public static final int ELEMENT_LIGHT = 5;
    public static final int ELEMENT_DARK = 6;
    public static final int ELEMENT_HOLY = 7;
    public static final int ELEMENT_COUNT = 8;
    
    public static final int KIND_PHYSICAL = 0;
    public static final int KIND_MAGIC = 1;
    public static final int KIND_HEAL = 2;
    
    
    /**
     * skillId is assigned inside the try but before any read, so it is set even when parsing
     * fails.
     */
    public SkillData( int skillId )
    {
        InputStream  is = Runtime.getRuntime().getClass().getResourceAsStream("/text/Skill/" + skillId);
        DataInputStream in = new DataInputStream(is);    
        // Any Exception during reading is caught, not just IOException, so a failed parse leaves a
        // partly filled object with later fields at their defaults.
        try
        {
            this.skillId = skillId;
            this.name        = in.readUTF();
            this.description = in.readUTF();
            this.iconFrame   = in.readInt();    
            this.targetType  = in.readInt();   
            this.range       = in.readInt();     
            this.animationId = in.readInt();   
            this.tinted      = in.readBoolean();
            
            // The tint int and byte exist in the stream only when this flag is true, so the layout
            // of everything after this point depends on it; when it is false, tint and tintExtra
            // stay 0.
            if( tinted )
            {
                tint       = in.readInt();
                tintExtra  = in.readByte();
            }  
            
            // All of these values are four-byte big-endian ints, unlike the shorts used by the
            // item and monster records.
            mpCost       = in.readInt();    //消耗的MP
            basePower    = in.readInt();
            speed        = in.readInt();   
            delay        = in.readInt();
            lifetime     = in.readInt();
            radius       = in.readInt();
            damageBonus  = in.readInt();   //攻击增加的值
            flags        = in.readInt();  //使用技能的条件
            targetMask   = in.readInt();   
            effectId     = in.readInt();  
            effectChance = in.readInt();  
            variance     = in.readInt(); 
            
            // Each list is a length byte followed by pairs of a four-byte id and a one-byte value;
            // the arrays are always allocated, so a count of 0 gives empty arrays rather than
            // null.
            byte num = in.readByte();
            effectIds    = new int[num];  //相关状态的ID
            effectValues = new byte[num];
            for( int i=0; i<num; i++ )
            {
                effectIds[i]    = in.readInt();    
                effectValues[i] = in.readByte();
            }
            
            num = in.readByte();
            extraIds    = new int[num];  //相关状态的ID
            extraValues = new byte[num];
            for( int i=0; i<num; i++ )
            {
                extraIds[i]    = in.readInt();
                extraValues[i] = in.readByte();
            }  
        }
        catch (Exception e){}
        finally
        {
            try
            {
                if( in != null )
                {
                    in.close();
                    in = null;
                }
            }
            catch(IOException ioe)
            {
            }        
        }  
    }    
}
