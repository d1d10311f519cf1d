/*
 * Listener told when an asset build starts, completes or fails.
 */
package cz.obrirel.libmapy.assets;

public interface INativeAssetManagerCallbacks {
    void onAssetBuildStart();
    void onAssetBuildComplete();
    void onAssetBuildError();
}
