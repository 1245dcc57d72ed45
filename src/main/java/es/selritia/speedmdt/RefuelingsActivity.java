/*
 * Shows the vehicle refuelings recorded on one chosen day and lets the driver add a new one. The
 * day lives in selectedCalendar; the action bar title, the date picker and each reload all read
 * it, and a broadcast, a new intent or the picker's neutral button reset it to today.
 * refreshRefuelings fetches the day's rows in the background and refills the adapter, whose
 * observer then scrolls to the last row. The add dialog parses liters, amount and the full flag
 * into fields, and addRefueling sends them and reloads the list once the save succeeds.
 */
package es.selritia.speedmdt;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.GetVehicleRefuelingsResponse;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.mdtservices.VehicleRefueling;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fields here are shared between the UI callbacks and the background tasks, which read them when
 * they run rather than receiving them as parameters.
 */
public class RefuelingsActivity extends Activity {

	SessionManager session;
	public Context cx = this;
	/**
	 * The day being listed; it is replaced rather than mutated by the refresh broadcast,
	 * onNewIntent and the neutral button, but mutated in place by onDateSet.
	 */
	Calendar selectedCalendar = Calendar.getInstance();
	ListView lv;
	/**
	 * Hand the parsed dialog input to addRefueling's background task; they hold whatever the last
	 * accepted dialog set.
	 */
	Double litersRefueling;
	Double amountRefueling;
	Boolean fullRefueling;
    EditText txtLiters;
    EditText txtAmount;
    CheckBox chkFull;

    RefuelingsArrayAdapter adapter;

    public static final String REFRESH_ACTION = "es.selritia.speedmdt.intent.action.REFRESH_REFUELINGS";
    /**
     * Active only between onResume and onPause, so a refresh broadcast sent while the screen is
     * hidden is not seen here; the reload in onResume covers that case instead.
     */
    private BroadcastReceiver onRefreshReceived = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			selectedCalendar = Calendar.getInstance();
			refreshTitleDate();
			refreshRefuelings();
		}
    	
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		session = new SessionManager(cx);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_refuelings);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		refreshTitleDate();
		
		lv = (ListView) findViewById(R.id.listView);
        // Together with the observer below, this keeps the newest rows in view as the list grows.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new RefuelingsArrayAdapter(cx, R.layout.item_refueling);
        lv.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver(){
        	@Override
        	public void onChanged(){
        		super.onChanged();
        		// Runs after every notifyDataSetChanged, so each reload or save ends with the last
        		// refueling selected.
        		lv.setSelection(adapter.getCount()-1);
        	}
        });
        
        // The picker starts on the date held when the activity was created, and is moved to the
        // title's date each time the menu opens it; the neutral button moves it back to today.
        toDatePickerDialog = new DatePickerWithNeutral(cx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int day) {
				selectedCalendar.set(year, month, day);
				refreshTitleDate();
				refreshRefuelings();
			}
		}, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
				selectedCalendar.get(Calendar.DAY_OF_MONTH));

	}
	
	@Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The key must match the one read in onRestoreInstanceState, or a rotated screen falls
        // back to today.
        state.putSerializable("selectedCalendar", selectedCalendar);
    }

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // This runs after onCreate and before onResume, so the title is corrected here and the
        // reload in onResume already uses the restored day.
        selectedCalendar = (Calendar) state.getSerializable("selectedCalendar");
        refreshTitleDate();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return this newer intent rather than the one that first started the
		// activity.
		setIntent(intent);
		// Only the title is updated here; the list reloads in onResume, which follows a new
		// intent.
		selectedCalendar = Calendar.getInstance();
		refreshTitleDate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this screen as the open one while visible, and onPause clears it again.
		if (session != null){
			session.setVisibleServices(true);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.REFUELINGS_ACTIVITY);
		}
		// Every resume, the first one included, fetches the current day's rows.
		refreshRefuelings();
		// Paired with the unregister in onPause; the two calls must stay balanced across the
		// lifecycle.
		LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshReceived, new IntentFilter(REFRESH_ACTION));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (session != null){
			session.setVisibleServices(false);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshReceived);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_refuelings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_refueling:
			showAddRefuelingDialog();
			return true;
		case R.id.action_date_refuelings:
			// The picker is built once in onCreate, so it is moved to the current day before each
			// show.
			toDatePickerDialog.updateDate(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
			toDatePickerDialog.show();
			// show() does not wait for a choice, so this reload uses the day held before the pick;
			// choosing a date triggers its own reload through onDateSet.
			refreshRefuelings();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private DatePickerWithNeutral toDatePickerDialog;

	// Date picker with a neutral button that jumps back to today
	public class DatePickerWithNeutral extends DatePickerDialog {

		public DatePickerWithNeutral(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			// Theme id 0 leaves the dialog on the default theme; the neutral button is added after
			// the base dialog is set up.
			super(context, 0, callBack, year, monthOfYear, dayOfMonth);
			setButton(
					BUTTON_NEUTRAL,
					cx.getString(R.string.Msg_Today),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedCalendar = Calendar.getInstance();
							refreshTitleDate();
							refreshRefuelings();
							// Keeps the picker's wheels in step with the reset day, so reopening
							// it starts at today.
							updateDate(selectedCalendar.get(Calendar.YEAR),selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
							dialog.dismiss();
						}
					});
		}
	}
	
	/**
	 * Builds the add dialog; only the positive button acts, and any input it rejects opens an
	 * error dialog instead of saving.
	 */
	private void showAddRefuelingDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cx);
		alertDialogBuilder.setTitle(getString(R.string.Rfl_Add_Title));
		
		LayoutInflater inflater = LayoutInflater.from(cx);
		
		final View alertView = inflater.inflate(R.layout.alertview_refuelings, null);
		
		alertDialogBuilder.setView(alertView);


		alertDialogBuilder
				.setNegativeButton(R.string.Rfl_Add_Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								Log.e("negative", "Negative button was clicked");
							}
						})
				.setPositiveButton(R.string.Rfl_Add_Add,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int id) {
								txtLiters = (EditText)alertView.findViewById(R.id.input_liters);
								txtAmount = (EditText)alertView.findViewById(R.id.input_amount);
								chkFull = (CheckBox)alertView.findViewById(R.id.input_full);
										
					            // Both liters and amount must be non-empty before parsing; the
					            // full checkbox may be left unchecked. A decimal comma reads as a
					            // point, and text that is still no number is asked again.
					            if (txtLiters.getText().toString().length() > 0 && txtAmount.getText().toString().length() > 0) {	
					            	try {
					            		// replace swaps every comma, so "12,5" becomes 12.5, while
					            		// "1,234,5" becomes "1.234.5", fails to parse and lands in
					            		// the catch below.
					            		litersRefueling = Double.parseDouble(txtLiters.getText().toString().replace(',', '.'));
					            		amountRefueling = Double.parseDouble(txtAmount.getText().toString().replace(',', '.'));
					            		fullRefueling = chkFull.isChecked();
					            		// The three fields must be set before this call, because
					            		// the background task reads them when it runs.
					            		addRefueling();
					            	} catch (NumberFormatException e) {
					            		CreateDialog(cx, getString(R.string.MsgErr_Title),getString(R.string.MsgErr_NoLogin)).show();
					            	}
					            } else {
					            	CreateDialog(cx, getString(R.string.MsgErr_Title),getString(R.string.MsgErr_NoLogin)).show();
					            }
							}
						});

		AlertDialog ad = alertDialogBuilder.create();

		ad.show(); 	}
		
	private void refreshTitleDate() {
		
		// The pattern pads day and month to two digits and shows a four-digit year, in the
		// device's default locale.
		getActionBar()
		.setTitle(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
				.format(selectedCalendar.getTime()));
	}

	/**
	 * Each call starts a new task; the list is filled only when the background result arrives on
	 * the UI thread.
	 */
	private void refreshRefuelings() {
		new AsyncTask<Void, String, ResponseSummary>() {
			
			VehicleRefueling[] vRefuelingsList;
			// Read here, on the UI thread that changes the date, not in doInBackground.
			Date day = selectedCalendar.getTime();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(Void... params) {

				try {
					// The same day is passed as both bounds, so the query covers exactly the
					// selected day.
					GetVehicleRefuelingsResponse getVehicleRefuelingsResponse = Call.getVehicleRefuelings(session.getVehicleLogin(), session.getDriverLogin(), session.getDeviceIMEI(), session.getCredentialsKey(), day, day); 
					ResponseSummary responseSummary =  getVehicleRefuelingsResponse.getResponseSummary();
					// Stored in the task's field so onPostExecute, which gets only the summary,
					// can read the rows.
					vRefuelingsList = getVehicleRefuelingsResponse.getResults();

					return responseSummary;
				} catch (IOException e) {
					e.printStackTrace();
					// Each failure kind becomes a ServerError summary carrying its own localized
					// message, which onPostExecute then shows as the fault reason.
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}catch (Exception e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}

			}

			@Override
			protected void onPostExecute(final ResponseSummary result) {
				setProgressBarIndeterminateVisibility(false);

				// Only a status value of exactly "Success" fills the list. Any other status,
				// including the ServerError summaries built above, shows the fault reason (unless
				// the screen is already destroyed) and leaves the rows as they were.
				if (result.getStatusCode().getValue().equals("Success")) {
					// A null and an empty result both end with a cleared list and one notify,
					// which still fires the scroll observer.
					if (vRefuelingsList!=null && vRefuelingsList.length>0) {
		                adapter.clear();
		                for (VehicleRefueling r : vRefuelingsList) {
		                	adapter.add(r);
		                }
		                adapter.notifyDataSetChanged();
					} else {
		                adapter.clear();
		                adapter.notifyDataSetChanged();
					}

				} else if (!isDestroyed()) {

					CreateDialog(cx, getString(R.string.MsgErr_Title),
							result.getFaultReason()).show();
				}

			}

		}.execute();
	}
	
	/**
	 * Sends liters, amount and the full flag with the session's vehicle, driver and device; no
	 * date is passed.
	 */
	private void addRefueling() {
		new AsyncTask<String, String, ResponseSummary>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected ResponseSummary doInBackground(String... par) {

				try {
					Log.e("liters", "Liters: " + litersRefueling);
					Log.e("amount", "Amount " + amountRefueling);
					Log.e("full", "Full " + fullRefueling);
					// The service summary is returned as is, so its status decides whether the
					// list reloads.
					return Call.setRefueling(session.getVehicleLogin(), session.getDriverLogin(), session.getDeviceIMEI(), litersRefueling, amountRefueling, fullRefueling); 
					
				} catch (IOException e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));
				}catch (Exception e) {
					e.printStackTrace();
					return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
				}

			}

			@Override
			protected void onPostExecute(ResponseSummary result) {
				setProgressBarIndeterminateVisibility(false);			
				// A failed save shows its fault reason (unless the screen is gone); a saved one
				// reloads the list.
				if (!result.getStatusCode().getValue().equals("Success")) {
					if (!isDestroyed())
						CreateDialog(cx, getString(R.string.MsgErr_Title), result.getFaultReason()).show();
				} else
					refreshRefuelings();
			}

		}.execute();
	}

	/**
	 * Builds but does not show the dialog; each caller calls show() itself, and its single button
	 * only dismisses it.
	 */
	private static Dialog CreateDialog(Context context, String title,
			String message) {
		return new AlertDialog.Builder(context)
				.setIcon(R.drawable.ic_action_warning).setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getString(R.string.Msg_Aceptar),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
	}
	
	   /**
	    * Keeps its own list next to ArrayAdapter's storage; add and clear update both, while
	    * getCount and getItem read only the own list, so rows must be changed through these
	    * overrides.
	    */
	   private class RefuelingsArrayAdapter extends ArrayAdapter<VehicleRefueling> {


	    	/**
	    	 * Shared by all rows; after getView returns they point at the most recently built row
	    	 * only.
	    	 */
	    	private TextView refuelingLiters, refuelingAmount, refuelingFull, refuelingTime;
	    	private View refuelingStatusBar;
	    	
	        private List<VehicleRefueling> vehicleRefuelingList = new ArrayList<VehicleRefueling>();

	        public RefuelingsArrayAdapter(Context context, int textViewResourceId) {
	            super(context, textViewResourceId);
	        }

	        @Override
	        public void add(VehicleRefueling object) {
	            vehicleRefuelingList.add(object);
	            super.add(object);
	        }


	        @Override
	        public void clear() {
	        	vehicleRefuelingList.clear();
	        	super.clear();
	        }

	        @Override
	        public int getCount() {
	            return this.vehicleRefuelingList.size();
	        }

	        @Override
	        public VehicleRefueling getItem(int index) {
	            return this.vehicleRefuelingList.get(index);
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            VehicleRefueling vehicleRefueling = getItem(position);
	            View row = null;
	            
	            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A new row is inflated on each call and convertView is not reused, so no state
	            // carries over from a recycled row.
	            row = inflater.inflate(R.layout.item_refueling, parent, false);
	            
	            refuelingLiters  = (TextView) row.findViewById(R.id.refueling_list_liters);
	            refuelingAmount  = (TextView) row.findViewById(R.id.refueling_list_amount);
	            refuelingFull = (TextView) row.findViewById(R.id.refueling_list_full);
	            refuelingTime  = (TextView) row.findViewById(R.id.refueling_list_time);
	            refuelingStatusBar = row.findViewById(R.id.refueling_list_status_bar);

	            
	            // Double.toString prints 12.5 as "12.5", followed by the localized unit label.
	            refuelingLiters.setText(Double.toString(vehicleRefueling.getLiters()) + " " + getString(R.string.Rfl_Liters));
	            refuelingAmount.setText(Double.toString(vehicleRefueling.getAmount()) + " " + getString(R.string.Rfl_Amount));
	            // The branch below always replaces this text, either with the full label or with
	            // an empty string.
	            refuelingFull.setText(Boolean.toString(vehicleRefueling.isFull()));
	            
				// Shows only hour and minute on a 24-hour clock, since every row is from the same
				// day.
				SimpleDateFormat spdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
	            refuelingTime.setText(spdf.format(vehicleRefueling.getTime()));
	            
	            // Full refuelings get green label text and a green bar; the others show no label
	            // and a grey bar.
	            if (vehicleRefueling.isFull()) {
	            	refuelingFull.setText(getString(R.string.Rfl_Full));
	            	refuelingFull.setTextColor(Color.rgb(162, 189, 51));
	            	refuelingStatusBar.setBackgroundColor(Color.rgb(162, 189, 51));
	            } else {
	            	refuelingFull.setText("");
	            	refuelingStatusBar.setBackgroundColor(Color.rgb(192,192,192));
	            }

	            return row;
	        }
	    }

}
