/*
 * Loads per-unit level tables and keeps them in a single instance that is created on first use.
 * loadTable reads a signed-byte row count, then ten ints for each row, and caches the table under
 * the unit id as a String. getLevelStats maps a level to its row.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Level tables of the party members, /text/Growth/<unitId>: one row of 10 ints per level
 * {next-level EXP, max HP, max MP, attack, defense, magic, magic defence, agility, luck, speed}.
 */
public class DataCatalog
{
    static DataCatalog instance;

    Hashtable tables = new Hashtable();

    public static DataCatalog getInstance()
    {
        if( instance == null )
        {
            instance = new DataCatalog();
        }
        return instance;
    }

    public int[] getGrowth( int unitId, int level )
    {
        return getLevelStats( unitId, level );
    }

    public int[] getLevelStats( int unitId, int level )
    {
        int[][] table = loadTable( unitId );
        // Levels count from 1. For example, with 50 rows, level 50 gives row 49 and level 51 gives
        // null.
        if( level > table.length )
        {
            return null;
        }
        return table[level - 1];
    }

    int[][] loadTable( int unitId )
    {
        String resName = String.valueOf(unitId);
        if( tables.containsKey(resName) )
        {
            return (int[][])tables.get(resName);
        }

        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream("/text/Growth/" + resName);
        DataInputStream in = new DataInputStream(is);
        int[][] table = null;
        try
        {
            byte num = in.readByte();
            table = new int[num][10];
            for( int i=0; i<num; i++ )
            {
                for( int j=0; j<10; j++ )
                {
                    table[i][j] = in.readInt();
                }
            }
            // A table is cached only after all its rows have been read; after an IOException, a
            // later call reads the resource again.
            tables.put(resName, table);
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
        return table;
    }
}
