/*
 * Drives the main screen of a train timetable app: four spinners pick origin station, destination
 * station, day table and hour, and every selection change recomputes a frequency text through the
 * application object. Station spinner positions, Estaciones ordinals and the values stored in the
 * Historial table are the same numbers, so the enum order ties the screen to saved history.
 * onCreate and onResume run the same refresh chain: fetch the service status in a background task,
 * reset date and hour to now, reload recent searches from SQLite, select the newest one, then
 * start location updates that move the origin to the nearest station. Asking for schedules records
 * the pair in Historial and opens HorariosActivity with a Busqueda extra.
 */
package com.zenrelix.horariosbelgranonorte;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity
{
    public static final String EXTRA_MENSAJE = "com.zenrelix.horariosbelgranonorte.ALARM_MESSAGE";

    public static final String ACTION_START  = "com.zenrelix.horariosbelgranonorte.START";
    public static final String ACTION_CANCEL = "com.zenrelix.horariosbelgranonorte.CANCEL";
    public static final String ACTION_ALERT  = "com.zenrelix.horariosbelgranonorte.ALERT";
    public static final String ACTION_PING   = "com.zenrelix.horariosbelgranonorte.PING";
    public static final String ACTION_STOP   = "com.zenrelix.horariosbelgranonorte.STOP";

    public static final String EXTRA_BUSQUEDA     = "com.zenrelix.horariosbelgranonorte.BUSQUEDA";
    public static final String EXTRA_ESTACION     = "com.zenrelix.horariosbelgranonorte.ESTACION";
    public static final String EXTRA_TREN         = "com.zenrelix.horariosbelgranonorte.TREN";
    public static final String EXTRA_TIEMPO_ANTES = "com.zenrelix.horariosbelgranonorte.TIEMPO_ANTES";
    public static final String EXTRA_TIEMPO_FINAL = "com.zenrelix.horariosbelgranonorte.TIEMPO_FINAL";

    private static final String TAG = "StatusActivity";

    private final int MAXBUSQUEDAS = 5;

    /**
     * Stations in line order with their coordinates. The ordinal of each constant is the spinner
     * position and the number stored in Historial, so inserting or reordering constants changes
     * what existing history rows point to.
     */
    public enum Estaciones
    {
        RETI("Retiro",               -34.5899,  -58.3743),
        SALD("Saldias",              -34.5757,  -58.3992),
        CIUN("Ciudad Universitaria", -34.5425,  -58.4486),
        ARIS("Aristobulo del Valle", -34.5370,  -58.4768),
        PADI("M. Padilla",           -34.5435,  -58.5003),
        FLOR("Florida",              -34.5371,  -58.5131),
        MUNR("Munro",                -34.5316,  -58.5238),
        CARA("Carapachay",           -34.5288,  -58.5373),
        VIAD("Villa Adelina",        -34.5238,  -58.5461),
        BOUL("Boulogne Sur Mer",     -34.5082,  -58.5657),
        MONT("V. A. Montes",         -34.5041,  -58.6198),
        DONT("Don Torcuato",         -34.5026,  -58.6421),
        SOUR("Sourdeaux",            -34.5029,  -58.6659),
        VIMA("Villa de Mayo",        -34.5033,  -58.6797),
        LOPS("Los Polvorines",       -34.4988,  -58.6945),
        PABN("Ing. Pablo Nogues",    -34.4938,  -58.7061),
        GRBG("Grand Bourg",          -34.4853,  -58.7251),
        TIAL("Tierras Altas",        -34.4789,  -58.7394),
        TRTG("Tortuguitas",          -34.4707,  -58.7578),
        ALBT("M. Alberti",           -34.4628,  -58.7756),
        DVIS("Del Viso",             -34.4536,  -58.7962),
        CEGR("Cecilia Grierson",     -34.4389,  -58.8247),
        VIRO("Villa Rosa",           -34.4166,  -58.8712);

        private final String nombre;
        private final Location locacion;

        /**
         * Builds a Location once per constant so distance checks in makeUseOfNewLocation can call
         * distanceTo on it directly; the "network" string is only the provider label of that
         * Location.
         */
        Estaciones(String nombre, double latitude, double longitude)
        {
            this.nombre = nombre;
            this.locacion = new Location("network");

            locacion.setLatitude(latitude);
            locacion.setLongitude(longitude);
        }

        public String getNombre()
        {
            return nombre;
        }

        public Location getLocacion()
        {
            return locacion;
        }

        /**
         * Adds names in declaration order, which keeps adapter position equal to ordinal.
         */
        static public void addToAdapter(ArrayAdapter<String> adapter)
        {
            for (Estaciones estacion : Estaciones.values()) {
                adapter.add(estacion.getNombre());
            }
        }
    }

    /**
     * Day tables; as with stations, the ordinal is the spinner position and the value stored in
     * the tabla column.
     */
    public enum Tablas
    {
        LUNAVIE("Lunes a Viernes",     "LunesAViernes"),
        SAB    ("Sabados",             "Sabados"),
        DOMYFER("Domingos y Feriados", "DomingosYFeriados");

        private final String nombre;
        private final String nombreDB;

        Tablas(String nombre, String nombreDB)
        {
            this.nombre   = nombre;
            this.nombreDB = nombreDB;
        }

        public String getNombre()
        {
            return nombre;
        }

        public String getNombreDB()
        {
            return nombreDB;
        }

        static public void addToAdapter(ArrayAdapter<String> adapter)
        {
            for(Tablas tabla:Tablas.values()) {
                adapter.add(tabla.getNombre());
            }
        }

        /**
         * Obtiene la tabla correspondiente a la fecha
         */
        static public Tablas getTabla(Calendar Fecha) {
            // A new Feriados is built on every call, so holiday lookup holds no state between
            // calls.
            Feriados feriados = new Feriados();

            // Sunday or holiday is tested first, so a holiday on a Saturday gives DOMYFER, not
            // SAB; any other weekday gives LUNAVIE.
            if (Fecha.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || feriados.esFeriado(Fecha)) {
                return DOMYFER;
            } else if (Fecha.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                return SAB;
            } else {
                return LUNAVIE;
            }
        }
    }

    /**
     * Days of history kept; cargarBusquedas deletes older rows before reading.
     */
    private final int MAXHISTORIAL = 30;

    /**
     * Must equal the last index of the horas array built in onCreate.
     */
    private static final int AHORA            = 24;
    /**
     * Dialog identifiers matched by the switch in mostrarDialogo.
     */
    private static final int COVID19          =  8;
    private static final int OBRAS            =  7;
    private static final int TRASBORDO        =  6;
    private static final int G20              =  5;
    private static final int HABILITAR_GPS    =  3;
    private static final int IDEM_ESTACIONES  =  4;
    private static final int CAUSA_ESTADO     =  2;
    private static final int BORRAR_BUSQUEDA  =  1;
    /**
     * HTML fragment, a bullet between two non-breaking spaces, meant for text rendered with
     * Html.fromHtml.
     */
    public static  final  String SEPARADOR    = "&nbsp;&bull;&nbsp;";
    private Spinner        estacionOrigen;
    private Spinner        estacionDestino;
    private Spinner        cambiarTabla;
    private Spinner        cambiarHora;
    private TextView       estadoServicio;
    private DbHelper       dbHelper;
    /**
     * Reference date for choosing the default table; set by establecerDiayHora and read by the
     * table spinner listener, which compares it with the chosen table.
     */
    private Calendar       Fecha;
    /**
     * Recent origin and destination pairs, in the same order as the rows of ultimasBusquedas, so a
     * list position indexes this list directly.
     */
    private ArrayList<Busqueda> Busquedas;
    private LocationListener locationListener;
    private LocationManager    locationManager;
    private ListView ultimasBusquedas;
    private ScrollView scrollView;
    private EditText   frecuenciaActual;
    /**
     * Set while an Updater is pending and cleared in its onPostExecute, so the back-to-back
     * obtenerEstado calls from onCreate and onResume start only one download.
     */
    private boolean updaterRunning;

    @SuppressLint({"NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Origin and destination share this adapter; makeUseOfNewLocation later gives the origin
        // its own adapter with distances, keeping the same item order.
        ArrayAdapter<String> estacionesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                             Estaciones.addToAdapter(estacionesAdapter);
        estacionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<String> tablasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                                 Tablas.addToAdapter(tablasAdapter);
        tablasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Positions 0 to 23 are "00:00" to "23:00", so a selected position equals the hour of day;
        // position 24 is "Ahora".
        String[] horas = new String[25];
        horas[AHORA] = "Ahora";
        for(int i=0; i<24; i++) {
            horas[i] = String.format(Locale.US, "%02d:00", i);
        }

        ArrayAdapter<String> horasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, horas);
        horasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dbHelper      = new DbHelper(this);
        scrollView    = findViewById(R.id.scrollView);
        estacionOrigen = findViewById(R.id.estacionOrigen);
        estacionOrigen.setAdapter(estacionesAdapter);
        estacionOrigen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                establecerFrecuencia();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        estacionDestino = findViewById(R.id.estacionDestino);
        estacionDestino.setAdapter(estacionesAdapter);
        // The destination reuses the origin's listener, so changing either station recomputes the
        // frequency.
        estacionDestino.setOnItemSelectedListener(estacionOrigen.getOnItemSelectedListener());

        cambiarTabla = findViewById(R.id.cambiarTabla);
        cambiarTabla.setAdapter(tablasAdapter);
        cambiarTabla.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // When the user picks a table other than today's, "Ahora" no longer fits, so the
                // hour moves to the current clock hour; for example, choosing Sabados on a Sunday
                // at 14:35 selects "14:00". The comparison works because the adapter order matches
                // Tablas ordinals.
                if (pos != Tablas.getTabla(Fecha).ordinal()) {
                    Calendar c = Calendar.getInstance();
                    int currentHour = c.get(Calendar.HOUR_OF_DAY);

                    cambiarHora.setSelection(currentHour);
                }

                establecerFrecuencia();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        cambiarHora = findViewById(R.id.cambiarHora);
        cambiarHora.setAdapter(horasAdapter);
        cambiarHora.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Going back to "Ahora" also resets the date and selects today's table, undoing an
                // earlier table change.
                if (pos == AHORA) {
                    establecerDiayHora();
                }

                establecerFrecuencia();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        estadoServicio   = findViewById(R.id.estadoServicio);
        frecuenciaActual = findViewById(R.id.frecuenciaActual);
        ultimasBusquedas = findViewById(R.id.ultimasBusquedas);
        // A tap loads the stored pair into both station spinners; the positions come from
        // Busquedas in list order.
        ultimasBusquedas.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    establecerBusqueda(position);
                }
            }
        );
        // A long press asks before deleting; the position travels in the Bundle to the dialog's
        // accept button.
        ultimasBusquedas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
            {
                Bundle args = new Bundle();

                args.putInt("position", position);
                mostrarDialogo(BORRAR_BUSQUEDA, args);

                return true;
            }
        });

        // iniciarLocacion must run before actualizarLocacion, since it creates locationManager and
        // locationListener that the later call needs.
        createNotificationChannel();
        iniciarLocacion();

        // The same refresh sequence runs in onResume; establecerBusqueda(0) selects the most
        // recent pair, and actualizarLocacion may then replace the origin with the nearest
        // station.
        obtenerEstado();
        establecerDiayHora();
        establecerFrecuencia();
        cargarBusquedas();
        establecerBusqueda(0);
        mostrarBusquedas();
        actualizarLocacion();

        // Removes database files left under older names; deleteDatabase returns false when a file
        // does not exist, so repeating this on every start is harmless.
        deleteDatabase("horarios-belgrano-20080819.db");
        deleteDatabase("horarios-belgrano-20080819b.db");
        deleteDatabase("horarios-belgrano-20150829.db");
        deleteDatabase("horarios-belgrano-20160816.db");
        deleteDatabase("horarios-belgrano-20170425.db");
        deleteDatabase("horarios-belgrano-20170425b.db");
        deleteDatabase("horarios-belgrano-20180528.db");
        deleteDatabase("horarios-belgrano-20200329.db");
        deleteDatabase("horarios-belgrano-20200427.db");
        deleteDatabase("horarios-belgrano-20220816.db");
        deleteDatabase("horarios-belgrano-20220816b.db");
        deleteDatabase("horarios-belgrano-20230725.db");
        deleteDatabase("horarios-belgrano-20240806.db");
        System.out.println("Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.informacion) {
            Intent intent = new Intent(this, InfoActivity.class);
                   startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs again after a permission dialog or any return to the screen, so status, date,
        // history and location are all refreshed.
        obtenerEstado();
        establecerDiayHora();
        establecerFrecuencia();
        cargarBusquedas();
        establecerBusqueda(0);
        mostrarBusquedas();
        actualizarLocacion();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops location callbacks while the screen is not visible; actualizarLocacion registers
        // them again in onResume.
        if((locationManager!=null) && (locationListener!=null))
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        System.out.println("onRequestPermissionsResult()");

        switch (requestCode) {
        case REQUEST_ACCESS_FINE_LOCATION:
                                   // If request is cancelled, the result arrays are empty.
            if (grantResults.length >  0) {
                int accessFineLocation = grantResults[0];
            }
        }
    }

    @SuppressLint({"NewApi"})
    private void createNotificationChannel()
    {
        Log.d(TAG, "createNotificationChannel()");
        // Notification channels exist only from API 26; creating a channel with the same
        // "horarios" id again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name        = getString(R.string.channel_name);
            String      description = getString(R.string.channel_description);
            int         importance  = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("horarios", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds and shows one AlertDialog chosen by the dialog id; args is read only by
     * BORRAR_BUSQUEDA and may be null for the others.
     */
    private void mostrarDialogo(int dialog, final Bundle args)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (dialog)
        {
            case BORRAR_BUSQUEDA:
        {
                    builder.setTitle(R.string.titulo_borrar_entrada)
                            .setMessage(R.string.mensaje_borrar_entrada)
                            .setPositiveButton(R.string.boton_acceptar, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   // The position indexes Busquedas, which still matches the shown
                                   // list because both change together below.
                                   int position = args.getInt("position");
                                   Log.d(TAG, String.format("position = %d, estOrigen = %d, estDestino = %d", position, Busquedas.get(position).getOrigen(), Busquedas.get(position).getDestino()));

                                   SQLiteDatabase db = dbHelper.getReadableDatabase();
                                                  // Deletes every history row for this origin and
                                                  // destination pair, since the list shows each pair
                                                  // only once (GROUP BY).
                                                  db.delete("Historial",
                                                            "estacionOrigen = ? AND estacionDestino = ?",
                                                            new String[] {String.format(Locale.US, "%d", Busquedas.get(position).getOrigen() ),
                                                                          String.format(Locale.US, "%d", Busquedas.get(position).getDestino())});
                                                   db.close();

                                                   // Removes the in-memory entry after the database
                                                   // rows so the list rebuilt by mostrarBusquedas no
                                                   // longer shows the pair.
                                                   Busquedas.remove(position);
                                                   mostrarBusquedas();
                               }
                    })
                            .setNegativeButton(R.string.boton_cancelar, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.cancel();
                                }
                            });
                    break;
        }
            case CAUSA_ESTADO:
            {
                     builder.setTitle(R.string.titulo_causa_estado)
                            .setMessage(R.string.mensaje_causa_estado)
                            .setPositiveButton(R.string.boton_acceptar, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    }
                            );
                    break;
             }
            case IDEM_ESTACIONES:
            {
                builder.setTitle(R.string.titulo_idem_estaciones)
                       .setMessage(R.string.mensaje_idem_estaciones)
                       .setPositiveButton(R.string.boton_acceptar, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialogInterface, int i) {

                                   }
                               }
                       );
                break;
            }
            case G20:
            {
                builder.setTitle(R.string.titulo_g20)
                       .setMessage(R.string.mensaje_g20)
                       .setPositiveButton(R.string.boton_acceptar, new DialogInterface.OnClickListener()
                               {
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       // The schedules open from this notice only when a fixed
                                       // hour is chosen; with "Ahora" selected the button just
                                       // closes the dialog.
                                       if (cambiarHora.getSelectedItemPosition() != AHORA)
                                       {
                                           mostrarHorarios();
                                       }
                                   }
                               }
                       );
                break;
            }
            case COVID19:
            {
                builder.setTitle(R.string.titulo_covid19)
                        .setMessage(R.string.mensaje_covid19)
                        .setPositiveButton(R.string.boton_acceptar, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        if (cambiarHora.getSelectedItemPosition() != AHORA)
                                        {
                                            mostrarHorarios();
                                        }
                                    }
                                }
                        );
                break;
            }
            case HABILITAR_GPS:
            {
                // This return leaves mostrarDialogo without building or showing any dialog when
                // location permission is missing.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;                      // No se puede encontrar locacion => salir

                View            dialogView   = View.inflate(this, R.layout.nm_dialog, null);
                CheckBox        checkBox     = dialogView.findViewById(R.id.dialogoNM);
                // Any change of the box, checked or unchecked, stores gps_dialog as false, so
                // iniciarLocacion will not offer this dialog again.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

                        editor.putBoolean("gps_dialog", false);
                        editor.commit();
                    }
                });

                builder.setTitle(R.string.titulo_habilitar_gps)
                        .setMessage(R.string.mensaje_habilitar_gps)
                        .setView(dialogView)
                        .setPositiveButton(R.string.boton_habilitar_gps, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings so the user can turn on GPS.
                                Intent intent  = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                       startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.boton_cancelar, new DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.cancel();
                                               }
                                           }
                        );
                break;
            }
        }

        AlertDialog alert   = builder.create();
                    alert.show();

        switch (dialog) {
            case CAUSA_ESTADO: {
                ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                break;
            }
        }
    }

    /**
     * Sizes a ListView to the full height of all its rows so it can sit inside the ScrollView
     * without scrolling by itself.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Each row is measured with the list's current width and no height limit, reusing the
        // previous row view as the convert view.
        int     desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int     totalHeight  = 0;
        View    view         = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
                               // Adds one divider between each pair of rows; for example, three
                               // rows of 48 px with a 1 px divider give 144 + 2 = 146 px. An empty
                               // adapter gives height 0.
                               params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() -1, 0));

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    private static final int REQUEST_ACCESS_FINE_LOCATION = 0;

    /**
     * Asks for fine location permission when it is missing; the request is asynchronous, so
     * actualizarLocacion checks again and only starts updates on a later resume once permission is
     * granted.
     */
    private void iniciarLocacion() {
        Log.d(TAG, "iniciarLocacion()");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getApplicationContext(),
                               "El permiso de locacion permite encontrar la estacion mas cercana",
                               Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                  REQUEST_ACCESS_FINE_LOCATION);
            }
        }

              // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Offers the GPS dialog only when GPS is off and the user has not ticked the box, since
        // gps_dialog defaults to true.
        if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) && (getPreferences(MODE_PRIVATE).getBoolean("gps_dialog", true))) {
            mostrarDialogo(HABILITAR_GPS, null);
        }

        // Define a listener that responds to location updates
        locationListener = new LocationListener()
        {
            // Each new fix recomputes the nearest station and rewrites the origin spinner.
            public void onLocationChanged(Location location) {
              // Called when a new location is found.
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * Registers for updates from the GPS and network providers when present, at most every 60 s
     * and after 100 m of movement; registering the same listener again replaces its earlier
     * request rather than adding one.
     */
    private void actualizarLocacion() {
        Log.d(TAG, "actualizarLocacion()");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        if (locationManager==null)
            return;

        // Register the listener with the Location Manager to receive location updates
        if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener);
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener);

        // Uses the last known network fix at once, so the origin can be set before the first
        // update arrives.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location!=null)
            makeUseOfNewLocation(location);
    }

    /**
     * Replaces the origin adapter with one labelled by distance, in the same order as Estaciones,
     * so positions stay ordinals and the nearest station can be selected by ordinal.
     */
    protected void makeUseOfNewLocation(Location location) {
        ArrayAdapter<String> locacionesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                             locacionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The search starts from Retiro and keeps whichever station is strictly closer, so on a
        // tie the earlier station in the list wins.
        Estaciones   estacionCercana = Estaciones.RETI;

        for (Estaciones estacion : Estaciones.values()) {
            double distancia    = location.distanceTo(estacion.getLocacion());
            String estacionNombre = estacion.getNombre();

            if (distancia < location.distanceTo(estacionCercana.getLocacion()))
                estacionCercana = estacion;

            // Under 50 m the distance is shown in whole meters, otherwise in kilometers with two
            // decimals in the default locale; 1234.5 m shows as "1.23 Km" with a dot separator.
            if (distancia < 50) {
                locacionesAdapter.add(String.format("%s (%d m)", estacionNombre, (int)distancia) );
            } else {
                locacionesAdapter.add(String.format("%s (%.02f Km)", estacionNombre, distancia/1000) );
            }
        }
        estacionOrigen.setAdapter(locacionesAdapter);
        estacionOrigen.setSelection(estacionCercana.ordinal());

        SQLiteDatabase db            = dbHelper.getReadableDatabase();
        // Looks for history starting at the nearest station; the query has no ORDER BY, so the
        // destination comes from whichever matching row the database returns first.
        Cursor         rawQueryCursor = db.rawQuery(String.format(Locale.US, "SELECT estacionOrigen, estacionDestino FROM Historial WHERE estacionOrigen=%d", estacionCercana.ordinal()), null);

        // Only the first row is used; the loop breaks after selecting its destination, and no row
        // leaves the destination as it was.
        while (rawQueryCursor.moveToNext()) {
            int estacionDESTINO = rawQueryCursor.getInt(rawQueryCursor.getColumnIndexOrThrow("estacionDestino"));

            estacionDestino.setSelection(estacionDESTINO);
            break;
        }
        rawQueryCursor.close();
        db.close();
    }

    /**
     * Does nothing when there is no history; otherwise selects both stations of the entry, and the
     * spinner listeners then update the frequency.
     */
    private void establecerBusqueda(int position) {
        Log.d(TAG, "establecerBusqueda()");
        if ((Busquedas==null) || (Busquedas.size() == 0))
            return;

        Busqueda busqueda = Busquedas.get(position);

        estacionOrigen.setSelection( busqueda.getOrigen() );
        estacionDestino.setSelection( busqueda.getDestino() );
    }

    private void cargarBusquedas()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

                       Busquedas = new ArrayList<>();

        // Deletes rows older than MAXHISTORIAL days: 30 × 86,400,000 ms = 2,592,000,000 ms before
        // now. The product is a long, so it does not overflow.
        long horaActual = Calendar.getInstance().getTimeInMillis();
                     db.delete("Historial","timestamp < ?",new String[] {String.format(Locale.US, "%d", horaActual - DateUtils.DAY_IN_MILLIS * MAXHISTORIAL) });
        // At most MAXBUSQUEDAS (5) distinct origin and destination pairs, the most recently searched
        // first. Table and time are not read from the history here; LUNAVIE and null are fixed for
        // every entry.
        Cursor rawQueryCursor = db.rawQuery(String.format(Locale.US, "SELECT estacionOrigen, estacionDestino FROM Historial GROUP BY estacionOrigen, estacionDestino ORDER BY MAX(timestamp) DESC LIMIT %d", MAXBUSQUEDAS), null);

        while (rawQueryCursor.moveToNext()) {
            int estacionORIGEN  = rawQueryCursor.getInt(rawQueryCursor.getColumnIndexOrThrow("estacionOrigen"));
            int estacionDESTINO = rawQueryCursor.getInt(rawQueryCursor.getColumnIndexOrThrow("estacionDestino"));

            Busquedas.add(new Busqueda(estacionORIGEN, estacionDESTINO, Tablas.LUNAVIE, null));
        }
        rawQueryCursor.close();
        db.close();
    }

    /**
     * Rebuilds the list from Busquedas each time rather than editing the adapter, so it must be
     * called after every change to Busquedas.
     */
    private void mostrarBusquedas()
    {
        Log.d(TAG, "mostrarBusquedas()");
        Log.d(TAG, String.format("Busquedas = %d", Busquedas.size()));
        ArrayList<Spanned> busquedas = new ArrayList<>();

        if (Busquedas.size() != 0) {
            for (Busqueda busqueda : Busquedas) {
                busquedas.add(busqueda.obtenerBusqueda());
            }
        }

        // Each item is the Spanned text the Busqueda builds for itself, shown in a one-line list
        // row.
        ArrayAdapter<Spanned> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, busquedas);

        ultimasBusquedas.setAdapter(adapter);
        // The list height must be recomputed after a new adapter, otherwise rows added or removed
        // would be clipped or leave a gap.
        MainActivity.setListViewHeightBasedOnChildren(ultimasBusquedas);

        // The 30 ms delay lets layout finish before scrolling to the top, so the form stays in
        // view after the list grows.
        scrollView.postDelayed(new Runnable()
        {
            public void run()
            {
                scrollView.scrollTo(0, 0);
            }
        }, 30);
    }

    /**
     * Takes the current time, selects "Ahora" and today's table; the spinner listeners run
     * establecerFrecuencia after the selections change.
     */
    private void establecerDiayHora()
    {
        Log.d(TAG, "establecerDiayHora()");
        // Obtiene el dia y hora actuales
        Fecha = Calendar.getInstance();

        cambiarHora.setSelection(AHORA);
        cambiarTabla.setSelection(Tablas.getTabla(Fecha).ordinal());
    }

    /**
     * Reads the four spinner positions and asks the Horarios application object for the frequency
     * text; the table position indexes Tablas.values(), so it must stay in enum order.
     */
    private void establecerFrecuencia()
    {
        Log.d(TAG, "establecerFrecuencia()");
        int       tabla                = cambiarTabla.getSelectedItemPosition();
        int       hora                 = cambiarHora.getSelectedItemPosition();
        int       estaciOrigen         = estacionOrigen.getSelectedItemPosition();
        int       estaciDestino        = estacionDestino.getSelectedItemPosition();
        Horarios  horarios             = (Horarios)getApplication();
        // hora is the spinner position, so AHORA stands for "Ahora". The station values are
        // Estaciones ordinals.
        String    minutosFrecuencia    = horarios.obtenerFrecuencia(Tablas.values()[tabla], estaciOrigen, estaciDestino, hora);

        frecuenciaActual.setText(minutosFrecuencia);
    }

    /**
     * Location updates stop first, so a later fix cannot put the nearest station back into origin
     * after the swap. Swapping by position works because both spinners use ordinal order.
     */
    public void conmutarEstaciones(View v) {
        if((locationManager!=null) && (locationListener!=null))
            locationManager.removeUpdates(locationListener);

        int origen  = estacionDestino.getSelectedItemPosition();
        estacionDestino.setSelection(estacionOrigen.getSelectedItemPosition());
        estacionOrigen.setSelection(origen);
    }

    /**
     * Shows the status explanation dialog, whose links become clickable after it is shown.
     */
    public void causaEstado(View v)
    {
        Log.d(TAG, "causaEstado(View v)");

        mostrarDialogo(CAUSA_ESTADO, null);
    }

    /**
     * Click handler for the schedules button; it checks the date before opening the schedules.
     */
    public void imprimirHorarios(View v) {
        Calendar c = Calendar.getInstance();

        // On the two days matched here the G20 notice is shown instead, and its accept button
        // leads to the schedules.
        if (((c.get(Calendar.DATE) == 30) && (c.get(Calendar.MONTH) == Calendar.NOVEMBER) && (c.get(Calendar.YEAR) == 2018)) ||
            ((c.get(Calendar.DATE) ==  1) && (c.get(Calendar.MONTH) == Calendar.DECEMBER) && (c.get(Calendar.YEAR) == 2018))) {
            mostrarDialogo(G20, null);
            return;
        }

        mostrarHorarios();
    }

    /**
     * An hour position becomes a time of today, for example position 7 gives today at
     * 07:00:00.000; "Ahora" leaves the time null.
     */
    private void mostrarHorarios() {
        final int        hora          = cambiarHora.getSelectedItemPosition();
        final int        tabla         = cambiarTabla.getSelectedItemPosition();
        final int        estaciOrigen  = estacionOrigen.getSelectedItemPosition();
        final int        estaciDestino = estacionDestino.getSelectedItemPosition();
              Calendar   tiempo        = Calendar.getInstance();

        if (hora != AHORA) {
            tiempo.set(Calendar.HOUR_OF_DAY, hora);
            tiempo.set(Calendar.MINUTE, 0);
            tiempo.set(Calendar.SECOND, 0);
            tiempo.set(Calendar.MILLISECOND, 0);
        } else tiempo = null;

        Busqueda busqueda = new Busqueda(estaciOrigen, estaciDestino, Tablas.values()[tabla], tiempo);

        // Same origin and destination shows a notice, and nothing is written to history.
        if (estaciOrigen == estaciDestino) {
            mostrarDialogo(IDEM_ESTACIONES, null);

            return;
        }

        // The row stores ordinals and the current time; cargarBusquedas later groups rows by pair
        // and orders them by this timestamp, so repeating a search moves it to the top.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues  bd = new ContentValues();
                       bd.clear();
        bd.put("estacionOrigen",  estaciOrigen);
        bd.put("estacionDestino", estaciDestino);
        bd.put("tabla",     tabla);
        bd.put("timestamp", Calendar.getInstance().getTimeInMillis());

        db.insert("Historial", null, bd);

        // The Busqueda goes to HorariosActivity as an extra under EXTRA_BUSQUEDA.
        Intent intent = new Intent(this, HorariosActivity.class);
               intent.putExtra(MainActivity.EXTRA_BUSQUEDA, busqueda);

        startActivity(intent);
    }

    /**
     * Returns at once if a download is already pending. Without an active connected network it
     * shows the offline state and starts no task.
     */
    private void obtenerEstado() {
        if (updaterRunning)
            return;

        Log.d(TAG, "obtenerEstado()");

        ConnectivityManager cm      = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo         network = cm.getActiveNetworkInfo();

        if ((network != null) && (network.isConnected()))
        {
            // The unlit green icon marks the wait; onPostExecute replaces both icon and text when
            // the result arrives.
            estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_verde_off, 0, 0, 0);
            estadoServicio.setText("Obteniendo estado...");

            updaterRunning = true;
            new Updater().execute("http://www.ferrovias.com.ar/servicios/estado.php");
        } else {
            estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_amar_off, 0, 0, 0);
            estadoServicio.setText("No hay internet");
        }
    }

    /**
     * Runs on the background thread and always returns an HTML fragment: the status block from the
     * page, or a semaf_naranja div carrying an error message.
     */
    private String descargarEstado(String urlEstado)
    {
        String               response    = "";

        try {
            URL      url      = new URL(urlEstado);
                     HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                                      // Waits up to 15 s to connect and 10 s between reads.
                                      connection.setReadTimeout(10000);
                                      connection.setConnectTimeout(15000);
                                      connection.setRequestMethod("GET");
                                      connection.setRequestProperty("Connection", "keep-alive");
                                      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                                      connection.connect();

            Log.d(TAG, "The response is: " + connection.getResponseCode());

            InputStream          inputStream = connection.getInputStream();
            BufferedReader       rd          = new BufferedReader( new InputStreamReader( inputStream ) );
            Log.d(TAG, String.format("contentLength = %d", connection.getContentLength()));

            // Lines are joined without newlines, and reading stops at the end marker so the rest
            // of the page is never downloaded.
            while (true)
            {
                        String line = rd.readLine();

                if (line==null)
                    break;
                response += line;

                if (line.indexOf("<!-- / Estado -->") != -1)
                    break;
            }
            inputStream.close();
        } catch (Exception e) {
            // Any failure in connecting or reading, including an error status that makes
            // getInputStream throw, gives the connection error fragment.
            e.printStackTrace();
            return "<div id=\"estado\" class=\"semaf_naranja\">Fallo la conexion al servidor</div>";
        }

        // Without the start marker the page cannot be parsed, so a processing error fragment is
        // returned.
        int inicioEstado = response.indexOf("<!-- Estado -->");
            if (inicioEstado == -1) {
                return "<div id=\"estado\" class=\"semaf_naranja\">Fallo al procesar la respuesta del servidor</div>";
            }
        int finEstado    = response.indexOf("<!-- / Estado -->");
            // Falta el marcador final o no hay contenido despues del inicial
            if (finEstado < inicioEstado + "<!-- Estado -->".length() + 1) {
                return "<div id=\"estado\" class=\"semaf_naranja\">Fallo al procesar la respuesta del servidor</div>";
            }
        // The content starts one character past the 15-character start marker; with the marker at
        // index 100, the text begins at 116 and ends just before the end marker.
        String estado    = response.substring(inicioEstado + "<!-- Estado -->".length() + 1, finEstado);

        Log.d(TAG, "Estado: " + estado);

        return estado;
    }

    /**
     * Implementation of AsyncTask to obtain the service status.
     */
    private class Updater extends AsyncTask<String, Void, String>
    {
        /**
         * Runs off the main thread, so the network call cannot block the screen.
         */
        @Override
        protected String doInBackground(String... urls) {
            return descargarEstado(urls[0]);
        }

        /**
         * Runs on the main thread after the download and is the only place that clears
         * updaterRunning.
         */
        @Override
        protected void onPostExecute(String estado) {
            Log.d(TAG, "onPostExecute");
            updaterRunning = false;
            // The icon follows the first status class found in the fragment; the error class
            // semaf_naranja falls back to the unlit amber icon.
            if (estado.indexOf("semaf_verde") != -1)
                estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_verde_on, 0, 0, 0);
            else if (estado.indexOf("semaf_amarillo") != -1)
                    estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_amar_on, 0, 0, 0);
            else if (estado.indexOf("semaf_rojo") != -1)
                    estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_rojo_on, 0, 0, 0);
            else if (estado.indexOf("semaf_naranja") != -1)
                    estadoServicio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.semaf_amar_off, 0, 0, 0);

            // Keeps only the text between the first '>' and the last '<', removing the outer div;
            // for '<div class="semaf_naranja">Fallo</div>' this leaves "Fallo".
            estado = estado.substring(estado.indexOf('>')+1, estado.lastIndexOf('<'));

            // The remaining markup, such as links or bold text, is rendered by Html.fromHtml.
            estadoServicio.setText(Html.fromHtml("<html>" + estado + "</html>"));
        }
    }
}
