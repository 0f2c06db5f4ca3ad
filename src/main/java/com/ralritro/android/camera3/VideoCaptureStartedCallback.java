package com.ralritro.android.camera3;

import java.io.File;

/**
 * Listener notified once a video capture begins, receiving the running handler and the file being
 * written.
 */
public interface VideoCaptureStartedCallback {
    /**
     * Called when video capture has started
     * @param videoCaptureHandler the handler running the capture
     * @param videoFile the video file
     */
    void captureStarted(VideoCaptureHandler videoCaptureHandler, File videoFile);
}
