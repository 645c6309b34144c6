/*
 * Checks the options that DefaultTakipiAPI attaches to the metrics and the event-fire options it
 * creates over a Takipi SDK instance.
 */
package com.typesafe.cinnamon.takipi

import scala.collection.JavaConverters._
import com.takipi.sdk.v1.api.Takipi
import com.takipi.sdk.v1.api.core.metrics.TakipiMetricUnit
import org.junit.Assert._
import org.junit.Test

class DefaultTakipiAPITest {
  val api = new DefaultTakipiAPI(Takipi.create("api-test"))

  @Test def metricOptionsCarryDisplayNameUnitAndOnlyTheGivenSuffixes(): Unit = {
    // With both suffixes given, the display name, unit and both suffixes are carried as passed.
    val withSuffixes = api.createCountMetric("Count", "Counted", TakipiMetricUnit.CUSTOM, Some("msg"), Some("msgs")).getOptions
    assertEquals(("Counted", TakipiMetricUnit.CUSTOM, "msg", "msgs"),
      (withSuffixes.getDisplayName, withSuffixes.getUnit, withSuffixes.getUnitSuffix, withSuffixes.getUnitPluralSuffix))
    // With None for the singular suffix, only the plural one is set, and the singular reads back
    // null.
    val pluralOnly = api.createMaxMetric("Max", "Maximum", TakipiMetricUnit.NANOSECONDS, None, Some("ns")).getOptions
    assertEquals(("Maximum", TakipiMetricUnit.NANOSECONDS, "ns"), (pluralOnly.getDisplayName, pluralOnly.getUnit, pluralOnly.getUnitPluralSuffix))
    assertNull(pluralOnly.getUnitSuffix)
  }

  @Test def eventFireOptionsCarryForceSnapshotAndTheExtraContext(): Unit = {
    // The extra context keeps the given order, for strings and event values alike.
    val options = api.createEventFireOptions(true, Seq("context", DeadLetterEvent("a", "b", "m")))
    assertTrue(options.getForceSnapshot)
    assertEquals(Seq("context", DeadLetterEvent("a", "b", "m")), options.getExtraContext.asScala)
  }
}
