/*
 * Shows the signed-in user's name and email and the app's version code, with a button that logs
 * out and opens the Parse login screen. If the inherited data object already reports its data as
 * obtained, onResume fills the user fields at once. Otherwise it registers a receiver for five
 * actions, which fills the fields when a session-list, user-data or download-started broadcast
 * arrives. onPause removes the receiver. The fragment handles the logout button's clicks itself.
 */
package es.lorrinor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;

import es.lorrinor.app.MainActivity;

import net.csasistemas.lorrinor.R;

/**
 * <p>
 * Fragment para la pantalla de información sobre la cuenta del usuario.
 * </p>
 */
public class CuentaUsuarioFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "CuentaUsuarioFragment";
    private XYPlot plot_sesiones;
    private TextView tv_numSesiones;
    private TextView tv_kCal;
    private int sesiones_totales;
    private int kCal_totales;
    private ViewGroup fondo_pantalla;
    private TextView tv_usuario;
    private TextView tv_email;
    private Button btLogout; // Botón propio de logout
    private MyReceiver receptor; //Objeto para capturar eventos
    private TextView tv_version;


    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {

        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_cuenta_usuario,
                container, false);

        tv_usuario = (TextView) fondo_pantalla.findViewById(R.id.tvusuario);
        tv_email = (TextView) fondo_pantalla.findViewById(R.id.tvemail);

        btLogout = (Button) fondo_pantalla.findViewById(R.id.bt_logout);
        // The fragment is the listener; onClick dispatches on the view id.
        btLogout.setOnClickListener(this);

        // Mostramos el número de versión de la app
        tv_version = (TextView) fondo_pantalla.findViewById(R.id.tv_version_number);
        try {
            // The package manager's versionCode is formatted into txt_version. If the package
            // lookup fails, the exception goes to Crashlytics and the text keeps its layout value.
            tv_version.setText(getString(R.string.txt_version, faActivity.getApplicationContext()
                    .getPackageManager().getPackageInfo(faActivity.getApplicationContext().getPackageName(),
                            0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }

        // Seteamos título
        ajustarActionBar(getString(R.string.txt_ac_usuario));

        return fondo_pantalla;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Comprobamos que los datos ya se han descargado.
        if (datos.isDatosObtenidos()) {
            // When no user is signed in, the fields keep their layout values.
            if (user.isUser()) {
                tv_usuario.setText(getResources().getString(R.string.txt_nombre_usuario)
                        + ": " + user.getUser().getUsername());
                tv_email.setText(getResources().getString(R.string.txt_email_usuario)
                        + ": " + user.getUser().getEmail());
            }
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("listado_sesiones_obtenido");
            intentFilter.addAction("datos_usuario_obtenidos");
            intentFilter.addAction("descarga_empezada");
            intentFilter.addAction("descarga_completa");
            intentFilter.addAction("no_hay_espacio_en_dispositivo");
            receptor = new MyReceiver();
            // The receiver is registered only in this branch; a resume that finds the data ready
            // registers nothing.
            getActivity().registerReceiver(receptor, intentFilter);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (receptor != null) {
            try {
                getActivity().unregisterReceiver(receptor);
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_logout:
                logOut();
                break;

            default:
                break;
        }
    }

    /**
     * Devuelve un objeto de tipo CuentaUsuarioFragment.
     *
     * @return Fragment de Cuenta de Usuario.
     */
    public static CuentaUsuarioFragment newInstance() {
        return new CuentaUsuarioFragment();
    }


    public void logOut() {
        // The downloads folder is emptied first, then the Parse session ends, then the login UI is
        // launched from the activity with request code 12345. Because the activity launches it,
        // the result goes to the activity's onActivityResult and not to this fragment.
        MainActivity.limpiarCarpetaDescargas();
        ParseUser.logOut();
        Intent parseLoginIntent = new ParseLoginBuilder(faActivity)
                .setParseLoginEnabled(true)
                .setAppLogo(R.drawable.ic_logo_rojo)
                .build();
        faActivity.startActivityForResult(parseLoginIntent, 12345);
    }


    // Receiver para detectar cuándo se han obtenido los datos.
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Three of the five registered actions refresh the user fields. "descarga_completa"
            // and "no_hay_espacio_en_dispositivo" match none of these checks and have no effect
            // here.
            if (action.equals("listado_sesiones_obtenido") ||
                    action.equals("datos_usuario_obtenidos") ||
                    action.equals("descarga_empezada")) {
                // Obtenemos datos de usuario registrado.
                if (user.isUser()) {
                    tv_usuario.setText(getResources().getString(R.string.txt_nombre_usuario)
                            + ": " + user.getUser().getUsername());
                    tv_email.setText(getResources().getString(R.string.txt_email_usuario)
                            + ": " + user.getUser().getEmail());
                }
            }
        }
    }

}
