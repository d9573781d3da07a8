/*
 * Resolves one battle action between two PartyView units and grows heroes' stats after battle.
 * calculate rolls a hit, then a critical roll, then damage, and stores them in three fields that
 * the getters read. The critical flag must be set before calcDamage runs, because damage reads it.
 * attacker.state picks the action kind: 0 uses strength and the equipped weapon, 1 the current
 * skill, 2 an item. apply first rolls to drop the defender's existing effects and then adds new
 * ones. Every random roll draws from BattleConstants.random.
 */
package battle;

import current.Character;
import current.DataCatalog;
import current.Formulas;
import current.ItemData;
import current.ItemInfo;
import current.RPGMIDlet;
import current.SkillData;
import game.Strings;

import java.util.Vector;

public class AttackCalculator {
	
  /**
   * Holds the value returned by calcDamage on the last calculate call, or 0 when the hit roll
   * failed or the damage step threw before returning.
   */
  private int damageDealt;
  private boolean critical = false;
  private boolean hit = false;
  
  /**
   * Shared by all instances. Each apply call resets it to false, and nothing in this class sets it
   * to true.
   */
  public static boolean immune = false;

  /**
   * All three results are reset first, so a miss leaves damage 0 and critical false. calcDamage
   * also changes the defender's HP, so calling this twice for one action deals damage twice.
   */
  public void calculate(PartyView attacker, PartyView defender) {
    System.out.println(attacker.engine.name + "\u044e Lanna" + defender.engine.name);
    hit = false;
    critical = false;
    damageDealt = 0;

    hit = rollHit(attacker, defender, attacker.state);
    
    try {
    if (hit) {
      critical = rollCounter(attacker, defender, attacker.state);
      damageDealt = calcDamage(attacker, defender, attacker.state, attacker.actionId);
    }
    } catch (Exception e) {
    	System.err.println("second hit check err!!");
    }
  }

 
  /**
   * The removal pass runs before the effects are added, so effects applied by this action are
   * never rolled away in the same call. Items never trigger removal, and skills trigger it only
   * when basePower is positive.
   */
  public void apply(PartyView attacker, PartyView defender) {
    AttackCalculator.immune = false;

    switch (attacker.state) {
      case 0:
        filterEffects(defender);
        break;
      case 1:
        if (BattleScreen.instance.curSkill.basePower > 0) {
          filterEffects(defender);
        }
        break;
      case 2:
        break;
    }

    switch (attacker.state) {
      case 0:
        // With nothing in equipment slot 0, the current skill's effect lists are used in place of
        // the weapon's.
        ItemInfo weapon = attacker.engine.getEquipment(0);
        if (weapon != null) {
          Formulas.applyEffects(defender, weapon.extraIds, weapon.extraValues, weapon.statIds, weapon.statValues);
        } else {
          SkillData skill = BattleScreen.instance.curSkill;
          Formulas.applyEffects(defender, skill.extraIds, skill.extraValues, skill.effectIds, skill.effectValues);
        }
        break;
      case 1:
        SkillData skill = BattleScreen.instance.curSkill;
        Formulas.applyEffects(defender, skill.extraIds, skill.extraValues, skill.effectIds, skill.effectValues);
        break;
      case 2:
        ItemData item = BattleScreen.instance.curItem;
        Formulas.applyEffects(defender, item.removeStateIds, item.removeStateChances, item.addStateIds, item.addStateChances);
        break;
    }
  }

  /**
   * nextInt() >>> 16 gives 0..65535, so roll ends up in 1..100. Only state 0 can succeed. For
   * example, a counter rate of 10 with a RATE_CRITICAL total of 150 gives a threshold of 15, so
   * rolls 1..15 are critical.
   */
  private boolean rollCounter(PartyView attacker, PartyView defender, byte type) {
    int roll = BattleConstants.random.nextInt() >>> 16;
    roll %= 100;
    roll += 1;

    int threshold = 0;

    switch (type) {
      case 0:
        threshold = attacker.engine.getCounterRate() * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_CRITICAL) / 100;
        break;
      case 1:
        threshold = 0;
        break;
      case 2:
        threshold = 0;
        break;
    }

    return roll <= threshold;
  }

  /**
   * In state 0 a defender with guard is always hit. Otherwise the threshold is physical attack ×
   * hit rate% − physical defense × evade%, e.g. 90 − 20 = 70, so rolls 1..70 hit, and a threshold
   * at or below 0 always misses. State 1 returns true, and state 2 decides from target type and
   * defender HP alone.
   */
  private boolean rollHit(PartyView attacker, PartyView defender, byte type) {
    int roll = BattleConstants.random.nextInt() >>> 16;
    roll %= 100;
    roll += 1;

    int threshold = 0;

    System.out.println(">Ln Kei Fu Lian \ue4cd" + roll);

    boolean guard = Formulas.hasGuard(defender.items);

    switch (type) {
      case 0:
        if (guard) return true;
        threshold = attacker.engine.getPhysAttack() * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_HIT) / 100
                  - defender.engine.getPhysDefense() * Formulas.getEffectTotal(defender.getItems(), Formulas.RATE_EVADE) / 100;
        System.out.println(">>Ln Kei tactic Jian \ue4cd" + threshold);
        break;
      case 1:
        SkillData skill = BattleScreen.instance.curSkill;
        int magicChance;
        if (skill.basePower >= 0) {
          if (guard) return true;
          magicChance = (skill.targetMask * (attacker.engine.getAgility() * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_HIT) / 100)
              - defender.engine.getLuck() * Formulas.getEffectTotal(defender.getItems(), Formulas.RATE_EVADE) / 100) / 100;
        } else {
          magicChance = 100;
        }

        if (skill.targetType != 3 && skill.targetType != 4) {
          if ((skill.targetType == 2 || skill.targetType == 4) && defender.engine.getHp() == 0) {
            magicChance = 0;
          }
        } else if (defender.engine.getHp() != 0) {
          magicChance = 0;
        }
        // the computed chance is not applied; skills always hit
        return true;
      case 2:
        ItemData item = BattleScreen.instance.curItem;
        int itemChance = (item.hpChange >= 0) ? 100 : item.element;

        // Item target types 3 and 4 reach only defenders at 0 HP. Types 1 and 2 fail on a defender
        // at 0 HP, and any other type always reaches its target.
        if (item.targetType != 3 && item.targetType != 4) {
          if ((item.targetType == 1 || item.targetType == 2) && defender.engine.getHp() == 0) {
            return false;
          }
        } else if (defender.engine.getHp() != 0) {
          return false;
        }
        return true;
    }

    return roll <= threshold;
  }

  /**
   * Subtracts the result from the defender's HP directly and also returns it. In states 1 and 2 a
   * negative result raises HP, while state 0 clamps the result to at least 0.
   */
  public int calcDamage(PartyView attacker, PartyView defender, byte type, int index) {
    int basePower = 0;
    int unusedA = 0;
    int unusedB = 0;
    int unusedC = 0;
    int defensePercent = 0;
    int result = 0;

    switch (type) {
      case 0:
    	  // Attack and defense each add two stats, and each stat is scaled by its own effect-rate
    	  // percentage from the unit's item list.
    	  int attackPower = attacker.engine.getStrength() * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_STRENGTH) / 100 + 
                  attacker.engine.getAttackBonus() * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_ATTACK) / 100;
                  int defensePower = defender.engine.getDefenseBonus() * Formulas.getEffectTotal(defender.getItems(), Formulas.RATE_VITALITY) / 100 + 
                  defender.engine.getDefense() * Formulas.getEffectTotal(defender.getItems(), Formulas.RATE_DEFENSE) / 100;

                  // Calculate base damage
                  basePower = attackPower - (defensePower) / 2;
                  // Example: attack 100 and defense 40 give basePower 100 − 20 = 80 and
                  // adjustedDamage 40. The next step gives defensePercent 160 / 7 = 22.
                  int adjustedDamage = basePower / 2;

                  // Defensive power modifier
                  defensePercent = (defensePower * 8 / 2) / 7;

                  // Determine actual damage
                  if (basePower >= 0) {
                      // An attack weaker than the scaled defense rolls 0..(attack/16 − 2), and the
                      // modulus never drops below 1. For example, attack 20 gives 20/16 − 1 = 0,
                      // which becomes a modulus of 1, so the damage is 0.
                      if (attackPower < defensePercent) {
                          // Weak attack
                          result = (BattleConstants.random.nextInt() >>> 16)
                                   % (((attackPower / 16) - 1) > 0 ? (attackPower / 16 - 1) : 1);
                      } else {
                          // Normal attack
                          int variance = (adjustedDamage > 16) ? adjustedDamage / 16 : 1;

                          // Adds (0..variance−1) × (−1, 0 or 1) and then one more −1, 0 or 1. With
                          // adjustedDamage 40 the variance is 2, so the result falls in 38..42.
                          result = adjustedDamage + 
                                   ((BattleConstants.random.nextInt() >>> 16) % variance)
                                   * ((BattleConstants.random.nextInt() >>> 16) % 3 - 1) + 
                                   (BattleConstants.random.nextInt() >>> 16) % 3 - 1;
                      }
                  } else if (basePower < 0) {
                      // Minimum weak damage
                      result = 1;
                  }

                  // Critical hit multiplier
                  if (critical) {
                      // Doubling happens before the clamp to zero and before HP is reduced.
                      result *= 2;
                  }

                  // Ensure result is non-negative
                  result = result >= 0 ? result : 0;

                  // Apply damage to defender's HP
                  defender.engine.setHp(defender.engine.getHp() - result);

                  // Debugging output
                  System.out.println("\u044e Lanna roots\ue141=" + attackPower + "\u0148 Huang roots\ue141=" + defensePower + " BP=" + adjustedDamage 
                          + "End Shen\ue141=" + result);

        break;
      case 1:
        // The skill is rebuilt from index, which calculate passes as attacker.actionId, rather
        // than read from BattleScreen.instance.curSkill.
        SkillData skill = new SkillData(index);
        if (skill.basePower > 0) {
          // Example: power 50, magic bonus 20 and RATE_MAGIC total 100 give 50 × 120 × 100 / 10000
          // = 60. The 100 cap keeps the (100 − defensePercent) factor from going below zero.
          basePower = skill.basePower * (100 + attacker.engine.getMagicBonusPercent()) * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_MAGIC) / 10000;
          defensePercent = defender.engine.getMagicDefPercent() * Formulas.getEffectTotal(defender.getItems(), Formulas.RATE_MAGIC_DEF) / 100;
          if (defensePercent > 100) defensePercent = 100;
        } else if (skill.basePower < 0) {
          // Negative powers ignore magic defense, so the whole negative amount is applied.
          basePower = skill.basePower * (100 + attacker.engine.getMagicBonusPercent()) * Formulas.getEffectTotal(attacker.getItems(), Formulas.RATE_MAGIC) / 10000;
          defensePercent = 0;
        } else if (skill.basePower == 0) {
        }

        int variance = skill.variance;
        int variation = 0;
        if (variance != 0) {
          // The variation is a percent in −variance..+variance. With variance 10, a power of 60
          // becomes 54..66 before defense is applied.
          variation = (BattleConstants.random.nextInt() >>> 16) % (variance * 2 + 1) - variance;
        }

        basePower += basePower * variation / 100;
        result = basePower * (100 - defensePercent) / 100;

        System.out.println("iPower = " + basePower + "  " + "  iMDef = " + defensePercent + "  iTotal = " + result);

        // The result is returned either way, but HP changes only for target types 3 and 4 or for
        // defenders with HP above 0.
        if ((skill.targetType == 3 || skill.targetType == 4) || defender.engine.getHp() != 0) {
          defender.engine.setHp(defender.engine.getHp() - result);
        }
        break;
      case 2:
        ItemData item = RPGMIDlet.instance.inventory.getItemData(index);
        int damageVariance = 20;
        int randomRange = 0;

        if (item.hpChange > 0) {
          basePower = -1 * item.hpChange;
        } else if (item.hpChange < 0) {
          // Damaging items are reduced by the defender's defense bonus × weight / 20. For example,
          // hpChange −40, bonus 10 and weight 20 give 30.
          basePower = -1 * item.hpChange - defender.engine.getDefenseBonus() * item.weight / 20;
        }

        // With damageVariance 20 the scale is ×1. Positive powers are then halved, so 30 becomes
        // 15, or 30 on a critical.
        int baseDamage = basePower * damageVariance / 20;
        int criticalMultiplier = critical ? 2 : 1;
        int divisor = (basePower > 0) ? 2 : 1;
        baseDamage = baseDamage * criticalMultiplier / divisor;

        // With randomRange 0 the modulus is 1, so randomDamage is always 0.
        int randomDamage = baseDamage * ((BattleConstants.random.nextInt() >>> 16) % (randomRange * 2 + 1) - randomRange) / 100;
        result = baseDamage + randomDamage;

        defender.engine.setHp(defender.engine.getHp() - result);

        if (item.mpChange != 0) {
          int restoreMP = defender.engine.getMp() + item.mpChange;
          defender.engine.setMp(restoreMP);
        }

        // An item that changes only MP reports its MP change negated, so restoring 30 MP returns
        // −30.
        if (item.hpChange == 0) {
          result = -1 * item.mpChange;
        }
        break;
    }

    return result;
  }

  /**
   * Each non-null effect is dropped when a 1..100 roll is at or below its removeChance. After a
   * removal, i and size step back so the element that shifted into slot i is still checked.
   */
  void filterEffects(PartyView unit) {
    Vector vector = unit.getItems();
    int size = vector.size();
    if (vector != null && size > 0) {
      Formulas filter = null;
      for (int i = 0; i < size; i++) {

        if ((filter = (Formulas) vector.elementAt(i)) != null) {
          int dispelChance = 1 + (BattleConstants.random.nextInt() >>> 16) % 100;
          if (dispelChance <= filter.removeChance) {

            vector.removeElementAt(i);
            i--;
            size--;
          }
        }
      }
    }
  }

  /**
   * Repeats while the hero's exp meets the current level's requirement. Each pass spends that exp
   * and raises the level by one. It stops at max level, or when no growth row exists for the next
   * level. Any exception ends it silently and keeps the changes already made.
   */
  public void logStatChanges(Character hero, int gold, Vector messageLog) {
    boolean leveledUp = false;
    if (hero.getLevel() >= hero.getMaxLevel()) return;

    String[] labels = Strings.getStatLabels();

    try {
      do {
        int[] growthData = DataCatalog.getInstance().getGrowth(hero.id, hero.getLevel());
        if (growthData == null) return;

        if (hero.getExp() >= growthData[0]) {
          if (DataCatalog.getInstance().getGrowth(hero.id, hero.getLevel() + 1) == null) return;
          hero.setExp(hero.getExp() - growthData[0]);
          hero.setLevel(hero.getLevel() + 1);

          // leveledUp is true after the first level gained, so the header message is added once
          // per call. levelUpIndex keeps the log position of the first header as long as it is
          // still 0.
          if (!leveledUp) {
            if (BattleScreen.instance.levelUpIndex == 0) {
              BattleScreen.instance.levelUpIndex = messageLog.size();
            }
            messageLog.addElement(hero.name + Strings.getLevelUpLabel());
          }

          // Index 0 of a growth row is both the exp requirement checked above and the value given
          // to setBaseHp. Each stat is read before and after its setter so the log shows the
          // change in the effective value.
          growthData = DataCatalog.getInstance().getGrowth(hero.id, hero.getLevel());
          hero.setBaseHp(growthData[0]);
          int hpDiff = hero.getMaxHp();
          hero.setBaseMp(growthData[1]);
          hero.setHp(hero.calcHpGain(0));
          hpDiff = hero.getMaxHp() - hpDiff;
          if (hpDiff != 0) messageLog.addElement(labels[0] + hpDiff);

          int mpDiff = hero.getMaxMp();
          hero.setBaseMaxMp(growthData[2]);
          hero.setMp(hero.calcMpGain());
          mpDiff = hero.getMaxMp() - mpDiff;
          if (mpDiff != 0) messageLog.addElement(labels[1] + mpDiff);

          int attackDiff = hero.getAttack();
          hero.setBaseAttack(growthData[3]);
          attackDiff = hero.getAttack() - attackDiff;
          if (attackDiff != 0) messageLog.addElement(labels[2] + attackDiff);

          int defDiff = hero.getDefense();
          hero.setBaseDefense(growthData[4]);
          defDiff = hero.getDefense() - defDiff;
          if (defDiff != 0) messageLog.addElement(labels[3] + defDiff);

          int magicDiff = hero.getMagic();
          hero.setBaseMagic(growthData[5]);
          magicDiff = hero.getMagic() - magicDiff;
          if (magicDiff != 0) messageLog.addElement(labels[4] + magicDiff);

          int mDefDiff = hero.getMagicDef();
          hero.setBaseMagicDef(growthData[6]);
          mDefDiff = hero.getMagicDef() - mDefDiff;
          if (mDefDiff != 0) messageLog.addElement(labels[5] + mDefDiff);

          int agilityDiff = hero.getAgility();
          hero.setBaseAgility(growthData[7]);
          agilityDiff = hero.getAgility() - agilityDiff;
          if (agilityDiff != 0) messageLog.addElement(labels[6] + agilityDiff);

          int luckDiff = hero.getLuck();
          hero.setBaseLuck(growthData[8]);
          luckDiff = hero.getLuck() - luckDiff;
          if (luckDiff != 0) messageLog.addElement(labels[7] + luckDiff);

          int cSpDiff = hero.getSpeed();
          hero.setBaseSpeed(growthData[9]);
          cSpDiff = hero.getSpeed() - cSpDiff;
          if (cSpDiff != 0) messageLog.addElement(labels[8] + cSpDiff);

          // For each learn-table row matching the new level, column 2, when not 0, is passed to
          // addSkill and column 1 to setSkill. Only column 1's name is logged.
          int[][] learnset = hero.getLearnTable();
          if (learnset != null) {
            for (int i = 0; i < learnset.length; i++) {
              if (learnset[i][0] == hero.getLevel()) {
                if (learnset[i][2] != 0) {
                  SkillData oldSkill = new SkillData(learnset[i][2]);
                  hero.addSkill(String.valueOf(oldSkill.skillId));
                }
                SkillData newSkill = new SkillData(learnset[i][1]);
                hero.setSkill(String.valueOf(newSkill.skillId));
                messageLog.addElement(Strings.getSkillLearnedLabel() + newSkill.name);
              }
            }
          }

          leveledUp = true;
        } else {
          leveledUp = false;
        }
      } while (leveledUp && hero.getLevel() < hero.getMaxLevel());
    } catch (Exception e) {
    }
  }

  
  /**
   * Both arrays must be non-empty, since each initiative total is divided by its length. Average
   * initiatives of 30 and 20 give a 50 × 30 / 20 = 75% chance. If either average is 0 the chance
   * is 50%.
   */
  public static boolean rollFlee(PartyView[] attackers, PartyView[] defenders) {
	    int attackTotal = 0;
	    int defenseTotal = 0;

	    for (int i = 0; i < attackers.length; i++) {
	      attackTotal += attackers[i].engine.getInitiative();
	    }
	    for (int i = 0; i < defenders.length; i++) {
	      defenseTotal += defenders[i].engine.getInitiative();
	    }

	    attackTotal /= attackers.length;
	    defenseTotal /= defenders.length;

	    int roll = (BattleConstants.random.nextInt() >>> 16) % 100 + 1;
	    int hitChance = 0;

	    hitChance = (attackTotal == 0 || defenseTotal == 0) ? 50 : 50 * attackTotal / defenseTotal;

	    return roll <= hitChance;
	  }

  /**
   * Multiplies base by itself |exp| times, so power(2, −3) returns 8. Results wrap on int
   * overflow.
   */
  public static int power(int base, int exp) {
    int result = 1;
    if (exp == 0) return 1;

    else {
      int absExp = Math.abs(exp);
      for (int i = 0; i < absExp; i++) {
        result *= base;
      }
      return result;
    }
  }

  public AttackCalculator() {
  }

  public void setCritical(boolean value) {
    critical = value;
  }

  public int getDamageDealt() {
    return damageDealt;
  }

  public boolean isCritical() {
    return critical;
  }

  public boolean isHit() {
    return hit;
  }

}
