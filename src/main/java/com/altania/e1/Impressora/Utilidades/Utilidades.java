package com.altania.e1.Impressora.Utilidades;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.altania.e1.Impressora.Config.dsImpressora;

/**
 * Utilidades para reconhecer as impressoras USB
 */
public class Utilidades {
	/**
	 * Obtém os dados de hardware de um modelo
	 * @param modelo modelo da impressora
	 * @return os dados do modelo, ou null se não é suportado
	 */
	public static dsImpressora.infoHW getPrinterInfo(String modelo) {
		for(dsImpressora.infoHW info : dsImpressora.IMPRESSORAS) {
			if(info.modelo.equals(modelo)) return info;
		}
		return null;
	}

	/**
	 * Reconhece o modelo de um dispositivo USB pelo VID e PID
	 * @param device dispositivo USB
	 * @return o modelo, ou null se não é uma impressora suportada
	 */
	public static String isAltaniaPrinter(UsbDevice device) {
		if(device == null) return null;
		for(dsImpressora.infoHW info : dsImpressora.IMPRESSORAS) {
			if(device.getVendorId() == info.VID && device.getProductId() == info.PID) return info.modelo;
		}
		return null;
	}

	/**
	 * Verifica se o dispositivo tem uma interface de impressora
	 */
	public static boolean isPrinter(UsbDevice device) {
		for(int i=0; i<device.getInterfaceCount(); i++) {
			if(device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
		}
		return false;
	}

	/**
	 * Verifica se o dispositivo é do modelo dado
	 */
	public static boolean isCurrentPrinter(UsbDevice device, String modelo) {
		return modelo != null && modelo.equals(isAltaniaPrinter(device));
	}
}
