package com.dorsara.libsldp;

/** Renderer states: decoder ready (and, for audio, the AudioTrack made), output started, failure. */
enum RENDER_STATE {INITIALIZED, STARTED, FAILED}
