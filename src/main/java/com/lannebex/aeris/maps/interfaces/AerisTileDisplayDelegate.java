package com.lannebex.aeris.maps.interfaces;

import java.util.Date;

/**
 * Shows the title and time of the frame on screen.
 */
public interface AerisTileDisplayDelegate {
    void setTitleAndTime(String title, Date time);
}
