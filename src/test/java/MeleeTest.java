import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class MeleeTest {
   // The player at tile 2,2 facing up.
   private static final String MAP = "#####/#...#/#.@.#/#...#/#####";

   private static Actor actor(int index) {
      return GameState.actors[index];
   }

   /** An empty weapon swings (45); its attack frame hits each kind in reach for 30 with sound 23, sparing the rest. */
   @Test
   public void emptyWeaponSwingHitsEveryKindInReach() throws IOException {
      // A fixed seed makes the 5 percent grab roll repeatable.
      GameState.randomSource = new Random(1);
      // Actor lines are type, tile x, tile y and health. The first seven stand at tile 2,1, ahead
      // of the player, and the last stands behind it.
      Player player = Levels.start(MAP, "weapon 0 0", "actor 1 2 1 100", "actor 22 2 1 100", "actor 41 2 1 100", "actor 12 2 1 100",
            "actor 39 2 1 100", "actor 12 2 1 100", "actor 1 2 1 100", "actor 1 2 3 100");
      // Actor 5's state 5, actor 6's flag 64 and actor 7's place behind the player each spare that
      // actor from the swing.
      actor(5).state = 5;
      actor(6).setFlag(64);
      player.setSlotCurrent(0, 0);
      // Emptying slot 0 makes fire use the empty-weapon swing, 45.
      player.setSlotReserve(0, 0);
      Main.runLine("fire");
      assertEquals(45, player.state);
      Main.runLine("");
      assertArrayEquals(new int[] { 23, 23, 23, 23, 23 }, Arrays.copyOf(GameState.sounds, GameState.soundCount));
      for (int i = 0; i < 8; i++) {
         assertEquals(i < 5 ? 70 : 100, actor(i).stats[4]);
      }
      // Even after the hit, actor 0 stays free (state 1).
      assertEquals(1, actor(0).state);
      Main.runLine("3");
      assertEquals(2, player.state);
   }

   /** A plain hit grabs a free type 1 when the 5 percent roll comes up, never a stunned one or another type. */
   @Test
   public void plainHitGrabsOnlyAFreeTypeOne() throws IOException {
      // This seed makes the roll come up for actor 0.
      GameState.randomSource = new Random(1167);
      Player player = Levels.start(MAP, "weapon 0 0", "actor 1 2 1 100", "actor 1 2 1 100", "actor 22 2 1 100");
      // State 3 is stunned, and a stunned actor is never grabbed.
      actor(1).state = 3;
      player.setSlotCurrent(0, 0);
      player.setSlotReserve(0, 0);
      Main.runLine("fire 2");
      assertEquals(21, actor(0).state);
      assertEquals(3, actor(1).state);
      assertEquals(1, actor(2).state);
   }

   /** Group 3: 42 (sound 39), 43 spins while held, hitting for getDamage once a pass and never off the attack frame, gauge +2 a tick; then 44, idle, gauge -1. */
   @Test
   public void groupThreeSwingsSpinsAndRecovers() throws IOException {
      // 1000 health keeps both actors alive through every spin pass.
      Player player = Levels.start(MAP, "weapon 3 0", "item 11 1", "actor 22 2 1 1000", "actor 22 2 2 1000");
      Main.runLine("fire");
      assertEquals(42, player.state);
      assertArrayEquals(new int[] { 39 }, Arrays.copyOf(GameState.sounds, GameState.soundCount));
      Main.runLine("fire 3");
      assertEquals(42, player.state);
      Main.runLine("fire");
      assertEquals(43, player.state);
      Main.runLine("fire 6");
      assertEquals(43, player.state);
      // Six held ticks at +2 bring the gauge to 12.
      assertEquals(12, player.stats[14]);
      // Two passes at 40 each hit actor 0. Actor 1 is never hit.
      assertEquals(1000 - 2 * 40, actor(0).stats[4]);
      assertEquals(1000, actor(1).stats[4]);
      Main.runLine("2");
      assertEquals(44, player.state);
      Main.runLine("4");
      assertEquals(2, player.state);
      // The gauge peaked at 16 with two more ticks, then lost 1 a frame over 4 frames.
      assertEquals(16 - 4, player.stats[14]);
   }

   /** An upgrade level skips the swing frames listed in comboPaths, so the spin starts two frames sooner. */
   @Test
   public void upgradeShortensTheSwing() throws IOException {
      Player player = Levels.start(MAP, "weapon 3 0", "upgrade 12 1");
      Main.runLine("fire 3");
      // Without the upgrade, 43 comes only on the fifth frame, as in the test above.
      assertEquals(43, player.state);
   }

   /** Once a held spin has filled the gauge, fire only plays sound 18. */
   @Test
   public void fullSpinGaugeOnlyPlaysSound() throws IOException {
      Player player = Levels.start(MAP, "weapon 3 0");
      Main.runLine("fire 60");
      Main.runLine("");
      // The gauge stops at 96.
      assertEquals(96, player.stats[14]);
      Main.runLine("fire");
      assertEquals(2, player.state);
      assertArrayEquals(new int[] { 18 }, Arrays.copyOf(GameState.sounds, GameState.soundCount));
   }

   /** Group 5 lunges (46) by itself, hits for getDamage, shakes both sides, grabs, and without a press ends idle. */
   @Test
   public void groupFiveLungeHitsShakesAndGrabs() throws IOException {
      Player player = Levels.start(MAP, "weapon 5 0", "item 11 1", "actor 1 2 1 100");
      Main.runLine("fire");
      assertEquals(46, player.state);
      Main.runLine("");
      assertEquals(100 - 60, actor(0).stats[4]);
      assertEquals(21, actor(0).state);
      assertEquals(8, player.shakeTimer);
      assertEquals(7, actor(0).shakeTimer);
      // The lunge hit plays no sound.
      assertEquals(0, GameState.soundCount);
      Main.runLine("3");
      assertEquals(2, player.state);
      // The lunge carried the player 6 px up from 50.
      assertEquals(50 - 6, player.y >> 8);
   }

   /** The lunge stops at a wall. */
   @Test
   public void lungeStopsAtAWall() throws IOException {
      // The player starts on row 1 (y 30) just under the top wall.
      Player player = Levels.load("map", "#####", "#.@.#", "#...#", "#####", "end", "weapon 5 0");
      Main.runLine("");
      Main.runLine("fire 4");
      assertEquals(28, player.y >> 8);
   }

   /** A fresh press near the end chains 46, 47, 48 (a held key does not), and each strike hits; gauge +2, then -1. */
   @Test
   public void groupFiveChainsOnPressNearTheEnd() throws IOException {
      Player player = Levels.start(MAP, "weapon 5 0", "actor 1 2 1 200");
      Main.runLine("fire");
      Main.runLine("2");
      Main.runLine("fire");
      Main.runLine("");
      assertEquals(47, player.state);
      Main.runLine("2");
      Main.runLine("fire");
      Main.runLine("");
      assertEquals(48, player.state);
      // The third strike picks one of these three animations.
      assertTrue(Arrays.asList(418, 423, 428).contains(player.getAnimId()));
      Main.runLine("4");
      assertEquals(2, player.state);
      assertEquals(24, player.stats[16]);
      // All three strikes hit, at 30 each.
      assertEquals(200 - 3 * 30, actor(0).stats[4]);
      Main.runLine("");
      assertEquals(23, player.stats[16]);
      player = Levels.start(MAP, "weapon 5 0");
      // Holding fire without a fresh press never chains, so the lunge ends idle.
      Main.runLine("fire 7");
      assertEquals(2, player.state);
   }

   /** Fire with finishTarget set swings 49: a stunned type 1 or downed type 22 dies, a standing one is spared. */
   @Test
   public void finisherKillsOnlyStunnedOrDowned() throws IOException {
      Player player = Levels.start(MAP, "actor 1 1 1 100", "actor 22 3 3 100", "actor 1 3 1 100");
      Actor stunned = actor(0);
      Actor downed = actor(1);
      Actor standing = actor(2);
      stunned.state = 3;
      downed.state = 3;
      for (Actor target : new Actor[] { stunned, downed, standing }) {
         player.finishTarget = target;
         Main.runLine("fire");
         assertEquals(49, player.state);
         Main.runLine("");
         // Sound 23 plays even when the target is spared.
         assertArrayEquals(new int[] { 23 }, Arrays.copyOf(GameState.sounds, GameState.soundCount));
         assertNull(player.finishTarget);
         Main.runLine("3");
         assertEquals(2, player.state);
      }
      // State 0 is dead.
      assertEquals(0, stunned.state);
      assertEquals(0, downed.state);
      assertEquals(100, standing.stats[4]);
   }

   /** 17 holds while the target is grabbed (21), else goes idle; 18 releases the target on its attack frame. */
   @Test
   public void grabHoldsAndReleaseFrees() throws IOException {
      Player player = Levels.start(MAP, "actor 1 2 1 100");
      Actor enemy = actor(0);
      enemy.grabBy(player);
      player.target = enemy;
      player.setState(17);
      Main.runLine("5");
      assertEquals(17, player.state);
      // Once the target is no longer grabbed (21), the hold ends and the target is cleared.
      enemy.state = 1;
      Main.runLine("");
      assertEquals(2, player.state);
      assertNull(player.target);
      enemy.grabBy(player);
      player.target = enemy;
      player.setState(18);
      Main.runLine("");
      assertEquals(1, enemy.state);
      Main.runLine("3");
      assertEquals(2, player.state);
      assertNull(player.target);
   }

   /** A tether stops attacks; 35's attack frame sets the trap's animation 9 and frees it; untether restores control. */
   @Test
   public void trapHoldsUntilUntethered() throws IOException {
      Player player = Levels.start(MAP, "weapon 0 0", "actor 6 1 1 10");
      Actor trap = actor(0);
      player.setTether(trap, true);
      Main.runLine("fire");
      // While tethered, fire does nothing and the player stays idle.
      assertEquals(2, player.state);
      player.setState(35);
      Main.runLine("");
      assertEquals(9, trap.getAnimId());
      assertNull(player.trapActor);
      Main.runLine("3");
      assertEquals(2, player.state);
      player.setTether(null, false);
      Main.runLine("fire");
      // With the tether gone, fire shoots (38) again.
      assertEquals(38, player.state);
   }
}
