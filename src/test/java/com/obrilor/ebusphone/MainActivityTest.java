/*
 * Robolectric check that MainActivity, once built through setup(), starts on LoginFragment inside
 * main_fragment and keeps the start-side drawer locked closed, so the menu can't be opened before
 * login.
 */
package com.obrilor.ebusphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.Gravity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaEnElLoginConElMenuBloqueado() {
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity actividad = controlador.get();

        assertTrue(actividad.getFragmentManager().findFragmentById(R.id.main_fragment) instanceof LoginFragment);
        // LOCK_MODE_LOCKED_CLOSED is checked on the start edge only; the end edge is not asserted
        // here.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, actividad.drawer_menu.getDrawerLockMode(Gravity.START));
    }
}
