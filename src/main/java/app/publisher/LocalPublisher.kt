/*
 * Combines the Publisher and PublisherOperations contracts into the one type RoomImpl keeps.
 */
package app.publisher

import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherOperations

interface LocalPublisher  : Publisher, PublisherOperations
