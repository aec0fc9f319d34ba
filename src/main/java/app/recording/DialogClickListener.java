/*
 * Dialog button listener that ignores every click, since onClick has an empty body.
 */
package app.recording;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
    }
}
