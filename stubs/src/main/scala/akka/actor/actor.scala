// Stand-in for the host's actor types (Akka with an instrumentation interface, not used here):
// only what the plug-in calls, so that its code can be built and its hooks called.
package akka.actor

import scala.collection.mutable
import akka.instrument.Instrumentation

abstract class ActorRef {
  def path: String
  override def toString: String = s"Actor[$path]"
}

object ActorRef {
  final val noSender: ActorRef = null
}

final case class Props(actorClass: Class[_])

final class Cell(val props: Props)

/** A local actor's ref: its cell holds the props, and the instrumentation keeps its metadata on it. */
class ActorRefWithCell(val path: String, props: Props) extends ActorRef {
  val underlying: Cell = new Cell(props)
  @volatile var metadata: AnyRef = _
}

abstract class ActorSystem {
  def registerExtension[T <: Extension](ext: ExtensionId[T]): T
}

/** A system with the instrumentations installed in it, each extension made once. */
class ExtendedActorSystem(val instrumentations: Seq[Instrumentation]) extends ActorSystem {
  private val extensions = mutable.Map.empty[ExtensionId[_], Extension]

  def registerExtension[T <: Extension](ext: ExtensionId[T]): T = extensions.synchronized {
    extensions.getOrElseUpdate(ext, ext.createExtension(this)).asInstanceOf[T]
  }
}

trait Extension

trait ExtensionId[T <: Extension] {
  def apply(system: ActorSystem): T = system.registerExtension(this)
  def createExtension(system: ExtendedActorSystem): T
}

trait ExtensionIdProvider {
  def lookup(): ExtensionId[_ <: Extension]
}
