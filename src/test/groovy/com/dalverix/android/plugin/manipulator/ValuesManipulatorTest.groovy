/*
 * Exercises ValuesManipulator against real files under a temporary folder. Each test lays out a
 * res directory, describes it with stubbed source sets, and calls setStrings or getStrings. It
 * then reads the files back to check several things: existing keys are updated in place, new keys
 * land in jargon-strings.xml, locales are routed to values directories, values are escaped, and
 * arrays and plurals read back as flat keys.
 */
package com.dalverix.android.plugin.manipulator

import com.android.builder.model.SourceProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ValuesManipulatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /**
     * Groovy map coercion implements only getName and getResDirectories; any other SourceProvider
     * method called on the stub throws. ResourceFilesUtilsTest reuses it.
     */
    static SourceProvider sourceSet(String name, File resDir) {
        [getName: { name }, getResDirectories: { [resDir] }] as SourceProvider
    }

    /**
     * Parent directories are created so paths such as values-fr/strings.xml can be written into an
     * empty res folder.
     */
    static File write(File dir, String path, String text) {
        def file = new File(dir, path)
        file.parentFile.mkdirs()
        file.setText(text, 'UTF-8')
        file
    }

    static String resources(String body) {
        "<resources>$body</resources>"
    }

    /**
     * TemporaryFolder refuses a second folder named main, so each test calls this once.
     */
    File res() {
        temp.newFolder('main')
    }

    @Test
    void setStringsForLocaleMergesIntoItsValuesDirectory() {
        def res = res()
        def strings = write(res, 'values-fr/strings.xml', resources('<string name="hello">Bonjour</string>'))
        def manipulator = new ValuesManipulator(null, [sourceSet('main', res)])
        // hello already exists in values-fr/strings.xml and is overwritten there, while bye is new
        // and goes to jargon-strings.xml in the same directory.
        manipulator.setStrings('fr', [hello: 'Salut', bye: 'Adieu'])

        assert strings.text.contains('<string name="hello">Salut</string>')
        def added = new File(res, 'values-fr/jargon-strings.xml')
        assert added.text.contains('<string name="bye">Adieu</string>')

        // A second call rewrites bye inside jargon-strings.xml and adds thanks beside it, rather
        // than duplicating the file or the key.
        manipulator.setStrings('fr', [bye: 'Au revoir', thanks: 'Merci'])
        assert added.text.contains('<string name="bye">Au revoir</string>')
        assert added.text.contains('<string name="thanks">Merci</string>')
    }

    @Test
    void setStringsForDefaultUpdatesInPlaceAndAddsNewKeysToMainOnly() {
        def res = res()
        def debugRes = temp.newFolder('debug')
        def strings = write(res, 'values/strings.xml', resources('<string name="hello">Hi</string>'))
        def colors = write(res, 'values/colors.xml', resources('<color name="red">#f00</color>'))
        def colorsText = colors.text
        write(debugRes, 'values/strings.xml', resources('<string name="other">Other</string>'))

        // Only main receives new keys; debug has its own strings.xml but must not get a
        // jargon-strings.xml.
        new ValuesManipulator(null, [sourceSet('main', res), sourceSet('debug', debugRes)])
                .setStrings([hello: "It's", fresh: 'New'])

        // The apostrophe in "It's" is stored escaped as \'.
        assert strings.text.contains("<string name=\"hello\">It\\'s</string>")
        assert !strings.text.contains('fresh')
        // A values file without strings must be left byte-for-byte unchanged.
        assert colors.text == colorsText
        assert new File(res, 'values/jargon-strings.xml').text.contains('<string name="fresh">New</string>')
        assert !new File(debugRes, 'values/jargon-strings.xml').exists()
    }

    @Test
    void setStringsDropsMarkerKeysAndEscapesValues() {
        def res = res()
        write(res, 'values/strings.xml', resources(''))
        // The three _cs_ keys must be dropped, and the empty locale targets the plain values
        // directory.
        def map = ['_cs_ar_planets_0': 'Mercury', '_cs_pl_apples_one': 'apple', '_cs_play_store_title': 'T',
                   text: "It's\nWait..."]
        new ValuesManipulator(null, [sourceSet('main', res)]).setStrings('', map)

        def added = new File(res, 'values/jargon-strings.xml').getText('UTF-8')
        assert !added.contains('_cs_')
        assert added.contains("<string name=\"text\">It\\'s\\nWait\u2026</string>")
        // The caller's map is pruned in place, leaving only text.
        assert map.keySet() == ['text'] as Set
    }

    @Test
    void setStringsChoosesOrCreatesTheValuesDirectory() {
        def res = res()
        write(res, 'values-fr/strings.xml', resources('<string name="hello">Bonjour</string>'))
        def manipulator = new ValuesManipulator(null, [sourceSet('main', res)])

        // fr_FR is routed to the existing values-fr, while pt_BR has no such entry and gets a new
        // values-pt-rBR directory.
        manipulator.setStrings('fr_FR', [hello: 'Salut'])
        assert new File(res, 'values-fr/strings.xml').text.contains('Salut')
        assert !new File(res, 'values-fr-rFR').exists()

        manipulator.setStrings('pt_BR', [hello: 'Oi'])
        assert new File(res, 'values-pt-rBR/jargon-strings.xml').text.contains('<string name="hello">Oi</string>')
    }

    @Test
    void getStringsReadsFlatKeysAndUndoesEscaping() {
        // The empty string is absent from the expected map. Arrays become _cs_ar_<name>_<index>,
        // plurals become _cs_pl_<name>_<quantity>, \' is unescaped, and inline <b> markup
        // survives.
        def file = write(res(), 'values/strings.xml', resources("""
            <string name="hello">It\\'s <b>bold</b></string>
            <string name="empty"></string>
            <string-array name="planets"><item>Mercury</item><item>Venus</item></string-array>
            <plurals name="apples"><item quantity="one">apple</item><item quantity="other">apples</item></plurals>"""))

        assert new ValuesManipulator(null, []).getStrings(file) == [
                hello: "It's <b>bold</b>", '_cs_ar_planets_0': 'Mercury', '_cs_ar_planets_1': 'Venus',
                '_cs_pl_apples_one': 'apple', '_cs_pl_apples_other': 'apples']
    }

    @Test
    void valuesSuffixTurnsLocaleIntoQualifier() {
        // The empty locale maps to the plain values directory, and an underscore locale such as
        // pt_BR gives "-pt-rBR".
        assert ValuesManipulator.getValuesSuffix('') == ''
        assert ValuesManipulator.getValuesSuffix('fr') == '-fr'
        assert ValuesManipulator.getValuesSuffix('pt_BR') == '-pt-rBR'
    }
}
