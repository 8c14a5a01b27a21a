/*
 * Scan stages, from capture through upload and processing to completion or error.
 */
package com.mivivex.scanner3d

enum class Phase { CAPTURE, UPLOADING, PROCESSING, DONE, ERROR }
