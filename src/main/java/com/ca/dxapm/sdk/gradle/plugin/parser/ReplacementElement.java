/*
 * Carries one replacement rule as plain string fields and a pattern list, each filled through its
 * setter. Nothing here parses, checks or combines the fields, so values come out exactly as they
 * went in.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule read from the rule file, or built from Constants.stubsArray; matcher, skipFiles and
 * replaceFrom stay null until the rule sets them.
 */
public class ReplacementElement {
    private String type;
    private String replaceFrom;
    /**
     * replaceTo, ownerFrom, ownerTo, descFrom, descTo and methodTo start non-null, so their
     * getters return a string unless a setter was given null. The other string fields start null.
     */
    private String replaceTo = "";
    private String ownerFrom = "";
    private String ownerTo = "";
    private String descFrom = "";
    private String descTo = "";
    private String methodFrom;
    private String methodTo = "";
    private String skipFiles;
    private String insertAfter;
    private String insertWhat;
    private String matcher;
    /**
     * The list starts as an empty ArrayList, so getPatterns returns a non-null list until
     * setPatterns is given null. The getter hands out this same list, so adding to the result
     * changes the rule.
     */
    private List<String> patterns = new ArrayList<String>();
    private String replaceFor;
    private String file;

    public void setType(String type) {
        this.type = type;
    }

    public String getReplaceFrom() {
        return replaceFrom;
    }

    public void setReplaceFrom(String replaceFrom) {
        this.replaceFrom = replaceFrom;
    }

    public String getReplaceTo() {
        return replaceTo;
    }

    public void setReplaceTo(String replaceTo) {
        this.replaceTo = replaceTo;
    }

    public String getOwnerFrom() {
        return ownerFrom;
    }

    public void setOwnerFrom(String ownerFrom) {
        this.ownerFrom = ownerFrom;
    }

    public String getOwnerTo() {
        return ownerTo;
    }

    public void setOwnerTo(String ownerTo) {
        this.ownerTo = ownerTo;
    }

    public String getDescFrom() {
        return descFrom;
    }

    public void setDescFrom(String descFrom) {
        this.descFrom = descFrom;
    }

    public String getDescTo() {
        return descTo;
    }

    public void setDescTo(String descTo) {
        this.descTo = descTo;
    }

    public void setMethodFrom(String methodFrom) {
        this.methodFrom = methodFrom;
    }

    public String getMethodTo() {
        return methodTo;
    }

    public void setMethodTo(String methodTo) {
        this.methodTo = methodTo;
    }

    public String getSkipFiles() {
        return skipFiles;
    }

    public void setSkipFiles(String skipFiles) {
        this.skipFiles = skipFiles;
    }

    public void setInsertAfter(String insertAfter) {
        this.insertAfter = insertAfter;
    }

    public void setInsertWhat(String insertWhat) {
        this.insertWhat = insertWhat;
    }

    public String getMatcher() {
        return matcher;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    /**
     * This keeps a reference to the caller's list rather than a copy, so later changes the caller
     * makes show through getPatterns.
     */
    public void setPatterns(List<String> patterns) {
        this.patterns = patterns;
    }

    public void setReplaceFor(String replaceFor) {
        this.replaceFor = replaceFor;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
