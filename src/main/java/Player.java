/**
 * Runs the player's per-frame behaviour as a state machine over integer state ids. setState starts
 * the animation, velocity and bookkeeping of a new state, and the final switch in update advances
 * whichever state is current. Before that switch, update ticks the shared timers, starts automatic
 * reloads, applies projectile hits, picks an aim-assist target, regenerates energy and health,
 * drains stamina and charge, and uses healing items. Walking goes through tryMove, which sets
 * velocity from held input, then checkCollision, which may cancel motion or set turnMode, then
 * moveStep, which applies the step and snaps or slides. Weapon ammunition lives in the slots
 * triples keyed by currentSlot, whose rows in Tables.slotStats and groups of four ids pick damage,
 * costs and animations. Many fields are static, and several methods read them or the accessory
 * through GameState.player, so their results depend on that instance rather than on this one.
 */
final class Player extends Actor {
   // Camera clamp rectangle in pixels: left, top, right, bottom.
   public static int[] cameraBounds = new int[4];
   /**
    * Aim target kept by the aim-assist pass in update, which replaces or clears it each frame; the
    * firing states aim at it and several states turn to face it.
    */
   Actor target;
   /**
    * When set, fire input in states 2, 8, 6 and 9 enters state 49 instead of a normal attack;
    * state 49 deals 9999 damage if the actor is a stunned type 1 or a downed type 22, then clears
    * the field.
    */
   Actor finishTarget;
   Actor partner;
   /**
    * Recorded by setTether; state 35 plays animation 9 on it once the attack box appears and then
    * forgets it.
    */
   Actor trapActor;
   /**
    * Non-null means isOnBoard, which drops the movement speed to 512 and makes the vertical slide
    * scan use the body box edges; respawn clears it.
    */
   Actor carrier;
   Actor companion;
   /**
    * Set to y after updateBase, zeroed before the state switch, and filled from y again at the end
    * of update if it is still zero.
    */
   int frameStartY;
   int lives;
   /**
    * While false, startAttack returns at once and state 37 stops firing; setTether, resetState and
    * initLevel set it.
    */
   boolean canAct = true;
   /**
    * While false, update clears input mask 16350 every frame, the mask tryMove tests for held
    * movement; initLevel sets it to true.
    */
   private boolean inputLocked = true;
   /**
    * startAttack does nothing while this is false; resetState sets it to true.
    */
   private boolean idle = true;
   /**
    * Set by checkCollision to 1..4 to slide up, down, left or right past a corner, and read by
    * moveStep; 0 means no slide, and update clears it in every state except 3 and 7.
    */
   private int turnMode = 0;
   /**
    * When false, checkCollision zeroes each blocked velocity component and discards any slide, so
    * corner sliding happens only while this is true.
    */
   private boolean stopOnBlock;
   /**
    * Shared by two states: state 7 adds deltaTime and becomes a walk once it reaches 1500, and
    * state 14 counts frames and falls after more than 32.
    */
   private int counter = 0;
   /**
    * Slot id from 0 to 23, or -1 for none; ids 4k to 4k+3 form group k for the isSlotGroup tests,
    * and the id times 5 picks the row in Tables.slotStats.
    */
   int currentSlot;
   /**
    * 0, 1 or 2, as tested by isBaseForm, isFirstForm and isSecondForm; tickForm uses it to choose
    * which special state a press starts.
    */
   private int formState;
   // 24 entries of three ints each: slot id, current amount, reserve amount.
   int[] slots = new int[72];
   /**
    * Counts consecutive frames in which isFireHeld saw mask 16416 held, and drops to 0 on the
    * first frame it is not.
    */
   private int fireHeldFrames = 0;
   /**
    * -1 means unset; values 1, 2, 3 and 4 switch on the defense, attack, speed and regen effects,
    * which are tested through GameState.player.
    */
   private int accessory;
   private int altAccessory;
   /**
    * Counts down once per update and is clamped at 0; while it is positive takeDamage ignores
    * every hit, and startInvulnerable never extends a running count.
    */
   public int invulnTimer = 0;
   /**
    * While positive, hits still play sounds and knock back but take no health; revive items and
    * the elixir start it.
    */
   public int stunTimer = 0;
   private int phase;
   /**
    * Makes computeSpeed return 0 unless the player stands on a platform, cancels applyFacingAccel,
    * blocks dashing and stops the dash state.
    */
   private boolean frozen = false;
   /**
    * Static count of consecutive frames that met the idle-reload condition; a reload starts when
    * it reaches 32, and takeDamage resets it.
    */
   private static int idleReloadFrames = 0;
   /**
    * Angle toward the target, refreshed by aim assist; startAttack turns the player to it when
    * there is a target and copies it into lastFacing.
    */
   private int aimAngle;
   /**
    * Angle the firing states launch shots along when no target-specific angle applies.
    */
   private int lastFacing;
   /**
    * Static switch for energy regeneration and for the state 34 special in tickForm;
    * setFormState(0) turns it on and initLevel turns it off.
    */
   private static boolean boostActive = false;
   /**
    * Recomputed each update as health at or below one fifth of maximum, e.g. 20 or less for a
    * maximum of 100.
    */
   boolean lowHealth;
   /**
    * Static; while on, update takes one stamina per frame and, once stamina is 0, ten health per
    * frame.
    */
   private static boolean fastMode = false;
   /**
    * Both effects are created lazily by the first healing item used and are advanced each frame
    * while the player is on screen.
    */
   static Effect sparkEffect;
   static Effect smokeEffect;
   static int attackPower;
   static int defensePower;
   /**
    * While bonusTimer is above 0, getDamage multiplies damage by (100 + bonusPercent) / 100, so
    * 100 doubles it; update lowers the timer by one per frame.
    */
   static int bonusPercent;
   private static int bonusTimer;
   /**
    * Counted down once per update and zeroed by initLevel.
    */
   private static int rageTimer;
   /**
    * While positive, computeSpeed skips the platform test, so standing on one no longer slows the
    * player.
    */
   private static int coolTimer;
   /**
    * Direction held while riding; -1 until startRideAnim first sets it, and kept when input points
    * into a closed direction.
    */
   int chosenDir;
   /**
    * Bit 1 << dir for each of directions 0, 2, 4 and 6 that computeOpenDirs found open, e.g. 0x44
    * for a corridor open to the right and left.
    */
   private int openDirs;
   /**
    * Same bit layout as openDirs, built by startRideAnim from the signs of vx and vy.
    */
   private int moveDirs;
   /**
    * Angle to the actor being tested in the aim-assist loop, copied to aimAngle when that actor
    * becomes or stays the target.
    */
   private int candidateAngle;
   /**
    * While not -1, aim assist keeps the current target and only refreshes aimAngle; update resets
    * it to -1 whenever the target stops being valid.
    */
   private static int targetLock = -1;
   /**
    * See hasComboLeft; states 46 and 47 set it to 3 and tickCombo moves it.
    */
   private int comboFrames = 3;
   /**
    * Frames that state 42 skips for upgrade levels 1, 2 and 3, one row per level.
    */
   private static int[][] comboPaths = { { 1, 2 }, { 1, 2, 4, 6 }, { 1, 2, 4, 5, 6 } };
   /**
    * Static fall distance in fixed point at which state 24 becomes fatal; setMaxDistance(0) gives
    * 51200, which is 200 pixels with 8 fraction bits.
    */
   private static int maxDistance;
   /**
    * Set by setState(24) when the fall reaches maxDistance, and read when the fall animation ends.
    */
   private boolean fatalFall = false;
   /**
    * Start, control and end points of the quadratic curve that states 26, 29 and 32 follow, filled
    * in fixed point by prepareJump.
    */
   private int startX;
   private int startY;
   private int midX;
   private int midY;
   private int endX;
   private int endY;
   /**
    * Curve progress: stepIndex runs from 0 to stepCount inclusive, so a jump takes stepCount + 1
    * steps.
    */
   private int stepIndex;
   private int stepCount;
   /**
    * Tile offsets that prepareJump adds for sideways jumps of kinds 6 and 7, and for downward
    * jumps of kind 7 when the vertical offset is not 0.
    */
   private int jumpOffsetX;
   private int jumpOffsetY;

   /**
    * Also detaches the camera target, so the camera follows nothing until a new target is set.
    */
   public static void resetBounds() {
      GameState.cameraTarget = null;
      resetCameraBounds();
   }

   /**
    * Resets the clamp to the whole map, from 0,0 to the map's right and bottom edges;
    * checkCollision treats crossing any edge as a hit, which keeps the player inside.
    */
   public static void resetCameraBounds() {
      cameraBounds[0] = 0;
      cameraBounds[1] = 0;
      cameraBounds[2] = GameState.mapBounds[2];
      cameraBounds[3] = GameState.mapBounds[3];
   }

   /**
    * With shielding true, attacks are disabled and the actor is kept for state 35; with false,
    * attacks are enabled again and the actor is dropped.
    */
   final void setTether(Actor trapActor, boolean shielding) {
      if (shielding) {
         this.canAct = false;
         this.trapActor = trapActor;
         return;
      }
      this.canAct = true;
      this.trapActor = null;
   }

   /**
    * Arms only an expired timer with a positive time, so a hit never extends protection: with 3
    * frames left, startInvulnerable(8) leaves 3.
    */
   private void startInvulnerable(int time) {
      if (invulnTimer <= 0 && time > 0) {
         invulnTimer = time;
      }
   }

   /**
    * Same rule as startInvulnerable: a running stun is never extended or shortened.
    */
   final void startStun(int time) {
      if (stunTimer <= 0 && time > 0) {
         stunTimer = time;
      }
   }

   public final int getEnergy() {
      return stats[12];
   }

   /**
    * Clamps only from above, at 96000, the amount that three 32000 spends of state 34 use up.
    */
   public final void setEnergy(int energy) {
      stats[12] = energy;
      if (stats[12] >= 96000) {
         stats[12] = 96000;
      }
   }

   /**
    * Callers are the energy regeneration in update, +100 or +200 per frame, and the -32000 spend
    * of state 34; same upper cap as setEnergy.
    */
   private void addEnergy(int amount) {
      stats[12] += amount;
      if (stats[12] >= 96000) {
         stats[12] = 96000;
      }
   }

   /**
    * Called on a press in states 2, 6, 8 and 9. Form 0 starts state 34 only with boost on and at
    * least 32000 energy, which that state spends; forms 1 and 2 need remaining defense time and
    * start state 36 or 92.
    */
   public final void tickForm() {
      switch (formState) {
         case 0:
            if (boostActive && stats[12] >= 32000) {
               setState(34);
            }
            return;
         case 1:
         case 2:
            if (stats[24] > 0) {
               if (isFirstForm()) {
                  setState(36);
                  return;
               }
               setState(92);
            }
            break;
         default:
            break;
      }
   }

   public static boolean isBoostActive() {
      return boostActive;
   }

   public static void setBoostActive(boolean boostActive) {
      Player.boostActive = boostActive;
   }

   /**
    * Adds to the pending pool stats[27] and sets the per-frame step stats[28] to one 48th of it,
    * at least 1: a pool of 100 gives a step of 2. The 16-frame refresh in update replaces the step
    * with the whole pool.
    */
   public final void addRegen(int amount) {
      stats[27] += amount;
      stats[28] = stats[27] / 48;
      if (stats[28] == 0) {
         stats[28] = 1;
      }
   }

   public static boolean isFastMode() {
      return fastMode;
   }

   /**
    * Refills stamina to its 720 maximum whether the mode is turned on or off.
    */
   public final void setFastMode(boolean fastMode) {
      Player.fastMode = fastMode;
      stats[13] = 720;
   }

   public final int getStamina() {
      return stats[13];
   }

   /**
    * Keeps stamina within 0..720; e.g. 700 plus 50 gives 720, and 10 minus 30 gives 0.
    */
   public final void addStamina(int amount) {
      stats[13] += amount;
      if (stats[13] < 0) {
         stats[13] = 0;
         return;
      }
      if (stats[13] > 720) {
         stats[13] = 720;
      }
   }

   /**
    * Reads the accessory of GameState.player, not of this. With accessory 1 the damage is scaled
    * to the defense rate percent, 50 at rate 80 becoming 40; with any other accessory the result
    * is 0.
    */
   public final int applyDefense(int damage) {
      if (GameState.player.accessory == 1) {
         damage = damage * GameState.getDefenseRate() / 100;
      } else {
         damage = 0;
      }

      return damage;
   }

   /**
    * With accessory 2 adds the attack rate as a percentage, 40 at rate 25 becoming 50; integer
    * division rounds down.
    */
   public final int applyAttackBonus(int damage) {
      if (GameState.player.accessory == 2) {
         damage = damage * (GameState.getAttackRate() + 100) / 100;
      }

      return damage;
   }

   /**
    * With accessory 3 adds the speed rate as a percentage; getDamage also passes weapon damage
    * through this.
    */
   public final int applySpeedBonus(int speed) {
      if (GameState.player.accessory == 3) {
         speed = speed * (GameState.getSpeedRate() + 100) / 100;
      }

      return speed;
   }

   /**
    * Also stored in GameState.savedAccessory, which initLevel reads back.
    */
   public final void setAccessory(int accessory) {
      this.accessory = accessory;
      GameState.savedAccessory = accessory;
   }

   private boolean isAccessoryUnset() {
      return accessory == -1;
   }

   /**
    * Also stored in GameState.savedAltAccessory for initLevel.
    */
   public final void setAltAccessory(int altAccessory) {
      this.altAccessory = altAccessory;
      GameState.savedAltAccessory = altAccessory;
   }

   private boolean isAltAccessoryUnset() {
      return altAccessory == -1;
   }

   // Uses the first available revive item (ids 4..6).
   private void useHealItem() {
      // Summed first so that nothing is consumed and no sound plays when none is carried.
      int healItems = 0;
      for (int item = 4; item <= 6; item++) {
         healItems += GameState.getItemCount(item);
      }
      if (healItems == 0) {
         return;
      }
      boolean used = true;
      // The smallest item is used first; each heals a percentage of maximum health stats[3] and
      // starts a stun of its own length, during which hits take no health. Health is not capped at
      // the maximum here, unlike the low-health healing in update.
      if (GameState.getItemCount(4) > 0) {
         GameState.addItem(4, -1);
         int bonus = stats[3] * GameState.getSmallReviveHeal() / 100;
         stats[4] += bonus;
         startStun(GameState.getSmallReviveGuard());
      } else if (GameState.getItemCount(5) > 0) {
         GameState.addItem(5, -1);
         int bonus = stats[3] * GameState.getMediumReviveHeal() / 100;
         stats[4] += bonus;
         startStun(GameState.getMediumReviveGuard());
      } else if (GameState.getItemCount(6) > 0) {
         GameState.addItem(6, -1);
         int bonus = stats[3] * GameState.getLargeReviveHeal() / 100;
         stats[4] += bonus;
         startStun(GameState.getLargeReviveGuard());
      } else {
         used = false;
      }
      if (used) {
         GameState.playSound(19);
         // Created on first use, then replayed with animation 79.
         if (sparkEffect == null) {
            sparkEffect = new Effect(GameState.effectSprites[5], 0, 0);
         }
         sparkEffect.play(79, 1);
      }
   }

   // Drops one randomly chosen carried item (ids 7..9) on a neighbouring tile.
   public final void dropCarriedItems() {
      // Nothing drops when the game forbids it or nothing is carried.
      if (!GameState.isDropAllowed()) {
         return;
      }
      int carried = 0;
      for (int item = 7; item <= 9; item++) {
         carried += GameState.getItemCount(item);
      }
      if (carried == 0) {
         return;
      }
      int dropType = -1;
      // The bag gets one entry per carried item, so each kind appears as often as it is carried;
      // two of item 7 and one of item 9 give entries 0, 0 and 1.
      GameState.initBag(carried);
      for (int item = 7; item <= 9; item++) {
         int count = GameState.getItemCount(item);
         int kind = 0;
         // Items 7, 8 and 9 map to drop kinds 0, 3 and 1; the switch after the draw maps the kind
         // back to remove one of that item.
         switch (item) {
            case 7:
               kind = 0;
               break;
            case 8:
               kind = 3;
               break;
            case 9:
               kind = 1;
               break;
            default:
               break;
         }
         for (int n = 0; n < count; n++) {
            GameState.addToBag(new Integer(kind));
         }
      }
      if (GameState.bagSize() > 0) {
         dropType = (Integer) GameState.drawFromBag();
         switch (dropType) {
            case 0:
               GameState.addItem(7, -1);
               break;
            case 1:
               GameState.addItem(9, -1);
               break;
            case 3:
               GameState.addItem(8, -1);
               break;
            default:
               break;
         }
      }
      if (dropType != -1) {
         // The side picks a neighbouring tile clockwise from above: 0 up, 2 right, 4 down, 6 left,
         // odd values the diagonals between them.
         int side = GameState.random(0, 7);
         // Tiles are 20 pixels square; the item spawns at the centre of the chosen tile, e.g. tile
         // 3 is centred at pixel 70.
         int tileX = MathUtil.toPixels(x) / 20;
         int tileY = MathUtil.toPixels(y) / 20;
         switch (side) {
            case 0:
               tileY--;
               break;
            case 1:
               tileX++;
               tileY--;
               break;
            case 2:
               tileX++;
               break;
            case 3:
               tileX++;
               tileY++;
               break;
            case 4:
               tileY++;
               break;
            case 5:
               tileX--;
               tileY++;
               break;
            case 6:
               tileX--;
               break;
            case 7:
               tileX--;
               tileY--;
               break;
            default:
               break;
         }
         Actor item = Actor.spawnItem(MathUtil.toFixed(tileX * 20 + 10), MathUtil.toFixed(tileY * 20 + 10), dropType);
         // The item copies the player's layer flag and draw layer, so it sits on the same level as
         // the player.
         if (isUpperLayer()) {
            item.setFlag(512);
         }
         item.setLayer(getLayer());
      }
   }

   /**
    * Modifiers 5, 6 and 7 are set from consumed items in initLevel.
    */
   public final boolean hasProtection() {
      return getModifier(5) > 0;
   }

   public final boolean hasSpeedBoost() {
      return getModifier(6) > 0;
   }

   public final boolean hasStanceModifier() {
      return getModifier(7) > 0;
   }

   /**
    * Converted to fixed point so computeSpeed can add it to a speed.
    */
   public final int getSpeedBonus() {
      return MathUtil.toFixed(getModifier(6));
   }

   /**
    * Rebuilds the entry for each of the 24 slots, keeping its existing ammunition total as extra
    * reserve. It then selects the slot that was current before the rebuild, or none. Exceptions are
    * printed and swallowed, so a failure leaves the slots partly rebuilt.
    */
   public final void refillAllSlots() {
      try {
         int previous = currentSlot;
         byte savedGroup = GameState.savedWeaponGroup;
         // Each slot id is selected in turn so that assignSlot reads its table row; this also
         // changes the current weapon and may save a group, which the restore after the loop
         // undoes.
         for (int slot = 0; slot <= 23; slot++) {
            selectSlot(slot);
            int index = findSlot(currentSlot);
            int reserve = 0;
            if (index == -1) {
               index = findFreeSlot();
            } else {
               // The old total becomes extra reserve on top of the fresh amounts: with clip 10 and
               // capacity 40, an entry holding 3 and 5 becomes 10 and 30, then 10 and 38.
               reserve = getSlotTotal();
            }
            assignSlot(currentSlot, index);
            if (reserve > 0) {
               addSlotReserve(currentSlot, reserve);
            }
         }
         // Selecting -1 saves no group, so the group saved before the rebuild is put back.
         selectSlot(previous);
         if (previous == -1) {
            GameState.savedWeaponGroup = savedGroup;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Also switches the game's weapon to the slot's weapon. The saved group is updated, and flag 9
    * marked dirty, only for a real group that differs from the saved one and outside demo play.
    */
   public final void selectSlot(int slot) {
      currentSlot = slot;
      GameState.setWeapon(GameState.weaponOf(slot));
      int group = GameState.weaponGroupOf(GameState.weaponOf(slot));
      if (GameState.savedWeaponGroup != group && group >= 0 && !GameState.isDemo()) {
         GameState.savedWeaponGroup = (byte) group;
         GameState.markDirty(9);
      }
   }

   /**
    * formState is set before the switch. Form 0 turns boost on; forms 1 and 2 add defense time
    * from config 25 or 26, so repeated calls keep adding. The form is saved in the same way as the
    * weapon group.
    */
   public final void setFormState(int form) {
      formState = form;
      switch (formState) {
         case 0:
            boostActive = true;
            break;
         case 1:
            addDefenseTime(GameState.getConfig(25));
            break;
         case 2:
            addDefenseTime(GameState.getConfig(26));
            break;
         default:
            break;
      }
      if (GameState.savedForm != form && !GameState.isDemo()) {
         GameState.savedForm = (byte) form;
         GameState.markDirty(9);
      }
   }

   /**
    * Unbounded counter; tickForm needs it above 0, state 36 spends one per use, and state 92 one
    * per frame with a non-empty attack box.
    */
   public final void addDefenseTime(int amount) {
      stats[24] += amount;
   }

   public final int getDefenseTime() {
      return stats[24];
   }

   /**
    * Raised by one each time defense time is spent outside god mode.
    */
   public final void addCharge(int amount) {
      stats[25] += amount;
   }

   public final int getCharge() {
      return stats[25];
   }

   public final boolean isBaseForm() {
      return formState == 0;
   }

   public final boolean isFirstForm() {
      return formState == 1;
   }

   public final boolean isSecondForm() {
      return formState == 2;
   }

   public final int getCurrentSlot() {
      return currentSlot;
   }

   public final boolean isNoSlot() {
      return currentSlot == -1;
   }

   /**
    * The six group tests amount to currentSlot / 4 == k for k from 0 to 5; -1 belongs to none.
    */
   public final boolean isSlotGroup0() {
      return currentSlot == 0 || currentSlot == 1 || currentSlot == 2 || currentSlot == 3;
   }

   public final boolean isSlotGroup1() {
      return currentSlot == 4 || currentSlot == 5 || currentSlot == 6 || currentSlot == 7;
   }

   public final boolean isSlotGroup2() {
      return currentSlot == 8 || currentSlot == 9 || currentSlot == 10 || currentSlot == 11;
   }

   public final boolean isSlotGroup3() {
      return currentSlot == 12 || currentSlot == 13 || currentSlot == 14 || currentSlot == 15;
   }

   public final boolean isSlotGroup4() {
      return currentSlot == 16 || currentSlot == 17 || currentSlot == 18 || currentSlot == 19;
   }

   public final boolean isSlotGroup5() {
      return currentSlot == 20 || currentSlot == 21 || currentSlot == 22 || currentSlot == 23;
   }

   /**
    * Returns an entry index, not a slot id; free entries hold -1 in their first int, as initLevel
    * leaves every int. Returns -1 when all 24 are in use.
    */
   public final int findFreeSlot() {
      for (int i = 0; i < 24; i++) {
         if (slots[i * 3] == -1) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Returns the index of the entry holding the slot id, or -1. Searching for -1 finds the first
    * free entry, because free entries store -1.
    */
   public final int findSlot(int slot) {
      for (int i = 0; i < 24; i++) {
         if (slot == slots[i * 3]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Selects the slot temporarily so the table lookups read its row, then selects the previous
    * slot again. Column 4 is total capacity: the clip gets its full size and the reserve the rest,
    * e.g. 10 and 30 for capacity 40. An index of -1 puts base at -3 and the write throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void assignSlot(int slot, int index) {
      int previous = currentSlot;
      selectSlot(slot);
      int base = index * 3;
      slots[base] = slot;
      slots[base + 1] = getSlotClipSize();
      slots[base + 2] = Tables.slotStats[currentSlot * 5 + 4] - getSlotClipSize();
      selectSlot(previous);
   }

   /**
    * Same search as findSlot, used by the amount getters and setters below.
    */
   private int indexOfSlot(int slot) {
      for (int i = 0; i < 24; i++) {
         if (slot == slots[i * 3]) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Each slot id owns five ints in Tables.slotStats: clip size, damage, reload time, cost per
    * shot and capacity, read by the getters below.
    */
   private int getSlotClipSize() {
      return Tables.slotStats[currentSlot * 5];
   }

   public static int lookupSlotValue(int slot) {
      return GameState.slotValueOf(slot);
   }

   public final int getSlotDamage() {
      return Tables.slotStats[currentSlot * 5 + 1];
   }

   public final int getSlotReloadTime() {
      return Tables.slotStats[currentSlot * 5 + 2];
   }

   private int getSlotCost() {
      return Tables.slotStats[currentSlot * 5 + 3];
   }

   /**
    * With no slot selected, the search for -1 lands on a free entry, whose amounts are -1 after
    * initLevel, so callers pair total checks with isNoSlot. A slot without an entry gives index
    * -1, and the read throws ArrayIndexOutOfBoundsException.
    */
   public final int getSlotCurrent() {
      int index = indexOfSlot(currentSlot);
      return slots[index * 3 + 1];
   }

   public final int getSlotReserve() {
      int index = indexOfSlot(currentSlot);
      return slots[index * 3 + 2];
   }

   public final int getSlotTotal() {
      return getSlotCurrent() + getSlotReserve();
   }

   /**
    * No bounds checks; the amount is stored as given.
    */
   public final void setSlotCurrent(int slot, int amount) {
      int index = indexOfSlot(slot);
      slots[index * 3 + 1] = amount;
   }

   public final void setSlotReserve(int slot, int amount) {
      int index = indexOfSlot(slot);
      slots[index * 3 + 2] = amount;
   }

   private void addSlotCurrent(int slot, int amount) {
      int index = indexOfSlot(slot);
      slots[index * 3 + 1] += amount;
   }

   /**
    * Adds to the reserve without a cap, which is how refillAllSlots and reselectSlot keep old
    * ammunition.
    */
   public final void addSlotReserve(int slot, int amount) {
      int index = indexOfSlot(slot);
      slots[index * 3 + 2] += amount;
   }

   /**
    * States 121, 122 and 126 block interaction.
    */
   public final boolean canInteract() {
      return state != 126 && state != 121 && state != 122;
   }

   /**
    * Drops any carrier and stops. The ride state 51 is kept only when asked for and when it is the
    * state to return to; otherwise a climbing player goes to 58 and anyone else to 2.
    */
   public final void respawn(boolean keepRiding) {
      carrier = null;
      stop();
      syncPosition();
      if (keepRiding && returnState == 51) {
         setState(51);
         return;
      }
      if (isClimbing()) {
         setState(58);
         return;
      }
      setState(2);
   }

   public final void respawnDefault() {
      respawn(true);
   }

   /**
    * True on a fresh press of mask 16416; isFireHeld tests the same mask while it is held.
    */
   private static boolean isFirePressed() {
      return GameState.isPressed(16416);
   }

   /**
    * Also keeps fireHeldFrames in step, so every call counts one frame.
    */
   private boolean isFireHeld() {
      if (GameState.isHeld(16416)) {
         fireHeldFrames++;
         return true;
      }
      fireHeldFrames = 0;
      return false;
   }

   public static int getAttackPower() {
      return attackPower;
   }

   public static int getDefensePower() {
      return defensePower;
   }

   /**
    * Base damage of the slot's weapon type, passed through the speed accessory bonus, then the
    * timed bonus: base 30 with bonus 100 gives 60. Reads GameState.player, not this.
    */
   private static int getDamage() {
      int base = GameState.baseDamageOf(GameState.slotTypeOf(GameState.player.currentSlot));
      int damage = GameState.player.applySpeedBonus(base);
      if (isBonusActive()) {
         damage = (100 + bonusPercent) * damage / 100;
      }
      return damage;
   }

   /**
    * Scales the weapon's charge capacity by 16 (shift of 4). The spin and strike charges are
    * both measured against this value.
    */
   private static int getMaxCharge() {
      return GameState.maxChargeOf(GameState.slotTypeOf(GameState.player.currentSlot)) << 4;
   }

   static int getMaxSpin() {
      return getMaxCharge();
   }

   static int getMaxStrike() {
      return getMaxCharge();
   }

   /**
    * update lowers bonusTimer by one each frame, so setBonus(p, t) lasts t updates.
    */
   static boolean isBonusActive() {
      return bonusTimer > 0;
   }

   static void setBonus(int percent, int time) {
      bonusPercent = percent;
      bonusTimer = time;
   }

   final void setStance(int mode) {
      setModifier(7, mode);
   }

   // Animation ids are split into three sheets by range.
   private static int animGroupOf(int anim) {
      // Ids 2..444 use sheet 0 and 449..516 sheet 1; the rest, including -1 and ids 445 to 448,
      // use sheet 2.
      if (anim > 1 && anim < 445) {
         return 0;
      }
      if (anim > 448 && anim < 517) {
         return 1;
      }
      return 2;
   }

   /**
    * Facing 0..7 clockwise from up, as applyFacingAccel lays it out; stats[36] is a second copy
    * that update sets to -1 each frame, so it is -1 until setDirection runs in that frame.
    */
   final int getDirection() {
      return stats[35];
   }

   final int getPrevDirection() {
      return stats[36];
   }

   /**
    * In the jump states 26, 29 and 32 the stored facing is returned; otherwise the direction of
    * movement from getMoveDirection.
    */
   final int getTargetDirection() {
      if (state != 26 && state != 29 && state != 32) {
         return getMoveDirection();
      }
      return stats[35];
   }

   /**
    * States 118 to 121; while in any of them the target marker is kept and aim assist is off.
    */
   private boolean hasAnyTarget() {
      return isSpecialAction() || isState121();
   }

   /**
    * Playing move -1, which animGroupOf puts in sheet 2. While true, aim assist keeps a
    * still-valid target instead of switching to a closer one.
    */
   private boolean isTargetingAll() {
      return isPlayingMove(-1);
   }

   public final boolean isPlayingMove(int anim) {
      return isPlayingAnim(anim, animGroupOf(anim));
   }

   /**
    * Masks are tested in a fixed order and the first held one wins, so those mapped to 6 and 2
    * take priority over the diagonals and over 0 and 4. With nothing held the facing is unchanged.
    */
   private void chooseDirection() {
      if (GameState.isHeld(4112)) {
         setDirection(6);
      } else if (GameState.isHeld(8256)) {
         setDirection(2);
      } else if (GameState.isHeld(2)) {
         setDirection(7);
      } else if (GameState.isHeld(128)) {
         setDirection(5);
      } else if (GameState.isHeld(512)) {
         setDirection(3);
      } else if (GameState.isHeld(8)) {
         setDirection(1);
      } else if (GameState.isHeld(1028)) {
         setDirection(0);
      } else if (GameState.isHeld(2304)) {
         setDirection(4);
      }
   }

   /**
    * Sets both the facing and the copy that update clears each frame.
    */
   public final void setDirection(int dir) {
      stats[35] = dir;
      stats[36] = dir;
   }

   /**
    * Sets only the facing, leaving the per-frame copy alone.
    */
   public final void setDirectionOnly(int dir) {
      stats[35] = dir;
   }

   /**
    * The frame index depends on the current facing, so the facing must be set before this call;
    * setState(76) turns first and only then starts animation 58.
    */
   public final void startMove(int anim, int loop) {
      int index = animIndex(anim, animGroupOf(anim), stats[35]);
      setAnim(index, loop);
   }

   /**
    * Records the current position in stats[19] and stats[20], widens the camera clamp, and clears
    * the flash timer and the state to return to.
    */
   public final void resetState() {
      resetCameraBounds();
      stats[19] = x;
      stats[20] = y;
      canAct = true;
      idle = true;
      setFlashTimer(0);
      returnState = -1;
   }

   public final void initLevel() {
      GameState.hudTimer = 80;
      frozen = false;
      resetState();
      stats[1] = -1;
      rageTimer = 0;
      setBonus(0, 0);
      boostActive = false;
      setFastMode(false);
      // Energy starts full at 96000 on each level.
      stats[12] = 96000;
      setModifier(7, 0);
      stats[21] = 0;
      stats[40] = 0;
      stats[26] = 0;
      if (stats[26] >= 9) {
         stats[26] = 9;
      }
      // Every int becomes -1, which marks all 24 entries free and gives a no-slot lookup amounts
      // of -1.
      for (int i = 0; i < 72; i++) {
         slots[i] = -1;
      }
      // The saved slot is rebuilt with the saved reserve added, in the same way reselectSlot does
      // it.
      selectSlot(GameState.getSavedValue(0));
      if (!GameState.player.isNoSlot()) {
         int index = GameState.player.findSlot(GameState.player.currentSlot);
         if (index == -1) {
            index = GameState.player.findFreeSlot();
         }
         GameState.player.assignSlot(GameState.player.currentSlot, index);
         int reserve = GameState.getSavedReserve();
         if (reserve > 0) {
            GameState.player.addSlotReserve(GameState.player.currentSlot, reserve);
         }
      }
      GameState.player.respawn(true);
      setFormState(GameState.getSavedValue(1));
      setAccessory(GameState.savedAccessory);
      setAltAccessory(GameState.savedAltAccessory);
      // stats[1] and stats[2] come from the accessory tables. Which table is used depends on
      // whether the accessory, the alternate accessory, or both are unset (-1).
      if (isAccessoryUnset()) {
         if (isAltAccessoryUnset()) {
            stats[1] = -1;
         } else {
            stats[1] = 1;
         }
         stats[2] = 0;
      } else if (isAltAccessoryUnset()) {
         stats[1] = Tables.altAccessoryStats[accessory][0];
         stats[2] = Tables.altAccessoryStats[accessory][1];
      } else {
         stats[1] = Tables.accessoryStats[accessory][0];
         stats[2] = Tables.accessoryStats[accessory][1];
      }
      // Set directly, bypassing setState, after respawn has already started the idle animation.
      state = 2;
      phase = 1;
      inputLocked = true;
      canAct = true;
      lives = 3;
      chosenDir = -1;
      GameState.resetBuffs();
      // Each carried boost item is consumed once per level start: item 11 doubles damage for its
      // duration, and items 12, 13 and 10 set modifiers 5, 6 and 7.
      if (GameState.getItemCount(11) > 0) {
         GameState.addItem(11, -1);
         setBonus(100, GameState.getAttackBoostPower());
      }
      if (GameState.getItemCount(12) > 0) {
         GameState.addItem(12, -1);
         setModifier(5, 1);
      }
      if (GameState.getItemCount(13) > 0) {
         GameState.addItem(13, -1);
         setModifier(6, GameState.getSpeedBoostPower());
      }
      if (GameState.getItemCount(10) > 0) {
         GameState.addItem(10, -1);
         setModifier(7, GameState.getStanceBoostPower());
      }
   }

   public final void setFrozen(boolean frozen) {
      this.frozen = frozen;
   }

   public final boolean isFrozen() {
      return frozen;
   }

   /**
    * Ground actors of types 39 and 4 count as a platform only while alive and under the player's
    * position; otherwise groundActor is dropped. On a platform speed becomes two thirds, 2048
    * giving 1365; frozen gives 0, and the platform test wins over frozen. Any nonzero result gets
    * the speed bonus.
    */
   private int computeSpeed(int speed) {
      boolean onPlatform;
      if (coolTimer > 0) {
         onPlatform = false;
      } else {
         boolean standing = false;
         if (groundActor != null && (groundActor.type == 39 || groundActor.type == 4)) {
            groundActor.updateBoxes(0);
            if (GameState.containsPoint(x, y, groundActor.hitBox) && !Actor.isDead(groundActor)) {
               standing = true;
            } else {
               groundActor = null;
            }
         }
         onPlatform = standing;
      }
      if (onPlatform) {
         speed = (speed << 1) / 3;
      } else if (frozen) {
         speed = 0;
      }
      if (speed != 0) {
         speed += getSpeedBonus();
      }
      return speed;
   }

   /**
    * Horizontal speed for the current state. It differs from getVerticalSpeed only in that states
    * 14..16 also use the slow value of 512.
    */
   private int getHorizontalSpeed() {
      // With 8 fraction bits, 1536 is 6 pixels, 2048 is 8, 768 is 3 and 512 is 2.
      if (state == 7 || state == 37 || state == 73) {
         return computeSpeed(1536);
      } else {
         if (isRiding()) {
            return computeSpeed(768);
         } else if (isNotResting()) {
            return computeSpeed(512);
         } else if (isOnBoard()) {
            return computeSpeed(512);
         } else if (state == 57) {
            return computeSpeed(512);
         } else {
            return computeSpeed(2048);
         }
      }
   }

   private int getVerticalSpeed() {
      if (state == 7 || state == 37 || state == 73) {
         return computeSpeed(1536);
      } else {
         if (isRiding()) {
            return computeSpeed(768);
         } else if (isOnBoard()) {
            return computeSpeed(512);
         } else if (state == 57) {
            return computeSpeed(512);
         } else {
            return computeSpeed(2048);
         }
      }
   }

   /**
    * The position captured on entry is written back at the end, changed only where a branch below
    * snaps it to a tile centre; the step itself goes to the animation through anim.offset.
    * Velocity and push are also rewritten from the locals, so zeroing a local cancels that
    * component.
    */
   public final void moveStep() {
      int newX = x;
      int newY = y;
      int moveX = vx;
      int moveY = vy;
      int extraX = pushX;
      int extraY = pushY;
      int tile = probeTile();
      applyVelocity(extraX, extraY, moveX, moveY);
      computeStep();
      anim.offset(stepX, stepY);
      syncPosition();
      boolean snapped = false;
      // The ramp branch runs only in state 59, and the climbing snap only in states 3 and 111.
      if (state != 3 && state != 111) {
         if (state == 59) {
            int tileX = (newX >> 8) / 20;
            int tileY = (newY >> 8) / 20;
            int dx = 0;
            int dy = 0;
            if (moveX > 0) {
               dx = 1;
            } else if (moveX < 0) {
               dx = -1;
            }
            if (moveY > 0) {
               dy = 1;
            } else if (moveY < 0) {
               dy = -1;
            }
            if (vx > 0 && !isPathClear(2) || vx < 0 && !isPathClear(0)) {
               moveX = 0;
               extraX = 0;
            }
            // Blocked components are zeroed before the ramp test, so a wall stops the move even
            // away from a ramp exit.
            if (vy > 0 && isBlocked(tileFlags[3]) || vy < 0 && isBlocked(tileFlags[1])) {
               moveY = 0;
               extraY = 0;
            }
            // Heading toward a tile of type 1 or 12 snaps to the current tile's centre, e.g. tile
            // 3 gives pixel 70, fixed 17920. Moving off the ramp along its own direction returns
            // to state 2, while moving across it enters state 60.
            if (GameState.tileAt(tileX + dx, tileY + dy) == 1 || GameState.tileAt(tileX + dx, tileY + dy) == 12) {
               newX = tileX * 20 + 10 << 8;
               newY = tileY * 20 + 10 << 8;
               if (!Actor.isRampUp(tile) && !Actor.isRampDown(tile)) {
                  if (Actor.isRampLeft(tile) || Actor.isRampRight(tile)) {
                     if (moveX < 0 && Actor.isRampLeft(tile)) {
                        moveX = 0;
                        moveY = 0;
                        extraX = 0;
                        extraY = 0;
                        startMove(-1, 1);
                        state = 2;
                     } else if (moveX > 0 && Actor.isRampRight(tile)) {
                        moveX = 0;
                        moveY = 0;
                        extraX = 0;
                        extraY = 0;
                        startMove(-1, 1);
                        state = 2;
                     } else if (moveY != 0) {
                        moveX = 0;
                        moveY = 0;
                        extraX = 0;
                        extraY = 0;
                        state = 60;
                        stats[9] = -1;
                     }
                  }
               } else if (moveY < 0 && Actor.isRampUp(tile)) {
                  moveX = 0;
                  moveY = 0;
                  extraX = 0;
                  extraY = 0;
                  startMove(-1, 1);
                  state = 2;
               } else if (moveY > 0 && Actor.isRampDown(tile)) {
                  moveX = 0;
                  moveY = 0;
                  extraX = 0;
                  extraY = 0;
                  startMove(-1, 1);
                  state = 2;
               } else if (moveX != 0) {
                  moveX = 0;
                  moveY = 0;
                  extraX = 0;
                  extraY = 0;
                  state = 60;
                  stats[9] = -1;
               }
            }
         }
      } else if (isClimbing()) {
         int tileX = (x >> 8) / 20;
         int tileY = (y >> 8) / 20;
         // Both axes snap to the tile centre unless the tile is a ramp along the facing axis: a
         // left or right ramp faced 6 or 2 snaps only x, and an up or down ramp faced 0 or 4 snaps
         // only y.
         if (!Actor.isRampLeft(tileFlags[8]) && !Actor.isRampRight(tileFlags[8]) || stats[35] != 6 && stats[35] != 2) {
            if (!Actor.isRampUp(tileFlags[8]) && !Actor.isRampDown(tileFlags[8]) || stats[35] != 0 && stats[35] != 4) {
               newX = tileX * 20 + 10 << 8;
               newY = tileY * 20 + 10 << 8;
            } else {
               newY = tileY * 20 + 10 << 8;
            }
         } else {
            newX = tileX * 20 + 10 << 8;
         }
         moveX = 0;
         extraX = 0;
         moveY = 0;
         extraY = 0;
         // snapped suppresses the corner slide below, since the climb replaces normal walking.
         setState(58);
         snapped = true;
      }

      // Slide around a corner found by checkCollision.
      if (!snapped) {
         // Slide speeds are recomputed for the current state, so a slide moves as fast as walking
         // would.
         if (turnMode == 1) {
            moveX = 0;
            moveY = -getVerticalSpeed();
         } else if (turnMode == 2) {
            moveX = 0;
            moveY = getVerticalSpeed();
         } else if (turnMode == 3) {
            moveX = -getHorizontalSpeed();
            moveY = 0;
         } else if (turnMode == 4) {
            moveX = getHorizontalSpeed();
            moveY = 0;
         }
      }

      vx = moveX;
      pushX = extraX;
      vy = moveY;
      pushY = extraY;
      x = newX;
      y = newY;
   }

   final void setStopOnBlock(boolean stopOnBlock) {
      this.stopOnBlock = stopOnBlock;
   }

   /**
    * Each call starts with no slide. The probe point is the leading edge of the body box plus
    * velocity and push; a box with no width probes from the position instead. Crossing the camera
    * clamp counts as a hit.
    */
   final void checkCollision() {
      turnMode = 0;
      updateBoxes(1);
      int newX = x;
      int newY = y;
      int left = bodyBox[0];
      int right = bodyBox[2];
      int top = bodyBox[1];
      int bottom = bodyBox[3];
      int pixelX = newX >> 8;
      int pixelY = newY >> 8;
      int leftPx = left >> 8;
      int rightPx = right >> 8;
      int topPx = top >> 8;
      int bottomPx = bottom >> 8;
      boolean horizontalHit = false;
      boolean verticalHit = false;
      if (bodyBox[0] != bodyBox[2]) {
         if (vx != 0) {
            if (vx > 0) {
               newX = bodyBox[2] + vx + pushX;
               horizontalHit = newX >> 8 >= cameraBounds[2];
            } else {
               newX = bodyBox[0] + vx + pushX;
               horizontalHit = newX >> 8 <= cameraBounds[0];
            }
         }
         if (vy != 0) {
            if (vy > 0) {
               newY = bodyBox[3] + vy + pushY;
               verticalHit = newY >> 8 >= cameraBounds[3];
            } else {
               newY = bodyBox[1] + vy + pushY;
               verticalHit = newY >> 8 <= cameraBounds[1];
            }
         }
      } else {
         newX += vx + pushX;
         newY += vy + pushY;
      }
      // Walls are rectangles; the probe x is tested at the box's top and bottom, and the probe y
      // at its left and right.
      for (int i = 0; i < GameState.wallCount; i++) {
         int[] wall = GameState.walls[i];
         if (GameState.containsPoint(newX, bodyBox[1], wall) || GameState.containsPoint(newX, bodyBox[3], wall)) {
            horizontalHit = true;
         }
         if (GameState.containsPoint(bodyBox[0], newY, wall) || GameState.containsPoint(bodyBox[2], newY, wall)) {
            verticalHit = true;
         }
      }
      int nextX = newX >> 8;
      int nextY = newY >> 8;
      // Tile probes check the probe column at the top and bottom rows, and the probe row at the
      // left, right and middle columns; the middle is (left + right) >> 9, e.g. 2560 and 5120 give
      // pixel 15. Because || short-circuits, isBlocked and its layer update are skipped once a hit
      // is already known.
      int sideA = GameState.collisionAt(nextX, bodyBox[1] >> 8);
      boolean hitA = horizontalHit || isBlocked(sideA);
      int sideB = GameState.collisionAt(nextX, bodyBox[3] >> 8);
      boolean hitX = hitA || isBlocked(sideB);
      int sideC = GameState.collisionAt(bodyBox[0] >> 8, nextY);
      boolean hitC = verticalHit || isBlocked(sideC);
      int sideD = GameState.collisionAt(bodyBox[2] >> 8, nextY);
      boolean hitD = hitC || isBlocked(sideD);
      int sideE = GameState.collisionAt(bodyBox[2] + bodyBox[0] >> 9, nextY);
      boolean hitY = hitD || isBlocked(sideE);
      if (hitX || hitY) {
         int offX = vx;
         int offY = vy;
         // A purely horizontal move scans above and below for an opening; a diagonal move just
         // stops that axis. Off a ride, the scan uses the centre row rather than the box edges.
         if (hitX && offX != 0) {
            if (offY == 0) {
               if (!isRiding()) {
                  bottomPx = pixelY;
                  topPx = pixelY;
               }
               // Look up and down for a gap to slide into.
               boolean clearUp = false;
               boolean clearDown = false;
               boolean scanUp = true;
               boolean scanDown = true;
               // Up to nine steps of 10 pixels: a direction stops scanning once the tile beside
               // the current position is blocked, and is clear once the tile in the probe column
               // is open. Up wins over down when both open on the same step.
               for (int step = 1; step < 10; step++) {
                  int upNear = GameState.collisionAt(pixelX, topPx - step * 10);
                  if (scanUp && isBlocked(upNear)) {
                     scanUp = false;
                  }
                  int upFar = GameState.collisionAt(nextX, topPx - step * 10);
                  if (scanUp && !isBlocked(upFar)) {
                     clearUp = true;
                  }
                  int downNear = GameState.collisionAt(pixelX, bottomPx + step * 10);
                  if (scanDown && isBlocked(downNear)) {
                     scanDown = false;
                  }
                  int downFar = GameState.collisionAt(nextX, bottomPx + step * 10);
                  if (scanDown && !clearUp && !isBlocked(downFar)) {
                     clearDown = true;
                  }
                  if (clearUp || clearDown || !scanUp && !scanDown) {
                     break;
                  }
               }
               if (clearUp) {
                  turnMode = 1;
               } else if (clearDown) {
                  turnMode = 2;
               } else {
                  stopHorizontal();
               }
            } else {
               stopHorizontal();
            }
         } else if (hitY && offY != 0) {
            // Mirror of the horizontal case; the box edges are kept only on a board or a ride,
            // otherwise the centre column is used.
            if (offX == 0) {
               if (!isOnBoard() && !isRiding()) {
                  rightPx = pixelX;
                  leftPx = pixelX;
               }
               // Look left and right for a gap to slide into.
               boolean clearLeft = false;
               boolean clearRight = false;
               boolean scanLeft = true;
               boolean scanRight = true;
               for (int step = 1; step < 10; step++) {
                  int leftNear = GameState.collisionAt(leftPx - step * 10, pixelY);
                  if (scanLeft && isBlocked(leftNear)) {
                     scanLeft = false;
                  }
                  int leftFar = GameState.collisionAt(leftPx - step * 10, nextY);
                  if (scanLeft && !isBlocked(leftFar)) {
                     clearLeft = true;
                  }
                  int rightNear = GameState.collisionAt(rightPx + step * 10, pixelY);
                  if (scanRight && isBlocked(rightNear)) {
                     scanRight = false;
                  }
                  int rightFar = GameState.collisionAt(rightPx + step * 10, nextY);
                  if (scanRight && !clearLeft && !isBlocked(rightFar)) {
                     clearRight = true;
                  }
                  if (clearLeft || clearRight || !scanLeft && !scanRight) {
                     break;
                  }
               }
               if (clearLeft) {
                  turnMode = 3;
               } else if (clearRight) {
                  turnMode = 4;
               } else {
                  stopVertical();
               }
            } else {
               stopVertical();
            }
         }
         // Hits on both axes stop all motion and any slide.
         if (hitX && hitY) {
            stop();
            turnMode = 0;
         }
         // Without stopOnBlock, the blocked components are zeroed and any slide found above is
         // discarded.
         if (!stopOnBlock) {
            if (hitX) {
               vx = 0;
            }
            if (hitY) {
               vy = 0;
            }
            turnMode = 0;
         }
      }
   }

   /**
    * Sides 1 and 3 each need three tile flags clear, indices 1, 4, 5 and 3, 6, 7; any other side
    * checks its own index.
    */
   private boolean isPathClear(int side) {
      if (side == 1) {
         return !isBlocked(tileFlags[1]) && !isBlocked(tileFlags[4]) && !isBlocked(tileFlags[5]);
      }
      if (side == 3) {
         return !isBlocked(tileFlags[3]) && !isBlocked(tileFlags[6]) && !isBlocked(tileFlags[7]);
      }
      return !isBlocked(tileFlags[side]);
   }

   // Also updates the draw layer from the tile under the player.
   private boolean isBlocked(int flags) {
      // While riding, tiles are passable only where bit 0x80 is set; otherwise walkability ignores
      // that bit. The layer update follows the tile under the player, not the flags tested: tile
      // 12 lifts to layer 70, tile 1 drops to 20, tile 13 keeps an upper player upper and drops a
      // lower one, and any other tile leaves the layer alone.
      boolean upper = isUpperLayer();
      if (isRiding()) {
         return (flags & 0x80) == 0;
      }
      boolean blocked = !isWalkable(flags & ~0x80);
      int tile = probeTile();
      if (tile == 12) {
         setFlag(512);
         setLayer(70);
      } else {
         if (tile != 1) {
            if (tile != 13) {
               return blocked;
            }
            if (upper) {
               setFlag(512);
               setLayer(70);
               return blocked;
            }
         }
         clearFlag(512);
         setLayer(20);
      }
      return blocked;
   }

   // Handles held movement input; falls back to the given state when nothing is held.
   private boolean tryMove(int fallbackState) {
      boolean moving = GameState.isHeld(16350);
      // In state 14, masks 4112 and 8256 also count as movement.
      if (state == 14 && (GameState.isHeld(4112) || GameState.isHeld(8256))) {
         moving = true;
      }
      if (moving) {
         boolean walkable;
         // The tile under the player decides: walkable flags on foot, bit 0x80 of the raw tile
         // while riding. An unwalkable tile leaves velocity unchanged, but the method still
         // returns true.
         if (!isRiding()) {
            probeTile();
            walkable = isWalkable(tileFlags[8]);
         } else {
            walkable = (GameState.rawTileAt(x >> 8, y >> 8) & 0x80) != 0;
         }
         if (walkable) {
            vx = 0;
            vy = 0;
            int speedX = getHorizontalSpeed();
            int speedY = getVerticalSpeed();
            // Combined inputs are tested first and scaled by 707/1000, about one over root two, so
            // a diagonal is as fast as a straight move: 2048 becomes 1447 per axis.
            if (!GameState.isHeld(2) && (!GameState.isHeld(1028) || !GameState.isHeld(4112))) {
               if (!GameState.isHeld(128) && (!GameState.isHeld(2304) || !GameState.isHeld(4112))) {
                  if (!GameState.isHeld(8) && (!GameState.isHeld(1028) || !GameState.isHeld(8256))) {
                     if (!GameState.isHeld(512) && (!GameState.isHeld(2304) || !GameState.isHeld(8256))) {
                        if (GameState.isHeld(1028)) {
                           vy = -speedY;
                        } else if (GameState.isHeld(2304)) {
                           vy = speedY;
                        } else if (GameState.isHeld(4112)) {
                           vx = -speedX;
                        } else if (GameState.isHeld(8256)) {
                           vx = speedX;
                        }
                     } else {
                        vx = speedX * 707 / 1000;
                        vy = speedY * 707 / 1000;
                     }
                  } else {
                     vx = speedX * 707 / 1000;
                     vy = -speedY * 707 / 1000;
                  }
               } else {
                  vx = -speedX * 707 / 1000;
                  vy = speedY * 707 / 1000;
               }
            } else {
               vx = -speedX * 707 / 1000;
               vy = -speedY * 707 / 1000;
            }
            // State 14 keeps only horizontal motion and skips collision and the step here.
            if (state == 14) {
               stopVertical();
            }
            // A moving ground actor of type 4 carries the player on both axes, and one of type 104
            // only vertically.
            if (groundActor != null && groundActor.type == 4 && groundActor.isMoving()) {
               vx += groundActor.vx;
               vy += groundActor.vy;
            }
            if (groundActor != null && groundActor.type == 104 && groundActor.isMovingVertically()) {
               vy += groundActor.vy;
            }
            if (state != 14) {
               checkCollision();
            }
            // With zero velocity the player still turns toward the held input.
            if (vx == 0 && vy == 0) {
               chooseDirection();
            } else {
               setDirection(Actor.directionOf(vx, vy));
            }
            if (!isRiding()) {
               if (state == 14) {
                  playSpinHit();
               } else if (state != 7 && state != 37) {
                  if (state == 22) {
                     startMove(453, -1);
                  } else if (state == 73) {
                     playReloadWalkAnim();
                  } else {
                     playWalkAnim();
                  }
               }
            }
            if (state != 14) {
               moveStep();
            }
            if (isRiding()) {
               startRideAnim(495, -1);
            }
         }
         return true;
      }
      // Without movement input the player stops and enters the fallback state.
      stop();
      setState(fallbackState);
      return false;
   }

   private void playDirectionalAnim() {
      // No slot and groups 3 and 5 start no animation here.
      if (isSlotGroup0()) {
         startMove(138, -1);
      } else if (isSlotGroup1()) {
         startMove(148, -1);
      } else if (isSlotGroup2()) {
         startMove(277 + 25, -1);
      } else if (isSlotGroup4()) {
         startMove(277 + 90, -1);
      }
   }

   private void playWalkAnim() {
      if (isNoSlot()) {
         startMove(58, -1);
      } else if (isSlotGroup0()) {
         startMove(63, -1);
      } else if (isSlotGroup1()) {
         startMove(68, -1);
      } else if (isSlotGroup2()) {
         startMove(277 + 35, -1);
      } else if (isSlotGroup3()) {
         startMove(277 + 45, -1);
      } else if (isSlotGroup4()) {
         startMove(277 + 95, -1);
      } else if (isSlotGroup5()) {
         startMove(277 + 121, -1);
      }
   }

   public final boolean isRiding() {
      return state == 51 || state == 52 || state == 53 || state == 54;
   }

   /**
    * Open directions are widened so that an open up or down opens both, and likewise left and
    * right, letting the rider reverse in a corridor. The lowest direction both open and moved in
    * becomes chosenDir; e.g. open 0x44 while moving right gives 2. Moving into a closed direction
    * keeps the previous choice, and a first call with no match picks 0.
    */
   private void startRideAnim(int anim, int loop) {
      computeOpenDirs();
      moveDirs = 0;
      if (vx > 0) {
         moveDirs |= 4;
      } else if (vx < 0) {
         moveDirs |= 0x40;
      }
      if (vy > 0) {
         moveDirs |= 0x10;
      } else if (vy < 0) {
         moveDirs |= 1;
      }
      int open = openDirs;
      if ((open & 0x11) != 0) {
         open |= 0x11;
      }
      if ((open & 0x44) != 0) {
         open |= 0x44;
      }
      int dir = 0;
      if ((open & moveDirs) != 0) {
         for (; (open & moveDirs & 1 << dir) == 0; dir++) {
         }
      }
      if (chosenDir == -1 || moveDirs != 0 && (open & moveDirs) != 0) {
         chosenDir = dir;
      }
      setDirection(chosenDir);
      startMove(anim, -1);
   }

   // Marks the cardinal directions with three passable tiles in a row.
   private void computeOpenDirs() {
      // Step 0 is the player's own tile, so it also needs bit 0x80.
      openDirs = 0;
      int tileX = (x >> 8) / 20;
      int tileY = (y >> 8) / 20;
      int offsetX = 0;
      int offsetY = 0;
      for (int dir = 0; dir <= 6; dir += 2) {
         if (dir == 0) {
            offsetX = 0;
            offsetY = -1;
         } else if (dir == 2) {
            offsetX = 1;
            offsetY = 0;
         } else if (dir == 4) {
            offsetX = 0;
            offsetY = 1;
         } else if (dir == 6) {
            offsetX = -1;
            offsetY = 0;
         }
         int step;
         for (step = 0; step < 3 && (GameState.tileFlagsAt(tileX + offsetX * step, tileY + offsetY * step) & 0x80) != 0; step++) {
         }
         if (step == 3) {
            openDirs |= 1 << dir;
         }
      }
   }

   public final boolean isNotResting() {
      return state == 15 || state == 14 || state == 16;
   }

   /**
    * Uses a raw animation index and mirrors it when facing 6, instead of looking up a directional
    * frame.
    */
   private void playSpinHit() {
      setAnim(547, -1);
      setFlipped(stats[35] == 6);
   }

   private int getAttackType() {
      if (isSlotGroup4()) {
         return 3;
      }
      return 0;
   }

   private boolean canTarget(Actor candidate) {
      // Rejected are friendly actors, dead ones, those behind a blocked line, and those both
      // outside the facing arc and farther than 60. Only six cases qualify: a type 19 with
      // stats[0] 14 playing animation 2 or 12 while the player stands still, an exposed type 12, a
      // vulnerable type 1, an awake type 22, a hatching type 41, or a closed type 39. In state 66
      // distance is measured from the camera position offset by 120 and 160 pixels.
      if (Actor.isFriendly(candidate, this)) {
         return false;
      }
      int dist;
      if (isTeleportState()) {
         int centerX = GameState.cameraX + 120 << 8;
         int centerY = GameState.cameraY + 160 << 8;
         dist = GameState.distance(candidate.x, candidate.y, centerX, centerY);
      } else {
         dist = GameState.distanceBetween(candidate, this);
      }
      if (!(candidate.type == 19 && candidate.anim != null && candidate.stats[0] == 14
            && (candidate.getAnimId() == 2 || candidate.getAnimId() == 12) && vx == 0 && vy == 0)
            && (candidate.type != 12 || !candidate.isExposed()) && (candidate.type != 1 || !candidate.isVulnerable())
            && (candidate.type != 22 || !candidate.isAwake()) && (candidate.type != 41 || !candidate.isHatching())
            && (candidate.type != 39 || !candidate.isClosed()) || Actor.isDead(candidate)
            || !isInRange(candidate) && dist > 60 || isLineBlocked(this, candidate, 0)) {
         return false;
      }
      return true;
   }

   private boolean isInRange(Actor other) {
      // True when the angle to the other actor lies inside the arc of the current facing.
      int angle = MathUtil.atan2(other.x - x, other.y - y);
      return Actor.isWithinArc(stats[35], angle);
   }

   final boolean isFacing(Actor other) {
      int angle = MathUtil.atan2(other.x - x, other.y - y);
      int dir = stats[35];
      // Facing values of 8 or more are folded into 0..7 before the test.
      if (dir >= 8) {
         dir -= 8;
      }
      return Actor.isFacingAngle(dir, angle);
   }

   public final void faceActor(Actor other) {
      if (other == null) {
         return;
      }
      setDirection(Actor.directionOf(other.x - x, other.y - y));
   }

   /**
    * States 17, 18 and 92 keep their target even when aim assist is unavailable, since they act on
    * it.
    */
   final boolean canDropTarget() {
      return state != 17 && state != 18 && state != 92;
   }

   private void playAttackAnim(int fromState) {
      // Coming from state 37 plays the moving-fire animation instead; groups 3 and 5 and no slot
      // use animation 28, and state 9 overrides everything with 524.
      if (fromState == 37) {
         playCombo();
         return;
      }
      int group = 28;
      if (isSlotGroup1()) {
         group = 33;
      } else if (isSlotGroup2()) {
         group = 277 + 10;
      } else if (isSlotGroup4()) {
         group = 277 + 85;
      }
      if (fromState == 9) {
         group = 524;
      }
      startMove(group, -1);
   }

   private void startAttack(int fromState) {
      // Checks run in order: no ammunition in a real slot starts melee state 45; an empty clip
      // does nothing and waits for a reload; groups 3 and 5 start a charge state only while not
      // full and play sound 18 when full; group 2 without movement starts the leap state 39.
      if (!canAct) {
         return;
      }
      if (getSlotTotal() <= 0 && !isNoSlot()) {
         stop();
         setState(45);
         return;
      }
      if (getSlotCurrent() <= 0) {
         return;
      }
      if (isSlotGroup3()) {
         if (!isSpinFull()) {
            stop();
            setState(42);
            return;
         }
         GameState.playSound(18);
         return;
      }
      if (isSlotGroup5()) {
         if (!isStrikeFull()) {
            stop();
            setState(46);
            return;
         }
         GameState.playSound(18);
         return;
      }
      if (isSlotGroup2() && !GameState.isHeld(16350)) {
         stop();
         setState(39);
         return;
      }
      // Chained shots from 38, 11 and 37 keep the state to return to that the first shot stored.
      if (fromState != 38 && fromState != 11 && fromState != 37) {
         returnState = fromState;
      }
      // Both branches pick the same state; without a target aimAngle is taken from the facing,
      // with one the player turns to the aimAngle set by aim assist.
      if (target == null) {
         if (!idle) {
            return;
         }
         stop();
         // State 11 follows state 9; moving with a group 1 or 2 weapon gives the moving-fire state
         // 37, anything else the standing shot 38. The state is assigned directly, so
         // playAttackAnim supplies the animation.
         if (fromState == 9) {
            state = 11;
         } else if (GameState.isHeld(16350) && !isSlotGroup0() && !isSlotGroup4()) {
            state = 37;
         } else {
            state = 38;
         }
         animSpeed = 12800;
         aimAngle = Actor.angleOfDirection(stats[35]);
         playAttackAnim(fromState);
      } else {
         if (!idle) {
            return;
         }
         stop();
         animSpeed = 12800;
         if (fromState == 9) {
            state = 11;
         } else if (GameState.isHeld(16350) && !isSlotGroup0() && !isSlotGroup4()) {
            state = 37;
         } else {
            state = 38;
         }
         setDirection(Actor.directionOfAngle(aimAngle));
         playAttackAnim(fromState);
      }
      lastFacing = aimAngle;
   }

   private void attackNearby() {
      // Candidates are live enemies, exposed type 12 actors and type 39 actors that are in view,
      // or anywhere in game mode 1, whose hit box meets the attack box and which lack flag 64.
      // Callers run this every frame of some states, so a long overlap hits repeatedly.
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor nearby = GameState.actors[i];
         if ((Actor.isEnemyType(nearby.type) || nearby.type == 12 && nearby.isExposed()
               || nearby.type == 39) && !Actor.isDead(nearby)
               && (GameState.gameMode == 1 || Actor.isInView(nearby, this))) {
            nearby.updateBoxes(0);
            if (!GameState.isEmptyBox(nearby.hitBox) && GameState.intersects(nearby.hitBox, attackBox)
                  && !nearby.hasFlag(64)) {
               // The default is a blow of 30 with about a 5 in 100 chance to grab; group 3 uses
               // weapon damage and never grabs, and group 5 uses weapon damage, tries a grab on
               // every hit and shakes both sides.
               int damage = 30;
               int hitType = 17;
               int effect = -1;
               boolean grab = GameState.random(0, 100) < 5;
               if (isSlotGroup3()) {
                  hitType = 19;
                  effect = 3;
                  damage = getDamage();
                  grab = false;
               } else if (isSlotGroup5()) {
                  hitType = 20;
                  effect = 3;
                  damage = getDamage();
                  grab = true;
                  if (Actor.isEnemyType(nearby.type)) {
                     shake();
                     nearby.shake();
                  }
               }
               if (nearby.type == 1) {
                  nearby.setAttacker(this);
                  nearby.hit(damage, hitType, effect);
                  // Only a type 1 actor can be grabbed, and only when it is not dead, stunned,
                  // grabbed, falling, immobile or carried.
                  if (grab && !Actor.isDead(nearby) && !nearby.isStunned() && !nearby.isGrabbed()
                        && !nearby.isFalling() && !nearby.isImmobile() && !nearby.isCarried()) {
                     nearby.grabBy(this);
                  }
               } else if (nearby.type == 12) {
                  nearby.receiveHit(damage, -1);
               } else if (nearby.type == 22) {
                  nearby.receiveDamage(damage, hitType);
               } else if (nearby.type == 41) {
                  nearby.applyDamage(damage, hitType);
               } else if (nearby.type == 39) {
                  nearby.breakOpen(0, 0, damage, 17, -1);
               }
               if (hitType == 17) {
                  GameState.playSound(23);
               }
            }
         }
      }
   }

   public final boolean isStrikeState() {
      return state == 46 || state == 47 || state == 48;
   }

   public final boolean isStrikeFull() {
      return stats[16] >= getMaxCharge();
   }

   public final int getStrikeCharge() {
      return stats[16];
   }

   /**
    * Reaching the maximum pins the charge there and sets the delay stats[17] to 48; update changes
    * the charge only once that delay, lowered each frame, drops below 0, so a full charge holds
    * for 49 frames. Negative results are clamped to 0.
    */
   private void addStrikeCharge(int amount) {
      stats[16] += amount;
      if (isStrikeFull()) {
         stats[17] = 48;
         stats[16] = getMaxCharge();
         return;
      }
      if (stats[16] < 0) {
         stats[16] = 0;
      }
   }

   private void playComboAnim(int type) {
      switch (type) {
         case 46:
            startMove(277 + 131, 1);
            return;
         case 47:
            startMove(277 + 136, 1);
            return;
         case 48: {
            // One of three finishing animations is picked at random; any other index keeps the
            // first.
            int index = GameState.random(0, 2);
            int frame = 277 + 141;
            switch (index) {
               case 0:
                  frame = 277 + 141;
                  break;
               case 1:
                  frame = 277 + 146;
                  break;
               case 2:
                  frame = 277 + 151;
                  break;
               default:
                  break;
            }
            startMove(frame, 1);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Starts a fixed lunge of 512 per axis along the facing, so diagonals move faster than straight
    * lines; frozen leaves velocity untouched.
    */
   private void applyFacingAccel() {
      if (frozen) {
         return;
      }
      stop();
      switch (stats[35]) {
         case 0: // Up
            vy = -512;
            return;
         case 1: // Up right
            vx = 512;
            vy = -512;
            return;
         case 2: // Right
            vx = 512;
            return;
         case 3: // Down right
            vx = 512;
            vy = 512;
            return;
         case 4: // Down
            vy = 512;
            return;
         case 5: // Down left
            vx = -512;
            vy = 512;
            break;
         case 6: // Left
            vx = -512;
            return;
         case 7: // Up left
            vx = -512;
            vy = -512;
            return;
         default:
            break;
      }
   }

   /**
    * comboFrames is reset to 0 on each press and goes up by one every combo frame. Entering states
    * 46 and 47 sets it to 3, so the first tick makes it 4. The chain therefore continues only if
    * fire was pressed within the last few frames of the move.
    */
   private boolean hasComboLeft() {
      return comboFrames <= 3;
   }

   private void tickCombo() {
      // A press resets the count: a press on the last frame leaves 0, and a press three frames
      // earlier leaves 3, the last value that still chains.
      comboFrames++;
      if (isFirePressed()) {
         comboFrames = 0;
      }
   }

   public final boolean isSpinState() {
      return state == 42 || state == 43 || state == 44;
   }

   public final boolean isSpinFull() {
      return stats[14] >= getMaxCharge();
   }

   public final int getSpinCharge() {
      return stats[14];
   }

   /**
    * Same holding rule as addStrikeCharge, with stats[15] as the delay.
    */
   private void addSpinCharge(int amount) {
      stats[14] += amount;
      if (isSpinFull()) {
         stats[15] = 48;
         stats[14] = getMaxCharge();
         return;
      }
      if (stats[14] < 0) {
         stats[14] = 0;
      }
   }

   private void playPrimaryAnim() {
      // State 9 forces facing 0 and its own animation; otherwise groups 3 and 5 and no slot start
      // nothing.
      if (state == 9) {
         setDirectionOnly(0);
         startMove(523, -1);
         return;
      }
      if (isSlotGroup0()) {
         startMove(18, -1);
      } else if (isSlotGroup1()) {
         startMove(23, -1);
      } else if (isSlotGroup2()) {
         startMove(277 + 5, -1);
      } else if (isSlotGroup4()) {
         startMove(277 + 80, -1);
      }
   }

   private void createAttackEffect() {
      // The effect actor is placed on the player one draw layer above, and kept in effectActor for
      // playCombo, updateAttackEffect and state 41.
      effectActor = GameState.spawnEffect(GameState.player.x, GameState.player.y, 53, 0);
      int index = effectActor.animIndex(0, 0, stats[35]);
      effectActor.startAnim(index, -1);
      effectActor.setLayer(getLayer() + 1);
      effectActor.setFlag(6144);
      if (isUpperLayer()) {
         effectActor.setFlag(512);
      }
      GameState.playSound(35);
   }

   private void updateAttackEffect() {
      // Index currentSlot - 8 selects a row of Tables.effectFrames for slot ids 8 to 11, the group
      // 2 weapons that reach this code; the column is the weapon's upgrade level.
      int group = currentSlot - 8;
      int level = GameState.getUpgradeLevel(currentSlot, 3);
      int frame = Tables.effectFrames[group][level];
      int index = effectActor.animIndex(frame, 0, stats[35]);
      effectActor.setAnim(index, -1);
      // The effect is placed one velocity step ahead, so it keeps pace with the moving player.
      effectActor.x = x + vx;
      effectActor.y = y + vy;
      if (isUpperLayer()) {
         effectActor.setFlag(512);
      } else {
         effectActor.clearFlag(512);
      }
      // Ammunition drains every third frame while the clip holds any; at cost 1, thirty frames use
      // 10.
      if (getSlotCurrent() > 0 && MathUtil.frameCounter % 3 == 0) {
         addSlotCurrent(currentSlot, -getSlotCost());
      }
   }

   public final boolean isLeapState() {
      return state == 39 || state == 40 || state == 41;
   }

   private void playCombo() {
      if (isSlotGroup0()) {
         startMove(143, -1);
         return;
      }
      if (isSlotGroup1()) {
         startMove(153, -1);
         return;
      }
      if (isSlotGroup2()) {
         // The effect is created once and reused until state 37 or 41 drops it.
         if (effectActor == null) {
            createAttackEffect();
         }
         updateAttackEffect();
         startMove(307, -1);
      }
   }

   final boolean isTeleportState() {
      return state == 66;
   }

   final boolean isGrabState() {
      return state == 66;
   }

   private void updateFormShot() {
      // When the animation ends the player returns to 58 if climbing, else to 2. Each frame with a
      // non-empty attack box spends one defense time outside god mode and fires kind 7 at the
      // target, or at a point 120 times the facing's cosine and sine away.
      if (anim.isFinished()) {
         if (isClimbing()) {
            setState(58);
            return;
         }
         setState(2);
         return;
      }
      updateBoxes(2);
      if (!GameState.isEmptyBox(attackBox)) {
         if (!GameState.godMode) {
            addDefenseTime(-1);
            addCharge(1);
         }
         GameState.playSound(33);
         if (target != null) {
            fireAt(7, target.x, target.y);
            return;
         }
         int angle = Actor.angleOfDirection(stats[35]);
         int offX = 120 * MathUtil.cos(angle);
         int offY = 120 * MathUtil.sin(angle);
         fireAt(7, x + offX, y + offY);
      }
   }

   public final boolean isFlashing() {
      // Odd timer values flash, so setFlashTimer(16) flashes on 8 frames as update counts down.
      return stats[37] % 2 == 1;
   }

   public final void setFlashTimer(int time) {
      stats[37] = time;
   }

   public final boolean isBlinking() {
      return stats[38] % 2 == 1;
   }

   /**
    * Hits are ignored while invulnerable or for non-positive damage. They are also ignored outside
    * the states isHittableState accepts, unless hitKind is 24. The accessory defense percentage
    * reduces the damage; for example, 25 reduces 40 to 30.
    */
   final void takeDamage(Actor source, int damage, int hitKind) {
      if (invulnTimer <= 0 && damage > 0) {
         if (!isHittableState() && hitKind != 24) {
            return;
         }
         GameState.onPlayerHit();
         int loss = damage;
         if (!isAccessoryUnset()) {
            loss = (100 - GameState.accessoryDefense(GameState.accessoryTypeOf(accessory))) * loss / 100;
         }
         idleReloadFrames = 0;
         // Health is lost only outside god mode, stun and demo play; while stats[7] is positive,
         // the whole loss is taken from it instead of health, even past zero.
         if (!GameState.godMode && stunTimer <= 0 && !GameState.isDemo()) {
            if (stats[7] > 0) {
               stats[7] -= loss;
            } else {
               stats[4] -= loss;
            }
         }
         if (hitKind == 8) {
            GameState.playSound(21);
         } else if (hitKind != 23 && hitKind != 4) {
            GameState.playSound(20);
         } else {
            GameState.playSound(16);
         }
         if (hitKind == 21 || hitKind == 3) {
            setFlashTimer(16);
         }
         // Health at or below 0 is pinned to 0 and the death state depends on the situation: 54
         // when riding, 130 from states 128 and 129, otherwise 74.
         if (stats[4] <= 0) {
            stats[4] = 0;
            if (isRiding()) {
               setState(54);
            } else if (state != 128 && state != 129) {
               setState(74);
            } else {
               setState(130);
            }
            GameState.onPlayerDeath();
            return;
         }
         boolean knockable = true;
         // A type 2 source with stats[0] 16 never knocks back.
         if (source.type == 2 && source.stats[0] == 16) {
            knockable = false;
         }
         if (canBeKnockedBack(hitKind) && knockable) {
            switch (hitKind) {
               case 0:
               case 8:
               case 9:
               case 10:
                  if (invulnTimer == 0) {
                     setState(63);
                  }
                  break;
               case 1:
               case 4:
               case 23: {
                  int dx;
                  int dy;
                  if (hitKind == 4) {
                     if (source.isHorizontal()) {
                        // The push goes against the player's own motion, or away from the source
                        // when standing still: moving left, or standing right of the source, gives
                        // +1. Vertically, moving up pushes down and anything else pushes up.
                        dx = vx < 0 ? 1 : vx <= 0 && source.x < x ? 1 : -1;
                        dy = 0;
                     } else {
                        dx = 0;
                        dy = vy < 0 ? 1 : -1;
                     }
                  } else if (hitKind == 23) {
                     if (source.type == 6 && source.isPassive()) {
                        break;
                     }
                     // For kind 23, a source whose x matches its own origin's x pushes
                     // horizontally, any other vertically.
                     if (source.getSource().x == source.x) {
                        dx = vx < 0 ? 1 : vx <= 0 && source.x < x ? 1 : -1;
                        dy = 0;
                     } else {
                        dx = 0;
                        dy = vy < 0 ? 1 : -1;
                     }
                  } else {
                     dx = x - source.x;
                     dy = y - source.y;
                  }
                  // The push angle sets a knockback velocity of 3072 scaled along that angle, and
                  // the player turns to face back along it: a push toward direction 2 leaves the
                  // player facing 6.
                  int angle = MathUtil.atan2(dx, dy);
                  vx = MathUtil.toPixels(3072 * MathUtil.cos(angle));
                  vy = MathUtil.toPixels(3072 * MathUtil.sin(angle));
                  setDirection((Actor.directionOf(vx, vy) + 4) % 8);
                  setState(64);
                  break;
               }
               case 2:
               case 16:
                  setState(19);
                  break;
               case 24: {
                  int dx = 0;
                  int dy = 0;
                  // Kind 24 reads a diagonal from the source's stats[1], values 1, 3, 5 and 7, and
                  // pushes twice as hard, with 6144, into state 65.
                  switch (source.stats[1]) {
                     case 1:
                        dx = 1;
                        dy = -1;
                        break;
                     case 3:
                        dx = 1;
                        dy = 1;
                        break;
                     case 5:
                        dx = -1;
                        dy = 1;
                        break;
                     case 7:
                        dx = -1;
                        dy = -1;
                        break;
                     default:
                        break;
                  }
                  int angle = MathUtil.atan2(dx, dy);
                  vx = MathUtil.toPixels(6144 * MathUtil.cos(angle));
                  vy = MathUtil.toPixels(6144 * MathUtil.sin(angle));
                  setDirection((Actor.directionOf(vx, vy) + 4) % 8);
                  setState(65);
                  break;
               }
               default:
                  break;
            }
         }
         // Any positive loss arms invulnerability: 8 frames after kinds 1, 4, 23 and 2, otherwise
         // 2.
         if (loss > 0) {
            if (hitKind == 1 || hitKind == 4 || hitKind == 23 || hitKind == 2) {
               GameState.player.startInvulnerable(8);
               return;
            }
            startInvulnerable(2);
         }
      }
   }

   /**
    * Kinds 1, 4, 23 and 24 knock back even in states 3, 5, 72, 73 and 38; otherwise kinds 21 and 3
    * never do, and every other kind does unless the state is in the list below.
    */
   final boolean canBeKnockedBack(int hitKind) {
      if (state != 3 && state != 5 && state != 72 && state != 73 && state != 38
            || hitKind != 4 && hitKind != 1 && hitKind != 23 && hitKind != 24) {
         if (hitKind != 21 && hitKind != 3) {
            return state != 62 && state != 69 && state != 70 && state != 72 && state != 73 && state != 3 && state != 5
                  && state != 34 && state != 35 && state != 36 && state != 38 && state != 48 && !isLeapState()
                  && state != 42 && state != 44 && state != 45 && state != 49 && state != 58 && state != 50
                  && state != 71 && state != 79 && state != 80 && state != 59 && state != 123 && state != 124
                  && state != 125 && state != 93 && state != 115 && state != 96 && state != 97 && state != 51
                  && state != 52 && state != 14 && state != 15 && state != 16 && state != 126 && state != 116
                  && state != 63 && state != 127 && state != 128 && state != 129 && state != 130 && state != 131
                  && state != 75 && state != 53;
         }
         return false;
      }
      return true;
   }

   /**
    * States in which hits and projectiles are ignored; takeDamage still accepts kind 24 in them.
    */
   final boolean isHittableState() {
      return state != 64 && state != 65 && state != 20 && state != 12 && state != 13 && state != 17 && state != 18
            && state != 19 && state != 24 && !isJumpState() && state != 74 && state != 94 && state != 95
            && state != 100 && state != 77 && state != 92 && state != 67 && state != 61 && state != 62
            && state != 69 && state != 70 && state != 81 && state != 82 && state != 83 && state != 90
            && state != 91 && state != 111 && state != 112 && state != 66 && state != 114 && state != 113
            && state != 131 && state != 75 && !isBusy();
   }

   /**
    * 0 picks the default of 51200, 200 pixels in fixed point.
    */
   public static void setMaxDistance(int max) {
      if (max == 0) {
         maxDistance = 51200;
         return;
      }
      maxDistance = max;
   }

   /**
    * Groups 1 and 2 share animation 342; groups 3 and 5 and no slot start nothing.
    */
   private void playReloadWalkAnim() {
      if (isSlotGroup0()) {
         startMove(337, -1);
      } else if (isSlotGroup1()) {
         startMove(342, -1);
      } else if (isSlotGroup2()) {
         startMove(342, -1);
      } else if (isSlotGroup4()) {
         startMove(382, -1);
      }
   }

   // Moves ammunition from the reserve into the current slot.
   private void moveSlotRecover() {
      // A clip of 10 holding 4 with reserve 3: missing is 6, capped to 3, leaving 7 and 0.
      int missing = getSlotClipSize() - getSlotCurrent();
      if (getSlotReserve() < missing) {
         missing = getSlotReserve();
      }
      addSlotReserve(currentSlot, -missing);
      addSlotCurrent(currentSlot, missing);
   }

   private void revive() {
      // Dying on a ride returns to riding state 51, otherwise to 2. With a respawn point the
      // player moves there, takes the layer of that tile, and the camera is attached again.
      clearFlag(16);
      if (state == 54) {
         setState(51);
      } else {
         setState(2);
      }
      if (GameState.respawnPoint != null) {
         x = GameState.respawnPoint.x;
         y = GameState.respawnPoint.y;
         if (GameState.layerAt(x >> 8, y >> 8) == 12) {
            setFlag(512);
            setLayer(70);
         } else {
            clearFlag(512);
            setLayer(20);
         }
         GameState.attachCamera(this, 30);
      }
   }

   private void finishDying() {
      // The player is held still; once the death animation ends, a revive item is tried, and the
      // game ends if health is still 0.
      stop();
      if (anim.isFinished()) {
         useHealItem();
         if (stats[4] > 0) {
            revive();
            return;
         }
         GameState.gameOver();
      }
   }

   public final boolean isJumpState() {
      return state == 25 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30 || state == 31
            || state == 32 || state == 33;
   }

   public final boolean isDyingState() {
      return state == 127 || state == 128 || state == 129 || state == 130 || state == 131;
   }

   public final void setJumpOffset(int offsetX, int offsetY) {
      this.jumpOffsetX = offsetX;
      this.jumpOffsetY = offsetY;
   }

   // Sets up the arc of a jump: 6 jumps up a level, 7 down a level, 8 across.
   private void prepareJump(int kind) {
      // stepCount is the new animation's duration, so the arc lasts as long as the animation. Kind
      // 6 facing up scans upward to the first tile of type 12; kind 7 facing down scans to the
      // first type 1 unless given an offset; kind 8 scans along the facing to the first tile on
      // the player's own layer.
      stepIndex = 0;
      stepCount = getAnimDuration();
      startX = x;
      startY = y;
      int dir = stats[35];
      int tileX = MathUtil.toPixels(x) / 20;
      int tileY = MathUtil.toPixels(y) / 20;
      if (kind == 6) {
         if (dir == 0) {
            do {
               tileY--;
            } while (GameState.tileAt(tileX, tileY) != 12);
         } else if (dir == 2 || dir == 6) {
            tileX += jumpOffsetX;
            tileY += jumpOffsetY;
         }
         if (dir == 0) {
            endX = x;
         } else if (dir == 2 || dir == 6) {
            endX = MathUtil.toFixed(tileX * 20 + 10);
         }
         endY = MathUtil.toFixed(tileY * 20 + 10);
      } else if (kind == 7) {
         if (dir == 4) {
            if (jumpOffsetY != 0) {
               tileY += jumpOffsetY;
            } else {
               do {
                  tileY++;
               } while (GameState.tileAt(tileX, tileY) != 1);
            }
         } else if (dir == 2 || dir == 6) {
            tileX += jumpOffsetX;
            tileY += jumpOffsetY;
         }
         if (dir == 4) {
            endX = x;
         } else if (dir == 2 || dir == 6) {
            endX = MathUtil.toFixed(tileX * 20 + 10);
         }
         endY = MathUtil.toFixed(tileY * 20 + 10);
      } else if (kind == 8) {
         int tile;
         do {
            if (dir == 0) {
               tileY--;
            } else if (dir == 4) {
               tileY++;
            } else if (dir == 6) {
               tileX--;
            } else if (dir == 2) {
               tileX++;
            }
            tile = GameState.tileAt(tileX, tileY);
         } while ((!isLowerLayer() || tile != 1 && tile != 13) && (!isUpperLayer() || tile != 12 && tile != 13));
         if (dir != 0 && dir != 4) {
            if (dir == 6 || dir == 2) {
               endX = MathUtil.toFixed(tileX * 20 + 10);
               endY = y;
            }
         } else {
            endX = x;
            endY = MathUtil.toFixed(tileY * 20 + 10);
         }
      }
      // The control point sits midway across and 5120, 20 pixels, above the higher end: ends at y
      // 25600 and 20480 give 15360.
      midX = (startX + endX) / 2;
      midY = (startY < endY ? startY : endY) - 5120;
   }

   private void stompNearby() {
      // Every overlapping live enemy triggers sound 23, but only types 1, 22 and 41 take the 30
      // damage of kind 18.
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor nearby = GameState.actors[i];
         if (Actor.isEnemyType(nearby.type) && !Actor.isDead(nearby)) {
            nearby.updateBoxes(0);
            if (!GameState.isEmptyBox(nearby.hitBox) && GameState.intersects(nearby.hitBox, bodyBox)) {
               GameState.playSound(23);
               if (nearby.type == 1) {
                  nearby.hit(30, 18, -1);
               } else if (nearby.type == 22) {
                  nearby.receiveDamage(30, 18);
               } else if (nearby.type == 41) {
                  nearby.applyDamage(30, 18);
               }
            }
         }
      }
   }

   public final boolean isOnBoard() {
      return carrier != null;
   }

   final boolean isPhaseTwo() {
      return phase == 2;
   }

   private boolean isSpecialAction() {
      return state == 120 || state == 118 || state == 119;
   }

   private boolean isState121() {
      return state == 121;
   }

   public static boolean isReady() {
      // Only states 2, 6, 58 and 51 count as ready, and only while controls are enabled.
      return GameState.player != null && (GameState.player.state == 2 || GameState.player.state == 6
            || GameState.player.state == 58 || GameState.player.state == 51) && GameState.controlsEnabled;
   }

   // Switches to the first slot of the next weapon group.
   public static void reselectSlot() {
      int slot = GameState.player.currentSlot;
      // The group after the current weapon's wraps from 5 to 0, and no slot starts at group 0; the
      // first slot of group 3 is 12. Old ammunition becomes reserve as in refillAllSlots, and
      // respawn restarts the idle animation for the new weapon.
      int group = slot == -1 ? 0 : GameState.weaponGroupOf(GameState.weaponOf(slot)) + 1;
      if (group >= 6) {
         group = 0;
      }
      GameState.player.selectSlot(group << 2);
      int index = GameState.player.findSlot(GameState.player.currentSlot);
      int reserve = 0;
      if (index == -1) {
         index = GameState.player.findFreeSlot();
      } else {
         reserve = GameState.player.getSlotTotal();
      }
      GameState.player.assignSlot(GameState.player.currentSlot, index);
      if (reserve > 0) {
         GameState.player.addSlotReserve(GameState.player.currentSlot, reserve);
      }
      GameState.player.respawn(true);
   }

   /**
    * The state field is assigned only at the end, so each case still sees the old value: 74
    * records it and 72 tests it.
    */
   public final void setState(int newState) {
      // Leaving states 118 to 121 while the menu is at -5 resets the menu; leaving 66 restores the
      // camera.
      if ((isSpecialAction() || isState121()) && newState != 120 && newState != 118 && newState != 119
            && newState != 121 && GameState.menuState == -5) {
         GameState.setMenu(-4, -2, false);
      }
      if (state == 66 && newState != 66) {
         MathUtil.restoreCamera(4);
      }
      switch (newState) {
         case 1:
         case 2:
            // Idle animation for the weapon group, followed by a full stop.
            if (isNoSlot()) {
               startMove(3, -1);
            } else if (isSlotGroup0()) {
               startMove(8, -1);
            } else if (isSlotGroup1()) {
               startMove(13, -1);
            } else if (isSlotGroup2()) {
               startMove(277 + 0, -1);
            } else if (isSlotGroup3()) {
               startMove(277 + 40, -1);
            } else if (isSlotGroup4()) {
               startMove(277 + 75, -1);
            } else if (isSlotGroup5()) {
               startMove(277 + 116, -1);
            }
            stop();
            break;
         case 3:
            playWalkAnim();
            break;
         case 4:
            startMove(183, 1);
            break;
         case 5:
            // The dash starts at 1536 per axis along the facing and takes its first step at once.
            stop();
            startMove(203, 1);
            switch (stats[35]) {
               case 0:
                  vy = -1536;
                  break;
               case 1:
                  vx = 1536;
                  vy = -1536;
                  break;
               case 2:
                  vx = 1536;
                  break;
               case 3:
                  vx = 1536;
                  vy = 1536;
                  break;
               case 4:
                  vy = 1536;
                  break;
               case 5:
                  vx = -1536;
                  vy = 1536;
                  break;
               case 6:
                  vx = -1536;
                  break;
               case 7:
                  vx = -1536;
                  vy = -1536;
                  break;
               default:
                  break;
            }
            checkCollision();
            moveStep();
            break;
         case 6:
            playPrimaryAnim();
            break;
         case 7:
            counter = 0;
            // The strafe timer restarts, and with a target the player turns to it.
            if (target != null) {
               faceActor(target);
               playDirectionalAnim();
            }
            break;
         case 8:
            startMove(522, -1);
            stop();
            break;
         case 9:
            setDirectionOnly(0);
            startMove(523, -1);
            break;
         case 10:
            startMove(525, 1);
            stop();
            break;
         case 12:
            startMove(211, -1);
            stop();
            break;
         case 14:
            playSpinHit();
            counter = 0;
            break;
         case 15:
            setAnim(546, -1);
            stop();
            GameState.ridingFlag = 0;
            break;
         case 16:
            setAnim(540, 1);
            stop();
            break;
         case 17:
            startMove(118, -1);
            stop();
            break;
         case 18:
            startMove(133, 1);
            stop();
            break;
         case 19:
            startMove(327, 1);
            stop();
            break;
         case 20:
            startMove(332, 1);
            break;
         case 21:
            stop();
            startMove(450, 1);
            GameState.playSound(22);
            break;
         case 22:
            startMove(453, -1);
            break;
         case 23:
            stop();
            startMove(456, 1);
            GameState.playSound(22);
            break;
         // The fall speed spreads the drop over the animation: landing 40 pixels below, 10240 in
         // fixed point, over 20 frames gives 512 per frame. The landing is the first tile of type
         // 1 or 12 below.
         case 24: {
            startMove(327, 1);
            stop();
            int duration = getAnimDuration();
            int tileX = MathUtil.toPixels(x) / 20;
            int tileY = MathUtil.toPixels(y) / 20;
            int tile;
            do {
               tileY++;
            } while ((tile = GameState.tileAt(tileX, tileY)) != 1 && tile != 12);
            int landY = MathUtil.toFixed(tileY * 20 + 10);
            vy = (landY - y) / duration;
            // A fall of at least maxDistance is fatal.
            if (landY - y >= maxDistance) {
               fatalFall = true;
               // Health is zeroed at once; the outcome waits until the fall ends in update.
               stats[4] = 0;
               break;
            }
            fatalFall = false;
            break;
         }
         case 25:
            startMove(465, 1);
            stop();
            break;
         // Jumps run in threes: 25 leads into arc 26 then 27, 28 into 29 then 30, and 31 into 32
         // then 33. prepareJump follows startMove, so it reads the new animation's duration.
         case 26:
            startMove(468, 1);
            prepareJump(6);
            break;
         case 27:
            startMove(471, 1);
            break;
         case 28:
            startMove(474, 1);
            stop();
            break;
         case 29:
            startMove(477, 1);
            prepareJump(7);
            break;
         case 30:
            startMove(480, 1);
            break;
         case 31:
            startMove(474, 1);
            stop();
            break;
         case 32:
            startMove(477, 1);
            prepareJump(8);
            break;
         case 33:
            startMove(480, 1);
            break;
         case 34:
            startMove(498, 1);
            break;
         case 35:
            startMove(544, 1);
            break;
         case 36:
            startMove(513, 1);
            break;
         // Leap states for group 2: 39 creates the effect, 40 updates it, and 41 plays its closing
         // frame once.
         case 39:
            startMove(287, 1);
            createAttackEffect();
            break;
         case 40:
            startMove(292, 1);
            updateAttackEffect();
            break;
         case 41: {
            startMove(297, 1);
            int index = effectActor.animIndex(10, 0, stats[35]);
            effectActor.setAnim(index, 1);
            break;
         }
         case 42:
            startMove(504, 1);
            GameState.playSound(39);
            break;
         case 43:
            startMove(507, 1);
            break;
         case 44:
            startMove(510, 1);
            break;
         // Melee used when the slot is out of ammunition; its attack box hits through
         // attackNearby.
         case 45:
            if (isSlotGroup0()) {
               startMove(262, 1);
            } else if (isSlotGroup1()) {
               startMove(267, 1);
            } else if (isSlotGroup2()) {
               startMove(272, 1);
            } else if (isSlotGroup4()) {
               startMove(347, 1);
            }
            break;
         // Lunges forward and sets the combo count, so a fresh press is needed to chain.
         case 46:
            playComboAnim(46);
            applyFacingAccel();
            comboFrames = 3;
            GameState.playSound(16);
            break;
         case 47:
            playComboAnim(47);
            applyFacingAccel();
            comboFrames = 3;
            GameState.playSound(16);
            break;
         case 48:
            playComboAnim(48);
            GameState.playSound(16);
            break;
         case 49:
            if (isNoSlot()) {
               startMove(501, 1);
            } else if (isSlotGroup0()) {
               startMove(501, 1);
            } else if (isSlotGroup1()) {
               startMove(501, 1);
            } else if (isSlotGroup2()) {
               startMove(501, 1);
            } else if (isSlotGroup3()) {
               startMove(501, 1);
            } else if (isSlotGroup4()) {
               startMove(501, 1);
            } else if (isSlotGroup5()) {
               startMove(501, 1);
            }
            break;
         case 51:
            stop();
            startRideAnim(492, -1);
            break;
         case 52:
            // Ride states take velocity from tryMove; state 51 stops first.
            startRideAnim(495, -1);
            break;
         case 53:
            stop();
            break;
         case 54:
            startMove(492, 1);
            break;
         case 55:
            startMove(-1, -1);
            break;
         case 56:
            startMove(-1, 1);
            break;
         case 57:
            startMove(-1, -1);
            break;
         case 58:
            probeTile();
            startMove(-1, -1);
            break;
         case 59:
            startMove(-1, -1);
            break;
         // 63 stops and then shares hurt animation 88 with 64, which keeps the knockback velocity
         // set by takeDamage.
         case 63:
            stop();
            // fall through
         case 64:
            if (isNoSlot()) {
               startMove(88, 1);
            } else if (isSlotGroup0()) {
               startMove(88, 1);
            } else if (isSlotGroup1()) {
               startMove(88, 1);
            } else if (isSlotGroup2()) {
               startMove(88, 1);
            } else if (isSlotGroup3()) {
               startMove(88, 1);
            } else if (isSlotGroup4()) {
               startMove(88, 1);
            } else if (isSlotGroup5()) {
               startMove(88, 1);
            }
            break;
         case 65:
            startMove(327, 1);
            break;
         case 67:
            startMove(-1, -1);
            GameState.ridingFlag = 0;
            break;
         case 72:
            stop();
            probeTile();
            // A climbing reload uses the slower animation speed 5120 unless coming from state 125;
            // others reload at 12800 with the group's animation.
            if (isClimbing() && state != 125) {
               animSpeed = 5120;
               startMove(-1, 1);
               break;
            }
            animSpeed = 12800;
            if (isSlotGroup0()) {
               startMove(168, -1);
            } else if (isSlotGroup1()) {
               startMove(173, -1);
            } else if (isSlotGroup2()) {
               startMove(173, -1);
            } else if (isSlotGroup4()) {
               startMove(377, -1);
            }
            break;
         case 73:
            playReloadWalkAnim();
            break;
         case 74:
            startMove(158, 1);
            // The state before death is kept and health forced to 0.
            returnState = state;
            stats[4] = 0;
            break;
         case 75:
            stop();
            if (isRiding()) {
               startRideAnim(492, -1);
               break;
            }
            startMove(3, -1);
            break;
         case 76:
            // Turns toward the spawn point before starting the walk animation, since startMove
            // reads the facing.
            setDirection(Actor.directionOfAngle(MathUtil.atan2(spawnPoint.x - x, spawnPoint.y - y)));
            startMove(58, -1);
            break;
         case 81:
         case 82:
         case 83:
            stop();
            // States 81 to 83 put the player on the upper layer flag.
            setFlag(512);
            startMove(-1, 1);
            break;
         case 86:
            stop();
            break;
         case 89:
            startMove(-1, -1);
            break;
         case 90:
         case 91:
            stop();
            startMove(-1, 1);
            break;
         case 92:
            stop();
            startMove(188, 1);
            break;
         case 107:
         case 108:
         case 109:
            stop();
            startMove(-1, 1);
            break;
         case 117:
            GameState.showDialog(11);
            break;
         case 118:
         case 119:
            startMove(-1, 1);
            break;
         case 120:
            startMove(-1, -1);
            break;
         case 127:
            startMove(237, 1);
            break;
         case 128:
            startMove(242, -1);
            stop();
            GameState.ridingFlag = 0;
            break;
         case 129:
            startMove(252, 1);
            break;
         case 130:
            stats[4] = 0;
            startMove(247, 1);
            break;
         case 131:
            startMove(257, 1);
            GameState.ridingFlag = 1;
            break;
         default:
            break;
      }
      this.state = newState;
   }

   public final void update(boolean inWorld) {
      // preUpdate and updateBase run before anything else, including on frames that the map screen
      // or pause cut short.
      preUpdate();
      // The static timers tick even on frames that return early below.
      if (bonusTimer > 0) {
         bonusTimer--;
      }
      if (rageTimer > 0) {
         rageTimer--;
      }
      if (coolTimer > 0) {
         coolTimer--;
      }
      updateBase();
      frameStartY = y;
      if (stats[37] > 0) {
         stats[37]--;
      }
      if (stats[38] > 0) {
         stats[38]--;
      }
      // Animations advance only while the player is on screen.
      if (isOnScreen()) {
         if (anim != null) {
            anim.update(GameState.frameTime);
         }
         if (overlayAnim != null) {
            overlayAnim.update(GameState.frameTime);
         }
         if (shadowAnim != null) {
            shadowAnim.update(GameState.frameTime);
         }
         if (auraAnim != null) {
            auraAnim.update(GameState.frameTime);
         }
         if (sparkEffect != null) {
            sparkEffect.update(GameState.frameTime);
         }
         if (smokeEffect != null) {
            smokeEffect.update(GameState.frameTime);
         }
      }

      // Skip everything while the map screen is open.
      if (GameState.mapScreen != null && GameState.mapScreen.isOpen() && !isTeleportState()) {
         return;
      }

      if (statusEffect != null) {
         statusEffect.tick();
         if (!statusEffect.isActive()) {
            statusEffect = null;
         }
      }

      // Unless locked, the movement mask is cleared each frame.
      if (!inputLocked) {
         GameState.clearInput(16350);
      }
      // Both protection timers tick here, before the pause check, and stay at 0 once they run out.
      if (--invulnTimer <= 0) {
         invulnTimer = 0;
      }
      if (--stunTimer <= 0) {
         stunTimer = 0;
      }

      // An inactive player in the world, or a paused game, skips the rest of the frame.
      if (inWorld && !isActive() || GameState.paused) {
         return;
      }

      // Marks the second facing copy unset until setDirection runs this frame.
      stats[36] = -1;

      // Automatic reload of the current slot.
      if (!isNoSlot() && !isSlotGroup5() && !isSlotGroup3()) {
         // An idle reload starts only after 32 consecutive qualifying frames, counted in
         // idleReloadFrames. An empty clip reloads at once in most states.
         boolean idleReload = (state == 2 || state == 6) && target == null && getSlotReserve() > 0
               && getSlotCurrent() < getSlotClipSize();
         // With the idle count at 31, one more waiting frame makes 32 and starts the reload, while
         // any frame that fails the condition sets it back to 0.
         boolean emptyReload = state != 0 && state != 72 && state != 73 && state != 38 && state != 74 && state != 24
               && !isNotResting() && state != 127 && state != 128 && state != 130 && state != 131 && state != 17
               && state != 18 && state != 12 && state != 13 && state != 5 && state != 34 && getSlotReserve() > 0
               && getSlotCurrent() <= 0;
         if (idleReload) {
            idleReload = ++idleReloadFrames >= 32;
         } else {
            idleReloadFrames = 0;
         }

         // Most states stop and enter reload state 72 with the slot's reload time, returning to 58
         // from 58 and to 2 otherwise; the listed busy states instead refill the clip on the spot.
         if (idleReload || emptyReload) {
            GameState.playSound(32);
            if (state != 125 && state != 127 && state != 128 && state != 129 && state != 131 && state != 8
                  && state != 9 && state != 11 && state != 64 && state != 65) {
               vx = 0;
               vy = 0;
               if (state == 125) {
                  returnState = 125;
               } else if (state == 58) {
                  returnState = 58;
               } else {
                  returnState = 2;
               }
               setState(72);
               stats[32] = getSlotReloadTime();
            } else {
               moveSlotRecover();
            }
         }
      }

      // Projectile hits.
      if (isHittableState()) {
         // Only the listed projectile kinds hurt; kind 7 misses while jumping or dashing. Kinds 29
         // and 7 test an offset box against bounds and record where the player was; others test
         // the shot against hitBox. Each hit sets the shot's state to 2, which takes it out of
         // this loop on later frames.
         for (int i = 0; i < GameState.projectileCount; i++) {
            Actor shot = GameState.projectiles[i];
            if (shot != null && shot.state != 2
                  && (shot.stats[0] == 8 || shot.stats[0] == 5 || shot.stats[0] == 16 || shot.stats[0] == 9
                        || shot.stats[0] == 11 || shot.stats[0] == 20 || shot.stats[0] == 21 || shot.stats[0] == 22
                        || shot.stats[0] == 23 || shot.stats[0] == 7 || shot.stats[0] == 29)
                  && (shot.stats[0] != 7 || !isJumpState() && state != 5)) {
               if (shot.stats[0] != 29 && shot.stats[0] != 7) {
                  if (GameState.intersects(shot, hitBox)) {
                     takeDamage(shot, Actor.damageForType(shot.stats[0]), 0);
                     shot.state = 2;
                  }
               } else {
                  shot.hitBox = GameState.offsetBox(shot.hitBox);
                  shot.updateBoxes(0);
                  if (GameState.intersects(shot.hitBox, bounds)) {
                     takeDamage(shot, Actor.damageForType(shot.stats[0]), 0);
                     shot.stats[5] = GameState.player.x;
                     shot.stats[6] = GameState.player.y;
                     shot.state = 2;
                  }
               }
            }
         }
      }

      if ((state != 2 || isPlayingMove(-1)) && state != 6 && state != 9 && state != 7 && state != 38
            && state != 11 && state != 63 && state != 58 && !hasAnyTarget()) {
         GameState.resetTargetMarker();
      }

      // Aim assist: keep or pick the closest valid target.
      if (state != 120) {
         // Aim assist is off in the listed states, in states 118 to 121, without ammunition, while
         // riding, in states 14 to 16, with no slot, or with a group 3 or 5 weapon; state 66 turns
         // it on regardless.
         boolean available = isTeleportState() || !(state == 0 || state == 12 || state == 13 || state == 5
               || state == 17 || state == 18 || state == 35 || state == 36 || state == 92 || state == 25
               || state == 26 || state == 27 || state == 28 || state == 29 || state == 30 || state == 31
               || state == 32 || state == 33 || state == 20 || state == 70 || state == 62 || state == 67
               || state == 104 || state == 78 || state == 79 || state == 80 || state == 113 || state == 114
               || state == 115 || state == 111 || state == 112 || state == 122 || state == 127 || state == 130
               || state == 131 || hasAnyTarget() || getSlotTotal() <= 0 || isRiding() || isNotResting()
               || isNoSlot() || isSlotGroup3() || isSlotGroup5());

         if (available) {
            // The lock is dropped whenever there is no target or the target fails checkState(0) or
            // canTarget.
            if (target != null && !target.checkState(0) || target == null || !canTarget(target)) {
               targetLock = -1;
            }

            if (targetLock != -1) {
               aimAngle = angleTo(target, 0, 0);
            } else {
               Actor oldTarget = null;
               if (target != null) {
                  oldTarget = target;
               } else {
                  GameState.resetTargetMarker();
               }

               // Outside move -1 the search starts from scratch; during it, only an invalid target
               // is dropped.
               if (!isTargetingAll() || target != null && (!target.checkState(0) || !canTarget(target))) {
                  target = null;
               }

               // Search radius 320, 140 for group 2, 100 in state 66; it shrinks to each accepted
               // distance, so the nearest candidate wins.
               int closestDist = 320;
               if (isSlotGroup2()) {
                  closestDist = 140;
               }
               if (isTeleportState()) {
                  closestDist = 100;
               }

               for (int i = 0; i < GameState.actorCount; i++) {
                  Actor nearby = GameState.actors[i];
                  if (nearby != null && canTarget(nearby)) {
                     int fromX = x;
                     int fromY = y;
                     if (isTeleportState()) {
                        fromX = GameState.cameraX + 120 << 8;
                        fromY = GameState.cameraY + 160 << 8;
                     }
                     int dist = GameState.distance(nearby.x, nearby.y, fromX, fromY);
                     int found;
                     if (dist > closestDist) {
                        found = -1;
                     } else {
                        int maxAngle = MathUtil.toAngle(180);
                        candidateAngle = angleTo(nearby, 0, 0);
                        // A candidate inside the radius is accepted with its distance unless the
                        // angle test rejects it outside state 66.
                        found = !isTeleportState() && MathUtil.atan2(MathUtil.tableValue(0), MathUtil.tableValue(0)) > maxAngle ? -1 : dist;
                     }
                     // The candidate replaces the target unless move -1 is holding a still-valid
                     // target.
                     if (found != -1 && (!isTargetingAll() || target == null || !canTarget(target))) {
                        target = nearby;
                        closestDist = found;
                        aimAngle = candidateAngle;
                     }
                     if (target == nearby) {
                        aimAngle = candidateAngle;
                     }
                  }
               }

               // A changed target resets the marker.
               if (target != null && oldTarget != target) {
                  GameState.resetTargetMarker();
               }
            }
         } else if (canDropTarget()) {
            // Without aim assist the target is dropped, except in states that still act on it.
            target = null;
         }
      }

      updatePhysics();

      // Corner slides survive only while walking or strafing in states 3 and 7.
      if (state != 3 && state != 7) {
         turnMode = 0;
      }
      // Energy regen
      if (boostActive && stats[12] < 96000) {
         // Firing with a target doubles the gain: at 100 per frame, 32000 takes 320 frames; at
         // 200, half that.
         if (state == 38 && target != null) {
            addEnergy(200);
         } else {
            addEnergy(100);
         }
      }

      // Health regen
      if (state != 74 && stats[4] != 0) {
         lowHealth = stats[4] <= stats[3] / 5;

         // Every 16 frames while health is below max, the regen accessory (accessory 4) adds to the
         // pending pool. The whole pending amount is then used as the per-frame step.
         if (stats[4] < stats[3] && MathUtil.frameCounter % 16 == 0) {
            int regen = 0;
            if (GameState.player.accessory == 4) {
               regen = GameState.getRegenAmount();
            }
            if (regen > 0 && stats[4] + regen >= stats[3]) {
               GameState.playSound(19);
            }
            stats[27] += regen;
            stats[28] = stats[27];
         }
         // The pool drains into health by the step each frame, capped at the maximum; reaching the
         // maximum or overshooting the pool empties it. With pool 30 and step 30, health rises by
         // 30 in one frame.
         if (stats[27] > 0) {
            stats[27] -= stats[28];
            stats[4] += stats[28];
            if (stats[4] >= stats[3]) {
               stats[4] = stats[3];
            }
            if (stats[4] == stats[3] || stats[27] < 0) {
               stats[27] = 0;
            }
         }
      }

      if (fastMode && state != 74) {
         // Full stamina of 720 lasts 720 frames; the heartbeat plays every tenth frame.
         addStamina(-1);
         if (MathUtil.frameCounter % 10 == 0) {
            GameState.playHeartbeat();
         }
         // Empty stamina costs 10 health per frame outside god mode, and dropping to 0 enters
         // state 74.
         if (stats[13] <= 0) {
            if (!GameState.godMode) {
               stats[4] -= 10;
            }
            if (stats[4] <= 0) {
               setState(74);
               GameState.playSound(20);
            }
         }
      }

      // The charge changes only after its delay runs out: in state 43 the spin gains 2 per frame,
      // elsewhere it drains 1.
      if (isSlotGroup3() && --stats[15] < 0) {
         if (state == 43) {
            addSpinCharge(2);
         } else {
            addSpinCharge(-1);
         }
      }

      // The strike charge gains 2 per frame in states 46 to 48, and elsewhere drains by the
      // weapon's own rate.
      if (isSlotGroup5() && --stats[17] < 0) {
         if (isStrikeState()) {
            addStrikeCharge(2);
         } else {
            addStrikeCharge(-GameState.strikeDrainOf(GameState.weaponOf(currentSlot)));
         }
      }

      // Automatic healing items when health is low.
      if (stats[4] != 0 && stats[4] <= stats[3] / 4) {
         // At a quarter of maximum or less, e.g. 50 for a maximum of 200, the smallest potion is
         // used first and health is capped at the maximum; only the elixir also starts a stun.
         int healItems = 0;
         for (int i = 0; i <= 3; i++) {
            healItems += GameState.getItemCount(i);
         }

         if (healItems != 0) {
            boolean used = true;
            if (GameState.getItemCount(0) > 0) {
               GameState.addItem(0, -1);
               int bonus = stats[3] * GameState.getSmallPotionHeal() / 100;
               stats[4] += bonus;
            } else if (GameState.getItemCount(1) > 0) {
               GameState.addItem(1, -1);
               int bonus = stats[3] * GameState.getMediumPotionHeal() / 100;
               stats[4] += bonus;
            } else if (GameState.getItemCount(2) > 0) {
               GameState.addItem(2, -1);
               int bonus = stats[3] * GameState.getLargePotionHeal() / 100;
               stats[4] += bonus;
            } else if (GameState.getItemCount(3) > 0) {
               GameState.addItem(3, -1);
               int bonus = stats[3] * GameState.getElixirHeal() / 100;
               stats[4] += bonus;
               startStun(GameState.getElixirGuard());
            } else {
               used = false;
            }

            if (stats[4] >= stats[3]) {
               stats[4] = stats[3];
            }

            if (used) {
               GameState.playSound(19);
               if (sparkEffect == null) {
                  sparkEffect = new Effect(GameState.effectSprites[5], 0, 0);
               }
               sparkEffect.play(81, 1);

               if (smokeEffect == null) {
                  smokeEffect = new Effect(GameState.effectSprites[5], 0, 0);
               }
               smokeEffect.play(80, 1);
            }
         }
      }

      frameStartY = 0;

      switch (state) {
         case 0:
            // State 0 sets up the level.
            initLevel();
            break;
         case 2:
         case 8: {
            animSpeed = 12800;
            // Held fire repeats for normal weapons; group 5 and an empty real slot need a fresh
            // press, so melee and strikes do not repeat while held.
            boolean hasInput = isFireHeld();
            if (isSlotGroup5() || getSlotTotal() <= 0 && !isNoSlot()) {
               hasInput = isFirePressed();
            }
            if (hasInput) {
               if (finishTarget != null) {
                  setState(49);
               } else if (!isNoSlot()) {
                  // The press is cleared so that it is not seen again this frame.
                  GameState.clearInput(16416);
                  if (state == 8) {
                     setState(9);
                  } else {
                     startAttack(state);
                  }
               }
            } else if (state != 8 && !frozen && GameState.isHeld(16350)) {
               GameState.resetTargetMarker();
               probeTile();
               if (!frozen && GameState.isDoubleTapped(16350)) {
                  chooseDirection();
                  setState(5);
                  break;
               }
               if (isWalkable(tileFlags[8])) {
                  chooseDirection();
                  startMove(58, -1);
                  setState(3);
               }
            } else if (!GameState.isPressed(524288) && GameState.isPressed(1)) {
               // A press of mask 1 without mask 524288 triggers the form special.
               tickForm();
            }
            // A target switches to aiming state 6, or to 9 from state 8.
            if (target != null) {
               if (state == 8) {
                  setState(9);
                  break;
               }
               setState(6);
            }
            break;
         }
         case 3:
            animSpeed = 12800;
            // Walks, falling back to 2 on release; fire held while walking can start an attack.
            tryMove(2);
            if (isFireHeld() && !isNoSlot()) {
               startAttack(2);
            }
            break;
         case 5: {
            if (anim.isFinished()) {
               setState(2);
               break;
            }
            // A push of 512 is added along the facing on the moving axis, and a moving platform
            // carries half its velocity.
            int targetDir = stats[35];
            if (vy != 0) {
               if (targetDir != 0 && targetDir != 7 && targetDir != 1) {
                  if (targetDir == 4 || targetDir == 5 || targetDir == 3) {
                     pushY = 512;
                  }
               } else {
                  pushY = -512;
               }
            } else if (vx != 0) {
               if (targetDir != 6 && targetDir != 7 && targetDir != 5) {
                  if (targetDir == 2 || targetDir == 1 || targetDir == 3) {
                     pushX = 512;
                  }
               } else {
                  pushX = -512;
               }
            }
            if (groundActor != null && groundActor.type == 4 && groundActor.isMoving()) {
               vx += groundActor.vx / 2;
               vy += groundActor.vy / 2;
            } else if (groundActor != null && groundActor.type == 104 && groundActor.isMovingVertically()) {
               vy += groundActor.vy / 2;
            }
            // Each axis is clamped so that velocity plus push stays at 3072: with push 512, vx
            // becomes 2560.
            if (vx < -3072 || vx > 3072) {
               vx = (vx < 0 ? -3072 : 3072) - pushX;
            }
            if (vy < -3072 || vy > 3072) {
               vy = (vy < 0 ? -3072 : 3072) - pushY;
            }
            if (frozen) {
               stop();
            }
            checkCollision();
            moveStep();
            break;
         }
         case 6:
         case 9:
            // Keeps facing the target each frame.
            if (target != null) {
               faceActor(target);
               playPrimaryAnim();
            }
            if (isFireHeld()) {
               if (finishTarget != null) {
                  setState(49);
                  break;
               }
               startAttack(state);
               break;
            }
            // In state 6 a move goes to strafe state 7 against an enemy target, otherwise to walk
            // state 3.
            if (state != 9 && !frozen && GameState.isHeld(16350)) {
               probeTile();
               if (!frozen && GameState.isDoubleTapped(16350)) {
                  chooseDirection();
                  setState(5);
                  break;
               }
               if (isWalkable(tileFlags[8])) {
                  chooseDirection();
                  if (target != null && Actor.isEnemyType(target.type)) {
                     setState(7);
                     break;
                  }
                  setState(3);
               }
               break;
            }
            if (!GameState.isPressed(524288) && GameState.isPressed(1)) {
               tickForm();
            }
            break;
         case 7:
            animSpeed = 12800;
            tryMove(6);
            if (target != null) {
               faceActor(target);
               playDirectionalAnim();
            }
            if (isFirePressed()) {
               startAttack(6);
            }
            // Strafing lasts while counter stays below 1500 deltaTime units and checkState(3)
            // holds, then becomes a walk.
            counter += MathUtil.deltaTime;
            if (counter < 1500 && checkState(3)) {
               break;
            }
            setState(3);
            break;
         case 10:
            if (isAnimDone()) {
               // Ends the weapon put-away by selecting no slot and entering 8.
               selectSlot(-1);
               setState(8);
            }
            break;
         case 11:
         case 38: {
            if (isPlayingMove(3)) {
               setState(2);
               break;
            }
            // On the last frame, held fire with ammunition chains the next shot; otherwise the
            // saved state resumes, or 2 if none was saved.
            if (getFrame() == getFrameCount() - 1) {
               if (isFireHeld() && getSlotCurrent() > 0) {
                  startAttack(returnState);
                  break;
               }
               if (returnState < 0) {
                  returnState = 2;
               }
               setState(returnState);
               returnState = -1;
               break;
            }
            if (target != null) {
               lastFacing = angleTo(target, 0, 0);
            }
            updateBoxes(2);
            // Each frame the attack box is non-empty spawns one shot and spends the slot's cost.
            if (!GameState.isEmptyBox(attackBox)) {
               int angle = lastFacing;
               // Against a type 1 target, shots aim at GameState.bossActor from the box origin, or
               // along the facing once the box overlaps the target; a target outside the facing
               // arc is shot along the facing.
               if (target != null && target.type == 1) {
                  angle = MathUtil.atan2(GameState.bossActor.x - attackBox[0], GameState.bossActor.y - attackBox[1]);
                  if (GameState.intersects(attackBox, target.hitBox)) {
                     angle = Actor.angleOfDirection(stats[35]);
                  }
               }
               if (target != null && !isInRange(target)) {
                  angle = Actor.angleOfDirection(getDirection());
               }
               Actor ball;
               // Either side on the upper layer adds flag 0x200 to the shot.
               if (target != null && (target.hasFlag(512) || hasFlag(512))) {
                  ball = GameState.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1], getAttackValue(),
                        x, y, true, 0, flags | 0x200, target);
               } else {
                  ball = GameState.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1], getAttackValue(),
                        x, y, true, 0, flags, target);
               }
               ball.owner = this;
               addSlotCurrent(currentSlot, -getSlotCost());
            }
            break;
         }
         case 14:
            tryMove(15);
            // After more than 32 frames with a partner whose stats[3] is 2, the player falls,
            // using the default fatal distance.
            if (partner != null && partner.stats[3] == 2 && counter++ > 32) {
               setDirection(4);
               setMaxDistance(0);
               setState(24);
               groundActor = null;
               GameState.ridingFlag = 1;
            }
            break;
         case 15:
            if (!GameState.isHeld(4112) && !GameState.isHeld(8256)) {
               // With such a partner, each frame without horizontal input has about a 25 in 100
               // chance to enter state 16.
               if (partner != null && partner.stats[3] == 2 && GameState.random(0, 100) < 25) {
                  setState(16);
               }
               break;
            }
            chooseDirection();
            setState(14);
            break;
         case 16:
            if (isAnimDone()) {
               setState(15);
            }
            break;
         case 17:
            // Stays while the target is alive and in state 21.
            if (!Actor.isDead(target) && target.state == 21) {
               break;
            }
            target = null;
            setState(2);
            break;
         case 18:
            updateBoxes(2);
            // The attack frame releases the target.
            if (!GameState.isEmptyBox(attackBox) && target != null) {
               target.releaseFrom(this);
               GameState.playSound(23);
            }
            if (isAnimDone()) {
               GameState.resetTargetMarker();
               setState(2);
               target = null;
            }
            break;
         case 19:
            if (anim.isFinished()) {
               stop();
               setState(20);
               break;
            }
            moveStep();
            break;
         case 20:
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 24:
            if (isAnimDone()) {
               // The landing snaps to the first tile of type 1 or 12 at or below the player; a
               // fatal fall tries a revive item first.
               int tileX = MathUtil.toPixels(x) / 20;
               int tileY;
               int tile;
               for (tileY = MathUtil.toPixels(y) / 20; (tile = GameState.tileAt(tileX, tileY)) != 1 && tile != 12; tileY++) {
               }
               y = MathUtil.toFixed(tileY * 20 + 10);
               if (fatalFall) {
                  useHealItem();
                  if (stats[4] > 0) {
                     revive();
                  } else {
                     GameState.gameOver();
                  }
               } else {
                  setState(20);
               }
               stop();
               // Landing on a type 1 tile puts the player back on the lower layer.
               if (probeTile() == 1) {
                  setLayer(20);
                  clearFlag(512);
               }
            }
            break;
         case 25:
            if (isAnimDone()) {
               setState(26);
            }
            break;
         case 26:
         case 29:
         case 32:
            // Each step samples the curve at stepIndex / stepCount of bezierScale in screen
            // coordinates and commits it as this frame's step.
            if (stepIndex <= stepCount) {
               MathUtil.bezier(GameState.toScreenX(startX), GameState.toScreenY(startY), GameState.toScreenX(midX),
                     GameState.toScreenY(midY), GameState.toScreenX(endX), GameState.toScreenY(endY),
                     stepIndex * MathUtil.bezierScale / stepCount);
               stepX = MathUtil.bezierX;
               stepY = MathUtil.bezierY;
               commitStep();
               stepIndex++;
               break;
            }
            // Ending an up jump moves to the upper layer and a down jump back to the lower one;
            // down and across jumps stomp on landing.
            if (state == 26) {
               setFlag(512);
               setLayer(70);
               setState(27);
               break;
            }
            if (state == 29) {
               clearFlag(512);
               setLayer(20);
               setState(30);
               stompNearby();
               break;
            }
            if (state == 32) {
               setState(33);
               stompNearby();
            }
            break;
         case 27:
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 28:
            if (isAnimDone()) {
               setState(29);
            }
            break;
         case 30:
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 31:
            if (isAnimDone()) {
               setState(32);
            }
            break;
         case 33:
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 34:
            updateBoxes(2);
            // Each frame with an attack box spends 32000 energy outside god mode and starts a
            // quake at the target, or at the player without one.
            if (!GameState.isEmptyBox(attackBox)) {
               GameState.playSound(40);
               if (!GameState.godMode) {
                  addEnergy(-32000);
               }
               if (target != null) {
                  GameState.triggerQuake(target.x, target.y);
               } else {
                  GameState.triggerQuake(x, y);
               }
            }
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 35:
            updateBoxes(2);
            if (!GameState.isEmptyBox(attackBox) && trapActor != null) {
               trapActor.setAnim(9, 1);
               trapActor = null;
            }
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 36:
            // At the end spends one defense time outside god mode and leaves an effect one layer
            // below the player.
            if (isAnimDone()) {
               GameState.playSound(14);
               if (!GameState.godMode) {
                  addDefenseTime(-1);
                  addCharge(1);
               }
               Actor effect = GameState.spawnEffect(x, y, 35, 4);
               effect.startAnim(4, -1);
               effect.setFlag(4);
               if (isUpperLayer()) {
                  effect.setFlag(512);
               }
               effect.setLayer(getLayer() - 1);
               setState(2);
            }
            break;
         case 37: {
            // Moving fire continues only while fire and movement are both held.
            if (isFireHeld() && GameState.isHeld(16350)) {
               tryMove(state);
               if (target != null) {
                  faceActor(target);
               } else {
                  lastFacing = Actor.angleOfDirection(stats[35]);
               }
               playCombo();
               int dir = getTargetDirection();
               // Whether the target lies outside the view on the facing side.
               boolean targetOutSide = false;
               switch (dir) {
                  case 0:
                     targetOutSide = bounds[1] < GameState.viewBounds[1];
                     break;
                  case 1:
                     targetOutSide = bounds[1] < GameState.viewBounds[1] || bounds[2] > GameState.viewBounds[2];
                     break;
                  case 2:
                     targetOutSide = bounds[2] > GameState.viewBounds[2];
                     break;
                  case 3:
                     targetOutSide = bounds[3] > GameState.viewBounds[3] || bounds[2] > GameState.viewBounds[2];
                     break;
                  case 4:
                     targetOutSide = bounds[3] > GameState.viewBounds[3];
                     break;
                  case 5:
                     targetOutSide = bounds[3] > GameState.viewBounds[3] || bounds[0] < GameState.viewBounds[0];
                     break;
                  case 6:
                     targetOutSide = bounds[0] < GameState.viewBounds[0];
                     break;
                  case 7:
                     targetOutSide = bounds[1] < GameState.viewBounds[1] || bounds[0] < GameState.viewBounds[0];
                     break;
                  default:
                     break;
               }
               // canFire is false only with a target when the edge of the player's bounds on the
               // moving side crosses the view; the player then drops the target and walks.
               boolean canFire = target == null || !targetOutSide;
               if (getSlotCurrent() > 0 && canFire && canAct) {
                  // Group 2 spawns no shot here and only drains ammunition every third frame.
                  if (isSlotGroup2()) {
                     if (MathUtil.frameCounter % 3 == 0) {
                        addSlotCurrent(currentSlot, -getSlotCost());
                     }
                     break;
                  }
                  if (target != null) {
                     lastFacing = angleTo(target, 0, 0);
                  }
                  updateBoxes(2);
                  if (!GameState.isEmptyBox(attackBox)) {
                     int angle = lastFacing;
                     if (target != null && target.type == 1) {
                        angle = MathUtil.atan2(GameState.bossActor.x - attackBox[0], GameState.bossActor.y - attackBox[1]);
                     }
                     Actor ball;
                     if (target != null && (target.hasFlag(512) || hasFlag(512))) {
                        ball = GameState.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1],
                              getAttackValue(), x, y, false, 0, flags | 0x200, target);
                     } else {
                        ball = GameState.spawnProjectile(getAttackType(), angle, attackBox[0], attackBox[1],
                              getAttackValue(), x, y, false, 0, flags, target);
                     }
                     ball.owner = this;
                     addSlotCurrent(currentSlot, -getSlotCost());
                  }
                  break;
               }
               target = null;
               setDirection(getTargetDirection());
               setState(3);
               break;
            }
            // On release the group 2 effect is dropped, then the player fires again, moves or
            // idles.
            if (isSlotGroup2()) {
               effectActor = null;
            }
            if (isFireHeld()) {
               startAttack(6);
               break;
            }
            if (GameState.isHeld(16350)) {
               if (target != null) {
                  setState(7);
                  break;
               }
               setState(3);
               break;
            }
            setState(2);
            break;
         }
         case 39:
            if (isAnimDone()) {
               setState(40);
            }
            break;
         case 40:
            updateAttackEffect();
            if (isAnimDone()) {
               // Held fire with ammunition repeats state 40, facing the target; otherwise the leap
               // ends through 41.
               if (isFireHeld() && getSlotCurrent() > 0) {
                  if (target != null) {
                     faceActor(target);
                  }
                  setState(40);
               } else {
                  setState(41);
               }
            }
            if (isFireHeld() && GameState.isHeld(16350)) {
               startAttack(state);
            }
            break;
         case 41:
            if (isAnimDone()) {
               effectActor = null;
               setState(6);
            }
            break;
         case 42: {
            // Slot ids 12 to 15 use their own upgrade level; any other slot reads that of id 12.
            int base = 12;
            switch (currentSlot) {
               case 12:
                  base = 12;
                  break;
               case 13:
                  base = 13;
                  break;
               case 14:
                  base = 14;
                  break;
               case 15:
                  base = 15;
                  break;
               default:
                  break;
            }
            // Upgraded weapons skip frames of the swing.
            int level = GameState.getUpgradeLevel(base, 3);
            // Frames are advanced in place and re-read on each pass, so consecutive entries chain:
            // at level 1 frame 1 jumps to 3 in one update, and at level 2 frame 4 jumps to 5.
            if (level > 0) {
               int attackSet = level - 1;
               int length = comboPaths[attackSet].length;
               for (int i = 0; i < length; i++) {
                  int currentFrame = getFrame();
                  int maxFrames = getFrameCount();
                  if (currentFrame == comboPaths[attackSet][i] && currentFrame + 1 < maxFrames) {
                     anim.setFrame(getFrame() + 1);
                  }
               }
            }
            if (isAnimDone()) {
               setState(43);
            }
            break;
         }
         case 43:
            // The spin hits every frame and repeats while fire is held and the charge is not full.
            attackNearby();
            if (isAnimDone()) {
               if (!isSpinFull() && isFireHeld()) {
                  setState(43);
                  break;
               }
               setState(44);
            }
            break;
         case 44:
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 45:
            updateBoxes(2);
            if (!GameState.isEmptyBox(attackBox)) {
               attackNearby();
            }
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 46:
            tickCombo();
            updateBoxes(2);
            // Hits wait for hitDelay to reach 0; the chain continues only if hasComboLeft, and
            // from 47 only when not frozen.
            if (!GameState.isEmptyBox(attackBox) && hitDelay == 0) {
               attackNearby();
            }
            if (isAnimDone()) {
               if (hasComboLeft()) {
                  setState(47);
                  break;
               }
               setState(2);
               break;
            }
            if (isOnScreen()) {
               checkFlags(256);
            }
            break;
         case 47:
            tickCombo();
            updateBoxes(2);
            if (!GameState.isEmptyBox(attackBox) && hitDelay == 0) {
               attackNearby();
            }
            if (isAnimDone()) {
               if (hasComboLeft() && !isFrozen()) {
                  setState(48);
                  break;
               }
               setState(2);
               break;
            }
            if (isOnScreen()) {
               checkFlags(256);
            }
            break;
         case 48:
            updateBoxes(2);
            if (!GameState.isEmptyBox(attackBox) && hitDelay == 0) {
               attackNearby();
            }
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 49:
            updateBoxes(2);
            if (!GameState.isEmptyBox(attackBox)) {
               GameState.playSound(23);
               // The 9999 finisher lands only on a stunned type 1 or a downed type 22; any other
               // target is just cleared.
               if (finishTarget != null) {
                  if (finishTarget.type == 1 && finishTarget.isStunned()) {
                     finishTarget.hit(9999, 18, -1);
                  } else if (finishTarget.type == 22 && finishTarget.isDowned()) {
                     finishTarget.receiveDamage(9999, 18);
                  }
                  finishTarget = null;
               }
            }
            if (isAnimDone()) {
               setState(2);
            }
            break;
         case 51:
            computeOpenDirs();
            // The ride moves while input is held and otherwise settles in 51.
            if (GameState.isHeld(16350)) {
               tryMove(52);
               setState(52);
            }
            break;
         case 52:
            computeOpenDirs();
            if (GameState.isHeld(16350)) {
               tryMove(52);
               break;
            }
            setState(51);
            break;
         case 54:
         case 74:
            finishDying();
            break;
         case 63:
            // The hurt state keeps moving until the animation ends, then stops and picks 58 or 2.
            if (anim.isFinished()) {
               vx = 0;
               vy = 0;
               probeTile();
               if (isClimbing()) {
                  setState(58);
                  break;
               }
               setState(2);
               break;
            }
            moveStep();
            break;
         case 64:
         case 65:
            // Knockback ends when checkFlags(768) is true; the heavy push of 65 continues into 19.
            if (checkFlags(768)) {
               stop();
               if (state == 65) {
                  setState(19);
                  break;
               }
               setState(2);
            }
            break;
         case 72:
            // A double tap interrupts the reload with a dash; walking keeps reloading in 73 on the
            // same timer.
            if (!frozen && GameState.isDoubleTapped(16350)) {
               chooseDirection();
               setState(5);
               break;
            }
            if (GameState.isHeld(16350)) {
               chooseDirection();
               setState(73);
               break;
            }
            // When the timer drops below 0 the clip is refilled from the reserve.
            if (--stats[32] < 0) {
               moveSlotRecover();
               setState(2);
               overlayAnim = null;
            }
            break;
         case 73:
            tryMove(72);
            if (--stats[32] < 0) {
               moveSlotRecover();
               setState(2);
               overlayAnim = null;
            }
            break;
         case 76:
            // Walks back to spawnPoint; on arrival respawn runs without keeping a ride.
            if (walkToward(getHorizontalSpeed(), GameState.frameTime) == 1) {
               respawn(false);
               break;
            }
            setDirection(Actor.directionOfAngle(MathUtil.atan2(spawnPoint.x - x, spawnPoint.y - y)));
            startMove(58, -1);
            break;
         case 92:
            updateFormShot();
            break;
         case 130:
            if (isAnimDone()) {
               // The status is cleared before the usual revive-or-game-over check.
               clearStatus();
               finishDying();
            }
            break;
         case 131:
            if (isAnimDone()) {
               clearStatus();
               setState(2);
            }
            break;
         default:
            break;
      }

      // applyMovement is skipped in the knockback and strike states.
      if (state != 64 && state != 65 && !isStrikeState()) {
         applyMovement();
      }

      // Keeps the end-of-frame y when no state set it during the switch.
      if (frameStartY == 0) {
         frameStartY = y;
      }
   }
}
