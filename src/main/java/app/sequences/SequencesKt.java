/*
 * Offers static helpers on Sequence that forward their arguments unchanged to IteratorSequences or
 * SequenceOperations, with no logic of their own. joinToString$default passes mask and marker
 * through as well, so SequenceOperations alone decides which defaults apply.
 */
package app.sequences;

import java.util.Iterator;
import java.util.List;

import r6.l_2;

public abstract class SequencesKt extends SequenceOperations {

   public static Sequence asSequence(Iterator $this$asSequence) {
      return IteratorSequences.asSequence($this$asSequence);
   }

   public static Iterable asIterable(Sequence $this$asIterable) {
      return SequenceOperations.asIterable($this$asIterable);
   }

   public static Sequence drop(Sequence $this$drop, int n) {
      // n is passed on unchecked, so any range check happens in SequenceOperations.drop.
      return SequenceOperations.drop($this$drop, n);
   }

   public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix,
         CharSequence postfix, int limit, CharSequence truncated, l_2 transform, int mask, Object marker) {
      return SequenceOperations.joinToString$default(sequence, separator, prefix, postfix, limit, truncated,
            transform, mask, marker);
   }

   public static Sequence map(Sequence $this$map, l_2 transform) {
      return SequenceOperations.map($this$map, transform);
   }

   public static List toList(Sequence $this$toList) {
      return SequenceOperations.toList($this$toList);
   }
}
