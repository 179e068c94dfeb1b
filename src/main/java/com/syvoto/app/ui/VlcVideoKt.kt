@file:JvmName("VlcVideoKt")

package com.syvoto.app.ui

import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.SamplingMode

/** Linear filtering without mipmaps, used when scaling the video picture to its area. */
internal val Smooth: SamplingMode = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)
