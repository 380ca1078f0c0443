/*
 * Resolves the activity that answers the launcher intent in this package, builds it through
 * Robolectric with that same intent, and prints its toolbar2 title and each row of its
 * templateList. It asserts nothing, so it fails only if the launch or a lookup does.
 */
package com.melvalin.simplc2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way its launcher icon does and prints what the first screen shows. Surefire's
 * default run leaves it out (its name is no test's); run it with: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // The class comes from the resolved name by reflection, so the launcher entry decides
        // which screen is built.
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, main).setup().get();

        // The cast and lookups assume that screen has toolbar2 and templateList, as the chooser
        // does.
        System.out.println("== " + screen.getSimpleName() + ": " + ((Toolbar) activity.findViewById(R.id.toolbar2)).getTitle());
        ListView rows = activity.findViewById(R.id.templateList);
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println("  row " + i + ": " + rows.getItemAtPosition(i));
        }
    }
}
