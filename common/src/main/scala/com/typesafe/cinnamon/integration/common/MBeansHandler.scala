/*
 * Registers a threshold MBean with the platform MBean server for each key of the config object at
 * the given path, and returns those MBeans keyed by name. Each threshold is read as a duration in
 * milliseconds.
 */
package com.typesafe.cinnamon.integration.common

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import javax.management.ObjectName
import com.typesafe.cinnamon.integration.common.mbean.{ ThresholdSettingsMBean, ThresholdSettings }
import com.typesafe.config.Config
import scala.collection.JavaConverters._

object MBeansHandler {

  def registerThresholdMBeans(config: Config, thresholdConfigHandle: String): Map[String, ThresholdSettingsMBean] = {
    val mbeansServer = ManagementFactory.getPlatformMBeanServer()

    // Unknown transaction names map to null
    config.getObject(thresholdConfigHandle).unwrapped().keySet().asScala.map {
      transactionName ⇒
        // The duration is read in milliseconds, so a setting of "2s" gives 2000.
        val mbean = new ThresholdSettings(config.getDuration(s"${thresholdConfigHandle}.${transactionName}", TimeUnit.MILLISECONDS))
        // The config path becomes the ObjectName domain, and JMX throws if that name is already
        // registered, for example on a second call.
        mbeansServer.registerMBean(mbean, new ObjectName(s"${thresholdConfigHandle}:type=${transactionName}"))
        (transactionName, mbean)
    }.toMap.withDefault((_: String) ⇒ null)
  }

}
