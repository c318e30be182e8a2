/*
 * Draws a session data panel as a grid of white-outlined cells on a black background, and sets up
 * the text labels for those cells, which it takes from the hosting Activity's layout. The panel
 * size comes from the screen metrics when the fields are initialised. The constructor creates the
 * two paints and then calls iniciarDatos. That method computes every cell rectangle and gives each
 * matching TextView its colour, typeface, placeholder text and font size. onDraw only strokes the
 * stored rectangles. Cell widths are sixths of anchoSesion, and the height is split into three
 * rows of 0.9, 0.5 and 1.0 out of 2.4 parts.
 */
package es.lorrinor.reproductor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import net.csasistemas.lorrinor.R;

/**
 * The context passed in must be an Activity whose content view already contains every tvXXX id,
 * because iniciarDatos casts it and looks the labels up during construction. A non-Activity
 * context throws ClassCastException, and a missing id gives null and then a NullPointerException
 * on the first setter.
 */
public class ZonaDatosSesion extends View {
    //   2.4 partes según la vista de 3 lineas
    Paint pincelRecuadrar;
    Paint pincelTexto;

    // Rectangulos de nivel. Nivel1: Clase, Nivel 2: Duracion y Realizado, Nivel3: datos
    public RectF rectDuracion;
    public RectF rectTranscurrido;
    public RectF rectDatoTranscurrido;
    public RectF rectDatoDuracion;
    public RectF rectRestante;
    public RectF rectDatoRestante;
    public RectF rectTipoSesion;
    public RectF rectDatoTipoSesion;
    public RectF rectTramos;
    public RectF rectNumeroTramo;
    public RectF rectDatoNumeroTramo;
    public RectF rectDatoTramos;
    public RectF rectRestanteTramo;
    public RectF rectDatoRestanteTramo;
    TextView etiquetaDuracion;
    TextView etiquetaDatoDuracion;
    TextView etiquetaTranscurrido;
    TextView etiquetaDatoTranscurrido;
    TextView etiquetaRestante;
    TextView etiquetaDatoRestante;
    TextView etiquetaTipoSesion;
    TextView etiquetaDatoTipoSesion;
    TextView etiquetaTramos;
    TextView etiquetaDatoTramos;
    TextView etiquetaNumeroTramo;
    TextView etiquetaDatoNumeroTramo;
    TextView etiquetaRestanteTramo;
    TextView etiquetaDatoRestanteTramo;
    Context context;
    private float proporcionAltoFuente = 1.5f;
    private boolean primeraVez = true;

    /**
     * These initialisers run right after super(context) in the constructor, so getResources() is
     * already usable. Because iniciarDatos reads altoSesion and anchoSesion, they must be set
     * before it runs.
     */
    DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
    /**
     * Example: a 1000 x 1200 px screen gives altoSesion = 200 and anchoSesion = 1020, the numbers
     * used in the comments below.
     */
    public int altoSesion = (int) (displayMetrics.heightPixels * 0.2);
    public int anchoSesion = (int) (displayMetrics.widthPixels * 0.85);

    /**
     * The paints must exist before iniciarDatos, because it configures pincelRecuadrar.
     */
    public ZonaDatosSesion(Context context) {
        super(context);
        this.context = context;
        pincelRecuadrar = new Paint();
        pincelTexto = new Paint();
        iniciarDatos();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        proporcionAltoFuente = 1.5f;
        canvas.drawColor(Color.BLACK);

        // This uses the same bounds as rectDuracion (0,0 to 170,75 in the example), so the
        // Duración cell is outlined like the others.
        canvas.drawRect( 0,0, (float) (anchoSesion * (0.5/3.0)) , (float) (altoSesion * 0.9 / 2.4), pincelRecuadrar);
        canvas.drawRect(rectTranscurrido, pincelRecuadrar);
        canvas.drawRect(rectDatoTranscurrido, pincelRecuadrar);
        canvas.drawRect(rectDatoDuracion, pincelRecuadrar);
        canvas.drawRect(rectRestante, pincelRecuadrar);
        canvas.drawRect(rectDatoRestante, pincelRecuadrar);
        canvas.drawRect(rectTipoSesion, pincelRecuadrar);
        canvas.drawRect(rectDatoTipoSesion, pincelRecuadrar);
        canvas.drawRect(rectTramos, pincelRecuadrar);
        canvas.drawRect(rectNumeroTramo, pincelRecuadrar);
        canvas.drawRect(rectDatoNumeroTramo, pincelRecuadrar);
        canvas.drawRect(rectDatoTramos, pincelRecuadrar);
        canvas.drawRect(rectRestanteTramo, pincelRecuadrar);
        canvas.drawRect(rectDatoRestanteTramo, pincelRecuadrar);

    }

    /**
     * Each rectangle after the first is built from edges of rectangles computed earlier, so the
     * blocks must keep this order. Moving one above the rectangle it reads would dereference a
     * null field. Font sizes are fractions of the Duración cell height: /2.0 for titles, /2.5 for
     * row-2 captions and /1.5 for values.
     */
    public void iniciarDatos() {
        pincelRecuadrar.setStyle(Paint.Style.STROKE);
        pincelRecuadrar.setColor(Color.WHITE);
        Typeface tf = Typeface.create("Arial", Typeface.BOLD_ITALIC);

        // Rectangulos y etiquetas de Duracion
        etiquetaDuracion = (TextView) ((Activity)context).findViewById(R.id.tvduracion);
        // Cell one of the grid: width anchoSesion/6 and height 0.9/2.4 of altoSesion. In the
        // example this is 170 x 75 px.
        rectDuracion = new RectF(0, 0, (float) (anchoSesion * (0.5/3.0)) , (float) (altoSesion * 0.9 / 2.4));
        // 75/2 = 37.5 px is converted to sp, so setTextSize, which takes sp, renders at about 37.5
        // px on any density.
        etiquetaDuracion.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.0)));
        etiquetaDuracion.setTextColor(Color.WHITE);
        etiquetaDuracion.setTypeface(tf);
        etiquetaDuracion.setText("Duración");


        // Rectangulos y etiquetas de Transcurrido
        rectTranscurrido = new RectF(0, (float) (altoSesion * 0.9 / 2.4), (float) (anchoSesion * (0.5/3.0)), rectDuracion.bottom + (float) (altoSesion * 0.5 / 2.4));
        etiquetaTranscurrido = (TextView) ((Activity)context).findViewById(R.id.tvtranscurrido);
        etiquetaTranscurrido.setTextColor(Color.WHITE);
        etiquetaTranscurrido.setTypeface(tf);
        etiquetaTranscurrido.setText("Transcurrido");
        etiquetaTranscurrido.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.5)));

        // Rectangulos y etiquetas de Datos de Transcurrido
        etiquetaDatoTranscurrido = (TextView) ((Activity)context).findViewById(R.id.tvdatotranscurrido);
        // Row 3 starts at 1.4/2.4 and ends at row 2's bottom plus 1.0/2.4, reaching altoSesion
        // exactly (200 px).
        rectDatoTranscurrido = new RectF(0, (float) (altoSesion * 1.4 / 2.4), (float) (anchoSesion * (0.5/3.0)), (float) (rectTranscurrido.bottom + altoSesion * 1 / 2.4));
        etiquetaDatoTranscurrido.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));
        etiquetaDatoTranscurrido.setTextColor(Color.WHITE);
        etiquetaDatoTranscurrido.setTypeface(tf);
        etiquetaDatoTranscurrido.setText("00:00");


        // Rectangulos y etiquetas de Datos de Duracion
        etiquetaDatoDuracion = (TextView) ((Activity)context).findViewById(R.id.tvdatoduracion);
        // This is the second column. The right edge is one column width plus rectDuracion.right,
        // so 170 + 170 = 340 in the example.
        rectDatoDuracion = new RectF((float) (anchoSesion * (0.5/3.0)) , 0, (float) (anchoSesion * (0.5/3.0) + rectDuracion.right) , (float) (altoSesion * 0.9 / 2.4));
        etiquetaDatoDuracion.setTextColor(Color.WHITE);
        etiquetaDatoDuracion.setTypeface(tf);
        etiquetaDatoDuracion.setText("0:00");
        etiquetaDatoDuracion.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));


        // Rectangulos y etiquetas de Restante
        rectRestante = new RectF((float) (anchoSesion * (0.5/3.0)) , (float) (altoSesion * 0.9 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectDatoTranscurrido.right) , rectDuracion.bottom + (float) (altoSesion * 0.5 / 2.4));
        etiquetaRestante = (TextView) ((Activity)context).findViewById(R.id.tvrestante);
        etiquetaRestante.setTextColor(Color.WHITE);
        etiquetaRestante.setTypeface(tf);
        etiquetaRestante.setText("Restante");
        etiquetaRestante.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.5)));

        // Rectangulos y etiquetas de Datos de Restante
        etiquetaDatoRestante = (TextView) ((Activity)context).findViewById(R.id.tvdatorestante);
        rectDatoRestante = new RectF((float) (anchoSesion * (0.5/3.0)) , (float) (altoSesion * 1.4 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectDatoTranscurrido.right) ,(float) (rectRestante.bottom + altoSesion * 1 / 2.4));
        etiquetaDatoRestante.setTextColor(Color.WHITE);
        etiquetaDatoRestante.setTypeface(tf);
        etiquetaDatoRestante.setText("0:00");
        etiquetaDatoRestante.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));


        // Rectangulos y etiquetas de Tipo de sesion
        etiquetaTipoSesion = (TextView) ((Activity)context).findViewById(R.id.tvtiposesion);
        // anchoSesion * 1 / 3 is integer division, truncated before it is widened to float (1020/3
        // = 340). The cell spans two columns, up to 340 + 340 = 680.
        rectTipoSesion = new RectF(anchoSesion * 1 / 3,  0, anchoSesion * 1 / 3 + rectRestante.right, (float) (altoSesion * 0.9 / 2.4));
        etiquetaTipoSesion.setTextColor(Color.WHITE);
        etiquetaTipoSesion.setTypeface(tf);
        etiquetaTipoSesion.setText("Tipo de Sesión");
        etiquetaTipoSesion.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.0)));

        // Rectangulos y etiquetas de Datos de tipo de sesion
        etiquetaDatoTipoSesion = (TextView) ((Activity)context).findViewById(R.id.tvdatotiposesion);
        // The bottom is 1.5/2.4 of altoSesion plus the header height (125 + 75 = 200), so this
        // single cell covers rows 2 and 3.
        rectDatoTipoSesion = new RectF(anchoSesion * 1 / 3, (float) (altoSesion * 0.9 / 2.4), anchoSesion * 1 / 3 + rectRestante.right, (float) (altoSesion*1.5/2.4 + rectTipoSesion.bottom));
        etiquetaDatoTipoSesion.setTextColor(Color.WHITE);
        etiquetaDatoTipoSesion.setTypeface(tf);
        etiquetaDatoTipoSesion.setText("NADA");
        etiquetaDatoTipoSesion.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.0)));

        // Rectangulos y etiquetas de Tramos
        etiquetaTramos = (TextView) ((Activity)context).findViewById(R.id.tvtramos);
        // The Tramos title takes only the fifth column (680 to 850). The sixth column in row 1
        // holds the total count, rectDatoTramos.
        rectTramos = new RectF(anchoSesion * 2 / 3, 0, (float) (anchoSesion * (0.5/3.0) + rectTipoSesion.right), (float) (altoSesion * 0.9 / 2.4));
        etiquetaTramos.setTextColor(Color.WHITE);
        etiquetaTramos.setTypeface(tf);
        etiquetaTramos.setText("Tramos");
        etiquetaTramos.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.0)));

        // Rectangulos y etiquetas de Número de tramo de Tramos
        rectNumeroTramo = new RectF(anchoSesion * 2 / 3, (float) (altoSesion * 0.9 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectTipoSesion.right), rectTramos.bottom + (float) (altoSesion * 0.5 / 2.4));
        etiquetaNumeroTramo = (TextView) ((Activity)context).findViewById(R.id.tvnumerotramo);
        etiquetaNumeroTramo.setTextColor(Color.WHITE);
        etiquetaNumeroTramo.setTypeface(tf);
        etiquetaNumeroTramo.setText("Nº de Tramo");
        etiquetaNumeroTramo.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.5)));

        // Rectangulos y etiquetas de Datos de Número de tramo de Tramos
        etiquetaDatoNumeroTramo = (TextView) ((Activity)context).findViewById(R.id.tvdatonumerotramo);
        // The right edge comes from rectDatoTipoSesion.right (680 + 170 = 850), which keeps the
        // fifth column aligned on all three rows.
        rectDatoNumeroTramo = new RectF(anchoSesion * 2 / 3, (float) (altoSesion * 1.4 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectDatoTipoSesion.right), (float) (rectNumeroTramo.bottom + altoSesion * 1 / 2.4) );
        etiquetaDatoNumeroTramo.setTextColor(Color.WHITE);
        etiquetaDatoNumeroTramo.setTypeface(tf);
        etiquetaDatoNumeroTramo.setText("0");
        etiquetaDatoNumeroTramo.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));

        // Rectangulos y etiquetas de Datos de Número de tramos de Tramos
        etiquetaDatoTramos = (TextView) ((Activity)context).findViewById(R.id.tvdatotramos);
        // The sixth column starts at 5/6 of the width (850) and ends at 850 + 170 = 1020, the full
        // anchoSesion.
        rectDatoTramos = new RectF((float)(anchoSesion * (5/6.0)) , 0, (float) (anchoSesion * (0.5/3.0) + rectTramos.right) , (float) (altoSesion * 0.9 / 2.4));
        etiquetaDatoTramos.setTextColor(Color.WHITE);
        etiquetaDatoTramos.setTypeface(tf);
        etiquetaDatoTramos.setText("0");
        etiquetaDatoTramos.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));

        // Rectangulos y etiquetas de Restante en tramo de Tramos
        rectRestanteTramo = new RectF((float) (anchoSesion * (2.5/3.0)), (float) (altoSesion * 0.9 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectNumeroTramo.right), rectDatoTramos.bottom + (float) (altoSesion * 0.5 / 2.4));
        etiquetaRestanteTramo = (TextView) ((Activity)context).findViewById(R.id.tvrestantetramo);
        etiquetaRestanteTramo.setTextColor(Color.WHITE);
        etiquetaRestanteTramo.setTypeface(tf);
        etiquetaRestanteTramo.setText("Restante");
        etiquetaRestanteTramo.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/2.5)));

        // Rectangulos y etiquetas de Datos de Restante en tramo de Tramos
        etiquetaDatoRestanteTramo = (TextView) ((Activity)context).findViewById(R.id.tvdatorestantetramo);
        // This closes the grid at the bottom-right corner, 850 to 1020 by about 116.7 to 200 px in
        // the example.
        rectDatoRestanteTramo = new RectF((float) (anchoSesion * (2.5/3.0)), (float) (altoSesion * 1.4 / 2.4), (float) (anchoSesion * (0.5/3.0) + rectDatoNumeroTramo.right), (float) (rectRestanteTramo.bottom + altoSesion * 1 / 2.4));
        etiquetaDatoRestanteTramo.setTextColor(Color.WHITE);
        etiquetaDatoRestanteTramo.setTypeface(tf);
        etiquetaDatoRestanteTramo.setText("00:00");
        etiquetaDatoRestanteTramo.setTextSize(pixelsToSp(context,(float) (rectDuracion.height()/1.5)));
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale. For example, 37.5 px with
     * scaledDensity 2.5 gives 15 sp, and a larger font-scale setting yields a smaller sp value, so
     * the rendered text still fills the same pixels.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }
}
