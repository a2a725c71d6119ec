// Stand-in for androidx.core.content.ContextCompat: only the member the app calls, handing on to
// the platform call that does the work.
package androidx.core.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {
    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }
}
