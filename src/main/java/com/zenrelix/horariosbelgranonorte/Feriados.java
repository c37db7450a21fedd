package com.zenrelix.horariosbelgranonorte;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holiday list written as long Spanish dates such as "9 de Julio de 2025". A date is a holiday
 * only if its year, month and day match an entry.
 */
public class Feriados {
	private String[] Feriados = new String[]{
			"1 de Enero de 2024", "12 de Febrero de 2024", "13 de Febrero de 2024", "24 de Marzo de 2024", "29 de Marzo de 2024",
			"2 de Abril de 2024",
			"1 de Mayo de 2024", "25 de Mayo de 2024", "20 de Junio de 2024", "9 de Julio de 2024", "17 de Agosto de 2024", "12 de Octubre de 2024",
			"20 de Noviembre de 2024", "8 de Diciembre de 2024", "25 de Diciembre de 2024",
			"1 de Enero de 2025", "3 de Marzo de 2025", "4 de Marzo de 2025",    // Carnaval
			"24 de Marzo de 2025",    // Dia de la Memoria - Verdad y Justicia
			"2 de Abril de 2025",    // Dia del Veterano
			"18 de Abril de 2025",    // Viernes Santo
			"1 de Mayo de 2025",    // Dia del Trabajador y de la Trabajadora
			"25 de Mayo de 2025",    // Revolucion de Mayo
			"20 de Junio de 2025",    // Pase a la Inmortalidad de Manuel Belgrano
			"9 de Julio de 2025",    // Independencia
			"17 de Agosto de 2025", // Pase a la Inmortalidad de Jose de San Martin
			"12 de Octubre de 2025",    // Dia del Respeto a la Diversidad Cultural
			"20 de Noviembre de 2025",
			"8 de Diciembre de 2025",    // Inmaculada Concepcion
			"25 de Diciembre de 2025"
	};

	/**
	 * Static, so every new Feriados() rebuilds the shared array.
	 */
	private static Calendar[] Fechas;
	private static final String TAG = "Feriados";

	Feriados() {
		Fechas = new Calendar[Feriados.length];
		for (int i = 0; i < Feriados.length; i++) {
			String currDateStr = Feriados[i];
			// A string that fails to parse is only logged, and its slot stays null.
			DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, new Locale("es"));
			try {
				df.parse(currDateStr);
				// getCalendar returns the formatter's own calendar. Creating df inside the loop
				// gives each slot a distinct Calendar; a shared df would leave every slot pointing
				// at one object.
				Fechas[i] = df.getCalendar();
			} catch (ParseException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public boolean esFeriado(Calendar fecha) {

		int dia = fecha.get(Calendar.DAY_OF_MONTH);
		int mes = fecha.get(Calendar.MONTH);
		int ano = fecha.get(Calendar.YEAR);

		// Only the years listed can match, so later dates are never holidays.
		for (int i = 0; i < Fechas.length; i++) {
			if (Fechas[i].get(Calendar.YEAR) == ano && Fechas[i].get(Calendar.MONTH) == mes && Fechas[i].get(Calendar.DAY_OF_MONTH) == dia)
				return true;
		}
		return false;
	}

	public void imprimirFeriados() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
		Log.d(TAG, "Lista de feriados:");
		for (int i = 0; i < Fechas.length; i++) {
			Log.d(TAG, df.format(Fechas[i].getTime()));
		}
	}
}
