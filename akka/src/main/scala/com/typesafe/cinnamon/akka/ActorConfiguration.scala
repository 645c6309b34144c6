/*
 * Builds per-actor-class instrumentation and threshold settings from a config object whose keys
 * are class names, some ending in a trailing wildcard. Each key's value is reparsed into an
 * ActorSettings; wildcard entries then fill in zero thresholds of the instrumented entries they
 * prefix. The merged map goes into a TrailingWildcardTree keyed on name segments split at '.' or
 * '$'. An ActorConfiguration instance answers lookups by splitting a class name the same way and
 * falling back to a default when nothing matches.
 */
package com.typesafe.cinnamon.akka

import com.typesafe.config.{ ConfigFactory, ConfigObject, Config }
import scala.collection.mutable
import scala.collection.JavaConverters._
import java.util.concurrent.TimeUnit
import com.typesafe.cinnamon.datastructures.TrailingWildcardTree

object ActorConfiguration {

  /**
   * Converts a config object with trailing wildcards into a trailing wildcard tree. Those actor settings
   * annotated by a wildcard will have its child nodes merged unless these have explicitly overridden them.
   * @param configObject A config object captured by ActorConfiguration(...).
   */
  def convertConfigObject(configObject: ConfigObject): TrailingWildcardTree[ActorSettings] = {

    def configToActorSettings(config: Config): ActorSettings = {

      def extractThresholds(settings: ActorSettings, config: Config): ActorSettings = {
        if (!config.isEmpty()) {
          val mailboxSizeThreshold = if (config.hasPath("mailbox-size")) config.getInt("mailbox-size") else 0
          // An absent threshold becomes 0, which merge treats as unset and so inheritable.
          val timeInMailboxMillisThreshold = if (config.hasPath("time-in-mailbox")) config.getDuration("time-in-mailbox", TimeUnit.MILLISECONDS) else 0
          val processingTimeMillisThreshold = if (config.hasPath("processing-time")) config.getDuration("processing-time", TimeUnit.MILLISECONDS) else 0
          settings.copy(mailboxSizeThreshold = mailboxSizeThreshold,
            timeInMailboxMillisThreshold = timeInMailboxMillisThreshold,
            processingTimeMillisThreshold = processingTimeMillisThreshold)
        } else settings
      }

      // The instrumented key is required, since getBoolean throws on a missing path.
      val settings = ActorSettings(instrumented = config.getBoolean("instrumented"))
      if (config.hasPath("thresholds")) extractThresholds(settings, config.getConfig("thresholds"))
      else settings
    }

    def mergeActorSettings(map: mutable.Map[String, ActorSettings]): Map[String, ActorSettings] = {
      def merge(current: ActorSettings, inherited: ActorSettings): ActorSettings =
        // Entries that are not instrumented keep their own settings and inherit nothing.
        if (current.instrumented) {
          ActorSettings(
            current.instrumented,
            if (current.mailboxSizeThreshold > 0) current.mailboxSizeThreshold else inherited.mailboxSizeThreshold,
            if (current.timeInMailboxMillisThreshold > 0) current.timeInMailboxMillisThreshold else inherited.timeInMailboxMillisThreshold,
            if (current.processingTimeMillisThreshold > 0) current.processingTimeMillisThreshold else inherited.processingTimeMillisThreshold)
        } else current

      // Reverse key order puts "a.b.*" before "a.*" ('b' sorts above '*'), so the more specific
      // wildcard fills thresholds first. Broader wildcards then only fill what is still zero.
      val sortedSettings = map.toSeq.sortBy(_._1).reverse
      for ((inheritedClassName, inheritedSettings) <- sortedSettings) {
        if (inheritedClassName.endsWith("*")) {
          // For "com.foo.*" the prefix is "com.foo.", which also matches the wildcard key itself.
          val nameWithoutStar = inheritedClassName.substring(0, inheritedClassName.indexOf("*"))
          for ((currentClassName, currentSettings) <- map) {
            if (currentClassName startsWith nameWithoutStar) {
              // The inherited value comes from sortedSettings, taken before any merge, so
              // wildcards pass on their own thresholds rather than ones they inherited.
              map(currentClassName) = merge(currentSettings, inheritedSettings)
            }
          }
        }
      }
      map.toMap
    }

    val map: mutable.Map[String, ActorSettings] = configObject
      .unwrapped.asScala
      .foldLeft(mutable.Map.empty[String, ActorSettings]) {
        // Each value is turned to text and parsed again as a Config before conversion.
        case (acc, (key, value)) ⇒ acc.updated(key, configToActorSettings(ConfigFactory.parseString(value.toString)))
      }

    TrailingWildcardTree(mergeActorSettings(map), delimiterRegex)

  }

  /**
   * For example, "a.B$C" splits into a, B and C.
   */
  private val delimiterRegex = """[$.]"""
}

class ActorConfiguration(private val wildcardTree: TrailingWildcardTree[ActorSettings], private val defaultInstrumented: Boolean) {
  import ActorConfiguration._

  def this(configObject: ConfigObject, defaultInstrumented: Boolean) =
    this(ActorConfiguration.convertConfigObject(configObject), defaultInstrumented)

  def this(config: Config, root: String, defaultInstrumented: Boolean) =
    this(config.getConfig(root).root, defaultInstrumented)

  def this(config: Config, defaultInstrumented: Boolean = false) = // with default root path
    // Defaults to reading the "cinnamon.actors" subtree.
    this(config, "cinnamon.actors", defaultInstrumented)

  def isInstrumented[T](clazz: Class[T]): Boolean =
    wildcardTree.find(clazz.getName.split(delimiterRegex).iterator) match {
      // Classes matched by no key get the constructor's default.
      case None           ⇒ defaultInstrumented
      case Some(settings) ⇒ settings.instrumented
    }

  def getActorSettings[T](clazz: Class[T]): ActorSettings =
    // Returns null when no entry matches.
    wildcardTree.find(clazz.getName.split(delimiterRegex).iterator).orNull
}

case class ActorSettings(
  instrumented: Boolean,
  mailboxSizeThreshold: Int = 0,
  timeInMailboxMillisThreshold: Long = 0,
  processingTimeMillisThreshold: Long = 0)
