/*
 * Declares realmGet$ and realmSet$ accessor pairs for a theme record: String id, title,
 * downloadUrl and description, a primitive isCurrentTheme flag, and a linked Wallpaper object.
 */
package io.realm;

import com.veldaren.rocketl.themes.Wallpaper;

public interface ThemeRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$downloadUrl();
    public void realmSet$downloadUrl(String value);
    public boolean realmGet$isCurrentTheme();
    public void realmSet$isCurrentTheme(boolean value);
    public Wallpaper realmGet$wallpaper();
    public void realmSet$wallpaper(Wallpaper value);
    public String realmGet$description();
    public void realmSet$description(String value);
}
