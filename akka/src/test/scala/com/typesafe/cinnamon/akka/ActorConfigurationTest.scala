/*
 * Tests how ActorConfiguration resolves an actor class's settings from cinnamon.actors entries
 * keyed by exact names or trailing wildcards. The sample classes exist only to be looked up. Every
 * test shares one config, where the most specific matching entry supplies each threshold it sets
 * and broader wildcards fill in the rest.
 */
package sample {
  class Top
  package sub {
    class Exact
    class Other
    class Off
    object Outer { class Inner }
  }
}

package com.typesafe.cinnamon.akka {

  import com.typesafe.config.ConfigFactory
  import org.junit.Assert._
  import org.junit.Test
  import sample.sub._

  class ActorConfigurationTest {
    val config = new ActorConfiguration(ConfigFactory.parseString("""
      cinnamon.actors {
        "sample.*" { instrumented = true, thresholds { mailbox-size = 10, time-in-mailbox = 1s, processing-time = 2s } }
        "sample.sub.*" { instrumented = true, thresholds { time-in-mailbox = 5ms } }
        "sample.sub.Exact" { instrumented = true, thresholds { mailbox-size = 3 } }
        "sample.sub.Off" { instrumented = false }
        "sample.sub.Outer$*" { instrumented = true, thresholds { processing-time = 7 } }
      }"""))

    /**
     * Exact takes mailbox-size 3 from its own entry, time-in-mailbox 5 from sample.sub.* and
     * processing-time 2000 from sample.*. Durations come back in milliseconds, so 1s gives 1000.
     */
    @Test def exactNamesAndWildcardsMergeOnlyTheUnsetThresholds(): Unit = {
      assertEquals(ActorSettings(true, 10, 1000, 2000), config.getActorSettings(classOf[sample.Top]))
      assertEquals(ActorSettings(true, 10, 5, 2000), config.getActorSettings(classOf[Other]))
      assertEquals(ActorSettings(true, 3, 5, 2000), config.getActorSettings(classOf[Exact]))
    }

    @Test def anUninstrumentedEntryInheritsNothing(): Unit = {
      // Off's entry turns it off, so the thresholds of sample.* and sample.sub.* are not merged
      // in.
      assertEquals(ActorSettings(false), config.getActorSettings(classOf[Off]))
      assertFalse(config.isInstrumented(classOf[Off]))
    }

    /**
     * The class name sample.sub.Outer$Inner matches the Outer$* entry, which gives processing-time
     * 7 on top of the inherited 10 and 5.
     */
    @Test def nestedClassesSplitOnDollar(): Unit =
      assertEquals(ActorSettings(true, 10, 5, 7), config.getActorSettings(classOf[Outer.Inner]))

    @Test def theDefaultAppliesWhenNothingMatches(): Unit = {
      assertNull(config.getActorSettings(classOf[String]))
      assertFalse(config.isInstrumented(classOf[String]))
      // The second argument decides what an unmatched class gets; true makes it instrumented.
      assertTrue(new ActorConfiguration(ConfigFactory.parseString("cinnamon.actors {}"), true).isInstrumented(classOf[String]))
    }

    @Test def anEntryWithoutInstrumentedFails(): Unit =
      try {
        new ActorConfiguration(ConfigFactory.parseString("""cinnamon.actors { "a.*" { thresholds { mailbox-size = 1 } } }"""))
        fail("expected a missing path")
      } catch { case e: RuntimeException ⇒ assertTrue(e.getMessage, e.getMessage.contains("instrumented")) }
  }
}
