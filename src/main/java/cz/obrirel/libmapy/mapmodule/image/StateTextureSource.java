/*
 * Texture source that serves either a normal or a highlight source depending on its own state, and
 * forwards density and bind calls to whichever source it picked last. getTexture must run first,
 * because getDensityScale and onTextureBind use the picked source, which is null before that and
 * again after onTextureUnbind.
 */
package cz.obrirel.libmapy.mapmodule.image;

import cz.obrirel.libmapy.core.jni.resource.NTexture;

public class StateTextureSource extends AbstractTextureSource{
	private AbstractTextureSource mNormalTextureSource;
	private AbstractTextureSource mHighlightTextureSource;

	/**
	 * Source picked by the last getTexture call; null until then and after onTextureUnbind.
	 */
	private AbstractTextureSource mActiveSource;

	public StateTextureSource(AbstractTextureSource normal, AbstractTextureSource highlight){
		mNormalTextureSource = normal;
		mHighlightTextureSource = highlight;
	}

	@Override
	public NTexture getTexture() {
		// The previous source is unbound before a new one is picked, so a state change never
		// leaves both sources bound through this object.
		if(mActiveSource != null){
			mActiveSource.unbindTexture();
		}
		mActiveSource = getCurrentSource();
		return  mActiveSource.getTexture();
	}

	@Override
	public float getDensityScale() {
		return mActiveSource.getDensityScale();
	}

	@Override
	public void onTextureBind() {
		mActiveSource.onTextureBind();
	}

	@Override
	public void onTextureUnbind() {
		mActiveSource.onTextureUnbind();
		mActiveSource = null;
	}

	@Override
	public boolean updateTextureOnStateChange() {
		// Always true, because the source returned by getTexture depends on the state.
		return true;
	}

	private AbstractTextureSource getCurrentSource(){
		// Only Highlight picks the highlight source; every other state falls back to the normal
		// one.
		switch (getState()){
			case Highlight:
				return mHighlightTextureSource;
			default:
				return mNormalTextureSource;
		}
	}

}
