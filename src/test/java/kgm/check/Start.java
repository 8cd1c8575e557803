/*
 * Prints the app's launcher screen: it looks up the launch Intent, builds that Activity under
 * Robolectric, then writes its title and each list row's text to standard output.
 */
package kgm.check;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the launcher Activity that the manifest declares and prints its screen:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kgm.check");
        // Fails if no launcher exists or its class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();

        System.out.println(a.getTitle());
        ListView list = (ListView) a.findViewById(R.id.list);
        // Each position gets a newly built row view, which must hold an R.id.text TextView.
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText());
    }
}
