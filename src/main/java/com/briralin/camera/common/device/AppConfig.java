package com.briralin.camera.common.device;

/**
 * App-wide switches.
 */
public class AppConfig {
	/** The camera session is up (set by SettingsManager on session start, cleared on stop). */
	public static volatile boolean cameraConnected;
	/** Failed downloads are counted for the end-of-run toast. */
	public static boolean countFailures = true;
}
