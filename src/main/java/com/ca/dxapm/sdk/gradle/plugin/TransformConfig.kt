/*
 * Bundles the transform invocation, the Android classpath, path-exclusion regexes and the plugin's
 * extension settings into one value with read-only properties.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.TransformInvocation
import com.ca.dxapm.sdk.gradle.plugin.extension.CADxAPMExtension
import java.io.File
import kotlin.text.Regex

data class TransformConfig (
    val transformInvocation: TransformInvocation,
    val androidClasspath: List<File>,
    val ignorePaths: List<Regex>,
    val pluginConfig: CADxAPMExtension
)
