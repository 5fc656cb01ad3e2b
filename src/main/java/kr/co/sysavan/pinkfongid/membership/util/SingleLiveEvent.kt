package kr.co.sysavan.pinkfongid.membership.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that hands each value set on it to its observer once: a later observer, or the same
 * one after a configuration change, does not get it again. A null value is delivered like any
 * other, so the emission itself can be the event.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {

    /**
     * Shared by all observers: with several, only the first one notified gets the value.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        })
    }

    override fun setValue(value: T?) {
        // Set before super.setValue, so the wrapped observer sees it as pending when notified.
        pending.set(true)
        super.setValue(value)
    }
}
