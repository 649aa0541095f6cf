/*
 * Realm-persisted theme record holding text metadata, icons keyed by string, and a wallpaper.
 */
package com.veldaren.rocketl.themes;

import io.realm.RealmObject;

import java.util.Map;

public class Theme extends RealmObject {
    public String downloadUrl;
    public String title;
    public String description;
    public String id;
    public boolean isCurrentTheme;
    public Map<String, Icon> icons;
    public Wallpaper wallpaper;

    public Theme() {
        // A new theme starts as not current.
        isCurrentTheme = false;
    }
}
