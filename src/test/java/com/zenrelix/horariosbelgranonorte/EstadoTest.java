/*
 * Robolectric tests of the service status line on the main screen. Each test sets the
 * http.proxyHost and http.proxyPort system properties to a local EstadoServidor that answers with
 * a chosen page, or to a port with nothing listening. It then starts MainActivity and polls until
 * the text is no longer "Obteniendo estado...". The tests check the text and semaphore icon for
 * each page class, the two failure texts, the no-network case and the dialog with a link shown on
 * a tap.
 */
package com.zenrelix.horariosbelgranonorte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import stubs.EstadoServidor;

@RunWith(RobolectricTestRunner.class)
public class EstadoTest {
	private EstadoServidor servidor;

	@After
	public void detener() {
		if (servidor != null)
			servidor.stop();
		// The proxy properties are JVM-wide, so they are cleared here or they would reach later
		// tests.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private void servir(String pagina) throws Exception {
		if (servidor != null)
			servidor.stop();
		// Port 0 asks for any free port; getPort returns the one actually taken.
		servidor = new EstadoServidor(0, pagina);
		proxy(servidor.getPort());
	}

	/**
	 * Starts the main screen and waits for the status download to end.
	 */
	private static TextView estado() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView estado = activity.findViewById(R.id.estadoServicio);
		// Polls every 20 ms, idling the main looper each time so posted updates reach the
		// TextView. After 20 seconds it gives up and returns whatever text is there.
		long fin = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (estado.getText().toString().equals("Obteniendo estado...") && System.currentTimeMillis() < fin);
		return estado;
	}

	private static void assertEstado(String texto, int icono, TextView estado) {
		assertEquals(texto, estado.getText().toString());
		// Compares the resource id that the left compound drawable was created from.
		assertEquals(icono, shadowOf(estado.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void semaforoSegunLaPagina() throws Exception {
		// Each class name in the page must map to the icon at the same index of iconos.
		String[] clases = {"semaf_verde", "semaf_amarillo", "semaf_rojo"};
		int[] iconos = {R.drawable.semaf_verde_on, R.drawable.semaf_amar_on, R.drawable.semaf_rojo_on};
		for (int i = 0; i < clases.length; i++) {
			servir(EstadoServidor.pagina(clases[i], "Servicio " + clases[i]));
			assertEstado("Servicio " + clases[i], iconos[i], estado());
		}
	}

	@Test
	public void fallosDanElTextoNaranja() throws Exception {
		servir("<html><body>Pagina sin estado</body></html>");
		assertEstado("Fallo al procesar la respuesta del servidor", R.drawable.semaf_amar_off, estado());

		servidor.stop();
		servidor = null;
		// Binds a free port and releases it at once, so the proxy points at a port with nothing
		// listening and the connection fails.
		try (ServerSocket libre = new ServerSocket(0)) {
			proxy(libre.getLocalPort());
		}
		assertEstado("Fallo la conexion al servidor", R.drawable.semaf_amar_off, estado());
	}

	@Test
	public void sinRedNoHayInternet() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Null active network info stands for a device with no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEstado("No hay internet", R.drawable.semaf_amar_off, estado());
	}

	@Test
	public void tocarElEstadoExplicaConEnlace() throws Exception {
		servir(EstadoServidor.pagina("semaf_verde", "Normal"));
		estado().performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Estado del servicio", shadowOf(dialogo).getTitle().toString());
		TextView mensaje = dialogo.findViewById(android.R.id.message);
		assertTrue(mensaje.getMovementMethod() instanceof LinkMovementMethod);
		Spanned texto = (Spanned) mensaje.getText();
		assertEquals("http://www.ferrovias.com.ar", texto.getSpans(0, texto.length(), URLSpan.class)[0].getURL());
	}
}
