/*
 * Static client for a SOAP web service that serves vehicle configuration, tracking status, driver
 * and vehicle login, messages, services, refuelings and per-service updates. Every public method
 * builds a ksoap2 SoapObject request in NAMESPACE, posts it with a fresh HttpTransportSE to
 * URL_WS_SpeedMDT, and reads the reply by property position into a response object such as
 * ResponseSummary. Requests authenticate either with a hash from Token or with an AppCredentials
 * block holding the app name and a caller-supplied key, and most also carry a UserData block with
 * a timestamp, IMEI, password and license plate. No mutable state is shared between calls, because
 * each method creates its own envelope and transport. Network and XML errors propagate to the
 * caller as checked exceptions, and so do casts and parses of missing or malformed reply fields
 * unless a method guards them.
 */
package es.selritia.mdtservices;

import android.util.Log;

import es.selritia.services.TrackingService;
import es.selritia.services.buffer.DatoAEnviar;
import es.selritia.services.buffer.EstadoAEnviar;
import es.selritia.services.buffer.EventoAEnviar;
import es.selritia.services.buffer.PosicionAEnviar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.kobjects.isodate.IsoDate;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Call {

    /**
     * Tag passed to Log.w when a reply holds only its summary or no body data.
     */
    private static String TAG = "Call";
    /**
     * Used in three places at once: the namespace of each request element, the namespace of the
     * AppCredentials and UserData type mappings, and the prefix of every SOAPAction (NAMESPACE +
     * method name). A change here must still match what the service expects in all three.
     */
    private static final String NAMESPACE = "http://www.vendor.example/";
    private static final String URL_WS_ScootMDT = "http://203.0.113.10/Custom/WS/mdtservice.asmx";
    private static final String appName_ScootMDT = "ScootMDT";
    // The system property mdt.url points the app at another MDT service (the stand-in in stubs/).
    private static final String URL_WS_SpeedMDT = System.getProperty("mdt.url", "https://mdt.service.example/v4/MDTServices.asmx");
    /**
     * Sent as the AppName element or inside AppCredentials, so the service receives the same
     * application name from every method that identifies the app.
     */
    private static final String appName_SpeedMDT = "speedDriver_Android";

    /**
     * Shared by every method that stamps the current time with SimpleDateFormat. The formatter
     * uses the default time zone and locale, and the trailing Z letters append that zone's offset
     * to the text.
     */
    public static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * Fetches the GPS and upload timing settings for one license plate. Returns null when the
     * plate is null, when the reply is null, or when it has fewer than five properties. Otherwise
     * properties 1 to 4 fill the GPS interval, fastest GPS interval, upload interval and GPS
     * accuracy in that order, each falling back to a TrackingService default when its property is
     * null.
     */
    public static GetConfigMDTVehicleResponse wsGetConfigMDTVehicle(String licenseplate) throws IOException, XmlPullParserException, Exception {

        GetConfigMDTVehicleResponse wsResult = null;

        // A null plate skips the network call entirely and the method returns null.
        if (licenseplate != null) {
            SoapObject methodRequest = new SoapObject(NAMESPACE, "GetConfigMDTVehicle");
            // The hash is computed by a new Token on each call rather than cached, so each request
            // carries whatever Token produces at that moment.
            methodRequest.addProperty("Token", (new Token()).getHashToken());
            methodRequest.addProperty("LicensePlate", licenseplate);

            // SOAP 1.2 here and in the other tracking methods, while several driver and service
            // methods further down use SOAP 1.1. Changing the version on one method changes the
            // envelope and headers for that method only.
            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // Makes ksoap2 write the request in the style used by .NET web services, which every
            // method in this class relies on.
            sse.dotNet = true;
            sse.setOutputSoapObject(methodRequest);

            HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
            // Blocking network call, so it must not run on the Android main thread. The SOAPAction
            // is the namespace followed by the method name.
            ht.call(NAMESPACE + "GetConfigMDTVehicle", sse);
            // The cast throws ClassCastException if the reply body is a plain primitive instead of
            // a complex object.
            KvmSerializable response = (KvmSerializable) sse.getResponse();

            if (response != null) {
                // Fewer than five properties means some of the four settings are missing, so no
                // partial result is built and null is returned.
                if (response.getPropertyCount() >= 5) {
                    // Buscamos el resumen
                    SoapObject resumenResponse = (SoapObject) response.getProperty(0);
                    ResponseStatusCode statusCode = null;
                    // A missing StatusCode or a value that fromString rejects is swallowed here,
                    // leaving statusCode null in the summary instead of failing the whole call.
                    try {
                        statusCode = ResponseStatusCode.fromString(resumenResponse.getProperty("StatusCode").toString());
                    } catch (Exception e) {
                    }
                    // Same rule as the status code: any failure reading FaultReason leaves it
                    // null.
                    String faultReason = null;
                    try {
                        faultReason = resumenResponse.getProperty("FaultReason").toString();
                    } catch (Exception e) {
                    }
                    ResponseSummary resumen = new ResponseSummary(statusCode, faultReason);

                    // Buscamos parametro 1
                    SoapPrimitive soapIntervalGPS = (SoapPrimitive) response.getProperty(1);
                    long intervalGPS = TrackingService.DEFAULT_INTERVALO_REFRESCO_UBICACIONES;
                    if (soapIntervalGPS != null) {
                        // A value that is not a plain integer, such as "5000.5", throws
                        // NumberFormatException out of the method. Only a null property falls back
                        // to the default.
                        intervalGPS = Long.parseLong(soapIntervalGPS.toString());
                    }

                    // Buscamos parametro 2
                    SoapPrimitive soapFastestIntervalGPS = (SoapPrimitive) response.getProperty(2);
                    long fastestIntervalGPS = TrackingService.DEFAULT_MAXIMO_INTERVALO_REFRESCO_UBICACIONES;
                    if (soapFastestIntervalGPS != null) {
                        fastestIntervalGPS = Long.parseLong(soapFastestIntervalGPS.toString());
                    }

                    // Buscamos parametro 3
                    SoapPrimitive soapIntervalWS = (SoapPrimitive) response.getProperty(3);
                    long intervalWS = TrackingService.DEFAULT_TIMER_ENVIOS_WS_PERIODO;
                    if (soapIntervalWS != null) {
                        intervalWS = Long.parseLong(soapIntervalWS.toString());
                    }

                    // Buscamos parametro 4
                    SoapPrimitive soapAccuracyGPS = (SoapPrimitive) response.getProperty(4);
                    // Accuracy is parsed as an int while the three intervals are longs, so a value
                    // above Integer.MAX_VALUE fails here but would be accepted for the intervals.
                    int accuracyGPS = TrackingService.DEFAULT_VALOR_ACCURACY_GPS;
                    if (soapAccuracyGPS != null) {
                        accuracyGPS = Integer.parseInt(soapAccuracyGPS.toString());
                    }

                    // Only reached with at least five properties, so a non-null result always
                    // carries the four values, either parsed or defaulted.
                    wsResult = new GetConfigMDTVehicleResponse(resumen, intervalGPS, fastestIntervalGPS, intervalWS, accuracyGPS);
                }
            }
        }

        return wsResult;
    }

    /**
     * Asks whether tracking is enabled for the given IMEI. Returns null when the IMEI is null, the
     * reply is null, the reply is empty, or the tracking flag in property 1 is absent.
     */
    public static GetTrackingStatusResult wsGetTrackingStatus(String imei) throws IOException, XmlPullParserException, Exception {

        GetTrackingStatusResult wsResult = null;

        if (imei != null) {
            SoapObject methodRequest = new SoapObject(NAMESPACE, "GetTrackingStatus");
            methodRequest.addProperty("Token", (new Token()).getHashToken());
            methodRequest.addProperty("IMEI", imei);

            SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            sse.dotNet = true;
            sse.setOutputSoapObject(methodRequest);

            HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
            ht.call(NAMESPACE + "GetTrackingStatus", sse);
            KvmSerializable response = (KvmSerializable) sse.getResponse();

            if (response != null) {
                // The summary alone is enough to enter this branch, but a result is only built
                // once property 1 is also present.
                if (response.getPropertyCount() >= 1) {
                    // Buscamos el resumen
                    SoapObject resumenResponse = (SoapObject) response.getProperty(0);
                    ResponseStatusCode statusCode = null;
                    try {
                        statusCode = ResponseStatusCode.fromString(resumenResponse.getProperty("StatusCode").toString());
                    } catch (Exception e) {
                    }
                    String faultReason = null;
                    try {
                        faultReason = resumenResponse.getProperty("FaultReason").toString();
                    } catch (Exception e) {
                    }
                    ResponseSummary resumen = new ResponseSummary(statusCode, faultReason);

                    // Buscamos el estado de tracking
                    SoapPrimitive trackingStatus = response.getPropertyCount() > 1 ? (SoapPrimitive) response.getProperty(1) : null;
                    if (trackingStatus != null) {
                        // parseBoolean is true only for "true" in any letter case; "1", "yes" or
                        // an empty value all give false.
                        boolean on = Boolean.parseBoolean(trackingStatus.toString());
                        wsResult = new GetTrackingStatusResult(resumen, on);
                    }
                }
            }
        }

        return wsResult;
    }

    /**
     * Por implementar: devolver un objeto con resumen (similar al demás objetos relativos al WS)
     */
    public static String wsGetImeiByPlate(String plate) throws IOException, XmlPullParserException, Exception {

        // Returns the IMEI text for a plate, or null. Unlike the other lookups it sends the plate
        // even when it is null, and it builds no ResponseSummary.
        String wsResult = null;

        SoapObject methodRequest = new SoapObject(NAMESPACE, "getImeiByPlate");
        methodRequest.addProperty("Token", (new Token()).getHashToken());
        methodRequest.addProperty("Plate", plate);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + "getImeiByPlate", sse);
        // Read as Object rather than KvmSerializable because this operation returns a single
        // primitive value.
        Object response = sse.getResponse();

        // A complex or null reply gives null instead of throwing, since the instanceof test
        // replaces the cast used elsewhere.
        if ((response != null) && (response instanceof SoapPrimitive)) {

            SoapPrimitive imei = (SoapPrimitive) response;

            // An empty IMEI string is treated like no answer. For example a reply of "" leaves
            // wsResult null, while "356938035643809" is returned as is.
            if ((imei != null) && (imei.toString().length() > 0)) {
                wsResult = imei.toString();
            }

        }

        return wsResult;
    }

    /**
     * Uploads a batch of buffered items in one setMDTData call, each as the text that its
     * getTramaToWs gives. Returns null for a null or empty array, for an array holding only nulls,
     * or when the reply is null or empty. Otherwise the result carries the summary and, when
     * present, one processed flag per returned array entry.
     */
    public static ResponseDataSummary wsSetDatosAEnviar(DatoAEnviar[] datosAEnviar) throws IOException, XmlPullParserException, Exception {

        ResponseDataSummary result = null;

        if ((datosAEnviar != null) && (datosAEnviar.length > 0)) {

            // Construimos los datos en el body
            String methodName = "setMDTData";
            // Sized to the input, so index i of tramasData always matches index i of datosAEnviar.
            String[] tramasData = new String[datosAEnviar.length];
            boolean hayDatos = false;
            // Null entries are skipped and leave a null slot. hayDatos becomes true on the first
            // non-null entry and stays true, so one real item is enough to send the batch.
            for (int i = 0; i < datosAEnviar.length; i++) {
                if (datosAEnviar[i] != null) {
                    tramasData[i] = datosAEnviar[i].getTramaToWs();
                    if (!hayDatos) {
                        hayDatos = true;
                    }
                }
            }

            // An array of only nulls ends here with no network call and a null result.
            if (hayDatos) {
                SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);
                methodRequest.addProperty("Token", (new Token()).getHashToken());

                SoapObject dadesMdtData = new SoapObject(NAMESPACE, "DadesMDT");
                // Every slot is added under the name "string", null slots included, so the request
                // keeps the same count and order as the input array.
                for (int i = 0; i < tramasData.length; i++) {
                    dadesMdtData.addProperty("string", tramasData[i]);
                }
                // The whole batch travels inside the one DadesMDT child object of the request.
                methodRequest.addSoapObject(dadesMdtData);

                SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
                sse.dotNet = true;
                sse.setOutputSoapObject(methodRequest);

                HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
                ht.call(NAMESPACE + methodName, sse);
                // Cast to KvmSerializable, so a primitive reply body throws ClassCastException.
                KvmSerializable soapResult = (KvmSerializable) sse.getResponse();

                if (soapResult != null) {
                    if (soapResult.getPropertyCount() > 0) {
                        // Buscamos el resumen
                        SoapObject resumenResponse = (SoapObject) soapResult.getProperty(0);

                        ResponseStatusCode statusCode = null;
                        try {
                            statusCode = ResponseStatusCode.fromString(resumenResponse.getProperty("StatusCode").toString());
                        } catch (Exception e) {
                        }
                        String faultReason = null;
                        try {
                            faultReason = resumenResponse.getProperty("FaultReason").toString();
                        } catch (Exception e) {
                        }
                        ResponseSummary resumen = new ResponseSummary(statusCode, faultReason);
                        // Exactly one property means only the summary came back; the result then
                        // has a null flags array, which callers must allow for.
                        if (soapResult.getPropertyCount() == 1) {
                            // Solo tenemos resumen
                            Log.w(TAG, "No hay datos en el body");
                            result = new ResponseDataSummary(resumen, null);
                        } else if (soapResult.getPropertyCount() >= 2) {
                            // Obtenemos el segundo elemento que contiene un array de boolean que indica
                            // si cada item enviado en la trama original se ha procesado correctamente o no.
                            SoapObject arrayResult = (SoapObject) soapResult.getProperty(1);
                            boolean[] processedOk = null;
                            // A missing or empty flags object leaves processedOk null, the same as
                            // the summary-only case.
                            if ((arrayResult != null) && (arrayResult.getPropertyCount() > 0)) {
                                int processedOkCount = arrayResult.getPropertyCount();
                                processedOk = new boolean[processedOkCount];
                                // The array takes the size of the reply, not of the batch, so its
                                // length can differ from datosAEnviar.length if the service
                                // returns fewer or more flags.
                                for (int j = 0; j < processedOkCount; j++) {
                                    Object objetoBoolean = arrayResult.getProperty(j);
                                    if (objetoBoolean != null) {
                                        // Null entries keep Java's default false. Worked example:
                                        // a reply of true, null, "TRUE" gives the array {true,
                                        // false, true}.
                                        processedOk[j] = Boolean.parseBoolean(objetoBoolean.toString());
                                    }
                                }
                            }
                            result = new ResponseDataSummary(resumen, processedOk);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends one buffered item with the operation that matches its runtime type: positions, events
     * or statuses. Any other subtype, or a null item, gives null with no network call. appKey is
     * only passed on for statuses.
     */
    public static ResponseSummary wsSetDatoAEnviar(String appKey, DatoAEnviar datoAEnviar) throws IOException, XmlPullParserException, Exception {

        ResponseSummary result = null;

        if (datoAEnviar != null) {
            // The instanceof tests run in this order, so an object matching more than one type is
            // sent as the first that matches.
            if (datoAEnviar instanceof PosicionAEnviar) {
                PosicionAEnviar posicion = (PosicionAEnviar) datoAEnviar;
                result = wsSetPosition(posicion.getvLicensePlate(), posicion.getImei(), posicion.getLatitude(), posicion.getLongitude(), posicion.getEventTimeUTC(), posicion.getSpeed(), posicion.getCourse(), posicion.getAccuracy(), posicion.getBattery());
            } else if (datoAEnviar instanceof EventoAEnviar) {
                EventoAEnviar evento = (EventoAEnviar) datoAEnviar;
                result = wsSetEvent(evento.getvLicensePlate(), evento.getImei(), evento.getEventTimeUTC(), evento.getEventType());
            } else if (datoAEnviar instanceof EstadoAEnviar) {
                EstadoAEnviar estado = (EstadoAEnviar) datoAEnviar;
                result = wsSetStatus(appKey, estado.getvLicensePlate(), estado.getImei(), estado.getEventTimeUTC(), estado.isAvailable());
            }
        }

        return result;
    }

    /**
     * Sends a vehicle availability status. Unlike the position and event calls it authenticates
     * with AppCredentials holding the app name and appKey instead of a Token hash.
     */
    private static ResponseSummary wsSetStatus(String appKey, String vLicensePlate, String imei, DateTime eventTimeUTC, Boolean available) throws IOException, XmlPullParserException, Exception {

        String methodName = "setMDTStatus";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        // Joda's ZZ writes the offset with a colon. For example 10:30:00 at UTC gives
        // "2024-01-15T10:30:00+00:00", with the date taken from the event.
        String utcTime = eventTimeUTC.toString("yyyy-MM-dd'T'HH:mm:ssZZ");

        // PropertyInfo carries the object, its element name and its class, so ksoap2 can serialise
        // AppCredentials as a complex element named Credentials.
        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(appKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        // The password field of UserData is sent empty for these tracking calls; only the login
        // and service methods below pass a password.
        UserData userData = new UserData(utcTime, imei, "", vLicensePlate);
        piUserData.setName("User");
        piUserData.setValue(userData);
        piUserData.setType(userData.getClass());
        methodRequest.addProperty(piUserData);

        // A null Boolean is passed to ksoap2 as it stands.
        methodRequest.addProperty("Available", available);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // Without these mappings the envelope does not tie the AppCredentials and UserData classes
        // to their type names in NAMESPACE. Each class sent through PropertyInfo in this method
        // has its own mapping.
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", userData.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        // Here the reply body itself is the summary, with the status code at position 0 and the
        // fault reason at 1, rather than a nested summary object. A reply with fewer than two
        // properties throws.
        ResponseSummary result = new ResponseSummary(ResponseStatusCode.fromString(response.getProperty(0).toString()), response.getProperty(1).toString());

        // Resets the transport and closes its connection after the reply is read. A failing
        // disconnect is only printed, so the already built result is still returned.
        ht.reset();
        try {
            ht.getServiceConnection().disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends a typed event for a vehicle and IMEI, authenticated with a Token hash and a UserData
     * block that has an empty password.
     */
    private static ResponseSummary wsSetEvent(String vLicensePlate, String imei, DateTime eventTimeUTC, String type) throws IOException, XmlPullParserException, Exception {
        String methodName = "setEvent";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        String utcTime = eventTimeUTC.toString("yyyy-MM-dd'T'HH:mm:ssZZ");

        // Token authentication, where wsSetStatus uses AppCredentials; the service receives
        // different authentication elements for these two operations.
        methodRequest.addProperty("Token", new Token().getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, "", vLicensePlate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // The event type travels as free text; this method does not check its value.
        methodRequest.addProperty("EventType", type);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        // Same flat layout as wsSetStatus: status code at position 0, fault reason at position 1.
        ResponseSummary result = new ResponseSummary(ResponseStatusCode.fromString(response.getProperty(0).toString()), response.getProperty(1).toString());

        // Same cleanup as wsSetStatus, done after the result is built so a disconnect error cannot
        // lose it.
        ht.reset();
        try {
            ht.getServiceConnection().disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Sends one GPS position with speed, course, accuracy and battery level, authenticated with a
     * Token hash and a UserData block that has an empty password.
     */
    private static ResponseSummary wsSetPosition(String vLicensePlate, String imei, double latitude, double longitude, DateTime eventTimeUTC, double speed, double course, double accuracy, double battery) throws IOException, XmlPullParserException, Exception {

        String methodName = "setMDTPosition";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        String utcTime = eventTimeUTC.toString("yyyy-MM-dd'T'HH:mm:ssZZ");

        methodRequest.addProperty("Token", new Token().getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, "", vLicensePlate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // Each number is sent as Double.toString text. 41.3851 becomes "41.3851", but values below
        // 0.001 switch to exponent form, so 0.0001 becomes "1.0E-4", and the service must accept
        // both forms.
        methodRequest.addProperty("latitude", Double.toString(latitude));
        methodRequest.addProperty("longitude", Double.toString(longitude));
        methodRequest.addProperty("speed", Double.toString(speed));
        methodRequest.addProperty("course", Double.toString(course));
        methodRequest.addProperty("accuracy", Double.toString(accuracy));
        methodRequest.addProperty("battery", Double.toString(battery));

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        // A flat summary again, read from positions 0 and 1 of the reply.
        ResponseSummary result = new ResponseSummary(ResponseStatusCode.fromString(response.getProperty(0).toString()), response.getProperty(1).toString());

        ht.reset();
        try {
            ht.getServiceConnection().disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Asks the service for an app key and fleet details for a plate, password and IMEI. It sends
     * the app name rather than a Token or credentials, so it needs no existing key.
     */
    public static GetCredentialsResponse getCredentials(String licenseplate, String vPass, String imei) throws IOException, XmlPullParserException, Exception {
        String methodName = "getCredentials";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        // A new formatter on each call also avoids sharing one SimpleDateFormat between threads,
        // since that class is not thread-safe.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        // Plain AppName element instead of Token or Credentials.
        methodRequest.addProperty("AppName", appName_SpeedMDT);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();


        ResponseSummary responseSummary = new ResponseSummary();
        // In this reply the summary is a nested object at position 0, with status code and fault
        // reason at its own positions 0 and 1. A missing summary throws, unlike the guarded fields
        // below.
        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        // These defaults reach the caller when the body is short. The app key is empty when only
        // the summary is present. The fleet id stays -1 and the name null when position 2 or 3 is
        // missing, or when position 2 is not an integer. Those failures are printed to standard
        // output and not rethrown.
        String responseAppKey = "";
        int responseFleetId = -1;
        String responseFleetName = null;
        if (response.getPropertyCount() > 1) {
            responseAppKey = response.getProperty(1).toString();
        }
        try {
            responseFleetId = Integer.parseInt(response.getProperty(2).toString());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        try {
            responseFleetName = response.getProperty(3).toString();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return new GetCredentialsResponse(responseSummary, responseAppKey, responseFleetId, responseFleetName);
    }

    /**
     * Syncs app settings for a vehicle: the nested summary, then a settings object holding a
     * vehicle id, an app version and optionally a list of predefined messages. vAppVersion is not
     * sent in this request.
     */
    public static SyncAppSettingsResponse getAppSettings(String licenseplate, String vPass, String imei, String vAppVersion) throws IOException, XmlPullParserException, Exception {
        String methodName = "syncAppSettings";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // SOAP 1.1, unlike the SOAP 1.2 tracking calls above.
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        // Read without a count check, so a reply holding only the summary throws here.
        SoapObject soapResponseAppSettings = (SoapObject) response.getProperty(1);
        AppSettings appSettings = new AppSettings();
        // The version is parsed as a double, for example "2.5" gives 2.5. A value such as "2.5.1"
        // throws NumberFormatException.
        Double appVersion = Double.parseDouble(soapResponseAppSettings.getProperty(1).toString());
        String vehicleId = soapResponseAppSettings.getProperty(0).toString();

        // The code treats the text "anyType{}" as an empty vehicle id and turns it into "".
        if (vehicleId.equals("anyType{}"))
            vehicleId = "";

        // Two or fewer properties means no predefined messages, so the settings object is rebuilt
        // with a null messages array.
        if (soapResponseAppSettings.getPropertyCount() <= 2) {
            // Solo tenemos un resumen y los app settings
            Log.w(TAG, "No hay datos en el body");
            appSettings = new AppSettings(vehicleId, appVersion, null);
        } else {

            // Obtenemos los mensajes predefinidos
            SoapObject predefinedMessagesResponse = (SoapObject) soapResponseAppSettings.getProperty(2);
            // An empty messages element gives an array of length zero rather than null, so callers
            // can meet both shapes.
            MessageType[] messageTypes = new MessageType[predefinedMessagesResponse.getPropertyCount()];

            for (int i = 0; i < predefinedMessagesResponse.getPropertyCount(); i++) {
                SoapObject messageType = (SoapObject) predefinedMessagesResponse.getProperty(i);
                // Each entry is read as text at position 0 and an int at position 1, for example
                // "On my way" and "3". A non-integer code throws NumberFormatException.
                messageTypes[i] = new MessageType(messageType.getProperty(0).toString(), Integer.parseInt(messageType.getProperty(1).toString()));
            }

            // In this branch the default-constructed AppSettings is filled through setters, while
            // the other branch uses the three-argument constructor.
            appSettings.setVehicleId(vehicleId);
            appSettings.setAppVersion(appVersion);
            appSettings.setPredefinedMessages(messageTypes);

        }
        return new SyncAppSettingsResponse(responseSummary, appSettings);
    }

    /**
     * Looks up the vehicle linked to a device id using only the app name, with no Token and no
     * credentials. An empty or missing vehicle id comes back as "".
     */
    public static CheckDeviceIdResponse checkDeviceId(String deviceId) throws IOException, XmlPullParserException, Exception {
        String methodName = "checkDeviceId";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        methodRequest.addProperty("AppName", appName_SpeedMDT);
        methodRequest.addProperty("DeviceId", deviceId);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE("");
        // The request goes out through this transport; the call and the reply read below both use
        // it.
        HttpTransportSE htSE = new HttpTransportSE(URL_WS_SpeedMDT);
        htSE.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Nested summary at position 0, read without a guard, so an empty reply throws.
        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        String responseVehicleId = "";
        // With only the summary present, the vehicle id stays "".
        if (response.getPropertyCount() > 1) {
            responseVehicleId = response.getProperty(1).toString();
            // An empty vehicle id comes back as "anyType{}" and is turned into "", so callers
            // only need to test for an empty string.
            if (responseVehicleId.equals("anyType{}")) {
                responseVehicleId = "";
            }
        }

        return new CheckDeviceIdResponse(responseSummary, responseVehicleId);
    }

    /**
     * Logs a driver and vehicle in, or out when vLogout is true. It authenticates with
     * AppCredentials plus a UserData block that includes the password, and returns the summary,
     * the vehicle name and the driver name.
     */
    public static LoginDriverAndVehicleResponse loginDriverAndVehicle(String licenseplate, String vPass, String imei, String vAppKey, Boolean vLogout, String vPushTk, Double vAppVersion
            , String vAppVersionName) throws IOException, XmlPullParserException, Exception {
        String methodName = "loginDriverAndVehicle";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // The Boolean is passed to ksoap2 as it stands, so a null value reaches the serialiser
        // unchanged.
        methodRequest.addProperty("Logout", vLogout);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Nested summary read without a count check; an empty reply throws ClassCastException or
        // an index error.
        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        String vehicleName = "";
        // vehicleName is kept exactly as returned, without the "anyType{}" mapping applied to the
        // driver name below.
        if (response.getPropertyCount() > 1) {
            vehicleName = response.getProperty(1).toString();
        }
        String driverName = "";
        // The driver name exists only when the body has a third property; otherwise it stays "".
        if (response.getPropertyCount() > 2) {
            driverName = response.getProperty(2).toString();
            if (driverName.equals("anyType{}")) {
                driverName = "";
            }
        }

        return new LoginDriverAndVehicleResponse(responseSummary, vehicleName, driverName);
    }

    /**
     * Same outcome as loginDriverAndVehicle but through the LoginLogoutDriverAndVehicle operation,
     * authenticated with a Token hash instead of AppCredentials and sent with SOAP 1.2.
     */
    public static LoginDriverAndVehicleResponse loginLogoutDriverAndVehicle(String licenseplate, String vPass, String imei, String vAppKey, Boolean vLogout, String vPushTk, Double vAppVersion
            , String vAppVersionName) throws IOException, XmlPullParserException, Exception {
        String methodName = "LoginLogoutDriverAndVehicle";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        // Token first, then User, ShiftInfo and Logout: properties are serialised in the order
        // they are added.
        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // ShiftInfo is always sent with a null value, so this method never passes shift data.
        methodRequest.addProperty("ShiftInfo", null);
        methodRequest.addProperty("Logout", vLogout);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        String vehicleName = "";
        // The vehicle name is copied as returned, while the driver name below gets the "anyType{}"
        // mapping, as in loginDriverAndVehicle.
        if (response.getPropertyCount() > 1) {
            vehicleName = response.getProperty(1).toString();
        }

        String driverName = "";
        if (response.getPropertyCount() > 2) {
            driverName = response.getProperty(2).toString();
            if (driverName.equals("anyType{}")) {
                driverName = "";
            }
        }

        return new LoginDriverAndVehicleResponse(responseSummary, vehicleName, driverName);

    }

    /**
     * Sends a free-text message from the driver, authenticated with a Token hash and a UserData
     * block that includes the password. Returns a flat summary.
     */
    public static ResponseSummary sendMessage(String licenseplate, String vPass,
                                              String imei, String pushToken, String message) throws IOException, XmlPullParserException, Exception {
        String methodName = "setMessage";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        // The envelope is created before the request is complete, which is harmless because the
        // mapping and output object are only set before the call.
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData userData = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(userData);
        piUserData.setType(userData.getClass());
        methodRequest.addProperty(piUserData);

        // The message text is sent unchanged; no length or content check happens here.
        methodRequest.addProperty("Message", message);

        sse.addMapping(NAMESPACE, "UserData", userData.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        // A flat summary: the body's position 0 is the status code and position 1 the fault
        // reason.
        ResponseSummary result = new ResponseSummary();
        result.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        result.setFaultReason(response.getProperty(1).toString());

        return result;

    }

    /**
     * Fetches the vehicle's messages in a time window. Returns the nested summary plus an array of
     * messages, or a null array when the reply holds only the summary.
     */
    public static GetVehicleMessagesResponse getVehicleMessages(String licenseplate, String vPass, String imei, String vAppKey, Date timeFrom, Date timeTo) throws IOException, XmlPullParserException, Exception {

        String methodName = "getVehicleMessages";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());
        // Both window bounds use the same pattern and default time zone as the request timestamp,
        // so the service gets them with the local offset attached.
        String timeFromStr = dateFormatter.format(timeFrom);
        String timeToStr = dateFormatter.format(timeTo);

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // Sent as strings, so the service receives the formatted text rather than a typed date.
        methodRequest.addProperty("TimeFrom", timeFromStr);
        methodRequest.addProperty("TimeTo", timeToStr);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        // A reply with only the summary gives a null array instead of an empty one.
        if (response.getPropertyCount() <= 1) {
            // Solo tenemos un resumen
            Log.w(TAG, "No hay datos en el body");
            return new GetVehicleMessagesResponse(responseSummary, null);
        } else {

            // Obtenemos los Mensajes
            SoapObject vehicleMessagesResponse = (SoapObject) response.getProperty(1);
            // An empty list element gives an array of length zero, distinct from the null returned
            // above.
            VehicleMessage messages[] = new VehicleMessage[vehicleMessagesResponse.getPropertyCount()];
            for (int i = 0; i < vehicleMessagesResponse.getPropertyCount(); i++) {
                SoapObject vehicleMessage = (SoapObject) vehicleMessagesResponse.getProperty(i);
                // Each message is read as text at 0, an ISO date-time at 1 and a flag at 2. For
                // example "2024-01-15T10:30:00" parses to a Date, while a malformed date throws
                // out of the method.
                messages[i] = new VehicleMessage(vehicleMessage.getProperty(0).toString(), IsoDate.stringToDate(vehicleMessage.getProperty(1).toString(), IsoDate.DATE_TIME), Boolean.parseBoolean(vehicleMessage.getProperty(2).toString()));
            }
            return new GetVehicleMessagesResponse(responseSummary, messages);

        }


    }

    /**
     * Fetches the services assigned to the vehicle in a time window, authenticated with
     * AppCredentials and UserData. Returns a null array when only the summary comes back.
     */
    public static GetVehicleServicesResponse getVehicleServices(String licenseplate, String vPass, String imei, String vAppKey, Date timeFrom, Date timeTo) throws IOException, XmlPullParserException, Exception {
        String methodName = "getVehicleServices";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());
        String timeFromStr = dateFormatter.format(timeFrom);
        String timeToStr = dateFormatter.format(timeTo);

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);


        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("TimeFrom", timeFromStr);
        methodRequest.addProperty("TimeTo", timeToStr);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        if (response.getPropertyCount() <= 1) {
            // Solo tenemos un resumen
            Log.w(TAG, "No hay datos en el body");
            return new GetVehicleServicesResponse(responseSummary, null);
        } else {

            // Obtenemos los Servicios
            SoapObject vehicleServicesResponse = (SoapObject) response.getProperty(1);
            // Sized from the reply, so the array can be empty but never holds null slots when the
            // loop finishes.
            VehicleService services[] = new VehicleService[vehicleServicesResponse.getPropertyCount()];
            for (int i = 0; i < vehicleServicesResponse.getPropertyCount(); i++) {
                SoapObject vehicleService = (SoapObject) vehicleServicesResponse.getProperty(i);
                VehicleService vh = new VehicleService();

                // Reference and type map "anyType{}" to ""; id and place name are copied exactly
                // as returned.
                vh.setReference(vehicleService.getProperty(0).toString().equals("anyType{}") ? "" : vehicleService.getProperty(0).toString());
                vh.setId(vehicleService.getProperty(1).toString());
                vh.setType(vehicleService.getProperty(2).toString().equals("anyType{}") ? "" : vehicleService.getProperty(2).toString());
                vh.setPlaceName(vehicleService.getProperty(3).toString());
                // The time is parsed as an ISO date-time, and a value in another format throws.
                vh.setTime(IsoDate.stringToDate(vehicleService.getProperty(4).toString(), IsoDate.DATE_TIME));
                vh.setModified(Boolean.parseBoolean(vehicleService.getProperty(5).toString()));
                vh.setCancelled(Boolean.parseBoolean(vehicleService.getProperty(6).toString()));
                // The status text goes through ServiceStatus.fromString, so its handling of
                // unknown values decides the result for codes it does not know.
                vh.setStatus(ServiceStatus.fromString(vehicleService.getProperty(7).toString()));

                services[i] = vh;
            }
            return new GetVehicleServicesResponse(responseSummary, services);

        }
    }

    /**
     * Records a refuelling for the vehicle with liters, amount and a full-tank flag. Returns a
     * flat summary.
     */
    public static ResponseSummary setRefueling(String licenseplate, String vPass, String imei, Double liters, Double amount, Boolean full) throws IOException, XmlPullParserException, Exception {
        String methodName = "setRefueling";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        // The amounts are sent as Double.toString text, for example 40.0 becomes "40.0". A null
        // liters or amount throws NullPointerException before any request is made.
        methodRequest.addProperty("Liters", liters.toString());
        methodRequest.addProperty("Amount", amount.toString());
        // The full-tank flag is passed as a Boolean object, not as text like the two amounts.
        methodRequest.addProperty("Full", full);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        // Flat summary layout, as in sendMessage.
        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;
    }

    /**
     * Fetches the vehicle's refuelings in a time window. Returns a null array when only the
     * summary comes back, otherwise one entry per reply item.
     */
    public static GetVehicleRefuelingsResponse getVehicleRefuelings(String licenseplate, String vPass, String imei, String vAppKey, Date timeFrom, Date timeTo) throws IOException, XmlPullParserException, Exception {
        String methodName = "getVehicleRefuelings";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());
        String timeFromStr = dateFormatter.format(timeFrom);
        String timeToStr = dateFormatter.format(timeTo);

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("TimeFrom", timeFromStr);
        methodRequest.addProperty("TimeTo", timeToStr);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        if (response.getPropertyCount() <= 1) {
            // Solo tenemos un resumen
            Log.w(TAG, "No hay datos en el body");
            return new GetVehicleRefuelingsResponse(responseSummary, null);
        } else {
            // Obtenemos los Servicios de Reposteo
            SoapObject vehicleRefuelingsResponse = (SoapObject) response.getProperty(1);
            // An empty list element gives a zero-length array, not null.
            VehicleRefueling refuelings[] = new VehicleRefueling[vehicleRefuelingsResponse.getPropertyCount()];
            for (int i = 0; i < vehicleRefuelingsResponse.getPropertyCount(); i++) {
                SoapObject vehicleRefueling = (SoapObject) vehicleRefuelingsResponse.getProperty(i);
                VehicleRefueling rf = new VehicleRefueling();

                // Each refuelling is read by position: ISO time at 0, liters at 1, amount at 2,
                // full flag at 3. For example "35.5" at position 1 gives 35.5 liters.
                rf.setTime(IsoDate.stringToDate(vehicleRefueling.getProperty(0).toString(), IsoDate.DATE_TIME));
                rf.setLiters(Double.parseDouble(vehicleRefueling.getProperty(1).toString()));
                rf.setAmount(Double.parseDouble(vehicleRefueling.getProperty(2).toString()));
                rf.setFull(Boolean.parseBoolean(vehicleRefueling.getProperty(3).toString()));

                refuelings[i] = rf;

            }
            return new GetVehicleRefuelingsResponse(responseSummary, refuelings);

        }
    }

    /**
     * Fetches the full detail of one service by id. Unlike the list methods it reads property 1
     * without checking the count, so a reply holding only the summary throws instead of returning
     * a partial result.
     */
    public static GetServiceDetailResponse getServiceDetail(String licenseplate, String vPass, String imei, String vAppKey, String serviceId) throws IOException, XmlPullParserException, Exception {
        String methodName = "getServiceDetail";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", serviceId);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        SoapObject soapResponseSummary = (SoapObject) response.getProperty(0);
        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(soapResponseSummary.getProperty(0).toString()));
        responseSummary.setFaultReason(soapResponseSummary.getProperty(1).toString());

        SoapObject vehicleServiceDetailsResponse = (SoapObject) response.getProperty(1);
        VehicleServiceDetail sd = new VehicleServiceDetail();
        // Running index into the 22 detail fields. It must advance exactly once per field, because
        // every later read depends on it.
        int i = 0;
        // Los campos se leen por posición; "anyType{}" indica un campo vacío
        sd.setReference(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setId(vehicleServiceDetailsResponse.getProperty(i++).toString());
        sd.setType(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setPlaceName(vehicleServiceDetailsResponse.getProperty(i++).toString());
        sd.setTime(IsoDate.stringToDate(vehicleServiceDetailsResponse.getProperty(i++).toString(), IsoDate.DATE_TIME));
        sd.setModified(Boolean.parseBoolean(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setCancelled(Boolean.parseBoolean(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setStatus(ServiceStatus.fromString(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setDescription(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setCustomerName(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setCustomerPhone(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setStreet(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setStreetNumber(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setCity(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setPostalCode(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        sd.setCountry(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        // Longitude comes before latitude in the reply, so swapping these two lines would swap the
        // coordinates.
        sd.setLongitude(Double.parseDouble(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setLatitude(Double.parseDouble(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setPlaceExtraInfo(vehicleServiceDetailsResponse.getProperty(i++).toString().equals("anyType{}") ? "" : vehicleServiceDetailsResponse.getProperty(i - 1).toString());
        // The photo count must be an integer text; the two flags that follow use parseBoolean, so
        // anything but "true" gives false.
        sd.setNumPhotos(Integer.parseInt(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setHasSignature(Boolean.parseBoolean(vehicleServiceDetailsResponse.getProperty(i++).toString()));
        sd.setHasBarCode(Boolean.parseBoolean(vehicleServiceDetailsResponse.getProperty(i++).toString()));

        // Position 21 is the last one read; extra properties after it are ignored.
        return new GetServiceDetailResponse(responseSummary, sd);

    }

    /**
     * Changes a service's status to the value carried by serviceStatusChange, authenticated with
     * AppCredentials and UserData. Returns a flat summary.
     */
    public static ResponseSummary setServiceStatus(String licenseplate, String vPass, String imei, String vAppKey, String serviceId, ServiceStatusChange serviceStatusChange) throws IOException, XmlPullParserException, Exception {
        String methodName = "setVehicleServiceStatus";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", serviceId);
        // The status is sent through getValue, so the enum-like object decides the wire value.
        methodRequest.addProperty("Status", serviceStatusChange.getValue());

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Flat summary at positions 0 and 1 of the body.
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;

    }

    /**
     * Registers a push id for the driver and vehicle, authenticated with a Token hash. Returns a
     * flat summary.
     */
    public static ResponseSummary setFCMRegistration(String licenseplate, String vPass,
                                                     String imei, String pushToken, String idToSet) throws IOException, XmlPullParserException, Exception {
        String methodName = "setFCMRegistration";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData userData = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(userData);
        piUserData.setType(userData.getClass());
        // The mapping is added before the property; either order works as long as both happen
        // before the call.
        sse.addMapping(NAMESPACE, "UserData", userData.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("Id", idToSet);
        // The App element is always this fixed package name, whatever app calls the method.
        methodRequest.addProperty("App", "es.selritia.speedmdt.asgdriver");

        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);
        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Flat summary read from positions 0 and 1 of the body.
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;
    }

    /**
     * Reports an incidence code for a service, authenticated with a Token hash and UserData.
     * Returns a flat summary.
     */
    public static ResponseSummary setVehicleServiceIncidence(String licenseplate, String vPass, String imei, String vAppKey, String vServiceId, int vIncidence) throws IOException, XmlPullParserException, Exception {
        String methodName = "setVehicleServiceIncidence";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        methodRequest.addProperty("Token", (new Token()).getHashToken());

        PropertyInfo piUserData = new PropertyInfo();
        UserData userData = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(userData);
        piUserData.setType(userData.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", vServiceId);
        // The incidence travels as an int, not as text like the refuelling amounts.
        methodRequest.addProperty("Incidence", vIncidence);

        sse.addMapping(NAMESPACE, "UserData", userData.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Flat summary; a reply with fewer than two properties throws.
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;
    }

    /**
     * Uploads a photo for a service as the string given, authenticated with AppCredentials and
     * UserData. Returns a flat summary.
     */
    public static ResponseSummary setVehicleServicePhoto(String licenseplate, String vPass, String imei, String vAppKey, String vServiceId, String vPhoto) throws IOException, XmlPullParserException, Exception {
        String methodName = "setVehicleServicePhoto";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", vServiceId);
        // The photo string is placed in the request unchanged, so its encoding is up to the
        // caller.
        methodRequest.addProperty("Photo", vPhoto);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Flat summary read from positions 0 and 1.
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;

    }

    /**
     * Uploads a signature for a service as the string given, with the same credentials and reply
     * layout as the photo upload.
     */
    public static ResponseSummary setVehicleServiceSignature(String licenseplate, String vPass, String imei, String vAppKey, String vServiceId, String vSign) throws IOException, XmlPullParserException, Exception {
        String methodName = "setVehicleServiceSignature";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", vServiceId);
        // The signature string is sent unchanged, as with the photo.
        methodRequest.addProperty("Signature", vSign);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;
    }

    /**
     * Sends a scanned bar code for a service, with the same credentials and flat reply layout as
     * the photo and signature uploads.
     */
    public static ResponseSummary setVehicleServiceBarCode(String licenseplate, String vPass, String imei, String vAppKey, String vServiceId, String barCode) throws IOException, XmlPullParserException, Exception {
        String methodName = "setVehicleServiceBarCode";
        SoapObject methodRequest = new SoapObject(NAMESPACE, methodName);

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATETIME_PATTERN, Locale.getDefault());
        String utcTime = dateFormatter.format(new Date());

        PropertyInfo piCredentials = new PropertyInfo();
        AppCredentials credentials = new AppCredentials();
        credentials.setAppName(appName_SpeedMDT);
        credentials.setAppKey(vAppKey);
        piCredentials.setName("Credentials");
        piCredentials.setValue(credentials);
        piCredentials.setType(credentials.getClass());
        methodRequest.addProperty(piCredentials);

        PropertyInfo piUserData = new PropertyInfo();
        UserData auth = new UserData(utcTime, imei, vPass, licenseplate);
        piUserData.setName("User");
        piUserData.setValue(auth);
        piUserData.setType(auth.getClass());
        methodRequest.addProperty(piUserData);

        methodRequest.addProperty("ServiceId", vServiceId);
        // The bar code text is sent without any format check.
        methodRequest.addProperty("BarCode", barCode);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "AppCredentials", credentials.getClass());
        sse.addMapping(NAMESPACE, "UserData", auth.getClass());
        sse.dotNet = true;
        sse.setOutputSoapObject(methodRequest);

        HttpTransportSE ht = new HttpTransportSE(URL_WS_SpeedMDT);
        ht.call(NAMESPACE + methodName, sse);

        KvmSerializable response = (KvmSerializable) sse.getResponse();

        ResponseSummary responseSummary = new ResponseSummary();
        // Status code at position 0 and fault reason at position 1 of the body, as in the other
        // upload methods.
        responseSummary.setStatusCode(ResponseStatusCode.fromString(response.getProperty(0).toString()));
        responseSummary.setFaultReason(response.getProperty(1).toString());

        return responseSummary;
    }

}
