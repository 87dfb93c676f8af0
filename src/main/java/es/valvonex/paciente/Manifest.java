package es.valvonex.paciente;

/**
 * Permission name constant, prefixed with the application id es.valvonex.paciente.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "es.valvonex.paciente.permission.C2D_MESSAGE";
	}

}
