/*
 * A TextView whose text can be copied and which reports whether its laid-out text is cut off.
 * Below Honeycomb, a long click copies the whole text to the clipboard with a toast once
 * setSelectable(true) was called; from Honeycomb on, platform text selection is used instead.
 * After each layout, a registered listener receives onEllipsized or onNoEllipsized.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.dalretra.pubtran.R;

@SuppressLint("NewApi")
public class AnuTextView extends TextView implements View.OnLongClickListener {
   private OnEllipsizedListener mOnEllipsizedListener;
   private boolean mSelectableText = false;

   public AnuTextView(final Context context) {
      super(context);
      init(context);
   }

   public AnuTextView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   public AnuTextView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      init(context);
   }

   @SuppressLint("NewApi")
   private void init(final Context context) {
      // Before Honeycomb the view handles its own long clicks. Later versions keep the selectable
      // state already set.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         setLongClickable(true);
         setOnLongClickListener(this);
      } else {
         if (isTextSelectable()) {
            setTextIsSelectable(true);
         }
      }
   }

   public void setSelectable(final boolean selectable) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         setTextIsSelectable(selectable);
      }
      // Read only by onLongClick, which is registered only before Honeycomb.
      mSelectableText = selectable;
   }

   @SuppressWarnings("deprecation")
   @Override
   public boolean onLongClick(final View v) {
      if (mSelectableText) {
         final ClipboardManager clip = ((ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
         clip.setText(getText());
         Toast.makeText(v.getContext(), R.string.txt_string_copy, Toast.LENGTH_LONG).show();
      }
      // Returning true consumes the long click even when copying is off.
      return true;
   }

   @SuppressLint("NewApi")
   @Override
   protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      if (mOnEllipsizedListener != null) {
         final Layout l = getLayout();
         final int lines = l.getLineCount();
         // An empty layout reports nothing to the listener.
         if (lines > 0) {
            boolean ellipsized;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               // From Jelly Bean getMaxLines is available, so more lines than the limit also count
               // as cut off. Earlier versions check only the last line's ellipsis count.
               ellipsized = lines > getMaxLines() || l.getEllipsisCount(lines - 1) > 0;
            } else {
               ellipsized = l.getEllipsisCount(lines - 1) > 0;
            }
            if (ellipsized) {
               mOnEllipsizedListener.onEllipsized(this);
            } else {
               mOnEllipsizedListener.onNoEllipsized(this);
            }
         }
      }
   }

   public void setOnEllipsizedListener(final OnEllipsizedListener listener) {
      mOnEllipsizedListener = listener;
   }

   public interface OnEllipsizedListener {
      public void onEllipsized(AnuTextView textView);

      public void onNoEllipsized(AnuTextView textView);
   }
}
