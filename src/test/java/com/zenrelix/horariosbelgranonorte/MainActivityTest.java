/*
 * Robolectric tests of MainActivity. They cover the station, timetable and hour spinners, the
 * frequency text, the refusal of equal stations, the recent-search history in the Historial table,
 * swapping the ends, the nearest station from a location fix, the permission request and GPS
 * dialog, and the Informacion menu. iniciar starts the activity and empties the queue of started
 * activities. elegir selects an item and then idles, so the selection's work is done before any
 * assertion. History rows are written straight into the database before the activity starts, so
 * each test sets their timestamps.
 */
package com.zenrelix.horariosbelgranonorte;

import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.BOUL;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.CIUN;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.DONT;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.FLOR;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.MUNR;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.RETI;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.SALD;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.VIRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	private void iniciar() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work the activity posted while starting.
		idle();
		while (shadowOf(activity).getNextStartedActivity() != null);	// the location permission request
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Spinner spinner(int id) {
		return activity.findViewById(id);
	}

	private void elegir(int id, int posicion) {
		spinner(id).setSelection(posicion);
		idle();
	}

	private String frecuencia() {
		return ((TextView) activity.findViewById(R.id.frecuenciaActual)).getText().toString();
	}

	private SQLiteDatabase db() {
		// A new helper on the same database the app opens, so rows written here are the ones the
		// activity reads.
		return new DbHelper(context).getWritableDatabase();
	}

	private void guardar(MainActivity.Estaciones origen, MainActivity.Estaciones destino, long timestamp) {
		ContentValues fila = new ContentValues();
		fila.put("estacionOrigen", origen.ordinal());
		fila.put("estacionDestino", destino.ordinal());
		// Timetable 0 for each saved search.
		fila.put("tabla", 0);
		fila.put("timestamp", timestamp);
		db().insert("Historial", null, fila);
	}

	/**
	 * Counts history rows with that origin; used to see rows that were added, dropped for age or
	 * deleted.
	 */
	private long historial(MainActivity.Estaciones origen) {
		return DatabaseUtils.queryNumEntries(db(), "Historial", "estacionOrigen = ?", new String[]{String.valueOf(origen.ordinal())});
	}

	@Test
	public void inicioMuestraEstacionesTablasYHoras() {
		Intent lanzador = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
		iniciar();

		for (int id : new int[]{R.id.estacionOrigen, R.id.estacionDestino}) {
			// One entry per Estaciones constant, 23 in all, each at its ordinal position.
			assertEquals(23, spinner(id).getCount());
			for (MainActivity.Estaciones estacion : MainActivity.Estaciones.values())
				assertEquals(estacion.getNombre(), spinner(id).getItemAtPosition(estacion.ordinal()));
		}
		Spinner tabla = spinner(R.id.cambiarTabla);
		assertEquals(3, tabla.getCount());
		assertEquals("Domingos y Feriados", tabla.getItemAtPosition(2));
		// The timetable for today's date is preselected.
		assertEquals(MainActivity.Tablas.getTabla(Calendar.getInstance()).ordinal(), tabla.getSelectedItemPosition());
		Spinner hora = spinner(R.id.cambiarHora);
		// The 24 whole hours, followed by "Ahora" at position 24, which is the default.
		assertEquals(25, hora.getCount());
		assertEquals("00:00", hora.getItemAtPosition(0));
		assertEquals("23:00", hora.getItemAtPosition(23));
		assertEquals("Ahora", hora.getSelectedItem());

		// The activity creates the "horarios" channel that Util.createNotification posts to.
		assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("horarios"));
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Informacion", menu.findItem(R.id.informacion).getTitle().toString());
	}

	@Test
	public void frecuenciaSigueCadaSpinner() {
		iniciar();
		elegir(R.id.cambiarTabla, MainActivity.Tablas.LUNAVIE.ordinal());
		elegir(R.id.cambiarHora, 10);
		elegir(R.id.estacionDestino, VIRO.ordinal());
		// Weekdays at 10:00 from Retiro, the default origin, to Villa Rosa: one train in the hour,
		// so 60 / 1 gives 60.
		assertEquals("Cada 60 min", frecuencia());		// the hh:30 trains end at Boulogne Sur Mer
		elegir(R.id.estacionDestino, BOUL.ordinal());
		// Two trains reach Boulogne Sur Mer in that hour, so 60 / 2 gives 30.
		assertEquals("Cada 30 min", frecuencia());
		elegir(R.id.estacionOrigen, VIRO.ordinal());
		elegir(R.id.estacionDestino, RETI.ordinal());
		assertEquals("Cada 30 min", frecuencia());		// towards Retiro every train goes the whole line
		// Position 4 is "04:00".
		elegir(R.id.cambiarHora, 4);
		assertEquals("Cada 60 min", frecuencia());		// 04:30 only
		elegir(R.id.estacionOrigen, RETI.ordinal());
		elegir(R.id.estacionDestino, BOUL.ordinal());
		assertEquals("Sin servicio", frecuencia());		// the first train leaves Retiro at 05:00
		elegir(R.id.cambiarTabla, MainActivity.Tablas.DOMYFER.ordinal());
		elegir(R.id.cambiarHora, 10);
		// Sundays and holidays at 10:00, Retiro to Boulogne Sur Mer: one train in the hour.
		assertEquals("Cada 60 min", frecuencia());
		elegir(R.id.estacionDestino, RETI.ordinal());
		// Origin and destination are now both Retiro, so the query compares a column with itself
		// and no row matches.
		assertEquals("Sin servicio", frecuencia());
	}

	@Test
	public void otraTablaDejaAhoraYAhoraVuelveAHoy() {
		iniciar();
		int hoy = MainActivity.Tablas.getTabla(Calendar.getInstance()).ordinal();
		// Choosing a timetable other than today's moves the hour off "Ahora" to the current hour.
		elegir(R.id.cambiarTabla, (hoy + 1) % 3);
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), spinner(R.id.cambiarHora).getSelectedItemPosition());
		// Picking "Ahora" again brings back today's timetable.
		elegir(R.id.cambiarHora, 24);
		assertEquals(hoy, spinner(R.id.cambiarTabla).getSelectedItemPosition());
	}

	@Test
	public void verHorariosAvisaEstacionesIgualesYSinoAbreHorarios() {
		iniciar();
		// Both ends are still Retiro, so the search is refused with a dialog and nothing is saved.
		activity.findViewById(R.id.verHorarios).performClick();
		AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(aviso.isShowing());
		assertEquals("Estaciones iguales", shadowOf(aviso).getTitle().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, historial(RETI));

		elegir(R.id.estacionDestino, BOUL.ordinal());
		activity.findViewById(R.id.verHorarios).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HorariosActivity.class.getName(), intent.getComponent().getClassName());
		Busqueda busqueda = (Busqueda) intent.getSerializableExtra(MainActivity.EXTRA_BUSQUEDA);
		assertEquals(RETI.ordinal(), busqueda.getOrigen());
		assertEquals(BOUL.ordinal(), busqueda.getDestino());
		// The valid search is written to the history.
		assertEquals(1, historial(RETI));
	}

	@Test
	public void ultimasBusquedasSeMuestranEligenYBorran() {
		long ahora = System.currentTimeMillis();
		guardar(RETI, BOUL, ahora - 6000);
		guardar(SALD, VIRO, ahora - 5000);		// the oldest pair of six: not shown
		guardar(CIUN, MUNR, ahora - 4000);
		guardar(FLOR, DONT, ahora - 3000);
		guardar(MUNR, RETI, ahora - 2000);
		guardar(VIRO, SALD, ahora - 1000);
		guardar(RETI, BOUL, ahora);				// searched again: the newest
		// A search 31 days old, which starting the activity deletes, as the count of 0 for DONT
		// shows.
		guardar(DONT, FLOR, ahora - 31 * DateUtils.DAY_IN_MILLIS);
		iniciar();

		ListView lista = activity.findViewById(R.id.ultimasBusquedas);
		// The five newest distinct pairs, newest first. Retiro to Boulogne Sur Mer appears once,
		// with its newest time; Ciudad Universitaria to Munro is fifth.
		assertEquals(5, lista.getCount());
		assertEquals(0, historial(DONT));
		Spanned fila = (Spanned) ((TextView) lista.getAdapter().getView(0, null, lista)).getText();
		assertEquals("Desde: Retiro\nHacia : Boulogne Sur Mer", fila.toString());
		// The row text carries two StyleSpans.
		assertEquals(2, fila.getSpans(0, fila.length(), StyleSpan.class).length);
		// On start, the spinners take the stations of the newest search.
		assertEquals(RETI.ordinal(), spinner(R.id.estacionOrigen).getSelectedItemPosition());
		assertEquals(BOUL.ordinal(), spinner(R.id.estacionDestino).getSelectedItemPosition());

		assertEquals("Desde: Ciudad Universitaria\nHacia : Munro", lista.getItemAtPosition(4).toString());
		// Row 1 is Villa Rosa to Saldias; tapping it copies that pair into the spinners.
		lista.performItemClick(null, 1, 1);
		idle();
		assertEquals(VIRO.ordinal(), spinner(R.id.estacionOrigen).getSelectedItemPosition());
		assertEquals(SALD.ordinal(), spinner(R.id.estacionDestino).getSelectedItemPosition());

		// A long press on row 0 asks to delete it. Confirming removes every Retiro-origin row,
		// which here means both saved Retiro to Boulogne Sur Mer entries.
		lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, historial(RETI));
		// Four rows remain, and the former row 1 moves to the top.
		assertEquals(4, lista.getCount());
		assertEquals("Desde: Villa Rosa\nHacia : Saldias", lista.getItemAtPosition(0).toString());
	}

	@Test
	public void invertirCambiaOrigenYDestino() {
		iniciar();
		elegir(R.id.estacionOrigen, SALD.ordinal());
		elegir(R.id.estacionDestino, FLOR.ordinal());
		activity.findViewById(R.id.invertir).performClick();
		idle();
		assertEquals(FLOR.ordinal(), spinner(R.id.estacionOrigen).getSelectedItemPosition());
		assertEquals(SALD.ordinal(), spinner(R.id.estacionDestino).getSelectedItemPosition());
	}

	@Test
	public void estacionMasCercanaConSuDestinoGuardado() {
		// Two saved pairs; the destination is expected to follow the saved search whose origin is
		// the nearest station.
		guardar(RETI, BOUL, System.currentTimeMillis());
		guardar(MUNR, CIUN, System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = context.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-34.5317);
		fix.setLongitude(-58.5240);
		// A last known fix from the network provider, which must resolve to Munro as the nearest
		// station; the GPS provider is only marked enabled.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		iniciar();

		Spinner origen = spinner(R.id.estacionOrigen);
		assertEquals(MUNR.ordinal(), origen.getSelectedItemPosition());
		// Each station name gets its distance appended: metres for the near one, kilometres with
		// two decimals for a far one, with either decimal separator.
		assertTrue(origen.getSelectedItem().toString().matches("Munro \\(\\d+ m\\)"));
		assertTrue(origen.getItemAtPosition(RETI.ordinal()).toString().matches("Retiro \\(\\d+[.,]\\d\\d Km\\)"));
		assertEquals(CIUN.ordinal(), spinner(R.id.estacionDestino).getSelectedItemPosition());
	}

	@Test
	public void pidePermisoYDialogoGpsHastaNoVolverAMostrar() {
		iniciar();
		// Without the permission, the activity asks for fine location and shows no GPS dialog.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With the permission granted and GPS off, this second start shows the "GPS desactivado"
		// dialog.
		iniciar();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS desactivado", shadowOf(dialogo).getTitle().toString());
		((CheckBox) dialogo.findViewById(R.id.dialogoNM)).setChecked(true);

		// Clears the recorded dialogs, so the next check only sees one shown by the third start.
		ShadowAlertDialog.reset();
		iniciar();
		// With the dialog's dialogoNM box ticked, the third start shows no GPS dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuInformacionAbreInfo() {
		iniciar();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.informacion));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

		// Started from the intent the menu item produced.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		TextView texto = info.findViewById(R.id.textoInformacion);
		// The date taken from DbHelper.DB_NAME, shown in the information text.
		assertTrue(texto.getText().toString().contains("22/10/2024"));
		assertFalse(texto.getUrls().length == 0);
	}
}
