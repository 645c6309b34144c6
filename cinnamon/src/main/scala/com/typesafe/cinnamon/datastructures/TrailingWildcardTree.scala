package com.typesafe.cinnamon.datastructures

import scala.collection.immutable.HashMap

/**
 * INTERNAL API
 *
 * An immutable trailing wildcard tree structure.
 */
private[cinnamon] case class TrailingWildcardTree[T](data: Option[T] = None, children: Map[String, TrailingWildcardTree[T]] = HashMap[String, TrailingWildcardTree[T]]()) {
  /**
   * Insert the elements from the given iterator into the tree and associate the given data with the final node.
   */
  def insert(elements: Iterator[String], data: T): TrailingWildcardTree[T] = {
    if (elements.hasNext) {
      val e = elements.next()
      // A "*" in any position but the last throws; a trailing "*" is stored as an ordinary child
      // key.
      if (elements.nonEmpty && e == "*") throw new IllegalArgumentException(s"Wildcards only allowed as the last element. Elements remaining ${elements.mkString("[", ", ", "]")}")
      copy(children = children.updated(e, children.get(e).getOrElse(TrailingWildcardTree[T]()).insert(elements, data)))
    } else {
      copy(data = Some(data))
    }
  }

  /**
   * Find the data associated with the given iterator of elements. Matching can fail if:
   * - the iterator is exhausted at a node without data and no trailing wildcard is active
   * - no matching child is present in the tree and no trailing wildcard is active ("*")
   */
  final def find(elements: Iterator[String]): Option[T] = find(elements, None)

  @annotation.tailrec
  final private def find(elements: Iterator[String], lastStarData: Option[T]): Option[T] = {
    if (elements.hasNext) {
      // An exact child match wins over "*", but the nearest "*" data is carried down as the
      // fallback. With keys "a.*" and "a.b", "a.c.d" resolves to the data of "a.*".
      val nextStarBranch = children.get("*")
      val nextStarData = nextStarBranch match {
        case Some(starBranch) ⇒ starBranch.data
        case None             ⇒ lastStarData
      }
      children.get(elements.next()) match {
        case Some(branch) ⇒ branch.find(elements, nextStarData)
        case None ⇒ nextStarBranch match {
          case Some(branch) ⇒ branch.find(elements, nextStarData)
          // With no exact or wildcard child, the deepest wildcard data seen above is returned.
          case None         ⇒ lastStarData
        }
      }
    } else {
      // Parent node might contain a value
      if (data.isDefined) data else lastStarData
    }
  }
}

private[cinnamon] object TrailingWildcardTree {
  private val empty = new TrailingWildcardTree[Nothing]()

  /**
   * Sharing one empty instance works because the tree is immutable and holds no data.
   */
  def apply[T](): TrailingWildcardTree[T] = empty.asInstanceOf[TrailingWildcardTree[T]]

  def apply[T](map: Map[String, T], delimiterRegex: String): TrailingWildcardTree[T] = {
    map.foldLeft(TrailingWildcardTree[T]()) {
      case (tree, (key, value)) => tree.insert(key.split(delimiterRegex).iterator, value)
    }
  }
}
