package studio.calvaro.hitchnav.core.audio

/** Mutually exclusive audio focus roles; NONE means no role holds focus. */
enum class CabFocusRole { NONE, STAGE2_ASR_EXCLUSIVE, TTS_DUCK }
