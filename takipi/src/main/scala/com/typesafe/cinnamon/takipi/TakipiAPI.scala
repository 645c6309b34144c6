/*
 * Wraps the Takipi SDK behind an abstract interface, so callers can create metrics, contexts,
 * events and event-fire options without using the SDK's builders directly. DefaultTakipiAPI
 * fetches the SDK's metrics, contexts and events handles once and sends each create call to the
 * matching one. All six metric factories share one private helper that turns a display name, unit
 * and optional suffixes into metric options. TakipiAPIFactory() returns the default factory, whose
 * create builds a Takipi instance from a framework id and a debug flag and wraps it.
 */
package com.typesafe.cinnamon.takipi

import com.takipi.sdk.v1.api.core.contexts.TakipiContext
import com.takipi.sdk.v1.api.core.events.{ TakipiEvent ⇒ JTakipiEvent, TakipiEventFireOptions }
import com.takipi.sdk.v1.api.core.metrics._
import com.takipi.sdk.v1.api.{Takipi, TakipiOptions}

import scala.collection.JavaConversions._

/**
 * Abstraction over the Takipi SDK.
 */
abstract class TakipiAPI {
  /**
   * Each metric factory takes a metric name plus display settings; in the default implementation a
   * None suffix leaves that option unset on the SDK builder.
   */
  def createMinMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiMinMetric

  def createMaxMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiMaxMetric

  def createSumMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiSumMetric

  def createCountMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiCountMetric

  def createAverageMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiAverageMetric

  def createLatestMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiLatestMetric

  def createContext(clazz: Class[_]): TakipiContext

  def createEvent(name: String): JTakipiEvent

  /**
   * The context values are attached to the fired event as extra context, and forceSnapshot is
   * passed through unchanged.
   */
  def createEventFireOptions(forceSnapshot: Boolean, context: Seq[AnyRef]): TakipiEventFireOptions
}

class DefaultTakipiAPI(takipi: Takipi) extends TakipiAPI {
  /**
   * These handles are read once, at construction, and every later create call reuses them rather
   * than asking the Takipi instance again.
   */
  val metrics = takipi.metrics()
  val contexts = takipi.contexts()
  val events = takipi.events()

  override def createMinMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiMinMetric =
    metrics createMinMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createMaxMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiMaxMetric =
    metrics createMaxMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createSumMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiSumMetric =
    metrics createSumMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createCountMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiCountMetric =
    metrics createCountMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createAverageMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiAverageMetric =
    metrics createAverageMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createLatestMetric(name: String, displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]): TakipiLatestMetric =
    metrics createLatestMetric (name, createMetricOptions(displayName, unit, unitSuffix, unitPluralSuffix))

  override def createContext(clazz: Class[_]): TakipiContext =
    contexts createContext clazz

  override def createEvent(name: String) =
    events.createEvent(name)

  override def createEventFireOptions(forceSnapshot: Boolean, context: Seq[AnyRef]) =
    // A new options object is built on each call; the Scala Seq is turned into a java.util.List
    // with seqAsJavaList, as the SDK builder expects.
    TakipiEventFireOptions.newBuilder()
      .withForceSnapshot(forceSnapshot)
      .withExtraContext(seqAsJavaList(context))
      .build()

  /**
   * Display name and unit are always set, while each suffix is added only when present.
   */
  private def createMetricOptions(displayName: String, unit: TakipiMetricUnit, unitSuffix: Option[String], unitPluralSuffix: Option[String]) = {
    val options = TakipiMetricOptions.newBuilder()
      .withDisplayName(displayName)
      .withUnit(unit)
    // With fold, None returns the builder as it is and Some(s) calls withUnitSuffix(s); for
    // example, Some("msg") adds "msg", and None adds nothing.
    val suffixedOptions = unitSuffix.fold(options)(options.withUnitSuffix)
    // The plural suffix is applied the same way on top of the singular result, and then build()
    // produces the final options.
    unitPluralSuffix.fold(suffixedOptions)(suffixedOptions.withUnitPluralSuffix)
      .build()
  }
}

object TakipiAPIFactory {
  /**
   * Calling TakipiAPIFactory() gives the factory backed by the real SDK.
   */
  def apply(): TakipiAPIFactory = new DefaultTakipiAPIFactory()
}

abstract class TakipiAPIFactory {
  def create(frameworkId: String, debugEnabled: Boolean): TakipiAPI
}

class DefaultTakipiAPIFactory extends TakipiAPIFactory {
  /**
   * Each call to create makes a new Takipi instance and a new wrapper around it.
   */
  override def create(frameworkId: String, debugEnabled: Boolean): TakipiAPI = new DefaultTakipiAPI(
    Takipi.create(frameworkId,
      TakipiOptions.newBuilder()
        .withDebugEnabled(debugEnabled)
        .build()
    )
  )
}
