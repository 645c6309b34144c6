/*
 * Reports Akka actor activity to Takipi as metrics and threshold events. The auxiliary
 * constructors chain from a `Config` down to an API instance, settings, registered threshold
 * MBeans and a metadata accessor, and all metrics and fixed events are created once when the
 * instance is built. Each message passes through three hooks on one context object: `actorTold`
 * counts it into the mailbox and stamps the send time, `actorReceived` measures time in the
 * mailbox and stamps the receive time, and `actorCompleted` measures processing from that second
 * stamp. So `actorReceived` must run before `actorCompleted` for the same context. Named traces
 * get their own metrics and event, created lazily in a concurrent map.
 */
package com.typesafe.cinnamon.takipi

import akka.instrument.Instrumentation
import com.typesafe.config.Config
import akka.actor.{ ActorRef, ActorSystem }
import com.typesafe.cinnamon.integration.common._
import com.typesafe.cinnamon.integration.common.mbean._
import akka.event.Logging.{ Error => ErrorEvent, Warning }
import com.typesafe.cinnamon.akka.{ ActorConfiguration, CinnamonInstrumentation }
import com.typesafe.cinnamon.trace.DefaultTracer.{ SpanTime, Spans }
import com.typesafe.cinnamon.Timestamp
import com.takipi.sdk.v1.api.core.events.TakipiEvent
import com.takipi.sdk.v1.api.core.metrics._

class TakipiInstrumentation(takipiApi: TakipiAPI, settings: TakipiInstrumentation.Settings,
  val thresholdMbeansMap: Map[String, ThresholdSettingsMBean], val actorMetadata: TakipiMetadataAccessor) extends CinnamonInstrumentation {
  import TakipiInstrumentation._

  /**
   * Builds the metadata accessor from the actor configuration and the same API instance that
   * creates the metrics.
   */
  def this(takipiApi: TakipiAPI, settings: TakipiInstrumentation.Settings, actorConfig: ActorConfiguration, thresholdMbeansMap: Map[String, ThresholdSettingsMBean]) =
    this(takipiApi, settings, thresholdMbeansMap, new TakipiMetadataAccessor(takipiApi, actorConfig))

  /**
   * The API is created with the framework id and debug flag that `Settings` reads from config.
   */
  def this(apiFactory: TakipiAPIFactory, settings: TakipiInstrumentation.Settings, actorConfig: ActorConfiguration, thresholdMbeansMap: Map[String, ThresholdSettingsMBean]) =
    this(apiFactory.create(settings.frameworkId, settings.enableDebug), settings, actorConfig, thresholdMbeansMap)

  /**
   * The `cinnamon.takipi` section is read twice: once for settings, and once to register threshold
   * MBeans under the `threshold-values` handle.
   */
  def this(apiFactory: TakipiAPIFactory, config: Config) =
    this(apiFactory, new TakipiInstrumentation.Settings(config.getConfig("cinnamon.takipi")),
      new ActorConfiguration(config),
      MBeansHandler.registerThresholdMBeans(config.getConfig("cinnamon.takipi"), TakipiInstrumentation.thresholdConfigHandle))

  def this(config: Config) = this(TakipiAPIFactory.apply, config)

  /**
   * Each metric is created once per instance and shared by all actors; the actor's `takipiContext`
   * passed to every update separates the values.
   */
  val runningActorsCountMetric = takipiApi.createCountMetric("CountRunningActors",
    "Running Actors", TakipiMetricUnit.CUSTOM, Some("actor"), Some("actors"))
  val mailboxSizeMaxMetric = takipiApi.createMaxMetric("MaxMailboxSize",
    "Mailbox Max", TakipiMetricUnit.CUSTOM, Some("msg"), Some("msgs"))
  val mailboxSizeAverageMetric = takipiApi.createAverageMetric("AverageMailboxSize",
    "Mailbox Avg.", TakipiMetricUnit.CUSTOM, Some("msg"), Some("msgs"))
  val processedMessageCountMetric = takipiApi.createCountMetric("CountProcessedMessages",
    "Processed Messages", TakipiMetricUnit.CUSTOM, Some("msg"), Some("msgs"))
  val timeInMailboxAverageMetric = takipiApi.createAverageMetric("AverageTimeInMailboxNanoSeconds",
    "Time in Mailbox Avg.", TakipiMetricUnit.NANOSECONDS, None, None)
  val timeInMailboxMaxMetric = takipiApi.createMaxMetric("MaxTimeInMailboxNanoSeconds",
    "Time in Mailbox Max", TakipiMetricUnit.NANOSECONDS, None, None)
  val processingTimeAverageMetric = takipiApi.createAverageMetric("AverageProcessingTimeNanoSeconds",
    "Processing Time Avg.", TakipiMetricUnit.NANOSECONDS, None, None)
  val processingTimeMaxMetric = takipiApi.createMaxMetric("MaxProcessingTimeNanoSeconds",
    "Processing Time Max", TakipiMetricUnit.NANOSECONDS, None, None)
  val unhandledMessageEvent = takipiApi.createEvent("UnhandledMessage")
  val deadLetterEvent = takipiApi.createEvent("DeadLetter")
  val mailboxSizeEvent = takipiApi.createEvent("MailboxSize")
  val timeInMailboxEvent = takipiApi.createEvent("TimeInMailbox")
  val processingTimeEvent = takipiApi.createEvent("ProcessingTime")

  /**
   * Concurrent map keyed by trace name, so trace hooks running on different threads share one
   * `TraceMetrics` per name.
   */
  val traceMetricsMap = scala.collection.concurrent.TrieMap[String, TraceMetrics]()

  override def systemStarted(system: ActorSystem): Unit = ()
  override def systemShutdown(system: ActorSystem): Unit = ()

  /**
   * Metadata is attached here so that the later hooks can find it through `extractFrom`.
   */
  override def actorCreated(actorRef: ActorRef): Unit =
    actorMetadata.attachTo(actorRef)

  override def actorStarted(actorRef: ActorRef): Unit = {
    // Actors without attached metadata get null, and fall through to the null check.
    val metadata = actorMetadata.extractFrom(actorRef)
    if (metadata != null) { runningActorsCountMetric.increment(metadata.takipiContext, 1) }
  }

  override def actorStopped(actorRef: ActorRef): Unit = {
    val metadata = actorMetadata.extractFrom(actorRef)
    // Paired with the +1 in `actorStarted`, so the count is actors started minus actors stopped.
    if (metadata != null) { runningActorsCountMetric.increment(metadata.takipiContext, -1) }
  }

  override def actorTold(receiver: ActorRef, message: Any, sender: ActorRef): AnyRef = {
    val actorMetadata = this.actorMetadata.extractFrom(receiver)

    if (actorMetadata != null) {
      // track mailbox size
      val newSize = actorMetadata.mailboxSize.addAndGet(1)
      // A threshold of 0 or less disables the event. With a threshold of 100, the tell that brings
      // the size to 100 fires it, and so does each later tell while the size stays at or above
      // 100.
      if (actorMetadata.settings.mailboxSizeThreshold > 0 && newSize >= actorMetadata.settings.mailboxSizeThreshold) {
        mailboxSizeEvent.fire(
          takipiApi.createEventFireOptions(
            settings.forceSnapshot,
            Seq(MailboxSizeLimitEvent(receiver.toString, newSize, actorMetadata.settings.mailboxSizeThreshold))))
      }
      val currentContext = actorMetadata.takipiContext
      mailboxSizeMaxMetric.update(currentContext, newSize)
      mailboxSizeAverageMetric.update(currentContext, newSize)

      // Spans are captured on the sending thread so the receiver can resume the trace. The
      // comparison is by reference against the shared empty value.
      val spans = tracer.getSpans
      if (spans ne Spans.empty)
        new ActorTraceContext(Timestamp.now, spans)
      else
        new ActorContext(Timestamp.now)
    } else {
      // Actors without metadata get the shared empty context, which the later hooks recognise by
      // reference.
      Instrumentation.EmptyContext
    }
  }

  override def actorReceived(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = {
    val actorMetadata = this.actorMetadata.extractFrom(actorRef)
    if (actorMetadata != null) {
      // Decremented even when the context is empty, keeping the count balanced with `actorTold`.
      actorMetadata.mailboxSize.addAndGet(-1) // adjust mailbox size
      if (context ne Instrumentation.EmptyContext) {
        val receivedTime = Timestamp.now
        val actorContext = context.asInstanceOf[ActorContext]
        // The stamp is stored on the context object itself, and `actorCompleted` reads it from
        // there.
        actorContext.actorReceivedTimestamp = receivedTime
        // Example: a message received 250 ms after the tell, with a threshold of 200, gives 250 >=
        // 200, so the event fires with `currentMillis` 250.
        val timeInMailbox = receivedTime - actorContext.actorToldTimestamp

        if (actorMetadata.settings.timeInMailboxMillisThreshold > 0 && timeInMailbox.toMillis >= actorMetadata.settings.timeInMailboxMillisThreshold) {
          timeInMailboxEvent.fire(
            takipiApi.createEventFireOptions(
              settings.forceSnapshot,
              Seq(TimeInMailboxLimitEvent(actorRef.toString, message, timeInMailbox.toMillis, actorMetadata.settings.timeInMailboxMillisThreshold))))
        }
        val currentContext = actorMetadata.takipiContext
        // Metrics record nanoseconds, while threshold events compare and report milliseconds.
        timeInMailboxAverageMetric.update(currentContext, timeInMailbox.toNanos)
        timeInMailboxMaxMetric.update(currentContext, timeInMailbox.toNanos)

        // Restore the tracing context if actor needs to continue the trace in its processing logic
        context match {
          // Spans restored here stay set until `clearContext` clears them.
          case ac: ActorTraceContext => tracer.setSpans(ac.spans)
          case _                     =>
        }
      }
    }
  }

  override def actorCompleted(actorRef: ActorRef, message: Any, sender: ActorRef, context: AnyRef): Unit = {
    val actorMetadata = this.actorMetadata.extractFrom(actorRef)
    // The processing time depends on the receive stamp that `actorReceived` wrote into this
    // context.
    if (actorMetadata != null && (context ne Instrumentation.EmptyContext)) {
      val completedTime = Timestamp.now
      val actorContext = context.asInstanceOf[ActorContext]
      val receivedTime = actorContext.actorReceivedTimestamp
      val processingTime = completedTime - receivedTime
      if (actorMetadata.settings.processingTimeMillisThreshold > 0 && processingTime.toMillis >= actorMetadata.settings.processingTimeMillisThreshold) {
        processingTimeEvent.fire(
          takipiApi.createEventFireOptions(
            settings.forceSnapshot,
            Seq(ProcessingTimeLimitEvent(actorRef.toString, message, processingTime.toMillis, actorMetadata.settings.processingTimeMillisThreshold))))
      }
      val currentContext = actorMetadata.takipiContext
      processingTimeAverageMetric.update(currentContext, processingTime.toNanos)
      processingTimeMaxMetric.update(currentContext, processingTime.toNanos)
      // Processed messages are counted only for actors with metadata and a non-empty context.
      processedMessageCountMetric.increment(currentContext, 1)
    }
  }

  override def clearContext(): Unit = tracer.clearSpans()

  /**
   * The returned `TraceInfo` comes back as `info` in `traceEnded`. `getOrElseUpdate` creates the
   * trace's metrics only the first time a name is seen.
   */
  override protected def traceStarted(name: String, startTime: Long): AnyRef =
    // The map gives null when no threshold MBean was registered under this trace name, and
    // traceEnded then fires no event for it.
    TraceInfo(
      traceMetricsMap.getOrElseUpdate(name, TraceMetrics(takipiApi, name)),
      thresholdMbeansMap(name))

  override protected def traceEnded(name: String, span: SpanTime, info: AnyRef) = {
    val traceTimeNanos = span.totalNanos
    // `currentActorRef` comes from the base class. Metrics are recorded only when that actor has
    // metadata, but the threshold event does not need it.
    val actorMetadata = this.actorMetadata.extractFrom(currentActorRef)

    info match {
      case TraceInfo(metrics, traceSettings) =>
        if (actorMetadata != null) {
          val context = actorMetadata.takipiContext
          metrics.averageMetric.update(context, traceTimeNanos)
          metrics.maxMetric.update(context, traceTimeNanos)
        }
        // Unlike the actor thresholds, there is no positive check here, so a threshold of 0 fires
        // the event on every trace.
        if (traceSettings != null && span.totalMillis >= traceSettings.getThresholdTimeMillis)
          metrics.event.fire(
            takipiApi.createEventFireOptions(
              settings.forceSnapshot,
              Seq(TraceLimitEvent(currentActorRef.toString, span.totalMillis, traceSettings.getThresholdTimeMillis))))
      // Any other kind of info is ignored.
      case _ =>
    }
  }

  /**
   * Fires for every unhandled message, with no threshold; the sender and receiver are reported by
   * `toString`.
   */
  override def eventUnhandled(actorRef: ActorRef, message: Any, sender: ActorRef) =
    unhandledMessageEvent.fire(
      takipiApi.createEventFireOptions(
        settings.forceSnapshot,
        Seq(UnhandledEvent(actorRef.toString, sender.toString, message))))

  /**
   * Error and warning log events, like actor failures, are not reported.
   */
  override def eventLogError(actorRef: ActorRef, error: ErrorEvent): Unit = ()

  override def eventLogWarning(actorRef: ActorRef, warning: Warning): Unit = ()

  override def eventDeadLetter(actorRef: ActorRef, message: Any, sender: ActorRef) =
    deadLetterEvent.fire(
      takipiApi.createEventFireOptions(
        settings.forceSnapshot,
        Seq(DeadLetterEvent(actorRef.toString, sender.toString, message))))

  override def eventActorFailure(actorRef: ActorRef, cause: Throwable) = ()
}

object TakipiInstrumentation {
  /**
   * Config key under `cinnamon.takipi` whose values `MBeansHandler` registers as threshold MBeans.
   */
  final val thresholdConfigHandle = "threshold-values"

  /**
   * Pairs a trace's metrics with its threshold MBean and stays opaque outside this object.
   */
  private case class TraceInfo(metrics: TraceMetrics, settings: ThresholdSettingsMBean)

  class TraceMetrics(
    val averageMetric: TakipiAverageMetric,
    val maxMetric: TakipiMaxMetric,
    val event: TakipiEvent)

  object TraceMetrics {
    /**
     * Example: the name "checkout" yields the metrics "checkoutAverageTraceTimeNanoSeconds" and
     * "checkoutMaxTraceTimeNanoSeconds" and the event "checkoutTraceTime". Each call creates new
     * objects, so callers go through `traceMetricsMap`.
     */
    def apply(takipiApi: TakipiAPI, name: String): TraceMetrics =
      new TraceMetrics(
        takipiApi.createAverageMetric(name + "AverageTraceTimeNanoSeconds",
          "Trace \"" + name + "\" Time Avg.", TakipiMetricUnit.NANOSECONDS, None, None),
        takipiApi.createMaxMetric(name + "MaxTraceTimeNanoSeconds",
          "Trace \"" + name + "\" Time Max", TakipiMetricUnit.NANOSECONDS, None, None),
        takipiApi.createEvent(name + "TraceTime"))
  }

  /**
   * Keys are read relative to `cinnamon.takipi`; Typesafe Config throws if any of them is missing.
   */
  class Settings(config: Config) {
    val frameworkId = config.getString("framework-id")
    val enableDebug = config.getBoolean("debug")
    val forceSnapshot = config.getBoolean("force-snapshot")
  }
}

/**
 * Payloads attached to fired events; `actorPath` holds the actor ref's `toString`, `current` the
 * pending message count and `limit` the configured threshold.
 */
case class MailboxSizeLimitEvent(actorPath: String, current: Int, limit: Int)
case class TimeInMailboxLimitEvent(actorPath: String, message: Any, currentMillis: Long, limitMillis: Long)
case class ProcessingTimeLimitEvent(actorPath: String, message: Any, currentMillis: Long, limitMillis: Long)
case class TraceLimitEvent(actorPath: String, traceMillis: Long, limitMillis: Long)
case class UnhandledEvent(actorPath: String, senderPath: String, message: Any)
case class DeadLetterEvent(actorPath: String, senderPath: String, message: Any)
