/*
 * Broadcasts integer events to observers held in a copy-on-write set, so registering or
 * unregistering during delivery leaves the loop in progress untouched. An observer that returns
 * FINISHED is removed after handling, which makes it one-shot.
 */
package com.ixtefen.sdk.android.utils

import java.util.concurrent.CopyOnWriteArraySet

object EventBus {

  fun interface Observer {
    fun onEvent(event: Int): EventResult
  }

  enum class EventResult {
    CONTINUE,
    FINISHED,
  }

  private val eventObservers = CopyOnWriteArraySet<Observer>()

  fun sendEvent(event: Int) {
    with(eventObservers.iterator()) {
      while (hasNext()) {
        val observer = next()
        // The snapshot iterator does not support remove(), so drop finished observers from the set
        if (observer.onEvent(event) == EventResult.FINISHED) eventObservers.remove(observer)
      }
    }
  }

  fun register(observer: Observer) {
    eventObservers.add(observer)
  }

  fun unregister(observer: Observer) {
    eventObservers.remove(observer)
  }
}
