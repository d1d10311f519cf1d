/*
 * Callback that receives a finished PrioritizedTask together with a ViewFinder.
 */
package scheduling.tasks;

public interface TaskListener
{
  void onComplete(PrioritizedTask prioritizedTask, ViewFinder tasks);
}
