/*
 * Realm-persisted wallpaper record holding only a path string.
 */
package com.veldaren.rocketl.themes;

import io.realm.RealmObject;

public class Wallpaper  extends RealmObject {
    public String path;
}
