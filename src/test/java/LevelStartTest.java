import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class LevelStartTest {
   // The player at 70,50.
   private static final String MAP = "#########/#.......#/#..@....#/#.......#/#########";

   /** The shipped level loads; the first frame lists what it placed and turns state 0 into idle with the saved slot full. A type-0 actor stands. */
   @Test
   public void shippedLevelStartsIdleWithSavedSlot() throws IOException {
      Player player = Levels.shipped();
      String out = Main.runLine("");
      // The start frame prints one "+" line for each placed actor and shot.
      assertTrue(out.contains("  + actor 1 at 150,110 hp 100 state 1\n"));
      assertTrue(out.contains("  + shot 5 at 150,62 hp 0 state 1\n"));
      assertEquals(2, player.state);
      assertEquals(0, player.getCurrentSlot());
      assertEquals(8, player.getSlotCurrent());
      // A full slot after the start frame means 8 current and 32 + 24 in reserve.
      assertEquals(32 + 24, player.getSlotReserve());
      Levels.start(MAP, "actor 0 1 1 50");
      Main.runLine("4");
      // A type-0 actor is still in state 1 after 4 frames.
      assertEquals(1, GameState.actors[0].state);
   }

   /** Level start fills energy, stamina and lives, restores the saved game and spends each boost once. */
   @Test
   public void levelStartRestoresSavedGameAndSpendsBoosts() throws IOException {
      Player player = Levels.start(MAP, "weapon 1 5", "form 2", "accessory 2 3", "item 10 2", "item 11 2", "item 12 2",
            "item 13 2");
      assertEquals(96000, player.getEnergy());
      assertEquals(720, player.getStamina());
      assertEquals(3, player.lives);
      // The regex keeps only the "slot N a+b" part of the report.
      assertEquals("slot 4 30+95", Main.report().replaceAll(".*(slot \\S+ \\S+).*\\s*", "$1"));
      assertTrue(player.isSecondForm());
      assertEquals(20, player.getDefenseTime());
      // Accessory 2 adds 25% attack: 100 gives 125.
      assertEquals(125, player.applyAttackBonus(100));
      assertEquals(3, player.stats[1]);
      assertEquals(15, player.stats[2]);
      for (int item = 10; item <= 13; item++) {
         // Each boost is held twice, and only one of each is spent at the start.
         assertEquals(1, GameState.getItemCount(item));
      }
      assertTrue(player.hasProtection());
      assertEquals(50, player.stats[7]);
      // Counting the start frame, this reaches frame 600, and the bonus is still running.
      Main.runLine("599");
      assertTrue(Player.isBonusActive());
      Main.runLine("");
      assertTrue(!Player.isBonusActive());
      Main.runLine("right 2");
      // The first frame starts the walk, and the second moves 10 px rather than 8 because of item
      // 13's speed modifier of 2.
      assertEquals(80, player.x >> 8);
   }

   /** stats[1] and stats[2] come from the table that the set accessories pick. */
   @Test
   public void accessoryValuesFollowWhichAccessoriesAreSet() throws IOException {
      Player player = Levels.start(MAP);
      // Each row is { savedAccessory, savedAltAccessory, expected stats[1], expected stats[2] },
      // where -1 means none is set.
      int[][] cases = { { 2, -1, 2, 10 }, { -1, 4, 1, 0 }, { -1, -1, -1, 0 } };
      for (int[] c : cases) {
         GameState.savedAccessory = c[0];
         GameState.savedAltAccessory = c[1];
         // State 0 reruns the level-start setup on the next frame, which rereads the saved
         // accessories.
         player.setState(0);
         Main.runLine("");
         assertEquals(c[2], player.stats[1]);
         assertEquals(c[3], player.stats[2]);
      }
   }

   /** Group and form are saved only when changed and not in demo, and a restart reads them back. */
   @Test
   public void savedGroupAndFormSurviveRestart() throws IOException {
      Player player = Levels.start(MAP, "weapon 0 5");
      // Bit 9 of dirtyRecords is the saved group and form record, so it is cleared to see which
      // calls set it.
      GameState.dirtyRecords = 0;
      player.selectSlot(1);
      player.selectSlot(-1);
      player.setFormState(0);
      // None of these calls changes the group or form, so nothing is marked for saving.
      assertEquals(0, GameState.dirtyRecords);
      player.selectSlot(4);
      assertEquals(1 << 9, GameState.dirtyRecords);
      GameState.dirtyRecords = 0;
      player.setFormState(1);
      assertEquals(1 << 9, GameState.dirtyRecords);
      GameState.dirtyRecords = 0;
      GameState.demo = true;
      // Changes made in demo mode are not saved, so the restart below reads back slot 4 and form
      // 1.
      player.selectSlot(8);
      player.setFormState(2);
      GameState.demo = false;
      assertEquals(0, GameState.dirtyRecords);
      player.setState(0);
      Main.runLine("");
      assertEquals(4, player.getCurrentSlot());
      assertEquals(30, player.getSlotCurrent());
      assertEquals(90, player.getSlotReserve());
      assertEquals(-1, player.findSlot(0));
      assertTrue(player.isFirstForm());
   }

   /** Form 0 blasts with enough energy: sound 40, 32000 spent outside god mode, a quake at the target or the player. */
   @Test
   public void formZeroBlastSpendsEnergyAndQuakes() throws IOException {
      Player player = Levels.start(MAP, "weapon 0 0", "actor 41 5 2 100");
      // God mode skips the 32000 cost, so energy stays at 96000.
      GameState.godMode = true;
      Main.runLine("");
      Main.runLine("form");
      assertEquals(34, player.state);
      Main.runLine("");
      assertEquals(40, GameState.sounds[0]);
      // The quake lands on the target's x: tile 5 is 5 * 20 + 10 = 110 px.
      assertEquals(110, GameState.quakeX >> 8);
      assertEquals(96000, player.getEnergy());
      player = Levels.start(MAP);
      Player.setBoostActive(false);
      Main.runLine("form");
      assertEquals(2, player.state);
      Player.setBoostActive(true);
      // 31000 is below the 32000 cost, so form stays idle.
      player.setEnergy(31000);
      Main.runLine("");
      Main.runLine("form");
      assertEquals(2, player.state);
      player.setEnergy(50000);
      Main.runLine("");
      Main.runLine("form");
      Main.runLine("");
      // Three frames of +100 take 50000 to 50300, then the blast spends 32000. With no target the
      // quake is at the player's 70.
      assertEquals(50300 - 32000, player.getEnergy());
      assertEquals(70, GameState.quakeX >> 8);
   }

   /** Form 1 enters 36, which at its end trades one defense time for one charge and spawns its effect. */
   @Test
   public void formOneTradesDefenseTimeForCharge() throws IOException {
      Player player = Levels.start(MAP, "form 1");
      Main.runLine("form");
      assertEquals(36, player.state);
      Main.runLine("4");
      assertEquals(14, GameState.sounds[0]);
      // One defense time becomes one charge: 10 goes to 9.
      assertEquals(9, player.getDefenseTime());
      assertEquals(1, player.getCharge());
      assertEquals(35, GameState.actors[0].stats[0]);
      player.addDefenseTime(-9);
      // With no defense time left, form 1 cannot start and stays idle.
      Main.runLine("form");
      assertEquals(2, player.state);
   }

   /** Form 2 enters 92; its attack frame trades defense time for charge, plays 33 and fires at the target or ahead, never hurting the player. */
   @Test
   public void formTwoFiresAtTargetOrAhead() throws IOException {
      Player player = Levels.start(MAP, "form 2", "weapon 0 0", "actor 41 7 1 100");
      Main.runLine("");
      Main.runLine("form");
      assertEquals(92, player.state);
      Main.runLine("");
      assertEquals(33, GameState.sounds[0]);
      assertEquals(19, player.getDefenseTime());
      assertEquals(1, player.getCharge());
      Main.runLine("6");
      assertEquals(100 - Actor.damageForType(7), GameState.actors[0].stats[4]);
      // A one-tile-wide column with the player at its foot facing up, so the shot has no target
      // and goes ahead.
      Levels.start("###/#.#/#.#/#.#/#.#/#.#/#.#/#@#/###", "form 2", "weapon 0 0");
      Main.runLine("form");
      Main.runLine("");
      // The shot flies 12 px a frame upward, in 8.8 fixed point.
      assertEquals(-12 << 8, GameState.projectiles[0].vy);
      assertEquals(0, GameState.projectiles[0].vx);
      Main.runLine("4");
      // Moving the player onto the shot checks that the form-2 shot never hurts its own shooter.
      player.y = GameState.projectiles[0].y;
      Main.runLine("");
      assertEquals(100, player.stats[4]);
   }

   /** With the boost on, energy grows 100 a frame, 200 while shooting at a target, and is capped at 96000. */
   @Test
   public void energyGrowsWithBoostUpToCap() throws IOException {
      Player player = Levels.start(MAP, "weapon 0 0", "actor 41 5 2 100");
      player.setEnergy(100000);
      // setEnergy clamps to the 96000 cap.
      assertEquals(96000, player.getEnergy());
      player.setEnergy(50000);
      Main.runLine("");
      assertEquals(50100, player.getEnergy());
      Main.runLine("fire");
      Main.runLine("fire");
      assertEquals(38, player.state);
      // The first fire frame adds 100, and the second, in shooting state 38 at the target, adds
      // 200: 50100 + 300.
      assertEquals(50400, player.getEnergy());
      player.setEnergy(95950);
      Main.runLine("");
      assertEquals(96000, player.getEnergy());
      player = Levels.start(MAP, "form 1");
      player.setEnergy(50000);
      Main.runLine("");
      // Form 1 gets no energy growth.
      assertEquals(50000, player.getEnergy());
   }

   /** Accessories 1, 2, 3 apply only their own rate (defense, attack, speed); defense without accessory 1 is 0. */
   @Test
   public void accessoryBonusesApplyToTheirOwnAccessory() throws IOException {
      Player player = Levels.start(MAP);
      player.setAccessory(1);
      assertEquals(50, player.applyDefense(100));
      assertEquals(100, player.applyAttackBonus(100));
      player.setAccessory(2);
      assertEquals(0, player.applyDefense(100));
      assertEquals(125, player.applyAttackBonus(100));
      player.setAccessory(3);
      assertEquals(120, player.applySpeedBonus(100));
   }

   /** A running bonus adds its percent to the damage of a group-3 spin, and none once its timer ends. */
   @Test
   public void bonusRaisesSpinDamageWhileItRuns() throws IOException {
      Player player = Levels.start(MAP, "weapon 3 0", "item 11 1", "actor 41 4 2 100");
      player.setDirection(2);
      Main.runLine("fire 7");
      assertEquals(100 - 40, GameState.actors[0].stats[4]);
      Player.setBonus(100, 1);
      Main.runLine("fire 4");
      assertEquals(60 - 20, GameState.actors[0].stats[4]);
   }

   /** A new stun or a hit during invulnerability never lengthens the running period. */
   @Test
   public void stunAndInvulnerabilityAreNotLengthened() throws IOException {
      Player player = Levels.start(MAP);
      player.takeDamage(new Actor(), 10, 3);
      Main.runLine("");
      player.takeDamage(new Actor(), 10, 3);
      // The second hit falls in the last invulnerable frame of the first hit, so the timer stays
      // at 1 and health is unchanged.
      assertEquals(1, player.invulnTimer);
      assertEquals(90, player.stats[4]);
      player.startStun(10);
      player.startStun(50);
      Main.runLine("3");
      // The 50 stun does not replace the running 10, so 3 frames later 7 remain.
      assertEquals(7, player.stunTimer);
   }
}
