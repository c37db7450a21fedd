/*
 * Schedules, drives and cancels a countdown alert for one train as a started service.
 * onStartCommand acts on the intent action: PING only logs, STOP cancels the Timer keyed by the
 * train number, and ALERT vibrates and plays sound under a partial wake lock. Any other action
 * first checks that the alert is still in the future, and START then goes on to startTimer.
 * startTimer stops every running Timer, sets two elapsed-realtime alarms that come back into
 * onStartCommand (ALERT tiempo_antes minutes before arrival, PING at arrival), and posts a Timer
 * on the Handler, which reposts itself each second to refresh its notification until arrival. The
 * static counter timers tracks live Timers, and endTimer stops the service when it reaches zero.
 */
package com.zenrelix.horariosbelgranonorte;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class AlertService extends Service {

	/**
	 * Created in onCreate on the thread that runs it; every Timer tick runs and is removed through
	 * this Handler, so ticks, stops and sounding never run at the same time.
	 */
	private Handler mHandler;
	private AlarmManager mAlarmManager;

	private NotificationManager mNotificationManager;
	private PowerManager mPowerManager;

	/**
	 * Count of started Timers not yet ended; startTimer adds one per new Timer and subtracts one
	 * per running Timer it replaces, while endTimer subtracts one and stops the service at zero.
	 */
	private static int timers;
	/**
	 * Keyed by timerID, which is the train number, or 1 when the train can't be read; entries are
	 * only replaced, never removed, so stopped Timers stay here with isRunning false.
	 */
	private SparseArray<Timer> mTimer;
	private SparseArray<PendingIntent> mPendingIntent;

	private final static int MAXTIMERS = 1;
	/**
	 * Held only around soundAlert in the ALERT branch, so the CPU stays awake while vibration and
	 * playback are started.
	 */
	private PowerManager.WakeLock mWakeLock;
	private static final String TAG = "TimerService";

	public AlertService() {
	}

	public void onCreate() {
		mHandler = new Handler();
		mTimer = new SparseArray<Timer>();
		mPendingIntent = new SparseArray<PendingIntent>();

		mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mPowerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onStartCommand() -> ALERT recibido");
	}

	// -------------------------------------------------------------------------------//
	// onStartCommand
	// -------------------------------------------------------------------------------//
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "Received start id " + startId + ": " + intent);

		String action = intent.getAction();
		Log.d(TAG, "Received ACTION: " + action);
		if (action == MainActivity.ACTION_PING) {
			Log.d(TAG, "onStartCommand() -> PING recibido");
			return START_NOT_STICKY;
		}

		// The class loader must be set before reading the extra so the Serializable Tren can be
		// rebuilt.
		intent.setExtrasClassLoader(Tren.class.getClassLoader());
		Tren tren = (Tren) intent.getSerializableExtra(MainActivity.EXTRA_TREN);

		// Stays 1 when tren is null or getNumero throws, since the exception is caught and only
		// printed.
		int timerID = 1;
		try {
			timerID = tren.getNumero();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, String.format(Locale.US, "timerID = %d", timerID));

		if (action == MainActivity.ACTION_STOP) {
			stopTimer(timerID);
		} else if (action == MainActivity.ACTION_ALERT) {
			Log.d(TAG, "onStartCommand() -> ALERT recibido");

			// Released right after soundAlert returns; playback and speech then go on
			// asynchronously without the lock.
			mWakeLock.acquire();
			soundAlert(timerID);
			mWakeLock.release();
		} else {
			// Checkeo que la alerta este programada en una hora en la que va a pasar el tren.

			int tiempo_final = intent.getIntExtra(MainActivity.EXTRA_TIEMPO_FINAL, -1);
			int tiempo_antes = intent.getIntExtra(MainActivity.EXTRA_TIEMPO_ANTES, -1);
			int estacion = intent.getIntExtra(MainActivity.EXTRA_ESTACION, -1);

			// Target is today at tiempo_final minutes after midnight: 1085 gives 18:05:00.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, tiempo_final % 60);
			calendar.set(Calendar.HOUR_OF_DAY, tiempo_final / 60);

			// Miliseconds From 1970
			long calendar_milis = calendar.getTimeInMillis();
			long now_milis = System.currentTimeMillis();

			// Whole seconds until the target, negative if it already passed today: at 17:40:30
			// with target 18:05:00 this gives 1470 seconds, so minutes is 24.
			int seconds = (int) ((calendar_milis / 1000) - (now_milis / 1000));
			int minutes = seconds / 60;

			// Rejects alerts that would fire now or in the past: 24 minutes left with tiempo_antes
			// 30 shows "Faltan menos de 30 minutos" and starts nothing; trains already gone give
			// negative minutes and land here too.
			if (minutes <= tiempo_antes) {
				String tiempo = time2String(tiempo_antes);
				Toast.makeText(this, String.format("Faltan menos de %s para que pase el tren.", tiempo), Toast.LENGTH_LONG).show();
				return START_NOT_STICKY;
			}

			// Only START reaches startTimer; any other action here only runs the check above.
			if (action == MainActivity.ACTION_START)
				startTimer(timerID, seconds, tiempo_antes, estacion, tren);
		}
		return START_NOT_STICKY;
	}

	public void onDestroy() {
		Toast.makeText(this, R.string.servicio_detenido, Toast.LENGTH_SHORT).show();
	}

	private void startTimer(int timerID, int seconds, int tiempo_antes, int estacion, Tren tren) {
		Context context = getApplicationContext();

		// Loop over the Timers to check if they are running...
		// If so, then stop it and cancel its alarms and notification.
		for (int index = 0; index < mTimer.size(); index++) {
			int key = mTimer.keyAt(index);
			if (mTimer.get(key).isRunning()) {
				mTimer.get(key).stopTimer();
				mTimer.get(key).cancelTimer();
				timers--;
			}
		}

		// Prepare PendingIntent that will go off tiempo_antes minutes before the train arrives.
		Intent alarm_intent = new Intent(context, AlertService.class);
		alarm_intent.setAction(MainActivity.ACTION_ALERT);
		alarm_intent.putExtra(MainActivity.EXTRA_TREN, tren);
		// Same component, action and request code 0 each time, so with FLAG_UPDATE_CURRENT this
		// PendingIntent is reused and its train extra replaced by the latest one.
		PendingIntent pending_intent_alert = PendingIntent.getService(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Fires tiempo_antes minutes before arrival: 1470 seconds with tiempo_antes 10 fires 870
		// seconds from now.
		Util.setAlarm(mAlarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000 - tiempo_antes * 60 * 1000, pending_intent_alert);

		// Minutes until the alert, plus one because the division truncates: 1470 / 60 = 24, minus
		// 10, plus 1 gives "15 minutos".
		int minutes = seconds / 60;
		minutes -= tiempo_antes;
		minutes++;
		Log.d(TAG, "startTimer() -> ACTION_ALERT en " + time2String(minutes));
		Toast.makeText(this, String.format("Recibira una alerta en %s", time2String(minutes)), Toast.LENGTH_LONG).show();

		// Prepare PendingIntent that will go off at the train's arrival time.
		Intent ping_intent = new Intent(context, AlertService.class);
		ping_intent.setAction(MainActivity.ACTION_PING);
		PendingIntent pending_intent_ping = PendingIntent.getService(context, 0, ping_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Arrival alarm; its PING only logs, because the Timer itself detects arrival from elapsed
		// time.
		Util.setAlarm(mAlarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (long) seconds * 1000, pending_intent_ping);

		Log.d(TAG, "startTimer() -> ACTION_PING en " + time2String(minutes + tiempo_antes));

		// Instantiate the Timer Class for the specific timerID.
		mTimer.put(timerID, new Timer(timerID, seconds, tiempo_antes, estacion, tren, pending_intent_alert, pending_intent_ping));
		timers = timers + 1;

		// Remove any pending callbacks for this Timer...
		mHandler.removeCallbacks(mTimer.get(timerID));
		// Start the Timer
		mHandler.postDelayed(mTimer.get(timerID), 100);
	}

	/**
	 * Ignores unknown or stopped IDs; for a running Timer it removes alarms and notification,
	 * stops ticks and sound, and lowers the counter, which may stop the service.
	 */
	private void stopTimer(int timerID) {
		if (mTimer.get(timerID) == null) {
			Log.d(TAG, String.format("timerID = %d, mTimer.get(timerID) == null", timerID));
			return;
		} else
			Log.d(TAG, String.format("timerID = %d, mTimer.get(timerID).isRunning() = %s", timerID, mTimer.get(timerID).isRunning()));

		if (mTimer.get(timerID).isRunning()) {
			Toast.makeText(this, R.string.alerta_cancelada, Toast.LENGTH_SHORT).show();
			mTimer.get(timerID).cancelTimer();
			mTimer.get(timerID).stopTimer();
			mTimer.get(timerID).endTimer();
		}
	}

	/**
	 * Sounds only for a Timer that is still running, so an ALERT arriving after a STOP or after
	 * arrival does nothing.
	 */
	private void soundAlert(int timerID) {
		if (mTimer.get(timerID) == null || !mTimer.get(timerID).isRunning()) {
			if (mTimer.get(timerID) == null) {
				Log.d(TAG, String.format("timerID = %d, mTimer is NULL", timerID));
			} else {
				Log.d(TAG, String.format("timerID = %d, mTimer.get(timerID).isRunning() = %s", timerID, mTimer.get(timerID).isRunning()));
			}
			return;
		}

		if (mTimer.get(timerID).isRunning())
			mTimer.get(timerID).soundTimer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// -------------------------------------------------------------------------------//
	// Recurring command to post the services status bar update
	// Check every second if the timer has expired
	// -------------------------------------------------------------------------------//

	private class Timer implements Runnable {
		private int timerID;
		private int timerSeconds;
		/**
		 * Elapsed realtime, so the countdown keeps going through sleep and ignores wall-clock
		 * changes.
		 */
		private long timerStartTime;
		private boolean timerIsRunning;
		private int elapsedPrev;
		/**
		 * Counts ticks; the first tick always refreshes the notification.
		 */
		private int iter;
		private Tren mTren;
		private int mTiempoAntes;
		private int mEstacion;

		private PendingIntent pendingAlertIntent;
		private PendingIntent pendingPingIntent;
		private PendingIntent pendingTouchIntent;
		private PendingIntent pendingStopIntent;

		private MediaPlayer mediaPlayer;
		private TextToSpeech mTTS;

		public Timer(int timerID, int timerSeconds, int tiempo_antes, int estacion, Tren tren, PendingIntent pendingAlertIntent, PendingIntent pendingPingIntent) {
			iter = 0;
			elapsedPrev = 0;
			timerStartTime = SystemClock.elapsedRealtime();
			this.timerSeconds = timerSeconds;
			this.timerID = timerID;
			this.mTiempoAntes = tiempo_antes;
			this.mEstacion = estacion;
			this.mTren = tren;
			this.pendingAlertIntent = pendingAlertIntent;
			this.pendingPingIntent = pendingPingIntent;
			showNotification(timerID, tren);
			Horarios.setAlertaEnCurso(timerID, true);
		}

		private void showNotification(int timerID, Tren tren) {
			// Create Pending Intents.
			Intent touch_intent = new Intent(getBaseContext(), TrenActivity.class);
			touch_intent.putExtra(MainActivity.EXTRA_TREN, tren);
			touch_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code timerID keeps each train's tap intent distinct.
			pendingTouchIntent = PendingIntent.getActivity(getBaseContext(), timerID, touch_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent stop_intent = new Intent(getBaseContext(), AlertService.class);
			stop_intent.setAction(MainActivity.ACTION_STOP);
			stop_intent.putExtra(MainActivity.EXTRA_TREN, tren);
			pendingStopIntent = PendingIntent.getService(getBaseContext(), 0, stop_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Notification notification = Util.createNotification(getBaseContext(), pendingTouchIntent, getString(R.string.app_name), getString(R.string.servicio_iniciado), R.drawable.tren);
			// FLAG_NO_CLEAR keeps the countdown notification from being dismissed by clearing all
			// notifications.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			mNotificationManager.notify(timerID, notification);
		}

		private void updateNotification(int timerID, String texto, Tren tren, int flags) {
			// Same notification ID, so each call replaces the previous text.
			Notification notification = Util.createNotification(getBaseContext(), pendingTouchIntent, getString(R.string.app_name), texto, R.drawable.tren);
			notification.flags |= flags;
			mNotificationManager.notify(timerID, notification);
		}

		public boolean isRunning() {
			return timerIsRunning;
		}

		/**
		 * Does not stop ticks by itself; callers pair it with stopTimer on the same Handler thread
		 * so no tick can repost the notification.
		 */
		private void cancelTimer() {
			mAlarmManager.cancel(pendingAlertIntent);
			mAlarmManager.cancel(pendingPingIntent);
			mNotificationManager.cancel(timerID);
		}

		/**
		 * Removing callbacks and clearing the flag both matter: the flag stops run from reposting
		 * itself if a tick is already running.
		 */
		private void stopTimer() {
			mHandler.removeCallbacks(this);
			timerIsRunning = false;
			Horarios.setAlertaEnCurso(timerID, false);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (mTTS != null) {
				mTTS.shutdown();
				mTTS = null;
			}
		}

		private void endTimer() {
			timers = timers - 1;
			if (timers == 0)
				stopSelf();
		}

		/**
		 * Vibrates 500 ms; with tiempo_antes 1 it plays the default notification sound, otherwise
		 * a chime plus a spoken message once text-to-speech is ready.
		 */
		private void soundTimer() {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for milliseconds
			v.vibrate(500);
			if (mTiempoAntes == 1) {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mediaPlayer = MediaPlayer.create(getApplicationContext(), notification);
			} else {
				mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.chime2);
				mTTS = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								if (status == TextToSpeech.SUCCESS) {
									Locale locSpanish = new Locale("spa", "ESP");
									// Speaks only if the country variant is available; otherwise
									// only the chime sounds.
									if (mTTS.isLanguageAvailable(locSpanish) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
										mTTS.setLanguage(locSpanish);
										try {
											// Delays speech by one second after initialization,
											// blocking the thread that delivered onInit.
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// QUEUE_FLUSH drops anything still queued, so only this
										// message is spoken.
										mTTS.speak(String.format("En %d minutos, el tren número %d llega a la estación %s",
												mTiempoAntes, mTren.getNumero(), MainActivity.Estaciones.values()[mEstacion].getNombre()),
												TextToSpeech.QUEUE_FLUSH,
												null);
									}
								}
							}
						}
						);
			}
			// create() gives null when the sound can't be read; the alert then only vibrates.
			if (mediaPlayer != null)
				mediaPlayer.start();
		}

		@Override
		public void run() {
			timerIsRunning = true;
			int elapsedTime = (int) ((SystemClock.elapsedRealtime() - timerStartTime) / 1000);
			int remainingTime = timerSeconds - elapsedTime;
			elapsedPrev = elapsedTime;
			iter++;
			String texto = String.format(Locale.US, "En %d min, el tren #%d llega a %s", (remainingTime / 60) + 1,
					mTren.getNumero(), MainActivity.Estaciones.values()[mEstacion].getNombre());
			// Refreshes the notification on the first tick and whenever remaining seconds is a
			// multiple of 3.
			if (remainingTime % 3 == 0 || iter == 1) {
				updateNotification(timerID, texto, mTren, Notification.FLAG_NO_CLEAR);
			}
			// At or past zero the notification becomes auto-cancel, the Timer stops and ends, and
			// the cleared flag keeps it from reposting.
			if (remainingTime <= 0) {
				texto = String.format(Locale.US, "El tren #%d llego a %s", mTren.getNumero(), MainActivity.Estaciones.values()[mEstacion].getNombre());
				updateNotification(timerID, texto, mTren, Notification.FLAG_AUTO_CANCEL);
				stopTimer();
				endTimer();
			}
			if (timerIsRunning)
				mHandler.postDelayed(this, 1000);
		}
	}

	/**
	 * 0 gives "breve", 60 gives "1 hora", 125 gives "2 horas y 5 minutos"; negative input yields
	 * an empty result.
	 */
	private String time2String(int minutes) {
		long horas = minutes / 60;
		long minutos = minutes % 60;
		String result = "";

		if (minutes == 0) return "breve";

		if (horas > 0) {
			result = result + String.format("%d hora", horas);
			if (horas > 1) result = result + "s";
		}
		if (minutos > 0) {
			if (horas > 0) result = result + " y ";
			result = result + String.format("%d minuto", minutos);
			if (minutos > 1) result = result + "s";
		}
		return result;
	}
}
