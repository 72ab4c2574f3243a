/*
 * Logs a freshly signed-up company in and checks that the POS module opens with its company record
 * loaded, whose versionname is "SMALL" for a new sign-up.
 */
package obronor.com.zaposvn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import obronor.com.DBAsync.Base.MyLogin;
import obronor.com.Harness;

public class StartTest extends Harness {
    @Test
    public void logInOpensThePosWithTheCompanyData() throws Exception {
        String email = signUp(newEmail(), "secret1", 2);
        Activity pos = logIn(email, "secret1");
        assertTrue(pos instanceof ZaPOSMPOSActivity);
        assertEquals("SMALL", MyLogin.getInstance().company.versionname);
    }
}
