package com.altania.e1.Impressora.Config;

/**
 * Tabela dos modelos de impressora USB suportados
 */
public class dsImpressora {
	/**
	 * Dados de hardware de um modelo
	 */
	public static class infoHW {
		public final String modelo;
		public final int VID;
		public final int PID;
		public final int id;

		infoHW(String modelo, int VID, int PID, int id) {
			this.modelo = modelo;
			this.VID = VID;
			this.PID = PID;
			this.id = id;
		}
	}

	/**
	 * Modelos suportados
	 */
	public static final infoHW[] IMPRESSORAS = {
		new infoHW("T80", 0x1209, 0x0001, 1),
		new infoHW("T58", 0x1209, 0x0002, 2),
	};
}
