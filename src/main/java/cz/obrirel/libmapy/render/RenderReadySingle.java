package cz.obrirel.libmapy.render;

import cz.obrirel.libmapy.MapRender;
import cz.obrirel.libmapy.SznMaps;

import g.a.i_2;
import g.a.k_2;

/**
 * A helper class, allowing awaiting the fact that native render is already initialized
 * in an RxJava environment.
 *
 * This class listens to the MapRenderInitializedEvent on the event bus and as soon as
 * this happens, it emits one Boolean value in the sequence.
 */

public class RenderReadySingle implements k_2<Boolean> {
	/**
	 * Set only in subscribe(); onEvent() reads it without a null check, so it must be stored
	 * before the event can arrive.
	 */
	private i_2<? super Boolean> mEmitter;
	
	/**
	 * Called by the event bus once subscribe() has registered this object; emits a single true.
	 */
	public void onEvent(MapRender.MapRenderInitializedEvent event) {
		//we are now ready - emit OnSuccess to our parent and Unsubscribe will remove listening
		if (!mEmitter.h())
			mEmitter.a(true);

	}
	
	@Override
	public void subscribe(i_2<Boolean> emitter) {
		//emitter is disposed, just return
		if (emitter.h())
			return;
		
		//set up a callback so that if we unsubscribe, we unbind
		emitter.c(() -> {
			if (SznMaps.EVENT_BUS.g(this))
				SznMaps.EVENT_BUS.p(this);
		});
		
		// Stored before registering on the bus, so an event delivered right after registration
		// already finds the emitter.
		mEmitter = emitter;
		//register for the event
		SznMaps.EVENT_BUS.m(this);
	}
}
