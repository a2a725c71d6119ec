// Stand-in for androidx.appcompat.app.AppCompatActivity (appcompat is served only as an Android
// archive whose resources need the Gradle build): the plain framework Activity does the work.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
