// Stand-in for Fabric: base type of a Fabric kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
