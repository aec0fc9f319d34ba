/*
 * Dialog button listener that ignores every click, since onClick has an empty body.
 */
package app.recording;

import android.content.DialogInterface;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
