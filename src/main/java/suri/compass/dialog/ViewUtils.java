package suri.compass.dialog;

import android.view.View;

import androidx.constraintlayout.widget.Group;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ViewUtils {

    public static final void hide(View hide) {
        // 8 is View.GONE, so the view also gives up its layout space.
        hide.setVisibility(8);
    }

    public static final void setOnClickListenerForIds(Group group, Function1<? super View, Unit> listener) {
        for (int id : group.getReferencedIds()) {
            // Each referenced id must resolve to a view under the root. A null listener clears the
            // listener on every view.
            group.getRootView().findViewById(id)
                    .setOnClickListener((View.OnClickListener) (listener != null ? new ClickListenerAdapter(listener) : listener));
        }
    }

    public static final void show(View show) {
        // 0 is View.VISIBLE.
        show.setVisibility(0);
    }

}
