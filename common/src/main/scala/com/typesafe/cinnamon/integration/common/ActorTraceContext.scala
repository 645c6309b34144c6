package com.typesafe.cinnamon.integration.common

import com.typesafe.cinnamon.Timestamp

/**
 * Allows tracking actor times. Needs to be initialized with the Spans even if empty.
 */
class ActorTraceContext(
    _actorToldTimestamp: Timestamp,
    val spans: com.typesafe.cinnamon.trace.DefaultTracer.Spans)
  extends ActorContext(_actorToldTimestamp)
