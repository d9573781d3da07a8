/*
 * Holds a set of SaveWriter commands that run once in battle when their conditions hold. Up to
 * three conditions exist: a round number, an ally's HP percent, and a monster slot's HP percent. A
 * condition is enabled by passing any value other than −1. isSatisfied requires every enabled
 * condition and reads live state from BattleScreen.instance. runEffects executes each enabled
 * command by commandType and then disables it. The group goes inactive once no command is left
 * enabled.
 */
package battle;

import java.util.Vector;

public class StatusEffectGroup {

  private boolean useTurn = false;
  private boolean useMemberHp = false;
  private boolean useSlotHp = false;

  private int turn;
  private int memberId;
  private int slotIndex;
  private int memberHpPercent;
  private int slotHpPercent;

  boolean active = false;

  Vector effects;

  /**
   * A group built with all three selectors set to −1 stays inactive, so isSatisfied returns false
   * for it.
   */
  public StatusEffectGroup(int turn, int memberId, int memberHpPercent, int slotIndex, int slotHpPercent) {
    if (turn != -1) {
      useTurn = true;
      active = true;
      this.turn = turn;
    }
    if (memberId != -1) {
      useMemberHp = true;
      active = true;
      this.memberId = memberId;
      this.memberHpPercent = memberHpPercent;
    }
    if (slotIndex != -1) {
      useSlotHp = true;
      active = true;
      this.slotIndex = slotIndex;
      this.slotHpPercent = slotHpPercent;
    }
  }

  public boolean isSatisfied() {
    if (active == false) return false;

    int i = 0; // current party index being checked

    // MEMBER CONDITIONS
    boolean turnCond = false;
    boolean memberCond = false;
    boolean slotCond = false;

    if (useTurn) {
      // The turn condition holds only when roundCount exactly equals turn.
      if (BattleScreen.instance.roundCount == turn) turnCond = true;
    }
    if (useMemberHp) {
      PartyView[] allies = BattleScreen.instance.allies;
      for (i = 0; i < allies.length; i++) {
        if (allies[i].engine.id == memberId) {

          // Integer percent: 45 of 120 HP gives 4500 / 120 = 37, which meets a threshold of 40.
          // The condition holds if any ally with the matching id qualifies.
          if ((allies[i].engine.getHp() * 100 / allies[i].getMaxHp()) <= memberHpPercent) {

            memberCond = true;
          }
        }
      }
    }

    if (useSlotHp) {
      PartyView[] monsters = BattleScreen.instance.monsters;
      // slotIndex must lie within the monsters array.
      if ((monsters[slotIndex].engine.getHp() * 100 / monsters[slotIndex].getMaxHp()) <= slotHpPercent) {

        slotCond = true;
      }
    }

    // Non-short-circuit & joins the three results, and a disabled condition counts as true.
    return (useTurn ? turnCond : true)
           & (useMemberHp ? memberCond : true)
           & (useSlotHp ? slotCond : true);
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  public void addEffect(SaveWriter effect) {
    if (effects == null) effects = new Vector();
    effects.addElement(effect);
  }

  public Vector getEffects() {
    return effects;
  }

  /**
   * At least one addEffect call must come first, or effects is null. Every listed commandType
   * disables its command after running. Any other type stays enabled and keeps the group active.
   */
  public void runEffects() {
    SaveWriter effect;
    boolean done = false;
    for (int i = 0; i < effects.size(); i++) {
      effect = (SaveWriter) effects.elementAt(i);

      if (effect.isEnabled()) {
        switch (effect.commandType) {
          case 0:
            effect.endBattle();
            effect.setEnabled(false);
            break;
          case 15:
            effect.reviveMonster();
            effect.setEnabled(false);
            break;
          case 10:
            effect.changeMonsterHp();
            effect.setEnabled(false);
            break;
          case 21:
            effect.shakeLayer();
            effect.setEnabled(false);
            break;
          case 16:
            effect.changeMonsterState();
            effect.setEnabled(false);
            break;
          case 5:
            effect.changeAllyState();
            effect.setEnabled(false);
            break;
          case 1:
            effect.splitTextToDialog();
            effect.setEnabled(false);
            break;
          case 17:
            effect.restoreAllies();
            effect.setEnabled(false);
            break;
          case 18:
            effect.restoreMonsters();
            effect.setEnabled(false);
            break;
          case 13:
            effect.adjustMonsterStat();
            effect.setEnabled(false);
            break;
          case 6:
            effect.changeAllyHp();
            effect.setEnabled(false);
            break;
          case 22:
            effect.forceAction();
            effect.setEnabled(false);
            break;
          case 7:
            effect.changeAllyMp();
            effect.setEnabled(false);
            break;
          case 11:
            effect.changeMonsterMp();
            effect.setEnabled(false);
            break;
          case 20:
            effect.playSprite();
            effect.setEnabled(false);
            break;
          case 3:
            effect.changeBackground();
            effect.setEnabled(false);
            break;
          case 23:
            effect.setMenuOpen();
            effect.setEnabled(false);
            break;
          case 19:
            effect.replaceUnit();
            effect.setEnabled(false);
            break;
          case 24:
            effect.setMenuClosed();
            effect.setEnabled(false);
            break;
          case 4:
            effect.adjustMemberStat();
            effect.setEnabled(false);
            break;
          case 12:
            effect.toggleFlag();
            effect.setEnabled(false);
            break;
          case 9:
            effect.changeEquipment();
            effect.setEnabled(false);
            break;
          case 2:
            effect.playMusic();
            effect.setEnabled(false);
            break;
          case 8:
            effect.transformMonster();
            effect.setEnabled(false);
            break;
        }
      }
      done |= effect.isEnabled();
    }

    if (!done) active = false;
  }

  /**
   * Returns true at the first active group. A null vector gives false.
   */
  public static boolean hasActive(Vector vector) {
    if (vector == null) return false;

    StatusEffectGroup group = null;
    for (int i = 0; i < vector.size(); i++) {
      group = (StatusEffectGroup) vector.elementAt(i);
      if (group.active) {
        return true;
      }
    }
    group = null;

    return false;
  }

  /**
   * The vector must not be null.
   */
  public static int countEffects(Vector vector) {
    return vector.size();
  }
}
