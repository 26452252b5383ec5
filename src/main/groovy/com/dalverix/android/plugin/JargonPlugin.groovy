/*
 * The plugin that Gradle loads as jargon. exportStrings writes the flat keys of each source set's
 * values files to build/jargon/<source set>.json. importStrings merges each jargon/<locale>.json
 * of the project into the resources, and jargon/default.json into the default values directory.
 */
package com.dalverix.android.plugin

import com.dalverix.android.plugin.manipulator.ValuesManipulator
import com.dalverix.android.plugin.tasks.ResourceFilesUtils
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.gradle.api.Plugin
import org.gradle.api.Project

class JargonPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.task('exportStrings') {
            doLast {
                def manipulator = new ValuesManipulator(project, project.android.sourceSets)
                def files = ResourceFilesUtils.getStringFiles(project.android.sourceSets)
                files.groupBy { it.first }.each { sourceSetName, sourceSetFiles ->
                    Map<String,String> strings = [:]
                    sourceSetFiles.each { strings.putAll(manipulator.getStrings(it.second)) }
                    def output = project.file("build/jargon/${sourceSetName}.json")
                    output.parentFile.mkdirs()
                    output.setText(JsonOutput.toJson(strings), 'UTF-8')
                }
            }
        }

        project.task('importStrings') {
            doLast {
                def manipulator = new ValuesManipulator(project, project.android.sourceSets)
                project.fileTree('jargon').matching { include '*.json' }.each { File file ->
                    Map<String,String> strings = new JsonSlurper().parse(file, 'UTF-8')
                    def locale = file.name - '.json'
                    if (locale == 'default') {
                        manipulator.setStrings(strings)
                    } else {
                        manipulator.setStrings(locale, strings)
                    }
                }
            }
        }
    }
}
