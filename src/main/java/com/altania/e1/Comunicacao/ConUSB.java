/*
 * Manages a USB link to a thermal printer through Android's UsbManager, using static state that
 * every call shares. create runs once at app startup: it registers a receiver for permission,
 * attach and detach broadcasts and scans for a printer already plugged in. Opening takes two
 * steps. abrir or abrirAttached pick a device and request permission, and only the
 * permission-granted broadcast runs setUpDevice, which opens the device, finds the printer
 * interface and its bulk endpoints, claims the interface and initializes the printer. escrever and
 * ler then do bulk transfers on that connection, and fechar, or a detach of the current printer,
 * drains input, releases the interface and clears the state.
 */
package com.altania.e1.Comunicacao;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import com.altania.e1.Impressora.Config.dsImpressora;
import com.altania.e1.Impressora.Impressoras.ImplementacaoTermica;
import com.altania.e1.Impressora.Termica;
import com.altania.e1.Impressora.Utilidades.Utilidades;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Classe para gerenciar conexão USB com as impressoras E1
 * Implementa o padrão App Startup Initializer para inicialização automática
 */
public final class ConUSB implements Initializer<UsbManager> {
	private static final String TAG = "ConUSB";
	private static final String ACTION_USB_PERMISSION = "com.altania.e1.USB_PERMISSION";

	/**
	 * Set at the end of create; a second create call returns null without registering another
	 * receiver.
	 */
	private static boolean initialized;
	private static UsbManager usbManager;
	/**
	 * Broadcast that the system sends with the permission result; it is built in create, so abrir
	 * and abrirAttached need create to have run first.
	 */
	private static PendingIntent permissionIntent;
	private static BroadcastReceiver usbReceiver;
	private static Context mContext;

	private static UsbDevice device;
	private static UsbInterface intf;
	private static UsbEndpoint inEndpoint;
	private static UsbEndpoint outEndpoint;
	private static UsbDeviceConnection usbConnection;

	/**
	 * Model chosen when permission was requested; setUpDevice reads it once the grant arrives, by
	 * which time connectedModel holds the same value.
	 */
	private static String permissionModel;
	private static String connectedModel;

	/**
	 * Define o modelo conectado
	 * @param modeloConectado o modelo da 'impressora'
	 */
	public static void setModeloConectado(String modeloConectado) { connectedModel = modeloConectado; }
	/**
	 * Obtem o modelo da 'impressora', conectada/acoplada
	 * @return o modelo da 'impressora'
	 */
	public static String getModeloConectado() {
		return (connectedModel != null) ? connectedModel : "Nenhum dispositivo conectado";
	}

	/**
	 * Verifica se tem alguma impressora conectada no momento da Activity/app iniciar
	 */
	public static void AbrirAuto() {
		// Scans only when ImplementacaoTermica.isUnlocked() is true, and shows a toast if no
		// printer is found.
		if(ImplementacaoTermica.isUnlocked()) {
			abrirAuto(true);
		}
	}

	/**
	 * Executa uma busca por impressoras conectadas no sistema
	 * @param showAlert boolean que define alerta de Toast quando nenhuma impressora é encontrada
	 */
	private static void abrirAuto(boolean showAlert) {
		// Stops at the first device for which Utilidades returns a model name; if several match,
		// the HashMap's iteration order decides which one.
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		Log.d(TAG, String.format("Found %d devices", deviceList.size()));

		while (deviceIterator.hasNext()) {
			UsbDevice dev = deviceIterator.next();
			String modelo = Utilidades.isAltaniaPrinter(dev);
			if(modelo != null) {
				Log.d(TAG, "connecting device...");
				Toast.makeText(mContext, "Dispositivo detectado: " + modelo, Toast.LENGTH_SHORT).show();
				abrirAttached(dev, modelo);
				return;
			}
		}

		if(showAlert)
			Toast.makeText(mContext, "Nenhuma impressora USB Altania encontrada", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Abre uma conexão USB com a 'impressora' acoplada no sistema
	 * @param modelo modelo da impressora
	 * @return código de erro/sucesso
	 */
	static int abrir(String modelo) {
		// Clears the previous state first. Returns -3 when Utilidades has no hardware info for the
		// model, -21 when no attached device matches its VID, PID and printer check, and 0 once
		// permission is requested. A 0 does not mean the link is open; that happens in setUpDevice
		// after the grant broadcast.
		cleanUSB();
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		Log.d(TAG, String.format("Found %d devices", deviceList.size()));

		dsImpressora.infoHW impressora = Utilidades.getPrinterInfo(modelo);
		if(impressora == null) {
			Log.e(TAG, String.format("[%s] is not support by E1", modelo));
			return -3;
		}

		while (deviceIterator.hasNext()) {
			// Writes the static field directly, so the permission request and the later receiver
			// work on the matched device.
			device = deviceIterator.next();
			if(device.getVendorId() == impressora.VID && device.getProductId() == impressora.PID && Utilidades.isPrinter(device)) {
				permissionModel = modelo;
				setModeloConectado(modelo);
				usbManager.requestPermission(device, permissionIntent);
				Log.d(TAG, String.format("[%s] found, requesting permission...", modelo));
				return 0;
			}
		}
		Log.e(TAG, String.format("[%s] is not connected/powered on", modelo));
		return -21;
	}

	/**
	 * Abre a conexão USB de acordo com o parâmetro passado
	 * @param dev dispositivo USB
	 * @param modelo modelo da impressora
	 */
	private static void abrirAttached(UsbDevice dev, String modelo) {
		// Does the same permission request as abrir, but for a device already chosen by the scan
		// or the attach broadcast, and returns no result code.
		cleanUSB();
		device = dev;
		permissionModel = modelo;
		setModeloConectado(modelo);
		usbManager.requestPermission(device, permissionIntent);
		Log.d(TAG, String.format("[%s] found, requesting permission...", modelo));
	}

	/**
	 * Configura os endpoints e interface necessárias para uma ligação USB
	 */
	private static void setUpDevice() {
		// This first connection only checks that the device can be opened; it is closed and
		// reopened before the interface is claimed.
		usbConnection = usbManager.openDevice(device);
		if (usbConnection == null) {
			Log.e(TAG, "Unable to open USB connection");
			Toast.makeText(mContext, "Impossível abrir conexão USB", Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			int intfCount = device.getInterfaceCount();
			for(int i=0; i<intfCount; i++) {
				UsbInterface aux = device.getInterface(i);
				// The first interface of the printer class wins; cleanUSB cleared intf before the
				// permission request, so null afterwards means none was found.
				if(aux.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
					intf = aux;
					break;
				}
			}
			if(intf == null) {
				Log.e(TAG, "Device has no printer interface");
				Toast.makeText(mContext, "Dispositivo não tem interface de impressora", Toast.LENGTH_SHORT).show();
				return;
			}

			int endpCount = intf.getEndpointCount();
			for(int i=0; i<endpCount; i++) {
				UsbEndpoint aux = intf.getEndpoint(i);
				// If several bulk endpoints share a direction, the last one listed is kept.
				if(aux.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && aux.getDirection() == UsbConstants.USB_DIR_IN) {
					inEndpoint = aux;
				} else if(aux.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && aux.getDirection() == UsbConstants.USB_DIR_OUT) {
					outEndpoint = aux;
				}
			}

			if(inEndpoint == null || outEndpoint == null) {
				Log.e(TAG, "Interface has no endpoints for I/O");
				Toast.makeText(mContext, "Dispositivo não tem endpoints para E/S", Toast.LENGTH_SHORT).show();
				return;
			}

			usbConnection.close();
			usbConnection = usbManager.openDevice(device);
			// With force set to true, any kernel driver holding the interface is detached, so
			// transfers can go through this connection.
			if(!usbConnection.claimInterface(intf, true)) {
				Log.e(TAG, "Error trying to claim interface");
				Toast.makeText(mContext, "Erro ao tentar reinvidicar interface (claim)", Toast.LENGTH_SHORT).show();
				return;
			}

			connectedModel = permissionModel;

			// External type 1 is what the detach branch in the receiver checks before it closes
			// the link.
			Conexao.setTipoExterna(1);
			Conexao.setTipo(Conexao.getTipoExterna());
			Conexao.setParam1(permissionModel);
			Conexao.setParam2(0);
			dsImpressora.infoHW printer = Utilidades.getPrinterInfo(permissionModel);
			// usb and id hold real values only while InicializaImpressora runs; id is -1 when the
			// model has no hardware info.
			setId((printer != null) ? printer.id : -1);
			setUsb(true);

			// não dá para passar parâmetros, então abro/fecho a conexão direto por aqui
			Termica.InicializaImpressora();

			setUsb(false);
			setId(-1);
			Log.d(TAG, "Successfully opened USB connection");
			Toast.makeText(mContext, "Conexão USB aberta com sucesso", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error trying to open USB connection", e);
			Toast.makeText(mContext, "Erro ao tentar abrir conexão USB", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tenta fechar a conexão USB com a 'impressora' acoplada no sistema
	 */
	static void fechar() {
		// Drains pending input with ler(true) before releasing, and clears all fields even when
		// release or close throws.
		if(device != null) Log.d(TAG, "disconnecting device " + device);
		if(connectedModel != null) Log.d(TAG, String.format("device model: [%s]", connectedModel));

		int r = ler(true); // limpa buffer de entrada
		Log.d(TAG, String.format("Cleaned %d bytes from inEndpoint", r));

		try {
			usbConnection.releaseInterface(intf);
			usbConnection.close();
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error trying to close USB connection", e);
		}
		cleanUSB();
		Log.d(TAG, "Successfully closed USB connection");
	}

	/**
	 * Limpa todas as configurações de USB da classe
	 */
	private static void cleanUSB() {
		// Only drops references and closes nothing, which is why fechar closes the connection
		// before calling it.
		Log.d(TAG, "Clearing USB settings...");

		usbConnection = null;
		outEndpoint = null;
		inEndpoint = null;
		intf = null;
		device = null;
		connectedModel = null;
		permissionModel = null;
	}

	/**
	 * Realiza uma escrita na 'impressora'
	 * @param dados bytes a serem escritos
	 * @return quantidade de bytes escritos ou erro (-1)
	 */
	static int escrever(byte[] dados) {
		try {
			// Timeout 0 waits until the transfer finishes. Returns bulkTransfer's count, which is
			// negative on failure, or -1 if an exception is thrown, for example when usbConnection
			// is null.
			int count = usbConnection.bulkTransfer(outEndpoint, dados, dados.length, 0);
			Log.d(TAG, String.format("Wrote %d bytes to outEndpoint", count));
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error trying to write", e);
			return -1;
		}
	}

	/**
	 * Realiza uma leitura da 'impressora'
	 * @param flush se o propósito da leitura é apenas limpar o buffer
	 * @return quantidade de bytes lidos ou erro (-1)
	 */
	static int ler(boolean flush) {
		try {
			byte[] read = new byte[16384];
			int count = usbConnection.bulkTransfer(inEndpoint, read, read.length, 1000);
			// when 0 bytes are read, retry a few more times
			if(count == 0) {
				for(int i=0; i<5; i++) {
					count = usbConnection.bulkTransfer(inEndpoint, read, read.length, 1000);
					if(count != 0) break;
				}
			}
			Log.d(TAG, String.format("Flush? %s", flush ? "true" : "false"));

			// When not flushing, only the bytes actually read are copied into a new array and
			// passed to Conexao.setPrtData; a flush read discards them.
			if(!flush && count > 0) {
				byte[] data = new byte[count];
				System.arraycopy(read, 0, data, 0, count);
				Conexao.setPrtData(data);
			}

			Log.d(TAG, String.format("Read %d bytes from inEndpoint", count));
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error trying to read", e);
			return -1;
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	@NonNull
	public UsbManager create(@NonNull Context context) {
		// Called by App Startup with a Context; it sets up the shared static state that every
		// other method relies on.
		if(initialized) {
			Log.e(TAG, "Class already initialized!");
			return null;
		}

		Log.d(TAG, "Initializing class...");

		usbReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG,String.format("Action: %s", (action != null) ? action : "null"));
				if(ACTION_USB_PERMISSION.equals(action)) {
					synchronized(this) {
						// Overwrites the static device with the one the broadcast names, so
						// setUpDevice opens that one.
						device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if(device != null && usbManager.hasPermission(device)) {
								Log.d(TAG, "permission granted for device " + device);
								Toast.makeText(mContext, "Permissão concedida", Toast.LENGTH_SHORT).show();
								setUpDevice();
							}
						} else {
							Log.d(TAG, "permission denied for device " + device);
							Toast.makeText(mContext, "Permissão negada", Toast.LENGTH_SHORT).show();
						}
					}
				} else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Connects automatically on plug-in only when Conexao reports no active
					// connection type (0).
					if(Conexao.getTipo() == 0) { // NÃO TEM CONEXÃO ATIVA
						String modelo = Utilidades.isAltaniaPrinter(dev);
						if(modelo != null) {
							Log.d(TAG, "connecting device...");
							Toast.makeText(mContext, "Dispositivo detectado: " + modelo, Toast.LENGTH_SHORT).show();
							abrirAttached(dev, modelo);
						}
					}
				} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Closes only when the current link is USB (external type 1) and the removed
					// device matches the connected model.
					if (Conexao.getTipoExterna() == 1 && Utilidades.isCurrentPrinter(dev, connectedModel)) {
						Log.d(TAG, "disconnecting device...");
						Toast.makeText(mContext, "Desconectando " + connectedModel, Toast.LENGTH_SHORT).show();
						fechar();
						Conexao.cleanConnection(true);
					}
				}
			}
		};

		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

		// The explicit package means the permission broadcast reaches only this app, which the
		// non-exported receiver needs.
		Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());

		// Android 14 and later require an export flag when registering. From Android 12 a
		// PendingIntent must declare mutability, and it must be mutable so the system can add the
		// device and permission-granted extras.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
			context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
			} else {
				permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, 0);
			}
			context.registerReceiver(usbReceiver, filter);
		}

		mContext = context;
		Log.d(TAG, "Successfully initialized");

		// Runs after mContext is set, because a found printer triggers a toast; false keeps the
		// scan quiet when nothing is plugged in.
		abrirAuto(false); // procura conectado agora

		initialized = true;
		return usbManager;
	}

	@NonNull
	@Override
	public List<Class<? extends Initializer<?>>> dependencies() {
		return Collections.emptyList();
	}

	/**
	 * These fields are true and the model id only inside setUpDevice's call to
	 * InicializaImpressora, and false and -1 at all other times.
	 */
	private static boolean usb = false;
	private static int id = -1;

	/**
	 * Checa se está operando
	 */
	public static boolean isUsb() { return usb; }
	/**
	 * Seta o status de operação
	 */
	private static void setUsb(boolean b) { usb = b; }
	/**
	 * Obtém o código do dispositivo
	 */
	public static int getId() { return id; }
	/**
	 * Seta o código do dispositivo
	 */
	private static void setId(int i) { id = i; }
}
