/*
 * Keeps a list of serialized PublishSubjects for each event class. register adds one and returns
 * it. post pushes the event to every subject of the event's exact runtime class, not its parents.
 * unregister removes and completes one subject and drops the class once its list is empty.
 */
package io.dcloud.baselib.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Event bus: post delivers an event, on the posting thread, to every observable registered for its
 * class until that observable is unregistered.
 */
class RxBus private constructor() {
    private val subjects = ConcurrentHashMap<Class<*>, MutableList<Subject<*>>>()

    fun <T> register(clazz: Class<out T>): Observable<T> {
        val subject = PublishSubject.create<T>().toSerialized()
        // compute makes creating the list and adding to it one atomic step, so two registrations
        // for a new class cannot lose one.
        subjects.compute(clazz) { _, list -> (list ?: CopyOnWriteArrayList()).also { it.add(subject) } }
        return subject
    }

    fun unregister(clazz: Class<*>, observable: Observable<*>) {
        val list = subjects[clazz] ?: return
        if (list.remove(observable)) (observable as Subject<*>).onComplete()
        if (list.isEmpty()) subjects.computeIfPresent(clazz) { _, current -> if (current.isEmpty()) null else current }
    }

    @Suppress("UNCHECKED_CAST")
    fun post(event: Any) {
        subjects[event.javaClass]?.forEach { (it as Subject<Any>).onNext(event) }
    }

    companion object {
        private val bus = RxBus()
        fun getInstance() = bus
    }
}
