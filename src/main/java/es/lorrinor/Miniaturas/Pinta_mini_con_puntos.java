package es.lorrinor.Miniaturas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import es.lorrinor.app.Colores;
import es.lorrinor.reproductor.Sesion;

public class Pinta_mini_con_puntos extends View {

	private static final String TAG = "Graficos";

	private CirculoTramo[] 		circTramosSesion;

	private int      			coloresGraficaSesion[];

	// Colores
	Colores color = new Colores();
	
	private float unidadAlturaGrafica = 0;

	// panel completo
	private float 	anchoPanel;
	private float 	altoPanel;

	// objetos de la sesión
	private Sesion sesion;
	Object[] 	vuMeterSesion;
	
	// Ajustes
	private int   numeroTemaSonando 	= 0;
	private boolean estaIniciandose 	= true;
	private boolean ledEnCero 			= true;
	
	// pinceles
	Paint pincelRC				     	= new Paint(); 
	Paint pincelRecuadrar 	         	= new Paint(); 
	Paint pincelPrincipal 	         	= new Paint(); 
	Paint pincelLineas 	             	= new Paint(); 
	Paint pincelColoresTerminados    	= new Paint(); 
	Paint pincelTexto 	             	= new Paint(); 	
	Paint pincelRecuadrarLeds       	= new Paint(); 
	
	private float tiempoEnReproduccion;
	private float tiempoTotal;
	
	private int ultimoLedActivo = 0;

	// color del perfil d ela sesión
	Paint pincelPerfilSesion		= new Paint(); 

	
	//Constructor
	public Pinta_mini_con_puntos(Context context, Sesion unaSesion) {
		super(context);
		sesion = unaSesion;
		// Slots are filled only by crearGraficoSesion, so the first onDraw must build them before
		// anything reads a circle; a session with zero themes makes circTramosSesion[0] throw in
		// onDraw.
		circTramosSesion = new CirculoTramo[unaSesion.getNumeroDeTemas()];
	}

	public int getNumeroTemaSonando() {
		return numeroTemaSonando;
	}
	public void setNumeroTemaSonando(int unNumeroTemaSonando) {
		numeroTemaSonando = unNumeroTemaSonando;
		}
	public int getUltimoLedActivo() {
		return ultimoLedActivo;
	}
	public void setUltimoLedActivo(int ultimoLedActivo) {
		this.ultimoLedActivo = ultimoLedActivo;
	}
	public  float getTiempoEnReproduccion() {
		return tiempoEnReproduccion;
	}
	public  void  setTiempoEnReproduccion(float tiempoEnReproduccion) {
		this.tiempoEnReproduccion = tiempoEnReproduccion;
	}
	public  float getTiempoTotal() {
		return tiempoTotal;
	}
	public  void  setTiempoTotal(float tiempoTotal) {
		this.tiempoTotal = tiempoTotal;
	}
	
	// función onDraw

	// Con otro tamaño la gráfica se vuelve a calcular con la nueva unidad de altura
	@Override
	protected void onSizeChanged(int ancho, int alto, int anchoAnterior, int altoAnterior) {
		// Circle positions depend on panel size, so they are rebuilt on the next draw.
		estaIniciandose = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.drawColor(Color.BLACK);

		anchoPanel = canvas.getWidth();
		altoPanel  = canvas.getHeight();
		// Seven rows, one per heart-rate band from 90 down to 60. Height 700 gives 100 per row.
		unidadAlturaGrafica = (float) (canvas.getHeight()/7.0);

		if (estaIniciandose == true)
		{
			// This must run after anchoPanel, altoPanel and unidadAlturaGrafica are set above,
			// because circle positions are computed from them.
			crearGraficoSesion();
			estaIniciandose = false;
		}

		cambiaUltimoLedActivo(tiempoEnReproduccion,tiempoTotal);
	
		pincelRecuadrar.setColor(Color.WHITE); 
		pincelRecuadrar.setStyle(Paint.Style.STROKE); 
		pincelRecuadrar.setStrokeWidth(1); 
		
		pincelPerfilSesion.setColor(Color.WHITE);
		pincelPerfilSesion.setStyle(Paint.Style.STROKE); 
		pincelPerfilSesion.setStrokeWidth(2); 

		pincelRecuadrarLeds.setColor(Color.BLACK); 
		pincelRecuadrarLeds.setStyle(Paint.Style.STROKE); 
		pincelRecuadrarLeds.setStrokeWidth(1); 

		float anchoMarco = canvas.getWidth();
		float altoMarco  = canvas.getHeight();

		pincelLineas.setColor(Color.WHITE);

		altoPanel = altoMarco;

		// Obtenemos el número de temas que tiene la sesión
		int numeroTemas = sesion.getNumeroDeTemas();
		Log.d(TAG,"Temas sesion: "+numeroTemas);

		// Línea desde la base hasta el primer tema
		CirculoTramo circuloTemaActual = circTramosSesion[0];

		// The profile starts at the right edge of the heart-rate column, on the panel base (7
		// units).
		canvas.drawLine((float)(anchoMarco/19.0), unidadAlturaGrafica * 7 , circuloTemaActual.pos_x , circuloTemaActual.pos_y, pincelPerfilSesion);

		for (int i=1; i<numeroTemas; i++) {
			circuloTemaActual = circTramosSesion[i];
			CirculoTramo circuloTemaAnterior = circTramosSesion[i-1];
			canvas.drawLine(circuloTemaAnterior.pos_x, circuloTemaAnterior.pos_y, circuloTemaActual.pos_x, circuloTemaActual.pos_y, pincelPerfilSesion);
		}
		CirculoTramo circuloTemaAnterior = circTramosSesion[numeroTemas - 1];
		// The profile closes from the last circle down to the base at the right edge.
		canvas.drawLine(circuloTemaAnterior.pos_x, circuloTemaAnterior.pos_y, anchoMarco, unidadAlturaGrafica * 7 , pincelPerfilSesion);
		
		for (int i=0; i<numeroTemas; i++) {
			CirculoTramo circuloTemaMini = circTramosSesion[i];
			// A theme type other than c, vc, m or l keeps colour 0, which is fully transparent.
			pincelPrincipal.setColor(coloresGraficaSesion[i]);
			canvas.drawCircle(circuloTemaMini.pos_x, circuloTemaMini.pos_y, circuloTemaMini.dim_radio, pincelPrincipal );
			canvas.drawCircle(circuloTemaMini.pos_x, circuloTemaMini.pos_y, circuloTemaMini.dim_radio, pincelRecuadrar);
		}
		
		// --------------------
		//  RITMO CARDIACO
		// --------------------
		float anchoRectanguloRC = (float)(anchoMarco/19.0);
		
		pincelTexto.setColor(Color.WHITE);
		pincelTexto.setTextSize((float) (anchoRectanguloRC/2.0));
		
		int ritmoCardiaco = 90;
		int colorRectanguloRC = color.getColor9090();
		
		// Rows go top to bottom from 90, minus 5 each row, so all seven cases are hit and default
		// is never reached here.
		for (int i=0; i<7; i++) {
			float x0 = 0;
			float y0 = unidadAlturaGrafica * i; 
			float x1 = anchoRectanguloRC;
			float y1 = y0 + unidadAlturaGrafica;

			RectF rectanguloRitmoCardiaco = new RectF( x0 , y0, x1, y1 );
	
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
			float xPincel = (float) (rectanguloRitmoCardiaco.left + (anchoRectanguloRC/4.0));
			// This is the text baseline: mid-row plus a quarter column width, which roughly
			// centres text of half the column width.
			float yPincel = (float) (rectanguloRitmoCardiaco.top + (unidadAlturaGrafica/2.0) + (anchoRectanguloRC/4.0));
			canvas.drawText(Integer.toString(ritmoCardiaco), xPincel , yPincel, pincelTexto);
			ritmoCardiaco = ritmoCardiaco - 5;
		}
	}

	public  CirculoTramo circuloTemaEnSesion(int numeroTema, int tipoCirculo) {

		CirculoTramo circuloTramo = new CirculoTramo();

		// Obtenemos el número de temas que tiene la sesión
		int numeroTemas = sesion.getNumeroDeTemas();

		// The area right of the heart-rate column is split evenly. Width 1900 with 4 themes gives
		// offset 100 and 450 each, so theme 1 is centred at 775.
		float anchoGraficaTema = (anchoPanel - anchoPanel/19.0F) / numeroTemas;
		float offsetInicioX = anchoPanel / 19.0F;

		float x0 = 0;
		float y0 = 0;
		float x1 = 0;
		float y1 = 0;
		RectF rectanguloTema;

		// obtenemos el ritmo cardiaco para cada tema
		int ritmoCardiaco = sesion.getRitmoCardiacoTema(numeroTema);

		// Calculamos la posición del círculo según la altura correspondiente
		x0 = offsetInicioX + (numeroTema*anchoGraficaTema); 
		y0 = 0;			
		x1 = x0 + anchoGraficaTema;
		y1 = altoPanel;

		// según el ritmo cardiaco, movemos el alto donde empieza

		switch (ritmoCardiaco) {

		case 90:
			y0 = 0;
			break;
		case 85:
			y0 = unidadAlturaGrafica * 1;
			break;
		case 80:
			y0 = unidadAlturaGrafica * 2;
			break;
		case 75:
			y0 = unidadAlturaGrafica * 3;
			break;
		case 70:
			y0 = unidadAlturaGrafica * 4;
			break;
		case 65:
			y0 = unidadAlturaGrafica * 5;
			break;
		case 60:
			y0 = unidadAlturaGrafica * 6;
			break;
		default:
			break;
		}

		if (tipoCirculo == 0)
		{
			rectanguloTema = new RectF( x0 , y0, x1, y1 );
		}
		else
		{
			rectanguloTema = new RectF( x0 , y0, x1, y1 + unidadAlturaGrafica);
		}

		// Only the horizontal centre of the rectangle is taken.
		circuloTramo.pos_x = rectanguloTema.centerX(); 

		int multiplicadorUnidadAltura = 0;

		switch (ritmoCardiaco) {

		case 90:
			multiplicadorUnidadAltura = -1;
			break;
		case 85:
			multiplicadorUnidadAltura = 0;
			break;
		case 80:
			multiplicadorUnidadAltura = 1;
			break;
		case 75:
			multiplicadorUnidadAltura = 2;
			break;
		case 70:
			multiplicadorUnidadAltura = 3;
			break;
		case 65:
			multiplicadorUnidadAltura = 4;
			break;
		case 60:
			multiplicadorUnidadAltura = 5;
			break;
		default:
			break;
		}

		// Height comes only from the heart rate: 90 sits on the top edge, each 5 lower drops one
		// unit, and 60 sits at 6 units. An unlisted rate lands at 1 unit, like 85. With unit 100,
		// 75 gives 300.
		circuloTramo.pos_y = unidadAlturaGrafica * (multiplicadorUnidadAltura + 1);

		// Width 1900 with 4 themes gives radius 1900/8/2 = 118.75.
		circuloTramo.dim_radio = (float) (anchoPanel/(numeroTemas + 4) / 2.0) ;

		return circuloTramo;

	}
	public  void crearGraficoSesion()
	{
		Colores color = new Colores();
		// Obtenemos el número de temas que tiene la sesión y asignamos los colores al gráfico
		int numeroTemas = sesion.getNumeroDeTemas();
		coloresGraficaSesion = new int[sesion.getNumeroDeTemas()];
		for (int i=0; i<numeroTemas; i++) {
			circTramosSesion[i] = circuloTemaEnSesion(i,1);

			// pintar la imagen del perfil según los datos de la sesión
			String tipo = sesion.getTipoTema(i);
			// A null type throws here.
			if (tipo.equals("c"))
				coloresGraficaSesion[i] = color.getColorLlano();
			if (tipo.equals("vc"))
				coloresGraficaSesion[i] = color.getColorLlano();
			if (tipo.equals("m"))
				coloresGraficaSesion[i] = color.getColorMontaña();
			if (tipo.equals("l"))
				coloresGraficaSesion[i] = color.getColorLlano();
		}
	}

	private void cambiaUltimoLedActivo(float tiempoEnReproduccion,float tiempoTotal) {

		// El último led activo... hay que calcularlo con este procedimiento
		// 
		// El tiempo en reproducción es que etá corriendo en el tema E 
		//          asi que hay E ledes por debajo (cada uno vale 10Es)
		//          hay A ledes por arriba (cada uno vale 10As)
		//          y E está activándose...
		// La cosa es que E transcurre de 0 a 10Es
		// y A transcurre de 10E a 10As

		if (tiempoTotal != 0) {
			// cada tramo tiene diez leds por unidad de altura, de la base del panel a su círculo
			int numeroLedsTramoActual = Math.round((altoPanel - circTramosSesion[numeroTemaSonando].pos_y) / unidadAlturaGrafica * 10);
			// This is the elapsed fraction in leds, truncated. 30 s of 120 on 40 leds gives 10, so
			// the last active led is 30, counting down as playback advances.
			int numero = (int)((numeroLedsTramoActual*tiempoEnReproduccion)/tiempoTotal);
			ultimoLedActivo = (numeroLedsTramoActual - numero);	
		}
		else  {
			// empieza en 10 (nunca estará a oscuras) el utlimo led activo.
			ultimoLedActivo = 10;
		}
	}

	// posición y radio del círculo de cada tramo
	private static class CirculoTramo {
		public float pos_x;
		public float pos_y;
		public float dim_radio;
	}
}
