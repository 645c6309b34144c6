/*
 * Records which actor is processing a message on the current thread: actorReceived stores that
 * actor in a thread-local, and clearContext resets it to noSender, which currentActorRef then
 * reports.
 */
package com.typesafe.cinnamon.akka

import akka.actor.ActorRef
import akka.instrument.EmptyInstrumentation

class ActorRefInstrumentation extends EmptyInstrumentation {
  import ActorRefInstrumentation._

  override def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = {
    threadActorRef.set(actorRef)
  }

  override def clearContext(): Unit = {
    threadActorRef.set(ActorRef.noSender)
  }
}

object ActorRefInstrumentation {
  // Actor whose message is being processed on the current thread, or noSender
  private val threadActorRef: ThreadLocal[ActorRef] = new ThreadLocal[ActorRef]() {
    // Threads that never ran actorReceived read noSender instead of null.
    override def initialValue() = ActorRef.noSender
  }
  def currentActorRef: ActorRef = threadActorRef.get
}
