package com.altania.e1.Impressora.Impressoras;

import com.altania.e1.Comunicacao.Conexao;

/**
 * Implementação das impressoras térmicas
 */
public class ImplementacaoTermica {
	/**
	 * Verifica se nenhuma conexão com impressora detém a implementação
	 */
	public static boolean isUnlocked() { return Conexao.getTipo() == 0; }
}
