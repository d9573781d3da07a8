/*
 * Stores one unit's identity, resource names, combat stats, equipment, skills and learn table in
 * fields that package loaders fill directly. Most accessor names do not match the field they
 * touch: setBaseMp writes maxHp, getStr reads nextExp and getSkills returns equipment. Read a call
 * by its field, not by its name. Only the equipment lookup and the attack and defence totals
 * compute anything; they read the non-zero equipment slots through the inventory held by
 * RPGMIDlet.instance.
 */
package current;

import java.util.Vector;

/**
 * A unit in the game: a party member (kept in StageData) or a monster in battle
 * (filled by BattleScreen.loadCharacter). The menus, the battle and the save use
 * several names for one value; those accessors read and write the same field.
 */
public class Character
{
    public static final int EFFECT_COUNT = 3;//掉落数

    public int id;
    public int classId;
    public int raceId;//受击动画
    public String name;//名称
    public String nameImage;//头像图片
    public String descImage;//名字图片
    public String imageFile;//行走图 3x4
    public String spriteFile;//战斗图 32x66 2帧
    public int normalAnimation;
    public int weakAnimation;
    public int deadAnimation;
    public int victoryAnimId;
    public int itemAnimId;

    //掉落 (怪物)
    public int[] effectCodes;
    public int[] effectChances;
    public int[] effectSwitches;
    public int[] passiveIds;

    /**
     * level selects the row of the level table that StageData copies into the stats below when a
     * member is loaded.
     */
    int level;
    int maxLevel;
    int exp;//经验 (怪物: 获得经验)
    /**
     * Comes from column 0 of the level table row for the current level.
     */
    int nextExp;//升级所需经验
    int gold;
    int hp;
    int mp;
    int maxHp;
    int maxMp;
    int attack;
    int defense;
    int magic;
    int magicDef;
    int agility;
    int luck;
    int speed;
    int hitRate;
    int evadeRate;
    int critRate;
    int weight;//逃跑率 (怪物)
    int stamina;
    int rank;
    int slotCount;
    int firstSkill;//普通攻击

    /**
     * StageData.rebuildParty takes only enabled members, and at most three of them.
     */
    boolean enabled;//在队伍中

    /**
     * Skill ids are stored as decimal Strings because StageData converts each int it reads, so
     * addSkill and its aliases take strings.
     */
    Vector skills = new Vector();//技能ID
    Vector skillWeights = new Vector();
    /**
     * Five slots of item ids, where 0 means an empty slot.
     */
    int[] equipment = new int[5];//装备ID
    int[][] learnTable;//{等级, 新技能, 旧技能}
    int[] position = new int[2];

    public Character()
    {
    }

    //生命
    public int getHp(){ return hp; }
    public int getCurrentHp(){ return hp; }
    public void setHp( int value ){ hp = value; }
    public void setValue( int value ){ hp = value; }
    public int getStat(){ return hp; }

    //魔力
    public int getMp(){ return mp; }
    public void setMp( int value ){ mp = value; }
    /**
     * refresh and the recovery pair write current mp, not a regeneration amount.
     */
    public void refresh( int value ){ mp = value; }
    public int getRecovery(){ return mp; }
    public void setRecovery( int value ){ mp = value; }

    //生命上限
    public int getMaxHp(){ return maxHp; }
    public void setMaxHp( int value ){ maxHp = value; }
    public void setBaseMp( int value ){ maxHp = value; }
    public int getVit(){ return maxHp; }
    public void setVit( int value ){ maxHp = value; }
    public int getPhysicalResistance(){ return maxHp; }
    public void setPhysicalResistance( int value ){ maxHp = value; }
    public int getMaxHp( int type ){ return maxHp; }
    public int getBaseHp( int type ){ return maxHp; }
    public int getFullHp( int type ){ return maxHp; }
    public int calcHpGain( int type ){ return maxHp; }
    public int getValue( int type ){ return maxHp; }

    //魔力上限
    public int getMaxMp(){ return maxMp; }
    public void setMaxMp( int value ){ maxMp = value; }
    public void setBaseMaxMp( int value ){ maxMp = value; }
    public int getAgi(){ return maxMp; }
    public void setAgi( int value ){ maxMp = value; }
    public int getMagicalEvade(){ return maxMp; }
    public void setMagicalEvade( int value ){ maxMp = value; }
    public int getBaseMp(){ return maxMp; }
    public int getFullMp(){ return maxMp; }
    public int calcMpGain(){ return maxMp; }
    public int getState(){ return maxMp; }

    //等级
    public int getLevel(){ return level; }
    public void setLevel( int value ){ level = value; }
    /**
     * getBreaker and setBreaker are the level; getBonus returns maxLevel.
     */
    public int getBreaker(){ return level; }
    public void setBreaker( int value ){ level = value; }
    public int getMaxLevel(){ return maxLevel; }
    public int getBonus(){ return maxLevel; }

    //经验
    public int getExp(){ return exp; }
    public void setExp( int value ){ exp = value; }
    /**
     * setGrowth writes exp. The getStr/setStr pair, setBaseHp and the steal pair hold nextExp
     * instead.
     */
    public void setGrowth( int value ){ exp = value; }
    public int getStr(){ return nextExp; }
    public void setStr( int value ){ nextExp = value; }
    public void setBaseHp( int value ){ nextExp = value; }
    public int getSteal(){ return nextExp; }
    public void setSteal( int value ){ nextExp = value; }

    //金钱
    public int getGold(){ return gold; }
    public void setGold( int value ){ gold = value; }
    /**
     * The shield pair holds gold.
     */
    public int getShield(){ return gold; }
    public void setShield( int value ){ gold = value; }

    //攻击
    public int getAttack(){ return attack; }
    public void setAttack( int value ){ attack = value; }
    public void setBaseAttack( int value ){ attack = value; }
    public int getDamage(){ return attack; }
    public void setDamage( int value ){ attack = value; }
    public int getStrength(){ return attack; }
    /**
     * Sums attackBonus over all five slots and skips empty ones. For example, a base of 20 with
     * items giving 5 and 3 makes getTotalAttack return 28.
     */
    public int getAttackBonus()
    {
        int total = 0;
        for( int i=0; i<equipment.length; i++ )
        {
            ItemInfo info = getEquipment(i);
            if( info != null ){ total += info.attackBonus; }
        }
        return total;
    }
    //攻击力: 基础攻击 + 装备 (状态画面的 ATK)
    public int getTotalAttack(){ return attack + getAttackBonus(); }

    //防御
    public int getDefense(){ return defense; }
    public void setDefense( int value ){ defense = value; }
    public void setBaseDefense( int value ){ defense = value; }
    public int getArmour(){ return defense; }
    public void setArmour( int value ){ defense = value; }
    /**
     * getInt returns defence, not magic.
     */
    public int getInt(){ return defense; }
    /**
     * Works like getAttackBonus, summing defenseBonus instead.
     */
    public int getDefenseBonus()
    {
        int total = 0;
        for( int i=0; i<equipment.length; i++ )
        {
            ItemInfo info = getEquipment(i);
            if( info != null ){ total += info.defenseBonus; }
        }
        return total;
    }
    //防御力: 基础防御 + 装备 (状态画面的 DEF)
    public int getTotalDefense(){ return defense + getDefenseBonus(); }

    //魔法
    public int getMagic(){ return magic; }
    public void setMagic( int value ){ magic = value; }
    public void setBaseMagic( int value ){ magic = value; }
    public void setMagicAtk( int value ){ magic = value; }
    public int getMagicalCC(){ return magic; }
    public void setMagicalCC( int value ){ magic = value; }
    /**
     * Returns the raw magic stat, whatever the name suggests about a percentage.
     */
    public int getMagicBonusPercent(){ return magic; }

    //魔防
    public int getMagicDef(){ return magicDef; }
    public void setMagicDef( int value ){ magicDef = value; }
    public void setBaseMagicDef( int value ){ magicDef = value; }
    public int getSpirit(){ return magicDef; }
    public void setSpirit( int value ){ magicDef = value; }
    /**
     * The Dex pair and every resistance getter in this group read magic defence.
     */
    public int getDex(){ return magicDef; }
    public void setDex( int value ){ magicDef = value; }
    public int getResistance(){ return magicDef; }
    public int getMagicalResistance(){ return magicDef; }
    public void setMagicalResistance( int value ){ magicDef = value; }
    public int getMagicDefPercent(){ return magicDef; }

    //敏捷
    public int getAgility(){ return agility; }
    public void setAgility( int value ){ agility = value; }
    public void setBaseAgility( int value ){ agility = value; }
    public int getAvoid(){ return agility; }
    public void setAvoid( int value ){ agility = value; }

    //幸运
    public int getLuck(){ return luck; }
    public void setLuck( int value ){ luck = value; }
    public void setBaseLuck( int value ){ luck = value; }
    /**
     * The evasion pair holds luck, while evadeRate is a separate field in the group below.
     */
    public int getEvasion(){ return luck; }
    public void setEvasion( int value ){ luck = value; }

    //速度
    public int getSpeed(){ return speed; }
    public void setSpeed( int value ){ speed = value; }
    public void setBaseSpeed( int value ){ speed = value; }
    public int getBaseSp(){ return speed; }
    public int getInitiative(){ return speed; }

    //命中 回避 暴击
    public int getHitRate(){ return hitRate; }
    public void setHitRate( int value ){ hitRate = value; }
    public int getPhysAttack(){ return hitRate; }
    public void setEvadeRate( int value ){ evadeRate = value; }
    public int getPhysicalEvade(){ return evadeRate; }
    public void setPhysicalEvade( int value ){ evadeRate = value; }
    public int getPhysDefense(){ return evadeRate; }
    public void setCritRate( int value ){ critRate = value; }
    public int getPhysicalCC(){ return critRate; }
    public void setPhysicalCC( int value ){ critRate = value; }
    public int getCounterRate(){ return critRate; }

    //怪物
    public void setWeight( int value ){ weight = value; }
    public int getActionChance(){ return weight; }
    /**
     * stamina, rank and slotCount have setters but no getter in this class.
     */
    public void setStamina( int value ){ stamina = value; }
    public void setRank( int value ){ rank = value; }
    public void setSlotCount( int value ){ slotCount = value; }
    public void setFirstSkill( int value ){ firstSkill = value; }
    /**
     * The default action, action id and map effect names all read the first skill.
     */
    public int getDefaultAction(){ return firstSkill; }
    public int getActionId(){ return firstSkill; }
    public int getMapEffect(){ return firstSkill; }
    public void setMapEffect( int value ){ firstSkill = value; }

    //是否在队伍中
    public boolean isEnabled(){ return enabled; }
    public boolean isAvailable(){ return enabled; }
    public void setEnabled( boolean value ){ enabled = value; }
    public boolean isBoosted(){ return enabled; }
    public void setBoosted( boolean value ){ enabled = value; }
    /**
     * value 1 matches an enabled unit and any other value matches a disabled one; for example,
     * meetsRequirement(0) is true for a member outside the party.
     */
    public boolean meetsRequirement( int value ){ return enabled == (value == 1); }

    //技能
    public Vector getSkillIds(){ return skills; }
    /**
     * getItems and getMagicNames return the same skill vector, so a change through any of them
     * changes the skill list. setMagicNames replaces that list.
     */
    public Vector getItems(){ return skills; }
    public Vector getMagicNames(){ return skills; }
    public void setMagicNames( Vector value ){ skills = value; }
    public void addSkill( String skillId ){ skills.addElement(skillId); }
    public void setSkill( String skillId ){ skills.addElement(skillId); }
    public void addLearned( String skillId ){ skills.addElement(skillId); }
    public void setLabel( String skillId ){ skills.addElement(skillId); }
    /**
     * Returns the number of skills, not a skill id.
     */
    public int getSkill(){ return skills.size(); }
    public Vector getSkillWeights(){ return skillWeights; }
    public int[][] getLearnTable(){ return learnTable; }

    //装备
    public int[] getEquipment(){ return equipment; }
    /**
     * getSkills returns the equipment array. setSkill(int, int) writes an equipment slot, while
     * setSkill(String) adds a skill.
     */
    public int[] getSkills(){ return equipment; }
    public int[] getEquipIds(){ return equipment; }
    /**
     * slot has to be in 0..4.
     */
    public void setEquipment( int slot, int equipId ){ equipment[slot] = equipId; }
    public void setSkill( int slot, int equipId ){ equipment[slot] = equipId; }
    public ItemInfo getEquipment( int slot )
    {
        // An empty slot returns null without asking the inventory, so the bonus sums skip it.
        if( equipment[slot] == 0 )
        {
            return null;
        }
        return RPGMIDlet.instance.inventory.getEquipData( equipment[slot] );
    }
    /**
     * The byte is used directly as the slot index.
     */
    public ItemInfo getEquipped( byte kind ){ return getEquipment(kind); }
    public ItemInfo findEquipped( int slot ){ return getEquipment(slot); }

    /**
     * Returns the array itself, so callers can change the stored position through it.
     */
    public int[] getPosition(){ return position; }
}
