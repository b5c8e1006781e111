// Replacement written for this project for io.socket.client.NoAck (not in socket.io-client 1.0.2).
package io.socket.client

/**
 * First argument of an [AckWithTimeOut] call when the server did not answer in time.
 */
class NoAck
