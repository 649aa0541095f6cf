/*
 * Wraps a ComponentName as a map key. Two keys are equal when their components are equal. The
 * component's hash is taken once at construction, and the flattened "pkg/cls" form is the key's
 * text.
 */
package com.veldaren.rocketl.util;

import android.content.ComponentName;

/**
 * Identifies an app entry by its component.
 */
public class ComponentKey {

    public final ComponentName componentName;
    private final int mHashCode;

    public ComponentKey(ComponentName componentName) {
        this.componentName = componentName;
        mHashCode = componentName.hashCode();
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentKey && ((ComponentKey) o).componentName.equals(componentName);
    }

    @Override
    public String toString() {
        return componentName.flattenToString();
    }
}
