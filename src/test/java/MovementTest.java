import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class MovementTest {
   /**
    * Thirty 20 px tiles give a 600 px width. START puts '@' at column 2, row 2, which is pixel
    * 50,50.
    */
   private static final String WALL = "##############################";
   private static final String ROW = "#............................#";
   private static final String START = "#.@" + ROW.substring(3);

   /** A level of the given map rows and lines, run past its start and 8 idle frames. */
   private static Player level(String[] map, String... extra) throws IOException {
      Player player = Levels.start(String.join("/", map), extra);
      Main.runLine("8");
      return player;
   }

   /** A 600 by 100 px room, the player idle at pixel (50, 50). */
   private static Player room(String... extra) throws IOException {
      return level(new String[] { WALL, ROW, START, ROW, WALL }, extra);
   }

   /** Runs the keys two frames (the first starts the walk) and returns the second frame's move. */
   private static int[] step(Player player, String keys) {
      // The first frame starts the walk without moving, so only the second frame's move shows the
      // speed.
      Main.runLine(keys);
      int x = player.x;
      int y = player.y;
      Main.runLine(keys);
      return new int[] { player.x - x, player.y - y };
   }

   /** Main's "right 20" prints 20 frame lines: the first starts the walk, then 8 px a frame with no target. */
   @Test
   public void walkingLineHoldsKeysForItsFrames() throws IOException {
      room();
      String[] lines = Main.runLine("right 20").split("\n");
      assertEquals(20, lines.length);
      for (int i = 0; i < 20; i++) {
         // 8 px a frame is 2048 in 8.8 fixed point. Line i is frame i + 1.
         assertTrue(lines[i], lines[i].contains(" pos " + (50 + 8 * i) + ",50 "));
      }
      assertTrue(lines[19], lines[19].contains(" state 3 ") && lines[19].contains(" target - "));
   }

   /** A line with an unknown word prints one line naming it and runs no frame, even beside known keys. */
   @Test
   public void unknownWordRunsNoFrame() throws IOException {
      Player player = room();
      int frame = MathUtil.frameCounter;
      String out = Main.runLine("right jump 3");
      // The output ends with its only newline, so exactly one line was printed.
      assertTrue(out, out.contains("jump") && out.indexOf('\n') == out.length() - 1);
      assertEquals(frame, MathUtil.frameCounter);
      assertEquals(50 << 8, player.x);
   }

   /** Each direction key turns idle into walking (3) at 2048 straight or 1447 an axis diagonally, facing the move; release stops in 2. */
   @Test
   public void walkInEightDirections() throws IOException {
      String[] keys = { "up", "upright", "right", "downright", "down", "downleft", "left", "upleft" };
      // 1447 is about 2048 / sqrt(2), so a diagonal step covers about the same distance as a
      // straight one.
      int[] moveX = { 0, 1447, 2048, 1447, 0, -1447, -2048, -1447 };
      for (int dir = 0; dir < 8; dir++) {
         Player player = room();
         int[] move = step(player, keys[dir]);
         assertEquals(3, player.state);
         assertEquals(moveX[dir], move[0]);
         // The y move runs a quarter turn behind the x move.
         assertEquals(moveX[(dir + 6) % 8], move[1]);
         assertEquals(dir, player.getDirection());
         int[] position = { player.x, player.y };
         Main.runLine("");
         assertEquals(2, player.state);
         assertEquals(position[0], player.x);
         assertEquals(position[1], player.y);
      }
   }

   /** With an enemy target, idle becomes 6 and a held direction walks in state 7 at 1536 facing the target; a double tap in 6 dashes. */
   @Test
   public void walkTowardTargetInStateSeven() throws IOException {
      Player player = room("actor 1 7 2 100", "weapon 0 10");
      assertEquals(6, player.state);
      // Walking toward a target is three quarters of 2048.
      assertEquals(1536, step(player, "down")[1]);
      assertEquals(7, player.state);
      assertEquals(50 << 8, player.x);
      // The target at tile 7,2 is to the right, so the player faces 2 while moving down.
      assertEquals(2, player.getDirection());
      Main.runLine("");
      assertEquals(6, player.state);
      // This press comes one frame after the last, inside the 8-frame window, so it dashes.
      Main.runLine("down");
      assertEquals(5, player.state);
   }

   /** A tile not walkable on the lower layer (= past +), a wall rectangle and the camera clamp each stop a downright walk on y only. */
   @Test
   public void collisionStopsTheBlockedAxisOnly() throws IOException {
      for (int obstacle = 0; obstacle < 3; obstacle++) {
         // Row 3 is '+' (not walkable on the lower layer) and the bottom wall is '='.
         Player player = obstacle == 0 ? level(new String[] { WALL, ROW, START, ROW.replace('.', '+'), WALL.replace('#', '=') })
               : room(obstacle == 1 ? "wall 0 70 600 10" : "# no wall");
         if (obstacle == 2) {
            Player.cameraBounds[3] = 70;
         }
         Main.runLine("downright 12");
         assertEquals(obstacle == 0 ? 66 : 61, player.y >> 8);
         // Only 11 of the 12 frames move, because the first starts the walk. x is never blocked.
         assertEquals((50 << 8) + 11 * 1447, player.x);
         assertEquals(3, player.state);
      }
   }

   /** As the level starts it, a wall with a gap 40 px above slides the player up and around; after setStopOnBlock(false), or with no gap, it just stops. */
   @Test
   public void cornerSlideOnlyWithStopOnBlock() throws IOException {
      // The wall in column 4 covers rows 2 to 4, and row 1 above it is open.
      String[] map = { "#######", "#.....#", "#...#.#", "#.@.#.#", "#...#.#", "#######" };
      for (int slide = 0; slide < 2; slide++) {
         Player player = level(map);
         if (slide == 0) {
            player.setStopOnBlock(false);
         }
         Main.runLine("right 9");
         assertEquals(slide == 1 ? 74 : 66, player.x >> 8);
         assertEquals(slide == 1 ? 30 : 70, player.y >> 8);
      }
      // The left wall has no gap, so the walk just stops at x 34.
      Player player = level(map);
      Main.runLine("left 5");
      assertEquals(34, player.x >> 8);
      assertEquals(70, player.y >> 8);
   }

   /** A press 8 frames after the last dashes (5): 1536, then 1536 plus the 512 push, until the animation ends in 2; 9 frames after only walks. */
   @Test
   public void doubleTapDashes() throws IOException {
      Player player = room();
      Main.runLine("right");
      // Seven idle frames put the next press 8 frames after the last one.
      Main.runLine("7");
      int x = player.x;
      Main.runLine("right");
      assertEquals(5, player.state);
      assertEquals(x + 1536, player.x);
      Main.runLine("3");
      assertEquals(5, player.state);
      // After the first 1536, each dash frame moves 2048, which is 1536 plus the 512 push.
      assertEquals(x + 1536 + 3 * 2048, player.x);
      Main.runLine("5");
      assertEquals(2, player.state);
      // The rest of the dash adds no movement.
      assertEquals(x + 1536 + 3 * 2048, player.x);
      // This press is 9 frames after the dash press, outside the window, so it walks.
      Main.runLine("right");
      assertEquals(3, player.state);
   }

   /** On a type 4 platform or type 39 crate the walk is two thirds (1365); a moving type 4 adds its velocity. */
   @Test
   public void platformsSlowAndCarry() throws IOException {
      for (int type : new int[] { 4, 39 }) {
         // Two thirds of 2048, rounded down, is 1365.
         assertEquals(1365, step(room("actor " + type + " 2 2 10"), "right")[0]);
      }
      Player player = room("actor 4 2 2 10");
      GameState.actors[0].vx = 512;
      int[] move = step(player, "up");
      assertEquals(512, move[0]);
      assertEquals(-1365, move[1]);
      // The platform moved 512 on each of the two frames, and the walk added none in x.
      assertEquals((50 << 8) + 2 * 512, GameState.actors[0].x);
   }

   /** A frozen player walks nowhere: walking it stands in 3, idle it neither walks nor dashes. */
   @Test
   public void frozenStandsStill() throws IOException {
      Player player = room();
      Main.runLine("right");
      player.setFrozen(true);
      Main.runLine("right 3");
      assertEquals(3, player.state);
      assertEquals(50 << 8, player.x);
      Main.runLine("");
      Main.runLine("right");
      assertEquals(2, player.state);
      assertEquals(50 << 8, player.x);
   }

   /** Item 13 is spent at the start for a speed modifier of 2 whole pixels: the walk is 2560 a frame. */
   @Test
   public void speedModifierAddsPixels() throws IOException {
      Player player = room("item 13 1");
      assertEquals(0, GameState.getItemCount(13));
      // 2048 plus 2 whole pixels (2 << 8) is 2560.
      assertEquals(2560, step(player, "right")[0]);
   }

   /** The camera centres on the player inside Player.cameraBounds; resetBounds drops its target and resets the clamp to the map. */
   @Test
   public void cameraFollowsInsideBounds() throws IOException {
      room();
      Main.runLine("right 20");
      // After 20 frames x is 50 + 8 * 19 = 202. The camera sits half the 240 px view to its left.
      assertEquals(202 - 120, GameState.cameraX);
      Player.cameraBounds[2] = 300;
      Main.runLine("right");
      // A right bound of 300 limits the camera to 300 - 240 = 60.
      assertEquals(300 - 240, GameState.cameraX);
      Player.resetBounds();
      assertNull(GameState.cameraTarget);
      assertEquals(600, Player.cameraBounds[2]);
      // resetBounds sets the clamp back to the 600 by 100 map.
      assertEquals(100, Player.cameraBounds[3]);
      Main.runLine("right 5");
      assertEquals(60, GameState.cameraX);
   }
}
