/*
 * Labels tabs for a TabLayoutMediator: position 0 is shown as "Video" and every other position as
 * "Map".
 */
package app.recording;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * Names the viewer's two tabs after their pages.
 */
public final class SdkCallbackAdapter implements TabLayoutMediator.TabConfigurationStrategy {

    @Override
    public final void onConfigureTab(final TabLayout.Tab tab, final int position) {
        tab.setText(position == 0 ? "Video" : "Map");
    }
}
