import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class ShootingTest {
   // The 20x12 test map, the player at (30,130) facing up.
   private static final String ROW = "#..................#/";
   /**
    * The '@' sits in row 6, column 1 of the '/'-separated rows; at 20 px a cell its centre is
    * (1*20+10, 6*20+10) = (30,130).
    */
   private static final String MAP = "####################/" + ROW + ROW + ROW + ROW + ROW + "#@.................#/" + ROW + ROW
         + ROW + ROW + "####################";

   /** The test map with 100 health and the given lines, 9 frames run. */
   private static Player level(String... lines) throws IOException {
      Player player = Levels.start(MAP, lines);
      Main.runLine("8");
      return player;
   }

   private static void alignToFrame(int remainder) {
      // Group 2 spends rounds on one frame in three, so these tests fix the phase first. A
      // remainder of 3 or more can never match, and the loop would not end.
      while (MathUtil.frameCounter % 3 != remainder) {
         Main.runLine("");
      }
   }

   /** The nearest valid enemy, here one 40 px behind, becomes the target and idle turns into 6 facing it. */
   @Test
   public void aimAssistTargetsNearestEnemyAndFacesIt() throws IOException {
      // actors[0] at cell (5,6) is 80 px from the player and actors[1] at (1,8) is 40 px, so the
      // second is nearer and wins.
      Player player = level("weapon 0 0", "actor 22 5 6 50", "actor 22 1 8 50");
      assertSame(GameState.actors[1], player.target);
      assertEquals(6, player.state);
      assertEquals(4, player.getDirection());
   }

   /** Candidates beyond 320 px (140 for group 2), dead, asleep, friendly or out of the arc beyond 60 px are skipped. */
   @Test
   public void aimAssistSkipsInvalidCandidates() throws IOException {
      // Cell 17 is 16 cells, or 320 px, away: exactly at the limit and still taken.
      assertNotNull(level("weapon 0 0", "actor 22 17 6 50").target);
      // For group 2, cell 9 is 160 px away, past its 140 px limit.
      assertNull(level("weapon 2 0", "actor 22 9 6 50").target);
      // One candidate per rule: 340 px away, zero health, set to state 3 below, the player's own
      // type 41, and 80 px behind outside the arc.
      Player player = Levels.start(MAP, "weapon 0 0", "actor 22 18 6 50", "actor 22 5 6 0", "actor 22 7 6 50", "actor 41 9 6 50",
            "actor 22 1 10 50");
      GameState.actors[2].state = 3;
      player.type = 41;
      Main.runLine(" 3");
      assertNull(player.target);
   }

   /** A wall coming between the player and its target drops the target. */
   @Test
   public void wallBetweenDropsTarget() throws IOException {
      Player player = level("weapon 0 0", "actor 22 5 6 50", "wall 60 140 20 20");
      Actor enemy = player.target;
      assertNotNull(enemy);
      // Positions carry 8 fraction bits. The enemy moves from (110,130) to (110,150), so the line
      // from the player crosses y 140 at x 70, inside the wall at 60..80, 140..160.
      enemy.y += 20 << 8;
      Main.runLine("");
      assertNull(player.target);
   }

   /** Fire in 6 enters 38; its attack frame shoots the player's shot at the target and spends the clip; back to 6. */
   @Test
   public void fireShootsAtTargetAndReturnsToStoredState() throws IOException {
      Player player = level("weapon 0 0", "actor 22 5 6 10");
      Actor enemy = player.target;
      Main.runLine("fire");
      assertEquals(38, player.state);
      assertEquals(0, GameState.projectileCount);
      Main.runLine("");
      Actor shot = GameState.projectiles[0];
      assertSame(player, shot.owner);
      // 3072 is 12 << 8: 12 px a frame, straight right toward the enemy.
      assertEquals(3072, shot.vx);
      assertEquals(0, shot.vy);
      // One round leaves the clip of 8 at 7.
      assertEquals(7, player.getSlotCurrent());
      Main.runLine(" 2");
      assertEquals(6, player.state);
      Main.runLine(" 3");
      assertEquals(0, enemy.state);
      assertEquals(2, shot.state);
      assertNull(player.target);
   }

   /** Holding fire chains shots along the facing; they fly 12 px a frame, are spent in the wall and go; idle is stored. */
   @Test
   public void heldFireChainsShotsThatLeaveTheMap() throws IOException {
      Player player = level("weapon 0 0");
      Main.runLine("fire 6");
      assertEquals(2, GameState.projectileCount);
      // The two shots are 48 px apart, four frames at 12 px.
      assertEquals(46, GameState.projectiles[0].y >> 8);
      assertEquals(94, GameState.projectiles[1].y >> 8);
      assertEquals(6, player.getSlotCurrent());
      Main.runLine(" 2");
      assertEquals(2, player.state);
      Main.runLine(" 7");
      assertEquals(0, GameState.projectileCount);
   }

   /** Shots, the player's or an enemy's, are spent once their centre enters a wall cell or rectangle, sparing what stands behind. */
   @Test
   public void shotsAreSpentInWalls() throws IOException {
      Levels.start(MAP, "weapon 0 0", "actor 22 1 3 50", "wall 20 90 20 20", "shot 5 5 1 270");
      assertEquals(2, GameState.projectiles[0].state);
      Main.runLine("8");
      Main.runLine("fire 12");
      // The wall at y 90..110 lies between the player at 130 and the enemy at 70, so the enemy
      // keeps its 50.
      assertEquals(50, GameState.actors[0].stats[4]);
   }

   /** Fire while moving enters 37 for group 1 and 38 for group 0. */
   @Test
   public void firingWhileMovingSpraysExceptGroupZero() throws IOException {
      Player player = level("weapon 1 0");
      Main.runLine("right fire 3");
      assertEquals(37, player.state);
      assertEquals(42, player.x >> 8);
      // Group 1's clip of 30 less one round.
      assertEquals(29, player.getSlotCurrent());
      player = level("weapon 0 0");
      Main.runLine("right fire");
      assertEquals(38, player.state);
   }

   /** A shot at a type 1 target flies at the boss, through the player unharmed, and deals getAttackValue. */
   @Test
   public void playerShotHitsBossAndNeverThePlayer() throws IOException {
      Player player = level("weapon 0 0", "actor 1 1 10 100", "actor 1 1 3 100");
      assertSame(GameState.actors[1], player.target);
      Main.runLine("fire 2");
      Main.runLine(" 10");
      assertEquals(100, player.stats[4]);
      assertEquals(100, GameState.actors[1].stats[4]);
      assertEquals(100 - player.getAttackValue(), GameState.actors[0].stats[4]);
   }

   /** In the shipped level, holding fire at the enemy ahead lowers its health by the boosted damage and the clip. */
   @Test
   public void shippedLevelFireHurtsFacedEnemy() throws IOException {
      Player player = Levels.shipped();
      Main.runLine("fire 6");
      assertEquals(1, player.target.type);
      assertEquals(80, player.target.stats[4]);
      assertEquals(7, player.getSlotCurrent());
   }

   /** Group 2 standing: 39 spawns the flame actor, 40 spends one round in three frames, burning the enemy ahead, 41, then 6 without it. */
   @Test
   public void groupTwoStandingFireRunsFlameStates() throws IOException {
      Player player = level("weapon 2 0", "actor 22 1 5 50");
      alignToFrame(2);
      Main.runLine("fire");
      assertEquals(39, player.state);
      assertEquals(35, GameState.sounds[0]);
      Actor flame = player.effectActor;
      Main.runLine(" 4");
      assertEquals(40, player.state);
      Main.runLine(" 4");
      assertEquals(41, player.state);
      assertEquals(59, player.getSlotCurrent());
      assertEquals(50 - player.getAttackValue(), GameState.actors[0].stats[4]);
      Main.runLine(" 4");
      assertEquals(6, player.state);
      assertEquals(0, flame.state);
   }

   /** Group 2 moving: 37 sprays, the flame actor following the player and rounds spent on one frame in three. */
   @Test
   public void groupTwoMovingFireSpraysIn37() throws IOException {
      Player player = level("weapon 2 0");
      alignToFrame(1);
      Main.runLine("right fire 7");
      assertEquals(37, player.state);
      // The flame actor tracks the player's x while the player moves.
      assertEquals(player.x, player.effectActor.x);
      assertEquals(56, player.getSlotCurrent());
      Main.runLine("");
      assertEquals(2, player.state);
      assertNull(player.effectActor);
   }

   /** An emptied clip with reserve plays 32 and enters 72 for the reload time, then the reserve fills the clip. */
   @Test
   public void emptyClipReloadsFromReserve() throws IOException {
      Player player = level("weapon 0 0");
      Main.runLine("fire 32");
      assertEquals(0, player.getSlotCurrent());
      Main.runLine("");
      assertEquals(72, player.state);
      assertEquals(32, GameState.sounds[0]);
      // 19 more frames and the reload has not finished; the next one ends it.
      Main.runLine(" 19");
      assertEquals(72, player.state);
      Main.runLine("");
      assertEquals(2, player.state);
      assertEquals(8, player.getSlotCurrent());
      // The reserve of 32 gives 8 to the clip and keeps 24.
      assertEquals(24, player.getSlotReserve());
   }

   /** A short clip reloads after 32 idle frames, but not while a target is held. */
   @Test
   public void shortClipReloadsAfterIdleFramesWithoutTarget() throws IOException {
      Player player = level("weapon 0 0");
      player.setSlotCurrent(0, 5);
      // 31 frames stay idle; the next one completes the 32 and starts the reload.
      Main.runLine(" 31");
      assertEquals(2, player.state);
      Main.runLine("");
      assertEquals(72, player.state);
      assertEquals(32, GameState.sounds[0]);
      player = level("weapon 0 0", "actor 22 5 6 50");
      player.setSlotCurrent(0, 5);
      // With a target held, 40 frames pass and the state stays 6 with no reload.
      Main.runLine(" 40");
      assertEquals(6, player.state);
   }

   /** Moving during a reload keeps counting in 73; a double tap cancels it into a dash. */
   @Test
   public void reloadCountsWhileMovingAndDoubleTapDashes() throws IOException {
      Player player = level("weapon 0 0");
      player.setSlotCurrent(0, 0);
      Main.runLine("");
      Main.runLine("right 20");
      assertEquals(73, player.state);
      assertTrue(player.x > 30 << 8);
      Main.runLine("right");
      // The reload finishes on a moving frame too.
      assertEquals(8, player.getSlotCurrent());
      player = level("weapon 0 0");
      player.setSlotCurrent(0, 0);
      Main.runLine("");
      // Right, a free frame, then right again make the double tap; the clip stays empty.
      Main.runLine("right");
      Main.runLine("");
      Main.runLine("right");
      assertEquals(5, player.state);
      assertEquals(0, player.getSlotCurrent());
   }

   /** switch selects the next group's first slot full and saves the group; it wraps, and waits while firing. */
   @Test
   public void switchSelectsNextGroupsFirstSlot() throws IOException {
      Player player = level("weapon 0 0");
      Main.runLine("switch");
      assertEquals(4, player.getCurrentSlot());
      assertEquals(30, player.getSlotCurrent());
      assertEquals(90, player.getSlotReserve());
      assertEquals(1, GameState.savedWeaponGroup);
      Main.runLine("fire");
      // This switch comes while firing, so it is ignored and slot 4 stays.
      Main.runLine("switch");
      assertEquals(4, player.getCurrentSlot());
      Main.runLine(" 3");
      // Five more switches wrap back round to group 0.
      for (int group = 2; group <= 6; group++) {
         Main.runLine("switch");
      }
      assertEquals(0, player.getCurrentSlot());
      assertEquals(8, player.getSlotCurrent());
      assertEquals(32 + 40, player.getSlotReserve());
   }

   /** refillAllSlots gives all 24 slots an entry, keeps each total as reserve, and keeps the current slot, or none. */
   @Test
   public void refillAllSlotsKeepsCurrentSlot() throws IOException {
      Player player = level("weapon 1 0");
      player.refillAllSlots();
      assertEquals(4, player.getCurrentSlot());
      assertEquals(1, GameState.savedWeaponGroup);
      assertEquals(90 + 120, player.getSlotReserve());
      // The last of the 24 slots, index 23, has an entry.
      assertEquals(23, player.findSlot(23));
      player = level();
      player.refillAllSlots();
      // With no weapon there is no current slot, and none is saved.
      assertEquals(-1, player.getCurrentSlot());
      assertEquals(-1, GameState.getSavedValue(0));
   }
}
