// Stand-in for Realm (io.realm): in-memory replacement of the members the files library calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.realm.annotations.RealmModule;

/**
 * Stand-in for Realm's RealmConfiguration. The name keys the in-memory store that Realm and
 * DynamicRealm instances of this configuration share for the life of the process.
 */
public class RealmConfiguration {
    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean deleteRealmIfMigrationNeeded;
    private final List<Object> modules;
    private final boolean allowWritesOnUiThread;
    private final boolean allowQueryOnUiThread;

    RealmConfiguration(Builder b) {
        this.name = b.name;
        this.schemaVersion = b.schemaVersion;
        this.migration = b.migration;
        this.deleteRealmIfMigrationNeeded = b.deleteRealmIfMigrationNeeded;
        this.modules = Collections.unmodifiableList(new ArrayList<>(b.modules));
        this.allowWritesOnUiThread = b.allowWritesOnUiThread;
        this.allowQueryOnUiThread = b.allowQueryOnUiThread;
    }

    public String getRealmFileName() { return name; }

    /**
     * Gives back the bare name from the builder. Realm instead returns the absolute path of the
     * file in its folder.
     */
    public String getPath() { return name; }

    public long getSchemaVersion() { return schemaVersion; }

    public RealmMigration getMigration() { return migration; }

    public boolean shouldDeleteRealmIfMigrationNeeded() { return deleteRealmIfMigrationNeeded; }

    public boolean isAllowWritesOnUiThread() { return allowWritesOnUiThread; }

    public boolean isAllowQueryOnUiThread() { return allowQueryOnUiThread; }

    /** The model classes named by the modules' @RealmModule(classes = ...). */
    List<Class<?>> modelClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (Object module : modules) {
            RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
            classes.addAll(Arrays.asList(annotation.classes()));
        }
        return classes;
    }

    public static class Builder {
        private String name = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;
        /**
         * An empty list here gives no model classes at all. Realm instead starts the builder with
         * its default module, so a configuration without modules() still has model classes there.
         */
        private final List<Object> modules = new ArrayList<>();
        private boolean allowWritesOnUiThread;
        private boolean allowQueryOnUiThread = true;

        /**
         * Creates a builder without any check. Realm's builder instead throws an
         * IllegalStateException when Realm.init(Context) has not been called first.
         */
        public Builder() {}

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modules.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            if (!module.getClass().isAnnotationPresent(RealmModule.class)) {
                throw new IllegalArgumentException(module.getClass().getCanonicalName()
                        + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            modules.add(module);
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public Builder allowQueryOnUiThread(boolean allowQueryOnUiThread) {
            this.allowQueryOnUiThread = allowQueryOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
