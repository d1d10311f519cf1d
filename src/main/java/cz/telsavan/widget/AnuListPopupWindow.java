/*
 * Gives callers one list-popup API backed by one of two implementations chosen at runtime. On
 * newer platforms every call is forwarded to a framework ListPopupWindow. On older ones a
 * title-less Dialog holds a ListView that this code builds itself, and the adapter, item-click
 * listener and width are applied straight to that list. The anchor is only stored until show,
 * where its bottom edge sets the dialog's vertical position. The caller's PopupWindow dismiss
 * listener is bridged from the dialog's own dismiss callback.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import cz.dalretra.pubtran.R;

public abstract class AnuListPopupWindow {
	
	/**
	 * The choice is made once per instance from the running SDK level. API 14 and above get the
	 * ListPopupWindow wrapper; anything lower gets the Dialog-based fallback.
	 */
	public static AnuListPopupWindow createListPopupWindow(Context context) {
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return new AnuListPopupWindow11(context);
		else
			return new AnuListPopupWindow9(context);
		
	}
	
	
	public abstract void setAdapter(ListAdapter adapter);
	
	public abstract void setAnchorView(View view);
	
	public abstract void setModal(boolean modal);
	
	public abstract void setContentWidth(int width);
	
	public abstract void setOnItemClickListener(AdapterView.OnItemClickListener listener);
	
	public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);
	
	public abstract void dismiss();
	
	public abstract void show();
	
	public abstract boolean isShowing();
	
	public abstract ListView getListView();
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class AnuListPopupWindow11 extends AnuListPopupWindow {

		private ListPopupWindow mListPopupWindow;
		
		@SuppressLint("NewApi")
		public AnuListPopupWindow11(Context context) {
			mListPopupWindow = new ListPopupWindow(context);
		}
		
		@Override
		public void setAdapter(ListAdapter adapter) {
			mListPopupWindow.setAdapter(adapter);
		}
		
		@Override
		public void setAnchorView(View view) {
			mListPopupWindow.setAnchorView(view);
		}
		
		@Override
		public void setModal(boolean modal) {
			mListPopupWindow.setModal(modal);
		}
		
		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
			mListPopupWindow.setOnItemClickListener(listener);
		}
		
		@Override
		public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
			mListPopupWindow.setOnDismissListener(listener);
		}
		
		@Override
		public void dismiss() {
			mListPopupWindow.dismiss();
		}
		
		@Override
		public void show() {
			mListPopupWindow.show();
		}
		
		@Override
		public boolean isShowing() {
			return mListPopupWindow.isShowing();
		}

		@Override
		public void setContentWidth(int width) {
			mListPopupWindow.setContentWidth(width);
		}

		@Override
		public ListView getListView() {
			return mListPopupWindow.getListView();
		}
		
	}
	
	
	/**
	 * Works without ListPopupWindow by putting a ListView in a Dialog. Setters that
	 * ListPopupWindow would keep are applied to the list, kept in fields or ignored.
	 */
	private static class AnuListPopupWindow9 extends AnuListPopupWindow {
		
		private Dialog mPopupWindow;
		private View mAnchor;
		private PopupWindow.OnDismissListener mDismissListener;
		
		private ListView mListView;
		
		/**
		 * The list is made the dialog's content here, before any caller can call setAdapter or
		 * setContentWidth, so those calls always have a list to act on.
		 */
		private AnuListPopupWindow9(Context context) {
			mListView = new ListView(context);
			mListView.setCacheColorHint(0x00000000);
			mListView.setDivider(new ColorDrawable(0xFFCCCCCC));
			mListView.setDividerHeight(1);
			mPopupWindow = new ListPopupDialog(context);
			mPopupWindow.setContentView(mListView);
			// The bridge reads mDismissListener only when a dismiss happens. That is why
			// setOnDismissListener works at any time, including after show.
			mPopupWindow.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mDismissListener != null) mDismissListener.onDismiss();
				}
			});
		}
		
		@Override
		public void setAdapter(ListAdapter adapter) {
			mListView.setAdapter(adapter);
		}
		
		@Override
		public void setAnchorView(View view) {
			mAnchor = view;
		}
		
		@Override
		public void setModal(boolean modal) {
			
		}
		
		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
			mListView.setOnItemClickListener(listener);
		}
		
		@Override
		public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
			mDismissListener = listener;
		}
		
		@Override
		public void dismiss() {
			mPopupWindow.dismiss();
		}
		
		@Override
		public void show() {
			// The dialog window's attributes are changed in place just before showing. The dim is
			// switched off and the window is pinned to the top-right corner. setAnchorView must
			// have been called first, because mAnchor is dereferenced here.
			WindowManager.LayoutParams params = mPopupWindow.getWindow().getAttributes();
			params.dimAmount = 0;
			params.gravity = (Gravity.TOP | Gravity.RIGHT);
			// The anchor's bottom is relative to the anchor's parent, not to the screen. For an
			// anchor at top 0 with height 48, the popup sits 48 px from the top of the window
			// area.
			params.y = mAnchor.getBottom();
			mPopupWindow.show();
		}
		
		@Override
		public boolean isShowing() {
			return mPopupWindow.isShowing();
		}

		/**
		 * Setting the minimum width and also changing the existing layout params object in place
		 * makes the list request exactly this width at its next layout.
		 */
		@Override
		public void setContentWidth(int width) {
			mListView.setMinimumWidth(width);
			mListView.getLayoutParams().width = width;
		}

		@Override
		public ListView getListView() {
			return mListView;
		}
		
	}
	
	
	/**
	 * The no-title feature is requested in the constructor, because a window feature must be
	 * requested before the content view is set.
	 */
	private static class ListPopupDialog extends Dialog {
		
		public ListPopupDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().getDecorView().setBackgroundResource(R.drawable.bg_list_popup_window);
			// A touch outside cancels the dialog, which also dismisses it, so the bridged dismiss
			// listener runs for outside taps too.
			setCanceledOnTouchOutside(true);
		}
		
	}	
	
	
}
