/*
 * Shows a chat-style list of the messages exchanged with the vehicle on one selected day, and lets
 * the driver send new messages. Loading and sending each run in an AsyncTask: the network call
 * happens in doInBackground, and the list, dialogs and title are updated in onPostExecute. The
 * selectedCalendar field is shared state. The date picker, the Today button, the refresh
 * broadcast, onNewIntent and a successful send all change it, and each then refreshes the title
 * and, except for onNewIntent, reloads the list. The refresh receiver and the session visibility
 * flags are active only between onResume and onPause.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.selritia.mdtservices.Call;
import es.selritia.mdtservices.GetVehicleMessagesResponse;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.ResponseSummary;
import es.selritia.mdtservices.VehicleMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class MessagesActivity extends Activity implements View.OnClickListener {
	
		/**
		 * Local broadcast action; while this screen is resumed, receiving it jumps to today and
		 * reloads.
		 */
		public static final String REFRESH_ACTION = "es.selritia.speedmdt.intent.action.REFRESH_MESSAGES";
	    public Context cx=this;
		MessagesArrayAdapter adapter;
		ListView lv;
		/**
		 * The day whose messages are listed and shown as the action bar title. It is passed as
		 * both the start and the end of the query.
		 */
		Calendar selectedCalendar = Calendar.getInstance();
		SessionManager session;
		private DatePickerWithNeutral toDatePickerDialog;
		
		/**
		 * Registered only while resumed, so broadcasts sent while the screen is paused are not
		 * seen here; the next onResume reloads anyway.
		 */
		private BroadcastReceiver onRefreshReceived=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				selectedCalendar = Calendar.getInstance();
				refreshTitleDate();
				refreshMessages();
			}
		};
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			session= new SessionManager(cx);
			
			// Must be called before setContentView, which is why it comes first; otherwise the
			// platform throws.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.activity_messages);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			refreshTitleDate();
			
			ImageButton sendMessageButton=(ImageButton)findViewById(R.id.button_sendmessage);
			sendMessageButton.setOnClickListener(this);
			
			EditText etMessage=(EditText)findViewById(R.id.edit_message);
			etMessage.setOnFocusChangeListener(new MyFocusChangeListener());
			lv = (ListView)findViewById(R.id.listView);
			// Keeps the list scrolled to the newest message whenever items are added.
			lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			// The layout id only satisfies the ArrayAdapter constructor; getView inflates its own
			// left or right row layout for each message.
			adapter = new MessagesArrayAdapter(cx,R.layout.item_message_left);
			lv.setAdapter(adapter);
			// Each data change jumps to the last row. With an empty list this calls
			// setSelection(-1).
			adapter.registerDataSetObserver(new DataSetObserver() {
			    public void onChanged() {
			        super.onChanged();
			        lv.setSelection(adapter.getCount() - 1);
			    }
			});
			
			// The picker's month is zero-based, which matches Calendar.set, so the values pass
			// straight through. This mutates the current selectedCalendar in place.
			DatePickerDialog.OnDateSetListener fromDateDialogListener = new DatePickerDialog.OnDateSetListener() {
	            @Override
	            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	            	selectedCalendar.set(year, monthOfYear, dayOfMonth);
	            	refreshTitleDate();	            	
					refreshMessages();
	            }
	            
	        };
	        
	        // Built once, with the date current at onCreate. Only the Today button moves the
	        // picker afterwards; other resets to today leave it showing its last date.
	        toDatePickerDialog = new DatePickerWithNeutral(cx, fromDateDialogListener, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
		}
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Calendar is Serializable, so the selected day survives recreation. The restore below
			// only retitles; the reload happens in the following onResume.
			outState.putSerializable("selectedCalendar", selectedCalendar);
			
		}
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
			selectedCalendar=(Calendar) savedInstanceState.getSerializable("selectedCalendar");
			refreshTitleDate();
			
		}
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			setIntent(intent);
			// Resets to today without loading; the list is fetched by the onResume that follows.
			selectedCalendar = Calendar.getInstance();
			refreshTitleDate();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			if (session!=null)
			{
				// Marks this screen as visible and current while in the foreground; onPause clears
				// both flags.
				session.setVisibleMessages(true);
				session.setActividadActualAbierta(SessionManager.ActividadesApps.MESSAGES_ACTIVITY);
			}
			
			refreshMessages();
			
			// This is paired with the unregister in onPause. Moving either call to a different
			// lifecycle method would leak the receiver or make the unregister fail.
			LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshReceived, new IntentFilter(REFRESH_ACTION));	
			
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			if (session!=null)
				{
					session.setVisibleMessages(false);
					session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
				}
			
			LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshReceived);	
		}
		
		@Override
		public void onClick(View v) {
			EditText etMessage=(EditText)findViewById(R.id.edit_message);
			String message=etMessage.getText().toString();
			// Only empty text is ignored; whitespace-only text is still sent.
			if (message.length()>0){
				sendMessage(message);
			}
			
			
		}
		
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_messages, menu);
			return super.onCreateOptionsMenu(menu);
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			int id=item.getItemId();
			
			switch (id){
			 case android.R.id.home:
				// The action bar's up arrow behaves like the back key.
				onBackPressed();
				return true;
			case R.id.action_date_messages:
				
				toDatePickerDialog.show();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
			}

		}
		
		private void refreshTitleDate()
		{
			// Two-digit day and month with a four-digit year, in the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
			
			getActionBar().setTitle(sdf.format(selectedCalendar.getTime()));
		}
		
		private void refreshMessages()
		{
			new AsyncTask<Void, String, ResponseSummary>(){

				// Filled in doInBackground and read in onPostExecute; it stays null when the call
				// throws.
				VehicleMessage[] vMessagesList;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					setProgressBarIndeterminateVisibility(true);
				}
				
				@Override
				protected ResponseSummary doInBackground(Void... params){
					try {
						
						 // The same instant is sent as both bounds, so the server decides how a
						 // single day is covered.
						 GetVehicleMessagesResponse response=Call.getVehicleMessages(session.getVehicleLogin(), session.getDriverLogin(),session.getDeviceIMEI(), session.getCredentialsKey(), selectedCalendar.getTime(),selectedCalendar.getTime());
						
						ResponseSummary responseSummary= response.getResponseSummary();
						 vMessagesList=response.getResults();
						return responseSummary;
					} catch (IOException e) {
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_IOExcepcion));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Parser));
					} catch (Exception e){
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Excepcion));
					}
				
				}
					
				@Override
				protected void onPostExecute(ResponseSummary result) {
					MessagesActivity.this.setProgressBarIndeterminateVisibility(false);
					// Any status other than "Success" shows the fault reason (unless the screen is
					// already destroyed) and leaves the current list untouched.
					if (!(result.getStatusCode().getValue()).equals("Success"))
				        {
				        	Dialog d=MessagesActivity.CreateDialog(cx, getString(R.string.MsgErr_Title), result.getFaultReason());
							if (!isDestroyed())
								d.show();
				        }
				        else
				        {
				        	// A null or empty result still clears the list, so a day with no
				        	// messages shows nothing rather than the previous day's rows.
				        	if (vMessagesList!=null && vMessagesList.length>0)
				    		{
				    			// clear and add go through the overrides below, which keep the
				    			// adapter's private copy in step with ArrayAdapter's own list.
				    			adapter.clear();
				    			for (VehicleMessage vm:vMessagesList)
				    			{
				    				adapter.add(vm);
				    			}
				    			adapter.notifyDataSetChanged();
				    		}
				    		else
				    		{
				    			adapter.clear();
				    			adapter.notifyDataSetChanged();
				    		}
				        }
				}
				
			}.execute();
		}
		
		private void sendMessage(String message)
		{
			// The text passed to execute arrives as params[0].
			new AsyncTask<String, String, ResponseSummary>(){
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					setProgressBarIndeterminateVisibility(true);
				}
				
				
				@Override
				protected ResponseSummary doInBackground(String... params){
					try {
						
						 return Call.sendMessage(session.getVehicleLogin(), session.getDriverLogin(),session.getDeviceIMEI(), session.getCredentialsKey(), params[0]);
						 						 
					} catch (IOException e) {
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_IOExcepcion));
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Parser));
					} catch (Exception e){
						e.printStackTrace();
						return new ResponseSummary(ResponseStatusCode.ServerError,cx.getString(R.string.MsgErr_Excepcion));
					}
				
				}
				
				@Override
				protected void onPostExecute(ResponseSummary result) {
					MessagesActivity.this.setProgressBarIndeterminateVisibility(false);
					// Errors are handled the same way as when loading.
					if (!(result.getStatusCode().getValue()).equals("Success"))
				        {
				        	Dialog d=MessagesActivity.CreateDialog(cx, getString(R.string.MsgErr_Title), result.getFaultReason());
							if (!isDestroyed())
								d.show();
				        }
				        else
				        {
				        	// On success the input is emptied, the keyboard is hidden, and the
				        	// view jumps to today and reloads the day.
				        	EditText editMessage=(EditText)findViewById(R.id.edit_message);
				        	editMessage.setText("");
				        	
				        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        	imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
				        	selectedCalendar = Calendar.getInstance();
				        	refreshTitleDate();
				        	refreshMessages();
				        }
				}
				
			}.execute(message);
		}

		/**
		 * getCount and getItem read a private list, not ArrayAdapter's storage. Only add and clear
		 * update both lists, so other mutators such as addAll, insert or remove would leave the
		 * shown rows unchanged.
		 */
		private class MessagesArrayAdapter extends ArrayAdapter<VehicleMessage>{
			/**
			 * These are overwritten on every getView call and hold only the most recently built
			 * row.
			 */
			private TextView messageText;
			private TextView messageTime;
			private List<VehicleMessage> vehicleMessageList = new ArrayList<VehicleMessage>();
			
			@Override
			public void add(VehicleMessage object){
				 vehicleMessageList.add(object);
		         super.add(object);
			}
			
			@Override
			public void clear(){
				vehicleMessageList.clear();
				super.clear();
			}
			
			@Override
			public int getCount() { 
			   return this.vehicleMessageList.size();
			}
			 
			@Override
			public VehicleMessage getItem(int index) {
			   return this.vehicleMessageList.get(index);
			}
			
			public MessagesArrayAdapter(Context context, int textViewResourceId){				
				super(context,textViewResourceId);				
			}
						
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is never reused; each call inflates a fresh row. Messages not from
				// the vehicle use the left layout, and messages from the vehicle use the right
				// one.
				View row = null;
				VehicleMessage message=getItem(position);
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				        Context.LAYOUT_INFLATER_SERVICE);
				
				if (!message.getFromVehicle()){
					row=inflater.inflate(R.layout.item_message_left, parent,false);
					
				} else {
					row=inflater.inflate(R.layout.item_message_right, parent,false);
				}
				messageText =(TextView)row.findViewById(R.id.message_list_value);
				messageTime=(TextView)row.findViewById(R.id.message_list_time);
				
				// Each row shows only hours and minutes, because the day is already in the title.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.getDefault());
				messageTime.setText(sdf.format(message.getTime()));
				messageText.setText(message.getText());
				
				
				
				return row;		
				
			}
		}
		
		/**
		 * A date picker with an extra neutral button that jumps to today.
		 */
		public class DatePickerWithNeutral extends DatePickerDialog {
	        public DatePickerWithNeutral(Context context,
	                DatePickerDialog.OnDateSetListener listener, int year, int month,
	                int day) {
	            // Theme 0 means the default dialog theme.
	            super(context, 0, listener, year, month, day);
	            this.setButton(DatePickerDialog.BUTTON_NEUTRAL, cx.getString(R.string.Msg_Today),
	            		new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resets to today and reloads, then moves the picker to today so the next
						// time it opens it starts from the shown day.
						selectedCalendar = Calendar.getInstance();
		            	refreshTitleDate();	            	
						refreshMessages();
						
						DatePickerWithNeutral.this.updateDate(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
						
						dialog.dismiss();
						
					}
				});
	        }
		}


		/**
		 * Static, so it works from any context. The single accept button just dismisses the
		 * dialog.
		 */
		private static Dialog CreateDialog(Context cx, String title, String message){
			return new AlertDialog.Builder(cx)
	 	 .setIcon(R.drawable.ic_action_warning)
	 	 .setTitle(title)
	 	 .setMessage(message)
	 	 .setPositiveButton(cx.getString(R.string.Msg_Aceptar),new DialogInterface.OnClickListener() {
	  
	  		public void onClick(DialogInterface dialog, int which) {
	  			dialog.dismiss();
	  		}  
	  		}).create();
		}
		
		/**
		 * Hides the soft keyboard when the message field loses focus.
		 */
		private class MyFocusChangeListener implements View.OnFocusChangeListener {
		    public void onFocusChange(View v, boolean hasFocus){

		        // The id check keeps the hiding limited to the message field, even if this
		        // listener were attached to other views.
		        if(v.getId() == R.id.edit_message && !hasFocus) {

		            InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		    }
		}
}
