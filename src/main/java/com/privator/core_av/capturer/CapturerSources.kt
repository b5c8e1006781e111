package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider

/** Whether the controller captures the screen; false without a controller */
fun VideoController<*, *>?.isScreen() = this?.frameProvider is ScreenFrameProvider

/** Whether the controller captures the application's own window; false without a controller */
fun VideoController<*, *>?.isApplication() = this?.frameProvider is ApplicationFrameProvider
