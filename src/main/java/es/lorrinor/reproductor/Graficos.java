/*
 * Custom View that draws a session profile: a left column of seven heart-rate bands labelled 90
 * down to 60, and to its right one bar per tema whose top sits on the band of that tema's heart
 * rate. Bar rectangles, colours and per-bar LED stacks are built in onDraw on the first draw and
 * after each size change, because they depend on the canvas size. Callers push playback state
 * through setNumeroTemaSonando, setTiempoEnReproduccion and setTiempoTotal. Each draw fills
 * finished bars, shows the playing bar at full height and future bars as a one-band strip, and
 * lights the playing bar's LEDs from the bottom in proportion to elapsed time.
 */
package es.lorrinor.reproductor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import es.lorrinor.app.Colores;

public class Graficos extends View {

	private static final String TAG ="Graficos";

	Colores color = new Colores();
	private float anchoPanel;
	private float altoPanel;

	/**
	 * One seventh of the canvas height, one band per heart-rate step from 90 to 60; recomputed at
	 * the start of every onDraw.
	 */
	private float unidadAlturaGrafica = 0;
	private int numeroTemaSonando = 0;

	private Sesion sesion;
	private int[] coloresGraficaSesion;
	private RectF RectanguloTemaSonando;
	/**
	 * Set on creation and by onSizeChanged so the next onDraw rebuilds graficaSesion and
	 * vuMeterSesion for the current size.
	 */
	private boolean estaIniciandose = true;

	/**
	 * One entry per tema, each an Object[2] holding an int[] of LED colours and a RectF[] of LED
	 * rectangles of the same length.
	 */
	Object[] vuMeterSesion;
	private boolean ledEnCero = true;

	Paint pincelRC = new Paint();
	Paint pincelRecuadrar = new Paint();

	Paint pincelPrincipal = new Paint();
	Paint pincelLineas = new Paint();
	Paint pincelColoresTerminados = new Paint();
	Paint pincelTexto = new Paint();
	Paint pincelRecuadrarLeds = new Paint();

	/**
	 * Index of the first LED drawn in the playing bar; LEDs from here to the bottom are shown, so
	 * lower values mean more LEDs lit.
	 */
	private int ultimoLedActivo = 0;
	private RectF[] graficaSesion;

	private float tiempoEnReproduccion;

	private float tiempoTotal;

	public Graficos(Context context, Sesion sesion) {
		super(context);
		this.sesion = sesion;
		graficaSesion = new RectF[sesion.getNumeroDeTemas()];
	}

	public int getNumeroTemaSonando() {
		return this.numeroTemaSonando;
	}

	public void setNumeroTemaSonando(int nTema) {
		this.numeroTemaSonando = nTema;
	}

	public int getUltimoLedActivo() {
		return this.ultimoLedActivo;
	}

	public void setUltimoLedActivo(int ledActivo) {
		this.ultimoLedActivo = ledActivo;
	}

	public float getTiempoEnReproduccion() {
		return this.tiempoEnReproduccion;
	}

	public void setTiempoEnReproduccion(float tiempoReproduccion) {
		this.tiempoEnReproduccion = tiempoReproduccion;

	}

	public float getTiempoTotal() {
		return this.tiempoTotal;
	}

	public void setTiempoTotal(float tiempoTotal) {
		this.tiempoTotal = tiempoTotal;

	}

	// Con otro tamaño la gráfica se vuelve a calcular con la nueva unidad de altura
	@Override
	protected void onSizeChanged(int ancho, int alto, int anchoAnterior, int altoAnterior) {
		// Only flags a rebuild; the work happens in the next onDraw, which reads the new canvas
		// size.
		estaIniciandose = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// El canvas no se borra con el drawRect sino con el drawColor
		canvas.drawColor(Color.BLACK);

		this.anchoPanel = canvas.getWidth();
		this.altoPanel = canvas.getHeight();

		this.unidadAlturaGrafica = (float) (canvas.getHeight() / 7.0);


		// The layout is built only after the sizes above are read, because rectanguloTemaEnSesion
		// and the LED generator depend on them.
		if (this.estaIniciandose == true) {
			this.crearGraficoSesion();
			vuMeterSesion = this
					.generaVuMeterEnSesionConGraficaSesion(graficaSesion);
			this.estaIniciandose = false;
		}

		// Runs after the build step because it reads vuMeterSesion.
		this.cambiaUltimoLedActivo(tiempoEnReproduccion, tiempoTotal);

		pincelRecuadrar.setColor(Color.WHITE);
		pincelRecuadrar.setStyle(Paint.Style.STROKE);
		pincelRecuadrar.setStrokeWidth(1);

		pincelRecuadrarLeds.setColor(Color.WHITE);
		pincelRecuadrarLeds.setStyle(Paint.Style.STROKE);
		pincelRecuadrarLeds.setStrokeWidth(1);

		float anchoMarco = canvas.getWidth();
		float altoMarco = canvas.getHeight();

		pincelLineas.setColor(Color.WHITE);

		this.altoPanel = altoMarco;
		// dibujar los temas y las lineas que los unen
		int numeroTemas = sesion.getNumeroDeTemas();

		for (int i = 0; i < numeroTemas; i++) {

			RectF rectanguloTema = graficaSesion[i];
			RectF rectanguloTemaMini = new RectF(rectanguloTema.left,
					rectanguloTema.top, rectanguloTema.right,
					rectanguloTema.top + this.unidadAlturaGrafica);

			// Bars before the playing one get the finished colour, the playing bar is drawn at
			// full height, and later bars only as their top band (rectanguloTemaMini).
			if (i < this.numeroTemaSonando) {
				// Los temas terminados se pintan
				pincelColoresTerminados
						.setColor(color.getColorTramosTerminados());
				canvas.drawRect(rectanguloTema, pincelColoresTerminados);
				canvas.drawRect(rectanguloTema, pincelRecuadrar);
			} else if (i == this.numeroTemaSonando) {

				pincelPrincipal.setColor(this.coloresGraficaSesion[i]);
				canvas.drawRect(rectanguloTema, pincelPrincipal);
				canvas.drawRect(rectanguloTema, pincelRecuadrar);

			} else {

				pincelPrincipal.setColor(this.coloresGraficaSesion[i]);
				canvas.drawRect(rectanguloTemaMini, pincelPrincipal);
				canvas.drawRect(rectanguloTemaMini, pincelRecuadrar);
			}

			// Both points start at the top-right of the top band; for every tema but the last, the
			// end moves to the next bar's top-left, so the last tema draws a zero-length line.
			PointF puntoInicial = new PointF(rectanguloTemaMini.left
					+ rectanguloTemaMini.width(), rectanguloTemaMini.top);
			PointF puntoFinal = new PointF(rectanguloTemaMini.left
					+ rectanguloTemaMini.width(), rectanguloTemaMini.top);

			if (i + 1 < numeroTemas) {
				puntoFinal = new PointF(graficaSesion[i + 1].left,
						graficaSesion[i + 1].top);
			}

			canvas.drawLine(puntoInicial.x, puntoInicial.y, puntoFinal.x,
					puntoFinal.y, pincelLineas);

			int numeroDeTramosPintados = this.numeroTemaSonando + 1;

			// LEDs are drawn only for the playing tema (h == numeroTemaSonando); earlier indices
			// are skipped.
			for (int h = 0; h < numeroDeTramosPintados; h++) {
				Object[] vuMeterTramo = (Object[]) vuMeterSesion[h];
				RectF[] rectLedsTramo = (RectF[]) vuMeterTramo[1];
				int numeroLeds = rectLedsTramo.length;
				RectF rectLed;
				int colorLed;

				if (h == this.numeroTemaSonando) {

					// Example: with 40 LEDs and ultimoLedActivo 30, LEDs 30 to 39 are drawn, the
					// bottom quarter of the bar.
					for (int j = this.ultimoLedActivo; j < numeroLeds; j++) {

						rectLed = ((RectF[]) vuMeterTramo[1])[j];
						colorLed = ((int[]) vuMeterTramo[0])[j];
						pincelPrincipal.setColor(colorLed);
						canvas.drawRect(rectLed, pincelPrincipal);
						canvas.drawRect(rectLed, pincelRecuadrarLeds);
					}
				}
			}
		}

		// Ritmo Cardiaco

		float anchoRectanguloRC = (float) (anchoMarco / 19.0);
		RectF rectanguloRitmoCardiaco;
		pincelTexto.setColor(Color.WHITE);
		// The scale column is 1/19 of the width, the same offset rectanguloTemaEnSesion leaves
		// before the bars; the label text is half that width tall.
		pincelTexto.setTextSize((float) (anchoRectanguloRC / 2.0));

		int ritmoCardiaco = 90;
		int colorRectanguloRC = color.getColor9090();

		// Seven rows from top to bottom labelled 90, 85 and so on down to 60, each coloured by the
		// switch on its label.
		for (int i = 0; i < 7; i++) {

			float x1RC;
			float y1RC;
			float x2RC;
			float y2RC;

			x1RC = 0;
			y1RC = i * this.unidadAlturaGrafica;
			x2RC = anchoRectanguloRC;
			y2RC = y1RC + this.unidadAlturaGrafica;

			rectanguloRitmoCardiaco = new RectF(x1RC, y1RC, x2RC, y2RC);

			switch (ritmoCardiaco) {
			case 90:
				colorRectanguloRC = color.getColor9090();
				break;

			case 85:
				colorRectanguloRC = color.getColor8585();
				break;

			case 80:
				colorRectanguloRC = color.getColor8080();
				break;

			case 75:
				colorRectanguloRC = color.getColor7575();
				break;

			case 70:
				colorRectanguloRC = color.getColor7070();
				break;

			case 65:
				colorRectanguloRC = color.getColor6565();
				break;

			case 60:
				colorRectanguloRC = color.getColor6060();
				break;
			default:
				break;
			}

			pincelRC.setColor(colorRectanguloRC);
			canvas.drawRect(rectanguloRitmoCardiaco, pincelRC);
			canvas.drawRect(rectanguloRitmoCardiaco, pincelRecuadrar);

			// The label sits a quarter of the column width in from the left and near the vertical
			// middle of its row.
			float xPincel = (float) (rectanguloRitmoCardiaco.left + (anchoRectanguloRC / 4.0));
			float yPincel = (float) (rectanguloRitmoCardiaco.top
					+ (this.unidadAlturaGrafica / 2.0) + (anchoRectanguloRC / 4.0));

			canvas.drawText(Integer.toString(ritmoCardiaco), xPincel, yPincel,
					pincelTexto);

			ritmoCardiaco -= 5;

		}

	}

	public RectF rectanguloTemaEnSesion(int numeroTema) {
		// Método que nos da el rectángulo correspondiente a cada tema

		int numeroTemas = sesion.getNumeroDeTemas();
		// Example: a width of 1900 with 6 temas gives an offset of 100 and bars 300 wide, so tema
		// 2 spans x 700 to 1000. Uses anchoPanel, altoPanel and unidadAlturaGrafica from the
		// latest onDraw.
		float anchoGraficaTema = (anchoPanel - (anchoPanel / 19.0F)) / numeroTemas;
		float offsetInicioX = anchoPanel / 19.0F;

		// calcular puntos superior e inferior izquierdos
		float x1;

		x1 = offsetInicioX + (numeroTema * anchoGraficaTema);

		int ritmoCardiaco = sesion.getRitmoCardiacoTema(numeroTema);

		float x2;
		float y1 = 0;
		float y2;

		x2 = x1 + anchoGraficaTema;
		y1 = 0;
		y2 = altoPanel;

		// Each step of 5 below 90 moves the top down one band: with height 700 (band 100), a rate
		// of 75 gives y1 300 and a bar 400 tall. Any other rate leaves y1 at 0, a full-height bar.
		switch (ritmoCardiaco) {
		case 90:
			y1 = (float) (this.unidadAlturaGrafica * 0.0);

			break;

		case 85:
			y1 = this.unidadAlturaGrafica * 1;
			break;

		case 80:
			y1 = this.unidadAlturaGrafica * 2;
			break;

		case 75:
			y1 = this.unidadAlturaGrafica * 3;
			break;

		case 70:
			y1 = this.unidadAlturaGrafica * 4;
			break;

		case 65:
			y1 = this.unidadAlturaGrafica * 5;
			break;

		case 60:
			y1 = this.unidadAlturaGrafica * 6;
			break;

		default:
			break;
		}

		RectF rectanguloTema = new RectF(x1, y1, x2, y2);
		return rectanguloTema;
	}

	public void crearGraficoSesion() {
		// Método para representar gráficamente los temas de la sesión sobre el
		// eje altimétrico
		Colores color = new Colores();
		int numeroTemas;
		numeroTemas = sesion.getNumeroDeTemas();
		coloresGraficaSesion = new int[sesion.getNumeroDeTemas()];

		for (int i = 0; i < numeroTemas; i++) {

			graficaSesion[i] = rectanguloTemaEnSesion(i);
			String tipo = sesion.getTipoTema(i);

			// Types c, vc and l get the flat colour and m the mountain colour; any other type
			// leaves 0 in coloresGraficaSesion, which Android reads as transparent.
			if (tipo.equals("c")) {
				// Es una cuesta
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

	/**
	 * Sets the same index that setNumeroTemaSonando sets, and also keeps the tema's rectangle in
	 * RectanguloTemaSonando.
	 */
	public void asignarTemaSonandoEnSesion(int temaSonando, int tiempoEnSesion) {
		// Método que nos dice sobre qué gráfica está sonando la música
		RectF tema;

		tema = rectanguloTemaEnSesion(temaSonando);

		Log.d(TAG, "Tema Sonando recibido : " + temaSonando);

		this.numeroTemaSonando = temaSonando;
		this.RectanguloTemaSonando = tema;

	}

	public Object[] generaVumeterCompletoEnTramo(RectF tramo) {

		float alturaLed = (float) (this.unidadAlturaGrafica / 10.0);
		// Ten LEDs per band of bar height, so the 400-tall bar above gives 40 LEDs, each 10 tall.
		// Float truncation can give one less, such as 39, which the switch rounds up.
		int numeroLeds = (int) (((tramo.height() / this.unidadAlturaGrafica) * 10));

		// El número de leds se redondea a un múltiplo de diez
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
		default:
			break;
		}

		Object[] vuMeter = new Object[2];
		int[] colorVuMeter = new int[numeroLeds];
		RectF[] rectVuMeter = new RectF[numeroLeds];

		float x1Led;
		float x2Led;
		float y1Led;
		float y2Led;
		int colorLed = Color.GRAY;

		for (int i = 0; i < numeroLeds; i++) {

			x1Led = tramo.left;
			y1Led = tramo.top + (i * alturaLed);
			x2Led = tramo.right;
			y2Led = y1Led + alturaLed;

			RectF rectLed = new RectF(x1Led, y1Led, x2Led, y2Led);

			// Every LED in one bar gets the same colour, chosen by LED count so it matches the
			// bar's heart-rate row: 40 LEDs, the 75 band, get getColor7575. Other counts keep
			// gray.
			switch (numeroLeds) {
			case 70:
				colorLed = color.getColor9090();
				break;
			case 60:
				colorLed = color.getColor8585();
				break;
			case 50:
				colorLed = color.getColor8080();
				break;
			case 40:
				colorLed = color.getColor7575();
				break;
			case 30:
				colorLed = color.getColor7070();
				break;
			case 20:
				colorLed = color.getColor6565();
				break;
			case 10:
				colorLed = color.getColor6060();
				break;

			default:
				break;
			}

			colorVuMeter[i] = colorLed;
			rectVuMeter[i] = rectLed;
		}

		vuMeter[0] = colorVuMeter;
		vuMeter[1] = rectVuMeter;

		return vuMeter;
	}

	public Object[] generaVuMeterEnSesionConGraficaSesion(RectF[] graficaSesion) {

		// Builds one LED stack per bar, in the same order as graficaSesion.
		int numeroTramos = graficaSesion.length;

		Object[] vuMeterSesion = new Object[numeroTramos];

		for (int i = 0; i < numeroTramos; i++) {

			RectF rectTramo = graficaSesion[i];

			vuMeterSesion[i] = generaVumeterCompletoEnTramo(rectTramo);
		}

		return vuMeterSesion;
	}

	private void cambiaUltimoLedActivo(float tiempoEnReproduccion,
			float tiempoTotal) {

		// Example: 40 LEDs with 30 of 120 time units played gives numero 10 and ultimoLedActivo
		// 30, lighting the bottom 10 LEDs; at the end the value reaches 0 and all are lit. A
		// tiempoTotal of 0 falls back to 10.
		if (tiempoTotal != 0) {
			int ledSonando = ((RectF[]) ((Object[])vuMeterSesion[numeroTemaSonando])[1]).length;

			int numero = (int) ((ledSonando * tiempoEnReproduccion) / tiempoTotal);
			this.ultimoLedActivo = ledSonando - numero;

		} else {
			ultimoLedActivo = 10;
		}

	}

}
