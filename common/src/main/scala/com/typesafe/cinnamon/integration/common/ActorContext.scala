package com.typesafe.cinnamon.integration.common

import com.typesafe.cinnamon.Timestamp

/**
 * Allows tracking actor times.
 */
class ActorContext(
    /** When the message was sent. */
    val actorToldTimestamp: Timestamp,
    /** When this actor received the message. Assigned later. */
    var actorReceivedTimestamp: Timestamp = Timestamp(0L)
)
