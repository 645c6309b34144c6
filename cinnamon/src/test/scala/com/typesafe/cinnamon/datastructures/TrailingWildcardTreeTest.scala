/*
 * Checks that a wildcard anywhere but the last path element is rejected.
 */
package com.typesafe.cinnamon.datastructures

import org.junit.Test

class TrailingWildcardTreeTest {
  @Test(expected = classOf[IllegalArgumentException])
  def aWildcardBeforeTheLastElementIsRefused(): Unit =
    TrailingWildcardTree(Map("a.*.b" -> 1), """\.""")
}
