/*
 * Builds Takipi metadata for actors. For each actor class whose settings are present and marked
 * instrumented, a Takipi context is created and stored with those settings and a mailbox-size
 * counter that starts at zero. Any other class gets null instead.
 */
package com.typesafe.cinnamon.takipi

import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorRef
import com.takipi.sdk.v1.api.core.contexts.TakipiContext
import com.typesafe.cinnamon.akka.{ ActorConfiguration, ActorSettings, MetadataAccessor }

case class TakipiActorMetadata(takipiContext: TakipiContext, settings: ActorSettings, mailboxSize: AtomicInteger = new AtomicInteger())

final class TakipiMetadataAccessor(takipiApi: TakipiAPI, actorConfig: ActorConfiguration) extends MetadataAccessor[TakipiActorMetadata] {

  override protected def createMetadata(actorRef: ActorRef, clazz: Class[_]) = {
    val settings = actorConfig.getActorSettings(clazz)
    if (settings != null && settings.instrumented)
      TakipiActorMetadata(takipiApi.createContext(clazz), settings)
    else null
  }

  /**
   * Any stored value that is not TakipiActorMetadata, including null, comes back as null.
   */
  override protected def extractMetadata(metadata: AnyRef): TakipiActorMetadata = {
    metadata match {
      case m: TakipiActorMetadata ⇒ m
      case _                      ⇒ null
    }
  }
}
