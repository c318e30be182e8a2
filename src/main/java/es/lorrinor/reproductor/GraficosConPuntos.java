/*
 * Draws a session profile on an Android View: a black panel split into seven equal bands, a left
 * column labelled 90 down to 60 in steps of 5, and one coloured circle per theme of the Sesion,
 * placed by its heart rate and joined by a white polyline that runs from the bottom of the plot
 * area's left edge to the bottom-right corner. Circle positions and colours are built inside
 * onDraw, after the canvas size is read, and rebuilt whenever onSizeChanged raises the start flag.
 * Callers pass playback progress through the time setters and the playing theme index, and each
 * draw turns them into ultimoLedActivo. The vu-meter methods return LED colours and bounds for a
 * given rectangle, for the caller to paint.
 */
package es.lorrinor.reproductor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import es.lorrinor.app.Colores;

public class GraficosConPuntos extends View {
	
	/**
	 * Palette for the heart-rate column and the vu-meter LEDs; crearGraficoSesion creates its own
	 * instance instead.
	 */
	Colores color = new Colores();
		
	/**
	 * Círculo con los datos exactos de cada uno de los círculos de una sesión, y que sirven para su cálculo y dibujo
	 *
	 */
	private static class CirculoTramo {
		public float pos_x;
		public float pos_y;
		/**
		 * Radius in pixels: half of the panel width divided by the number of themes plus four.
		 */
		public float dim_radio;
	}
	
	/**
	 * Canvas height, refreshed on every draw; the LED count is measured from this bottom edge.
	 */
	private float altoPanel;
	
	/*
	 * Partes de cada uno de los tramos o secciones de una gráfica
	 * */
	
	private float anchoPanel; //ancho total de la zona de pintado
	
	/**
	 * One entry per theme, filled by crearGraficoSesion; entries stay null until the first onDraw
	 * has run it.
	 */
	private CirculoTramo[] circTramosSesion; //Vector con los centros de los puntos (círculos)
		
	private int[] coloresGraficaSesion; //<-- Para cada tramo de la sesión tenemos un color del circulo
	
	/**
	 * One seventh of the canvas height, so seven bands fill the panel; it stays zero until the
	 * first draw, and all circle and LED geometry depends on it.
	 */
	private float unidadAlturaGrafica = 0;
	
	/**
	 * Used as an index into circTramosSesion, so it must lie between 0 and the number of themes
	 * minus one.
	 */
	private int numeroTemaSonando = 0;

	/**
	 * True at construction and after a resize, so that the next onDraw rebuilds the circles at the
	 * current size.
	 */
	private boolean estaIniciandose = true;
	
	private boolean ledEnCero = true;
			
	private static final String TAG = "Graficos";
	
	Paint pincelRC = new Paint();
	Paint pincelRecuadrar = new Paint();
	Paint pincelPrincipal = new Paint();
	Paint pincelLineas = new Paint();
	Paint pincelColoresTerminados = new Paint();
	Paint pincelTexto = new Paint();
	Paint pincelRecuadrarLeds = new Paint();
	
	/**
	 * LED count computed by cambiaUltimoLedActivo on each draw.
	 */
	private int ultimoLedActivo = 0;
	
	Paint pincelPerfilSesion = new Paint();
		
	private float tiempoEnReproduccion;
	
	private float tiempoTotal;
	
	private Sesion sesion;
	
	public GraficosConPuntos(Context context, Sesion sesion) {
		super(context);	
		
		this.sesion = sesion;
		
		// The array is sized here but filled later; onDraw reads elements 0 and n-1, so the
		// session needs at least one theme.
		circTramosSesion = new CirculoTramo[sesion.getNumeroDeTemas()];
	}
	
	public int getNumeroTemaSonando() {
		return numeroTemaSonando;
	}

	public void setNumeroTemaSonando(int numeroTemaSonando) {
		this.numeroTemaSonando = numeroTemaSonando;
	}

	
	public int getUltimoLedActivo() {
		return ultimoLedActivo;
	}

	public void setUltimoLedActivo(int ultimoLedActivo) {
		this.ultimoLedActivo = ultimoLedActivo;
	}

	public float getTiempoEnReproduccion() {
		return tiempoEnReproduccion;
	}
	
	public float getTiempoTotal() {
		return tiempoTotal;
	}
	
	public void setTiempoTotal(float tiempoTotal) {
		this.tiempoTotal = tiempoTotal;
	}
	
	public void setTiempoEnReproduccion(float tiempoEnReproduccion) {
		this.tiempoEnReproduccion = tiempoEnReproduccion;
	}
	
	// Con otro tamaño la gráfica se vuelve a calcular con la nueva unidad de altura
	@Override
	protected void onSizeChanged(int ancho, int alto, int anchoAnterior, int altoAnterior) {
		// Only raises the flag: geometry is rebuilt in onDraw because unidadAlturaGrafica is
		// updated only there.
		estaIniciandose = true;
	}

	@Override
	protected void onDraw(Canvas pantalla) {
	    // Area para mostrar las gráficas
		   	
		pantalla.drawColor(Color.BLACK);
	    
		anchoPanel = pantalla.getWidth();
		altoPanel = pantalla.getHeight();
		
		// For example, a canvas 700 px tall gives 100 px bands, so y = 7 units is the bottom edge.
		unidadAlturaGrafica = (float) (pantalla.getHeight() / 7.0);
				
		// Must come after the size fields above, because the circle math reads anchoPanel,
		// altoPanel and the band height.
		if (estaIniciandose) {
			crearGraficoSesion();
			estaIniciandose = false;
		}
		
		// Runs after the circles exist, because it reads the y position of the playing theme's
		// circle.
		cambiaUltimoLedActivo(tiempoEnReproduccion, tiempoTotal);
		
		pincelRecuadrar.setColor(Color.WHITE);
		pincelRecuadrar.setStyle(Paint.Style.STROKE);
		pincelRecuadrar.setStrokeWidth(1);
		
		pincelPerfilSesion.setColor(Color.WHITE);
		pincelPerfilSesion.setStyle(Paint.Style.STROKE);
		pincelPerfilSesion.setStrokeWidth(2);
		
		
		pincelRecuadrarLeds.setColor(Color.BLACK);
		pincelRecuadrarLeds.setStyle(Paint.Style.STROKE);
		pincelRecuadrarLeds.setStrokeWidth(1);
							
		float anchoMarco = pantalla.getWidth();
		float altoMarco = pantalla.getHeight();								
		int i;
		
		pincelLineas.setColor(Color.WHITE);
		
		altoPanel = altoMarco;
		
		int numeroTemas = sesion.getNumeroDeTemas();
				
		Log.d(TAG, "Temas sesion: "+numeroTemas);
		
		CirculoTramo circuloTemaActual = circTramosSesion[0];
		
		// The profile starts at the bottom of the plot area's left edge, which is the right side
		// of the label column (width/19).
		pantalla.drawLine((float) (anchoMarco / 19.0), 7*unidadAlturaGrafica, circuloTemaActual.pos_x, circuloTemaActual.pos_y, pincelPerfilSesion);
		
		for (i = 1; i < numeroTemas; i++) {
			circuloTemaActual = circTramosSesion[i];
			CirculoTramo circuloTemaAnterior = circTramosSesion[i - 1];
			pantalla.drawLine(circuloTemaAnterior.pos_x, circuloTemaAnterior.pos_y, circuloTemaActual.pos_x, circuloTemaActual.pos_y, pincelPerfilSesion);
		}
		
		CirculoTramo circuloTemaAnterior = circTramosSesion[numeroTemas - 1];
		// Closes the profile at the bottom-right corner of the panel.
		pantalla.drawLine(circuloTemaAnterior.pos_x, circuloTemaAnterior.pos_y, anchoMarco, 7f * unidadAlturaGrafica, pincelPerfilSesion);
		
		
		for (i = 0; i < numeroTemas; i++) {
			CirculoTramo circuloTemaMini = circTramosSesion[i];
			// A theme whose type matched none of the checked codes keeps colour 0, which is
			// transparent.
			pincelPrincipal.setColor(coloresGraficaSesion[i]);
			pantalla.drawCircle(circuloTemaMini.pos_x, circuloTemaMini.pos_y, circuloTemaMini.dim_radio, pincelPrincipal);
			// The white outline is drawn after the fill so that it stays visible on top.
			pantalla.drawCircle(circuloTemaMini.pos_x, circuloTemaMini.pos_y, circuloTemaMini.dim_radio, pincelRecuadrar);
		}
		
		// Same width/19 as the horizontal offset used when placing the circles, so the column does
		// not overlap the plot.
		float anchoRectanguloRC = (float) (anchoMarco / 19.0);
		
		pincelTexto.setColor(Color.WHITE);
		pincelTexto.setTextSize((float) (anchoRectanguloRC / 2.0));
		
		int ritmoCardiaco = 90;
		
		int colorRectanguloRC = color.getColor9090();
		
		/*
		 * Vamos a rellenar aquí los rectángulos con los ritmos cardiacos
		 * */
		float x1RC;
		float x2RC;
		float y1RC;
		float y2RC;
		// Seven rows from top to bottom; ritmoCardiaco drops by 5 after each row, so row 0 shows
		// 90 and row 6 shows 60, each in its matching palette colour.
		for (i = 0; i < 7; i++) {
			x1RC = 0;
			y1RC = unidadAlturaGrafica * i;
			x2RC = anchoRectanguloRC;
			y2RC = y1RC + unidadAlturaGrafica;
			RectF rectanguloRitmoCardiaco = new RectF(x1RC, y1RC, x2RC, y2RC);
			switch (ritmoCardiaco) {
			case 60:
				colorRectanguloRC = color.getColor6060();
				break;
			
			case 65:
				colorRectanguloRC = color.getColor6565();
				break;
			
			case 70:
				colorRectanguloRC = color.getColor7070();
				break;
			
			case 75:
				colorRectanguloRC = color.getColor7575();
				break;
			
			case 80:
				colorRectanguloRC = color.getColor8080();
				break;
			
			case 85:
				colorRectanguloRC = color.getColor8585();
				break;
			
			case 90:
				colorRectanguloRC = color.getColor9090();
				break;
			}
			pincelRC.setColor(colorRectanguloRC);
			pantalla.drawRect(rectanguloRitmoCardiaco, pincelRC);
			
			pantalla.drawRect(rectanguloRitmoCardiaco, pincelRecuadrar);
			
			float xPincel = (float) (rectanguloRitmoCardiaco.left + (anchoRectanguloRC / 4.0));
			// The baseline sits at the row's middle plus a quarter of the column width; with the
			// text size at half that width, the label lands roughly centred.
			float yPincel = (float) (rectanguloRitmoCardiaco.top + (unidadAlturaGrafica / 2.0) + (anchoRectanguloRC/4.0));
			pantalla.drawText(Integer.toString(ritmoCardiaco), xPincel, yPincel, pincelTexto);
			ritmoCardiaco -= 5;
		}

	}
	
	/*
	 * Devuelve el círculo del tema en la sesión, situado según el ritmo cardiaco del tema dentro de la zona en la que se puede pintar la sesión
	 * */
	public CirculoTramo circuloTemaEnSesion (int numeroTema, int tipoCirculo) {
		CirculoTramo circuloTramo = new CirculoTramo();
		
		int numeroTemas = sesion.getNumeroDeTemas();
		
		// The plot width left of the label column is split equally among the themes; for example,
		// with W=1900 and 5 themes, the offset is 100 and each column is 360 wide.
		float anchoGraficaTema = (anchoPanel - (anchoPanel / 19.0f)) / numeroTemas;
		
		float offsetInicioX = anchoPanel / 19.0f;
		
		int ritmoCardiaco = sesion.getRitmoCardiacoTema(numeroTema);
				
		float y1 = 0;
		float x1;
				
		float y2 = altoPanel;
		
		switch (ritmoCardiaco) {
		case 60:
			y1 = 6 * unidadAlturaGrafica;
			break;
		
		case 65:
			y1 = 5 * unidadAlturaGrafica;
			break;
		
		case 70:			
			y1 = 4 * unidadAlturaGrafica;
			break;
		
		case 75:
			y1 = 3 * unidadAlturaGrafica;
			break;
		
		case 80:
			y1 = 2 * unidadAlturaGrafica;
			break;
		
		case 85:
			y1 = 1 * unidadAlturaGrafica;
			break;
		
		}
		
		// Theme 0 then spans 100 to 460, so its circle centre x is 280.
		x1 = offsetInicioX + (numeroTema * anchoGraficaTema);
		
		float x2 = x1 + anchoGraficaTema;
				
		// Calcular el rectángulo del tema
				
		RectF rectanguloTema;
		if (tipoCirculo == 0) {
			rectanguloTema = new RectF(x1, y1, x2, y2);
		} else {
			rectanguloTema = new RectF(x1, y1, x2, unidadAlturaGrafica + y2);
		}
			
		circuloTramo.pos_x = rectanguloTema.centerX();
		
		int multiplicadorUnidadAltura = 0;
		
		// pos_y = unit × (multiplier + 1): 90 gives the top (0), 85 gives 1 unit, and so on down
		// to 60 at 6 units; any other rate keeps 0 and sits level with 85.
		switch (ritmoCardiaco) {
		case 60:
			multiplicadorUnidadAltura = 5;
			break;
		
		case 65:			
			multiplicadorUnidadAltura = 4;
			break;
		
		case 70:
			multiplicadorUnidadAltura = 3;
			break;
		
		case 75:
			multiplicadorUnidadAltura = 2;
			break;
		
		case 80:
			multiplicadorUnidadAltura = 1;
			break;
		
		case 85:
			multiplicadorUnidadAltura = 0;
			break;
			
		case 90:
			multiplicadorUnidadAltura = -1;
			break;
		}
		
		
		circuloTramo.pos_y = unidadAlturaGrafica * (multiplicadorUnidadAltura + 1);
		
		// For example, 1900/(5+4)/2 ≈ 105.6 px; circles shrink as the number of themes grows.
		circuloTramo.dim_radio = anchoPanel / (numeroTemas + 4) / 2;
		
		return circuloTramo;
	}
	
	/*
	 * Crea la gráfica de los puntos en la pieza de sesión para extraer los datos de la gráfica en ese momento
	 * */
	public void crearGraficoSesion() {
		Colores color = new Colores();
		
		int numeroTemas = sesion.getNumeroDeTemas();
		
		// Rebuilt on each call so that its length follows the session's current theme count.
		coloresGraficaSesion = new int[sesion.getNumeroDeTemas()];
		
		for (int i = 0; i < numeroTemas; i++) {
			// Relies on anchoPanel and unidadAlturaGrafica already being set, so call this only
			// after onDraw has read the canvas size.
			circTramosSesion[i] = circuloTemaEnSesion(i, 1); 
			// Types c, vc and l share the llano colour and m gets montaña; a null type would throw
			// a NullPointerException at equals.
			String tipo = sesion.getTipoTema(i);
			if (tipo.equals("c")) {
				coloresGraficaSesion[i] = color.getColorLlano();
			}
			
			if (tipo.equals("vc")) {
				coloresGraficaSesion[i] = color.getColorLlano();
			}
			
			if (tipo.equals("m")) {
				coloresGraficaSesion[i] = color.getColorMontaña();
			}
			
			if (tipo.equals("l")) {
				coloresGraficaSesion[i] = color.getColorLlano();
			}
		}
	}
	
			
	/*
	 * Método que crea un vúmetro o conjunto de leds en un tramo
	 * Se devolverá un vector de colores y un vector de rectángulos
	 * */
	public Object[] generaVumeterCompletoEnTramo (RectF tramo) {
		float alturaLed = (float) (unidadAlturaGrafica / 10.0);
			
		// Ten LEDs per band, truncated; float error can turn a 3-band height into 29, and the
		// switch bumps such values up to the next multiple of ten.
		int numeroLeds = (int) (((tramo.height() / unidadAlturaGrafica) * 10));
						
		switch (numeroLeds) {
		case 9:
			numeroLeds = 10;
			break;
		
		case 19:
			numeroLeds = 20;
			break;
		
		case 29:
			numeroLeds = 30;
			break;
		
		case 39:
			numeroLeds = 40;
			break;
			
		case 49:
			numeroLeds = 50;
			break;
		
		case 59:
			numeroLeds = 60;
			break;
		
		case 69:
			numeroLeds = 70;
			break;
		
		}
		
		// Index 0 holds the int[] of colours and index 1 the RectF[] of LED bounds, so callers
		// must cast each one.
		Object[] vuMeter = new Object[2];
		
		int[] colorVuMeter = new int[numeroLeds];
		RectF[] rectVuMeter = new RectF[numeroLeds];
		
		float x1Led;
		float y1Led;
		float x2Led;
		float y2Led;
		
		int colorLed = Color.GRAY;
		
		for (int i = 0; i < numeroLeds; i++) {
			x1Led = tramo.left;
			// LEDs stack downward from the tramo's top edge, each one tenth of a band tall (10 px
			// when a band is 100 px).
			y1Led = tramo.top + (i * alturaLed);
			x2Led = tramo.right;
			y2Led = y1Led + alturaLed;
			
			RectF rectLed = new RectF(x1Led, y1Led, x2Led, y2Led);
			
			// The colour depends on the total LED count, so all LEDs of one tramo share it: 10
			// LEDs give the 60 colour and 70 give the 90 colour, while any other count stays gray.
			switch (numeroLeds) {
			case 10:
				colorLed = color.getColor6060();
				break;
			
			case 20:
				colorLed = color.getColor6565();
				break;
			
			case 30:
				colorLed = color.getColor7070();
				break;
			
			case 40:
				colorLed = color.getColor7575();
				break;
				
			case 50:
				colorLed = color.getColor8080();
				break;
			
			case 60:
				colorLed = color.getColor8585();
				break;
			
			case 70:
				colorLed = color.getColor9090();
				break;
			}
			
			colorVuMeter[i] = colorLed;
			rectVuMeter[i] = rectLed;
		}

		vuMeter[0] = colorVuMeter;
		vuMeter[1] = rectVuMeter;
		
		return vuMeter;
	}
	
	/*
	 * Se crea el vúmetro de la sesión entera
	 * Devolverá un vector con el vúmetro de cada tramo
	 * */
	public Object[] generaVuMeterEnSesionConGraficaSesion (RectF[] graficaSesion) {
		// One vu-meter per rectangle, in the same order; an empty input returns an empty array.
		int numeroTramos = graficaSesion.length;
		
		Object [] vuMeterSesion = new Object[numeroTramos];
		
		for (int i = 0; i < numeroTramos; i++) {
			RectF rectTramo = graficaSesion[i];
			
			vuMeterSesion[i] = generaVumeterCompletoEnTramo(rectTramo);
		}
		
	
		return vuMeterSesion;
	}

	Object[] vuMeterSesion;
	
	/*
	 * Calcula el último led activo según el tiempo de reproducción
	 * */
	private void cambiaUltimoLedActivo(float tiempoEnReproduccion, float tiempoTotal) {
		// With no total time known, the value is fixed at 10.
		if (tiempoTotal != 0) {
			//Leds del tema actual: diez por unidad de altura, de la base del panel a su círculo
			int numeroLedsTramoActual = Math.round((altoPanel - circTramosSesion[numeroTemaSonando].pos_y) / unidadAlturaGrafica * 10);
			// Elapsed fraction of the current LEDs, truncated; for example, a height of 700, a
			// band of 100 and a circle at y=300 give 40 LEDs, and t=30 with T=120 gives 10.
			int numero = (int) ((numeroLedsTramoActual * tiempoEnReproduccion) / tiempoTotal);
			// The count falls as playback advances: 40 − 10 = 30 in the example above.
			ultimoLedActivo = numeroLedsTramoActual - numero;
		} else
			ultimoLedActivo = 10;
	}
	
}
