/*
 * JavaCPP peer for a native std::vector of search POIs, giving its element count and
 * shared-pointer access to each element by index.
 */
package cz.obrirel.mapapp.search;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Name("std::vector<MapApp::Search::CSSearchPoi>")
@Platform(include = {"<vector>"}, library = "mapcontrol_jni")
public class NSearchArray extends Pointer {
	public native int size();
	@SharedPtr public native NSearchPoi at(int i);
}
