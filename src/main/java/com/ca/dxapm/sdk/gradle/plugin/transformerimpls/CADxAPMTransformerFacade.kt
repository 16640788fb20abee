package com.ca.dxapm.sdk.gradle.plugin.transformerimpls

/**
 * One variant's run of the transform: the instrumentation, or a plain copy for a disabled variant.
 */
interface CADxAPMTransformerFacade {
    /**
     * Runs one whole invocation; implementations take their inputs from their constructor
     * arguments.
     */
    fun doIt()
}
