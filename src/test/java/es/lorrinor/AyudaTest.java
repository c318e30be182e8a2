/*
 * Drives the help activity under Robolectric and checks that its pager holds one page per tutorial
 * image, in order. For each index, moving the line indicator must also move the pager there, and
 * that page's first child must be an image created from the drawable at the same position in the
 * list.
 */
package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.LinePageIndicator;

import es.lorrinor.app.Ayuda;
import es.lorrinor.app.ControladorFragment;

import net.csasistemas.lorrinor.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AyudaTest extends Escenario {

	/**
	 * The order matters: entry i is the drawable expected on page i, and the length is the
	 * expected page count.
	 */
	private static final int[] TUTORIAL = {R.drawable.tutorial0, R.drawable.tutorial1, R.drawable.tutorial2,
			R.drawable.tutorial3, R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6, R.drawable.tutorial7,
			R.drawable.tutorial8, R.drawable.tutorial9, R.drawable.tutorial10, R.drawable.tutorial11, R.drawable.tutorial12};

	/** La ayuda pasa por las páginas del tutorial con el indicador de líneas: una página por imagen, en orden. */
	@Test
	public void ayudaMuestraElTutorialPaginaAPagina() {
		Ayuda ayuda = Robolectric.buildActivity(Ayuda.class).setup().get();
		ViewPager pager = (ViewPager) ayuda.findViewById(R.id.pager);
		LinePageIndicator indicador = (LinePageIndicator) ayuda.findViewById(R.id.indicator);
		ControladorFragment paginas = (ControladorFragment) pager.getAdapter();
		assertEquals(TUTORIAL.length, paginas.getCount());
		for (int i = 0; i < TUTORIAL.length; i++) {
			indicador.setCurrentItem(i);
			// The condition never holds, so this call only gives the pager a short pause before
			// its current item is read.
			esperar(() -> false, 20);
			assertEquals(i, pager.getCurrentItem());
			// Each page's view is a group whose first child is the tutorial image.
			ImageView imagen = (ImageView) ((ViewGroup) paginas.getItem(i).getView()).getChildAt(0);
			assertEquals(TUTORIAL[i], shadowOf(imagen.getDrawable()).getCreatedFromResId());
		}
	}
}
