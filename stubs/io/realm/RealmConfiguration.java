// Stand-in for Realm Java (its native library cannot load on the JVM): settings of the in-memory Realm (kept, not acted on).
package io.realm;

public class RealmConfiguration {
    private final long schemaVersion;

    private RealmConfiguration(Builder builder) {
        schemaVersion = builder.schemaVersion;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public static class Builder {
        private long schemaVersion;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
