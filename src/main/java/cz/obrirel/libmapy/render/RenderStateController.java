/*
 * Holds two synchronized flags: a lock that marks drawing as blocked, and a pending draw request
 * that is read and cleared in one step.
 */
package cz.obrirel.libmapy.render;

class RenderStateController {
	private boolean mRenderDrawLocked, mRenderDrawRequest;

	RenderStateController(){
		mRenderDrawLocked = false;
		mRenderDrawRequest = false;
	}

	synchronized void lockRenderDraw(){
		mRenderDrawLocked = true;
	}

	synchronized void unlockRenderDraw(){
		mRenderDrawLocked = false;
	}

	synchronized boolean isRenderDrawLocked(){
		return mRenderDrawLocked;
	}

	synchronized void requestRenderDraw(){
		mRenderDrawRequest = true;
	}

	/**
	 * Reading and clearing happen under one lock, so each request is reported once even if
	 * requests and consumes come from different threads.
	 */
	synchronized  boolean consumeRenderDraw(){
		boolean out = mRenderDrawRequest;
		mRenderDrawRequest = false;
		return out;
	}

}
