// Stand-in for Realm Java (its native library cannot load on the JVM): sort order of results.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
