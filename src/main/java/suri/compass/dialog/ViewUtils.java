/*
 * Helpers that toggle view visibility and attach one click callback to every view a
 * ConstraintLayout Group references.
 */
package suri.compass.dialog;

import android.view.View;

import androidx.constraintlayout.widget.Group;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ViewUtils {

    public static final void hide(View hide) {
        hide.setVisibility(View.GONE);
    }

    public static final void setOnClickListenerForIds(Group group, Function1<? super View, Unit> listener) {
        // Each id is looked up from the group's root view, so it must exist in that hierarchy or
        // findViewById returns null and the call throws; a null listener clears existing
        // listeners.
        for (int id : group.getReferencedIds()) {
            group.getRootView().findViewById(id)
                    .setOnClickListener(listener != null ? new ClickListenerAdapter(listener) : null);
        }
    }

    public static final void show(View show) {
        show.setVisibility(View.VISIBLE);
    }

}
