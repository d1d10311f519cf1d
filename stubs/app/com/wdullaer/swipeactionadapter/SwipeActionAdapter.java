/*
 * Stand-in for SwipeActionAdapter of the com.wdullaer:swipeactionadapter library (Apache-2.0),
 * which Maven Central does not serve. It has only the members the favourites and history screens
 * call. It wraps a BaseAdapter (counts, items, view types and change notifications are the wrapped
 * adapter's; the app's adapters keep the defaults of the rest) and puts each row in a frame over
 * the background layouts added per direction. Once setListView has been called, a row dragged
 * sideways follows the finger over the background of that direction, if the listener hasActions
 * for it; let go past the normal threshold (a third of the row's width) the row springs back and
 * the listener gets onSwipe with its position, else it only springs back. The library's animations
 * and far swipes are left out; so is its dismiss animation, so shouldDismiss, part of the
 * listener, is never asked here.
 */
package com.wdullaer.swipeactionadapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

public class SwipeActionAdapter extends BaseAdapter {

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    private static final float normalSwipeFraction = 0.33f;

    private final BaseAdapter baseAdapter;
    private final Map<SwipeDirection, Integer> backgrounds = new EnumMap<>(SwipeDirection.class);
    private ListView listView;
    private SwipeActionListener listener;

    public SwipeActionAdapter(BaseAdapter baseAdapter) {
        this.baseAdapter = baseAdapter;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        this.listView = listView;
        listView.setOnTouchListener(new SwipeTouchHandler());
        return this;
    }

    public SwipeActionAdapter addBackground(SwipeDirection direction, int resId) {
        backgrounds.put(direction, resId);
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return baseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return baseAdapter.getItemId(position);
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return baseAdapter.getItemViewType(position);
    }

    @Override
    public void notifyDataSetChanged() {
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        baseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        baseAdapter.unregisterDataSetObserver(observer);
    }

    /** The frame holds one hidden view per background, then the wrapped row on top (last child). */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout frame = (FrameLayout) convertView;
        View content = frame == null ? null : frame.getChildAt(frame.getChildCount() - 1);
        View row = baseAdapter.getView(position, content, parent);
        if (frame == null) {
            frame = new FrameLayout(parent.getContext());
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            for (Map.Entry<SwipeDirection, Integer> background : backgrounds.entrySet()) {
                View view = inflater.inflate(background.getValue(), frame, false);
                view.setTag(background.getKey());
                view.setVisibility(View.INVISIBLE);
                frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (row != content) {
            if (content != null) {
                frame.removeView(content);
            }
            frame.addView(row);
        }
        row.setTranslationX(0);
        showBackground(frame, null);
        return frame;
    }

    private static void showBackground(FrameLayout frame, SwipeDirection direction) {
        for (int i = 0; i < frame.getChildCount() - 1; i++) {
            View view = frame.getChildAt(i);
            view.setVisibility(view.getTag() == direction ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class SwipeTouchHandler implements View.OnTouchListener {
        private float downX, downY;
        private int position = ListView.INVALID_POSITION;
        private FrameLayout frame;
        private boolean swiping;
        private SwipeDirection direction;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                direction = null;
                position = listView.pointToPosition((int) downX, (int) downY);
                frame = position == ListView.INVALID_POSITION ? null
                        : (FrameLayout) listView.getChildAt(position - listView.getFirstVisiblePosition());
                return false;
            case MotionEvent.ACTION_MOVE:
                if (frame == null || listener == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping) {
                    int slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) <= slop || Math.abs(dx) <= Math.abs(event.getY() - downY)) {
                        return false;
                    }
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                direction = dx < 0 ? SwipeDirection.DIRECTION_NORMAL_LEFT : SwipeDirection.DIRECTION_NORMAL_RIGHT;
                boolean allowed = listener.hasActions(position, direction);
                frame.getChildAt(frame.getChildCount() - 1).setTranslationX(allowed ? dx : 0);
                showBackground(frame, allowed ? direction : null);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    frame = null;
                    return false;
                }
                View row = frame.getChildAt(frame.getChildCount() - 1);
                boolean past = event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(row.getTranslationX()) > frame.getWidth() * normalSwipeFraction;
                row.setTranslationX(0);
                showBackground(frame, null);
                frame = null;
                swiping = false;
                if (past) {
                    listener.onSwipe(new int[] {position}, new SwipeDirection[] {direction});
                }
                return true;
            default:
                return false;
            }
        }
    }
}
