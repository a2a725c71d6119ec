// Stand-in for androidx.core.os.EnvironmentCompat: only the member the app calls, handing on to
// the platform call that does the work.
package androidx.core.os;

import android.os.Environment;

import java.io.File;

public class EnvironmentCompat {
    public static String getStorageState(File path) {
        return Environment.getExternalStorageState(path);
    }
}
