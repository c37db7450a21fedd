package com.zenrelix.horariosbelgranonorte;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Saved origin/destination search. A null fecha marks it as "now", and update() then keeps it on
 * the current time and timetable.
 */
public class Busqueda implements Serializable {
	private static final long serialVersionUID = 1L;
	private int estacionOrigen;
	private int estacionDestino;
	private Calendar fecha;
	private boolean ahora = false;
	private MainActivity.Tablas tabla;
	private int accesos;

	public Busqueda(int estacionOrigen, int estacionDestino, MainActivity.Tablas tabla, Calendar fecha) {
		this.estacionOrigen = estacionOrigen;
		this.estacionDestino = estacionDestino;
		this.tabla = tabla;
		this.accesos = 0;
		if (fecha == null) {
			this.fecha = Calendar.getInstance();
			ahora = true;
		} else {
			this.fecha = fecha;
			this.ahora = false;
		}
	}

	/**
	 * A search from an earlier day always counts as current, so update() moves it to today.
	 */
	public boolean ahora() {				// esta busqueda es para el presente?
		if (ayer()) return true;				// si es de un dia anterior, siempre lo es
		return ahora;
	}

	public void update() {
		if (ahora()) {
			fecha = Calendar.getInstance();	// si es de hoy, obtener la fecha actual y actualizar la tabla
			tabla = MainActivity.Tablas.getTabla(fecha);
		}
	}

	/**
	 * Day number that counts the year too: 17 December 2026 gives 2026351.
	 */
	private static int dia(Calendar calendar) {
		return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Compares whole dates, year included.
	 */
	public boolean ayer() {
		// la busqueda es de un dia anterior al de hoy
			int dia_busqueda = dia(fecha);
			int hoy = dia(Calendar.getInstance());
			return dia_busqueda < hoy;
	}

	public boolean hoy() {
		int dia_busqueda = dia(fecha);
		int hoy = dia(Calendar.getInstance());
		return dia_busqueda == hoy;
	}

	public boolean mañana() {
		// los de mañana ya no se actualizan a hoy
		int dia_busqueda = dia(fecha);
		int hoy = dia(Calendar.getInstance());
		return dia_busqueda > hoy;
	}

	public Busqueda getAyer() {
		Calendar calendar = Calendar.getInstance();
		// Yesterday's search keeps the current time of day.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		return new Busqueda(this.estacionOrigen, this.estacionDestino, MainActivity.Tablas.getTabla(calendar), calendar);
	}

	public Busqueda getMañana() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		// Tomorrow's search starts at 00:00:00.000.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Busqueda(this.estacionOrigen, this.estacionDestino, MainActivity.Tablas.getTabla(calendar), calendar);
	}

	public Calendar getFecha() {
		return this.fecha;
	}

	public int getHora() {
		return fecha.get(Calendar.HOUR_OF_DAY);
	}

	public int getOrigen() {
		return this.estacionOrigen;
	}

	public int getDestino() {
		return this.estacionDestino;
	}

	public MainActivity.Tablas getTabla() {
		return this.tabla;
	}

	public int getAccesos() {
		return accesos;
	}

	public void accedido() {
		this.accesos = accesos + 1;
	}

	public Spanned obtenerBusqueda() {
		String html = String.format("<html>Desde: <i>%s</i><br>Hacia : <i>%s</i></html>", MainActivity.Estaciones.values()[estacionOrigen].getNombre(),
			MainActivity.Estaciones.values()[estacionDestino].getNombre());
		return Html.fromHtml(html);
	}
}
