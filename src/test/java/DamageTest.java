import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class DamageTest {
   // A 14x9 room, the player at tile 4,4 (90,90 px), an upper floor tile at 12,4.
   private static final String ROOM = "##############/#............#/#............#/#............#/#...@.......=#/#............#/#............#/#............#/##############";

   /**
    * Levels.load resets god mode, demo, paused and dropAllowed but not fast mode, so it is
    * switched off here after every test.
    */
   @After
   public void endFastMode() {
      GameState.player.setFastMode(false);
   }

   /** Hostile shots that touch a hittable player hurt by damageForType and are spent; kind 0 staggers in place, but not a kind-16 shot. */
   @Test
   public void hostileShotHitsAndIsSpent() throws IOException {
      Player player = Levels.start(ROOM, "shot 9 4 1 90", "shot 29 0 4 0");
      // State 63 is the stagger, and the position staying 90,90 shows it happens in place.
      assertTrue(Main.runLine("4").contains("state 63 pos 90,90"));
      assertEquals(100 - Actor.damageForType(9), player.stats[4]);
      // State 2 marks the shot as spent; sound 20 is the plain hit sound for a kind that is
      // neither 8 nor 4.
      assertEquals(2, GameState.projectiles[0].state);
      assertEquals(20, GameState.sounds[0]);
      // These 2 frames outlast the 2-frame invulnerability from the first hit, so the second
      // shot's damage also counts.
      Main.runLine("2");
      assertEquals(100 - Actor.damageForType(9) - Actor.damageForType(29), player.stats[4]);
      assertEquals(2, GameState.projectiles[0].state);
      assertEquals(player.x, GameState.projectiles[0].stats[5]);
      Main.runLine("2");
      // The stagger ends idle with x and y unmoved. Both are 8.8 fixed point, so 90 << 8 is pixel
      // 90.
      assertEquals(2, player.state);
      assertEquals(90 << 8, player.x);
      assertEquals(90 << 8, player.y);
      Levels.start(ROOM, "shot 16 4 1 90");
      // Kind 16 takes 20 health (80/100) yet leaves the player idle in 2, with no stagger.
      assertTrue(Main.runLine("4").contains("state 2 pos 90,90 face 0 hp 80/100"));
   }

   /** A non-hostile shot kind, and any shot while the player is not hittable (19), flies through. */
   @Test
   public void shotsPassThroughWhenNotHostileOrNotHittable() throws IOException {
      Player player = Levels.start(ROOM, "shot 6 4 2 90", "shot 5 0 4 0");
      Main.runLine("4");
      // State 19 is not hittable, so the second shot passes through like the non-hostile one.
      player.setState(19);
      Main.runLine("4");
      assertEquals(100, player.stats[4]);
      // State 1 means both shots are still flying and unspent.
      assertEquals(1, GameState.projectiles[0].state);
      assertEquals(1, GameState.projectiles[1].state);
   }

   /** A caller's takeDamage is cut 25% by accessory 1, and stats[7] takes the whole loss before health. */
   @Test
   public void accessoryDefenseAndShieldCutTheLoss() throws IOException {
      Player player = Levels.start(ROOM);
      player.setAccessory(1);
      player.setModifier(7, 20);
      // Accessory 1 cuts 40 by 25% to 30. stats[7] absorbs all 30 (20 goes to -10) and health
      // keeps 100.
      player.takeDamage(new Actor(), 40, 0);
      assertEquals(-10, player.stats[7]);
      assertEquals(100, player.stats[4]);
      // After the invulnerability ends, stats[7] is below zero, so the next 30 all comes off
      // health: 100 - 30 = 70.
      Main.runLine("2");
      player.takeDamage(new Actor(), 40, 0);
      assertEquals(70, player.stats[4]);
   }

   /** God mode, a running guard and demo mode take no health. */
   @Test
   public void godModeGuardAndDemoTakeNothing() throws IOException {
      for (int guard = 0; guard < 3; guard++) {
         Player player = Levels.start(ROOM);
         GameState.godMode = guard == 0;
         // A stun of 0 gives no guard, so only pass 1 is protected by the stun.
         player.startStun(guard == 1 ? 5 : 0);
         GameState.demo = guard == 2;
         player.takeDamage(new Actor(), 40, 0);
         assertEquals(100, player.stats[4]);
      }
      GameState.demo = false;
   }

   /** Kind 8 sounds 21, kind 4 sounds 16, others 20; kind 21 flashes 16 frames. */
   @Test
   public void soundAndFlashByKind() throws IOException {
      // Each row is { kind, expected sound, expected stats[37] flash frames }.
      int[][] cases = { { 8, 21, 0 }, { 4, 16, 0 }, { 21, 20, 16 } };
      for (int[] hit : cases) {
         Player player = Levels.start(ROOM);
         player.takeDamage(new Actor(), 10, hit[0]);
         // Read the last sound played, which is the hit's own.
         assertEquals(hit[1], GameState.sounds[GameState.soundCount - 1]);
         assertEquals(hit[2], player.stats[37]);
      }
   }

   /** Kind 1 pushes away from the source at 3072 facing it (64), slowing by itself until idle. */
   @Test
   public void pushAwayEndsIdle() throws IOException {
      Player player = Levels.start(ROOM);
      Actor source = new Actor();
      // The source is level with the player, so the push is purely along x. Facing 6 is the same
      // index as the "left" key.
      source.y = player.y;
      player.takeDamage(source, 10, 1);
      assertEquals(64, player.state);
      assertEquals(6, player.getDirection());
      assertEquals(3072, player.vx);
      Main.runLine("3");
      assertEquals(64, player.state);
      Main.runLine("");
      assertEquals(2, player.state);
      // The push velocity falls by a quarter each frame, 3072, 2304, 1728, 1296, before the state
      // turns idle.
      assertEquals((90 << 8) + 3072 + 2304 + 1728 + 1296, player.x);
   }

   /** Kind 24 pushes along the source's diagonal at 6144 (65), then falls (19) and gets up (20) to idle. */
   @Test
   public void hardPushFallsAndGetsUp() throws IOException {
      Player player = Levels.start(ROOM);
      Actor source = new Actor();
      // This source stat picks the diagonal. The result faces 7, the "upleft" index.
      source.stats[1] = 3;
      player.takeDamage(source, 10, 24);
      assertEquals(65, player.state);
      assertEquals(7, player.getDirection());
      // 6144 / sqrt(2) is about 4344 on each axis.
      assertEquals(4344, player.vy);
      int[] states = { 19, 20, 2 };
      for (int state : states) {
         Main.runLine("4");
         assertEquals(state, player.state);
      }
      // Each frame keeps three quarters, rounded down: 4344, 3258, 2443 (from 2443.5), 1832.
      assertEquals((90 << 8) + 4344 + 3258 + 2443 + 1832, player.y);
   }

   /** A hit gives 2 frames (8 for a push kind) of invulnerability, which a hit meanwhile cannot lengthen. */
   @Test
   public void invulnerabilityIsNeverLengthened() throws IOException {
      Player player = Levels.start(ROOM);
      player.takeDamage(new Actor(), 10, 0);
      // This hit lands during the first hit's 2 frames, so it takes no health and does not raise
      // the timer to 8.
      player.takeDamage(new Actor(), 10, 1);
      assertEquals(2, player.invulnTimer);
      assertEquals(90, player.stats[4]);
      Main.runLine("2");
      player.takeDamage(new Actor(), 10, 1);
      assertEquals(80, player.stats[4]);
      assertEquals(8, player.invulnTimer);
   }

   /** At a quarter of max the first potion held heals its percentage with sound 19; the elixir also guards. */
   @Test
   public void lowHealthDrinksFirstPotion() throws IOException {
      Player player = Levels.start(ROOM, "health 35 100", "item 1 1", "item 3 1", "shot 5 4 1 90");
      // The hit's sound 20 comes before the potion's 19. Item 1 is drunk first and item 3 is left.
      assertTrue(Main.runLine("4").contains("hp 75/100 slot - energy 96000 stamina 720 defense 0 charge 0 spin 0 strike 0 target - sounds 20,19"));
      assertEquals(0, GameState.getItemCount(1));
      assertEquals(1, GameState.getItemCount(3));
      assertEquals(81, Player.sparkEffect.sequence);
      assertEquals(80, Player.smokeEffect.sequence);
      // Starting at 25 of 100 is already a quarter, so the elixir is drunk on the start frame,
      // healing fully and setting the guard.
      player = Levels.start(ROOM, "health 25 100", "item 3 1");
      assertEquals(100, player.stats[4]);
      assertEquals(GameState.getElixirGuard(), player.stunTimer);
   }

   /** The regen accessory adds getRegenAmount every 16 frames below max health. */
   @Test
   public void regenAccessoryHealsEvery16Frames() throws IOException {
      Player player = Levels.start(ROOM);
      // Aligns frameCounter to a multiple of 16, so the regen tick falls exactly one frame after
      // the next 15.
      Main.runLine("" + (16 - MathUtil.frameCounter % 16));
      player.setAccessory(4);
      player.stats[4] = 50;
      Main.runLine("15");
      assertEquals(50, player.stats[4]);
      Main.runLine("");
      assertEquals(50 + GameState.getRegenAmount(), player.stats[4]);
   }

   /** addRegen drains its pool into health in 48 equal steps a frame. */
   @Test
   public void addRegenSplitsInto48Steps() throws IOException {
      Player player = Levels.start(ROOM);
      Main.runLine("" + (16 - MathUtil.frameCounter % 16));
      player.stats[4] = 50;
      // 96 spread over 48 steps is 2 a frame, so 3 frames give 50 + 6 = 56.
      player.addRegen(96);
      Main.runLine("3");
      assertEquals(56, player.stats[4]);
   }

   /** Fast mode fills stamina to 720, spends 1 a frame with a heartbeat every 10, then 10 health a frame until death. */
   @Test
   public void fastModeDrainsStaminaThenHealth() throws IOException {
      Player player = Levels.start(ROOM);
      player.setFastMode(true);
      String out = Main.runLine("10");
      assertEquals(710, player.getStamina());
      // Splitting into two pieces means "heartbeat" appears exactly once in 10 frames.
      assertEquals(2, out.split("heartbeat").length);
      player.addStamina(-710);
      player.stats[4] = 15;
      Main.runLine("");
      // With stamina at 0, health drops 10 a frame: 15 goes to 5.
      assertEquals(5, player.stats[4]);
      Main.runLine("");
      assertEquals(74, player.state);
      // The next 10 would pass zero, but health stops at 0 and the player dies in 74.
      assertEquals(0, player.stats[4]);
   }

   /** Dying with a revive item: the first held heals and guards, and the player stands at the respawn point's layer with the camera on it. */
   @Test
   public void reviveAtRespawnPoint() throws IOException {
      Player player = Levels.start(ROOM, "health 10 100", "item 5 1", "item 6 1");
      // 250 px is the centre of tile 12, the '=' upper-floor tile, with 20 px tiles (tile 4 is at
      // 90).
      GameState.respawnPoint.x = 250 << 8;
      player.takeDamage(new Actor(), 10, 0);
      assertEquals(74, player.state);
      // Item 5 is used first and heals to 50 of 100, while item 6 stays.
      assertTrue(Main.runLine("4").contains("state 2 pos 250,90 face 0 hp 50/100"));
      assertEquals(19, GameState.sounds[0]);
      assertEquals(0, GameState.getItemCount(5));
      assertEquals(1, GameState.getItemCount(6));
      assertEquals(GameState.getMediumReviveGuard(), player.stunTimer);
      assertEquals(70, player.getLayer());
      assertTrue(player.isUpperLayer());
      assertFalse(player.isBusy());
      Main.runLine("30");
      // The camera clamps at map width minus view width: 280 - 240 = 40.
      assertEquals(40, GameState.cameraX);
   }

   /** Death while riding is 54 and revives riding (51); death from 128 is 130. */
   @Test
   public void deathStateFollowsCurrentState() throws IOException {
      // Each row is { state before the hit, death state, state after the revive }.
      int[][] cases = { { 51, 54, 51 }, { 128, 130, 2 } };
      for (int[] death : cases) {
         Player player = Levels.start(ROOM, "health 10 100", "item 4 1");
         player.setState(death[0]);
         player.takeDamage(new Actor(), 10, 0);
         assertEquals(death[1], player.state);
         Main.runLine("4");
         assertEquals(death[2], player.state);
         // Item 4 revives at 25 health.
         assertEquals(25, player.stats[4]);
      }
   }

   /** Killed by a shot with no revive item, the run prints GAME OVER and runs no more frames. */
   @Test
   public void deathWithoutReviveIsGameOver() throws IOException {
      Levels.start(ROOM, "health 10 100", "shot 5 4 1 90");
      String out = Main.runLine("20");
      assertTrue(out.contains("state 74"));
      assertTrue(out.endsWith("GAME OVER\n"));
      int frame = MathUtil.frameCounter;
      assertEquals("GAME OVER\n", Main.runLine(""));
      // No frame ran, because the counter is unchanged after GAME OVER.
      assertEquals(frame, MathUtil.frameCounter);
   }
}
