/**
 * Anything in the world with a position: the player, enemies, platforms, crates, pickups, effects
 * and shots. Positions, speeds and boxes are fixed point with 8 fractional bits. Boxes are {left,
 * top, right, bottom}. Directions run 0 (up) clockwise to 7 (up-left); angles are MathUtil degrees.
 *
 * Other actors have no behaviour of their own: they stand in state 1, take damage through the hit
 * calls, and are gone (state 0) at zero health. A shot is spent in state 2. Their other states are
 * 3 stunned (downed), 4 falling, 5 immobile, 6 carried and 21 held by a grab.
 */
class Actor {
   // Half the side of the body and hit boxes, and of the attack box, in fixed point.
   private static final int HALF = 8 << 8;
   // Half the side of the bounds, the actor's whole extent.
   private static final int EXTENT = 10 << 8;
   // The one frame of every animation on which the attack box is live.
   private static final int ATTACK_FRAME = 1;
   int x;
   int y;
   int vx;
   int vy;
   int pushX;
   int pushY;
   int state;
   int type;
   int flags;
   int returnState = -1;
   int animSpeed = 12800;
   int hitDelay;
   // Screen position of this frame's step, in pixels.
   int stepX;
   int stepY;
   int[] stats = new int[41];
   // Cells around the actor from probeTile: 0 left, 1 up, 2 right, 3 down, 4 up-left, 5 up-right,
   // 6 down-left, 7 down-right, 8 the cell under the centre.
   int[] tileFlags = new int[9];
   int[] bodyBox = new int[4];
   int[] hitBox = new int[4];
   int[] attackBox = new int[4];
   int[] bounds = new int[4];
   Actor groundActor;
   Actor effectActor;
   Actor owner;
   Actor spawnPoint;
   Effect anim;
   Effect overlayAnim;
   Effect shadowAnim;
   Effect auraAnim;
   Effect statusEffect;
   int layer = 20;
   boolean flipped;
   int shakeTimer;
   // State and health at the start of the frame; a new actor has no state yet (-1).
   int lastState = -1;
   int lastHealth;

   /**
    * Remembers the state and health at the start of the frame, so that what changed can be told.
    */
   final void preUpdate() {
      // runFrame calls this for every actor and shot before anything moves.
      lastState = state;
      lastHealth = stats[4];
   }

   /**
    * Counts the hit delay and shake down and brings the boxes up to the current position.
    */
   final void updateBase() {
      if (hitDelay > 0) {
         hitDelay--;
      }
      if (shakeTimer > 0) {
         shakeTimer--;
      }
      syncPosition();
   }

   /**
    * Finds the platform or crate (types 4, 39 and 104) under the actor's centre.
    */
   final void updatePhysics() {
      groundActor = null;
      for (int i = 0; i < GameState.actorCount; i++) {
         Actor other = GameState.actors[i];
         // When several overlap, the last match in list order wins. A carrier needs health above
         // zero.
         if (other != this && (other.type == 4 || other.type == 39 || other.type == 104) && !isDead(other)
               && GameState.containsPoint(x, y, other.hitBox)) {
            groundActor = other;
         }
      }
   }

   /**
    * The one place that moves an actor by its velocity and push, once a frame.
    */
   final void applyMovement() {
      x += vx + pushX;
      y += vy + pushY;
      syncPosition();
   }

   /**
    * Sets the velocity and push that applyMovement moves the actor by.
    */
   final void applyVelocity(int pushX, int pushY, int vx, int vy) {
      this.pushX = pushX;
      this.pushY = pushY;
      this.vx = vx;
      this.vy = vy;
   }

   /**
    * The screen position, in pixels, that this frame's velocity and push carry the actor to.
    */
   final void computeStep() {
      // The position is cut to whole pixels before the camera is taken off, so the fraction of the
      // step is dropped, as commitStep expects.
      stepX = GameState.toScreenX(x + vx + pushX);
      stepY = GameState.toScreenY(y + vy + pushY);
   }

   final void syncPosition() {
      updateBoxes(0);
      updateBoxes(1);
      updateBoxes(2);
      setBox(bounds, x, y, EXTENT);
   }

   /**
    * Moves to the screen position in stepX and stepY.
    */
   final void commitStep() {
      // Shifting binds looser than adding, so this is (stepX + cameraX) << 8, screen pixels back
      // to world fixed point. The fraction is lost: with stepX 30 and cameraX 100, x becomes 130
      // << 8 = 33280.
      x = stepX + GameState.cameraX << 8;
      y = stepY + GameState.cameraY << 8;
      syncPosition();
   }

   /**
    * Bit 256 moves the actor by its velocity and push, stopping an axis that runs into a wall or a
    * cell it cannot walk on. Bit 512 slows the motion by a quarter each frame. True once the motion
    * is over or the animation has finished.
    */
   final boolean checkFlags(int mask) {
      if ((mask & 256) != 0) {
         int moveX = vx + pushX;
         int moveY = vy + pushY;
         // Each axis tests the point HALF past the centre on its leading side. X is tried first,
         // so the Y test uses the x already moved. A diagonal into a corner can still slide along
         // one axis.
         if (moveX != 0 && isOpenAt(x + moveX + (moveX > 0 ? HALF : -HALF), y)) {
            x += moveX;
         } else {
            vx = 0;
            pushX = 0;
         }
         if (moveY != 0 && isOpenAt(x, y + moveY + (moveY > 0 ? HALF : -HALF))) {
            y += moveY;
         } else {
            vy = 0;
            pushY = 0;
         }
         syncPosition();
      }
      if ((mask & 512) != 0) {
         vx = slowDown(vx);
         vy = slowDown(vy);
         pushX = slowDown(pushX);
         pushY = slowDown(pushY);
      }
      // The && pair binds first. This is true when both summed axes are zero, including when a
      // push cancels the velocity, or when the animation is done.
      return vx + pushX == 0 && vy + pushY == 0 || isAnimDone();
   }

   private static int slowDown(int speed) {
      // Division truncates toward zero, and anything under one pixel snaps to 0, so motion always
      // comes to a stop: 1000 goes 750, 562, 421, 315, 236, then 0.
      speed = speed * 3 / 4;
      return speed > -256 && speed < 256 ? 0 : speed;
   }

   private boolean isOpenAt(int pointX, int pointY) {
      // Pixels go to collisionAt. A point left of or above the map reads as wall there and is
      // never open.
      return !isInWall(pointX, pointY) && isWalkable(GameState.collisionAt(pointX >> 8, pointY >> 8));
   }

   /**
    * A wall cell (kind 0) or a wall rectangle at the point.
    */
   static boolean isWallAt(int pointX, int pointY) {
      // tileAt reads beyond the map as floor, so past the map's edges only wall rectangles block.
      return GameState.tileAt((pointX >> 8) / 20, (pointY >> 8) / 20) == 0 || isInWall(pointX, pointY);
   }

   private static boolean isInWall(int pointX, int pointY) {
      for (int i = 0; i < GameState.wallCount; i++) {
         if (GameState.containsPoint(pointX, pointY, GameState.walls[i])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Sets the velocity toward spawnPoint, speed being per frame of Effect.FRAME_TIME
    * milliseconds. Returns 1, standing on the point, once it is within this frame's step.
    */
   final int walkToward(int speed, int time) {
      // step is fixed point for this call. At FRAME_TIME 50, speed 512 with time 50 gives 512,
      // which is two pixels, and time 25 gives 256. spawnPoint must be set.
      int step = speed * time / Effect.FRAME_TIME;
      // distance is in whole pixels, so it is shifted up to compare with the fixed-point step.
      if (GameState.distance(x, y, spawnPoint.x, spawnPoint.y) << 8 <= step) {
         x = spawnPoint.x;
         y = spawnPoint.y;
         stop();
         return 1;
      }
      // MathUtil.atan2 takes the x difference first, as everywhere in these files.
      int angle = MathUtil.atan2(spawnPoint.x - x, spawnPoint.y - y);
      vx = step * MathUtil.cos(angle) >> 8;
      vy = step * MathUtil.sin(angle) >> 8;
      return 0;
   }

   final void stop() {
      vx = 0;
      vy = 0;
      pushX = 0;
      pushY = 0;
   }

   final void stopHorizontal() {
      vx = 0;
      pushX = 0;
   }

   final void stopVertical() {
      vy = 0;
      pushY = 0;
   }

   /**
    * The direction of the velocity, or the facing when still.
    */
   final int getMoveDirection() {
      if (vx == 0 && vy == 0) {
         return stats[35];
      }
      return directionOf(vx, vy);
   }

   /**
    * An actor is in play while its centre lies inside the map.
    */
   final boolean isActive() {
      return GameState.containsPoint(x >> 8, y >> 8, GameState.mapBounds);
   }

   final boolean isOnScreen() {
      return GameState.intersects(bounds, GameState.viewBounds);
   }

   /**
    * Flag 16 takes an actor out of play for a scripted moment, such as a death; it takes no hits.
    */
   final boolean isBusy() {
      return hasFlag(16);
   }

   final boolean checkState(int state) {
      return this.state != state;
   }

   /**
    * Reads the cell under the centre and its eight neighbours into tileFlags, and returns the kind
    * of the cell under the centre.
    */
   final int probeTile() {
      int pixelX = x >> 8;
      int pixelY = y >> 8;
      tileFlags[0] = GameState.collisionAt(pixelX - 20, pixelY);
      tileFlags[1] = GameState.collisionAt(pixelX, pixelY - 20);
      tileFlags[2] = GameState.collisionAt(pixelX + 20, pixelY);
      tileFlags[3] = GameState.collisionAt(pixelX, pixelY + 20);
      tileFlags[4] = GameState.collisionAt(pixelX - 20, pixelY - 20);
      tileFlags[5] = GameState.collisionAt(pixelX + 20, pixelY - 20);
      tileFlags[6] = GameState.collisionAt(pixelX - 20, pixelY + 20);
      tileFlags[7] = GameState.collisionAt(pixelX + 20, pixelY + 20);
      tileFlags[8] = GameState.collisionAt(pixelX, pixelY);
      return tileFlags[8] & 0x7F;
   }

   /**
    * Cells of kind 13 and the climbing cells can be walked on from either level, kind 1 only from
    * the lower level and kind 12 only from the upper one. A climbing cell joins the two levels, so
    * from one both floors can be stepped onto. The ride bit 0x80 is ignored.
    */
   final boolean isWalkable(int cell) {
      int kind = cell & 0x7F;
      // isClimbing looks at the cell under the actor, not the cell being tested, so from a
      // climbing cell both floors are open.
      return kind == 13 || kind == (isUpperLayer() ? 12 : 1) || isClimbingCell(kind) || (kind == 1 || kind == 12) && isClimbing();
   }

   private static boolean isClimbingCell(int cell) {
      return isRampUp(cell) || isRampDown(cell) || isRampLeft(cell) || isRampRight(cell);
   }

   /**
    * Whether the cell under the centre is a ladder or ramp.
    */
   final boolean isClimbing() {
      return isClimbingCell(GameState.collisionAt(x >> 8, y >> 8));
   }

   /**
    * Samples the line every 10 pixels: a wall rectangle or a wall cell (kind 0) blocks it.
    */
   final boolean isLineBlocked(Actor from, Actor to, int mode) {
      // Distance in pixels over 10 gives the number of samples, and the end points are not tested.
      // Actors under 20 pixels apart are never blocked. At 35 pixels, steps is 3, and the points a
      // third and two thirds along are sampled.
      int steps = GameState.distance(from.x, from.y, to.x, to.y) / 10;
      for (int i = 1; i < steps; i++) {
         // Multiplying before dividing keeps the fraction, so isWallAt gets fixed-point points.
         int pointX = from.x + (to.x - from.x) * i / steps;
         int pointY = from.y + (to.y - from.y) * i / steps;
         if (isWallAt(pointX, pointY)) {
            return true;
         }
      }
      return false;
   }

   final boolean isUpperLayer() {
      return hasFlag(512);
   }

   final boolean isLowerLayer() {
      return !isUpperLayer();
   }

   final int getLayer() {
      return layer;
   }

   final void setLayer(int layer) {
      this.layer = layer;
   }

   final void setFlag(int flag) {
      flags |= flag;
   }

   final void clearFlag(int flag) {
      flags &= ~flag;
   }

   final boolean hasFlag(int flag) {
      return (flags & flag) != 0;
   }

   /**
    * Kind 0 is the hit box, 1 the body box, both a fixed square around the position. Kind 2 is the
    * attack box, a square just ahead of the facing on the attack frame of the animation, and empty
    * on every other frame.
    */
   final void updateBoxes(int kind) {
      if (kind == 0) {
         setBox(hitBox, x, y, HALF);
      } else if (kind == 1) {
         setBox(bodyBox, x, y, HALF);
      } else if (anim != null && anim.frame == ATTACK_FRAME) {
         setBoxAhead(attackBox);
      } else {
         // A zero half gives an empty box, which intersects reports as meeting nothing, so no
         // attack lands off the attack frame.
         setBox(attackBox, x, y, 0);
      }
   }

   /**
    * A square just ahead of the facing.
    */
   final void setBoxAhead(int[] box) {
      int angle = angleOfDirection(stats[35]);
      // Direction 0 maps to angle 270, straight up with y growing downward, so the box sits ahead
      // of the facing.
      setBox(box, x + 16 * MathUtil.cos(angle), y + 16 * MathUtil.sin(angle), HALF);
   }

   private static void setBox(int[] box, int centerX, int centerY, int half) {
      box[0] = centerX - half;
      box[1] = centerY - half;
      box[2] = centerX + half;
      box[3] = centerY + half;
   }

   /**
    * The sequence for a facing. Sheet 0 (ids 2..444) has five variants, up to down, and mirrors
    * the left-hand facings; sheet 1 (449..516) has three, up, side and down, mirroring left; sheet
    * 2 has one.
    */
   final int animIndex(int base, int sheet, int dir) {
      flipped = false;
      if (sheet == 0) {
         // Directions 5, 6 and 7 reuse 3, 2 and 1 mirrored: 6 (left) plays base + 2, the
         // right-hand frame, flipped.
         if (dir > 4) {
            flipped = true;
            return base + 8 - dir;
         }
         return base + dir;
      }
      if (sheet == 1) {
         // Up-left, up and up-right share the up frame; 3, 4 and 5 share the down frame.
         if (dir == 7 || dir == 0 || dir == 1) {
            return base;
         }
         if (dir == 2 || dir == 6) {
            flipped = dir == 6;
            return base + 1;
         }
         return base + 2;
      }
      return base;
   }

   /**
    * Leaves a sequence that is already playing the same way alone, unless it has finished.
    */
   final void setAnim(int index, int loops) {
      // Calling this every frame with the same sequence keeps it running instead of restarting it
      // at frame 0.
      if (anim == null || anim.sequence != index || anim.loops != loops || anim.isFinished()) {
         startAnim(index, loops);
      }
   }

   final void startAnim(int index, int loops) {
      if (anim == null) {
         anim = new Effect(null, 0, 0);
         // The owner's animSpeed scales the playback.
         anim.owner = this;
      }
      anim.play(index, loops);
   }

   final void setFlipped(boolean flipped) {
      this.flipped = flipped;
   }

   /**
    * Whether the current sequence is one of the variants of base.
    */
   final boolean isPlayingAnim(int base, int sheet) {
      int variants = sheet == 0 ? 5 : sheet == 1 ? 3 : 1;
      return anim != null && anim.sequence >= base && anim.sequence < base + variants;
   }

   final int getAnimId() {
      return anim == null ? -1 : anim.sequence;
   }

   final int getFrame() {
      // Needs an animation, since with none anim is null.
      return anim.frame;
   }

   final int getFrameCount() {
      return Effect.FRAMES;
   }

   final boolean isAnimDone() {
      return anim != null && anim.isFinished();
   }

   /**
    * Frames that one pass of the current sequence takes at the current speed; at least 1.
    */
   final int getAnimDuration() {
      int perFrame = animSpeed * GameState.frameTime;
      // This is a rounded-up division. At normal speed 12800 and frameTime 50, 2560000 over 640000
      // is 4 frames; at half speed 6400 it is 8. animSpeed must be above zero.
      return (Effect.FRAMES * Effect.FRAME_TIME * 12800 + perFrame - 1) / perFrame;
   }

   final int angleTo(Actor other, int offsetX, int offsetY) {
      return MathUtil.atan2(other.x + offsetX - x, other.y + offsetY - y);
   }

   /**
    * The damage of the player's shots: the slot's damage, raised by the attack accessory and by a
    * running timed bonus.
    */
   final int getAttackValue() {
      Player player = GameState.player;
      int damage = player.applyAttackBonus(player.getSlotDamage());
      if (Player.isBonusActive()) {
         // bonusPercent 25 turns 40 into 50. The division rounds down.
         damage = (100 + Player.bonusPercent) * damage / 100;
      }
      return damage;
   }

   /**
    * The player's beam: a shot from the actor toward the point, dealing the damage of its kind.
    * Its kind is raised by 100 to mark it the player's, so the player's test for hostile shots
    * passes it by.
    */
   final void fireAt(int kind, int pointX, int pointY) {
      int angle = MathUtil.atan2(pointX - x, pointY - y);
      // The damage is looked up by the kind before 100 is added.
      Actor shot = GameState.spawnProjectile(kind + 100, angle, x, y, damageForType(kind), x, y, true, 0, flags, null);
      // moveShot only lets shots owned by the player hit actors, so a shot fired by any other
      // actor flies on until a wall or the map edge.
      shot.owner = this;
   }

   /**
    * Modifiers 5 (protection), 6 (speed bonus in pixels) and 7 (stance, a shield that takes damage
    * before health) live in stats.
    */
   final int getModifier(int index) {
      return stats[index];
   }

   final void setModifier(int index, int value) {
      stats[index] = value;
   }

   final void clearStatus() {
      statusEffect = null;
   }

   final void shake() {
      shakeTimer = 8;
   }

   /**
    * The actor that emitted this one, or itself.
    */
   final Actor getSource() {
      return owner != null ? owner : this;
   }

   final boolean isHorizontal() {
      return Math.abs(vx) >= Math.abs(vy);
   }

   /**
    * A hazard is passive while it is out of its standing state.
    */
   final boolean isPassive() {
      return state != 1;
   }

   final boolean isMoving() {
      return vx != 0 || vy != 0;
   }

   final boolean isMovingVertically() {
      return vy != 0;
   }

   final void hit(int damage, int hitType, int effect) {
      receiveDamage(damage, hitType);
   }

   final void receiveHit(int damage, int effect) {
      receiveDamage(damage, 17);
   }

   /**
    * Health goes down by the damage; at zero the actor is gone.
    */
   final void receiveDamage(int damage, int hitType) {
      stats[4] -= damage;
      // Health never stays below zero, and state 0 makes runFrame drop the actor at the start of
      // the next frame.
      if (stats[4] <= 0) {
         stats[4] = 0;
         state = 0;
      }
   }

   final void applyDamage(int damage, int hitType) {
      receiveDamage(damage, hitType);
   }

   /**
    * Pushes the actor by (pushX, pushY) pixels and damages it.
    */
   final void breakOpen(int pushX, int pushY, int damage, int hitType, int effect) {
      // Pixels to fixed point.
      x += pushX << 8;
      y += pushY << 8;
      receiveDamage(damage, hitType);
   }

   /**
    * The attacker's next melee tick waits 3 frames, less than one strike of a combo.
    */
   final void setAttacker(Actor attacker) {
      // This is counted down once a frame in updateBase.
      attacker.hitDelay = 3;
   }

   final void grabBy(Actor holder) {
      state = 21;
   }

   final void releaseFrom(Actor holder) {
      state = 1;
   }

   final boolean isStunned() {
      return state == 3;
   }

   final boolean isDowned() {
      return state == 3;
   }

   final boolean isFalling() {
      return state == 4;
   }

   final boolean isImmobile() {
      return state == 5;
   }

   final boolean isCarried() {
      return state == 6;
   }

   final boolean isGrabbed() {
      return state == 21;
   }

   final boolean isVulnerable() {
      return state == 1;
   }

   final boolean isExposed() {
      return state == 1;
   }

   final boolean isAwake() {
      return state == 1;
   }

   final boolean isHatching() {
      return state == 1;
   }

   final boolean isClosed() {
      return state == 1;
   }

   /**
    * A pickup (type 3) of the given drop kind, put into the world.
    */
   static Actor spawnItem(int x, int y, int kind) {
      Actor item = new Actor();
      item.type = 3;
      item.state = 1;
      item.stats[0] = kind;
      // Health 1 keeps the pickup out of isDead.
      item.stats[4] = 1;
      return GameState.addActor(item, x, y);
   }

   static boolean isDead(Actor actor) {
      // A missing actor counts as dead.
      return actor == null || actor.stats[4] <= 0;
   }

   static boolean isEnemyType(int type) {
      return type == 1 || type == 22 || type == 41;
   }

   /**
    * Actors of one type are on one side.
    */
   static boolean isFriendly(Actor a, Actor b) {
      // So every shot, being type 2, is on one side, whoever fired it.
      return a.type == b.type;
   }

   static boolean isInView(Actor actor, Actor viewer) {
      return actor.isOnScreen();
   }

   /**
    * Within 90 degrees either side of the direction; facings of 8 and above are folded back.
    */
   static boolean isWithinArc(int dir, int angle) {
      // Inclusive, so the edge at exactly 90 degrees is within.
      return angleBetween(angleOfDirection(dir % 8), angle) <= 90;
   }

   static boolean isFacingAngle(int dir, int angle) {
      return angleBetween(angleOfDirection(dir), angle) <= 45;
   }

   private static int angleBetween(int a, int b) {
      // Java's % keeps the sign of the left side, so 360 is added before the second %. The result
      // runs 0..180: 10 against 350 gives 20.
      int difference = ((a - b) % 360 + 360) % 360;
      return difference > 180 ? 360 - difference : difference;
   }

   static int angleOfDirection(int dir) {
      // 0 (up) is 270, 2 (right) is 0, 4 (down) is 90 and 6 (left) is 180. Directions eight apart
      // give the same angle.
      return (270 + 45 * dir) % 360;
   }

   /**
    * The nearest of the eight directions.
    */
   static int directionOfAngle(int angle) {
      angle = (angle % 360 + 360) % 360;
      // Adding 90 puts up (270) at 360, which is direction 0, and the 22 rounds to the nearest
      // 45-degree sector. 0 gives 2, 200 gives 6 and 337 gives 1.
      return (angle + 90 + 22) / 45 % 8;
   }

   static int directionOf(int dx, int dy) {
      return directionOfAngle(MathUtil.atan2(dx, dy));
   }

   /**
    * Climbing cells: 20 climbs up, 21 down, 22 left and 23 right. The ride bit is ignored.
    */
   static boolean isRampUp(int cell) {
      return (cell & 0x7F) == 20;
   }

   static boolean isRampDown(int cell) {
      return (cell & 0x7F) == 21;
   }

   static boolean isRampLeft(int cell) {
      return (cell & 0x7F) == 22;
   }

   static boolean isRampRight(int cell) {
      return (cell & 0x7F) == 23;
   }

   /**
    * The damage of a hostile shot kind.
    */
   static int damageForType(int kind) {
      switch (kind) {
         case 5:
         case 8:
         case 11:
            return 10;
         case 9:
         case 16:
            return 20;
         case 29:
            return 30;
         default:
            return 15;
      }
   }
}
