package studio.calvaro.hitchnav.core.audio

/** Kinds of CAB audio route. */
enum class CabAudioRoute { PHONE_MIC, BLUETOOTH_SCO, WIRED_HEADSET, USB_AUDIO }
