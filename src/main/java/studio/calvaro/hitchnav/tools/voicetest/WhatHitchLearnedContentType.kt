/*
 * Content-type function for slang list rows: every entry maps to null.
 */
package studio.calvaro.hitchnav.tools.voicetest

import studio.calvaro.hitchnav.core.voice.memory.PersonalSlang

/** Slang rows carry no content type. */
object WhatHitchLearnedContentType : Function1<PersonalSlang, Any?> {
    override fun invoke(item: PersonalSlang): Any? = null
}
