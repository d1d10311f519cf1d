package com.github.velnora.backgroundTasks;

/**
 * Interface a foreground component uses to receive notifications from BgTasks
 */

public interface IBgTaskSimpleCallbacks
{
    /**
     * Task has failed
     *
     * @param e Exception instance
     */
    public void onTaskFail(Object task, Exception e);

    /**
     * Called after task work has successfully finished
     *
     * @param result the task result
     */
    public void onTaskSuccess(Object task, Object result);
}
