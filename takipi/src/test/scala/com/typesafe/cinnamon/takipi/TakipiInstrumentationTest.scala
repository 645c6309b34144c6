/*
 * Drives TakipiInstrumentation through the host's hooks and checks the metric updates and events
 * it sends to Takipi. RecordingAPI overrides the metric, context and event factories, so every
 * update and firing is queued under its name for the assertions. Host pairs an
 * ActorRefInstrumentation with the Takipi one in a system and creates actors. It feeds each
 * instrumentation the context that its own actorTold returned. Worker is the only class the config
 * lists, with a threshold of 2 messages and 50ms for both times.
 */
package com.typesafe.cinnamon.takipi

import java.io.{ ByteArrayOutputStream, PrintStream }
import java.lang.management.ManagementFactory
import java.util.concurrent.ConcurrentLinkedQueue
import javax.management.{ Attribute, ObjectName }
import scala.collection.JavaConverters._
import akka.actor.{ ActorRef, ActorRefWithCell, ExtendedActorSystem, Props }
import akka.instrument.Instrumentation
import com.takipi.sdk.v1.api.Takipi
import com.takipi.sdk.v1.api.core.contexts.TakipiContext
import com.takipi.sdk.v1.api.core.events.{ TakipiEvent, TakipiEventFireOptions }
import com.takipi.sdk.v1.api.core.metrics._
import com.typesafe.cinnamon.akka.{ ActorRefInstrumentation, Tracer }
import com.typesafe.cinnamon.trace.DefaultTracer
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class Worker
class Unlisted

/** Records what the instrumentation reports, Takipi being the outside service. */
class RecordingAPI extends DefaultTakipiAPI(Takipi.create("tests")) {
  /**
   * Each update is kept as the metric name, the context's toString (the actor's simple class name)
   * and the value. The queues are concurrent because receive runs the hooks on another thread.
   */
  val updates = new ConcurrentLinkedQueue[(String, String, Double)]
  /**
   * Fired events are kept with their options, and events reads the extra context from these.
   */
  val fired = new ConcurrentLinkedQueue[(String, TakipiEventFireOptions)]

  /**
   * One recorder serves every metric kind. An increment is recorded as an update by its amount, so
   * count metrics show values such as 1.0 and -1.0.
   */
  class Recorder(name: String) extends TakipiMaxMetric with TakipiAverageMetric with TakipiCountMetric {
    def update(context: TakipiContext, value: Double): Unit = updates.add((name, context.toString, value))
    def increment(context: TakipiContext): Unit = increment(context, 1)
    def increment(context: TakipiContext, value: Int): Unit = update(context, value)
    def getOptions: TakipiMetricOptions = null
    def clear(context: TakipiContext): Unit = ()
  }

  override def createMaxMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]) = new Recorder(name)
  override def createAverageMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]) = new Recorder(name)
  override def createCountMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]) = new Recorder(name)
  /**
   * The context prints as the class's simple name, which the trace-metric test checks.
   */
  override def createContext(clazz: Class[_]): TakipiContext = new TakipiContext {
    def dispose(): Unit = ()
    override def toString = clazz.getSimpleName
  }
  /**
   * Both fire overloads end in the recording one, so a firing with default options is queued too.
   */
  override def createEvent(name: String): TakipiEvent = new TakipiEvent {
    def fire() = fire(TakipiEventFireOptions.DEFAULT)
    def fire(options: TakipiEventFireOptions) = { fired.add((name, options)); null }
  }

  /**
   * Values of one metric, in update order.
   */
  def values(metric: String): Seq[Double] = updates.asScala.toSeq.filter(_._1 == metric).map(_._3)
  /**
   * The extra context of each firing of one event, as one Seq per firing.
   */
  def events(event: String): Seq[Seq[AnyRef]] = fired.asScala.toSeq.filter(_._1 == event).map(_._2.getExtraContext.asScala.toSeq)
}

class TakipiInstrumentationTest {
  /**
   * thresholdValues fills the threshold-values object for trace thresholds, and takipi replaces
   * the head of the takipi section, so a test can drop framework-id or switch debug on.
   */
  def config(thresholdValues: String = "", takipi: String = "framework-id = tests, debug = off, force-snapshot = true") =
    ConfigFactory.parseString(s"""
      cinnamon.actors {
        "com.typesafe.cinnamon.takipi.Worker" {
          instrumented = true
          thresholds { mailbox-size = 2, time-in-mailbox = 50ms, processing-time = 50ms }
        }
      }
      cinnamon.takipi { $takipi, threshold-values { $thresholdValues } }""")

  /** Calls the hooks as the host does: tell on this thread, the rest on a dispatcher thread. */
  class Host(thresholdValues: String = "") {
    val api = new RecordingAPI
    /**
     * The factory ignores framework-id and debug and hands back the recording API, so metrics and
     * events go to the recorder.
     */
    val takipi = new TakipiInstrumentation(new TakipiAPIFactory {
      def create(frameworkId: String, debugEnabled: Boolean) = api
    }, config(thresholdValues))
    /**
     * ActorRefInstrumentation comes first, so contexts(1) in the tests is the one the Takipi
     * instrumentation returned.
     */
    val instrumentations = Seq(new ActorRefInstrumentation, takipi)
    val system = new ExtendedActorSystem(instrumentations)

    def actorOf(clazz: Class[_]): ActorRef = {
      // The path test/<simple name> makes the ref print as Actor[test/Worker], which is the string
      // the events carry.
      val ref = new ActorRefWithCell("test/" + clazz.getSimpleName, Props(clazz))
      instrumentations.foreach(_.actorCreated(ref))
      instrumentations.foreach(_.actorStarted(ref))
      ref
    }

    /**
     * Returns one context per instrumentation, in their order, for receive to hand back.
     */
    def tell(receiver: ActorRef, message: Any): Seq[AnyRef] =
      instrumentations.map(_.actorTold(receiver, message, ActorRef.noSender))

    def receive(receiver: ActorRef, message: Any, contexts: Seq[AnyRef])(behaviour: ⇒ Unit = ()): Unit = {
      // The thread is joined before returning, so everything it reported is queued by the time the
      // assertions run.
      val dispatcher = new Thread(() ⇒ {
        instrumentations.zip(contexts).foreach { case (i, c) ⇒ i.actorReceived(receiver, message, ActorRef.noSender, c) }
        behaviour
        instrumentations.zip(contexts).foreach { case (i, c) ⇒ i.actorCompleted(receiver, message, ActorRef.noSender, c) }
        instrumentations.foreach(_.clearContext())
      })
      dispatcher.start()
      dispatcher.join()
    }
  }

  /**
   * The takipi section lacks framework-id, so construction fails with a message that names it.
   */
  @Test def aConfigWithoutFrameworkIdFailsConstruction(): Unit =
    try {
      new TakipiInstrumentation(config(takipi = "debug = off, force-snapshot = false"))
      fail("constructed without framework-id")
    } catch { case e: RuntimeException ⇒ assertTrue(e.getMessage, e.getMessage.contains("framework-id")) }

  /**
   * Unlisted matches no entry: the ref gets no metadata, the Takipi actorTold returns
   * EmptyContext, and nothing is reported from creation to stop.
   */
  @Test def anUninstrumentedActorGetsNoMetadataAndNoReports(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Unlisted])
    assertNull(host.takipi.actorMetadata.extractFrom(ref))
    val contexts = host.tell(ref, "m")
    assertSame(Instrumentation.EmptyContext, contexts(1))
    host.receive(ref, "m", contexts)()
    host.instrumentations.foreach(_.actorStopped(ref))
    assertTrue(host.api.updates.isEmpty)
    assertTrue(host.api.fired.isEmpty)
  }

  /**
   * Creation adds 1 to CountRunningActors and stop adds -1, and both arrive as updates.
   */
  @Test def runningActorsGoUpOnStartAndDownOnStop(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Worker])
    host.instrumentations.foreach(_.actorStopped(ref))
    assertEquals(Seq(1.0, -1.0), host.api.values("CountRunningActors"))
  }

  /**
   * Tells a, b and c give mailbox sizes 1, 2 and 3. Receiving a lowers the size to 2 without a
   * report, and d brings it back to 3. With a threshold of 2, the event fires at 2 and at each 3,
   * carrying the size and the threshold.
   */
  @Test def mailboxSizeIsTrackedAndItsEventFiresAtAndAboveTheThreshold(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Worker])
    val first = host.tell(ref, "a")
    host.tell(ref, "b")
    host.tell(ref, "c")
    host.receive(ref, "a", first)()
    host.tell(ref, "d")
    assertEquals(Seq(1.0, 2.0, 3.0, 3.0), host.api.values("MaxMailboxSize"))
    assertEquals(Seq(1.0, 2.0, 3.0, 3.0), host.api.values("AverageMailboxSize"))
    val path = ref.toString
    assertEquals(Seq(MailboxSizeLimitEvent(path, 2, 2), MailboxSizeLimitEvent(path, 3, 2), MailboxSizeLimitEvent(path, 3, 2)),
      host.api.events("MailboxSize").flatten)
  }

  /**
   * slow waits 60ms in the mailbox and runs for 60ms, over both 50ms thresholds, while fast is
   * received and run at once. Metrics are in nanoseconds, so 60ms is at least 60e6, while the
   * events carry milliseconds and the 50 threshold.
   */
  @Test def timeInMailboxAndProcessingTimeAreReportedInNanosAndOverTheirThresholds(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Worker])
    val slow = host.tell(ref, "slow")
    Thread.sleep(60)
    host.receive(ref, "slow", slow)(Thread.sleep(60))
    host.receive(ref, "fast", host.tell(ref, "fast"))()

    for (metric ← Seq("TimeInMailbox", "ProcessingTime")) {
      // The Max and Average metrics each get every measurement, one per message, in order.
      val Seq(slowNanos, fastNanos) = host.api.values("Average" + metric + "NanoSeconds")
      assertEquals(Seq(slowNanos, fastNanos), host.api.values("Max" + metric + "NanoSeconds"))
      assertTrue(slowNanos >= 60e6)
      assertTrue(fastNanos < 50e6)
    }
    // Each completed message counts 1.
    assertEquals(Seq(1.0, 1.0), host.api.values("CountProcessedMessages"))
    val Seq(Seq(TimeInMailboxLimitEvent(path, "slow", inMailbox, 50))) = host.api.events("TimeInMailbox")
    val Seq(Seq(ProcessingTimeLimitEvent(`path`, "slow", processing, 50))) = host.api.events("ProcessingTime")
    assertEquals(ref.toString, path)
    assertTrue(inMailbox >= 60 && processing >= 60)
  }

  /**
   * traceA starts with a 10s threshold from threshold-values, so its quick run fires nothing.
   * Lowering the threshold to 20 over JMX makes the 25ms run fire. traceB has no threshold value
   * and never fires, though both of its times are reported.
   */
  @Test def traceTimesAreReportedAndTheirJmxThresholdDecidesTheEvent(): Unit = {
    val host = new Host("traceA = 10s")
    val ref = host.actorOf(classOf[Worker])
    val tracer = Tracer(host.system)
    host.receive(ref, "m", host.tell(ref, "m")) { tracer.wrap("traceA")(()); tracer.wrap("traceB")(()) }
    assertEquals(Nil, host.api.events("traceATraceTime"))

    // The MBean is named after the threshold-values path, with the trace name as its type.
    ManagementFactory.getPlatformMBeanServer.setAttribute(
      new ObjectName("threshold-values:type=traceA"), new Attribute("ThresholdTimeMillis", 20L))
    host.receive(ref, "m", host.tell(ref, "m")) { tracer.wrap("traceA")(Thread.sleep(25)); tracer.wrap("traceB")(Thread.sleep(25)) }

    val Seq(quick, slow) = host.api.values("traceAAverageTraceTimeNanoSeconds")
    assertEquals(Seq(quick, slow), host.api.values("traceAMaxTraceTimeNanoSeconds"))
    assertTrue(quick < 20e6 && slow >= 25e6)
    // Trace metrics are reported under the receiving actor's class context.
    assertEquals(Seq("Worker", "Worker"), host.api.updates.asScala.toSeq.filter(_._1 == "traceAMaxTraceTimeNanoSeconds").map(_._2))
    val Seq(Seq(TraceLimitEvent(path, millis, 20))) = host.api.events("traceATraceTime")
    assertEquals(ref.toString, path)
    assertTrue(millis >= 25)
    assertEquals(2, host.api.values("traceBAverageTraceTimeNanoSeconds").size)
    assertEquals(Nil, host.api.events("traceBTraceTime"))
  }

  /**
   * start returns what the tell returns, so the contexts made while traceC was open carry it to
   * the receive thread, where end reports one trace time.
   */
  @Test def spansStartedBeforeATellEndInTheReceiverOnAnotherThread(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Worker])
    val tracer = Tracer(host.system)
    val contexts = tracer.start("traceC")(host.tell(ref, "m"))
    host.receive(ref, "m", contexts)(tracer.end("traceC"))
    assertEquals(1, host.api.values("traceCMaxTraceTimeNanoSeconds").size)
  }

  /**
   * Tracer(system) is the Takipi instrumentation's tracer when that is installed. Without it, the
   * tracer is not a DefaultTracer and wrap just returns its body's value.
   */
  @Test def tracerIsTheInstrumentationsOrPassesThroughWhereNoneIsInstalled(): Unit = {
    val host = new Host
    assertSame(host.takipi.getTracer, Tracer(host.system))
    val plain = Tracer(new ExtendedActorSystem(Seq(new ActorRefInstrumentation)))
    assertFalse(plain.isInstanceOf[DefaultTracer])
    assertEquals(42, plain.wrap("x")(42))
  }

  /**
   * Events carry the receiver and sender as printed refs, plus the message. force-snapshot = true
   * in the config sets that option on every firing.
   */
  @Test def unhandledMessagesAndDeadLettersCarryActorSenderAndMessage(): Unit = {
    val host = new Host
    val ref = host.actorOf(classOf[Worker])
    val sender = host.actorOf(classOf[Unlisted])
    host.takipi.eventUnhandled(ref, "u", sender)
    host.takipi.eventDeadLetter(ref, "d", sender)
    assertEquals(Seq(Seq(UnhandledEvent(ref.toString, sender.toString, "u"))), host.api.events("UnhandledMessage"))
    assertEquals(Seq(Seq(DeadLetterEvent(ref.toString, sender.toString, "d"))), host.api.events("DeadLetter"))
    assertTrue(host.api.fired.asScala.forall(_._2.getForceSnapshot))
  }

  /**
   * Built without a factory, the instrumentation uses the SDK itself. System.out is captured and
   * restored in finally. The debug lines name the metric with the full class name and print the
   * event's toString.
   */
  @Test def theRealSdkPrintsWhatIsReportedWithDebugOn(): Unit = {
    val out = new ByteArrayOutputStream
    val stdout = System.out
    System.setOut(new PrintStream(out, true))
    try {
      val takipi = new TakipiInstrumentation(config(takipi = "framework-id = debug-test, debug = on, force-snapshot = false"))
      val ref = new ActorRefWithCell("test/worker", Props(classOf[Worker]))
      takipi.actorCreated(ref)
      takipi.actorStarted(ref)
      takipi.eventDeadLetter(ref, "lost", ref)
    } finally System.setOut(stdout)
    val printed = out.toString
    assertTrue(printed, printed.contains("Updating CountRunningActors for com.typesafe.cinnamon.takipi.Worker"))
    assertTrue(printed, printed.contains("DeadLetterEvent(Actor[test/worker],Actor[test/worker],lost)"))
  }
}
