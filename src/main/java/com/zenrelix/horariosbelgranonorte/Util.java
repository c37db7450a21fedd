package com.zenrelix.horariosbelgranonorte;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class Util {
	/**
	 * Exact alarm that also fires while the device is idle.
	 */
	public static void setAlarm(AlarmManager alarmManager, int type, long triggerAt, PendingIntent operation) {
		alarmManager.setExactAndAllowWhileIdle(type, triggerAt, operation);
	}

	/**
	 * Notification on the "horarios" channel that MainActivity creates; a tap sends intent.
	 */
	public static Notification createNotification(Context context, PendingIntent intent, String titulo, String texto, int icono) {
		return new NotificationCompat.Builder(context, "horarios")
				.setSmallIcon(icono)
				.setContentTitle(titulo)
				.setContentText(texto)
				.setContentIntent(intent)
				.setOnlyAlertOnce(true)
				.build();
	}
}
