/*
 * Checks that a user saved as JSON under the plain "user" preference key is read back as a
 * NewUser, and that a change saved with setNewUser is what the next read returns.
 */
package com.quamefen.quamefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored user the start and every screen read (UserService). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void legacyUserEntryIsReadAsNewUserUntilLogout() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has no stored user, so the read gives null.
        assertNull(UserService.getNewUser(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("user", "{\"id\":\"7\",\"nombre\":\"Ana\",\"apellidos\":\"Pons\",\"login\":\"ana@x.es\"}").commit();
        NewUser user = UserService.getNewUser(context);
        assertEquals("7", user.getId());
        assertEquals("Ana", user.getNombre());
        assertEquals("ana@x.es", user.getLogin());

        user.setNombre("Ana María");
        // Saving the edited user and reading it again must give the new name, and not the entry
        // that was written by hand.
        UserService.setNewUser(context, user);
        assertEquals("Ana María", UserService.getNewUser(context).getNombre());
    }
}
