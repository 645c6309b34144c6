/*
 * Builds metadata for actor references that have a cell, stores it on the reference and reads it
 * back, with subclasses defining creation and conversion; other references yield null both ways.
 */
package com.typesafe.cinnamon.akka;

import akka.actor.ActorRef;
import akka.actor.ActorRefWithCell;

public abstract class MetadataAccessor<T> {

    public T attachTo(ActorRef ref) {
        if (ref instanceof ActorRefWithCell) {
            ActorRefWithCell withCell = (ActorRefWithCell) ref;
            T metadata = createMetadata(ref, withCell.underlying().props().actorClass());
            // Scala setter for the metadata field that extractFrom reads back through metadata().
            withCell.metadata_$eq(metadata);
            return metadata;
        }
        return null;
    }

    protected abstract T createMetadata(ActorRef ref, Class<?> actorClass);

    public T extractFrom(ActorRef ref) {
        if (ref instanceof ActorRefWithCell) {
            return extractMetadata(((ActorRefWithCell) ref).metadata());
        }
        return null;
    }

    protected abstract T extractMetadata(Object metadata);
}
