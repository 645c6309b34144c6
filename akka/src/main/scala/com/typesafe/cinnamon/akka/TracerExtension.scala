/*
 * A tracer that can also be registered as an Akka extension.
 */
package com.typesafe.cinnamon.akka

import akka.actor._

trait TracerExtension extends com.typesafe.cinnamon.trace.Tracer with Extension
