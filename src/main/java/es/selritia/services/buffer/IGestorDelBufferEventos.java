/*
 * Callbacks for the buffer-ready, loaded-from-storage and saved notifications.
 */
package es.selritia.services.buffer;

public interface IGestorDelBufferEventos {
	void eventoBufferDeserializado (boolean isBufferDeserializedOkay);
	void eventoBufferSerializado (boolean isBufferSerializedOkay);
	void eventoBufferListo();
}
