/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (crash-reporting service, not served by any
 * registry): the type Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
