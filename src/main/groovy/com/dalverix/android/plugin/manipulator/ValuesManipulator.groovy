/*
 * Merges translated string values into the Android resource XML files of a project's source sets.
 * setStrings drops keys that carry array, plural or store markers and escapes the rest. It then
 * picks a values directory for the locale, rewrites matching string elements in every file there
 * through updateStrings, and writes the leftover keys into jargon-strings.xml of the main source
 * set. updateStrings removes each key it applies from the caller's map, so the map that reaches
 * addStrings holds only new keys. The parse methods and serialize read resources back into the
 * same flat key scheme and undo the escaping.
 */
package com.dalverix.android.plugin.manipulator

import com.android.builder.model.SourceProvider
import groovy.xml.dom.DOMCategory
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.codehaus.groovy.runtime.ResourceGroovyMethods
import org.gradle.api.Project
import org.gradle.api.tasks.StopExecutionException
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * ValuesManipulator handles updating project resources with new string values.
 */
class ValuesManipulator {
    /**
     * One parser is set up by the constructor and reused for whole resource files and for the
     * small value fragments built from map entries.
     */
    final DocumentBuilder builder
    final Collection<SourceProvider> sourceSets
    final Project project

    ValuesManipulator(Project project, Collection<SourceProvider> sourceSets) {
        this.project = project
        this.sourceSets = sourceSets

        def factory = DocumentBuilderFactory.newInstance()
        // Comments are kept, so they survive when an updated file is written back out.
        factory.ignoringComments = false
        factory.namespaceAware = false
        factory.ignoringElementContentWhitespace = true
        // External entities, external DTDs and XInclude are turned off, so parsing a resource file
        // reads only that file.
        factory.setFeature('http://xml.org/sax/features/external-general-entities', false)
        factory.setFeature('http://xml.org/sax/features/external-parameter-entities', false)
        factory.setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
        factory.XIncludeAware = false

        builder = factory.newDocumentBuilder()
    }

    /**
     * Updates the project string resources with a new batch of translations.
     *
     * @param locale for which the new translations have been fetched
     * @param stringMap map of string replacement values
     */
    void setStrings(String locale, Map<String,String> stringMap) {

        // Find any strings that have arrived that aren't supported by this plugin, and remove them
        for (def it = stringMap.entrySet().iterator(); it.hasNext(); ) {
            // These markers belong to the flattened keys built by parseArrays and parsePlurals,
            // and this class writes only plain string elements. The caller's map loses these
            // entries.
            def key = it.next().key
            if (key.contains('_cs_ar_') || key.contains('_cs_pl_') || key.contains('_cs_play_store_')) {
                it.remove()
            }
        }

        // Escape characters for Android string resources
        stringMap.each {
            // For example, "It's" becomes "It\'s" and "Wait..." becomes "Wait&#8230;". Because
            // values are parsed as XML later, the entity turns back into one ellipsis character
            // and any inline markup becomes child nodes.
            it.value = it.value.replace('\n', '\\n').replace('\t', '\\t').replace("'", "\\'")
                               .replace('&#39;', '&#92;&#39;').replace('...', '&#8230;')
        }

        // For example, pt_BR gives -pt-rBR, and an empty locale gives the default values
        // directory.
        def suffix = getValuesSuffix(locale)

        // Update all strings in all source sets
        sourceSets.each { sourceSet ->
            sourceSet.resDirectories.findAll {
                it.exists()
            }.each { resDirectory ->

                // If values folder does not yet exist, we need to create it before adding files to it
                if (!stringMap.isEmpty()) {
                    def values = new File(resDirectory, "values$suffix")
                    if (!values.exists()) {
                        // If the locale maps to a language whose values directory already exists,
                        // strings go there instead of a new region directory. The reassigned
                        // suffix stays in effect for the later resource directories and source
                        // sets.
                        def language = LocaleResolver.defaultToLanguage[locale]
                        if (language) {
                            def languageSuffix = getValuesSuffix language
                            def languageValues = new File(resDirectory, "values$languageSuffix")
                            if (languageValues.exists()) {
                                suffix = languageSuffix
                            } else if (!values.mkdirs()) {
                                throw new StopExecutionException('jargon: Could not make needed values directory')
                            }
                        } else if (!values.mkdirs()) {
                            throw new StopExecutionException('jargon: Could not make needed values directory')
                        }
                    }
                }

                // ResourceGroovyMethods provides eachDirMatch and eachFile on File. A String
                // pattern matches a directory name only when it is equal to it.
                use(ResourceGroovyMethods) {
                    // Update existing values files
                    resDirectory.eachDirMatch('values' + suffix) { valuesDir ->
                        valuesDir.eachFile { valuesFile ->
                            Document valuesXml = builder.parse(valuesFile)
                            // A file is written back only if at least one of its string elements
                            // matched a key, so unrelated files keep their exact bytes.
                            if (updateStrings(valuesXml, stringMap)) {
                                def output = new StreamResult(valuesFile)
                                def input = new DOMSource(valuesXml)
                                // The transformer property calls getTransformer, so each write
                                // gets a fresh UTF-8 transformer with no XML declaration.
                                transformer.transform(input, output)
                            }
                        }

                        // If any strings were not modifications, add them to a new jargon-strings file
                        // of the main source set
                        if (!stringMap.isEmpty() && sourceSet.name.equalsIgnoreCase('main')) {
                            // By this point every key applied to an existing file has been removed
                            // from the map. What remains is new and is written only under the main
                            // source set, added to the strings that a previous file already holds.
                            def jargonStringsFile = new File(valuesDir,'jargon-strings.xml')
                            def valuesXml = jargonStringsFile.exists() ? builder.parse(jargonStringsFile) : builder.parse(new InputSource(
                                    new StringReader('<resources xmlns:xliff="urn:oasis:names:tc:xliff:document:1.2"></resources>')))
                            addStrings(valuesXml, stringMap)
                            if (jargonStringsFile.exists()) {
                                // The previous file has been read in full above, so it is replaced
                                // by the merged document.
                                jargonStringsFile.delete()
                            }
                            assert !jargonStringsFile.exists()
                            jargonStringsFile.createNewFile()
                            assert jargonStringsFile.exists()
                            def output = new StreamResult(jargonStringsFile)
                            def input = new DOMSource(valuesXml)
                            transformer.transform(input, output)
                        }
                    }
                }
            }
        }
    }

    // Turns a locale such as pt_BR into the values folder suffix -pt-rBR
    static String getValuesSuffix(String locale) {
        // Each underscore becomes -r, the form that Android's region qualifier expects.
        locale.isEmpty() ? '' : '-' + locale.replace('_', '-r')
    }

    private void addStrings(Document values, Map<String,String> stringsMap) {
        def resources = values.documentElement
        stringsMap.each {
            // Store-level keys starting with _cs are never written as resources.
            if (!it.key.startsWith('_cs')) {
                // Each element is put after a newline and a tab, and a final newline closes the
                // root, giving one string per line.
                resources.appendChild(values.createTextNode('\n\t'))
                // Keys and values are put into the markup as they are. A value holding malformed
                // markup makes parse throw, which ends the whole update.
                def jargonString = builder.parse(new InputSource(new StringReader(
                        "<string name=\"${it.key}\">${it.value}</string>"))).documentElement
                jargonString = values.importNode(jargonString, true)
                resources.appendChild(jargonString)
            }
        }
        resources.appendChild(values.createTextNode('\n'))
    }

    /**
     * Returns a new transformer on every call, so no transformer state is shared between writes.
     */
    private static Transformer getTransformer() {
        def transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, 'UTF-8')
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, 'yes')
        transformer
    }

    /**
     * Updates the project string resources with a new batch of translations.
     * Assumes the translations are for the default language.
     *
     * @param strings map of new string values
     */
    void setStrings(Map<String,String> strings) {
        // An empty locale selects the unqualified values directory.
        setStrings('', strings)
    }

    /**
     * Reads the strings, string arrays and plurals of one values file into a single flat map.
     */
    Map<String,String> getStrings(File valuesFile) {
        def resources = builder.parse(valuesFile).documentElement
        Map<String,String> stringsMap = [:]
        parseStrings(resources, stringsMap)
        parseArrays(resources, stringsMap)
        parsePlurals(resources, stringsMap)
        stringsMap
    }

    private void parseStrings(Element resources, Map<String,String> stringsMap) {
        use(DOMCategory) {
            def strings = resources.getElementsByTagName('string')
            strings.list().each { string ->
                String key = string.'@name'
                // The value is the string's inner markup, not just its text. An empty string or a
                // failed serialization is skipped and never stored.
                def value = serialize(string)
                if (value) {
                    stringsMap[key] = value
                }
            }
        }
    }

    /**
     * Every item becomes its own key with its position in the array. For example, an array named
     * planets with three items gives _cs_ar_planets_0 through _cs_ar_planets_2. Items keep only
     * their text, not any inline markup.
     */
    private void parseArrays(Element resources, Map<String,String> stringsMap) {
        use(DOMCategory) {
            def stringArrays = resources.getElementsByTagName('string-array')
            stringArrays.list().each { stringArray ->
                stringArray.children().list().eachWithIndex { item, i ->
                    stringsMap["_cs_ar_${stringArray.'@name'}_$i"] = item.text()
                }
            }
        }
    }

    /**
     * Each item is keyed by its quantity attribute. For example, plurals named apples with an item
     * whose quantity is one gives _cs_pl_apples_one.
     */
    private void parsePlurals(Element resources, Map<String,String> stringsMap) {
        use(DOMCategory) {
            def plurals = resources.getElementsByTagName('plurals')
            plurals.list().each { plural ->
                plural.children().list().each { item ->
                    stringsMap["_cs_pl_${plural.'@name'}_${item.'@quantity'}"] = item.text()
                }
            }
        }
    }

    private String serialize(Node node) {
        // Each child node is transformed on its own into one shared writer, which joins them into
        // the element's inner markup without the outer tag.
        StringWriter writer = new StringWriter()
        try {
            NodeList children = node.getChildNodes()
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i)
                getTransformer().transform(new DOMSource(child), new StreamResult(writer))
            }
            // Reverses the escaping done in setStrings, in the same order. For example, It\'s
            // comes back as It's.
            writer.toString().replace('\\n', '\n').replace('\\t', '\t').replace("\\'", "'")
                             .replace('&#92;&#39;', '&#39;').replace('&#8230;', '...')
        } catch (TransformerException e) {
            project.logger.error('jargon: Unable to get value of text resource, skipping', e)
            // Callers treat null as "no value" and skip the string.
            null
        }
    }

    private boolean updateStrings(Document values, Map<String, String> stringsMap) {
        return use(DOMCategory) {
            def resources = values.documentElement
            def strings = resources.getElementsByTagName('string')
            Boolean updated = false
            strings.list().each { string ->
                String key = string.'@name'
                if (stringsMap.containsKey(key)) {
                    updated = true
                    // list() takes a snapshot of the children. This matters because removing nodes
                    // while walking a live NodeList would skip nodes.
                    string.childNodes.list().each { string.removeChild(it) }

                    def value = stringsMap[key]

                    def jargonString = builder.parse(new InputSource(
                            new StringReader("<string>${value}</string>"))).documentElement
                    // The parsed nodes belong to another Document, so they must be imported before
                    // they can be appended here.
                    jargonString = values.importNode(jargonString, true)
                    // appendChild moves each node out of the imported element, so the loop walks a
                    // snapshot instead of the live child list.
                    jargonString.childNodes.list().each { string.appendChild(it) }
                    // The key is removed once it has been applied. A second string element with
                    // the same name is left unchanged, and the key never reaches
                    // jargon-strings.xml.
                    stringsMap.remove(key)
                }
            }
            // True when at least one element was replaced. The caller writes the file back only in
            // that case.
            updated
        }
    }
}
