/*
 * Checks that getStringFiles returns, as (source set name, file) pairs, the default values files
 * holding string, string-array or plurals entries. Values files with other resource types and
 * locale-qualified directories must be left out.
 */
package com.dalverix.android.plugin.tasks

import static com.dalverix.android.plugin.manipulator.ValuesManipulatorTest.resources
import static com.dalverix.android.plugin.manipulator.ValuesManipulatorTest.sourceSet
import static com.dalverix.android.plugin.manipulator.ValuesManipulatorTest.write

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResourceFilesUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    @Test
    void getStringFilesKeepsValuesFilesWithTranslatableText() {
        def res = temp.newFolder('main')
        def strings = write(res, 'values/strings.xml', resources('<string name="hello">Hi</string>'))
        def arrays = write(res, 'values/arrays.xml', resources('<string-array name="a"><item>x</item></string-array>'))
        def plurals = write(res, 'values/plurals.xml', resources('<plurals name="p"><item quantity="one">x</item></plurals>'))
        write(res, 'values/colors.xml', resources('<color name="red">#f00</color>'))
        // A translated copy under values-fr holds strings too, yet it must not appear in the
        // result.
        write(res, 'values-fr/strings.xml', resources('<string name="hello">Salut</string>'))

        // The debug source set points at a res directory that does not exist, and it must
        // contribute nothing rather than fail.
        def files = ResourceFilesUtils.getStringFiles([sourceSet('main', res), sourceSet('debug', new File(res, 'missing'))])

        // The pairs are compared as a set, so neither the order of source sets nor the order of
        // files is fixed.
        assert files.collect { [it.first, it.second] } as Set == [['main', strings], ['main', arrays], ['main', plurals]] as Set
    }
}
