// A small replacement of the config library (the maker's, not used here), written from this
// project's callers: the getters they call over a tree parsed by ConfigFactory.
package com.typesafe.config

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit._

/** Settings as a tree: each value is a String or a nested Map. Paths are keys joined by '.'. */
final class Config private[config] (tree: Map[String, AnyRef]) {
  import Config._

  def root(): ConfigObject = new ConfigObject(tree)

  def isEmpty(): Boolean = tree.isEmpty

  def hasPath(path: String): Boolean = find(path).isDefined

  def getConfig(path: String): Config = get(path) match {
    case m: Map[String, AnyRef] @unchecked ⇒ new Config(m)
    case _                                  ⇒ throw wrongType(path, "an object")
  }

  def getObject(path: String): ConfigObject = getConfig(path).root()

  def getString(path: String): String = get(path) match {
    case s: String ⇒ s
    case _         ⇒ throw wrongType(path, "a value")
  }

  def getBoolean(path: String): Boolean = getString(path) match {
    case "true" | "on" | "yes"  ⇒ true
    case "false" | "off" | "no" ⇒ false
    case _                      ⇒ throw wrongType(path, "a boolean")
  }

  def getInt(path: String): Int = getString(path).toInt

  /** A number with an optional unit; a bare number is milliseconds. */
  def getDuration(path: String, unit: TimeUnit): Long = {
    val (number, unitName) = getString(path).span(_.isDigit)
    val from = durationUnits.getOrElse(unitName.trim, throw wrongType(path, "a duration"))
    unit.convert(number.toLong, from)
  }

  private def find(path: String): Option[AnyRef] =
    path.split('.').foldLeft(Option[AnyRef](tree)) {
      case (Some(m: Map[String, AnyRef] @unchecked), key) ⇒ m.get(key)
      case _                                             ⇒ None
    }

  private def get(path: String): AnyRef =
    find(path).getOrElse(throw new NoSuchElementException(s"Missing config path: $path"))

  private def wrongType(path: String, expected: String) =
    new IllegalArgumentException(s"Config path $path is not $expected")
}

private object Config {
  val durationUnits: Map[String, TimeUnit] = Seq(
    NANOSECONDS -> "ns nano nanos nanosecond nanoseconds",
    MICROSECONDS -> "us micro micros microsecond microseconds",
    MILLISECONDS -> "ms milli millis millisecond milliseconds",
    SECONDS -> "s second seconds",
    MINUTES -> "m minute minutes",
    HOURS -> "h hour hours",
    DAYS -> "d day days").flatMap { case (unit, names) ⇒ names.split(' ').map(_ -> unit) }.toMap + ("" -> MILLISECONDS)
}

/** An object of the tree; unwrapped gives plain values and nested java Maps. */
final class ConfigObject private[config] (tree: Map[String, AnyRef]) {
  def unwrapped(): java.util.Map[String, AnyRef] = {
    val map = new java.util.HashMap[String, AnyRef]
    tree.foreach {
      case (key, m: Map[String, AnyRef] @unchecked) ⇒ map.put(key, new ConfigObject(m).unwrapped())
      case (key, value)                              ⇒ map.put(key, value)
    }
    map
  }
}
