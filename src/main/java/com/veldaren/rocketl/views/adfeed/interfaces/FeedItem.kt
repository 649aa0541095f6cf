package com.veldaren.rocketl.views.adfeed.interfaces

/**
 * Marks anything the ad feed's adapter can show as a row.
 */
interface FeedItem
