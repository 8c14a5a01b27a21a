package com.mivivex.scanner3d

/**
 * Object minimum is 12 and recommended 24; plate recommended equals MIN_IMAGES.
 */
const val MAX_IMAGES = 50
const val MIN_IMAGES = 3
const val MIN_OBJECT_IMAGES = 12
const val RECOMMENDED_OBJECT_IMAGES = 24
const val RECOMMENDED_PLATE_IMAGES = 3
private const val TAG = "ScannerViewModel"
