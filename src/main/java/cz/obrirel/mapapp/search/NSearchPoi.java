/*
 * JavaCPP peer that binds the native search POI type onto NPoi and adds no members of its own.
 */
package cz.obrirel.mapapp.search;

import cz.obrirel.mapapp.poi.NPoi;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapApp::Search::CSearchPoi")
@Platform(include = {"MapApplication/Search/CSearchPoi.h"}, library = "mapcontrol_jni")
public class NSearchPoi extends NPoi {

}
