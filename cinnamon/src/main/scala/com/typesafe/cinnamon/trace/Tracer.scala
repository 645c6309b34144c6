/*
 * Times named spans per thread. DefaultTracer records a start time and a subclass-supplied info
 * object when a span is added, and on end builds a SpanTime and passes it to the subclass's ended
 * callback. Span maps live in a ThreadLocal keyed by tracer instance, so each tracer on each
 * thread sees only its own spans. getSpans and setSpans let a caller carry that map from one
 * thread to another.
 */
package com.typesafe.cinnamon.trace

import java.util.concurrent.TimeUnit._

/**
 * Base trait for tracing.
 */
trait Tracer {

  def wrap[T](name: String)(block: ⇒ T): T

  def start[T](name: String)(block: ⇒ T): T

  def end(name: String): Unit
}

object Tracer {
  /**
   * Each thread starts with an empty map; updates store a new immutable copy.
   */
  private val traceData: ThreadLocal[Map[Tracer, AnyRef]] = new ThreadLocal[Map[Tracer, AnyRef]] {
    override def initialValue = Map.empty[Tracer, AnyRef]
  }

  /**
   * The stored value is cast unchecked to T, so a mismatched type fails only where the result is
   * used.
   */
  def getData[T <: AnyRef](trace: Tracer, empty: T): T =
    traceData.get.getOrElse(trace, empty).asInstanceOf[T]

  def setData[T <: AnyRef](trace: Tracer, data: T): Unit =
    traceData.set(traceData.get.updated(trace, data))

}

object DefaultTracer {
  private val empty: Map[String, StartedSpan] = Map.empty[String, StartedSpan]

  private[DefaultTracer] class StartedSpan(val start: Long, val info: AnyRef)

  object Spans {
    final val empty = new Spans(Map.empty[String, StartedSpan])
  }

  class Spans(private[DefaultTracer] val data: Map[String, StartedSpan]) {
    def isEmpty: Boolean = data.isEmpty
  }

  object SpanTime {
    private val timeUnit = NANOSECONDS
  }

  case class SpanTime(start: Long, end: Long) {
    import SpanTime.timeUnit

    /**
     * An end of 0 yields 0; otherwise the difference is truncated, e.g. start 1,000,000 and end
     * 3,500,000 ns give 2 ms and 2500 µs.
     */
    def totalMillis: Long = if (end == 0) 0 else timeUnit.toMillis(end - start)

    def totalMicros: Long = if (end == 0) 0 else timeUnit.toMicros(end - start)

    def totalNanos: Long = if (end == 0) 0 else timeUnit.toNanos(end - start)
  }
}

/**
 * Base class for tracers.
 * The implementations classes should have a thread context propagation style (ie, follow a thread).
 */
abstract class DefaultTracer extends Tracer {
  import DefaultTracer._

  def wrap[T](name: String)(body: ⇒ T): T =
    try {
      add(name)
      body
    } finally {
      end(name)
    }

  /**
   * Unlike wrap, the finally drops the span without calling ended, so no timing is reported.
   */
  def start[T](name: String)(body: ⇒ T): T = {
    try {
      add(name)
      body
    } finally {
      remove(name)
    }
  }

  def end(name: String): Unit = {
    val traces = data
    val spanOption = traces.get(name)
    // An unknown or already-ended name is ignored, so a second end does nothing.
    if (spanOption.isDefined) {
      val startedSpan = spanOption.get
      data = traces - name
      val span = SpanTime(startedSpan.start, System.nanoTime)
      ended(name, span, startedSpan.info)
    }
  }

  final protected def data: Map[String, StartedSpan] = Tracer.getData(this, empty)

  final protected def data_=(value: Map[String, StartedSpan]): Unit = Tracer.setData(this, value)

  protected def add(name: String): Unit = {
    val startTime = System.nanoTime
    // Re-adding an open name overwrites its start time and info, so nested spans with one name
    // share a single entry.
    data = data.updated(name, new StartedSpan(startTime, started(name, startTime)))
  }

  protected def remove(name: String) = data = data - name

  /**
   * Returns the started spans.
   */
  def getSpans: Spans = {
    val spans = data
    if (spans.isEmpty) Spans.empty
    else new Spans(spans)
  }

  /**
   * Sets the spans.
   */
  def setSpans(spans: Spans): Unit = data = spans.data

  /**
   * Clears the spans.
   */
  def clearSpans(): Unit = data = empty

  protected def started(name: String, startTime: Long): AnyRef

  protected def ended(name: String, traceSpan: SpanTime, traceInfo: AnyRef): Unit
}
