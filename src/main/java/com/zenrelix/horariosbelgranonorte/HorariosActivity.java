/*
 * Shows the trains of one search, a Busqueda passed in the intent, as rows of departure time at
 * the origin, arrival time at the destination and train number, starting from the search's hour
 * and minute. The trains come from Horarios.obtenerTrenes. The same list is kept in trenes, so a
 * tap can hand the chosen Tren to TrenActivity by its row position.
 */
package com.zenrelix.horariosbelgranonorte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Trains of one search from its time of day on; a tap opens the train.
 */
public class HorariosActivity extends Activity
{
	/**
	 * Same order as the adapter's rows, so a list position indexes the train shown in that row.
	 */
	private ArrayList<Tren> trenes;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_horarios);

		Busqueda busqueda = (Busqueda) getIntent().getSerializableExtra(MainActivity.EXTRA_BUSQUEDA);
		busqueda.update();

		((TextView) findViewById(R.id.busqueda)).setText(busqueda.obtenerBusqueda());
		((TextView) findViewById(R.id.tabla)).setText(busqueda.getTabla().getNombre());

		// Minute of the day to search from. For example, hour 10 with a date at minute 15 gives
		// 615, and obtenerTrenes keeps only trains leaving the origin at minute 615 or later.
		int desde = busqueda.getHora() * 60 + busqueda.getFecha().get(Calendar.MINUTE);
		trenes = ((Horarios) getApplication()).obtenerTrenes(busqueda.getTabla(), busqueda.getOrigen(), busqueda.getDestino(), desde);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		for (Tren tren : trenes) {
			adapter.add(String.format(Locale.US, "%s -> %s  Tren #%d", tren.getHora(busqueda.getOrigen()), tren.getHora(busqueda.getDestino()), tren.getNumero()));
		}

		ListView lista = findViewById(R.id.trenes);
		// When the search finds no train the adapter stays empty, and the list shows sinTrenes in
		// its place.
		lista.setEmptyView(findViewById(R.id.sinTrenes));
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Intent intent = new Intent(HorariosActivity.this, TrenActivity.class);
				intent.putExtra(MainActivity.EXTRA_TREN, trenes.get(position));
				startActivity(intent);
			}
		});
	}
}
