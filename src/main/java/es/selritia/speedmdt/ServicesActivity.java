/*
 * Shows the vehicle's services for one selected day as a list, one row per service with its time,
 * place, reference, type and a coloured status. selectedCalendar holds that day. The date picker,
 * its neutral "today" button, onNewIntent and a local REFRESH_ACTION broadcast all change it.
 * After a change, refreshTitleDate writes the day to the action bar, and refreshServices fetches
 * that day's services on a background task and reloads the adapter. The refresh receiver is
 * registered only between onResume and onPause, and each onResume refetches. Tapping a row stores
 * the service id in the SessionManager and opens ServiceDetailActivity.
 */
package es.selritia.speedmdt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.GetVehicleServicesResponse;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.mdtservices.ServiceStatus;
import es.selritia.mdtservices.VehicleService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ServicesActivity extends Activity {
	
	/**
	 * The activity itself, set at construction; it is used for the adapter, dialogs, string
	 * lookups and starting the detail screen.
	 */
	public Context cx = this;
	SessionManager session;
	ServicesArrayAdapter adapter;
	ListView lv;
	/**
	 * An intent with this action, sent through LocalBroadcastManager while this screen is resumed,
	 * resets the shown day to today and reloads the list.
	 */
	public static final String REFRESH_ACTION = "es.selritia.speedmdt.intent.action.REFRESH_SERVICES";
	private DatePickerWithNeutral toDatePickerDialog;
	
	/**
	 * Day whose services are shown. It starts as the current moment and is replaced by a fresh
	 * Calendar whenever the screen resets to today.
	 */
	Calendar selectedCalendar = Calendar.getInstance();
	
	/// Objeto para recoger la señal de cambio en los servicios para refrescarlos.
	private BroadcastReceiver onRefreshReceived = new BroadcastReceiver() {
		 // Resets to today rather than keeping a day picked earlier, then updates the title and
		 // reloads.
		 @Override
	     public void onReceive(Context context, Intent intent) {
				selectedCalendar = Calendar.getInstance();
				refreshTitleDate();
		        refreshServices();
		   }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(this.cx);
		// This must be requested before setContentView or the window rejects it. It enables the
		// title-bar spinner that refreshServices turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_services);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		refreshTitleDate();
		
		lv = (ListView) findViewById(R.id.listView);
		// Together with the observer registered below, this keeps the list scrolled to its last
		// row after each reload.
		lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		adapter = new ServicesArrayAdapter(cx, R.layout.item_service);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> am, View v, int position, long id) {
				// getItemAtPosition goes through the adapter's getItem, so it returns the element
				// of the adapter's own list at that position.
				VehicleService s = (VehicleService) am.getItemAtPosition(position);
				
				// Guardamos el servicio en la sesión.
				session.setServiceId(s.getId());
	 
				// Muestra el detalle del servicio
				Intent i = new Intent(cx, ServiceDetailActivity.class);
				// Only the id reaches the detail screen, and it travels through the session rather
				// than as an intent extra.
				cx.startActivity(i);
			}
		});
		
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Runs after every notifyDataSetChanged, moving the selection to the last row.
				lv.setSelection(adapter.getCount() - 1);
			}
		});
		
		// The dialog starts on the date held when the activity was created, and is moved to the
		// title's date each time the menu opens it.
		toDatePickerDialog = new DatePickerWithNeutral(this.cx, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Cambio selección de fecha
				selectedCalendar.set(year, month, day);
				refreshTitleDate();
				refreshServices();
			}
		}, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Calendar is Serializable, so the selected day survives recreation of the activity.
		// onRestoreInstanceState reads it back under the same key.
		outState.putSerializable("selectedCalendar", selectedCalendar);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate and before onResume, so the title is redrawn for the restored
		// day and the fetch in onResume uses it.
		selectedCalendar = (Calendar) savedInstanceState.getSerializable("selectedCalendar");
		refreshTitleDate();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this newer intent.
		setIntent(intent);
		
		// Si se reinicia el Intent volvemos a la fecha actual.
		selectedCalendar = Calendar.getInstance();
		// The list is not reloaded here, because onResume follows and calls refreshServices with
		// the reset day.
		refreshTitleDate();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (session != null) {
			// Records in the session that the services screen is visible and current; onPause
			// clears both.
			session.setVisibleServices(true);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.SERVICE_ACTIVITY);
		}
		
		// Refrescamos los servicios y escuchamos los avisos de refresco.
		refreshServices();
		// Paired with the unregister call in onPause, so refresh broadcasts are handled only while
		// the screen is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshReceived,
			      new IntentFilter(REFRESH_ACTION));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (session != null) {
			session.setVisibleServices(false);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
		}
		// Dejamos de escuchar los avisos de refresco
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshReceived);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_services, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    
	    switch (id) {
		    case android.R.id.home:
		    	onBackPressed();
		    	return true;
	    	case R.id.action_date_services:
	    		// Moves the dialog to the title's day before showing it. The day may have changed
	    		// through the receiver, the today button or a restore since the dialog was built.
	    		toDatePickerDialog.updateDate(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
	    		toDatePickerDialog.show();
	    		return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}

	@SuppressLint("SimpleDateFormat")
	private void refreshTitleDate()
	{
		// Calendar months are zero-based but the pattern prints them one-based. For example, day 5
		// with month index 2 gives "05/03/" followed by the four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		this.getActionBar().setTitle(sdf.format(selectedCalendar.getTime()));
	}
	
	
	/**
	 * Keeps its own list next to ArrayAdapter's storage. add and clear update both, while getCount
	 * and getItem read only the own list, so items should change only through add and clear.
	 */
	private class ServicesArrayAdapter extends ArrayAdapter<VehicleService> {

		private List<VehicleService> vehicleServiceList = new ArrayList<VehicleService>();

		@Override
		public void add(VehicleService object) {
			vehicleServiceList.add(object);
			super.add(object);
		}
		
		@Override
		public void clear() {
			vehicleServiceList.clear();
			super.clear();
		}
		
		public int getCount() {
			return this.vehicleServiceList.size();
		}

		public VehicleService getItem(int index) {
			return this.vehicleServiceList.get(index);
		}

		public ServicesArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@SuppressLint("SimpleDateFormat")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and looks up its views. The six view fields at the
			// end of the class are scratch references that every call overwrites.
			VehicleService vehicleServiceObj = getItem(position);
			View row;
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.item_service, parent, false);
			serviceText = (TextView) row.findViewById(R.id.service_list_value);
			serviceReference = (TextView) row.findViewById(R.id.service_list_reference);
			serviceTime = (TextView) row.findViewById(R.id.service_list_time);
			serviceStatus = (TextView) row.findViewById(R.id.service_list_status);
			serviceType = (TextView) row.findViewById(R.id.service_list_type);
			serviceStatusBar = row.findViewById(R.id.service_list_status_bar);
			
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			// Only the service's time of day is shown, in 24-hour form, for example "14:05".
			serviceTime.setText(sdf.format(vehicleServiceObj.getTime()));
			serviceText.setText(vehicleServiceObj.getPlaceName());
			serviceReference.setText(vehicleServiceObj.getReference());
			serviceType.setText(vehicleServiceObj.getType());
			
			// Completed, Started, and Pending or Read each paint the status text and the status
			// bar in one shared RGB colour. Read shows the same pending text as Pending. Any other
			// status keeps the layout's own text and colours.
			if (vehicleServiceObj.getStatus() == ServiceStatus.Completed) {
				serviceStatus.setTextColor(Color.rgb(162, 189, 51));
				serviceStatus.setText(getString(R.string.SrvStatus_Completado));
				serviceStatusBar.setBackgroundColor(Color.rgb(162, 189, 51));
			}
			else if (vehicleServiceObj.getStatus() == ServiceStatus.Started) {
				serviceStatus.setTextColor(Color.rgb(239, 139, 44));
				serviceStatus.setText(getString(R.string.SrvStatus_Iniciado));
				serviceStatusBar.setBackgroundColor(Color.rgb(239, 139, 44));
			}
			else if (vehicleServiceObj.getStatus() == ServiceStatus.Pending || vehicleServiceObj.getStatus() == ServiceStatus.Read) {
				serviceStatus.setTextColor(Color.rgb(192, 46, 29));
				serviceStatus.setText(getString(R.string.SrvStatus_Pendiente));
				serviceStatusBar.setBackgroundColor(Color.rgb(192, 46, 29));
			}
			
			return row;
		}
		
		private TextView serviceText;
		private TextView serviceReference;
		private TextView serviceTime;
		private TextView serviceStatus;
		private TextView serviceType;
		private View serviceStatusBar;
	}
	
	
	public class DatePickerWithNeutral extends DatePickerDialog {
		public DatePickerWithNeutral(Context context, OnDateSetListener onDateSetListener, int year, int month, int day) {
			super(context, 0, onDateSetListener, year, month, day);
			// The today button bypasses the date-set listener. It resets the day itself, updates
			// the title and list, and moves the picker to the same day so reopening it shows
			// today.
			setButton(BUTTON_NEUTRAL, cx.getString(R.string.Msg_Today), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedCalendar = Calendar.getInstance();
					refreshTitleDate();
					refreshServices();
					updateDate(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
					dialog.dismiss();
				}
			});
		}
	}
	
	
	private void refreshServices() {
		AsyncTask<Void, String, ResponseSummary> refreshServicesTask = new AsyncTask<Void, String, ResponseSummary>() {
			// Written by doInBackground and read in onPostExecute; it stays null when the call
			// throws.
			VehicleService[] vServicesList;
			// The day is read here, on the UI thread that changes selectedCalendar.
			Date day = selectedCalendar.getTime();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shows the spinner enabled by requestWindowFeature in onCreate; onPostExecute
				// hides it.
				setProgressBarIndeterminateVisibility(true);
			}
			
			@Override
			protected ResponseSummary doInBackground(Void... params) {
				try {
					// The same day is passed as both bounds, so one call fetches the services of
					// the selected day only.
					GetVehicleServicesResponse response = Call.getVehicleServices(
							session.getVehicleLogin(), session.getDriverLogin(), 
							session.getDeviceIMEI(), session.getCredentialsKey(),
							day, day);

					ResponseSummary res = response.getResponseSummary();
					vServicesList = response.getResults();
					return res;
				} catch (IOException e) {
					// Each failure becomes a ServerError summary carrying a localized message.
					// This way onPostExecute always receives a summary to show. The specific
					// catches must stay ahead of the general Exception catch.
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				} catch (Exception e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}
			}
			
			@Override
			protected void onPostExecute(ResponseSummary result) {
				setProgressBarIndeterminateVisibility(false);
				// The status is compared by its string value. Any value other than "Success" opens
				// the error dialog and leaves the rows already shown unchanged.
				if (!result.getStatusCode().getValue().equals("Success")) {
					// Mostremos la información del error en un diálogo.
					Dialog dialog = CreateDialog(cx, getString(R.string.MsgErr_Title), result.getFaultReason());
					// A screen already destroyed has no window left to show it on.
					if (!isDestroyed())
						dialog.show();
				}
				
				else {
					// Both branches clear the adapter first, so a successful call with no results
					// empties the list instead of keeping the previous day's rows.
					if (vServicesList != null && vServicesList.length > 0)  {
						adapter.clear();
						for (VehicleService service : vServicesList) {
							adapter.add(service);
						}
						adapter.notifyDataSetChanged();
					}
					else {
						adapter.clear();
						adapter.notifyDataSetChanged();
					}
				}
				
			}
		};
		refreshServicesTask.execute();
	}
	
	
	// Permite crear un Dialog en cualquier punto dentro de esta Activity
	private static Dialog CreateDialog(Context context, String title, String msg) {
		// Being static, it takes the context as a parameter. It only builds the dialog, and the
		// caller decides whether to show it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(context.getString(R.string.Msg_Aceptar),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		return builder.create();
	}	
	
}
