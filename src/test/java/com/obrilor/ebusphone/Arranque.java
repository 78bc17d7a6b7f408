/*
 * Starts the app in a Robolectric environment with native graphics and a 360x760 dp screen, so
 * that its view tree can be both read and drawn. arrancar starts the app through the inherited
 * iniciarApp and then prints the visible texts by walking down from the window's decor view
 * through imprimir. It reports the side menu's lock state and draws that same decor view into a
 * bitmap. The decor view must already be laid out at that point, because its width and height size
 * the bitmap, and Android rejects a zero size.
 */
package com.obrilor.ebusphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not a test (surefire leaves it out of the test run): launches MainActivity as
 * the launcher would, against the replacement backend, prints what the screen shows and writes a
 * screenshot to target/pantalla.png. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class Arranque extends PruebaApp {

    @Test
    public void arrancar() throws Exception {
        iniciarApp();
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("== Pantalla: " + pantalla().getClass().getSimpleName());
        imprimir(raiz);
        // Only LOCK_MODE_LOCKED_CLOSED on the START edge counts as locked; any other mode,
        // including locked open, prints as available.
        boolean bloqueado = actividad.drawer_menu.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        System.out.println("== Menú lateral: " + (bloqueado ? "bloqueado" : "disponible"));
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream constructor throws; try-with-resources closes the file even
        // if compress fails.
        try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("== Captura: target/pantalla.png");
    }

    /**
     * Walks the tree depth-first in child order, printing each view before its children. A view
     * that is not shown returns before recursing, so its whole subtree is skipped. The EditText
     * case must come first because an EditText is also a TextView: an empty field prints its hint
     * in brackets, and a filled one prints its text.
     */
    private void imprimir(View vista) {
        if (!vista.isShown()) return;
        if (vista instanceof EditText && ((EditText) vista).getText().length() == 0) {
            System.out.println("[" + ((EditText) vista).getHint() + "]");
        } else if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println(((TextView) vista).getText());
        } else if (vista.getContentDescription() != null) {
            System.out.println("(" + vista.getContentDescription() + ")");
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}
