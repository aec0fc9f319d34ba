package fragments

import androidx.fragment.app.c0_2
import androidx.fragment.app.g0_2
import androidx.fragment.app.o_2

class FragmentDetachListener(val owner: FragmentTagHost) :
  g0_2 {
  override fun j(fm: c0_2, fragment: o_2) {
    // Acts only if the value was still in owner.tags; repeats for it do nothing.
    if (owner.tags.remove(fragment.J)) {
      fragment.Z.a(owner.target)
    }
  }
}
