import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The start, and a stand-in for the phone's screen and keypad: a console front end. It loads a
 * level (the named file, or the shipped one), then reads standard input, one line a frame of held
 * keys, and prints one line for each frame: frame number, player state, position in pixels,
 * facing, health, slot with clip+reserve, energy, stamina, the defense time, charge, spin and
 * strike gauges, target and the sounds played. Under it comes a line for each other actor or shot
 * that appeared (+; on the first frame, all that the level placed), changed, or went (-).
 */
final class Main {
   /**
    * The two arrays run in parallel: the word at index i sets the bit at index i, so a new key
    * needs an entry at the same place in both.
    */
   private static final String[] KEY_WORDS = { "up", "down", "left", "right", "upleft", "upright", "downleft", "downright",
         "fire", "form" };
   private static final int[] KEY_BITS = { 4, 256, 16, 64, 2, 8, 128, 512, 32, 1 };
   // The first report after a load lists everything the level placed as appeared.
   private static boolean firstReport;

   public static void main(String[] args) throws IOException {
      // The path is checked first so a wrong name prints a message and exits with status 1 instead
      // of throwing from FileInputStream.
      if (args.length > 0 && !new File(args[0]).isFile()) {
         System.out.println("no level file: " + args[0]);
         System.exit(1);
      }
      // With no argument the level comes from level.txt on the classpath.
      load(args.length > 0 ? new FileInputStream(args[0]) : Main.class.getResourceAsStream("/level.txt"));
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      String line;
      // Input stops being read once the game is over, so lines after the end never run.
      while (!GameState.over && (line = input.readLine()) != null) {
         System.out.print(runLine(line));
      }
   }

   static void load(InputStream level) throws IOException {
      GameState.loadLevel(new BufferedReader(new InputStreamReader(level, "UTF-8")));
      firstReport = true;
   }

   /**
    * Runs one input line: key words, optionally ending in the number of frames to hold them. A
    * line with an unknown word runs no frame. "switch" changes the weapon group on the first frame
    * when the player is free to.
    */
   static String runLine(String line) {
      // An empty line splits into one empty word, which matches no digits and is skipped below, so
      // it runs one frame with no keys.
      String[] words = line.trim().split("\\s+");
      int count = words.length;
      int frames = 1;
      // A trailing number is the frame count, not a key; "0" runs no frame, and digits beyond int
      // range make parseInt throw.
      if (count > 0 && words[count - 1].matches("[0-9]+")) {
         frames = Integer.parseInt(words[--count]);
      }
      int keys = 0;
      boolean switchGroup = false;
      // Every word is checked before any frame runs, so an unknown word anywhere leaves the game
      // untouched.
      for (int i = 0; i < count; i++) {
         int key = indexOf(words[i]);
         if (words[i].equals("switch")) {
            switchGroup = true;
         } else if (key >= 0) {
            keys |= KEY_BITS[key];
         } else if (words[i].length() > 0) {
            return "unknown key: " + words[i] + "\n";
         }
      }
      StringBuffer out = new StringBuffer();
      // The loop ends early on the frame that ends the game, and GAME OVER is appended once after
      // it.
      for (int frame = 0; frame < frames && !GameState.over; frame++) {
         GameState.runFrame(keys);
         // The switch is tried after the first frame only; if the player is not ready then, it is
         // dropped, not retried.
         if (switchGroup && frame == 0 && Player.isReady()) {
            Player.reselectSlot();
         }
         out.append(report());
      }
      if (GameState.over) {
         out.append("GAME OVER\n");
      }
      return out.toString();
   }

   private static int indexOf(String word) {
      for (int i = 0; i < KEY_WORDS.length; i++) {
         if (KEY_WORDS[i].equals(word)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The lines of the frame just run.
    */
   static String report() {
      Player player = GameState.player;
      StringBuffer out = new StringBuffer();
      out.append("frame ").append(MathUtil.frameCounter).append(" state ").append(player.state).append(" pos ")
            .append(position(player)).append(" face ").append(player.getDirection()).append(" hp ")
            .append(player.stats[4]).append('/').append(player.stats[3]).append(" slot ");
      if (player.isNoSlot()) {
         out.append('-');
      } else {
         out.append(player.currentSlot).append(' ').append(player.getSlotCurrent()).append('+')
               .append(player.getSlotReserve());
      }
      out.append(" energy ").append(player.getEnergy()).append(" stamina ").append(player.getStamina()).append(" defense ")
            .append(player.getDefenseTime()).append(" charge ").append(player.getCharge()).append(" spin ")
            .append(player.getSpinCharge()).append(" strike ").append(player.getStrikeCharge()).append(" target ");
      out.append(player.target == null ? "-" : player.target.type + "@" + position(player.target));
      out.append(" sounds ");
      for (int i = 0; i < GameState.soundCount; i++) {
         // Sound id -1 is printed as heartbeat; other ids as numbers.
         out.append(i > 0 ? "," : "").append(GameState.sounds[i] == -1 ? "heartbeat" : "" + GameState.sounds[i]);
      }
      out.append(GameState.soundCount == 0 ? "-" : "");
      if (GameState.quakeTimer > 0) {
         out.append(" quake ").append(GameState.quakeX >> 8).append(',').append(GameState.quakeY >> 8);
      }
      if (GameState.vibrateTimer > 0) {
         out.append(" vibrate");
      }
      if (GameState.ridingFlag == 1) {
         out.append(" riding");
      }
      if (GameState.hudTimer > 0) {
         out.append(" hud");
      }
      if (GameState.menuState != 0) {
         out.append(" menu ").append(GameState.menuState);
      }
      if (GameState.dialog != -1) {
         out.append(" dialog ").append(GameState.dialog);
      }
      out.append('\n');
      // Actors in state 0 are reported gone; shots use state 2 for that.
      for (int i = 0; i < GameState.actorCount; i++) {
         out.append(change(GameState.actors[i], "actor " + GameState.actors[i].type, 0));
      }
      for (int i = 0; i < GameState.projectileCount; i++) {
         out.append(change(GameState.projectiles[i], "shot " + GameState.projectiles[i].stats[0], 2));
      }
      // Cleared here so only the first report after a load lists everything as appeared.
      firstReport = false;
      return out.toString();
   }

   private static String change(Actor actor, String name, int goneState) {
      String mark;
      // Gone wins over new, and new over changed; an actor with the same state and health as
      // before prints nothing.
      if (actor.state == goneState) {
         mark = "  - ";
      } else if (actor.lastState == -1 || firstReport) {
         mark = "  + ";
      } else if (actor.state != actor.lastState || actor.stats[4] != actor.lastHealth) {
         mark = "    ";
      } else {
         return "";
      }
      return mark + name + " at " + position(actor) + " hp " + actor.stats[4] + " state " + actor.state + "\n";
   }

   private static String position(Actor actor) {
      // Positions are fixed point with 8 fraction bits; the shift floors, so x 12928 shows as 50
      // and x -1 as -1.
      return (actor.x >> 8) + "," + (actor.y >> 8);
   }
}
