/*
 * Stand-in for the phone: Robolectric (the host) starts the app as the launcher would, with the
 * SQL Server stand-in running on this machine, and writes a picture of the screen to
 * target/arranque.png. Run it with the README's start command.
 */
package anfitrion;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.valvinix.ajeruremovilservilibro.AjerureSQLite;
import com.valvinix.ajeruremovilservilibro.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import servidor.ServidorSql;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        int puerto = ServidorSql.iniciar(0);
        try {
            // A fresh install: the first start creates the database with the trial settings.
            Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
            // The setting LoginActivity reads at every later start points the app at the stand-in.
            SQLiteDatabase db = new AjerureSQLite(org.robolectric.RuntimeEnvironment.getApplication()).getWritableDatabase();
            db.execSQL("UPDATE CONFIGURACION SET DIRECCIONIP = ?", new Object[]{"localhost:" + puerto});
            db.close();

            ActivityController<LoginActivity> inicio = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = inicio.get();
            System.out.println("Servidor (stand-in): localhost:" + puerto);
            System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
            System.out.println("Pantalla siguiente: " + shadowOf(login).peekNextStartedActivity());
            Dialog dialogo = ShadowDialog.getLatestDialog();
            System.out.println("Dialogo de activacion: " + (dialogo != null && dialogo.isShowing()));
            guardar(login.getWindow().getDecorView(), dialogo, "target/arranque.png");
            System.out.println("Imagen: target/arranque.png");
        } finally {
            ServidorSql.detener();
        }
    }

    /** Draws the screen and, dimmed behind it, the dialog on top, as the phone shows them. */
    private static void guardar(View pantalla, Dialog dialogo, String archivo) throws Exception {
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas lienzo = new Canvas(imagen);
        pantalla.draw(lienzo);
        if (dialogo != null && dialogo.isShowing()) {
            View vista = dialogo.getWindow().getDecorView();
            // The dialog is laid out here at a fixed nine tenths of the screen width and centred,
            // rather than sized and placed by the window manager as on a phone.
            int ancho = pantalla.getWidth() * 9 / 10;
            vista.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pantalla.getHeight(), View.MeasureSpec.AT_MOST));
            vista.layout(0, 0, vista.getMeasuredWidth(), vista.getMeasuredHeight());
            lienzo.drawColor(Color.argb(120, 0, 0, 0));
            lienzo.translate((pantalla.getWidth() - ancho) / 2f, (pantalla.getHeight() - vista.getMeasuredHeight()) / 2f);
            vista.draw(lienzo);
        }
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }
}
