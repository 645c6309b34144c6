/*
 * Base instrumentation whose tracer forwards span starts and ends to the abstract traceStarted and
 * traceEnded, so a subclass only implements those two hooks. It also exposes the current thread's
 * actor and answers access lookups.
 */
package com.typesafe.cinnamon.akka

import akka.actor.ActorRef
import akka.instrument.Instrumentation

import com.typesafe.cinnamon.trace.DefaultTracer

abstract class CinnamonInstrumentation extends Instrumentation {
  // Tracer that delegates span start and end to this instrumentation
  final val tracer: DefaultTracer = new DefaultTracer with TracerExtension {
    def started(name: String, startTime: Long): AnyRef =
      traceStarted(name, startTime)
    def ended(name: String, span: DefaultTracer.SpanTime, info: AnyRef): Unit =
      traceEnded(name, span, info)
  }
  /**
   * The cast cannot fail, because tracer's type already mixes in TracerExtension.
   */
  def getTracer: TracerExtension = tracer.asInstanceOf[TracerExtension]

  override def access[T <: Instrumentation](instrumentationClass: Class[T]): T = {
    // Returns null when this instance is not of the requested class, so callers must check for it.
    if (instrumentationClass.isInstance(this)) this.asInstanceOf[T] else null.asInstanceOf[T]
  }

  def currentActorRef: ActorRef =
    ActorRefInstrumentation.currentActorRef

  protected def traceStarted(name: String, startTime: Long): AnyRef

  protected def traceEnded(name: String, span: DefaultTracer.SpanTime, info: AnyRef): Unit
}
