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

   /** A level of the map (rows joined by '/'), 100 health and the given lines, run past its first frame. */
   static Player start(String map, String... lines) throws IOException {
      // Health is set to 100/100 before the test's lines, so a later "health" line overrides it.
      Player player = load("map\n" + map.replace('/', '\n') + "\nend\nhealth 100 100\n" + String.join("\n", lines));
      // The first frame does the level-start work, such as spending boosts and drinking an elixir.
      Main.runLine("");
      return player;
   }

   static Player shipped() throws IOException {
      return load(Main.class.getResourceAsStream("/level.txt"));
   }

   private static Player load(java.io.InputStream level) throws IOException {
      // These GameState switches are static and outlive a test, so they are put back before each
      // load.
      GameState.godMode = false;
      GameState.demo = false;
      GameState.paused = false;
      GameState.dropAllowed = true;
      Main.load(level);
      return GameState.player;
   }
}
