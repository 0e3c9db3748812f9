// Stand-in for androidx.viewbinding.ViewBinding (AndroidX view binding runtime, not served by the
// registry): the interface every generated binding class implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    /** The outermost view of the bound layout. */
    @NonNull
    View getRoot();
}
