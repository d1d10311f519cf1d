/*
 * Keeps the native map control's style set and a LiveData copy of it in step: each change is
 * applied to the native control and then posted to the LiveData that getStyleSetConfig exposes.
 * Until connectMapControl runs, and after disconnect, the setters do nothing and getStyleSets
 * returns an empty list.
 */
package cz.obrirel.libmapy.controller;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.obrirel.libmapy.StyleSet;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NStyleSet;
import cz.obrirel.libmapy.core.jni.NStyleSetVector;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;

import java.util.ArrayList;
import java.util.List;

public class StyleSetController implements INativeController {

    private MutableLiveData<StyleSetCfg> mStyleSetCfg;

    private NMapControl mMapControl;

    public StyleSetController(){
        mStyleSetCfg = new MutableLiveData<>();
    }

    @Override
    public void connectMapControl(NMapControl mapControl) {
        this.mMapControl = mapControl;
    }

    @Override
    public void disconnectMapControl(NMapControl mapControl) {
        mMapControl = null;
    }

    public LiveData<StyleSetCfg> getStyleSetConfig() {
        return mStyleSetCfg;
    }

    /**
     * @return list of all available style sets
     * @see StyleSetCfg
     */
    public List<StyleSet> getStyleSets() {

        if(mMapControl == null) {
            return new ArrayList<>(0);
        }

        NStyleSetVector nativeStyleSets = mMapControl.getAvailableStyleSets();

        final int styleSetCount = nativeStyleSets.size();

        List<StyleSet> result = new ArrayList<>(styleSetCount);

        // Each native entry is wrapped in a new StyleSet, keeping the native order.
        for (int i = 0; i < styleSetCount; i++) {
            NStyleSet nativeSet = nativeStyleSets.at(i);
            result.add(new StyleSet(nativeSet));
        }

        return result;
    }

    public void setDefaultStyleSet() {

        if (mMapControl != null) {

            StyleSetCfg defaultStyle = mMapControl.getDefaultStyleSet();
            mMapControl.setStyleSet(defaultStyle);

            // postValue delivers on the main thread later, so observers may see the new config
            // after this method returns.
            mStyleSetCfg.postValue(defaultStyle);
        }
    }

    public void setStyleSet(StyleSetCfg styleSet) {

        if (mMapControl != null) {
            mMapControl.setStyleSet(styleSet);
            mStyleSetCfg.postValue(styleSet);
        }
    }
}
