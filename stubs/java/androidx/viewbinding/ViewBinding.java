// Stand-in for androidx.viewbinding.ViewBinding (not served by the registry): the interface the
// committed databinding classes implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
