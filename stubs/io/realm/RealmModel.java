// Stand-in for Realm Java (its native library cannot load on the JVM): marker for stored model classes.
package io.realm;

public interface RealmModel {
}
