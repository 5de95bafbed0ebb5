/**
 * Plays one animation sequence; actors keep theirs in anim. The art is a blank placeholder: no
 * image is loaded or drawn, and every sequence of every sheet has FRAMES frames of FRAME_TIME
 * milliseconds at normal speed.
 */
final class Effect {
   static final int FRAMES = 4;
   static final int FRAME_TIME = 50;
   // The actor whose animSpeed scales playback, 12800 being normal speed. Without one the
   // sequence plays at normal speed.
   Actor owner;
   int sequence = -1;
   int loops;
   int frame;
   // Milliseconds into the current pass, at normal speed.
   int elapsed;
   // Passes completed since play.
   int cycles;
   private boolean finished;
   // Draw position in screen pixels.
   int x;
   int y;

   /**
    * The sheet would hold the images; with blank art every sheet is alike, so it is not read.
    */
   Effect(Effect sheet, int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Restarts at frame 0. loops is the number of passes to play, or -1 to loop forever.
    */
   final void play(int sequence, int loops) {
      this.sequence = sequence;
      this.loops = loops;
      frame = 0;
      elapsed = 0;
      cycles = 0;
      finished = false;
   }

   final void update(int time) {
      if (finished) {
         return;
      }
      // The owner's speed scales the time: at 6400, 50 ms counts as 25. The division truncates.
      elapsed += owner == null ? time : time * owner.animSpeed / 12800;
      // A long step can finish more than one pass. A finite sequence stops on its last frame, and
      // loops 0 ends like 1.
      while (elapsed >= FRAMES * FRAME_TIME) {
         cycles++;
         if (loops != -1 && cycles >= loops) {
            finished = true;
            frame = FRAMES - 1;
            return;
         }
         elapsed -= FRAMES * FRAME_TIME;
      }
      // Always 0..FRAMES-1 here.
      frame = elapsed / FRAME_TIME;
   }

   /**
    * A sequence that loops forever never finishes.
    */
   final boolean isFinished() {
      return finished;
   }

   /**
    * A status effect (Actor.statusEffect) runs one frame at a time, and is active until its
    * sequence has played.
    */
   final void tick() {
      update(GameState.frameTime);
   }

   final boolean isActive() {
      return !finished;
   }

   /**
    * A screen overlay, such as the map screen, is open while its sequence plays.
    */
   final boolean isOpen() {
      // Unlike isActive, an effect never played (sequence -1) is not open.
      return sequence != -1 && !finished;
   }

   final void setFrame(int frame) {
      this.frame = frame;
      // Playback resumes from the start of that frame.
      elapsed = frame * FRAME_TIME;
   }

   final void offset(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
