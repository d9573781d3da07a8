/*
 * Builds party members from unit records and keeps the active party in step with them. addStage
 * reads a member's fixed record in file order, then fills its derived stats from the DataCatalog
 * row for the level it read, sets HP and MP to full and appends it. enable, disable and addStage
 * all end by rebuilding party from characters, so membership follows each member's enabled flag.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The party members: characters holds every member, party the members in the party (at most 3).
 * A member is read from /text/Unit/<id>; its stats come from its level table (DataCatalog).
 */
public class StageData
{
    public static final int PARTY_MAX = 3;

    public Vector characters;
    public Vector party;

    public StageData()
    {
        characters = new Vector();
        party = new Vector();
    }

    //读取角色
    public void addStage( int id )
    {
        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/Unit/" + id);
        DataInputStream in = new DataInputStream(is);
        Character c = new Character();
        c.id = id;
        try
        {
            // These reads follow the resource layout field by field, so any change here has to
            // match the data files.
            c.name = in.readUTF();
            c.nameImage = in.readUTF();
            c.descImage = in.readUTF();
            c.imageFile = in.readUTF();
            c.spriteFile = in.readUTF();
            c.raceId = in.readInt();
            c.normalAnimation = in.readInt();
            c.weakAnimation = in.readInt();
            c.deadAnimation = in.readInt();
            c.victoryAnimId = in.readInt();
            c.itemAnimId = in.readInt();
            c.position[0] = in.readInt();
            c.position[1] = in.readInt();
            c.level = in.readInt();
            c.maxLevel = in.readInt();
            c.exp = in.readInt();
            c.hitRate = in.readInt();
            c.evadeRate = in.readInt();
            c.critRate = in.readInt();
            c.firstSkill = in.readInt();
            // This flag decides whether rebuildParty takes the member into the party.
            c.enabled = in.readBoolean();
            // One int per equipment slot, five in all.
            for( int i=0; i<c.equipment.length; i++ )
            {
                c.equipment[i] = in.readInt();
            }

            // The skill count is a signed byte, and each id is stored as its decimal String.
            byte num = in.readByte();
            for( int i=0; i<num; i++ )
            {
                c.skills.addElement( String.valueOf(in.readInt()) );
            }

            num = in.readByte();
            // Each learn row is three ints.
            c.learnTable = new int[num][3];
            for( int i=0; i<num; i++ )
            {
                c.learnTable[i][0] = in.readInt();
                c.learnTable[i][1] = in.readInt();
                c.learnTable[i][2] = in.readInt();
            }
        }
        catch (IOException e){}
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

        // Level stats are taken after the record is closed. For example, level 5 uses row 4, and a
        // level beyond the table's rows gives null.
        int[] stats = DataCatalog.getInstance().getLevelStats(id, c.level);
        c.nextExp = stats[0];
        c.maxHp = stats[1];
        c.maxMp = stats[2];
        c.attack = stats[3];
        c.defense = stats[4];
        c.magic = stats[5];
        c.magicDef = stats[6];
        c.agility = stats[7];
        c.luck = stats[8];
        c.speed = stats[9];
        // A newly loaded member starts with full HP and MP.
        c.hp = c.getMaxHp(0);
        c.mp = c.getMaxMp();

        // Adding the same id twice keeps two entries; findCharacter from 0 returns the earlier
        // one.
        characters.addElement(c);
        rebuildParty();
    }

    public Character getCharacter( int start, int id )
    {
        return findCharacter(start, id);
    }

    //从第start个角色起按ID查找
    public Character findCharacter( int start, int id )
    {
        // start lets a caller skip earlier entries, for example to find a second entry with the
        // same id.
        for( int i=start; i<characters.size(); i++ )
        {
            Character c = (Character)characters.elementAt(i);
            if( c.id == id )
            {
                return c;
            }
        }
        return null;
    }

    //入队
    public void enable( int id )
    {
        // The id has to be loaded already, since the result of findCharacter is used directly.
        findCharacter(0, id).setEnabled(true);
        rebuildParty();
    }

    //离队
    public void disable( int id )
    {
        findCharacter(0, id).setEnabled(false);
        rebuildParty();
    }

    public void rebuildParty()
    {
        // The party is rebuilt from scratch in load order, not join order; for example, with four
        // enabled members, the fourth one loaded is left out.
        party.removeAllElements();
        for( int i=0; i<characters.size(); i++ )
        {
            Character c = (Character)characters.elementAt(i);
            if( c.isEnabled() && party.size() < PARTY_MAX )
            {
                party.addElement(c);
            }
        }
    }
}
