/*
 * Stand-in for SwipeDirection of the com.wdullaer:swipeactionadapter library (Apache-2.0), which
 * Maven Central does not serve; see SwipeActionAdapter. Only the two normal swipe directions the
 * app uses: a row swiped to the left or to the right past the normal threshold.
 */
package com.wdullaer.swipeactionadapter;

public enum SwipeDirection {
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NORMAL_RIGHT
}
