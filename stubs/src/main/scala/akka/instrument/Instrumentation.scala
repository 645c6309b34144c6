// Stand-in for the host's instrumentation interface (Akka, not used here): the hooks the host calls
// as actors are created, told, receive, complete and stop.
package akka.instrument

import scala.reflect.ClassTag
import akka.actor.{ ActorRef, ActorSystem, ExtendedActorSystem }
import akka.event.Logging.{ Error, Warning }

abstract class Instrumentation {
  /** This instrumentation as the given class, or null when it is not one. */
  def access[T <: Instrumentation](instrumentationClass: Class[T]): T

  def systemStarted(system: ActorSystem): Unit
  def systemShutdown(system: ActorSystem): Unit
  def actorCreated(actorRef: ActorRef): Unit
  def actorStarted(actorRef: ActorRef): Unit
  def actorStopped(actorRef: ActorRef): Unit
  /** Returns the context that the host hands back to actorReceived and actorCompleted. */
  def actorTold(receiver: ActorRef, message: Any, sender: ActorRef): AnyRef
  def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit
  def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit
  def clearContext(): Unit
  def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef): Unit
  def eventLogError(actorRef: ActorRef, error: Error): Unit
  def eventLogWarning(actorRef: ActorRef, warning: Warning): Unit
  def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef): Unit
  def eventActorFailure(actorRef: ActorRef, cause: Throwable): Unit
}

object Instrumentation {
  object EmptyContext

  /** The first instrumentation installed in the system that is a T. */
  def find[T <: Instrumentation](system: ExtendedActorSystem)(implicit tag: ClassTag[T]): Option[T] =
    system.instrumentations.iterator
      .map(_.access(tag.runtimeClass.asInstanceOf[Class[T]]))
      .find(_ != null)
}

class EmptyInstrumentation extends Instrumentation {
  def access[T <: Instrumentation](instrumentationClass: Class[T]): T =
    (if (instrumentationClass.isInstance(this)) this else null).asInstanceOf[T]

  def systemStarted(system: ActorSystem): Unit = ()
  def systemShutdown(system: ActorSystem): Unit = ()
  def actorCreated(actorRef: ActorRef): Unit = ()
  def actorStarted(actorRef: ActorRef): Unit = ()
  def actorStopped(actorRef: ActorRef): Unit = ()
  def actorTold(receiver: ActorRef, message: Any, sender: ActorRef): AnyRef = Instrumentation.EmptyContext
  def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = ()
  def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = ()
  def clearContext(): Unit = ()
  def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def eventLogError(actorRef: ActorRef, error: Error): Unit = ()
  def eventLogWarning(actorRef: ActorRef, warning: Warning): Unit = ()
  def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef): Unit = ()
  def eventActorFailure(actorRef: ActorRef, cause: Throwable): Unit = ()
}
