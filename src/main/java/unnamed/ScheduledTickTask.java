/*
 * Timer task that drives key auto-repeat for a GameScreen2. Each run schedules its successor on
 * the owner's timer and then delivers the last key to the canvas again as a repeat. All state is
 * reached through GameScreen2's static accessors: the key code, the delay table, the current task
 * and the timer.
 */
package unnamed;

import java.util.TimerTask;

final class ScheduledTickTask extends TimerTask {
	
	private GameScreen2 owner;
	
	ScheduledTickTask(GameScreen2 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		// The chain stops when there is no canvas, when the last key is 9999, or when the owner is
		// not the current displayable.
		if (GameScreen2.getCanvas(this.owner) != null && GameScreen2.getLastKey(this.owner) != 9999 && this.owner.getDisplay().getCurrent().equals(this.owner)) {
			if (GameScreen2.getKeyCode(this.owner) < GameScreen2.getDelays(this.owner).length - 1) {
				GameScreen2.setKeyCode(this.owner, GameScreen2.getKeyCode(this.owner) + 1);
			}
			
			if (GameScreen2.isPaused()) {
				GameScreen2.setKeyCode(this.owner, GameScreen2.getNextKey());
			} else {
				GameScreen2.setKeyCode(this.owner, GameScreen2.getPauseKey());
				GameScreen2.setPaused(true);
			}
			
			// A fresh task is created because a java.util.TimerTask cannot be scheduled twice.
			GameScreen2.setTask(this.owner, new ScheduledTickTask(this.owner));
			GameScreen2.getTimer(this.owner).schedule(GameScreen2.getTask(this.owner), GameScreen2.getDelays(this.owner)[GameScreen2.getKeyCode(this.owner)]);
			GameScreen2.getCanvas(this.owner).handleKey(GameScreen2.getLastKey(this.owner), true);
		}
	}
}
