/**
 * Keeps each item kind's state in slotStates, the four equip slots and the flags and
 * battleArtifacts list that follow from what is equipped. equipItem checks the kind's state, frees
 * the target slot, records the kind and sets the kind's effect. unequipSlot undoes each of those
 * effects in the same way. activate starts a battle action for a kind. slotStates and
 * battleArtifacts have no initializer here, so they must be assigned before these methods run.
 */
public final class ItemTable {
   static short[] iconImages = new short[]{217, 214, 218, 209, 208, 212, 216, 211, 213, 215, 207, 210,
         341, 342, 343, 344, 345, 346, 347, 348, 349, 350};
   static String[] names = null;
   static String[] descriptions = null;
   static byte[] energyCosts;
   /**
    * Four slots, each holding an equipped kind or -1 for empty; unequipSlot returns early on -1.
    */
   static byte[] equippedSlots = new byte[]{-1, -1, -1, -1};
   /**
    * Indexed by kind: 0 or 1 makes equipItem refuse, 2 means free to equip, 3 means equipped; it
    * must cover index 21 because unequipSlot reads slotStates[21].
    */
   static byte[] slotStates;
   static byte[] initialStates;
   /**
    * Holds the equipped kinds among 1, 2, 3, 4, 6 and 8, kept by appendByte in equipItem and
    * removeByte in unequipSlot.
    */
   static byte[] battleArtifacts;
   static boolean item0Active = false;
   static boolean item7Active = false;
   static boolean item9Active = false;
   static boolean item20Active = false;
   static byte phase = 0;
   /**
    * Shared by kinds 10 and 21; either one sets it to 2.
    */
   static byte mode = 0;
   static boolean encounterToggleEquipped = false;
   static boolean item11Active = false;
   static final byte ITEM_KIND_0 = 0;
   static final byte ITEM_KIND_4 = 4;
   static final byte ITEM_KIND_7 = 7;
   static final byte ITEM_KIND_2 = 2;
   static final byte ITEM_KIND_8 = 8;
   static final byte ITEM_KIND_1 = 1;
   static final byte ITEM_KIND_9 = 9;
   static final byte ITEM_KIND_6 = 6;
   static final byte ITEM_KIND_10 = 10;
   static final byte ITEM_KIND_5 = 5;
   static final byte ITEM_KIND_3 = 3;
   static final byte ITEM_KIND_11 = 11;
   static final byte ITEM_KIND_20 = 20;
   static final byte ITEM_KIND_21 = 21;

   static void unlock(int kind) {
      // Sets state 2 whatever the current state is, and leaves equippedSlots untouched.
      slotStates[kind] = 2;
   }

   /**
    * Every kind except 2 ends by forcing NPC state 4 and refreshing; kind 2 returns early and
    * keeps state 16.
    */
   static void activate(int kind) {
      switch(kind) {
      case 1:
         GameScreen.battle.setSkillAction(45, -1, 0);
         break;
      case 2:
         GameScreen.battle.setState((byte)16);
         return;
      case 3:
         GameScreen.battle.setSkillAction(44, -1, 0);
         break;
      case 4:
      case 6:
         GameScreen.battle.setSkillAction(2, -1, 0);
         break;
      case 5:
      case 7:
      default:
         break;
      case 8:
         // Kinds 5, 7 and any kind not listed set no skill action but still reach setState(4).
         GameScreen.battle.setSkillAction(0, -1, 0);
      }

      GameScreen.battle.setState((byte)4);
      GameScreen.battle.resetTargetCursor();
   }

   static boolean equipItem(int kind, int slot) {
      // States outside 0 to 3 match no case and go straight to equipping without freeing the slot.
      // Example: kind 7 in state 2 into slot 2 that holds kind 0 frees slot 2 (item0Active false,
      // slotStates[0] becomes 2), then stores 7, sets slotStates[7] to 3 and item7Active, and
      // returns true.
      switch(slotStates[kind]) {
      case 0:
      case 1:
         GameView.showText("\u9700\u5b8c\u6210#B\u5267\u60c5#A\u83b7\u5f97\uff01");
         return false;
      case 2:
         // Frees whatever kind already sits in the target slot, so that kind goes back to state 2
         // and loses its flag or list entry before it is replaced.
         unequipSlot(slot);
         break;
      case 3:
         GameView.showText("\u5df2\u88c5\u5907\uff01");
         return false;
      }

      // Kinds go up to 21, so the byte cast keeps the value.
      equippedSlots[slot] = (byte)kind;
      slotStates[kind] = 3;
      switch(kind) {
      case 0:
         item0Active = true;
         break;
      case 1:
         // These kinds are tracked in the battleArtifacts list; unequipSlot removes the same byte, so
         // both switches must list the same kinds.
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 2:
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 3:
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 4:
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 5:
         // Kind 5 is the only kind that also shows the bomb and a text hint when equipped.
         encounterToggleEquipped = true;
         GameScreen.bombVisible = true;
         GameView.showText("0\u952e\u5f00\u542f/\u5173\u95ed\u9047\u654c");
         break;
      case 6:
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 7:
         item7Active = true;
         break;
      case 8:
         battleArtifacts = GameScreen.appendByte(battleArtifacts, (byte)kind);
         break;
      case 9:
         item9Active = true;
         break;
      case 10:
         // Kind 10 sets both phase and mode to 2, while kind 21 sets only mode; unequipping either
         // resets mode to 0 only when the other is not equipped.
         phase = 2;
         ItemTable.mode = 2;
         break;
      case 11:
         item11Active = true;
         break;
      case 20:
         item20Active = true;
         break;
      case 21:
         ItemTable.mode = 2;
      }

      return true;
   }

   static void unequipSlot(int slot) {
      // Slot must be 0 to 3; a kind of -1 is an empty slot and needs no undo.
      byte kind = equippedSlots[slot];
      if(kind == -1) {
         return;
      }

      // The state returns to 2 before the effect switch, so the kind can be equipped again at
      // once.
      slotStates[kind] = 2;
      equippedSlots[slot] = -1;
      switch(kind) {
      case 0:
         item0Active = false;
         break;
      case 1:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 2:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 3:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 4:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 5:
         encounterToggleEquipped = false;
         GameScreen.bombVisible = false;
         break;
      case 6:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 7:
         item7Active = false;
         break;
      case 8:
         battleArtifacts = GameScreen.removeByte(battleArtifacts, kind);
         break;
      case 9:
         item9Active = false;
         break;
      case 10:
         phase = 0;
         // Example: with kinds 10 and 21 both equipped, removing 10 sets phase to 0 but mode stays
         // 2 because slotStates[21] is still 3.
         if(slotStates[21] != 3) {
            ItemTable.mode = 0;
         }
         break;
      case 11:
         item11Active = false;
         break;
      case 20:
         item20Active = false;
         break;
      case 21:
         if(slotStates[10] != 3) {
            ItemTable.mode = 0;
         }
      }

   }
}
