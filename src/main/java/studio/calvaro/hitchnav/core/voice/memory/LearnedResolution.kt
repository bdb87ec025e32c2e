package studio.calvaro.hitchnav.core.voice.memory

import studio.calvaro.hitchnav.core.voice.MeaningFrame

/**
 * 个人模型命中结果：命中的意义框架、来源以及匹配到的短语。
 */
data class LearnedResolution(
    val frame: MeaningFrame,
    val source: String,
    val matchedPhrase: String,
)
