package es.lorrinor.utils.compras;

/**
 * Resultado de una operación de facturación: el código de respuesta de Google Play (0 = correcto)
 * o uno propio de IabHelper (negativo), con un mensaje.
 */
public class IabResult {
	private final int respuesta;
	private final String mensaje;

	public IabResult(int respuesta, String mensaje) {
		this.respuesta = respuesta;
		this.mensaje = mensaje;
	}

	public boolean isSuccess() {
		return respuesta == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mensaje + " (respuesta " + respuesta + ")";
	}
}
