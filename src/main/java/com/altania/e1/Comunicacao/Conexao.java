package com.altania.e1.Comunicacao;

/**
 * Estado da conexão com a impressora, compartilhado por todo o processo
 */
public final class Conexao {
	private static int tipo;
	private static int tipoExterna;
	private static int tipoAcoplada;
	private static String param1;
	private static int param2;
	private static byte[] prtData;

	/**
	 * Obtém o tipo da conexão atual (0 quando não há conexão)
	 */
	public static int getTipo() { return tipo; }
	/**
	 * Define o tipo da conexão atual
	 */
	public static void setTipo(int t) { tipo = t; }
	/**
	 * Obtém o tipo da conexão externa (1 = USB)
	 */
	public static int getTipoExterna() { return tipoExterna; }
	/**
	 * Define o tipo da conexão externa
	 */
	public static void setTipoExterna(int t) { tipoExterna = t; }
	/**
	 * Obtém o tipo da conexão acoplada (8 = M11)
	 */
	public static int getTipoAcoplada() { return tipoAcoplada; }
	/**
	 * Define o tipo da conexão acoplada
	 */
	public static void setTipoAcoplada(int t) { tipoAcoplada = t; }
	/**
	 * Define o primeiro parâmetro da conexão (o modelo)
	 */
	public static void setParam1(String p) { param1 = p; }
	/**
	 * Define o segundo parâmetro da conexão
	 */
	public static void setParam2(int p) { param2 = p; }
	/**
	 * Guarda os últimos bytes lidos da 'impressora'
	 */
	public static void setPrtData(byte[] dados) { prtData = dados; }

	/**
	 * Limpa a conexão externa ou a acoplada; o tipo atual passa a ser o da outra, ou 0
	 * @param externa true para a conexão externa, false para a acoplada
	 */
	public static void cleanConnection(boolean externa) {
		if(externa) {
			tipoExterna = 0;
			param1 = null;
			param2 = 0;
		} else {
			tipoAcoplada = 0;
		}
		tipo = (tipoExterna != 0) ? tipoExterna : tipoAcoplada;
	}

	/**
	 * Escreve na conexão aberta
	 * @param dados bytes a serem escritos
	 * @return quantidade de bytes escritos ou erro (-4 sem conexão)
	 */
	public static int escrever(byte[] dados) {
		return (tipo == 1) ? ConUSB.escrever(dados) : -4;
	}
}
