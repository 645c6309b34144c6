/*
 * Wraps a nanosecond Long in a value class with unit conversions, arithmetic and ordering;
 * Timestamp.now reads System.nanoTime, so timestamps measure elapsed time by subtraction rather
 * than wall-clock time.
 */
package com.typesafe.cinnamon

import java.util.concurrent.TimeUnit

/**
 * A Timestamp holds a timestamp value with nanoseconds resolution.
 */
final class Timestamp(val nanos: Long) extends AnyVal with Ordered[Timestamp] {

  /**
   * Conversions truncate toward zero, so 1999999 nanos gives toMillis 1 and toSeconds 0.
   */
  def toSeconds: Long = Timestamp.timeUnit.toSeconds(nanos)
  def toMillis: Long = Timestamp.timeUnit.toMillis(nanos)
  def toMicros: Long = Timestamp.timeUnit.toMicros(nanos)
  def toNanos: Long = nanos

  /**
   * Subtracting an earlier Timestamp.now from a later one yields the elapsed interval as a
   * Timestamp.
   */
  def - (that: Timestamp): Timestamp = new Timestamp(this.nanos - that.nanos)
  def + (that: Timestamp): Timestamp = new Timestamp(this.nanos + that.nanos)
  override def > (that: Timestamp): Boolean = this.nanos > that.nanos
  override def < (that: Timestamp): Boolean = this.nanos < that.nanos
  override def <=(that: Timestamp): Boolean = this.nanos <= that.nanos
  override def >=(that: Timestamp): Boolean = this.nanos >= that.nanos

  override def compare(that: Timestamp) = this.nanos compare that.nanos

}

/**
 * Contains factory methods to create and work with
 * [[com.typesafe.cinnamon.Timestamp]] objects.
 */
object Timestamp {
  val timeUnit = TimeUnit.NANOSECONDS
  def now: Timestamp = new Timestamp(System.nanoTime)
  def apply(nanos: Long) = new Timestamp(nanos)
}
