/*
 * Maps a locale whose region is its language's own default region to that language, so that
 * setStrings puts strings for fr_FR into an existing values-fr directory instead of a new
 * values-fr-rFR.
 */
package com.dalverix.android.plugin.manipulator

class LocaleResolver {
    static final Map<String, String> defaultToLanguage = [
            cs_CZ: 'cs', da_DK: 'da', de_DE: 'de', el_GR: 'el', es_ES: 'es', fi_FI: 'fi',
            fr_FR: 'fr', hu_HU: 'hu', it_IT: 'it', ja_JP: 'ja', ko_KR: 'ko', nl_NL: 'nl',
            pl_PL: 'pl', pt_PT: 'pt', ro_RO: 'ro', ru_RU: 'ru', sk_SK: 'sk', sv_SE: 'sv',
            th_TH: 'th', tr_TR: 'tr', uk_UA: 'uk', vi_VN: 'vi'
    ]
}
