package app.subscriber

import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberOperations

/**
 * Base subscriber type combining [Subscriber] and [SubscriberOperations]
 *
 */
internal interface SubscriberBase : Subscriber, SubscriberOperations
