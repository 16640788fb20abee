/*
 * Reads an XML file of replacement rules into four lists of ReplacementElement, one per rule kind.
 * Class, method and regex rules come from elements with those tag names anywhere in the document.
 * Special rules are built from Constants.stubsArray, not from the file. parseXML is the entry
 * point: it empties all four lists through initialize, parses the file with external entities and
 * DTD loading turned off, then fills the method, class, regex and special lists in that order. The
 * getters return whatever the last parseXML call left, so read them only after parsing.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.constants.Constants
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class XmlParser {

    /**
     * Typed as read-only List and grown with plus, which builds a new list on each append; a list
     * already handed out by a getter is never changed afterwards.
     */
    private var classReplaceData: List<ReplacementElement> = mutableListOf()
    private var methodReplaceData: List<ReplacementElement> = mutableListOf()
    private var regexReplaceData: List<ReplacementElement> = mutableListOf()
    private var specialReplaceData: List<ReplacementElement> = mutableListOf()

    /**
     * Tag names passed to getElementsByTagName, which matches elements at any depth, not only
     * direct children of the root.
     */
    private val CLASS_REPLACEMENT_NODE = "classReplacement"
    private val METHOD_REPLACEMENT_NODE = "methodReplacement"
    private val REGEX_REPLACEMENT_NODE = "regexReplacement"
    private val SPECIAL_REPLACEMENT_NODE = "specialReplacement"

    /**
     * Child tag names looked up inside each rule element; each field takes the text of the first
     * match only.
     */
    private val XML_NODE_OWNER_FROM = "ownerFrom"
    private val XML_NODE_OWNER_TO = "ownerTo"
    private val XML_NODE_DESC_FROM = "descFrom"
    private val XML_NODE_DESC_TO = "descTo"
    private val XML_NODE_FROM = "from"
    private val XML_NODE_TO = "to"
    private val XML_NODE_FILE = "file"
    private val XML_NODE_MATCHER = "matcher"
    private val XML_NODE_WRAPPER_METHOD = "wrapperMethod"
    private val XML_ATTRIBUTE_TARGETFILE = "targetFile"
    private val XML_NODE_SKIP_FILE = "skipFile"
    private val XML_NODE_INSERT_AFTER = "insertAfter"
    private val XML_NODE_INSERT_WHAT = "insertWhat"
    private val XML_NODE_METHODTYPE_FROM = "methodFrom"
    private val XML_NODE_METHODTYPE_TO = "methodTo"
    private val XML_NODE_PATTERN = "pattern"

    /**
     * Assigns fresh empty lists rather than clearing the old ones, so a second parse does not
     * append to earlier results.
     */
    fun initialize() {
        classReplaceData = mutableListOf()
        methodReplaceData = mutableListOf()
        regexReplaceData = mutableListOf()
        specialReplaceData = mutableListOf()
    }

    /**
     * Returns false only for an empty path or a missing file, and then all four lists are empty.
     * Any exception from parsing or building is logged and swallowed, and true is still returned.
     * Malformed XML therefore gives true with all four lists empty, because the parse fails before
     * any builder runs.
     */
    fun parseXML(smaliReplacementXMLFile: String): Boolean {
        initialize()

        if (smaliReplacementXMLFile.isEmpty()) {
            return false
        } else {
            try {
                val file: File = File(smaliReplacementXMLFile)
                if (file.exists()) {
                    // A new factory is made on each call, so these feature settings apply to this
                    // parse only.
                    val dbFactory = DocumentBuilderFactory.newInstance()
                    // keep external entities and DTDs from being resolved
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    dbFactory.isExpandEntityReferences = false
                    val dBuilder = dbFactory.newDocumentBuilder()

                    val doc: Document = dBuilder.parse(file)

                    // Merges adjacent text nodes and drops empty ones under the root before the
                    // rule elements are read.
                    doc.getDocumentElement().normalize()

                    val classReplacementList: NodeList = doc.getElementsByTagName(CLASS_REPLACEMENT_NODE)
                    val methodReplacementList: NodeList = doc.getElementsByTagName(METHOD_REPLACEMENT_NODE)
                    val regexReplacementList: NodeList = doc.getElementsByTagName(REGEX_REPLACEMENT_NODE)

                    // Each builder writes only its own list, so this order does not change what
                    // the lists hold.
                    setMethodReplacementList(methodReplacementList)
                    setClassReplacementList(classReplacementList)
                    setRegExReplacementList(regexReplacementList)
                    setSpecialReplaceList()
                } else {
                    return false
                }
            } catch(e: Exception) {
                Logger.print("Exception parsing xml: class and method nodes ${e.message}")
                e.printStackTrace()
            }
        }

        return true
    }

    /**
     * Builds one regex rule per regexReplacement element. replaceFrom is the id attribute, which
     * is an empty string when the attribute is absent. Every pattern descendant is added, in
     * document order. ownerTo and matcher are optional.
     */
    fun setRegExReplacementList(regexReplacementList: NodeList) {
        for (i in 0 until regexReplacementList.length) {
            val nNode: Node = regexReplacementList.item(i)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()
                replace.setType(REGEX_REPLACEMENT_NODE)
                replace.setReplaceFrom(eElement.getAttribute("id"))

                // Searches all descendants, so pattern elements nested deeper inside the rule are
                // collected too.
                val patternList: NodeList = eElement.getElementsByTagName(XML_NODE_PATTERN)
                for(k in 0 until patternList.length) {
                    val pNode = patternList.item(k)
                    if(pNode.nodeType == Node.ELEMENT_NODE) {
                        val pElement = pNode as Element
                        val pattern = pElement.getTextContent()
                        val patterns = replace.getPatterns()
                        replace.setPatterns(patterns.plus(pattern))
                    }
                }

                // item(0) is null when the child is missing, and calling getTextContent on it
                // throws. The catch then leaves ownerTo unset and moves on to the next field.
                try {
                    replace.setOwnerTo(eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setMatcher(eElement.getElementsByTagName(XML_NODE_MATCHER).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                regexReplaceData = regexReplaceData.plus(replace)
            }
        }
    }

    /**
     * Builds one class rule per classReplacement element. Each optional child is read in its own
     * try, so one missing field does not stop the others from being read.
     */
    fun setClassReplacementList(classReplacementList: NodeList) {
        for (i in 0 until classReplacementList.length) {
            val nNode: Node = classReplacementList.item(i)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()

                replace.setType(CLASS_REPLACEMENT_NODE)
                // The id is only a fallback: a from child overwrites it. For example, id="A" with
                // <from>B</from> gives replaceFrom "B", and without a from child it stays "A".
                replace.setReplaceFrom(eElement.getAttribute("id"))
                try {
                    replace.setReplaceFrom(eElement.getElementsByTagName(XML_NODE_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    replace.setReplaceTo(eElement.getElementsByTagName(XML_NODE_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setSkipFiles(eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setInsertAfter(eElement.getElementsByTagName(XML_NODE_INSERT_AFTER).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setInsertWhat(eElement.getElementsByTagName(XML_NODE_INSERT_WHAT).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setMethodFrom(eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setMethodTo(eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                // The rule is appended even if every child was missing, so an empty element still
                // yields an entry.
                classReplaceData = classReplaceData.plus(replace)
            }
        }
    }

    /**
     * Builds method rules the same way as class rules and adds owner and descriptor fields. As
     * with class rules, the id attribute is the default for replaceFrom until a from child
     * overwrites it.
     */
    fun setMethodReplacementList(methodReplacementList: NodeList) {
        for (i in 0 until methodReplacementList.length) {
            val nNode: Node = methodReplacementList.item(i)

            if (nNode.nodeType == Node.ELEMENT_NODE) {
                val eElement = nNode as Element
                val replace = ReplacementElement()

                replace.setType(METHOD_REPLACEMENT_NODE)
                replace.setReplaceFrom(eElement.getAttribute("id"))

                try {
                    replace.setReplaceFrom(eElement.getElementsByTagName(XML_NODE_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setReplaceTo(eElement.getElementsByTagName(XML_NODE_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setOwnerFrom(eElement.getElementsByTagName(XML_NODE_OWNER_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setOwnerTo(eElement.getElementsByTagName(XML_NODE_OWNER_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setDescFrom(eElement.getElementsByTagName(XML_NODE_DESC_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setDescTo(eElement.getElementsByTagName(XML_NODE_DESC_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setMethodFrom(eElement.getElementsByTagName(XML_NODE_METHODTYPE_FROM).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setMethodTo(eElement.getElementsByTagName(XML_NODE_METHODTYPE_TO).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                try {
                    replace.setSkipFiles(eElement.getElementsByTagName(XML_NODE_SKIP_FILE).item(0).getTextContent())
                } catch (e: Exception) {
                    // do nothing
                }

                methodReplaceData = methodReplaceData.plus(replace)
            }
        }
    }

    /**
     * Turns each stub string into a special rule by splitting it on commas into name, class and
     * framework. A stub with fewer than two commas makes the indexing throw; parseXML's catch logs
     * that and the remaining stubs are skipped. Entries whose name or class is empty are skipped
     * silently.
     */
    fun setSpecialReplaceList(){
        for(stub in Constants.stubsArray) {
            val values = stub.split(",")
            val stubName = values[0]
            val forClass = values[1]
            val forFramework = values[2]

            if(stubName.isNotEmpty() && forClass.isNotEmpty()) {
                val replace = ReplacementElement()
                replace.setType(SPECIAL_REPLACEMENT_NODE)
                // Kotlin's split keeps trailing empty fields, so "X,Y," gives ["X","Y",""] and
                // replaceFor becomes "istub"; "X,Y,Z" gives "Z".
                replace.setReplaceFor(if(forFramework.isEmpty()) "istub" else forFramework)
                // The stub name serves both as the single pattern and as replaceFrom.
                replace.setPatterns(replace.getPatterns().plus(stubName))
                replace.setReplaceFrom(stubName)
                replace.setReplaceTo(forClass)
                // Every special rule gets this same fixed file path.
                replace.setFile("com/ca/android/app")
                specialReplaceData = specialReplaceData.plus(replace)
            }
        }
    }

    /**
     * Returns the current list itself, not a copy. A later parseXML replaces the field instead of
     * mutating it, so a caller holding this list keeps the old contents.
     */
    fun getClassReplacementList(): List<ReplacementElement> {
        return classReplaceData
    }

    fun getMethodReplacementList(): List<ReplacementElement> {
        return methodReplaceData
    }

    fun getRegExReplacementList(): List<ReplacementElement> {
        return regexReplaceData
    }

    fun getSpecialReplacementList(): List<ReplacementElement> {
        return specialReplaceData
    }

}
