/*
 * Finds the Android values resource files that contain translatable text and pairs each one with
 * the name of its source set. getStringFiles builds a single DOM parser, walks the values folder
 * of each existing resource directory, and parses every file in it. A file is kept when its root
 * element contains any string, string-array or plurals element. Three small helpers make that
 * check, each running the same DOMCategory test.
 */
package com.dalverix.android.plugin.tasks

import com.android.builder.model.SourceProvider

import groovy.xml.dom.DOMCategory

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.codehaus.groovy.runtime.ResourceGroovyMethods
import org.w3c.dom.Document
import org.w3c.dom.Element

class ResourceFilesUtils {

    // Collects the values files of every source set that declare strings, string arrays or plurals.
    static List<Tuple2<String, File>> getStringFiles(Collection<SourceProvider> sourceSets) {
        def factory = DocumentBuilderFactory.newInstance()
        factory.setIgnoringComments(false)
        factory.setNamespaceAware(false)
        factory.setIgnoringElementContentWhitespace(true)
        // Never resolve external entities or DTDs from the parsed resource files
        factory.setFeature('http://xml.org/sax/features/external-general-entities', false)
        factory.setFeature('http://xml.org/sax/features/external-parameter-entities', false)
        factory.setFeature('http://apache.org/xml/features/nonvalidating/load-external-dtd', false)
        // The same builder parses every file, and a parse error on any one file propagates out and
        // aborts the whole collection.
        DocumentBuilder builder = factory.newDocumentBuilder()

        List files = new ArrayList()
        sourceSets.each { SourceProvider sourceSet ->
            sourceSet.resDirectories.findAll { resDir -> resDir.exists() }.each { resDir ->
                use(ResourceGroovyMethods) {
                    // A String filter is matched by equality, so only a folder named exactly
                    // values is scanned and qualified folders such as values-fr are skipped.
                    resDir.eachDirMatch('values') { valuesDir ->
                        valuesDir.eachFile { valuesFile ->
                            Document valuesXml = builder.parse(valuesFile)
                            def resources = valuesXml.documentElement
                            if (hasStrings(resources) || hasArrays(resources) || hasPlurals(resources)) {
                                // The first tuple element is the source set name, for example main
                                // for the default set.
                                files.add(new Tuple2(sourceSet.name, valuesFile))
                            }
                        }
                    }
                }
            }
        }
        return files
    }

    private static boolean hasStrings(Element resources) {
        return use(DOMCategory) {
            def strings = resources.getElementsByTagName('string')
            // getElementsByTagName searches all descendants, so a matching element at any depth
            // under the root makes the file count.
            strings && !strings.list().isEmpty()
        }
    }

    private static boolean hasArrays(Element resources) {
        return use(DOMCategory) {
            def stringArrays = resources.getElementsByTagName('string-array')
            stringArrays && !stringArrays.list().isEmpty()
        }
    }

    private static boolean hasPlurals(Element resources) {
        return use(DOMCategory) {
            def plurals = resources.getElementsByTagName('plurals')
            plurals && !plurals.list().isEmpty()
        }
    }
}
