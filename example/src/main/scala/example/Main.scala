package example

import java.util.concurrent.{ Executors, TimeUnit }
import akka.actor.{ ActorRef, ActorRefWithCell, ExtendedActorSystem, Props }
import akka.instrument.Instrumentation
import com.typesafe.cinnamon.akka.{ ActorRefInstrumentation, Tracer }
import com.typesafe.cinnamon.takipi.TakipiInstrumentation
import com.typesafe.config.ConfigFactory

class Cashier
class Stock
class Audit

/**
 * Does the host's part: builds the instrumentations, installs them in a system and calls their
 * hooks in the host's order for a few actors, so that the SDK's debug output shows every report.
 */
object Main {
  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    val instrumentations = Seq(new ActorRefInstrumentation, new TakipiInstrumentation(config))
    val system = new ExtendedActorSystem(instrumentations)
    def each(hook: Instrumentation ⇒ Unit): Unit = instrumentations.foreach(hook)
    val dispatcher = Executors.newSingleThreadExecutor()

    def actorOf(name: String, clazz: Class[_]): ActorRef = {
      val ref = new ActorRefWithCell(s"akka://example/user/$name", Props(clazz))
      each(_.actorCreated(ref))
      each(_.actorStarted(ref))
      ref
    }

    // Told on the sender's thread; received, run and completed on the dispatcher's.
    def tell(receiver: ActorRef, message: Any, sender: ActorRef = ActorRef.noSender)(behaviour: ⇒ Unit): Unit = {
      val contexts = instrumentations.map(_.actorTold(receiver, message, sender))
      dispatcher.execute { () ⇒
        instrumentations.zip(contexts).foreach { case (i, c) ⇒ i.actorReceived(receiver, message, sender, c) }
        behaviour
        instrumentations.zip(contexts).foreach { case (i, c) ⇒ i.actorCompleted(receiver, message, sender, c) }
        each(_.clearContext())
      }
    }

    each(_.systemStarted(system))
    val cashier = actorOf("cashier", classOf[Cashier])
    val stock = actorOf("stock", classOf[Stock])
    val audit = actorOf("audit", classOf[Audit])

    // Audit is not instrumented: nothing is reported for it. Its slow message holds the dispatcher,
    // so the cashier's mailbox grows past its threshold and its messages wait in it too long.
    tell(audit, "record")(Thread.sleep(30))
    tell(cashier, "scan")(Thread.sleep(25))
    tell(cashier, "scan")(())
    tell(cashier, "refund", stock) { each(_.eventUnhandled(cashier, "refund", stock)) }
    // A trace started by the sender around its tell and ended by the receiver on the dispatcher.
    Tracer(system).start("checkout") {
      tell(cashier, "pay") { Thread.sleep(35); Tracer(system).end("checkout") }
    }
    // The SDK prints a metric's updates at most once a second: wait, so that the stock's show too.
    dispatcher.submit[Unit](() ⇒ ()).get()
    Thread.sleep(1100)
    // Over the checkout trace threshold, under Stock's own processing-time threshold.
    tell(stock, "reserve") { Tracer(system).wrap("checkout") { Thread.sleep(40) } }

    dispatcher.shutdown()
    dispatcher.awaitTermination(10, TimeUnit.SECONDS)
    each(_.actorStopped(stock))
    each(_.eventDeadLetter(stock, "restock", cashier))
    Seq(cashier, audit).foreach(ref ⇒ each(_.actorStopped(ref)))
    each(_.systemShutdown(system))
  }
}
