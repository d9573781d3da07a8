/*
 * Loads one monster's stats, skill list and drop table from the classpath resource
 * /text/<monsterId> in its constructor. Fields are read in the stream's own order, which differs
 * from the order in which they are declared.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MonsterData
{
	 public int monsterId;
    public String name;
    public String title;
    //基本
    public short hp;
    public short size;
    public short exp;
    public short mp;
    public short magicDefense;
    public  short magic;
    public  short  drop;
    public  short  dropRate;
    public short level;
 //属性
 public   short elementA;
 public   short elementB;
 public   short elementC;
 public   short elementD;
 
    public short speed;
    public short defense;
    public short gold;
    
    public boolean boss;
    public int[] skillIdsArray;//技能ID
		public byte[] skillLevels;//技能等级
		public int[] itemIds;//掉落道具ID
    public byte[] itemRatesArray;//掉落概率
    public short attack;
   
    public MonsterData( int monsterId )
    {
        this.monsterId = monsterId;
        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/" + monsterId);
        DataInputStream in = new DataInputStream(is);    
        // An IOException partway through is swallowed, leaving fields already read in place and
        // the rest at zero or null; the finally block closes the stream either way.
        try
        {
        	// The leading int is read and discarded; monsterId comes from the constructor argument
        	// instead.
        	in.readInt();
            name        = in.readUTF();
            title = in.readUTF();
            hp = in.readShort(); //最大命值
            mp = in.readShort();//最大魔力
            attack = in.readShort();//攻击
            defense = in.readShort();//防御
            magic = in.readShort();//魔法
            magicDefense = in.readShort();//魔防
            speed = in.readShort();// 敏捷
            exp = in.readShort();//经验
            gold = in.readShort();//金钱
            drop = in.readShort();//掉落道具编号
            dropRate = in.readShort();//掉落概率
            level = in.readShort();//等级
            elementA = in.readShort();//属性
            elementB = in.readShort();//属性
            elementC = in.readShort();//属性
            elementD = in.readShort();//属性
            size = in.readShort();//形体
            this.boss = in.readBoolean();//是否为BOSS
           
            // Skills and drops are each a length byte followed by pairs of a four-byte id and a
            // one-byte value. Unlike ItemData, these arrays are always allocated, so a count of 0
            // gives empty arrays rather than null.
            byte num = in.readByte();
            skillIdsArray = new int[num];
            skillLevels = new byte[num];
            for( int i=0; i<num; i++ )
            {
            	skillIdsArray[i]    = in.readInt();
            	skillLevels[i] = in.readByte();
            }
            
            num = in.readByte();
            itemIds = new int[num];
            itemRatesArray = new byte[num];
            for( int j=0; j<num; j++ )
            {
            	itemIds[j]    = in.readInt();
                itemRatesArray[j] = in.readByte();
            }
        }
        catch (IOException e){}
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
