package com.privator.core_av.publisher

/**
 * The states of a [Publisher]
 */
enum class PublisherState {
    /** Not published, can publish */
    UN_PUBLISHED,
    /** Publish requested, waiting for the stream id */
    PUBLISHING,
    /** Published with the server's stream id */
    PUBLISHED,
    /** Unpublishing */
    UN_PUBLISHING,
    /** Ended by an error */
    FAILED,
    /** Released */
    DISPOSED
}
