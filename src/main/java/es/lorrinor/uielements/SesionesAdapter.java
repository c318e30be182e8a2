/*
 * Binds a list of training sessions to list rows, one row per session, and runs the demo-audio
 * download behind each row's play icon. getView fills each row with the day, a three-letter month,
 * the type, the level and a bitmap snapshot of the session's mini player. A tap on the play icon
 * starts a DescargasDemoThread and registers a MyReceiver, which moves the row's progress bar and
 * opens the demo player dialog when the download ends. Each row's ViewHolder is stored as the play
 * icon's tag, so the click listener and the receiver both reach the row's views and session
 * through that tag. Context and activity come from the GlobalConfig singleton, read once in the
 * constructor.
 */
package es.lorrinor.uielements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.DescargasDemoThread;

import java.io.File;
import java.util.Collection;

import net.csasistemas.lorrinor.R;

public class SesionesAdapter extends BaseAdapter {


    /**
     * Holds only the thread from the latest tap; each tap replaces it with a new thread for that
     * row's session.
     */
    private DescargasDemoThread hiloDescarga;

	/**
	 * The constructor keeps the caller's list reference itself, so the add methods below change
	 * the caller's list too.
	 */
	private LorriNorArrayList<Sesion> coreoList;
    private GlobalConfig config;

	private LayoutInflater mInflator;

	public SesionesAdapter(LayoutInflater inflator, LorriNorArrayList<Sesion> coreo){
        this.config = GlobalConfig.getInstance();
		this.coreoList = coreo;
		this.mInflator = inflator;
	}




	@Override
	 public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder = new ViewHolder();
		//Obtenemos la sesión
		holder.sesion = coreoList.getElemento(position);
        // Takes the first three letters of the month name, upper-cased, so the month string must
        // have at least three characters or substring throws.
        holder.mes_programado = holder.sesion.getMesConLetraEntrenamiento().substring(0, 3).toUpperCase();

		//Obtenemos el layout de la fila
		convertView = mInflator.inflate(R.layout.fila_listado_sesion_con_mini, null);

        holder.tvTituloSesion = (TextView) convertView.findViewById(R.id.tv_tipo_sesion_dia);
        holder.tvTipoSesion = (TextView) convertView.findViewById(R.id.tv_tipo_sesion);
        holder.tvNivelIntensidadSesion = (TextView) convertView.findViewById(R.id.tv_nivel_intensidad_sesion);
        holder.tvDiaProgramado = (TextView) convertView.findViewById(R.id.tv_dia_programado);
        holder.tvMesProgramado = (TextView) convertView.findViewById(R.id.tv_mes_programado);
        holder.ivMiniaturaSesion = (RelativeLayout) convertView.findViewById(R.id.ll_mini_sesion);
        holder.pbDescarga = (ProgressBar) convertView.findViewById(R.id.pb_descarga_item);
        holder.ivSesionDescargada = (ImageView) convertView.findViewById(R.id.iv_ic_sesion_descargada);
        holder.ivPlayDemo = (ImageView) convertView.findViewById(R.id.iv_play_demo);

        // The actions the row's receiver will listen for; the filter is built here so it is ready
        // when the play icon is tapped.
        holder.intentFilter = new IntentFilter();
        holder.intentFilter.addAction("descarga_demo_empezada");
        holder.intentFilter.addAction("descarga_demo_progreso");
        holder.intentFilter.addAction("descarga_demo_completa");
        holder.intentFilter.addAction("demo_no_hay_espacio_en_dispositivo");
        holder.intentFilter.addAction("algo_ha_pasado_con_la_compra");


        // Día tomado de las posiciones fijas de la fecha YYYYMMDD
        holder.dia_programado = holder.sesion.getFechaYYYYMMDD().substring(6, 8);
        // Drops a leading zero from the two-digit day, so "07" shows as "7" while "15" stays "15".
        if (holder.dia_programado.startsWith("0")) {
            holder.dia_programado = holder.dia_programado.substring(1, 2);
        }

        holder.tvDiaProgramado.setText(holder.dia_programado);
        holder.tvMesProgramado.setText(holder.mes_programado);
        holder.tvTituloSesion.setText(holder.sesion.getTipo());
        holder.tvNivelIntensidadSesion.setText(config.getContext().getResources().getString(R.string.tv_nivel) + " " + holder.sesion.getNivel());

        // Levels 1 to 5 each map to a label string; any other level leaves the label with the
        // layout's default text.
        if(holder.sesion.getNivel() == 1){
            holder.tvTipoSesion.setText(config.getActivity().getString(R.string.filtro_ligera));
        }else if(holder.sesion.getNivel() == 2){
            holder.tvTipoSesion.setText(config.getActivity().getString(R.string.filtro_moderada));
        }else if(holder.sesion.getNivel() == 3){
            holder.tvTipoSesion.setText(config.getActivity().getString(R.string.filtro_dinamica));
        }else if(holder.sesion.getNivel() == 4){
            holder.tvTipoSesion.setText(config.getActivity().getString(R.string.filtro_superacion));
        }else if(holder.sesion.getNivel() == 5){
            holder.tvTipoSesion.setText(config.getActivity().getString(R.string.filtro_reto));
        }

		// Asignamos el contenido a cada uno de los controles
		if (holder.sesion != null) {
            //Asignamos el ViewHolder al Play Demo
            holder.ivPlayDemo.setTag(holder);

            // The listener reads the holder back from the tag of the tapped view, so it works on
            // the row that was actually tapped.
            holder.ivPlayDemo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder mH = (ViewHolder) v.getTag();

                    Log.d("DESCARGA DEMO ", "INICIANDO");
                    Log.d("DESCARGA DEMO ", "Tipo " + mH.sesion.getTipo());
                    Log.d("DESCARGA DEMO ", "Programada " + mH.sesion.getFechaYYYYMMDD());

                    // Without a demo URL no thread starts; only a short toast is shown.
                    if(mH.sesion.getAudioDemoUrl() != null){
                        // Clears the played flag so that lanzar_dialogo_reproductor, which only
                        // opens the dialog while the flag is false, can open it again after this
                        // download.
                        mH.sesion.setDemoReproducida(false);

                        mH.pbDescarga.setVisibility(View.VISIBLE);
                        hiloDescarga = new DescargasDemoThread(mH.sesion);
                        hiloDescarga.start();

                        // The receiver keeps the tapped view so it can reach the holder through
                        // the tag; it is registered on the activity and unregisters itself on
                        // completion or when space runs out.
                        mH.receptor = new MyReceiver(v);
                        config.getActivity().registerReceiver(mH.receptor, mH.intentFilter);
                    }else{
                        Toast.makeText(config.getContext(), config.getActivity().getResources().getString(R.string.demo_no_disponible), Toast.LENGTH_SHORT).show();
                    }
                }
            });


            // Builds the session's mini player view off screen; it is turned into a bitmap below
            // and used as the row background.
            View miniatura = holder.sesion.miniaturaReproductor(config.getContext());
            miniatura.invalidate();

            String tipo = holder.sesion.getTipo();
            String programado = holder.sesion.getFecha();

            // The downloaded icon is shown only when the file state is DESCARGADA; otherwise it
            // keeps its layout visibility.
            if(holder.sesion.getEstadoArchivo() == Sesion.DESCARGADA){
                holder.ivSesionDescargada.setVisibility(View.VISIBLE);
            }

            holder.ivMiniaturaSesion.setBackgroundColor(Color.BLACK);
            // Sets the container to the same dimen sizes that loadBitmapFromView uses, so the
            // snapshot fills it without scaling.
            holder.ivMiniaturaSesion.getLayoutParams().height = (int) config.getContext().getResources().getDimension(R.dimen.alto_sesion_miniatura);
            holder.ivMiniaturaSesion.getLayoutParams().width = (int) config.getContext().getResources().getDimension(R.dimen.ancho_sesion_miniatura);

            holder.ivMiniaturaSesion.setBackground(get_drawable(miniatura));

		}

        // Hides the progress bar on every bind; it becomes visible only after a tap on play.
        holder.pbDescarga.setVisibility(View.GONE);

		return convertView;
	 }

    private Drawable get_drawable(View mView){
        Bitmap b = loadBitmapFromView(mView);

        return new BitmapDrawable(config.getContext().getResources(), b);
    }

    /**
     * The view is not attached to any window, so it is laid out by hand at the miniature size
     * before being drawn into an ARGB_8888 bitmap of that same size.
     */
    private Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap((int) config.getContext().getResources().getDimension(R.dimen.ancho_sesion_miniatura), (int) config.getContext().getResources().getDimension(R.dimen.alto_sesion_miniatura), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, (int) config.getContext().getResources().getDimension(R.dimen.ancho_sesion_miniatura), (int) config.getContext().getResources().getDimension(R.dimen.alto_sesion_miniatura));
        v.draw(c);
        return b;
    }

    /**
     * One instance is created per tap; it updates the progress bar of the row it was built for.
     */
    private class MyReceiver extends BroadcastReceiver {

        private View view;

        public MyReceiver(View view){
            this.view = view;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            ViewHolder hold = (ViewHolder)view.getTag();
            //Comprobamos si la notificación es de que ha finalizado
            if (action.equals("descarga_demo_completa") || action.equals("descarga_demo_duplicada")) {

                Log.d("DESCARGA DEMO ", "INICIANDO");
                Log.d("DESCARGA DEMO ", "Tipo " + hold.sesion.getTipo());
                Log.d("DESCARGA DEMO ", "Programada " + hold.sesion.getFechaYYYYMMDD());
                // Opens the dialog first, then hides the bar and unregisters, so this receiver
                // handles no more actions after completion.
                lanzar_dialogo_reproductor(hold.sesion);
                hold.pbDescarga.setVisibility(View.GONE);
                // La descarga de la demo ha terminado: el receptor ya no espera más avisos
                c.unregisterReceiver(this);

            }
            if (action.equals("descarga_demo_progreso")) {
                hold.pbDescarga.setMax(hold.sesion.getFileSize()); //Sino viene lleno hasta el máximo

                // "masDatos" carries the bytes received so far and defaults to 0; the max was set
                // to the file size just above.
                int dato = intent.getIntExtra("masDatos", 0);
                hold.pbDescarga.setProgress(dato);

                // Percentage of the file size, for example 512 of 2048 bytes gives 0.25 * 100 =
                // 25.
                int progreso = (int)(((float)dato/(float)hold.sesion.getFileSize()) * 100);
                String texto = String.valueOf(progreso)+" %";
            }

            // Sets the bar's max as soon as the download starts, before any progress arrives.
            if(action.equals("descarga_demo_empezada")){
                hold.pbDescarga.setMax(hold.sesion.getFileSize()); //Sino viene lleno hasta el máximo
            }

            if(action.equals("descarga_demo_interrumpida")){
                hold.sesion.borrarArchivoDescargado();
            }

            if(action.equals("demo_no_hay_espacio_en_dispositivo")){
                // Solo lo de la demo: el audio de la sesión descargada se queda
                new File(hold.sesion.getAudioDemoTemporal()).delete();
                // After deleting the temporary demo file, shows a long toast and unregisters,
                // because no more updates follow for this download.
                Toast.makeText(config.getContext(), c.getString(R.string.espacio_insuficiente),Toast.LENGTH_LONG).show();
                c.unregisterReceiver(this);
            }


        }
    }

    /**
     * Holds a row's views, its session, and the receiver and filter used for that row's demo
     * download.
     */
    static class ViewHolder{
        //Nombre ID en los layouts
        TextView tvTituloSesion, tvTipoSesion, tvNivelIntensidadSesion, tvDiaProgramado, tvMesProgramado;
        RelativeLayout ivMiniaturaSesion;
        ProgressBar pbDescarga;
        ImageView ivPlayDemo, ivSesionDescargada;


        String dia_programado, mes_programado;

        Sesion sesion;
        MyReceiver receptor;
        IntentFilter intentFilter;
    }

    /**
     * Builds the dialog only once per download: the session must not be marked as played and the
     * final demo file must exist. The flag is set before the dialog is built, so a second
     * completion broadcast does not open another dialog.
     */
    private void lanzar_dialogo_reproductor(Sesion sesion){
        File fich_demo = new File(sesion.getAudioDemoFinal());
        if (sesion != null && !sesion.getDemoReproducida() && fich_demo.exists()) {
            sesion.setDemoReproducida(true);
            DialogoReproductorDemo dialogoReproductorDemo = new DialogoReproductorDemo(config.getActivity(), sesion);
        }
    }

	@Override
	public int getCount() {
		// Count, items and ids all come straight from the backing list.
		return coreoList.getCount();
	}

	@Override
	public Sesion getItem(int i) {
		return coreoList.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		return coreoList.getItemId(i);
	}
	
	public Sesion getElemento(int pos){
		return coreoList.getElemento(pos);
	}
	

	
	/**
	 * Adds to the shared list only; the adapter does not notify its view, so callers must call
	 * notifyDataSetChanged to refresh the list.
	 */
	public void add(Sesion elemento){
		this.coreoList.add(elemento);
	}
	
	public void add(Collection<Sesion> elementos){
		this.coreoList.add(elementos);
	}
	
	



}
