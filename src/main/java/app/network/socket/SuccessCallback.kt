package app.network.socket

/**
 * Wraps the ack's success callback so it can be handed to runOnMainThread as a plain function.
 */
internal class SuccessCallback(private val ack: ResponseAck): () -> Unit {
  override fun invoke() {
    ack.onSuccess()
  }
}
