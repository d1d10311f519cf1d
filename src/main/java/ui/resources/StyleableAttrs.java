/*
 * Holds two small enumerations as int constants and several fixed int arrays. The modes run from 0
 * to 2 and the states from 0 to 1.
 */
package ui.resources;

public abstract class StyleableAttrs
{
  public static final int modeNone = 0;

  public static final int modeFirst = 1;

  public static final int modeSecond = 2;

  public static final int stateOff = 0;

  public static final int stateOn = 1;

  /**
   * The values in every array here are in ascending order. Some values are shared: viewAttrs and
   * frameAttrs both start with the same value, and dialogAttrs and compoundAttrs share two values.
   */
  public static final int[] viewAttrs =
      {
          16843173, 16843551, 16844359, 2130903082, 2130903409
      };

  /**
   * Seven consecutive values.
   */
  public static final int[] buttonAttrs =
      {
          2130903329, 2130903330, 2130903331, 2130903332, 2130903333, 2130903334, 2130903335
      };

  public static final int[] textAttrs =
      {
          16844082, 16844083, 16844095, 16844143, 16844144, 2130903327, 2130903336, 2130903337, 2130903338, 2130903667
      };

  public static final int[] dialogAttrs =
      {
          16842755, 16842960, 16842961
      };

  public static final int[] compoundAttrs =
      {
          16842755, 16842961
      };

  public static final int[] listAttrs =
      {
          16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
      };

  public static final int[] frameAttrs =
      {
          16843173, 16844052
      };
}
