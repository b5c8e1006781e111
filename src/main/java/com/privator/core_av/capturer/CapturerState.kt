/*
 * Lists the three lifecycle states a capturer can be in.
 */
package com.privator.core_av.capturer

enum class CapturerState { RUNNING, PAUSED, DESTROYED }
