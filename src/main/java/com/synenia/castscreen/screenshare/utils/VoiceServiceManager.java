package com.synenia.castscreen.screenshare.utils;

/**
 * Type of ScreenActivity's voice-service field, which nothing assigns or calls; the voice control
 * itself is com.synenia.library.TvVoiceServiceManager.
 */
public class VoiceServiceManager {
}
