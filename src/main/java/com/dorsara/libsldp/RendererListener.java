package com.dorsara.libsldp;

import android.os.Handler;

/** Receives renderer state changes on the handler it returns. */
interface RendererListener {
    /**
     * Player returns its own handler here, so renderer events run on the player's thread.
     */
    Handler getHandler();

    void onVideoRenderStateChanged(RENDER_STATE state);

    void onAudioRenderStateChanged(RENDER_STATE state);
}
