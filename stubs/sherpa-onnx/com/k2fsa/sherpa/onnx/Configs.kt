/*
 * Stand-in for sherpa-onnx's keyword-spotter configuration classes (stubs/sherpa-onnx; the library
 * and its native models are not served by any registry here). They only carry their values.
 */
package com.k2fsa.sherpa.onnx

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
    val modelType: String = "",
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val keywordsFile: String = "",
    val keywordsScore: Float = 1.5f,
    val keywordsThreshold: Float = 0.25f,
    val maxActivePaths: Int = 4,
    val numTrailingBlanks: Int = 1,
)
