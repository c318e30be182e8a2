/*
 * Draws a thumbnail of a session: a black panel with a left column of seven labelled heart-rate
 * bands, 90 at the top down to 60, and one column per track to its right, whose top edge and fill
 * color both follow that track's heart rate. Layout is built lazily inside onDraw. When
 * estaIniciandose is set, at construction or after onSizeChanged, crearGraficoSesion builds each
 * track rectangle through rectanguloTemaEnSesion, and generaVuMeterEnSesionConGraficaSesion then
 * splits each rectangle into LED strips. The layout methods read anchoPanel, altoPanel and
 * unidadAlturaGrafica, so they give meaningful results only after onDraw has stored the canvas
 * size. cambiaUltimoLedActivo reads the LED strips of the playing track, so it needs vuMeterSesion
 * built by a first draw.
 */
package es.lorrinor.Miniaturas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import es.lorrinor.app.Colores;
import es.lorrinor.reproductor.Sesion;

public class Pinta_miniatura_fin_sesion extends View {
	Colores color = new Colores();
    private Sesion sesion;
    /**
     * One rectangle per track, with the array length fixed from the track count at construction;
     * crearGraficoSesion fills it, and index i is track i.
     */
    private RectF[] graficaSesion;
    private float tiempoTotal;
    private float tiempoEnReproduccion;
    private RectF RectanguloTemaSonando; 
    /**
     * Height of one heart-rate band, one seventh of the canvas height; it stays zero until the
     * first onDraw.
     */
    private float unidadAlturaGrafica = 0;
    /**
     * Index of the track whose LED strip cambiaUltimoLedActivo measures; it must be a valid index
     * into vuMeterSesion.
     */
    private int numeroTemaSonando = 0;
    private float anchoPanel,altoPanel;
    private int coloresGraficaSesion[];
    /**
     * While true, the next onDraw rebuilds the track rectangles and LED strips from the current
     * canvas size.
     */
    private boolean estaIniciandose = true;
    Paint pincelRC = new Paint();
    Paint pincelRecuadrar = new Paint();
    Paint pincelPrincipal = new Paint();
    Paint pincelLineas = new Paint();
    Paint pincelColoresTerminados = new Paint();
    Paint pincelTexto = new Paint();
    Paint pincelRecuadrarLeds = new Paint();
    private static final String TAG = "Graficos";
    private int  ultimoLedActivo = 0;
   /**
    * One entry per track, in the same order as graficaSesion; each entry is the two-element array
    * returned by generaVumeterCompletoEnTramo.
    */
   Object[] vuMeterSesion;

    public Pinta_miniatura_fin_sesion(Context context, Sesion sesion) {
        super(context);
        this.sesion = sesion; 
        graficaSesion = new RectF[sesion.getNumeroDeTemas()];
    }

    // Con otro tamaño la gráfica se vuelve a calcular con la nueva unidad de altura
    @Override
    protected void onSizeChanged(int ancho, int alto, int anchoAnterior, int altoAnterior) {
        estaIniciandose = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
    	canvas.drawColor(Color.BLACK);
        anchoPanel = canvas.getWidth();
        altoPanel = canvas.getHeight();
        // There are seven bands, one per heart-rate level from 90 down to 60 in steps of 5; a
        // 700-pixel-high canvas gives bands of 100.
        unidadAlturaGrafica = (float) (canvas.getHeight()/7.0);
        // Layout is built here rather than in the constructor because the canvas size is only
        // known now, and anchoPanel, altoPanel and unidadAlturaGrafica must already be set above.
        if (estaIniciandose) {
        	crearGraficoSesion();
        	vuMeterSesion = generaVuMeterEnSesionConGraficaSesion(graficaSesion);
        	this.estaIniciandose = false;
        }
        pincelRecuadrar.setColor(Color.WHITE);
	    pincelRecuadrar.setStyle(Style.STROKE);
	    pincelRecuadrar.setStrokeWidth(1);
	      
	    pincelRecuadrarLeds.setColor(Color.BLACK);
	    pincelRecuadrarLeds.setStyle(Style.STROKE);
	    pincelRecuadrarLeds.setStrokeWidth(1);
	      
        float anchoMarco = canvas.getWidth();
        float altoMarco = canvas.getHeight();
        
        pincelLineas.setColor(Color.WHITE);
        
        altoPanel = altoMarco; 
        
        int numeroTemas = sesion.getNumeroDeTemas();
        for (int i = 0; i < numeroTemas; i++) {
        	RectF rectanguloTema = graficaSesion[i];
        	RectF rectanguloTemaMini = new RectF(rectanguloTema.left,rectanguloTema.top,rectanguloTema.right,rectanguloTema.top
        			+unidadAlturaGrafica);
        	
        	// The fill color follows the track's heart rate; any rate other than 60 to 90 in steps
        	// of 5 gets black, the same as the background.
        	if (sesion.getRitmoCardiacoTema(i) == 60){
        		pincelColoresTerminados.setColor(color.getColor6060());
        	}else if (sesion.getRitmoCardiacoTema(i) == 65){
        		pincelColoresTerminados.setColor(color.getColor6560());
        	}else if (sesion.getRitmoCardiacoTema(i) == 70){
        		pincelColoresTerminados.setColor(color.getColor7065());
        	}else if (sesion.getRitmoCardiacoTema(i) == 75){
        		pincelColoresTerminados.setColor(color.getColor7570());
        	}else if (sesion.getRitmoCardiacoTema(i) == 80){
        		pincelColoresTerminados.setColor(color.getColor8075());
        	}else if (sesion.getRitmoCardiacoTema(i) == 85){
        		pincelColoresTerminados.setColor(color.getColor8585());
        	}else if (sesion.getRitmoCardiacoTema(i) == 90){
        		pincelColoresTerminados.setColor(color.getColor9090());
        	} else {
        		pincelColoresTerminados.setColor(Color.BLACK);
        	}
        	// The fill is drawn first and the white outline on top of it, so the border stays
        	// visible.
        	canvas.drawRect(rectanguloTema,pincelColoresTerminados);
        	canvas.drawRect(rectanguloTema,pincelRecuadrar);
        	PointF puntoInicial = new PointF(rectanguloTemaMini.left+rectanguloTemaMini.width(),rectanguloTemaMini.top);
        	PointF puntoFinal = new PointF(rectanguloTemaMini.left+rectanguloTemaMini.width(),rectanguloTemaMini.top);
        	// The line joins this track's top-right corner to the next track's top-left corner;
        	// for the last track both points coincide, so a zero-length line is drawn.
        	if (i+1 < numeroTemas) {
        		puntoFinal = new PointF(graficaSesion[i+1].left,graficaSesion[i+1].top);
        	}
        	canvas.drawLine(puntoInicial.x, puntoInicial.y, puntoFinal.x, puntoFinal.y, pincelLineas);
        }

        
        
        // PINTA EL PANEL DE RC 
        	float anchoRectanguloRC = (float) (anchoMarco/19.0); //ANCHOPANEL
        	float x1RC,y1RC,x2RC,y2RC;
        
        	pincelTexto.setColor(Color.WHITE);
        	pincelTexto.setTextSize(	(float) 		(anchoRectanguloRC/2.0)		);
        	// Rows are labelled from 90 at the top, dropping 5 per row so that row 6 reads 60,
        	// which matches the y positions rectanguloTemaEnSesion gives each rate.
        	int ritmoCardiaco = 90;
        	for (int i = 0 ; i < 7 ; i++) {
        		x1RC = 0;
    			y1RC = unidadAlturaGrafica * i;
    			x2RC = anchoRectanguloRC; //ANCHOPANEL
    			y2RC = y1RC + unidadAlturaGrafica;
    			
    			RectF rectanguloRitmoCardiaco = new RectF(x1RC,y1RC,x2RC,y2RC);
    			int  colorRectanguloRC;
    			switch (ritmoCardiaco){
					case 60: colorRectanguloRC= color.getColor6060();
					break;
					case 65: colorRectanguloRC= color.getColor6565();
					break;
					case 70: colorRectanguloRC= color.getColor7070();
					break;
					case 75: colorRectanguloRC= color.getColor7575();
					break;
					case 80: colorRectanguloRC= color.getColor8080();
					break;
					case 85: colorRectanguloRC= color.getColor8585();
					break;
					case 90: colorRectanguloRC= color.getColor9090();
					break;
					default: colorRectanguloRC = color.getColor6060();
					break;
    			}
    			pincelRC.setColor(colorRectanguloRC);
    			canvas.drawRect(rectanguloRitmoCardiaco,pincelRC);
    			canvas.drawRect(rectanguloRitmoCardiaco,pincelRecuadrar);
    			float xPincel = (float) (rectanguloRitmoCardiaco.left + anchoRectanguloRC/4.0);
    			// drawText takes y as the baseline, so the label sits a quarter column width below
    			// the middle of its band.
    			float yPincel = (float) (rectanguloRitmoCardiaco.top + unidadAlturaGrafica/2.0 + anchoRectanguloRC/4.0);
    			canvas.drawText(Integer.toString(ritmoCardiaco),xPincel,yPincel,pincelTexto);
    			ritmoCardiaco = ritmoCardiaco - 5;
        		
        	} 
    }

    public RectF rectanguloTemaEnSesion(int numeroTema) {
        int numeroTemas = sesion.getNumeroDeTemas();
        // The first nineteenth of the width is kept for the heart-rate column and the rest is
        // split evenly among the tracks; a width of 190 with 3 tracks gives an offset of 10 and a
        // track width of 60, so track 1 spans x 70 to 130.
        float anchoGraficaTema = (anchoPanel - anchoPanel/19)/numeroTemas; //ANCHOPANEL
        float offsetInicioX = anchoPanel/19; //ANCHOPANEL
        
        float x1, y1, x2, y2;
        int ritmoCardiaco;
        ritmoCardiaco = sesion.getRitmoCardiacoTema(numeroTema);
        y2 = altoPanel;
        // The top sits (90 - rate)/5 bands down, so rate 70 with 100-pixel bands starts at y 400
        // and reaches the bottom at 700; a rate of 90, or any unlisted rate, starts at 0 and fills
        // the full height.
        switch (ritmoCardiaco) {
        case 60: y1 = unidadAlturaGrafica*6; break;//ALTOPANEL
        case 65: y1 = unidadAlturaGrafica*5; break;//ALTOPANEL
        case 70: y1 = unidadAlturaGrafica*4; break;//ALTOPANEL
        case 75: y1 = unidadAlturaGrafica*3; break;//ALTOPANEL
        case 80: y1 = unidadAlturaGrafica*2; break;//ALTOPANEL
        case 85: y1 = unidadAlturaGrafica*1; break;//ALTOPANEL
        default: y1=0;
        }
        x1 = offsetInicioX + numeroTema*anchoGraficaTema;
        x2 = x1 + anchoGraficaTema;
        RectF rectangulotema = new RectF(x1,y1,x2,y2);
        return rectangulotema;
    }

    public void crearGraficoSesion() {
        Colores color = new Colores();
    	int numeroTemas = sesion.getNumeroDeTemas();
        // Types c, vc and l get getColorLlano and m gets getColorMontaña; any other type leaves 0,
        // which is Color.TRANSPARENT, and a null type throws at equals.
        this.coloresGraficaSesion = new int[sesion.getNumeroDeTemas()];
        for (int i = 0 ; i < numeroTemas ; i++) {
            graficaSesion[i] = rectanguloTemaEnSesion(i);
            String tipo = sesion.getTipoTema(i);
            if (tipo.equals("c")){
            	this.coloresGraficaSesion[i] = color.getColorLlano();
            }
            if (tipo.equals("vc")){
            	this.coloresGraficaSesion[i] = color.getColorLlano();
            }
            if (tipo.equals("m")){
            	this.coloresGraficaSesion[i] = color.getColorMontaña();
            }
            if (tipo.equals("l")){
            	this.coloresGraficaSesion[i] = color.getColorLlano();
            }
        }
    }
    
    public Object[] generaVumeterCompletoEnTramo(RectF tramo) {
    	int numeroLeds;
    	float alturaLed;
    	RectF rectLed;
    	alturaLed = (float) (unidadAlturaGrafica/10.0);
    	// There are ten LEDs per band, so a 300-pixel column with 100-pixel bands gives 30 LEDs,
    	// each 10 pixels high.
    	numeroLeds = (int) (tramo.height()/unidadAlturaGrafica * 10);
    	// corrige el truncado a la decena; cualquier otro valor no genera leds
    	switch(numeroLeds){
    	case 9: numeroLeds =10 ; break;
    	case 19: numeroLeds = 20; break;
    	case 29: numeroLeds = 30; break;
    	case 39: numeroLeds = 40; break;
    	case 49: numeroLeds = 50; break;
    	case 59: numeroLeds = 60; break;
    	case 69: numeroLeds = 70; break;
    	case 10: case 20: case 30: case 40: case 50: case 60: case 70: break;
    	// A view of zero height makes the ratio 0/0, and NaN casts to 0, so it lands here and both
    	// arrays come out empty.
    	default : numeroLeds = 0;
    	}
    	Object []vuMeter = new Object[2];
    	int []colorVuMeter=new int[numeroLeds];
    	RectF []rectVuMeter = new RectF[numeroLeds];
    	int colorLed = Color.GRAY;
    	// LEDs stack from the column top downward and each spans the full column width, so
    	// together they cover the column height.
    	for (int i = 0; i < numeroLeds ; i++) {
	    		float x1Led = tramo.left;
	    		float y1Led = tramo.top + i * alturaLed;
	    		float x2Led = tramo.right;
	    		float y2Led = y1Led + alturaLed;
	    		rectLed = new RectF(x1Led,y1Led,x2Led,y2Led);
	    		// All LEDs in one column share a color chosen by the column's LED count, which
	    		// means by its heart-rate level: 10 LEDs for rate 60 up to 70 LEDs for rate 90.
	    		switch(numeroLeds){
	    		case 10: colorLed = color.getColor6060();break;
	    		case 20: colorLed = color.getColor6565();break;
	    		case 30: colorLed = color.getColor7070();break;
	    		case 40: colorLed = color.getColor7575();break;
	    		case 50: colorLed = color.getColor8080();break;
	    		case 60: colorLed = color.getColor8585();break;
	    		case 70: colorLed = color.getColor9090();break;
	    		}
	    		colorVuMeter[i] = colorLed;
	    		rectVuMeter[i] = rectLed;
	    	}
	    	// Index 0 holds the int colors and index 1 the rectangles, aligned by LED index;
	    	// cambiaUltimoLedActivo reads index 1.
	    	vuMeter [0] = colorVuMeter;
	    	vuMeter [1] = rectVuMeter;
	    	return vuMeter;
    }
    public Object[] generaVuMeterEnSesionConGraficaSesion(RectF[] graficaSesion){
    	int numeroTramos = graficaSesion.length;
    	Object[] vuMeterSesion = new Object[numeroTramos];
    	for(int i=0;i<numeroTramos;i++){
    		RectF rectTramo = graficaSesion[i];
    		vuMeterSesion[i] = generaVumeterCompletoEnTramo(rectTramo);
    	}
    	return vuMeterSesion;
    }
	
	private void cambiaUltimoLedActivo(float tiempoEnReproduccion, float tiempoTotal) {
		// With 30 LEDs and 45 of 90 seconds played, numero is 15 and ultimoLedActivo becomes 15; a
		// zero total skips the division and sets a fixed 10.
		if (tiempoTotal != 0) {
			// This needs vuMeterSesion built by a first onDraw and numeroTemaSonando within range.
			int numeroLedsTramoActual = ((RectF[])((Object[])vuMeterSesion[this.numeroTemaSonando])[1]).length;
			int numero = (int) (numeroLedsTramoActual * tiempoEnReproduccion/tiempoTotal);
			this.ultimoLedActivo = numeroLedsTramoActual - numero;
		} else{
			this.ultimoLedActivo = 10 ;
		}
	}
}
