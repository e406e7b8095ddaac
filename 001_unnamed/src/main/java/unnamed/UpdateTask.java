/*
 * Timer task that calls onShow on its ScreenView each run, until clearTarget stops it.
 */
package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask {
	private ScreenView target;

	public UpdateTask(MainCanvas canvas, ScreenView target) {
		this.target = target;
	}

	public final void run() {
		if (null != target) target.onShow();
	}

	/**
	 * Later runs then do nothing, but the timer still schedules them.
	 */
	public final void clearTarget() {
		target = null;
	}
}
