import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Loads levels for the tests as Main does, with the switches a test may have set put back. */
final class Levels {
   /** A level file made of the given lines. */
   static Player load(String... lines) throws IOException {
      StringBuilder text = new StringBuilder();
      for (String line : lines) {
         text.append(line).append('\n');
      }
      return load(new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
   }

   static Player shipped() throws IOException {
      return load(Main.class.getResourceAsStream("/level.txt"));
   }

   private static Player load(java.io.InputStream level) throws IOException {
      GameState.godMode = false;
      GameState.demo = false;
      GameState.paused = false;
      GameState.dropAllowed = true;
      Main.load(level);
      return GameState.player;
   }
}
