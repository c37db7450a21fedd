package com.zenrelix.horariosbelgranonorte;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Application: reads the timetables and keeps the trains whose alert is running.
 */
public class Horarios extends Application {
	private static final Set<Integer> alertasEnCurso = new HashSet<Integer>();
	private DbHelper dbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DbHelper(this);
	}

	/**
	 * Trains of the table that stop at origen and later at destino, leaving origen at minute desde
	 * or later, by their time at origen.
	 */
	public ArrayList<Tren> obtenerTrenes(MainActivity.Tablas tabla, int origen, int destino, int desde) {
		MainActivity.Estaciones[] estaciones = MainActivity.Estaciones.values();
		String columnaOrigen = estaciones[origen].name();
		String columnaDestino = estaciones[destino].name();
		ArrayList<Tren> trenes = new ArrayList<Tren>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s < %s AND %s >= ? ORDER BY %s", tabla.getNombreDB(),
				columnaOrigen, columnaDestino, columnaOrigen, columnaOrigen), new String[]{String.valueOf(desde)});
		while (cursor.moveToNext()) {
			int[] minutos = new int[estaciones.length];
			for (int i = 0; i < estaciones.length; i++) {
				int columna = cursor.getColumnIndexOrThrow(estaciones[i].name());
				minutos[i] = cursor.isNull(columna) ? -1 : cursor.getInt(columna);
			}
			trenes.add(new Tren(cursor.getInt(cursor.getColumnIndexOrThrow("numero")), minutos));
		}
		cursor.close();
		return trenes;
	}

	/**
	 * "Cada N min" from the trains that leave origen within hour hora (24, "Ahora": the next 60
	 * minutes), or "Sin servicio".
	 */
	public String obtenerFrecuencia(MainActivity.Tablas tabla, int origen, int destino, int hora) {
		int desde = hora * 60;
		if (hora == 24) {
			Calendar ahora = Calendar.getInstance();
			desde = ahora.get(Calendar.HOUR_OF_DAY) * 60 + ahora.get(Calendar.MINUTE);
		}

		int cantidad = 0;
		for (Tren tren : obtenerTrenes(tabla, origen, destino, desde)) {
			if (tren.getMinutos(origen) < desde + 60)
				cantidad++;
		}
		if (cantidad == 0)
			return "Sin servicio";
		return String.format(Locale.US, "Cada %d min", 60 / cantidad);
	}

	public static void setAlertaEnCurso(int numero, boolean enCurso) {
		if (enCurso)
			alertasEnCurso.add(numero);
		else
			alertasEnCurso.remove(numero);
	}

	public static boolean alertaEnCurso(int numero) {
		return alertasEnCurso.contains(numero);
	}
}
