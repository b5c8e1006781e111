package app.network.socket

/**
 * Defers delivery of a fixed message so runOnMainThread can run it later.
 */
internal class MessageCallback(private val message: String, private val owner: LicodeSignalingClient, private val onMessage: (String) -> Unit): () -> Unit {

  override fun invoke() {
    onMessage(message)
  }
}
