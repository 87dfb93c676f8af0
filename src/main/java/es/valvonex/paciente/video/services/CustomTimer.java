package es.valvonex.paciente.video.services;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Similar to Timer but it can hold a value associated to this timer. Also its name helps on logging it.
 * A typical usage:
 * 	Timer timer = new CustomTimer(nameInterval, value, timeout);
 * 	
 * 	timer.scheduleAtFixedRate(new TimeoutTask() {
 * 		// Implement here the callback
 * 	}, delay, period);
 *
 */
public class CustomTimer extends Timer {
	/**
	 * Value associated to this timer 
	 */
	private Object value = null;
	
	/**
	 * An application specific value
	 */
	private long timeout = 0L;
	
	/**
	 * Only initialize a new timer.Timer with a nice Thread.name from it's creation.
	 * @param name  the name of the associated thread
	 * @param value the expected value for this timer to hold
	 */
	public CustomTimer(String name, Object value , long timeout){
		// Timer(String) starts a non-daemon thread with this name, so it keeps the JVM alive until
		// cancel() is called.
		super (name);
		this.value = value;
		this.timeout = timeout;
	}

	/**
	* @return An object representing the timer current value
	*/
	public Object value(){
		return value;
	}
	
	/**
	* Clears the timer value and cancels the timer
	*/
	public void cancel() {
		// The value is cleared before the timer is cancelled, so a run already in progress or
		// about to start passes null to onTimeoutOccured.
		value = null;
		super.cancel();
	};
	
	/**
	 * @see {@link java.util.Timer#schedule(TimerTask, Date)}}
	 * 
	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 */
	public void schedule(TimerTask task, Date when) {
		// The task is bound before it is handed to Timer, because with a zero delay it can run on
		// the timer thread at once. Binding happens even when Timer then rejects an already
		// scheduled task.
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.schedule(task, when);
	};
	
	/**
	 * @see {@link java.util.Timer#schedule(TimerTask, long)}}
	 *
	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 */
	public void schedule(TimerTask task, long delay) {
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.schedule(task, delay);
	};
	
	/**
	 * @see {@link java.util.Timer#schedule(TimerTask, long, long)}}
	 * 
	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 */
	public void schedule(TimerTask task, long delay, long period) {
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.schedule(task, delay, period);
	};
	
	/**
	 * @see {@link java.util.Timer#schedule(TimerTask, Date, long)}}
	 * 
 	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 */
	public void schedule(TimerTask task, Date firstTime, long period) {
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.schedule(task, firstTime, period);
	};
	
	/**
	 * @see {@link java.util.Timer#scheduleAtFixedRate(TimerTask, long, long)}
	 * 
 	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 */
	public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.scheduleAtFixedRate(task, delay, period);
	};

	/**
	 * @see {@link java.util.Timer#scheduleAtFixedRate(TimerTask, Date, long)}
	 * 
 	 * The difference from Timer is that a {@link CustomTimer.TimeoutTask} gets bound to this timer
	 * @param task
	 * @param firstTime
	 * @param period
	 */
	public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {
		if (task instanceof TimeoutTask) ((TimeoutTask) task).timer = this;
		super.scheduleAtFixedRate(task, firstTime, period);
	};
	

	/**
	 * Class for providing timeout task for {@link CustomTimer}
	 */
	public static class TimeoutTask extends TimerTask {
		/**
		 * An internal CustomTimer instance with the corresponding value
		 */
		private CustomTimer timer = null;

		public TimeoutTask(){
		}
		
		@Override
		public void run() {
			// The value is read on every run, not when the task is scheduled. The task must be
			// scheduled through a CustomTimer, otherwise timer is null and this throws
			// NullPointerException.
			onTimeoutOccured(timer.value);
		}
		
		/**
		 * Method to be overridden to implement the action when the timer timeout is reached
		 * @param value the Object value represents the value of the CustomTimer
		 */
		public void onTimeoutOccured(Object value) {};
	}
}
