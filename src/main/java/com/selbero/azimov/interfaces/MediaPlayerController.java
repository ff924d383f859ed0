package com.selbero.azimov.interfaces;

/**
 * Plays the audio of a details screen (PlayUrl bus events) along its life cycle.
 */
public interface MediaPlayerController extends LifeCycleObserver {
}
