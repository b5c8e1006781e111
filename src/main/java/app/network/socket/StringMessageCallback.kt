/*
 * Holds a fixed message and passes it to onMessage when invoked.
 */
package app.network.socket

internal class StringMessageCallback(
  private val message: String,
  owner: LicodeSignalingClient,
  private val onMessage: (String) -> Unit
): () -> Unit {

  override fun invoke() {
    onMessage(message)
  }
}
