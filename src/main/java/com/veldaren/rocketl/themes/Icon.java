/*
 * Realm-persisted icon record pairing an icon path with its package name.
 */
package com.veldaren.rocketl.themes;

import io.realm.RealmObject;

public class Icon extends RealmObject {
    public String  path;
    public String packageName;
}
