/*
 * Starts the login activity under Robolectric, then inflates every XML file in the layout resource
 * folder with that activity's inflater and theme, failing with the layout's name on the first
 * runtime error.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout the code inflates inflates under the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative, so it resolves against the working directory of the test run; a
        // file name with no matching R.layout field makes getField throw NoSuchFieldException,
        // which is checked and leaves through the method's throws clause.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // With attachToRoot false the FrameLayout only supplies layout params, and the
                // inflated view is returned unattached.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
