package com.ralritro.android.camera3;

/**
 * The handler that runs a video capture, as VideoCaptureStartedCallback names it. Only the type is
 * used; no member of it is called.
 */
public class VideoCaptureHandler {
}
