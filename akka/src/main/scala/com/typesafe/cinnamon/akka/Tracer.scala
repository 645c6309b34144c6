/*
 * Akka extension that gives each actor system the tracer of its installed CinnamonInstrumentation,
 * or a no-op tracer if none is found.
 */
package com.typesafe.cinnamon.akka

import akka.actor._
import akka.instrument.Instrumentation

object Tracer extends ExtensionId[TracerExtension] with ExtensionIdProvider {
  def createExtension(system: ExtendedActorSystem): TracerExtension =
    Instrumentation.find[CinnamonInstrumentation](system).fold(EmptyTrace: TracerExtension)(_.getTracer)
  def lookup(): ExtensionId[TracerExtension] = Tracer

  // Used when no CinnamonInstrumentation is installed: runs bodies without tracing
  private val EmptyTrace: TracerExtension = new TracerExtension {
    // Each body is by-name and runs exactly once, without any span recorded.
    def wrap[T](name: String)(body: => T): T = body
    def start[T](name: String)(body: => T): T = body
    def end(name: String): Unit = ()
  }
}
