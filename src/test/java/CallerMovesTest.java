import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class CallerMovesTest {
   /**
    * Every nextInt(bound) returns value, capped at bound - 1, so draws repeat; other Random
    * methods stay random.
    */
   private static void fixRandom(final int value) {
      // randomSource is static, so tests that fix it put a new Random back afterwards.
      GameState.randomSource = new Random() {
         public int nextInt(int bound) {
            return Math.min(value, bound - 1);
         }
      };
   }

   /** 25, then 26 arcs up to the next upper floor above, lands on layer 70 with flag 512, then 27 and idle. */
   @Test
   public void jumpUpArcsToNextUpperFloor() throws Exception {
      // The assertions put tile centres 20 px apart: the '@' in column 1, row 3 is at 30,70.
      Player player = Levels.start("###/#=#/#.#/#@#/###");
      player.setDirection(0);
      player.setState(25);
      // A line holding only a number runs that many frames with no keys.
      Main.runLine("4");
      assertEquals(26, player.state);
      Main.runLine("4");
      assertEquals(25, player.y >> 8);
      Main.runLine("2");
      assertEquals(27, player.state);
      assertEquals(30, player.y >> 8);
      assertEquals(70, player.getLayer());
      assertTrue(player.hasFlag(512));
      Main.runLine("4");
      assertEquals(2, player.state);
   }

   /** 28, then 29 arcs down to the next lower floor, lands on layer 20 hitting each enemy under it for 30, then 30. */
   @Test
   public void jumpDownLandsOnLowerFloorAndHitsEnemiesUnder() throws Exception {
      // Each enemy under the landing is hit for 30 (60 to 30, 40 to 10); the third keeps 100.
      Player player = Levels.start("###/#@#/#=#/#.#/###", "actor 22 1 3 60", "actor 41 1 3 40", "actor 1 1 2 100");
      // Flag 512 goes with the upper floor: the up jump sets it on landing and the down jump
      // clears it.
      player.setFlag(512);
      player.setDirection(4);
      player.setState(28);
      Main.runLine("10");
      assertEquals(30, player.state);
      assertEquals(70, player.y >> 8);
      assertEquals(20, player.getLayer());
      assertFalse(player.hasFlag(512));
      assertEquals(30, GameState.actors[0].stats[4]);
      assertEquals(10, GameState.actors[1].stats[4]);
      assertEquals(100, GameState.actors[2].stats[4]);
      Main.runLine("4");
      assertEquals(2, player.state);
   }

   /** Sideways jumps land on the setJumpOffset tile; a downward jump with a y offset skips the scan. */
   @Test
   public void jumpOffsetsChooseTheLandingTile() throws Exception {
      Player player = Levels.start("#####/#..=#/#@..#/#...#/#####");
      player.setDirection(2);
      player.setJumpOffset(2, -1);
      player.setState(25);
      // From 30,50 an offset of (2, -1) tiles lands at 70,30.
      Main.runLine("14");
      assertEquals(2, player.state);
      assertEquals(70, player.x >> 8);
      assertEquals(30, player.y >> 8);
      player.setDirection(4);
      player.setJumpOffset(0, 2);
      player.setState(28);
      // From 70,30 an offset of (0, 2) lands at 70,70 without looking for a floor.
      Main.runLine("10");
      assertEquals(70, player.x >> 8);
      assertEquals(70, player.y >> 8);
   }

   /** 31, then 32 jumps across to the next tile of its own layer, hitting enemies there, then 33. */
   @Test
   public void jumpAcrossLandsOnNextTileOfOwnLayer() throws Exception {
      Player player = Levels.start("######/#@#=.#/######", "actor 1 4 1 100");
      player.setDirection(2);
      player.setState(31);
      Main.runLine("10");
      assertEquals(33, player.state);
      assertEquals(90, player.x >> 8);
      assertEquals(30, player.y >> 8);
      assertEquals(70, GameState.actors[0].stats[4]);
      // The four frames between let 33 end at idle before 31 is set again.
      player.setFlag(512);
      player.setDirection(6);
      Main.runLine("4");
      player.setState(31);
      Main.runLine("10");
      assertEquals(70, player.x >> 8);
   }

   /** A fall reaches the next floor tile below as its animation ends, then 20 and idle. */
   @Test
   public void fallLandsAsAnimationEnds() throws Exception {
      Player player = Levels.start("###/#@#/###/###/#.#/###");
      Player.setMaxDistance(0);
      player.setFlag(512);
      player.setState(24);
      Main.runLine("3");
      assertEquals(24, player.state);
      assertEquals(75, player.y >> 8);
      Main.runLine("");
      assertEquals(20, player.state);
      assertEquals(90, player.y >> 8);
      assertFalse(player.hasFlag(512));
      Main.runLine("4");
      assertEquals(2, player.state);
   }

   /** A 200 px fall kills: a revive item restores the player at the respawn point, else game over. */
   @Test
   public void fatalFallRevivesOrEndsTheGame() throws Exception {
      // The floor on row 11 is at y 230, 200 px below the start; item 4 is the one revive.
      Player player = Levels.start("###/#@#/###/###/###/###/###/###/###/###/###/#.#/###", "item 4 1");
      Player.setMaxDistance(0);
      player.setState(24);
      // The revive spends the item, restores 25 hp and puts the player back at y 30.
      Main.runLine("4");
      assertEquals(2, player.state);
      assertEquals(25, player.stats[4]);
      assertEquals(30, player.y >> 8);
      assertEquals(0, GameState.getItemCount(4));
      // With no revive left the same fall ends the game.
      player.setState(24);
      assertTrue(Main.runLine("4").endsWith("GAME OVER\n"));
   }

   /** Walking onto a climbing tile snaps to its centre (one axis along the climb, both across it) into 58. */
   @Test
   public void walkingOntoClimbingTileSnapsAndClimbs() throws Exception {
      Player player = Levels.start("#####/#.u.#/#...#/#...#/#.@.#/#####");
      // Three pixels right of the column 2 centre, so the snap on entering can be seen.
      player.x += 3 << 8;
      Main.runLine("up 8");
      assertEquals(3, player.state);
      Main.runLine("up");
      assertEquals(58, player.state);
      // Climbing along y keeps the 3 px offset across the climb; entering sideways later snaps x
      // to 50 as well.
      assertEquals(53, player.x >> 8);
      assertEquals(30, player.y >> 8);
      player.setState(2);
      Main.runLine("left 2");
      assertEquals(58, player.state);
      assertEquals(50, player.x >> 8);
   }

   /** In 59 a step into a floor tile at the ramp's end stops there: along the ramp idle, across it 60; a wall above stops the climb. */
   @Test
   public void climbStopsAtRampEnd() throws Exception {
      Player player = Levels.start("#=#/#u./#@#");
      // 50 - 17 puts the player at y 33, inside the ramp tile centred at 30.
      player.y -= 17 << 8;
      player.setState(59);
      // -2048 is 8 px up in one step, past 30; the step stops at 30 and clears vy.
      player.vy = -2048;
      player.moveStep();
      assertEquals(2, player.state);
      assertEquals(30, player.y >> 8);
      assertEquals(0, player.vy);
      player.setState(59);
      // 2048 is 8 px toward the open tile in column 2, leaving the climb for 60.
      player.vx = 2048;
      player.moveStep();
      assertEquals(60, player.state);
      assertEquals(0, player.vx);
      player = Levels.start("#=#/#d#/#@#");
      player.y -= 20 << 8;
      player.setFlag(512);
      player.setState(59);
      player.vy = 2048;
      player.moveStep();
      assertEquals(2, player.state);
      player = Levels.start("###/#u#/#@#");
      player.y -= 20 << 8;
      player.setState(59);
      player.vy = -2048;
      player.moveStep();
      assertEquals(0, player.vy);
   }

   /** Riding moves over water only, at 768 in 52, facing an open direction and keeping it against a closed one. */
   @Test
   public void ridingMovesOnWaterOnly() throws Exception {
      // x 50 is the first water tile, next to the '@' tile at 30.
      Player player = Levels.start("######/#@~~~./######");
      player.x = 50 << 8;
      player.setState(51);
      Main.runLine("right");
      assertEquals(52, player.state);
      // 768 is 3 px a frame.
      assertEquals(768, player.vx);
      assertEquals(2, player.getDirection());
      Main.runLine("right 20");
      assertEquals(89, player.x >> 8);
      Main.runLine("up");
      assertEquals(2, player.getDirection());
      Main.runLine("");
      assertEquals(51, player.state);
   }

   /** A death while riding is 54 and a revive rides again (51); respawn(true) rides when 51 was stored. */
   @Test
   public void deathWhileRidingRevivesToRiding() throws Exception {
      Player player = Levels.start("#####/#@~~~/#####", "item 4 1");
      player.x = 50 << 8;
      player.setState(51);
      // 200 damage from a bare Actor is enough to kill here; item 4 makes the revive possible.
      player.takeDamage(new Actor(), 200, 0);
      assertEquals(54, player.state);
      Main.runLine("4");
      assertEquals(51, player.state);
      assertEquals(25, player.stats[4]);
      assertEquals(30, player.x >> 8);
      Main.runLine("right 3");
      // The revive leaves the player at x 30, which is not water, so riding does not move.
      assertEquals(30, player.x >> 8);
      // respawn(true) returns to the stored state 51; respawn(false) gives idle whatever is
      // stored.
      player.returnState = 51;
      player.respawn(false);
      assertEquals(2, player.state);
      player.respawn(true);
      assertEquals(51, player.state);
   }

   /** On a board left and right move sideways only; 15 waits, and may go to 16 with a collapsing partner. */
   @Test
   public void boardMovesSidewaysAndWaits() throws Exception {
      Player player = Levels.start("#####/#.@.#/#...#/#####");
      // Bare Actors are enough for carrier and partner to count as a board.
      player.carrier = new Actor();
      player.partner = new Actor();
      player.setState(14);
      Main.runLine("right 5");
      assertEquals(60, player.x >> 8);
      Main.runLine("up 3");
      assertEquals(60, player.x >> 8);
      assertEquals(30, player.y >> 8);
      Main.runLine("3");
      assertEquals(15, player.state);
      // The fixed draw together with partner stats[3] = 2 leads from 15 to 16.
      fixRandom(0);
      player.partner.stats[3] = 2;
      Main.runLine("");
      assertEquals(16, player.state);
      Main.runLine("4");
      assertEquals(15, player.state);
      // The static source is reset so later tests draw at random again.
      GameState.randomSource = new Random();
   }

   /** After 32 frames on a collapsing partner the player falls (24) to the floor below. */
   @Test
   public void collapsingBoardMakesThePlayerFall() throws Exception {
      Player player = Levels.start("#######/#@....#/#.....#/#######");
      player.carrier = new Actor();
      player.partner = new Actor();
      player.partner.stats[3] = 2;
      player.setState(14);
      Main.runLine("right 33");
      assertEquals(14, player.state);
      Main.runLine("right");
      assertEquals(24, player.state);
      Main.runLine("4");
      assertEquals(20, player.state);
      assertEquals(50, player.y >> 8);
   }

   /** 76 walks toward the spawn point at walking speed and respawns on arrival, climbing (58) on a ladder. */
   @Test
   public void walkBackReachesSpawnAndRespawns() throws Exception {
      Player player = Levels.start("######/#@u..#/######");
      // Starting 40 px right of the spawn at 30; four frames at 8 px each leave it at 38, and the
      // fifth arrives.
      player.x += 40 << 8;
      player.setState(76);
      Main.runLine("4");
      assertEquals(76, player.state);
      // 70 - 4 × 8 = 38.
      assertEquals(38, player.x >> 8);
      Main.runLine("");
      assertEquals(2, player.state);
      assertEquals(30, player.x >> 8);
      // Moving the spawn 20 px onto the climbing tile at 50: three frames from 70 (62, 54, then
      // 50) arrive and climb.
      GameState.respawnPoint.x += 20 << 8;
      player.x += 40 << 8;
      player.setState(76);
      Main.runLine("3");
      assertEquals(58, player.state);
      assertEquals(50, player.x >> 8);
   }

   /** A drop draws one carried unit by counts and spawns its item on the side drawn, on the player's layer; none if disallowed or empty. */
   @Test
   public void dropSpawnsOneCarriedItemNearby() throws Exception {
      // The player starts at 50,50; units carried are two of item 7 and one of item 9.
      Player player = Levels.start("#####/#...#/#.@.#/#...#/#####", "item 7 2", "item 9 1");
      player.setFlag(512);
      player.setLayer(70);
      // With draw 1 the spawn lands at 70,30, and with draw 2 at y 50.
      fixRandom(1);
      int count = GameState.actorCount;
      player.dropCarriedItems();
      GameState.randomSource = new Random();
      assertEquals(1, GameState.getItemCount(7));
      assertEquals(1, GameState.getItemCount(9));
      Actor item = GameState.actors[count];
      assertEquals(3, item.type);
      assertEquals(0, item.stats[0]);
      assertEquals(70, item.x >> 8);
      assertEquals(30, item.y >> 8);
      assertEquals(70, item.getLayer());
      assertTrue(item.hasFlag(512));
      fixRandom(2);
      player.dropCarriedItems();
      GameState.randomSource = new Random();
      assertEquals(50, GameState.actors[count + 1].y >> 8);
      GameState.dropAllowed = false;
      player.dropCarriedItems();
      GameState.dropAllowed = true;
      // With both counts at zero the last drop has nothing to draw, so only two items were added
      // in all.
      GameState.items[7] = GameState.items[9] = 0;
      player.dropCarriedItems();
      Main.runLine("");
      assertEquals(count + 2, GameState.actorCount);
   }

   /** In 66 aiming measures from the view's centre, and leaving 66 gives the camera back. */
   @Test
   public void cameraStateAimsFromViewCentre() throws Exception {
      // The player is at 30,30; actors[1] at 50,30 is nearer to it than actors[0] at 110,150.
      Player player = Levels.start("......./.@...../......./......./......./......./......./.......", "actor 1 5 7 100", "actor 1 2 1 100");
      player.setState(66);
      Main.runLine("");
      // actors[0] is chosen, not the nearer actors[1].
      assertSame(GameState.actors[0], player.target);
      GameState.cameraTarget = player.target;
      player.setState(66);
      assertSame(player.target, GameState.cameraTarget);
      // Leaving 66 hands the camera back to the player with a 4 frame glide.
      player.setState(2);
      assertSame(player, GameState.cameraTarget);
      assertEquals(4, GameState.cameraGlide);
   }
}
