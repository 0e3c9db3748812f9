package com.dorsara.libstream;

/**
 * One camera the streamer can show: its capture size and frame rate, and how its picture fits the
 * stream. The scales are 1.0 when the picture fills the stream exactly.
 */
class FlipCameraInfo {
    String cameraId;
    String physicalCameraId;
    Streamer.Size videoSize;
    Streamer.FpsRange fpsRange;
    /**
     * Width of the camera picture relative to the stream's, both taken landscape.
     */
    float scale = 1.0f;
    /**
     * Share of a landscape stream's width the upright (portrait) picture takes.
     */
    float scaleLetterbox = 1.0f;
    /**
     * Share of a portrait stream's height the landscape picture takes.
     */
    float scaleLandscapeLetterbox = 1.0f;
}
