package com.zenrelix.horariosbelgranonorte;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * What the app does, the timetable's date (taken from the database's name) and the operator's site.
 */
public class InfoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		// "horarios-belgrano-20241022.db" gives "22/10/2024".
		String fecha = DbHelper.DB_NAME.replaceAll("\\D", "");
		fecha = fecha.substring(6, 8) + "/" + fecha.substring(4, 6) + "/" + fecha.substring(0, 4);
		((TextView) findViewById(R.id.textoInformacion)).setText(getString(R.string.texto_informacion, fecha));
	}
}
