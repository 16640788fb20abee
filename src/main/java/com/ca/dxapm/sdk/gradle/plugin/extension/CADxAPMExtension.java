/*
 * Holds the settings a build script gives in the 'cadxapmsdk' block, plus a container of named
 * per-variant entries that Gradle's ObjectFactory creates. The task in this package reads plist,
 * assetsPath, disabledVariants and the variants container. It writes each variant's enabled result
 * into variantStatusMap.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.model.ObjectFactory;

public class CADxAPMExtension {
    public static final String extensionDSLName = "cadxapmsdk";
    public final NamedDomainObjectContainer<VariantConfig> variants;
    public boolean logVisits = false;
    public boolean disableHttp = false;
    public boolean disableUI = false;
    public boolean logInstrumentation = false;
    public int isCordova = -1;
    public String[] applyFor = null;

    public String plist;
    public String assetsPath;

    public String[] ignoreClasses = new String[]{};

    @Inject
    public CADxAPMExtension(ObjectFactory objects) {
        variants = objects.domainObjectContainer(VariantConfig.class);
    }

    public NamedDomainObjectContainer<VariantConfig> getVariants() {
        return variants;
    }

    /**
     * Regular expression. A configured variant whose name contains a match is treated as disabled.
     */
    public String disabledVariants;

    /**
     * Filled by the task, which stores one entry per variant it processes, keyed by the variant
     * name.
     */
    public Map<String, Boolean> variantStatusMap = new HashMap<String, Boolean>();

}
