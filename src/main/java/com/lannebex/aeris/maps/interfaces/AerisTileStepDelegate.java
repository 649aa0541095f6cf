package com.lannebex.aeris.maps.interfaces;

/**
 * Told which frame of an animation is on screen.
 */
public interface AerisTileStepDelegate {
    void displayAnimationStep(int index, int lastIndex);
}
