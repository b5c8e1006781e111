package app.call.peer

import com.privator.core_av.networking.models.PubSubOptions
import org.webrtc.MediaConstraints

/**
 * Extension function to get [MediaConstraints] directly from [PubSubOptions]
 *
 */
fun PubSubOptions.getMediaConstraints(): MediaConstraints {
    // Offer constraints follow the options' audio and video flags directly.
    return createOfferConstraints(withAudio, withVideo)
}
