/*
 * When a fragment attaches whose tag is waiting in the owner's tag set, removes that tag and
 * subscribes the owner's target to that fragment's lifecycle.
 */
package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener

class FragmentDetachListener(val owner: FragmentTagHost) :
  FragmentOnAttachListener {
  override fun onAttachFragment(fm: FragmentManager, fragment: Fragment) {
    if (owner.tags.remove(fragment.tag)) {
      fragment.lifecycle.addObserver(owner.target)
    }
  }
}
