/*
 * Checks that registerThresholdMBeans puts one MBean per key of the given config path on the
 * platform MBean server, named by the path and the key as its type.
 */
package com.typesafe.cinnamon.integration.common

import java.lang.management.ManagementFactory
import javax.management.{ Attribute, InstanceAlreadyExistsException, ObjectName }
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class MBeansHandlerTest {
  val config = ConfigFactory.parseString("mbeans-test { checkout = 2s, search = 150 }")

  @Test def registersOneMBeanAKeyThatJmxCanReadAndSet(): Unit = {
    val mbeans = MBeansHandler.registerThresholdMBeans(config, "mbeans-test")
    val server = ManagementFactory.getPlatformMBeanServer
    val checkout = new ObjectName("mbeans-test:type=checkout")
    // 2s is read as 2000 milliseconds, and a JMX write shows through the returned map.
    assertEquals(2000L, server.getAttribute(checkout, "ThresholdTimeMillis"))
    assertEquals(150L, mbeans("search").getThresholdTimeMillis)
    server.setAttribute(checkout, new Attribute("ThresholdTimeMillis", 40L))
    assertEquals(40L, mbeans("checkout").getThresholdTimeMillis)
    assertNull(mbeans("unknown"))
    // The names are already taken by the first call.
    try { MBeansHandler.registerThresholdMBeans(config, "mbeans-test"); fail("registered twice") }
    catch { case _: InstanceAlreadyExistsException ⇒ }
  }
}
