/*
 * Tests DefaultTracer through a subclass that records each reported span. wrap reports even when
 * its body throws, and start keeps a span only while its body runs. The spans are per thread and
 * can be carried to another thread with getSpans and setSpans, so that end reports there.
 */
package com.typesafe.cinnamon.trace

import org.junit.Assert._
import org.junit.Test
import DefaultTracer.{ SpanTime, Spans }

class DefaultTracerTest {
  /**
   * Gives each span's info a value built from its name and prepends every report, so reported
   * lists the newest first.
   */
  class RecordingTracer extends DefaultTracer {
    @volatile var reported = List.empty[(String, SpanTime, AnyRef)]
    protected def started(name: String, startTime: Long): AnyRef = s"info of $name"
    protected def ended(name: String, span: SpanTime, info: AnyRef): Unit = reported ::= ((name, span, info))
  }

  @Test def wrapReportsTheSpanEvenWhenItsBodyThrows(): Unit = {
    val tracer = new RecordingTracer
    try { tracer.wrap("w") { throw new IllegalStateException }; fail() }
    catch { case _: IllegalStateException ⇒ }
    val List((name, span, info)) = tracer.reported
    assertEquals(("w", "info of w"), (name, info))
    assertTrue(span.end >= span.start)
    assertTrue(tracer.getSpans.isEmpty)
  }

  @Test def startDropsTheSpanUnreportedAndEndOfAnUnknownNameDoesNothing(): Unit = {
    val tracer = new RecordingTracer
    tracer.start("s") { assertFalse(tracer.getSpans.isEmpty) }
    assertTrue(tracer.getSpans.isEmpty)
    tracer.end("s")
    assertEquals(Nil, tracer.reported)
  }

  @Test def spansBelongToTheirThreadAndSetSpansCarriesThem(): Unit = {
    val tracer = new RecordingTracer
    var spans: Spans = null
    var emptyThere = false
    tracer.start("t") {
      spans = tracer.getSpans
      // A fresh thread sees no spans until setSpans hands it the ones taken inside start.
      val other = new Thread(() ⇒ {
        emptyThere = tracer.getSpans.isEmpty
        tracer.setSpans(spans)
        tracer.end("t")
      })
      other.start()
      other.join()
    }
    assertTrue(emptyThere)
    assertEquals(List("t"), tracer.reported.map(_._1))
  }
}
