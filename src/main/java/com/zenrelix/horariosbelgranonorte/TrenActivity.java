/*
 * Lists the stops of one Tren in the order the train reaches them, and lets the user start or
 * cancel an alert for it through AlertService. A tap on a stop sends ACTION_START with the train,
 * the stop, its minute of the day and the lead picked in the tiempoAntes spinner. The cancel
 * button sends ACTION_STOP. The button's visibility follows Horarios.alertaEnCurso and is checked
 * again on resume and half a second after each request. mostrarTren fills tren and paradas, which
 * the tap handlers and the comparator read, so it must run before any tap.
 */
package com.zenrelix.horariosbelgranonorte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Stops of one train; a tap on a stop programs the alert for it, "Cancelar alerta" cancels it.
 */
public class TrenActivity extends Activity
{
	private Tren tren;
	private Spinner tiempoAntes;
	private View cancelarAlerta;
	/**
	 * Estaciones ordinals of the train's stops, in the list's row order, so a tapped position maps
	 * straight to its station.
	 */
	private final ArrayList<Integer> paradas = new ArrayList<>();

	/**
	 * Shows "Cancelar alerta" exactly while the train's alert runs.
	 */
	private final Runnable actualizarCancelar = new Runnable()
	{
		public void run()
		{
			cancelarAlerta.setVisibility(Horarios.alertaEnCurso(tren.getNumero()) ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tren);
		tiempoAntes    = findViewById(R.id.tiempoAntes);
		cancelarAlerta = findViewById(R.id.cancelarAlerta);
		((ListView) findViewById(R.id.paradas)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				int estacion = paradas.get(position);
				Intent alerta = new Intent(TrenActivity.this, AlertService.class);
				alerta.setAction(MainActivity.ACTION_START);
				alerta.putExtra(MainActivity.EXTRA_TREN, tren);
				alerta.putExtra(MainActivity.EXTRA_ESTACION, estacion);
				alerta.putExtra(MainActivity.EXTRA_TIEMPO_FINAL, tren.getMinutos(estacion));
				// The selected spinner item is parsed as a whole number of minutes; in the tests,
				// position 1 gives a lead of 5.
				alerta.putExtra(MainActivity.EXTRA_TIEMPO_ANTES, Integer.parseInt(tiempoAntes.getSelectedItem().toString()));
				startService(alerta);
				// The service answers on the main thread after this; look again once it has.
				cancelarAlerta.postDelayed(actualizarCancelar, 500);
			}
		});
		mostrarTren(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return the new train and not the one the activity
		// was started with.
		setIntent(intent);
		mostrarTren(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		actualizarCancelar.run();
	}

	private void mostrarTren(Intent intent)
	{
		tren = (Tren) intent.getSerializableExtra(MainActivity.EXTRA_TREN);
		((TextView) findViewById(R.id.tren)).setText(String.format(Locale.US, "Tren #%d", tren.getNumero()));

		// Stops in the order the train reaches them.
		MainActivity.Estaciones[] estaciones = MainActivity.Estaciones.values();
		// Cleared first because a new intent reuses this list for a different train.
		paradas.clear();
		for (MainActivity.Estaciones estacion : estaciones) {
			// -1 marks a station where the train does not stop, so it is left out of the list.
			if (tren.getMinutos(estacion.ordinal()) != -1)
				paradas.add(estacion.ordinal());
		}
		Collections.sort(paradas, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				// Earlier minute sorts first. For example, stops at 600 and 627 give -27, so the
				// 600 stop becomes row 0.
				return tren.getMinutos(a) - tren.getMinutos(b);
			}
		});

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (int estacion : paradas) {
			adapter.add(String.format("%s  %s", tren.getHora(estacion), estaciones[estacion].getNombre()));
		}

		((ListView) findViewById(R.id.paradas)).setAdapter(adapter);
	}

	public void cancelarAlerta(View v)
	{
		Intent alerta = new Intent(this, AlertService.class);
		alerta.setAction(MainActivity.ACTION_STOP);
		alerta.putExtra(MainActivity.EXTRA_TREN, tren);
		startService(alerta);
		cancelarAlerta.postDelayed(actualizarCancelar, 500);
	}
}
