/*
 * A Robolectric run used to start the app rather than to check it: it asserts nothing and prints
 * the main screen's state. It finds the launcher activity through the package manager and waits up
 * to 30 seconds for the status text to change. It then prints the spinners and the frequency,
 * picks another destination when both ends match, and lists the recent searches.
 */
package com.zenrelix.horariosbelgranonorte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity under Robolectric, lets the status download
 * end and prints what the main screen shows. Run it with mvn -q test -Dtest=Iniciar.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
	@Test
	public void iniciar() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Loads the class named in the launch intent, so the run starts whatever activity the
		// manifest declares as launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

		TextView estado = activity.findViewById(R.id.estadoServicio);
		// Polls every 100 ms, idling the main looper so posted work runs. After 30 seconds it
		// prints whatever text is there.
		long fin = System.currentTimeMillis() + 30000;
		while (estado.getText().toString().equals("Obteniendo estado...") && System.currentTimeMillis() < fin) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Estado del servicio: " + estado.getText());
		System.out.println("Desde:      " + ((Spinner) activity.findViewById(R.id.estacionOrigen)).getSelectedItem());
		System.out.println("Hacia:      " + ((Spinner) activity.findViewById(R.id.estacionDestino)).getSelectedItem());
		System.out.println("Horario:    " + ((Spinner) activity.findViewById(R.id.cambiarTabla)).getSelectedItem()
				+ ", " + ((Spinner) activity.findViewById(R.id.cambiarHora)).getSelectedItem());
		System.out.println("Frecuencia: " + ((TextView) activity.findViewById(R.id.frecuenciaActual)).getText());
		// On a first start both ends are Retiro; as a user would, pick the other end of the line.
		Spinner destino = activity.findViewById(R.id.estacionDestino);
		// Positions can be compared because both spinners list the same stations in the same
		// order.
		if (destino.getSelectedItemPosition() == ((Spinner) activity.findViewById(R.id.estacionOrigen)).getSelectedItemPosition()) {
			// The last position is the last station in the list.
			destino.setSelection(destino.getCount() - 1);
			// Runs the selection's pending work so frecuenciaActual shows the new pair before it
			// is printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Hacia " + destino.getSelectedItem() + ": " + ((TextView) activity.findViewById(R.id.frecuenciaActual)).getText());
		}
		ListView busquedas = activity.findViewById(R.id.ultimasBusquedas);
		System.out.println("Ultimas busquedas: " + busquedas.getCount());
		for (int i = 0; i < busquedas.getCount(); i++) {
			// Each row has two lines, joined with " / " so it prints on one.
			System.out.println("  " + busquedas.getItemAtPosition(i).toString().replace("\n", " / "));
		}
	}
}
