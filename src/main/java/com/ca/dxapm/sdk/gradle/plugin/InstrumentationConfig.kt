/*
 * Bundles a runtime URL classpath with five boolean flags: two logging switches, disableHttp,
 * disableUI and isCordova.
 */
package com.ca.dxapm.sdk.gradle.plugin

import java.net.URL

data class InstrumentationConfig(
    val runtimeClasspath: List<URL>,
    val logVisits: Boolean,
    val logInstrumentation: Boolean,
    val disableHttp: Boolean,
    val disableUI: Boolean,
    val isCordova: Boolean
)
