/*
 * Keeps a process-wide queue of items waiting to be sent, plus a pre-buffer that takes new items
 * while the queue is being loaded or cleaned; all state is static and shared. cargaElBufferAsync
 * must run first: it creates the lists, routes new items to the pre-buffer and notifies listeners.
 * A background task then reads the saved file, puts its items at the front of the queue and
 * deletes the file. After that the pre-buffer is moved into the queue. guardaElBufferAync drops
 * sent or exhausted items and writes the rest back to the same private file, and listeners hear
 * about each stage.
 */
package es.selritia.services.buffer;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GestorDelBuffer {
	
	// Capacidad inicial del buffer
	private static final int	INITIAL_CAPACITY_BUFFER						= 45;

	/**
	 * Set after the first load attempt, whatever its outcome, so later loads in the same process
	 * skip the file.
	 */
	private static boolean		seHaDeserializadoYaElBuffer					= false;

	private static List<DatoAEnviar> preBuffer;

	private static List<DatoAEnviar> buffer;

	/**
	 * When true, añadeAlBuffer puts new items into the pre-buffer; vuelcaPreBufferEnBuffer clears
	 * it once the pre-buffer has been moved.
	 */
	private static boolean		hayQueUsarElPreBuffer						= false;
		
	private static boolean		estaElBufferListoParaEmpezarARecibir		= false;
		
	/**
	 * Record separator in the saved file; fields inside a record are separated by semicolons.
	 */
	private static final String	CARACTER_CLAVE_PARA_FINAL_DE_LINEA_EN_EL_SERIALIZADO	= "~";
	
	private static List<IGestorDelBufferEventos> l_suscritos_eventos;
	
	private static final String FILENAME_BUFFER									= "buffer";
	
	public static boolean getEstaElBufferListoParaEmpezarARecibir() {
		return estaElBufferListoParaEmpezarARecibir;
	}
		
	public static List<DatoAEnviar> getBuffer () {
		return buffer;
	}
	
	public static List<DatoAEnviar> getPreBuffer () {
		return preBuffer;
	}
	
	/**
	 * Drops sent items and items with 3 or more attempts first, so callers only see pending ones;
	 * it returns the live shared list.
	 */
	public static List<DatoAEnviar> obtenElBufferActualPendienteDeEnviarseAlWs () {
		if (buffer != null) {
			limpiaBufferDeDatosYaEnviadosYErroneos(3);
			return buffer;
		} else
			return null;
	}
	
	/**
	 * Creates the listener list on demand so listeners can register before cargaElBufferAsync; a
	 * listener added twice is notified twice.
	 */
	public static void addOnEventReceiver(IGestorDelBufferEventos observador) {
		if (l_suscritos_eventos == null)
			l_suscritos_eventos = Collections.synchronizedList(new ArrayList<IGestorDelBufferEventos>(1));
		if (l_suscritos_eventos != null) {
			l_suscritos_eventos.add(observador);
		}
	}
	
	public static void removeOnEventReceiver(IGestorDelBufferEventos observador) {
		if (l_suscritos_eventos != null)
			l_suscritos_eventos.remove(observador);
	}
	
	/**
	 * Synchronized so two callers cannot create separate lists; lists that already exist are kept,
	 * so calling it again loses no queued items. The pre-buffer starts at capacity 22 (45 × 0.5,
	 * truncated).
	 */
	private static synchronized void inicializaAtributosDelBuffersSync() {				
		try {
			if (preBuffer == null)
				preBuffer = Collections.synchronizedList(new ArrayList<DatoAEnviar> ( (int) (INITIAL_CAPACITY_BUFFER * 0.5) ));			
			if (buffer == null)
				buffer = Collections.synchronizedList(new ArrayList<DatoAEnviar> ( INITIAL_CAPACITY_BUFFER ));
			if (l_suscritos_eventos == null)
				l_suscritos_eventos = Collections.synchronizedList(new ArrayList<IGestorDelBufferEventos>(1));			
		} catch (Exception e) { System.out.println (e.getMessage()); }
	}
	
	public static void cargaElBufferAsync (Context contexto) {
		inicializaAtributosDelBuffersSync();
		// La gestion del pre-buffer la hacemos con una fachada que permite en todo momento guardar y añadir elementos, aunque aún
		// no se haya deserializado el buffer desde el Filesistem (FileSystem).
		// Cuando ya se ha cargado el buffer desde el Filesistem entonces simplemente se copia o añade el prebuffer al buffer y se utiliza
		// el buffer a partir de ese momento.
		hayQueUsarElPreBuffer = true;
		// Both flags are set before listeners hear the buffer is ready and before loading starts,
		// so items added from then on go to the pre-buffer.
		estaElBufferListoParaEmpezarARecibir = true;		
		try {
			if (l_suscritos_eventos != null) {
				// Iterating a synchronized list requires holding its lock; listeners run on the
				// caller's thread before loading begins.
				synchronized (l_suscritos_eventos) {
					if (l_suscritos_eventos.size() > 0) {
						for (IGestorDelBufferEventos observador : l_suscritos_eventos) {
							observador.eventoBufferListo();
						}
					}
				}
			}
			// Loading runs in the background; its result reaches listeners later through
			// eventoBufferDeserializado.
			CargaBufferAsync taskCargaEnAsync = new CargaBufferAsync();
			taskCargaEnAsync.execute(contexto);			
		} catch (Exception e) { System.out.println (e.getMessage()); }
	}
	
	public static void guardaElBufferAync (Context contexto) {		
		GuardaBufferAsync taskDeSerializadoEnAsync = new GuardaBufferAsync ();
		taskDeSerializadoEnAsync.execute (contexto);
	}
	
	private static class CargaBufferAsync extends AsyncTask<Context, Integer, Boolean> {

		/**
		 * Returns true when at least one record was added to the queue, or when nothing was read
		 * and the app has no files at all. Otherwise it returns false, including on any exception
		 * or a null context.
		 */
		private boolean deserializaArchivoBuffer(Context context) {
			boolean res = true;
			boolean eraNecesarioBorrarElArchivo = false;
			if (context != null) {
				if (!seHaDeserializadoYaElBuffer) {
					try{
						// Busca el archivo serializado
						String[] listaArchivos = context.fileList();
						boolean seEncuentraFicheroBuffer = false;
						if (listaArchivos != null && listaArchivos.length > 0) {
							for (int i = 0; i < listaArchivos.length; i++) {
								if (listaArchivos[i] != null && listaArchivos[i].equals(FILENAME_BUFFER)) {
									seEncuentraFicheroBuffer = true;
									break;
								}
							}
						}
						
						byte[] buffer = null;
						if (seEncuentraFicheroBuffer) {												
							FileInputStream fis = context.openFileInput(FILENAME_BUFFER);
							int size = fis.available();
							buffer = new byte[size];
							fis.read(buffer, 0, size);
							fis.close();
							// Once the file has been opened, the finally block deletes it even if
							// parsing fails.
							eraNecesarioBorrarElArchivo = true;
						}
						if ((buffer != null) && (buffer.length > 0)) {
							res = false;
							String stromBuffer = new String(buffer);
							// Record layout: 0 type id, 1 attempt count (not read back, so
							// attempts restart at 0), 2 IMEI, 3 plate, 4 UTC millis, 5 sent flag,
							// then type-specific fields from 6. Example: 102;1;A;B;5000;0;GPS ON
							// rebuilds an unsent event item of type GPS ON.
							String[] lineas = stromBuffer.split(CARACTER_CLAVE_PARA_FINAL_DE_LINEA_EN_EL_SERIALIZADO);
							if ((lineas != null) && (lineas.length > 0 )) {									
								List<DatoAEnviar> cola = Collections.synchronizedList( new ArrayList<DatoAEnviar>( lineas.length ));																	
								for (int i = 0; i < lineas.length; i++) {
									if ((lineas[i] != null) && (lineas[i].length() > 0)) {
										// A record with too few fields or a non-numeric value
										// throws, which aborts the whole load with false instead
										// of skipping that record.
										String[] datosPorLineas = lineas[i].split(";");
										if ((datosPorLineas != null) && (datosPorLineas.length > 0)) {											
											if ((datosPorLineas[0] != null) && (datosPorLineas[0].length() > 0)) {
												DatoAEnviar datoAEnviar = null; 
												// Cargamos los datos comunes a todos los objetos DatoAEnviar
												String imei = datosPorLineas[2];
												String vLicensePlate = datosPorLineas[3];
												Long eventTimeUTCMillis = Long.valueOf(Long.parseLong (datosPorLineas[4])); 
												DateTime eventTimeUTC = new DateTime (Long.parseLong (datosPorLineas[4]), DateTimeZone.UTC);
												
												boolean seHaEnviadoAlWs = DatoAEnviar.decodificaIntegerABoolean(Integer.parseInt(datosPorLineas[5]));
												// Cargamos los datos específicos a cada objeto DatoAEnviar
												double latitud;
												double longitud;
												int idTipoDato = Integer.parseInt (datosPorLineas [0]);
												if ((imei != null) && (vLicensePlate != null)) {
													// An unknown type id builds nothing, and the record
													// is skipped.
													switch (idTipoDato) {
														// Position records need fields 6 to 11, in this
														// order: latitude, longitude, speed, course,
														// accuracy and battery.
														case DatoAEnviar.ID_TIPO_DATO_POSICION: {
															latitud = Double.parseDouble (datosPorLineas[6]);
															longitud = Double.parseDouble (datosPorLineas[7]);																
															double speed = Double.parseDouble (datosPorLineas[8]);																
															double course = Double.parseDouble (datosPorLineas[9]);;
															double accuracy = Double.parseDouble (datosPorLineas[10]);
															double battery = Double.parseDouble (datosPorLineas[11]);
															
															datoAEnviar = new PosicionAEnviar (
																	imei, vLicensePlate,
																	eventTimeUTC, latitud, longitud, speed, course, accuracy, battery,
																	seHaEnviadoAlWs);																
															break;
														}															
														case DatoAEnviar.ID_TIPO_DATO_EVENTO: {
															String eventType = datosPorLineas[6];
															if (eventType != null) {
																datoAEnviar = new EventoAEnviar (imei, vLicensePlate,
																									eventTimeUTC, eventType, seHaEnviadoAlWs);
															}
															break;																															
														}															
														case DatoAEnviar.ID_TIPO_DATO_ESTADO: {
															boolean available = DatoAEnviar.decodificaIntegerABoolean(Integer.parseInt(datosPorLineas[6]));	
															datoAEnviar = new EstadoAEnviar (imei, vLicensePlate,
																								eventTimeUTC, available, seHaEnviadoAlWs);
															break;
														}														
													}// end of switch (idTipoDato...
													if (datoAEnviar != null)
														cola.add(datoAEnviar);
												}														
											}//end of if ((datosPorLineas[0] != null)															
										}//end of if ((datosPorLineas != null) && (datosPorLineas.length > 0))							
									}// end of if (lineas[i] != null)																
								}// end of for													
								
								// Loaded records are inserted at index 0, so saved items come
								// before anything already queued; the list lock makes the insert a
								// single step for other users.
								if (GestorDelBuffer.buffer != null) {
									synchronized (GestorDelBuffer.buffer) {
										res = ((cola != null) && (cola.size() > 0)) ? GestorDelBuffer.buffer.addAll(0, cola) : false;
									}
								}
							}// end of if ((lineas != null) && (lineas.length > 0 ))								
						} else
							res = (listaArchivos == null) || (listaArchivos.length == 0);
					} catch (Exception e) { res = false;
					} finally {
						if (eraNecesarioBorrarElArchivo) {
							// Borrado del archivo
							try {
								File f;
								f = new File(context.getFilesDir(),
										FILENAME_BUFFER);
								f.delete();
							} catch (Exception e) { }												
						}
					}
					seHaDeserializadoYaElBuffer = true;
				}
			} else res = false;
			return res;
		}
		
		@Override
		protected Boolean doInBackground(Context... params) {
			boolean res = false;
			if (params != null && params.length > 0) {
				// Keeps new items going to the pre-buffer while the file is read off the main
				// thread.
				hayQueUsarElPreBuffer = true;
				res = deserializaArchivoBuffer(params[0]);
			}
			return res;
		}

		/**
		 * Runs on the main thread after loading, whether it succeeded or not; the merge also
		 * switches new items back to the queue before the result is reported.
		 */
		@Override
		protected void onPostExecute(Boolean deserializado) {
			// Ahora mezclamos los dos buffer en uno único.
			vuelcaPreBufferEnBuffer();
			
			if (l_suscritos_eventos != null) {
				synchronized (l_suscritos_eventos) {
					if (l_suscritos_eventos.size() > 0) {
						for (IGestorDelBufferEventos observador : l_suscritos_eventos) {
							if (observador != null) {
								observador.eventoBufferDeserializado (deserializado);
							}
						}
					}
				}
			}
		}

	}
			
	public static class GuardaBufferAsync extends AsyncTask<Context, Integer, Boolean> {

		/**
		 * Returns true when there is no queue to save or when the write or delete completes.
		 * Returns false for a null context or any I/O error. An empty queue deletes the file
		 * instead of writing an empty one.
		 */
		public boolean serializaBuffer (Context contexto) {
			boolean res = false;
			if (contexto == null) return res;
			else if (buffer == null) return true;
			try{
				// Pulls in pre-buffer items first so they are saved too.
				vuelcaPreBufferEnBuffer();
				synchronized (buffer) {
					if (buffer.size() > 0) {
						String tramas				= "";
						Iterator<DatoAEnviar> i 	= buffer.iterator();						
						while (i.hasNext()) {
							DatoAEnviar dato = i.next();														
							// Each record ends with the separator, so two items give r1~r2~.
							tramas += dato.getTramaToSerialize() + CARACTER_CLAVE_PARA_FINAL_DE_LINEA_EN_EL_SERIALIZADO;
						}
						if ((tramas != null) && (tramas.length() > 0)) {
							FileOutputStream fos = contexto.openFileOutput(FILENAME_BUFFER, Context.MODE_PRIVATE);
							try {
								fos.write(tramas.getBytes());
							} finally {
								fos.close();
							}
						}
					} else {
						try {	
							File f;
							f = new File(contexto.getFilesDir(),
									FILENAME_BUFFER);
							f.delete();
						} catch (Exception e) { }						
					}
					res = true;
				}
			} catch (Exception e) { res = false; }
			return res;
		}
		
		@Override
		protected Boolean doInBackground(Context... params) {			
			if (params != null && params.length > 0) {				
				if (buffer != null || preBuffer != null) {
					// Sent and exhausted items are removed before saving, so they are not written
					// back.
					limpiaBufferDeDatosYaEnviadosYErroneos(3);
					return serializaBuffer (params[0]);
				} else return false;
			} else return false;
		}

		@Override
		protected void onPostExecute(Boolean serializado) {
			if (l_suscritos_eventos != null) {
				synchronized (l_suscritos_eventos) {
					if (l_suscritos_eventos.size() > 0) {
						for (IGestorDelBufferEventos observador : l_suscritos_eventos) {
							if (observador != null) {
								observador.eventoBufferSerializado(serializado);
							}
						}
					}
				}
			}			
		}

	}
	
	/**
	 * Removes null items, sent items and items with at least numMaxReintentos attempts from both
	 * lists; with 3, an item at 2 attempts stays and one at 3 is removed. New items go to the
	 * pre-buffer during the scan, and the final flush moves them into the queue.
	 */
	public static void limpiaBufferDeDatosYaEnviadosYErroneos (int numMaxReintentos) {
		Iterator<DatoAEnviar> i;
		DatoAEnviar datoAEnviar;
		if (preBuffer != null)
			hayQueUsarElPreBuffer = true;
		if (buffer != null) {
			synchronized (buffer) {
				i = buffer.iterator();
				while (i.hasNext()) {
					datoAEnviar = i.next();
					if (datoAEnviar != null) {
						if (datoAEnviar.isSeHaEnviadoAlWs()) {
							i.remove();
						} else {
							if (datoAEnviar.getNumIntentosEnvio() >= numMaxReintentos) {
								// Cancelo el envio al buffer por agotar el num max de intentos de envio al WS
								i.remove();;
							}	
						}
					} else {
						i.remove();
					}			
				}
			}
		}		
		if (preBuffer != null) {
			synchronized (preBuffer) {
				i = preBuffer.iterator();
				while (i.hasNext()) {
					datoAEnviar = i.next();
					if (datoAEnviar != null) {
						if (datoAEnviar.isSeHaEnviadoAlWs()) {
							i.remove();
						} else {
							if (datoAEnviar.getNumIntentosEnvio() >= numMaxReintentos) {
								// Cancelo el envio al buffer por agotar el num max de intentos de envio al WS
								i.remove();;
							}	
						}
					} else {
						i.remove();
					}								
				}
			}
		}
		
		vuelcaPreBufferEnBuffer();
		
	}
	
	/**
	 * Moves each pre-buffer item to the end of the queue in order, then clears
	 * hayQueUsarElPreBuffer. It does nothing if either list is missing, so before
	 * cargaElBufferAsync the flag is left unchanged.
	 */
	private static void vuelcaPreBufferEnBuffer() {
		if (preBuffer != null && buffer != null) {
			synchronized (preBuffer) {
				if (preBuffer.size() > 0) {
					DatoAEnviar datoEnPreBufferAux;
					Iterator<DatoAEnviar> iAux = preBuffer.iterator();
					while (iAux.hasNext()) {
						datoEnPreBufferAux = iAux.next();
						if (buffer.add (datoEnPreBufferAux)) {		
							iAux.remove();
						}
					}
				}
			}
			if (buffer != null) {
				if (hayQueUsarElPreBuffer)
					hayQueUsarElPreBuffer = false;
			} else {
				if (!hayQueUsarElPreBuffer)
					hayQueUsarElPreBuffer = true;
			}
		} 
	}
		
	/**
	 * Añade el dato al pre-buffer o al buffer, según cuál se esté usando.
	 * @param e - dato a añadir.
	 * @return boolean - true si el dato se ha añadido, false en otro caso.
	 */	
	public static boolean añadeAlBuffer (DatoAEnviar e) {
		// Returns false for a null item or when the target list does not exist yet, as happens
		// before cargaElBufferAsync.
		boolean res = false;
		if (e != null) {
			if (hayQueUsarElPreBuffer) {
				if (preBuffer != null) {
					res = preBuffer.add(e);
				}
			} else {
				if (buffer != null) {
					res = buffer.add(e);
				}
			}
		}
		return res;
	}

}
