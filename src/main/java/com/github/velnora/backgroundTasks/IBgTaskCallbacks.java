package com.github.velnora.backgroundTasks;

/**
 * Interface a foreground component uses to receive notifications from BgTasks
 */

public interface IBgTaskCallbacks extends IBgTaskSimpleCallbacks
{
	/**
	 * Called before a task is started.
	 * Initialize your data in this method
	 *
	 * @param task
	 */
	public void onTaskReady(Object task);

	/**
	 * Called when the task reports intermediate progress.
	 *
	 * @param values Intermediate progress data.
	 */
	public void onTaskProgressUpdate(Object task, Object... values);

	/**
	 * Called after the task has been cancelled
	 *
	 * @param result Task result; may be null
	 */
	public void onTaskCancelled(Object task, Object result);
}
