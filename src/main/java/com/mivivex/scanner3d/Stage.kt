package com.mivivex.scanner3d

/** Kuvaussession vaihe. */
enum class Stage { PLATE, OBJECT }
