package com.zenrelix.horariosbelgranonorte;

import java.io.Serializable;
import java.util.Locale;

/**
 * One train of a timetable: its number and the minute of the day at each station, indexed by
 * Estaciones ordinal (-1 where it does not stop).
 */
public class Tren implements Serializable {
	private static final long serialVersionUID = 1L;
	private int numero;
	private int[] minutos;

	public Tren(int numero, int[] minutos) {
		this.numero = numero;
		this.minutos = minutos;
	}

	public int getNumero() {
		return numero;
	}

	public int getMinutos(int estacion) {
		return minutos[estacion];
	}

	public String getHora(int estacion) {
		return String.format(Locale.US, "%02d:%02d", minutos[estacion] / 60, minutos[estacion] % 60);
	}
}
