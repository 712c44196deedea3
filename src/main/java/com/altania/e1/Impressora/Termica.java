package com.altania.e1.Impressora;

import com.altania.e1.Comunicacao.Conexao;

/**
 * Comandos da impressora térmica
 */
public class Termica {
	/**
	 * Inicializa a impressora na conexão aberta (ESC @)
	 * @return 0 ou o código de erro da escrita
	 */
	public static int InicializaImpressora() {
		int r = Conexao.escrever(new byte[]{0x1B, 0x40});
		return (r < 0) ? r : 0;
	}
}
