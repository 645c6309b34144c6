// A small replacement of the config library (the maker's, not used here): parses the subset of its
// format that this project's settings use.
package com.typesafe.config

object ConfigFactory {
  def parseString(s: String): Config = new Config(new Parser(s).document())

  /** application.conf from the classpath, or an empty Config when there is none. */
  def load(): Config =
    parseString(Option(Thread.currentThread.getContextClassLoader.getResourceAsStream("application.conf"))
      .fold("")(in ⇒ try scala.io.Source.fromInputStream(in, "UTF-8").mkString finally in.close()))
}

/**
 * Nested { } objects; '=', ':' or '{' after a key; dotted keys as paths, quoted keys kept whole; an
 * object key given twice merges; # and // comments; entries split by newlines or commas.
 */
private final class Parser(s: String) {
  private var i = 0

  private def peek: Char = if (i < s.length) s(i) else '\u0000'

  private def fail(expected: String) =
    throw new IllegalArgumentException(s"Config: expected $expected at offset $i")

  def document(): Map[String, AnyRef] = {
    skip(separators = true)
    val braced = peek == '{'
    if (braced) i += 1
    val tree = entries(closing = braced)
    skip(separators = true)
    if (i < s.length) fail("end of input")
    tree
  }

  private def entries(closing: Boolean): Map[String, AnyRef] = {
    var tree = Map.empty[String, AnyRef]
    skip(separators = true)
    while (i < s.length && peek != '}') {
      val path = key()
      skip(separators = false)
      if (peek == '=' || peek == ':') i += 1
      else if (peek != '{') fail("'=', ':' or '{'")
      skip(separators = false)
      tree = merge(tree, path.init.foldRight(Map(path.last -> value()))((k, v) ⇒ Map(k -> v)))
      skip(separators = true)
    }
    if (closing) { if (peek != '}') fail("'}'"); i += 1 }
    tree
  }

  private def key(): List[String] = {
    val k = if (peek == '"') quoted() else unquoted("=:{}., \t\r\n")
    if (k.isEmpty) fail("a key")
    if (peek == '.') { i += 1; k :: key() } else List(k)
  }

  private def value(): AnyRef = peek match {
    case '{' ⇒ i += 1; entries(closing = true)
    case '"' ⇒ quoted()
    case _ ⇒
      val v = unquoted(",}\n")
      if (v.isEmpty) fail("a value")
      v
  }

  private def quoted(): String = {
    val b = new StringBuilder
    i += 1
    while (i < s.length && s(i) != '"') {
      if (s(i) == '\\' && i + 1 < s.length) i += 1
      b += s(i)
      i += 1
    }
    if (i >= s.length) fail("a closing '\"'")
    i += 1
    b.toString
  }

  private def unquoted(stops: String): String = {
    val start = i
    while (i < s.length && !stops.contains(s(i)) && s(i) != '#' && !s.startsWith("//", i)) i += 1
    s.substring(start, i).trim
  }

  /** Skips blanks and comments; with separators, also the newlines and commas between entries. */
  private def skip(separators: Boolean): Unit =
    while (i < s.length) {
      val c = s(i)
      if (c == '#' || s.startsWith("//", i)) while (i < s.length && s(i) != '\n') i += 1
      else if (c == ' ' || c == '\t' || c == '\r' || separators && (c == '\n' || c == ',')) i += 1
      else return
    }

  private def merge(a: Map[String, AnyRef], b: Map[String, AnyRef]): Map[String, AnyRef] =
    b.foldLeft(a) {
      case (acc, (k, v: Map[String, AnyRef] @unchecked)) ⇒ acc.get(k) match {
        case Some(old: Map[String, AnyRef] @unchecked) ⇒ acc.updated(k, merge(old, v))
        case _                                          ⇒ acc.updated(k, v)
      }
      case (acc, (k, v)) ⇒ acc.updated(k, v)
    }
}
