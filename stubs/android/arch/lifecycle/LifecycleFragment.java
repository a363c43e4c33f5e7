// Stands in for android.arch.lifecycle.LifecycleFragment (arch components alpha; gone from every released
// version): a support Fragment that is a LifecycleRegistryOwner.
package android.arch.lifecycle;

import android.support.v4.app.Fragment;

@SuppressWarnings("deprecation")
public class LifecycleFragment extends Fragment implements LifecycleRegistryOwner {

    /** The support Fragment's own registry, which the fragment manager already drives. */
    @Override
    public LifecycleRegistry getLifecycle() {
        return (LifecycleRegistry) super.getLifecycle();
    }
}
