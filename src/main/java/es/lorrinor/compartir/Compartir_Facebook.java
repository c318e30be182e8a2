package es.lorrinor.compartir;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.android.Facebook;
import com.facebook.model.GraphObject;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.app.User;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Miniaturas;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.csasistemas.lorrinor.R;

/**
 * Screen for sharing a session: shows the session thumbnail and an editable message, and handles
 * clicks on its own buttons and text field.
 */
public class Compartir_Facebook extends Fragment implements View.OnClickListener {

	public static final String TAG = "CompartirFragment";
	
	// Principales
	private ViewGroup fondo_pantalla;
	private Datos datos = Datos.getInstance();
	ActionBar actionBar;
	private FragmentActivity faActivity;
	// Texto usuario
	private String fb_texto_final;
	
	private Bitmap bm_mini_sesion;
	
	GlobalConfig config; // Clase de configuracion y variables comunes del proyecto
	User currentUser; // Clase con los datos del usuario
	
		
	// Elementos UI
	private TextView fb_titulo;
	private TextView fb_asunto;
	private EditText fb_texto;
	private Button enviar;
	private Button cancelar;
	private LinearLayout mini_sesion;
	
	// Facebook
	Facebook facebook;
	private Session session;
	private static final String PERMISSION = "publish_actions";
	private List<String> permission;
	
	// Sesion a compartir
	private Sesion sesion;
	    
	    
    /**
     * Needs an arguments Bundle with "sesionId" that resolves to a session, because its thumbnail
     * is added with no null check.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	faActivity = super.getActivity();
    	this.config = GlobalConfig.getInstance();
        this.currentUser = User.getInstance();
    	    	    	    	    	    	    	
    	// Cargo el XML correspondiente
    	fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_compartir_facebook, container, false);
    	    	    	
    	// Obtengo e inicializo la Miniatura de la sesion
    	mini_sesion = (LinearLayout) fondo_pantalla.findViewById(R.id.ll_mini_sesion);
    	
    	// Sesion a compartir
        sesion = datos.getSesionById(getArguments().getString("sesionId"));
        
        // Drops any children the layout declares, so the container holds only this session's
        // thumbnail.
        mini_sesion.removeAllViews();
        mini_sesion.addView(sesion.miniaturaReproductor(faActivity));
      
        // Recoge datos y enlaza los objetos para poder trabajar con ellos
    	actionBar =  faActivity.getActionBar();    	    
    	
    	// Inicializo botones y campo de texto, objetos clicables
    	enviar = (Button) fondo_pantalla.findViewById(R.id.facebook_btn_send); // Objeto Enviar
    	enviar.setOnClickListener(this);
    	
    	cancelar = (Button) fondo_pantalla.findViewById(R.id.facebook_btn_cancel); // Objeto Cancelar
    	cancelar.setOnClickListener(this);
    	
    	// Texto de mensaje general con el que se encabeza el envio
    	fb_titulo = (TextView) fondo_pantalla.findViewById(R.id.facebook_message_tv_title);
    	
    	// Asunto del mensaje
    	fb_asunto = (TextView) fondo_pantalla.findViewById(R.id.facebook_message_tv_description);
    	
    	// Texto editable segun el objetivo del usuario
    	fb_texto = (EditText) fondo_pantalla.findViewById(R.id.facebook_et_message);
    	// The message starts with the hashtag and a trailing space, so typed text follows it.
    	fb_texto.setText("#LorriNor ");
    	fb_texto.setOnClickListener(this);
    	
    	// The keyboard follows focus: always visible while the field has focus, hidden once it
    	// loses it. The mode is set on the activity window, so it stays in force after this
    	// fragment until something changes it.
    	fb_texto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {	
					
					// Muestro el teclado
					faActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					
					
				} else {			
					// Oculto el teclado
					faActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);												
				}
			}
		});
    	
    	/* Fin elementos UI - Texto mensaje */    	
		
		
		return fondo_pantalla;
	}
	
    public void onClick(View v) {
    	// Diferenciamos en función del objeto clicado
    	switch(v.getId()) {
    		case R.id.facebook_et_message:
    			
    			Log.d(TAG, "Texto mensaje");
    			// Requesting focus fires the focus listener above, which shows the keyboard.
    			fb_texto.requestFocus();
    			
    			break;
    		case R.id.facebook_btn_send:
    			
    			Log.d(TAG, "Boton Enviar");
    			
    			// Preparacion del mensaje a enviar
                fb_texto_final = fb_texto.getText().toString();
                
                // Creo la miniatura sesion
                bm_mini_sesion = Miniaturas.getBitmapFromView(mini_sesion);                 
                
                Log.d(TAG, fb_texto_final);
                
                // Compartir sesion ... en FB
                fb_compartir();
                
    			break;
    			
    		case R.id.facebook_btn_cancel:
    			
    			Log.d(TAG, "Boton Cancelar");
    			
                break;
    	}
    }
    
    /**
     * Metodo        : newInstance
     * Tipo de metodo: public
     * Descripcion   : Funcion por defecto para crear el fragment
     */ 
    public static Compartir_Facebook newInstance() {
        return new Compartir_Facebook();
    }    
    
    
    private void fb_compartir() {
        Log.d(TAG, "Compartir imagen facebook");
    }

    /**
     * Builds Graph parameters: "picture" holds the thumbnail as JPEG bytes at quality 100, and
     * "message" holds the typed text. Needs bm_mini_sesion, which is set only by the Send button.
     */
    private void postImageToFacebook() {

        Log.d(TAG, "Publicando imagen postImageToFacebook");


            Bundle param = new Bundle();

            Bitmap bitmap = bm_mini_sesion;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[]byteArray = stream.toByteArray();


            param.putByteArray("picture", byteArray);
            param.putString("message", fb_texto_final);


            Log.d(TAG, "Envidando :)");
            Log.d(TAG, "PUBLICADO FINAL");

    }

	
    /**
     * Reports the outcome as a notification. With no error, result must be non-null, since the
     * post id is read from it. Otherwise the SDK's error message is shown.
     */
    private void addNotification(String message, GraphObject result, FacebookRequestError error) {
        String title = null;
        String alertMessage = null; 
        if (error == null) {
            
        	title = getString(R.string.success);
            String id = result.cast(GraphObjectWithId.class).getId();
            alertMessage = getString(R.string.successfully_posted_post, message, id);
            
        } else {
            
        	title = getString(R.string.error);
            alertMessage = error.getErrorMessage();
            
        }
 
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(config.getContext())
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(alertMessage);
        
        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(config.getContext(), MainActivity.class);
        // Builds the back stack for the Activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(config.getContext());
        // Adds the parents declared for MainActivity in the manifest, so Back from the opened
        // activity follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Creates the PendingIntent
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        );
 
        // Puts the PendingIntent into the notification builder
        mBuilder.setContentIntent(resultPendingIntent);
        // Notifications are issued by sending them to the
        // NotificationManager system service.
        NotificationManager mNotificationManager =
            (NotificationManager) faActivity.getSystemService(faActivity.NOTIFICATION_SERVICE);
        // Builds an anonymous Notification object from the builder, and
        // passes it to the NotificationManager
        int mId = 0;
        // The fixed id 0 makes each notification replace the previous one instead of adding
        // another.
        mNotificationManager.notify(mId, mBuilder.build());
    }
 
    /**
     * Typed view of a Graph response, used only to read its "id" property.
     */
    private interface GraphObjectWithId extends GraphObject {
        String getId();
    }
    
}
