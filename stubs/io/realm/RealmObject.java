// Stand-in for Realm Java (its native library cannot load on the JVM): base class of stored models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
