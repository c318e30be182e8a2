/*
 * Holds one mutable palette of packed ARGB colour ints: one field per numbered segment key, one
 * for finished segments and two for the terrain kinds named in the comment below, each read and
 * replaced through a plain getter and setter pair. Every new instance starts from the same
 * defaults. Each setter changes only its own field of that instance, so fields that share a
 * default value stay independent once one of them is set. No setter checks its argument.
 */
package es.lorrinor.app;

import android.graphics.Color;

public class Colores {
	// Colores para los tramos
			private int color6060 = Color.rgb(255, 175, 243);
			/**
			 * Color.rgb packs an opaque colour with alpha 0xFF: 239, 132 and 38 become 0xFFEF8426.
			 * Keys sharing their first pair of digits share one default, as 6560 and 6565 do here.
			 */
			private int color6560 = Color.rgb(239, 132, 38);
			private int color6565 = Color.rgb(239, 132, 38);
			/**
			 * The keys beginning with 70 default to 0xFF0ABE01, from 10, 190 and 1.
			 */
			private int color7060 = Color.rgb(10, 190, 1);
			private int color7065 = Color.rgb(10, 190, 1);
			private int color7070 = Color.rgb(10, 190, 1);
			/**
			 * The keys beginning with 75 default to 0xFF2833FF, from 40, 51 and 255.
			 */
			private int color7560 = Color.rgb(40, 51, 255);
			private int color7565 = Color.rgb(40, 51, 255);
			private int color7570 = Color.rgb(40, 51, 255);
			private int color7575 = Color.rgb(40, 51, 255);
			/**
			 * The keys beginning with 80 default to 0xFF996633, from 153, 102 and 51.
			 */
			private int color8060 = Color.rgb(153, 102, 51);
			private int color8065 = Color.rgb(153, 102, 51);
			private int color8070 = Color.rgb(153, 102, 51);
			private int color8075 = Color.rgb(153, 102, 51);
			private int color8080 = Color.rgb(153, 102, 51);
			/**
			 * The keys beginning with 85 default to 0xFFAA0301, from 170, 3 and 1.
			 */
			private int color8560 = Color.rgb(170, 3, 1);
			private int color8565 = Color.rgb(170, 3, 1);
			private int color8570 = Color.rgb(170, 3, 1);
			private int color8575 = Color.rgb(170, 3, 1);
			private int color8580 = Color.rgb(170, 3, 1);
			private int color8585 = Color.rgb(170, 3, 1);
			/**
			 * The only key whose default is black, 0xFF000000.
			 */
			private int color9090 = Color.rgb(0, 0, 0);
			/**
			 * Finished segments default to the framework grey, 0xFF888888.
			 */
			private int colorTramosTerminados = Color.GRAY;
			/**
			 * Color.RED packs to 0xFFFF0000, and Color.YELLOW, the default for colorLlano, to
			 * 0xFFFFFF00.
			 */
			private int colorMontaña = Color.RED; //colores de la zona por la que transita
			private int colorLlano = Color.YELLOW;
			
			public int getColor6060() {
				return color6060;
			}
			/**
			 * Takes any int as a colour. An int whose top byte is 0 is fully transparent, so
			 * passing 0xEF8426 instead of 0xFFEF8426 gives a colour that draws nothing.
			 */
			public void setColor6060(int color6060) {
				this.color6060 = color6060;
			}
			public int getColor6560() {
				return color6560;
			}
			public void setColor6560(int color6560) {
				this.color6560 = color6560;
			}
			public int getColor6565() {
				return color6565;
			}
			public void setColor6565(int color6565) {
				this.color6565 = color6565;
			}
			public int getColor7060() {
				return color7060;
			}
			public void setColor7060(int color7060) {
				this.color7060 = color7060;
			}
			public int getColor7065() {
				return color7065;
			}
			public void setColor7065(int color7065) {
				this.color7065 = color7065;
			}
			public int getColor7070() {
				return color7070;
			}
			public void setColor7070(int color7070) {
				this.color7070 = color7070;
			}
			public int getColor7560() {
				return color7560;
			}
			public void setColor7560(int color7560) {
				this.color7560 = color7560;
			}
			public int getColor7565() {
				return color7565;
			}
			public void setColor7565(int color7565) {
				this.color7565 = color7565;
			}
			public int getColor7570() {
				return color7570;
			}
			public void setColor7570(int color7570) {
				this.color7570 = color7570;
			}
			public int getColor7575() {
				return color7575;
			}
			public void setColor7575(int color7575) {
				this.color7575 = color7575;
			}
			public int getColor8060() {
				return color8060;
			}
			public void setColor8060(int color8060) {
				this.color8060 = color8060;
			}
			public int getColor8065() {
				return color8065;
			}
			public void setColor8065(int color8065) {
				this.color8065 = color8065;
			}
			public int getColor8070() {
				return color8070;
			}
			public void setColor8070(int color8070) {
				this.color8070 = color8070;
			}
			public int getColor8075() {
				return color8075;
			}
			public void setColor8075(int color8075) {
				this.color8075 = color8075;
			}
			public int getColor8080() {
				return color8080;
			}
			public void setColor8080(int color8080) {
				this.color8080= color8080;
			}
			public int getColor8560() {
				return color8560;
			}
			public void setColor8560(int color8560) {
				this.color8560 = color8560;
			}
			public int getColor8565() {
				return color8565;
			}
			public void setColor8565(int color8565) {
				this.color8565 = color8565;
			}
			public int getColor8570() {
				return color8570;
			}
			public void setColor8570(int color8570) {
				this.color8570 = color8570;
			}
			public int getColor8575() {
				return color8575;
			}
			public void setColor8575(int color8575) {
				this.color8575 = color8575;
			}
			public int getColor8580() {
				return color8580;
			}
			public void setColor8580(int color8580) {
				this.color8580 = color8580;
			}
			public int getColor8585() {
				return color8585;
			}
			public void setColor8585(int color8585) {
				this.color8585 = color8585;
			}
			public int getColor9090() {
				return color9090;
			}
			public void setColor9090(int color9090) {
				this.color9090 = color9090;
			}
			/**
			 * The last three pairs cover the named colours and behave the same way as the numbered
			 * ones, with no check on the value set.
			 */
			public int getColorTramosTerminados() {
				return colorTramosTerminados;
			}
			public void setColorTramosTerminados(int colorTramosTerminados) {
				this.colorTramosTerminados = colorTramosTerminados;
			}
			public int getColorMontaña() {
				return colorMontaña;
			}
			public void setColorMontaña(int colorMontaña) {
				this.colorMontaña = colorMontaña;
			}
			public int getColorLlano() {
				return colorLlano;
			}
			public void setColorLlano(int colorLlano) {
				this.colorLlano = colorLlano;
			}
			
}
