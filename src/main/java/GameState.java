import java.io.BufferedReader;
import java.io.IOException;
import java.util.Random;

/**
 * The game's shared state and its frame loop: the level, the actors and shots in it, input,
 * inventory, the saved game, the camera, and the sounds of the frame. Positions are fixed point
 * unless named in pixels.
 *
 * A map cell is one byte: the low 7 bits are its kind (0 wall, 1 lower floor, 2 water, 12 upper
 * floor, 13 both levels, 20..23 climbing cells), and bit 0x80 marks a cell that can be ridden on.
 */
final class GameState {
   static Player player;
   static Actor cameraTarget;
   static Actor bossActor;
   static Actor respawnPoint;
   static Actor[] actors = new Actor[128];
   static int actorCount;
   static Actor[] projectiles = new Actor[128];
   static int projectileCount;
   static Effect mapScreen;
   // Blank art: no sheet is loaded.
   static Effect[] effectSprites = new Effect[6];
   static boolean controlsEnabled = true;
   static boolean godMode;
   static boolean paused;
   static boolean demo;
   static boolean dropAllowed = true;
   static byte savedForm;
   static byte savedWeaponGroup = -1;
   static int savedAccessory = -1;
   static int savedAltAccessory = -1;
   // The saved reserve, and the weapon group it was saved for.
   static int savedReserve;
   static int savedReserveGroup = -1;
   // Bit n set: save record n has changed since it was last written.
   static int dirtyRecords;
   static int weapon = -1;
   static int[] items = new int[14];
   static int[] upgradeLevels = new int[24];
   // Camera top-left in pixels, and the frames left of its glide toward the target.
   static int cameraX;
   static int cameraY;
   static int cameraGlide;
   static int frameTime = 50;
   static int gameMode;
   static int hudTimer;
   static int menuState;
   static int menuItem;
   static boolean menuOpen;
   static int dialog = -1;
   static int ridingFlag;
   static int quakeTimer;
   static int quakeX;
   static int quakeY;
   static int vibrateTimer;
   static int markerTime;
   static boolean over;
   static int[][] walls = new int[16][];
   static int wallCount;
   static byte[] map = new byte[0];
   static int mapWidth;
   static int mapHeight;
   // In pixels.
   static int[] mapBounds = new int[4];
   static int[] viewBounds = new int[4];
   // Sounds played this frame.
   static int[] sounds = new int[16];
   static int soundCount;
   // Keys held this frame, pressed this frame, and double tapped this frame; the keys down on the
   // keypad last frame; then the frame each key was last pressed (0 for never), for double taps.
   static int heldKeys;
   static int pressedKeys;
   static int tappedKeys;
   private static int lastKeys;
   private static int[] pressFrames = new int[20];
   private static int[] flameReach = new int[4];
   private static Object[] bag = new Object[0];
   private static int bagCount;
   static Random randomSource = new Random();
   // Base damage and charge capacity of each weapon type; a weapon's type is its group.
   private static final int[] TYPE_DAMAGE = { 10, 8, 6, 20, 40, 30 };
   private static final int[] TYPE_CHARGE = { 0, 0, 0, 6, 0, 6 };
   // Map characters and the cells they stand for.
   private static final String CELLS = "#.~@=+udlr";
   private static final int[] CELL_VALUES = { 0, 1, 0x82, 1, 12, 13, 20, 21, 22, 23 };

   /**
    * Reads a level: the map between "map" and "end" (# wall, . lower floor, = upper floor, +
    * both levels, ~ water, u d l r climbing cells, @ the player's start on the lower floor), and
    * the lines "wall x y width height" (pixels), "actor type tileX tileY health", "shot kind tileX
    * tileY angle", "weapon group reserve", "form n", "accessory n alt", "health current
    * max", "item id count" and "upgrade slot level". Creates the player at the start, which is
    * also its spawn and respawn point, with the camera on it.
    */
   static void loadLevel(BufferedReader reader) throws IOException {
      actorCount = 0;
      projectileCount = 0;
      wallCount = 0;
      bossActor = null;
      over = false;
      savedWeaponGroup = -1;
      savedReserve = 0;
      savedReserveGroup = -1;
      savedForm = 0;
      savedAccessory = -1;
      savedAltAccessory = -1;
      items = new int[14];
      upgradeLevels = new int[24];
      pressFrames = new int[20];
      player = new Player();
      player.setStopOnBlock(true);
      respawnPoint = new Actor();
      player.spawnPoint = respawnPoint;
      String rows = "";
      boolean inMap = false;
      String line;
      while ((line = reader.readLine()) != null) {
         if (inMap) {
            // Map rows are kept untrimmed, so leading spaces become cells; only the end line is
            // trimmed to match.
            inMap = !line.trim().equals("end");
            rows += inMap ? line + "\n" : "";
            continue;
         }
         line = line.trim();
         // # starts a comment only outside the map, where inside it is a wall.
         if (line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }
         String[] words = line.split("\\s+");
         int[] values = new int[words.length];
         // Word 0 is the keyword. Every other word must be a number, or parseInt throws.
         for (int i = 1; i < words.length; i++) {
            values[i] = Integer.parseInt(words[i]);
         }
         String word = words[0];
         if (word.equals("map")) {
            inMap = true;
         } else if (word.equals("wall")) {
            // Adding binds tighter than shifting, so right is (x + width) << 8. walls holds 16,
            // and a 17th wall line overflows the array.
            walls[wallCount++] = new int[] { values[1] << 8, values[2] << 8, values[1] + values[3] << 8, values[2] + values[4] << 8 };
         } else if (word.equals("actor")) {
            Actor actor = new Actor();
            actor.type = values[1];
            actor.state = 1;
            actor.stats[3] = values[4];
            actor.stats[4] = values[4];
            addActor(actor, tileCenter(values[2]), tileCenter(values[3]));
            // The first type-1 actor is the boss.
            if (actor.type == 1 && bossActor == null) {
               bossActor = actor;
            }
         } else if (word.equals("shot")) {
            spawnProjectile(values[1], values[4], tileCenter(values[2]), tileCenter(values[3]), Actor.damageForType(values[1]), 0, 0, true, 0, 0, null);
         } else if (word.equals("weapon")) {
            savedWeaponGroup = (byte) values[1];
            savedReserve = values[2];
            savedReserveGroup = values[1];
         } else if (word.equals("form")) {
            savedForm = (byte) values[1];
         } else if (word.equals("accessory")) {
            savedAccessory = values[1];
            savedAltAccessory = values[2];
         } else if (word.equals("health")) {
            player.stats[4] = values[1];
            player.stats[3] = values[2];
         } else if (word.equals("item")) {
            items[values[1]] = values[2];
         } else if (word.equals("upgrade")) {
            upgradeLevels[values[1]] = values[2];
         } else {
            throw new IOException("unknown line: " + line);
         }
      }
      // With no map lines, the split gives one empty row: height 1, width 0.
      String[] lines = rows.split("\n");
      mapHeight = lines.length;
      mapWidth = 0;
      for (int row = 0; row < mapHeight; row++) {
         mapWidth = Math.max(mapWidth, lines[row].length());
      }
      map = new byte[mapWidth * mapHeight];
      for (int row = 0; row < mapHeight; row++) {
         for (int column = 0; column < lines[row].length(); column++) {
            int cell = CELLS.indexOf(lines[row].charAt(column));
            // Unknown characters, and the end of any row shorter than the widest, are wall (0).
            map[row * mapWidth + column] = (byte) (cell < 0 ? 0 : CELL_VALUES[cell]);
            // @ stores lower floor. If it appears twice, the last one wins.
            if (lines[row].charAt(column) == '@') {
               respawnPoint.x = player.x = tileCenter(column);
               respawnPoint.y = player.y = tileCenter(row);
            }
         }
      }
      // Left and top stay 0. The bounds are in pixels.
      mapBounds[2] = mapWidth * 20;
      mapBounds[3] = mapHeight * 20;
      // Camera bounds are reset before the camera is attached, and glide 0 puts the camera
      // straight on the player.
      Player.resetCameraBounds();
      attachCamera(player, 0);
      moveCamera();
   }

   private static int tileCenter(int tile) {
      // This is (tile * 20 + 10) << 8: tile 3 is 70 pixels, or 17920.
      return tile * 20 + 10 << 8;
   }

   /**
    * Puts an actor into the world at the given position and returns it.
    */
   static Actor addActor(Actor actor, int x, int y) {
      actor.x = x;
      actor.y = y;
      actor.syncPosition();
      // A 129th actor overflows the array.
      actors[actorCount++] = actor;
      return actor;
   }

   /**
    * One frame of the game with the given keys held: input is latched, the player and its flame
    * and then every other actor and shot are updated, and the camera follows its target. Gone
    * actors and spent shots leave at the start of the next frame.
    */
   static void runFrame(int keys) {
      // Removal comes first, so an actor that goes this frame stays in the lists, with indices
      // unchanged, until the next frame.
      actorCount = removeGone(actors, actorCount, 0);
      projectileCount = removeGone(projectiles, projectileCount, 2);
      MathUtil.frameCounter++;
      latchKeys(keys);
      MathUtil.deltaTime = frameTime;
      soundCount = 0;
      markerTime++;
      if (quakeTimer > 0) {
         quakeTimer--;
      }
      if (vibrateTimer > 0) {
         vibrateTimer--;
      }
      if (hudTimer > 0) {
         hudTimer--;
      }
      for (int i = 0; i < actorCount; i++) {
         actors[i].preUpdate();
      }
      for (int i = 0; i < projectileCount; i++) {
         projectiles[i].preUpdate();
      }
      // These are the rounds in the slot before the player updates; fewer afterwards means a round
      // was spent this frame. With no slot it is 0, and the flame never burns.
      int clip = player.findSlot(player.currentSlot) < 0 ? 0 : player.getSlotCurrent();
      player.update(true);
      // The group-2 weapon's flame (the effect with flag 6144) burns a square just ahead of the
      // player on the frames that spend a round.
      if (player.effectActor != null && player.effectActor.hasFlag(6144) && player.getSlotCurrent() < clip) {
         player.setBoxAhead(flameReach);
         hitFirst(flameReach, player.getAttackValue());
      }
      for (int i = 0; i < actorCount; i++) {
         Actor actor = actors[i];
         actor.updateBase();
         if (actor.anim != null) {
            actor.anim.update(frameTime);
         }
         actor.applyMovement();
         // An effect leaves after one pass of its animation; the attack effect (flag 6144) stays
         // while the player holds it, and a type-0 actor with no animation, placed by the level, stands.
         if (actor.type == 0 && (actor.hasFlag(6144) ? player.effectActor != actor : actor.anim != null && actor.anim.cycles > 0)) {
            actor.state = 0;
         }
      }
      for (int i = 0; i < projectileCount; i++) {
         moveShot(projectiles[i]);
      }
      moveCamera();
   }

   /**
    * Order is kept, and the tail is nulled.
    */
   private static int removeGone(Actor[] list, int count, int goneState) {
      int kept = 0;
      for (int i = 0; i < count; i++) {
         if (list[i].state != goneState) {
            list[kept++] = list[i];
         }
      }
      for (int i = kept; i < count; i++) {
         list[i] = null;
      }
      return kept;
   }

   /**
    * A shot flies along its velocity and is spent when it leaves the map or its centre enters a
    * wall. The player's shots hit as hitFirst says.
    */
   private static void moveShot(Actor shot) {
      if (shot.state == 2) {
         return;
      }
      shot.applyMovement();
      // Short-circuit order: hitFirst runs only for the player's shots that are still in the map
      // and out of walls. A shot spent on a wall hits nothing.
      if (!shot.isActive() || Actor.isWallAt(shot.x, shot.y) || shot.owner == player && hitFirst(shot.hitBox, shot.stats[1])) {
         shot.state = 2;
      }
   }

   /**
    * Hurts the first enemy, exposed pop-up or crate that the box touches, through the call that
    * its type takes. True when one was hit.
    */
   private static boolean hitFirst(int[] box, int damage) {
      for (int i = 0; i < actorCount; i++) {
         Actor actor = actors[i];
         if ((Actor.isEnemyType(actor.type) || actor.type == 12 && actor.isExposed() || actor.type == 39) && !Actor.isDead(actor)
               && intersects(box, actor.hitBox)) {
            if (actor.type == 1) {
               actor.hit(damage, 17, -1);
            } else if (actor.type == 12) {
               actor.receiveHit(damage, -1);
            } else if (actor.type == 22) {
               actor.receiveDamage(damage, 17);
            } else if (actor.type == 41) {
               actor.applyDamage(damage, 17);
            } else {
               actor.breakOpen(0, 0, damage, 17, -1);
            }
            // Only the first match in list order takes the hit.
            return true;
         }
      }
      return false;
   }

   /**
    * Moves the camera toward its target, centred on it and kept inside Player.cameraBounds. A
    * glide covers the gap over its remaining frames; otherwise the camera is on the target at once.
    */
   static void moveCamera() {
      if (cameraTarget != null) {
         // The view is 240 by 320 pixels, centred 120 and 160 in. max is applied last, so when the
         // bounds are narrower than the view, the left or top bound wins.
         int wantX = Math.max(Player.cameraBounds[0], Math.min((cameraTarget.x >> 8) - 120, Player.cameraBounds[2] - 240));
         int wantY = Math.max(Player.cameraBounds[1], Math.min((cameraTarget.y >> 8) - 160, Player.cameraBounds[3] - 320));
         if (cameraGlide > 1) {
            // Each frame covers the gap over the frames left. A gap of 90 over 3 moves 30, then
            // 30, then snaps on the last frame. The division truncates.
            cameraX += (wantX - cameraX) / cameraGlide;
            cameraY += (wantY - cameraY) / cameraGlide;
            cameraGlide--;
         } else {
            cameraX = wantX;
            cameraY = wantY;
         }
      }
      viewBounds[0] = cameraX << 8;
      viewBounds[1] = cameraY << 8;
      viewBounds[2] = cameraX + 240 << 8;
      viewBounds[3] = cameraY + 320 << 8;
   }

   /**
    * Key bits are the phone's: bit n is numeric key n (5 is fire, 0 the form key). A direction
    * key pressed again within 8 frames of its last press is a double tap.
    */
   static void latchKeys(int keys) {
      pressedKeys = keys & ~lastKeys;
      lastKeys = keys;
      heldKeys = keys;
      tappedKeys = 0;
      for (int key = 0; key < 20; key++) {
         if ((pressedKeys & 1 << key) != 0) {
            // A 0 in pressFrames means never pressed, so the first press of a key is never a tap.
            // A gap of exactly 8 frames still counts.
            if ((1 << key & 16350) != 0 && pressFrames[key] != 0 && MathUtil.frameCounter - pressFrames[key] <= 8) {
               tappedKeys |= 1 << key;
            }
            pressFrames[key] = MathUtil.frameCounter;
         }
      }
   }

   static boolean isHeld(int mask) {
      return (heldKeys & mask) != 0;
   }

   static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   static boolean isDoubleTapped(int mask) {
      return (tappedKeys & mask) != 0;
   }

   /**
    * Consumes the keys for the rest of this frame; a key still held counts again next frame.
    */
   static void clearInput(int mask) {
      // lastKeys is left as it is, so a key still held does not count as pressed again next frame.
      heldKeys &= ~mask;
      pressedKeys &= ~mask;
      tappedKeys &= ~mask;
   }

   static int getItemCount(int id) {
      return items[id];
   }

   static void addItem(int id, int delta) {
      items[id] += delta;
   }

   static boolean isDropAllowed() {
      return dropAllowed;
   }

   static void initBag(int capacity) {
      bag = new Object[capacity];
      bagCount = 0;
   }

   static void addToBag(Object entry) {
      // Past the capacity given to initBag, this throws.
      bag[bagCount++] = entry;
   }

   static int bagSize() {
      return bagCount;
   }

   /**
    * Takes a random entry out of the bag.
    */
   static Object drawFromBag() {
      int index = random(0, bagCount - 1);
      Object entry = bag[index];
      // The last entry is swapped into the gap. An empty bag asks random for 0..-1, which throws.
      bag[index] = bag[--bagCount];
      return entry;
   }

   // Healing in percent of max health, and guard periods in frames.
   static int getSmallReviveHeal() {
      return 25;
   }

   static int getMediumReviveHeal() {
      return 50;
   }

   static int getLargeReviveHeal() {
      return 100;
   }

   static int getSmallReviveGuard() {
      return 40;
   }

   static int getMediumReviveGuard() {
      return 60;
   }

   static int getLargeReviveGuard() {
      return 80;
   }

   static int getSmallPotionHeal() {
      return 25;
   }

   static int getMediumPotionHeal() {
      return 50;
   }

   static int getLargePotionHeal() {
      return 75;
   }

   static int getElixirHeal() {
      return 100;
   }

   static int getElixirGuard() {
      return 80;
   }

   /**
    * Frames of the attack boost, pixels a frame of the speed boost, and the stance shield.
    */
   static int getAttackBoostPower() {
      return 600;
   }

   static int getSpeedBoostPower() {
      return 2;
   }

   static int getStanceBoostPower() {
      return 50;
   }

   /**
    * The boosts of the last level end: protection and the speed bonus.
    */
   static void resetBuffs() {
      player.setModifier(5, 0);
      player.setModifier(6, 0);
   }

   static int getRegenAmount() {
      return 5;
   }

   /**
    * 0: the first slot of the saved weapon group, or -1 for none. 1: the saved form.
    */
   static int getSavedValue(int index) {
      if (index == 0) {
         // There are four slots per group: group 2 starts at slot 8, and weaponGroupOf(9) gives 2
         // again.
         return savedWeaponGroup < 0 ? -1 : savedWeaponGroup << 2;
      }
      return savedForm;
   }

   /**
    * The reserve saved with the weapon group; none once another group is saved.
    */
   static int getSavedReserve() {
      // The byte widens to int, so the comparison holds for -1 too.
      return savedReserveGroup == savedWeaponGroup ? savedReserve : 0;
   }

   static void markDirty(int record) {
      dirtyRecords |= 1 << record;
   }

   static boolean isDemo() {
      return demo;
   }

   /**
    * 25 and 26: the defense time that forms 1 and 2 bring.
    */
   static int getConfig(int key) {
      return key == 25 ? 10 : key == 26 ? 20 : 0;
   }

   static void setWeapon(int weaponId) {
      weapon = weaponId;
   }

   /**
    * A weapon is known by its slot id; -1 is none.
    */
   static int weaponOf(int slot) {
      return slot;
   }

   static int weaponGroupOf(int weaponId) {
      return weaponId < 0 ? -1 : weaponId >> 2;
   }

   static int slotTypeOf(int slot) {
      return weaponGroupOf(weaponOf(slot));
   }

   static int baseDamageOf(int type) {
      return TYPE_DAMAGE[type];
   }

   static int maxChargeOf(int type) {
      return TYPE_CHARGE[type];
   }

   static int strikeDrainOf(int weaponId) {
      return 1;
   }

   /**
    * What a slot is worth: its full capacity.
    */
   static int slotValueOf(int slot) {
      // There are five numbers per slot; the fifth is the capacity.
      return Tables.slotStats[slot * 5 + 4];
   }

   static int getUpgradeLevel(int slot, int maxLevel) {
      return Math.min(upgradeLevels[slot], maxLevel);
   }

   // Accessory percentages.
   static int getDefenseRate() {
      return 50;
   }

   static int getAttackRate() {
      return 25;
   }

   static int getSpeedRate() {
      return 20;
   }

   static int accessoryTypeOf(int accessory) {
      return accessory;
   }

   /**
    * Only the guard accessory (type 1) cuts damage.
    */
   static int accessoryDefense(int type) {
      return type == 1 ? 25 : 0;
   }

   /**
    * The raw cell at a tile; outside the map is wall.
    */
   static int tileFlagsAt(int tileX, int tileY) {
      if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
         return 0;
      }
      // The mask undoes byte sign extension, so water 0x82 reads 130, not -126.
      return map[tileY * mapWidth + tileX] & 0xFF;
   }

   /**
    * The kind of the cell at a tile. Beyond the map the ground reads as lower floor, so that a
    * search for the next floor along a column or row ends there.
    */
   static int tileAt(int tileX, int tileY) {
      if (tileX < 0 || tileY < 0 || tileX >= mapWidth || tileY >= mapHeight) {
         return 1;
      }
      return tileFlagsAt(tileX, tileY) & 0x7F;
   }

   static int collisionAt(int pixelX, int pixelY) {
      // Negatives are checked first because Java division truncates toward zero: -5 / 20 is 0,
      // which would read the first column.
      return pixelX < 0 || pixelY < 0 ? 0 : tileFlagsAt(pixelX / 20, pixelY / 20);
   }

   static int rawTileAt(int pixelX, int pixelY) {
      return collisionAt(pixelX, pixelY);
   }

   static int layerAt(int pixelX, int pixelY) {
      return collisionAt(pixelX, pixelY) & 0x7F;
   }

   static boolean containsPoint(int x, int y, int[] box) {
      // The right and bottom edges are excluded.
      return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
   }

   /**
    * An empty box meets nothing.
    */
   static boolean intersects(int[] a, int[] b) {
      // The comparisons are strict, so boxes that only touch do not meet.
      return !isEmptyBox(a) && !isEmptyBox(b) && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
   }

   static boolean intersects(Actor actor, int[] box) {
      return intersects(actor.hitBox, box);
   }

   static boolean isEmptyBox(int[] box) {
      return box[2] <= box[0] || box[3] <= box[1];
   }

   static int[] offsetBox(int[] box) {
      return new int[] { box[0], box[1], box[2], box[3] };
   }

   /**
    * In pixels.
    */
   static int distance(int x1, int y1, int x2, int y2) {
      // Shifting before squaring keeps the squares in int range up to about 46340 pixels. The
      // result truncates: 3 and 4 pixels give 5.
      int dx = x1 - x2 >> 8;
      int dy = y1 - y2 >> 8;
      return (int) Math.sqrt(dx * dx + dy * dy);
   }

   static int distanceBetween(Actor a, Actor b) {
      return distance(a.x, a.y, b.x, b.y);
   }

   /**
    * A whole number from lo to hi, both included.
    */
   static int random(int lo, int hi) {
      // hi below lo throws, as nextInt needs a positive bound.
      return lo + randomSource.nextInt(hi - lo + 1);
   }

   static int toScreenX(int x) {
      return (x >> 8) - cameraX;
   }

   static int toScreenY(int y) {
      return (y >> 8) - cameraY;
   }

   /**
    * An effect (type 0) of the given sheet, playing sequence once.
    */
   static Actor spawnEffect(int x, int y, int sheet, int sequence) {
      Actor effect = new Actor();
      effect.state = 1;
      effect.stats[0] = sheet;
      effect.startAnim(sequence, 1);
      return addActor(effect, x, y);
   }

   /**
    * A shot (type 2) of the given kind flying along angle at 12 pixels a frame, carrying its damage in
    * stats[1]; flag 0x200 puts it on the upper level. The origin, single, extra and target say
    * nothing more here.
    */
   static Actor spawnProjectile(int kind, int angle, int x, int y, int damage, int originX, int originY, boolean single,
         int extra, int flags, Actor target) {
      Actor shot = new Actor();
      shot.type = 2;
      shot.state = 1;
      shot.stats[0] = kind;
      shot.stats[1] = damage;
      shot.flags = flags;
      shot.vx = 12 * MathUtil.cos(angle);
      shot.vy = 12 * MathUtil.sin(angle);
      shot.x = x;
      shot.y = y;
      shot.syncPosition();
      // Shots go to projectiles, not actors, so hitFirst and updatePhysics never see them. A 129th
      // shot overflows the array.
      projectiles[projectileCount++] = shot;
      return shot;
   }

   static void onPlayerHit() {
      vibrateTimer = 4;
   }

   /**
    * The dying player is out of play until revived.
    */
   static void onPlayerDeath() {
      player.setFlag(16);
   }

   static void gameOver() {
      over = true;
   }

   static void triggerQuake(int x, int y) {
      quakeTimer = 16;
      quakeX = x;
      quakeY = y;
   }

   /**
    * The lock-on marker starts its animation again.
    */
   static void resetTargetMarker() {
      markerTime = 0;
   }

   /**
    * The camera follows the actor, gliding to it over the given frames.
    */
   static void attachCamera(Actor actor, int frames) {
      cameraTarget = actor;
      cameraGlide = frames;
   }

   static void setMenu(int state, int item, boolean open) {
      menuState = state;
      menuItem = item;
      menuOpen = open;
   }

   static void showDialog(int id) {
      dialog = id;
   }

   /**
    * No audio: the sound is recorded for the frame.
    */
   static void playSound(int id) {
      if (soundCount < sounds.length) {
         // Beyond 16 sounds in a frame, the rest are dropped.
         sounds[soundCount++] = id;
      }
   }

   /**
    * Recorded as sound -1.
    */
   static void playHeartbeat() {
      playSound(-1);
   }
}
