/*
 * Stand-in for the in-app CA DX APM SDK's compile-time stub of the Crosswalk class
 * org.xwalk.core.internal.XWalkViewInternal.
 */
package com.ca.android.integrations.crosswalk;

public abstract class IStub_XWalkViewInternal {
}
