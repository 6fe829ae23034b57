package com.example.shareb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/** One test for each job of the app, driven through its screens against stubs/server.py. */
public class JobsTest extends AppTestBase {

    @Test public void job01_startWithoutSessionOpensLoginAndLeavingItClosesTheApp() {
        Api.baseUrl = "http://127.0.0.1:1/";   // no server reachable
        MainActivity main = launch();
        LoginActivity login = openLogin(main);
        assertEquals(View.VISIBLE, login.findViewById(R.id.step_code).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.step_login).getVisibility());
        login.getOnBackPressedDispatcher().onBackPressed();
        returnResult(main, login);
        assertTrue(main.isFinishing());
    }
}
