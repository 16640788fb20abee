/*
 * Holds the fixed message texts the plugin reports for setup, plist, copy and logging failures,
 * plus a table of stub descriptors. Every member sits in a companion object, so it is read as
 * Constants.NAME without creating an instance.
 */
package com.ca.dxapm.sdk.gradle.plugin.constants

class Constants {

    /**
     * The class itself has no state; all values live here and are set once when the companion
     * object is initialised.
     */
    companion object {
        const val SDK_NAME = "CA DX APM SDK"
        const val NOT_ANDROID_PROJECT = "CA DX APM SDK plugin may only be applied to Android app projects"
        const val SDK_CONFIGURATION_ERROR = "CA DX APM SDK can not be configured."
        const val MISSING_RULE_FILE = "Missing rule file"
        const val SDK_TASK_CREATION_ERROR = "Error creating configuration task"
        const val MISSING_PLIST = "CA DX APM SDK is enabled, but no plist is specified. Please specify the plist value in the 'cadxapmsdk' block in build.gradle file"
        const val PLIST_DOESNOT_EXIST = "Provided plist file does not exists"
        const val PLIST_INVALID_NAME = "Provided plist does not have a valid name. The file name should end with 'camdo.plist'"
        const val PLIST_COPY_ERROR = "Error copying plist file"

        //Stubs
        val MAAStub = "com/ca/android/integrations/MAAStub,,"
        /**
         * Each stub entry packs three comma-separated fields: the stub class's slash-separated
         * internal name, the internal name of the class it stands in for, and a group tag. This
         * entry leaves the last two fields empty.
         */
        val IStub_XWalkGetBitmapCallbackInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal,org/xwalk/core/internal/XWalkGetBitmapCallbackInternal,crosswalk"
        /**
         * The escaped dollar sign keeps a literal $ in the string, so the second field names the
         * nested class LoadStatusInternal inside XWalkUIClientInternal in JVM internal form.
         */
        val IStub_XWalkUIClientInternal_LoadStatusInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal_LoadStatusInternal,org/xwalk/core/internal/XWalkUIClientInternal\$LoadStatusInternal,crosswalk"
        val IStub_XWalkWebResourceRequestInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceRequestInternal,org/xwalk/core/internal/XWalkWebResourceRequestInternal,crosswalk"
        val IStub_XWalkViewInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkViewInternal,org/xwalk/core/internal/XWalkViewInternal,crosswalk"
        val IStub_XWalkResourceClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkResourceClientInternal,org/xwalk/core/internal/XWalkResourceClientInternal,crosswalk"
        val IStub_XWalkWebResourceResponseInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceResponseInternal,org/xwalk/core/internal/XWalkWebResourceResponseInternal,crosswalk"
        val IStub_XWalkUIClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal,org/xwalk/core/internal/XWalkUIClientInternal,crosswalk"

        /**
         * Collects all eight stub entries with MAAStub first. Because the entries are plain vals
         * rather than const, this array is built from them when the companion object initialises.
         */
        val stubsArray = arrayOf(MAAStub, IStub_XWalkGetBitmapCallbackInternal, IStub_XWalkUIClientInternal_LoadStatusInternal,
            IStub_XWalkWebResourceRequestInternal, IStub_XWalkViewInternal, IStub_XWalkResourceClientInternal,
            IStub_XWalkWebResourceResponseInternal, IStub_XWalkUIClientInternal)

        const val INTERCEPTOR_COPY_ERROR = "Error copying CaMDOInterceptor file"
        const val ERROR_CREATING_LOG_FILE = "Error creating logfile"
        const val ERROR_FINDING_ASSETS = "Can not find assets folder"
    }
}
