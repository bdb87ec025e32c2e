/*
 * Pairs an original text fragment with the form it is spoken as.
 */
package studio.calvaro.hitchnav.core.voice

data class PronunciationMatch(val original: String, val spoken: String)
