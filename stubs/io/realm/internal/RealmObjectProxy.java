// Stand-in for Realm Java (its native library cannot load on the JVM): the woven proxy hook; the in-memory Realm makes no proxies.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
