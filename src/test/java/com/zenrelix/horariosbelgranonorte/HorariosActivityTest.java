/*
 * Robolectric tests of HorariosActivity against the weekday (LUNAVIE) timetable in the app's
 * database. abrir builds a Busqueda for two stations at a whole hour and starts the activity with
 * it in the intent, as the main screen does. The tests check the header texts, the rows listed,
 * the empty view, and that a tap starts TrenActivity with the tapped train.
 */
package com.zenrelix.horariosbelgranonorte;

import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.BOUL;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.RETI;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.VIRO;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HorariosActivityTest {
	private HorariosActivity abrir(MainActivity.Estaciones origen, MainActivity.Estaciones destino, int hora) {
		Calendar fecha = Calendar.getInstance();
		fecha.set(Calendar.HOUR_OF_DAY, hora);
		// Minute 0, so the search starts exactly on the hour; for example, hour 22 gives minute
		// 1320 of the day.
		fecha.set(Calendar.MINUTE, 0);
		Busqueda busqueda = new Busqueda(origen.ordinal(), destino.ordinal(), MainActivity.Tablas.LUNAVIE, fecha);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorariosActivity.class);
		intent.putExtra(MainActivity.EXTRA_BUSQUEDA, busqueda);
		return Robolectric.buildActivity(HorariosActivity.class, intent).setup().get();
	}

	@Test
	public void listaLosTrenesYUnToqueAbreElTren() {
		HorariosActivity activity = abrir(RETI, BOUL, 22);
		assertEquals("Desde: Retiro\nHacia : Boulogne Sur Mer", ((TextView) activity.findViewById(R.id.busqueda)).getText().toString());
		assertEquals("Lunes a Viernes", ((TextView) activity.findViewById(R.id.tabla)).getText().toString());
		ListView trenes = activity.findViewById(R.id.trenes);
		// From 22:00 the timetable has two trains from Retiro that reach Boulogne Sur Mer, each
		// shown as departure, arrival and number.
		assertEquals(2, trenes.getCount());
		assertEquals("22:00 -> 22:27  Tren #69", trenes.getItemAtPosition(0));
		assertEquals("22:30 -> 22:57  Tren #71", trenes.getItemAtPosition(1));
		assertEquals(View.GONE, activity.findViewById(R.id.sinTrenes).getVisibility());

		// Position 1 is the second row, train #71.
		trenes.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(71, ((Tren) intent.getSerializableExtra(MainActivity.EXTRA_TREN)).getNumero());
	}

	@Test
	public void sinTrenesLoDice() {
		// No train from Retiro reaches Villa Rosa from 23:00 on, so the list is empty and
		// sinTrenes shows.
		HorariosActivity activity = abrir(RETI, VIRO, 23);
		assertEquals(0, ((ListView) activity.findViewById(R.id.trenes)).getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sinTrenes).getVisibility());
	}
}
