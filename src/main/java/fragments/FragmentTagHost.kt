package fragments

import androidx.lifecycle.LifecycleObserver

/**
 * Holds the tags of the fragments still waiting to be attached and the observer each gets.
 */
class FragmentTagHost(val tags: MutableSet<String?>, val target: LifecycleObserver)
