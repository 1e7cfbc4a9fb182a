/*
 * Wraps a Kotlin one-argument function as a View.OnClickListener, passing the clicked view to it
 * and ignoring its return value.
 */
package suri.compass.dialog;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ClickListenerAdapter implements View.OnClickListener {

    private final Function1 callback;

    public ClickListenerAdapter(Function1 aCallback) {
        this.callback = aCallback;
    }

    @Override
    public final void onClick(View view) {
        this.callback.invoke(view);
    }
}
