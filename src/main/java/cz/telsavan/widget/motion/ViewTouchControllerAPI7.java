/*
 * Decodes MotionEvent actions with the pointer mask and routes each one to the base controller's
 * handlers, adding handling for a second pointer going down and up.
 */
package cz.telsavan.widget.motion;

import android.view.MotionEvent;

public final class ViewTouchControllerAPI7 extends ViewTouchController {

	@Override
	public boolean checkTouchEvent(MotionEvent event) {

		boolean refresh = true;
		final int action = event.getAction();
		// Masking removes the pointer index so that secondary pointer downs and ups match. A move
		// runs start, then the handler for the current mode, then end.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			return onActionDown(event);

		case MotionEvent.ACTION_POINTER_DOWN:
			return onActionPointerDown(event);

		case MotionEvent.ACTION_UP:
			return onActionUp(event);

		case MotionEvent.ACTION_POINTER_UP:
			onActionPointerUp(event);
			break;

		case MotionEvent.ACTION_MOVE:
			onActionMoveStart(event);

			if (touchMode == DRAG) {
				refresh = onMove(event);
			} else if (touchMode == PINCH) {
				refresh = onActionPinch(event);
			} else if (touchMode == DRAG_TO_PINCH) {
				refresh = onDragToPinch(event);
			}

			onActionMoveEnd(event);
			return refresh;

		case MotionEvent.ACTION_CANCEL:
			onActionCancel(event);
			return true;
		
		default:
			onActionDefault(event);
		}
		return false;
	}

	@Override
	protected boolean onActionDown(MotionEvent event) {
		boolean result = super.onActionDown(event);
		// Clears pinch points left from an earlier gesture.
		pointersDiffX = 0;
	    pointersDiffY = 0;
	    p1x = 0;
	    p1y = 0;
	    p2x = 0;
	    p2y = 0;
	    return result;
	}
	
	private boolean onActionPointerDown(MotionEvent event) {
    	touchMode = PINCH;
        // Uses only pointers 0 and 1, with coordinates truncated to whole pixels.
        return onPinchStart((int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
    }

	private boolean onActionPointerUp(MotionEvent event) {
		// Lifting the second finger within 150 ms of pinch start, with neither scale nor rotate
		// chosen, counts as a double touch at the midpoint.
		if (lastEventTime - multiTouchStart < 150 && touchMode == PINCH
				&& pinchMode == PinchMode.None) {
			onDoubleTouch();
		} else {
			onPinchEnd();
		}
	    // NONE: the remaining finger's moves and its up send nothing until the next down.
	    touchMode = 0;
	    return true;
	}

	protected boolean onActionPinch(MotionEvent event) {
	    return onPinch(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	private void onDoubleTouch() {
		if (onClickListener != null) {
			onClickListener.onDoubleTouch((float) multitouchCenterX, (float)multitouchCenterY);
		}
	}
}
