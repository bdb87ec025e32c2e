/*
 * Stand-in for sherpa-onnx's streaming keyword spotter and its audio stream (stubs/sherpa-onnx).
 * It has no model: the stream buffers the samples it is given, decoding consumes them, and no
 * keyword is ever spotted.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class OnlineStream {
    private var pendingSamples = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        pendingSamples += samples.size
    }

    fun inputFinished() = Unit

    internal fun consume(): Boolean = (pendingSamples > 0).also { pendingSamples = 0 }

    fun release() = Unit
}

data class KeywordSpotterResult(val keyword: String, val tokens: Array<String>, val timestamps: FloatArray)

class KeywordSpotter(assetManager: AssetManager?, val config: KeywordSpotterConfig) {
    fun createStream(keywords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.consume()

    fun decode(stream: OnlineStream) = Unit

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult("", emptyArray(), FloatArray(0))

    fun reset(stream: OnlineStream) = Unit

    fun release() = Unit
}
