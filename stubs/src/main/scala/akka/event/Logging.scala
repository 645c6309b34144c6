// Stand-in for the host's log events (Akka, not used here): the types of two instrumentation hooks.
package akka.event

object Logging {
  final class Error
  final class Warning
}
