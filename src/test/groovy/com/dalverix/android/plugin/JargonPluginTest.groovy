/*
 * Runs the plugin end to end in a throwaway copy of the stub Android app. It points the copy's
 * build script at the compiled plugin classes and runs exportStrings then importStrings in one
 * offline Gradle call. It then checks the exported JSON and the resource files that the import
 * merged or created.
 */
package com.dalverix.android.plugin

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JargonPluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    @Test
    void sampleProjectExportsAndImportsStrings() {
        def project = temp.newFolder('android-app')
        new AntBuilder().copy(todir: project) {
            // Excluding build output and every jargon-strings.xml means the jargon-strings.xml
            // files asserted below can only come from this run.
            fileset(dir: 'stubs/android-app', excludes: 'build/**,.gradle/**,**/jargon-strings.xml')
        }
        def buildFile = new File(project, 'build.gradle')
        def classes = new File('target/classes').absolutePath.replace('\\', '/')
        // The stub's build script reaches the plugin through a relative path that no longer
        // resolves from the temporary folder, so it is swapped for an absolute, forward-slashed
        // path.
        buildFile.text = buildFile.text.replace('../../target/classes', classes)

        def process = ['gradle', '--offline', '--no-daemon', '-p', project.path, 'exportStrings', 'importStrings'].execute()
        def output = new StringBuilder()
        // Draining stdout and stderr into one buffer keeps Gradle from stalling on a full pipe,
        // and it becomes the failure message below.
        process.waitForProcessOutput(output, output)
        assert process.exitValue() == 0, output

        def res = new File(project, 'src/main/res')
        assert new File(project, 'build/jargon/main.json').getText('UTF-8').contains('"greeting":"It\'s a <b>good</b> day"')
        // The apostrophe must arrive backslash-escaped in the existing French strings.xml.
        assert new File(res, 'values-fr/strings.xml').getText('UTF-8').contains('C\\\'est une <b>belle</b>')
        assert new File(res, 'values-fr/jargon-strings.xml').getText('UTF-8').contains('<string name="farewell">Au revoir</string>')
        assert new File(res, 'values/strings.xml').getText('UTF-8').contains('<string name="app_name">Jargon</string>')
        assert new File(res, 'values/jargon-strings.xml').getText('UTF-8').contains('<string name="farewell">Goodbye</string>')
    }
}
