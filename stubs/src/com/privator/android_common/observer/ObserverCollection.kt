// Replacement written for this project for ObserverCollection of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common.observer

/**
 * A collection of observers of type [T]: observers are added and removed as in any collection, and
 * the implementation hands each event on to them. An observer may remove itself while an event is
 * being handed on, so implementations iterate over a snapshot (e.g. delegate to a
 * `java.util.concurrent.CopyOnWriteArrayList`).
 */
interface ObserverCollection<T> : MutableCollection<T>
