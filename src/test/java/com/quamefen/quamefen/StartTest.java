/*
 * Robolectric tests of what the launcher does on start: each test builds LoginActivity and checks
 * which activity, if any, it asked Android to open next, first with a user stored through logIn
 * and then with none.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quamefen.quamefen.Presentation.ui.banner.BannerActivity;
import com.quamefen.quamefen.Presentation.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** LoginActivity is the launcher; a stored user with an id goes straight to the banners. */
public class StartTest extends AppTestCase {

    @Test
    public void storedUserGoesStraightToBanners() {
        logIn("ana@quamefen.test");
        // setup() runs create, start and resume, so any redirect made in those callbacks is
        // already recorded here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), next.getComponent().getClassName());
        // The login screen must also call finish(), so Back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutStoredUserLoginStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(visibleTexts(login).size() > 0);
    }
}
