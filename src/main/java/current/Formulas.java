/*
 * Describes one status effect read from /text/State/ plus its id, with static helpers that manage
 * a unit's list of active states. applyEffects first removes the listed states by chance, then
 * adds the listed states by chance unless the unit is immune. The other helpers fold over the
 * list: multiplying percentage rates, testing flag bits, applying the per-round HP and MP change,
 * and dropping states whose duration has run out.
 */
package current;

import battle.AttackCalculator;
import battle.BattleConstants;
import battle.BattleScreen;
import battle.PartyView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// 状态（异常状态/辅助状态），战斗中挂在 PartyView.items 里
public class Formulas
{
    // 状态标志
    public static final int FLAG_NO_ACTION = 1;  //无法行动
    public static final int FLAG_GUARD     = 2;  //无法回避，必定命中
    public static final int FLAG_KNOCKOUT  = 4;  //战斗不能，HP归零
    public static final int FLAG_WEAK      = 8;  //虚弱姿势

    // 能力倍率（百分比）的编号
    public static final int RATE_MAX_HP   = 0;
    public static final int RATE_MAX_MP   = 1;
    public static final int RATE_ATTACK   = 2;
    public static final int RATE_DEFENSE  = 3;
    public static final int RATE_MAX_SP   = 4;
    public static final int RATE_SPARE    = 5;
    public static final int RATE_STRENGTH = 6;
    public static final int RATE_VITALITY = 7;
    public static final int RATE_HIT      = 8;
    public static final int RATE_EVADE    = 9;
    public static final int RATE_CRITICAL = 10;
    public static final int RATE_MAGIC    = 11;
    public static final int RATE_MAGIC_DEF = 12;
    /**
     * The number of rate ints each state file holds, in code order 0 through 12.
     */
    public static final int RATE_COUNT    = 13;

    public int id;//状态ID
    public String name;
    public int iconFrame;//state_icon 的帧，-1 不显示
    /**
     * A bit set of the FLAG_ values; hasFlag matches when any active state has the bit.
     */
    public int flags;
    public int removeChance;//受到攻击时解除的概率
    public int duration;//持续回合，0 为战斗结束前一直持续
    public int hpPercent;//每回合损失最大HP的百分比，负数为恢复
    public int mpPercent;//每回合损失最大MP的百分比，负数为恢复
    /**
     * Percent multipliers indexed by the RATE_ codes, where 100 leaves a stat unchanged.
     */
    public int[] rates;
    /**
     * Set from BattleScreen.instance.roundCount whenever the state is applied, and read by
     * applyRoundItems.
     */
    public int startRound;//附加时的回合

    public Formulas( int id )
    {
        InputStream  is = Runtime.getRuntime().getClass().getResourceAsStream("/text/State/" + id);
        DataInputStream in = new DataInputStream(is);
        try
        {
            this.id = id;
            // The read order is the file layout: the name, six ints, then RATE_COUNT rate ints.
            this.name         = in.readUTF();
            this.iconFrame    = in.readInt();
            this.flags        = in.readInt();
            this.removeChance = in.readInt();
            this.duration     = in.readInt();
            this.hpPercent    = in.readInt();
            this.mpPercent    = in.readInt();
            rates = new int[RATE_COUNT];
            for( int i=0; i<RATE_COUNT; i++ )
            {
                rates[i] = in.readInt();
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

    // 按概率解除 removeIds 的状态，再按概率附加 addIds 的状态
    public static void applyEffects( PartyView unit, int[] removeIds, byte[] removeChances, int[] addIds, byte[] addChances )
    {
        Vector items = unit.items;
        if( removeIds != null )
        {
            for( int i=0; i<removeIds.length; i++ )
            {
                // roll returns 1..100, so a chance of 100 always succeeds and 0 never does; for
                // example, a chance of 30 succeeds on rolls 1 to 30.
                if( roll() <= removeChances[i] )
                {
                    for( int j=0; j<items.size(); j++ )
                    {
                        if( ((Formulas)items.elementAt(j)).id == removeIds[i] )
                        {
                            items.removeElementAt(j);
                            // Steps back so the element that moved into slot j is checked too,
                            // which removes consecutive copies.
                            j--;
                        }
                    }
                }
            }
        }
        if( addIds != null )
        {
            for( int i=0; i<addIds.length; i++ )
            {
                // An immune unit skips the roll and sets the static AttackCalculator.immune flag,
                // which this method only ever sets.
                if( isImmune(unit, addIds[i]) )
                {
                    AttackCalculator.immune = true;
                    continue;
                }
                if( roll() <= addChances[i] )
                {
                    // A state that is already present is not added twice; only its startRound is
                    // reset, which restarts its duration.
                    Formulas state = find(items, addIds[i]);
                    if( state == null )
                    {
                        state = new Formulas(addIds[i]);
                        items.addElement(state);
                    }
                    state.startRound = BattleScreen.instance.roundCount;
                }
            }
        }
    }

    // 怪物的 passiveIds 为免疫的状态
    static boolean isImmune( PartyView unit, int id )
    {
        // Ids listed here cannot be added to the unit; null means no immunities.
        int[] ids = unit.engine.passiveIds;
        if( ids == null ) return false;
        for( int i=0; i<ids.length; i++ )
        {
            if( ids[i] == id ) return true;
        }
        return false;
    }

    static Formulas find( Vector items, int id )
    {
        for( int i=0; i<items.size(); i++ )
        {
            Formulas state = (Formulas)items.elementAt(i);
            if( state.id == id ) return state;
        }
        return null;
    }

    static int roll()
    {
        // The unsigned shift gives a non-negative 16-bit value, which is folded into 1..100.
        return (BattleConstants.random.nextInt() >>> 16) % 100 + 1;
    }

    // 所有状态对能力 code 的倍率之积（百分比，无状态为100）
    public static int getEffectTotal( Vector items, int code )
    {
        int total = 100;
        for( int i=0; i<items.size(); i++ )
        {
            // Integer division happens after each step. For example, states at 150 and 50 give
            // 100*150/100 = 150, then 150*50/100 = 75.
            total = total * ((Formulas)items.elementAt(i)).rates[code] / 100;
        }
        return total;
    }

    public static int getRate( Vector items, byte code )
    {
        return getEffectTotal(items, code);
    }

    public static boolean hasFlag( Vector items, int flag )
    {
        for( int i=0; i<items.size(); i++ )
        {
            if( (((Formulas)items.elementAt(i)).flags & flag) != 0 ) return true;
        }
        return false;
    }

    public static boolean hasGuard( Vector items )
    {
        return hasFlag(items, FLAG_GUARD);
    }

    public static boolean isKnockedOut( Vector items )
    {
        return hasFlag(items, FLAG_KNOCKOUT);
    }

    public static boolean isWeakened( Vector items )
    {
        return hasFlag(items, FLAG_WEAK);
    }

    // 回合结束时状态造成的HP/MP变化，扣除后返回HP的损失（负数为恢复）
    public static int computeRoundValue( PartyView unit )
    {
        int hpLoss = 0;
        int mpLoss = 0;
        Vector items = unit.items;
        for( int i=0; i<items.size(); i++ )
        {
            Formulas state = (Formulas)items.elementAt(i);
            // Each state adds its percent of the maximum. For example, max HP 200 with hpPercent 5
            // loses 10, and hpPercent -10 heals 20.
            hpLoss += unit.getMaxHp() * state.hpPercent / 100;
            mpLoss += unit.getMaxMp() * state.mpPercent / 100;
        }
        // Both changes are written through engine, but only the HP loss is returned.
        unit.engine.setHp(unit.engine.getHp() - hpLoss);
        unit.engine.setMp(unit.engine.getMp() - mpLoss);
        return hpLoss;
    }

    // 解除持续回合已满的状态
    public static void applyRoundItems( Vector items, int round )
    {
        for( int i=0; i<items.size(); i++ )
        {
            Formulas state = (Formulas)items.elementAt(i);
            // A duration of 0 never expires. For example, a state added in round 3 with duration 2
            // is removed on a call with round 5 or later.
            if( state.duration > 0 && round - state.startRound >= state.duration )
            {
                items.removeElementAt(i);
                // Steps back so the element shifted into slot i is checked.
                i--;
            }
        }
    }
}
