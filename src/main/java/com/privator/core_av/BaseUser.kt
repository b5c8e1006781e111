package com.privator.core_av

/**
 * The user taking part in a room, as the app describes it; copied into the [Stream] it publishes.
 */
open class BaseUser(
    /** The alias shown to the others */
    var userAlias: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    /** The user's picture (an url) */
    var image: String? = null
)
