/*
 * Contract for building bundled native assets, checking whether they are ready, and registering
 * build listeners.
 */
package cz.obrirel.libmapy.assets;

public interface INativeAssetManager {
    void addCallbacks(INativeAssetManagerCallbacks callbacks);

    void buildAssets();

    boolean isAssetsReady();

    void removeCallbacks(INativeAssetManagerCallbacks callbacks);
}
