/*
 * Abstract task carrying a payload, a priority and a priority value.
 */
package scheduling.tasks;

public abstract class PrioritizedTask
{

  public static PrioritizedTask of(Object payload)
  {
    // The first argument is null, and the priority is always HIGHEST.
    return new PrioritizedTaskValue(null, payload, Priority.HIGHEST);
  }

  public abstract Priority getPriority();

  public abstract Integer getPriorityValue();

  public abstract Object getPayload();
}
