/*
 * Robolectric tests of the alert flow for a made-up train #7. TrenActivity builds the ACTION_START
 * intent, and AlertService is started from that same intent. The tests check the toast, the two
 * alarms scheduled, the ongoing notification and its countdown, the vibration and sound when the
 * alert fires, the refusal when the train is too close, the notice on arrival and the cancel path.
 * The main looper is moved forward by hand with idle so posted and delayed work runs. After each
 * test, cancelar stops the service so a running alert does not carry into the next test.
 */
package com.zenrelix.horariosbelgranonorte;

import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.MUNR;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Estaciones.VIRO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertaTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Shadows of each MediaPlayer created, in creation order; the tests read the newest one.
	 */
	private final List<ShadowMediaPlayer> reproductores = new ArrayList<>();
	private TrenActivity activity;
	private ServiceController<AlertService> servicio;

	@Before
	public void sonidos() {
		// Every media source reports a length of 1000 ms with no preparation delay, so players can
		// play without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((reproductor, shadow) -> reproductores.add(shadow));
	}

	@After
	public void cancelar() {
		// Sends the same ACTION_STOP a tap on Cancelar alerta would send, for the train this test
		// opened. servicio is null when no alert was started or when a test has already stopped
		// the service.
		if (servicio != null)
			servicio.get().onStartCommand(new Intent(MainActivity.ACTION_STOP).putExtra(MainActivity.EXTRA_TREN, activity.getIntent().getSerializableExtra(MainActivity.EXTRA_TREN)), 0, 99);
	}

	/**
	 * Runs the tasks posted to the main looper over this span of simulated time, including delayed
	 * ones.
	 */
	private static void idle(Duration tiempo) {
		shadowOf(Looper.getMainLooper()).idleFor(tiempo);
	}

	/**
	 * Opens train #7, which reaches Munro the given minutes from now, and taps Munro with the lead
	 * at that position of the spinner; the service starts from the intent TrenActivity sent.
	 */
	private Intent programar(int minutos, int posicionAviso) {
		Calendar ahora = Calendar.getInstance();
		int[] paradas = new int[MainActivity.Estaciones.values().length];
		Arrays.fill(paradas, -1);
		// Minute of the day when the train reaches Munro; for example, at 14:10 with minutos 30 it
		// is 850.
		paradas[MUNR.ordinal()] = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE) + minutos;
		// Adds a later stop so Munro is the earlier stop, which makes it row 0 of the sorted list
		// tapped below.
		paradas[VIRO.ordinal()] = paradas[MUNR.ordinal()] + 48;
		Intent intent = new Intent(context, TrenActivity.class).putExtra(MainActivity.EXTRA_TREN, new Tren(7, paradas));
		activity = Robolectric.buildActivity(TrenActivity.class, intent).setup().get();
		((Spinner) activity.findViewById(R.id.tiempoAntes)).setSelection(posicionAviso);
		((ListView) activity.findViewById(R.id.paradas)).performItemClick(null, 0, 0);

		// Takes the intent TrenActivity passed to startService, so the service receives exactly
		// what the app sends.
		Intent inicio = shadowOf(activity).getNextStartedService();
		assertEquals(MainActivity.ACTION_START, inicio.getAction());
		assertEquals(MUNR.ordinal(), inicio.getIntExtra(MainActivity.EXTRA_ESTACION, -1));
		assertEquals(paradas[MUNR.ordinal()], inicio.getIntExtra(MainActivity.EXTRA_TIEMPO_FINAL, -1));
		// Creates the service and delivers that intent as start id 1.
		servicio = Robolectric.buildService(AlertService.class, inicio).create().startCommand(0, 1);
		return inicio;
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarmas() {
		return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private Notification notificacion() {
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7);
	}

	private static int minutosQueFaltan(Notification notificacion) {
		String texto = notificacion.extras.getString(Notification.EXTRA_TEXT);
		assertTrue(texto, texto.matches("En \\d+ min, el tren #7 llega a Munro"));
		// Second word of the text; for example, "En 24 min, ..." gives 24.
		return Integer.parseInt(texto.split(" ")[1]);
	}

	@Test
	public void alertaProgramadaCuentaYSeCancela() {
		// A train 30 minutes away, with spinner position 1, which the next line shows is a
		// 5-minute lead.
		Intent inicio = programar(30, 1);
		assertEquals(5, inicio.getIntExtra(MainActivity.EXTRA_TIEMPO_ANTES, -1));
		// 30 minutes minus the 5-minute lead is 25; the range 24 to 26 allows for the seconds
		// dropped when the train's minute was computed.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Recibira una alerta en 2[4-6] minutos"));

		List<ShadowAlarmManager.ScheduledAlarm> alarmas = alarmas();
		assertEquals(2, alarmas.size());
		// The two alarms are the alert and, 5 minutes later, the train's time; sorting by trigger
		// time tells them apart whatever order they were stored in.
		long alerta = Math.min(alarmas.get(0).getTriggerAtMs(), alarmas.get(1).getTriggerAtMs());
		long ping = Math.max(alarmas.get(0).getTriggerAtMs(), alarmas.get(1).getTriggerAtMs());
		assertEquals(5 * 60000, ping - alerta);
		long hastaElTren = ping - SystemClock.elapsedRealtime();
		// Seconds dropped from the train's minute put the later alarm between 29 and 30 minutes
		// ahead; the lower bound of 28 leaves slack.
		assertTrue(hastaElTren > 28 * 60000 && hastaElTren <= 30 * 60000);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmas.get(0).getType());
		assertTrue(alarmas.get(0).isAllowWhileIdle());

		// Lets the service post its first notification.
		idle(Duration.ofSeconds(1));
		Notification notificacion = notificacion();
		assertEquals("horarios", notificacion.getChannelId());
		assertTrue((notificacion.flags & Notification.FLAG_NO_CLEAR) != 0);
		int minutos = minutosQueFaltan(notificacion);
		// After two simulated minutes the countdown in the notification must be lower.
		idle(Duration.ofMinutes(2));
		assertTrue(minutosQueFaltan(notificacion()) < minutos);
		Intent toque = shadowOf(notificacion.contentIntent).getSavedIntent();
		assertEquals(TrenActivity.class.getName(), toque.getComponent().getClassName());
		assertEquals(7, ((Tren) toque.getSerializableExtra(MainActivity.EXTRA_TREN)).getNumero());
		// Visible because the activity's half-second recheck ran during idle while the alert was
		// running.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelarAlerta).getVisibility());

		activity.findViewById(R.id.cancelarAlerta).performClick();
		Intent parar = shadowOf(activity).getNextStartedService();
		assertEquals(MainActivity.ACTION_STOP, parar.getAction());
		assertEquals(7, ((Tren) parar.getSerializableExtra(MainActivity.EXTRA_TREN)).getNumero());
		// Robolectric only records started services, so the test delivers the stop intent to the
		// service itself.
		servicio.get().onStartCommand(parar, 0, 2);
		assertEquals("Alerta cancelada", ShadowToast.getTextOfLatestToast());
		assertEquals(0, alarmas().size());
		assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
		assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
		// Gives the activity's delayed recheck time to run and hide the button.
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.cancelarAlerta).getVisibility());
	}

	@Test
	public void trenDentroDelAvisoSeRechaza() {
		// A train 3 minutes away is closer than the 5-minute lead at position 1, so no alert is
		// programmed.
		programar(3, 1);
		assertEquals("Faltan menos de 5 minutos para que pase el tren.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, alarmas().size());
		assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
	}

	/**
	 * Sends the service the ALERT intent of its scheduled alarm.
	 */
	private void sonarAlerta() {
		idle(Duration.ofSeconds(1));
		for (ShadowAlarmManager.ScheduledAlarm alarma : alarmas()) {
			// Alarms do not fire under Robolectric, so the intent saved in each alarm's
			// PendingIntent is read, and only the ACTION_ALERT one is delivered.
			Intent guardado = shadowOf(alarma.operation).getSavedIntent();
			if (MainActivity.ACTION_ALERT.equals(guardado.getAction()))
				servicio.get().onStartCommand(guardado, 0, 2);
		}
	}

	@Test
	public void alertaVibraYSuena() {
		// Position 1, a 5-minute lead, and then position 0, a 1-minute lead, which use different
		// sounds.
		for (int posicion : new int[]{1, 0}) {
			programar(30, posicion);
			sonarAlerta();

			assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
			ShadowMediaPlayer reproductor = reproductores.get(reproductores.size() - 1);
			assertEquals(ShadowMediaPlayer.State.STARTED, reproductor.getState());
			if (posicion == 0)	// a 1 minute lead: the default sound
				assertEquals(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), reproductor.getDataSource());
			else
				assertEquals(R.raw.chime2, reproductor.getSourceResId());
			// Stops this alert before the next round programs another one for the same train.
			cancelar();
		}

		// With the default sound unreadable the alert still vibrates and lets go of the wake lock.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new IOException());
		programar(30, 0);
		sonarAlerta();
		assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void alLlegarAvisaYElServicioSeDetiene() {
		// 8 minutes away with a 5-minute lead; the 9 idle minutes below go past the train's time.
		programar(8, 1);
		idle(Duration.ofMinutes(9));
		Notification notificacion = notificacion();
		assertEquals("El tren #7 llego a Munro", notificacion.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notificacion.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Once the train has arrived, the alert is no longer marked as running.
		assertFalse(Horarios.alertaEnCurso(7));
		assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
		servicio.destroy();
		assertEquals("Servicio de alertas detenido", ShadowToast.getTextOfLatestToast());
		// The service is already stopped and destroyed, so cancelar has nothing left to stop.
		servicio = null;
	}
}
