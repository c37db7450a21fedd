/*
 * Tests two pieces of schedule logic: how MainActivity.Tablas.getTabla picks a weekday, Saturday
 * or Sunday-and-holiday table from a date, and which Busqueda flags hold before and after
 * update().
 */
package com.zenrelix.horariosbelgranonorte;

import static com.zenrelix.horariosbelgranonorte.MainActivity.Tablas.DOMYFER;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Tablas.LUNAVIE;
import static com.zenrelix.horariosbelgranonorte.MainActivity.Tablas.SAB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
	/**
	 * Fixes the time at 10:00 so that cases differ only by date; mes is a zero-based Calendar
	 * constant.
	 */
	private static MainActivity.Tablas tabla(int ano, int mes, int dia) {
		return MainActivity.Tablas.getTabla(new GregorianCalendar(ano, mes, dia, 10, 0));
	}

	@Test
	public void tablaSegunDiaYFeriados() {
		assertEquals(DOMYFER, tabla(2024, Calendar.MAY, 25));		// a Saturday holiday
		assertEquals(SAB, tabla(2024, Calendar.MAY, 18));
		assertEquals(DOMYFER, tabla(2024, Calendar.MAY, 26));		// Sunday
		assertEquals(DOMYFER, tabla(2025, Calendar.JULY, 9));		// a Wednesday holiday
		assertEquals(DOMYFER, tabla(2025, Calendar.MARCH, 3));		// Carnival
		assertEquals(DOMYFER, tabla(2025, Calendar.APRIL, 18));	// Good Friday
		assertEquals(LUNAVIE, tabla(2025, Calendar.JULY, 10));
		assertEquals(LUNAVIE, tabla(2026, Calendar.JULY, 9));		// only the years listed count
	}

	@Test
	public void busquedaDeAyerPasaAHoyYLaDeMananaNo() {
		// A search dated yesterday reads as ahora; after update() it reads as hoy and takes
		// today's table in place of the given SAB.
		Calendar ayer = Calendar.getInstance();
		ayer.add(Calendar.DAY_OF_YEAR, -1);
		Busqueda busqueda = new Busqueda(0, 9, SAB, ayer);
		assertTrue(busqueda.ahora());
		busqueda.update();
		assertTrue(busqueda.hoy());
		assertEquals(MainActivity.Tablas.getTabla(Calendar.getInstance()), busqueda.getTabla());

		// The next-day search is not ahora, and after update() it is mañana with hour 0.
		Busqueda manana = busqueda.getMañana();
		assertFalse(manana.ahora());
		manana.update();
		assertTrue(manana.mañana());
		assertEquals(0, manana.getHora());
		assertFalse(new Busqueda(0, 9, SAB, Calendar.getInstance()).ahora());

		// Only the year shifts here, so the year counts: one year back is ayer, one year ahead is
		// mañana.
		Calendar otroAno = Calendar.getInstance();
		otroAno.add(Calendar.YEAR, -1);
		assertTrue(new Busqueda(0, 9, SAB, otroAno).ayer());		// the same day a year ago is past
		otroAno.add(Calendar.YEAR, 2);
		assertTrue(new Busqueda(0, 9, SAB, otroAno).mañana());
	}
}
