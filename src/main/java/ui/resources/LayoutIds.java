/*
 * Three fixed int identifiers exposed as public constants.
 */
package ui.resources;

public abstract class LayoutIds
{
  public static final int toolbarId = 2131296454;

  public static final int listId = 2131296674;

  public static final int emptyViewId = 2131296779;
}
