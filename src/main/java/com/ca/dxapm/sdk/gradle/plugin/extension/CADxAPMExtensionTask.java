/*
 * Gradle task that prepares one Android build variant for the SDK. It fetches the project's
 * CADxAPMExtension, hands it to the plugin's companion, and sets the logger's file path. It then
 * resolves an assets folder and copies the chosen plist into assets/conf and an interceptor script
 * into assets. setupSDK runs these steps in a fixed order, and the folder from getAssetPath is the
 * target of both copies. Any failure is raised as an Exception whose message explains the cause,
 * which fails the task.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.AndroidSourceSet;
import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin;
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

/**
 * Gradle injects the project and the variant name, so each instance serves exactly one variant.
 */
public class CADxAPMExtensionTask extends DefaultTask {
    String variantName;
    Project parentProject;

    @Inject
    public CADxAPMExtensionTask(Project project, String variantName) {
        super();
        this.parentProject = project;
        this.variantName = variantName;
    }

    String plistAbsolutePath;

    @TaskAction
    public void setupSDK() throws Exception {

        Logger.debug("Configuring CAExtension for variant " + this.variantName);

        // Read the  sdk extension
        CADxAPMExtension ext = parentProject.getExtensions().getByType(CADxAPMExtension.class);

        Logger.debug(" CAExtension logInstrumentation " + ext.logInstrumentation);

        CADxAPMPlugin.Companion.setExtension(ext);
        // The log file path is set here, before the asset and copy steps run. The asset path must
        // be resolved before setupPlist and setupInterceptor, because both write into it. A
        // disabled variant returns early only from setupPlist, so the interceptor copy still runs
        // for it.
        createLogFile(ext);
        // Read the project's assets folder
        String assetsPath = getAssetPath(ext);
        // setup plist
        setupPlist(ext, assetsPath);
        // set camd interceptor
        setupInterceptor(ext, assetsPath);

    }

    /**
     * Copies <rootDir>/cadxapmsdk/CaMDOInterceptor.js into the assets folder under the same name,
     * replacing any earlier copy. For example, a root of /work/app reads
     * /work/app/cadxapmsdk/CaMDOInterceptor.js.
     */
    private void setupInterceptor(CADxAPMExtension ext, String assetsPath) throws Exception {
        String interceptorPathToUse = this.parentProject.getRootDir().getAbsolutePath() + File.separator + CADxAPMExtension.extensionDSLName + File.separator + "CaMDOInterceptor.js";
        File interceptorPath = new File(interceptorPathToUse);
        File assetsPathToCopy = new File(assetsPath + File.separator + "CaMDOInterceptor.js");

        try {
            FileUtils.copyFile(interceptorPath, assetsPathToCopy);

        } catch (Exception e) {
            // Any copy failure, such as a missing source script, is rewrapped with both paths in
            // the message.
            throw new Exception("CA DX APM SDK can not be configured. Error copying CaMDOInterceptor file '" + interceptorPathToUse +
                    "' to the assets folder:  " + assetsPathToCopy.getAbsolutePath() + ". Reason " + e);
        }

    }

    /**
     * Selects the plist in this order: the variant's own plist if one is configured, otherwise the
     * global one. It then copies that plist into <assets>/conf after clearing that folder.
     */
    private void setupPlist(CADxAPMExtension ext, String assetsPath) throws Exception {
        // Check if the global plist is setup. 
        String globalPlist = ext.plist;
        // This check comes before the enabled check, so a missing global plist fails the build
        // even for a disabled variant.
        if (globalPlist == null) {
            Logger.printCritical("CA DX APM SDK is enabled, but no plist is specified. " +
                    "Please specify the plist value in the 'cadxapmsdk' block in build.gradle file");
            throw new Exception("CA DX APM SDK is enabled, but no plist is specified. " +
                    "Please specify the plist value in the 'cadxapmsdk' block in build.gradle file");

        }
        Logger.debug("Global plist " + globalPlist);

        // check if the variant is enabled
        Boolean isVariantEnabled = this.isVariantEnabled(this.variantName, ext);
        // The status is recorded before the early return, so disabled variants appear in the map
        // as false.
        ext.variantStatusMap.put(this.variantName, isVariantEnabled);
        if (!isVariantEnabled) {
            Logger.printCritical("CA DX APM SDK is disabled for variant " + this.variantName + ", based on configuration ");
            return;
        }
        // check if there is a variant override
        String variantPlist = this.getVariantPlist(this.variantName, ext);
        if (variantPlist != null) {
            Logger.debug("Using Variant plist " + variantPlist);
        }

        // Example: global "cfg/camdo.plist" with a "debug" entry whose plist is
        // "cfg/debug_camdo.plist" gives the debug file for that variant.
        String plistToUse = variantPlist != null ? variantPlist : globalPlist;
        Logger.debug(" @ CAExtensionTask plist-path: " + plistToUse + ", assetPath: " + assetsPath);
        File plistPath = new File(plistToUse);
        // The copy keeps the source file's name, for example <assets>/conf/debug_camdo.plist.
        File assetsPathToCopy = new File(assetsPath + "/conf/" + plistPath.getName());

        // Empty the conf folder if it exists, otherwise create it
        File assetsConfigFolder = new File(assetsPath + "/conf/");

        // check if the config folder exists
        if (assetsConfigFolder.exists() && assetsConfigFolder.isDirectory()) {
            // Removes earlier contents so the folder does not keep plists from previous runs.
            // Failures while deleting are swallowed.
            File[] listFiles = assetsConfigFolder.listFiles();
            try {
                for (File file : listFiles) {
                    file.delete();
                }
            } catch (Exception e) {
                // ignore error
            }
        } else {
            try {
                Files.createDirectories(Paths.get(assetsConfigFolder.getAbsolutePath()));
            } catch (Exception e) {
                Logger.printCritical("CA DX APM SDK can not be configured. " +
                        "Error creating folder " + assetsConfigFolder.getAbsolutePath() +
                        ". Reason " + e);
                throw new Exception("CA DX APM SDK can not be configured." +
                        ". Error creating folder " + assetsConfigFolder.getAbsolutePath() +
                        ". Reason " + e);
            }
        }


        // copy the plist to the config folder
        if (!plistPath.exists()) {
            // This check runs after the conf folder has been emptied, so a missing plist leaves
            // conf empty when the task fails.
            throw new Exception("CA DX APM SDK can not be configured. Provided plist " +
                    "file does not exists:" + plistToUse);
        }

        // The check is a suffix test on the whole path string. "cfg/debug_camdo.plist" passes,
        // while "camdo.plist.bak" fails.
        if (!plistToUse.endsWith("camdo.plist")) {
            throw new Exception("CA DX APM SDK can not be configured. " +
                    "Provided plist does not have a valid name. The file name should end with 'camdo.plist': '" + plistToUse + "'");
        }

        try {
            FileUtils.copyFile(plistPath, assetsPathToCopy);

        } catch (Exception e) {
            throw new Exception("CA DX APM SDK can not be configured. " +
                    "Error copying plist file '" + plistToUse +
                    "' to the assets folder:  " + assetsPathToCopy.getAbsolutePath() +
                    ". Reason " + e);
        }

    }

    /**
     * Creates <rootDir>/cadxapmsdk/logger.txt only when logInstrumentation is on and the file is
     * absent. Logger.debugFilePath is assigned either way. A creation error is only printed, so
     * the task goes on.
     */
    private void createLogFile(CADxAPMExtension ext) {
        String path = this.parentProject.getRootDir().getAbsolutePath() + File.separator + CADxAPMExtension.extensionDSLName + File.separator + "logger.txt";
        try {
            File logFile = new File(path);

            if (ext.logInstrumentation && !logFile.exists()) {
                logFile.createNewFile();
            }
            Logger.debugFilePath = path;
        } catch (Exception e) {
            System.out.println("Error creating logfile" + path);
        }
    }


    /**
     * Returns the plist of the first entry whose name equals the variant ignoring case; for
     * example, current "Debug" matches entry "debug". It returns null when no entry matches or the
     * matching entry has no plist.
     */
    private String getVariantPlist(String currentVariant, CADxAPMExtension ext) {
        Logger.debug("@getVariantPlist getting  plist for variant " + currentVariant);
        Iterator<VariantConfig> it = ext.getVariants().iterator();
        while (it.hasNext()) {
            VariantConfig variant = it.next();
            Logger.debug("checking variant " + variant.getName() + ", plist " + variant.getPlist());
            if (currentVariant.equalsIgnoreCase(variant.getName())) {
                return variant.getPlist();
            }
        }
        return null;
    }

    /**
     * A compile error in the disabledVariants pattern is logged and the pattern is ignored. The
     * pattern is tested only against an entry that matches the current variant. That test uses
     * find, a case-sensitive partial match: "Release" disables an entry named "freeRelease".
     * Otherwise the entry's enabled flag decides.
     */
    private boolean isVariantEnabled(String currentVariant, CADxAPMExtension ext) {
        Logger.debug("@isVariantEnabled getting  plist for variant " + currentVariant);
        Iterator<VariantConfig> it = ext.getVariants().iterator();
        Pattern p = null;
        if (ext.disabledVariants != null) {
            try {
                p = Pattern.compile(ext.disabledVariants);
            } catch (Exception e) {
                Logger.printCritical("Error: " + e);
            }
        }

        Logger.debug("_disabledVariants: " + ext.disabledVariants + ", pattern: " + p);

        while (it.hasNext()) {
            VariantConfig variant = it.next();
            Logger.debug("checking variant " + variant.getName() + ", plist " + variant.getPlist());
            if (currentVariant.equalsIgnoreCase(variant.getName())) {
                if (p != null) {
                    Matcher m = p.matcher(variant.getName());
                    if (m.find()) {
                        Logger.printCritical("Disabling variant " + variant.getName() + " since it matched the disablePattern " + p);
                        return false;
                    }
                }
                return variant.isEnabled();
            }
        }
        // A variant without an entry in the container counts as enabled, and disabledVariants is
        // never applied to it.
        return true;
    }

    /**
     * An explicit assetsPath must already exist and is returned exactly as written. Otherwise the
     * path is derived from the 'main' source set and created if missing.
     */
    private String getAssetPath(CADxAPMExtension ext) throws Exception {
        Logger.debug("getting main assets path");
        if (ext.assetsPath != null) {
            // if the extension provides assetsPath, use that
            File assetsFolder = new File(ext.assetsPath);
            if (assetsFolder.exists()) {
                return ext.assetsPath;
            } else {
                throw new Exception("CA DX APM SDK can not be configured. " +
                        "Provided assets path doesnot exists");
            }
        }
        // read the android extension
        AppExtension androidExt = parentProject.getExtensions().getByType(AppExtension.class);

        // extract the assets for the main source
        if (androidExt.getSourceSets().getByName("main") == null) {
            Logger.debug("Cant find the 'main' source set. ");
            // Names the assetsPath setting as the way out when the project has no 'main' source
            // set.
            throw new Exception("CA DX APM SDK can not be configured." +
                    "Can not find assets folder The project is missing the" +
                    " 'main' source set. Since the project uses a non standard structure, please specify the assets folder location" +
                    " in the 'cadxapm' block as 'assetpath' ");
        } else {
            AndroidSourceSet defaultSet = androidExt.getSourceSets().getByName("main");
            String mainSourceFolder = defaultSet.getManifest().getSrcFile().getParent();
            Logger.debug(" mainSourceFolder : " + mainSourceFolder);
            File assetsFolder = new File(mainSourceFolder + "/assets");
            Logger.debug(" constructed assetsFolder path : " + assetsFolder.getAbsolutePath());
            if (!assetsFolder.exists()) {
                Logger.debug(" The project is missing the 'main/assets' folder. Creating one ");
                // create the assets file
                Files.createDirectories(Paths.get(assetsFolder.getAbsolutePath()));
            }
            // The derived path is returned as absolute, unlike the explicit assetsPath above.
            return assetsFolder.getAbsolutePath();
        }
    }
}
