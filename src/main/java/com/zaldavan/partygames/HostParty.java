/*
 * Lets a user create a new party or edit an existing one, then sends it to a web service. The
 * intent supplies user JSON and, for editing, party JSON; onCreate fills the form from that party
 * or from the current date and time, and tapping a date or time field opens a picker seeded from
 * that field's own text. Saving a new party first checks its code with ValidateCodeTask, retrying
 * generated codes until one is free, then posts it through SavePartyTask; editing posts through
 * UpdatePartyTask. Each task's onPostExecute hands the reply to a handler on the UI thread, which
 * stops the progress spinner and finishes with RESULT_OK on success.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldavan.common.ui.ProgressBarUtil;
import com.zaldavan.common.util.DateUtil;
import com.zaldavan.common.util.StringUtil;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form's text fields are the only store of the chosen dates and times: the pickers, getTime,
 * getPartyDate and generateCode all parse the displayed text back, so the short formats must
 * round-trip through DateUtil.
 */
public class HostParty extends Activity {

    TextView codeTextView;
    TextView nameTextView;
    TextView venueTextView;
    TextView partyDateTextView;
    TextView startTimeTextView;
    TextView endTimeTextView;
    TextView startDateTextView;
    TextView endDateTextView;
    /**
     * Parsed from the USER_INFO_JSON extra; only its "id" is read, and it is sent as the owner
     * when a new party is saved.
     */
    JSONObject userInfo;
    /**
     * Non-null only when PARTY_INFO_JSON carried a value; it puts the screen in edit mode, where
     * save calls updateParty instead of saveParty.
     */
    JSONObject partyInfo;

    /**
     * Intent extra keys under which a caller passes the user and party objects as JSON text.
     */
    public static final String USER_INFO_JSON = "USER_INFO_JSON";
    public static final String PARTY_INFO_JSON = "PARTY_INFO_JSON";
    /**
     * True when the user typed the code, so a taken code is reported instead of being extended and
     * retried.
     */
    boolean codeProvided = false;
    /**
     * Code currently being validated and later saved; for a generated code it grows with each
     * retry.
     */
    String partyCode;
    /**
     * Suffix appended to a generated code on its next collision; saveParty resets it to 1.
     */
    int generatedCodeCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView so the window can show the indeterminate
        // progress indicator that ProgressBarUtil toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.host_party);
        codeTextView = (TextView) findViewById(R.id.code);
        nameTextView = (TextView) findViewById(R.id.name);
        venueTextView = (TextView) findViewById(R.id.venue);
        partyDateTextView = (TextView) findViewById(R.id.partyDate);
        startTimeTextView = (TextView) findViewById(R.id.startTime);
        endTimeTextView = (TextView) findViewById(R.id.endTime);
        startDateTextView = (TextView) findViewById(R.id.startDate);
        endDateTextView = (TextView) findViewById(R.id.endDate);

        String userInfoStr = getIntent().getStringExtra(USER_INFO_JSON);
        String partyInfoStr = getIntent().getStringExtra(PARTY_INFO_JSON);
        try{
            userInfo = new JSONObject(userInfoStr);
            // A missing or empty party extra leaves partyInfo null and the form in create mode.
            if(StringUtil.hasValue(partyInfoStr)) {
                partyInfo = new JSONObject(partyInfoStr);
            }
            if(partyInfo != null) {
                codeTextView.setText(partyInfo.getString("Code"));
                // The code is what the update request sends to identify the party, so it cannot be
                // changed while editing.
                codeTextView.setEnabled(false);
                nameTextView.setText(partyInfo.getString("Name"));
                venueTextView.setText(partyInfo.getString("Venue"));
                // Server date strings are converted to the short display formats; the start and
                // end date fields reuse the StartTime and EndTime timestamps, keeping only their
                // date part.
                partyDateTextView.setText(DateUtil.formatDateShort(DateUtil.parseDateByFormat(partyInfo.getString("Date"), "yyyy-MM-dd")));
                startTimeTextView.setText(DateUtil.formatTimeShort(DateUtil.parseDateByFormat(partyInfo.getString("StartTime"), "yyyy-MM-dd HH:mm:ss")));
                endTimeTextView.setText(DateUtil.formatTimeShort(DateUtil.parseDateByFormat(partyInfo.getString("EndTime"), "yyyy-MM-dd HH:mm:ss")));
                startDateTextView.setText(DateUtil.formatDateShort(DateUtil.parseDateByFormat(partyInfo.getString("StartTime"), "yyyy-MM-dd HH:mm:ss")));
                endDateTextView.setText(DateUtil.formatDateShort(DateUtil.parseDateByFormat(partyInfo.getString("EndTime"), "yyyy-MM-dd HH:mm:ss")));
            } else {
                // In create mode every date field starts at today and both time fields at the
                // current time.
                partyDateTextView.setText(DateUtil.formatDateShort(new Date()));
                startTimeTextView.setText(DateUtil.formatTimeShort(new Date()));
                endTimeTextView.setText(DateUtil.formatTimeShort(new Date()));
                startDateTextView.setText(DateUtil.formatDateShort(new Date()));
                endDateTextView.setText(DateUtil.formatDateShort(new Date()));
            }
        } catch (JSONException e) {
            // A failure is only logged; fields set before the failing one keep their new values
            // and the rest keep the layout's defaults.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Each date and time field opens a picker on tap rather than taking typed input.
        partyDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                partyDateSelected();
            }
        });

        startTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimeSelected();
            }
        });

        endTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTimeSelected();
            }
        });

        startDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateSelected();
            }
        });

        endDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDateSelected();
            }
        });
    }

    /**
     * Opens a date picker seeded with the date parsed from the end date field and writes the
     * choice back in short date form; if the field text does not parse, no dialog appears and the
     * error is only logged.
     */
    private void endDateSelected() {
        try {
            Date endDate= DateUtil.parseDateShort(endDateTextView.getText().toString());
            Calendar endDateCal = Calendar.getInstance();
            endDateCal.setTime(endDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // DatePicker months are zero-based like Calendar.MONTH, so they pass through
                    // unchanged; the time of day left over from getInstance is dropped by the date
                    // format.
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(Calendar.YEAR,year);
                    selectedDate.set(Calendar.MONTH, month);
                    selectedDate.set(Calendar.DATE, day);
                    endDateTextView.setText(DateUtil.formatDateShort(selectedDate.getTime()));
                }
            }, endDateCal.get(Calendar.YEAR), endDateCal.get(Calendar.MONTH), endDateCal.get(Calendar.DATE));
            datePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like endDateSelected, for the start date field.
     */
    private void startDateSelected() {
        try {
            Date startDate= DateUtil.parseDateShort(startDateTextView.getText().toString());
            Calendar startDateCal = Calendar.getInstance();
            startDateCal.setTime(startDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(Calendar.YEAR,year);
                    selectedDate.set(Calendar.MONTH, month);
                    selectedDate.set(Calendar.DATE, day);
                    startDateTextView.setText(DateUtil.formatDateShort(selectedDate.getTime()));
                }
            }, startDateCal.get(Calendar.YEAR), startDateCal.get(Calendar.MONTH), startDateCal.get(Calendar.DATE));
            datePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a time picker seeded from the end time field, in 12-hour mode because of the false
     * argument, and writes the chosen hour and minute back in short time form; unparseable text
     * means no dialog.
     */
    private void endTimeSelected() {
        try {
            Date endTime= DateUtil.parseTimeShort(endTimeTextView.getText().toString());
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTime(endTime);

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    // Only hour and minute are set; today's date in this Calendar is discarded by
                    // the time format.
                    Calendar selectedTime = Calendar.getInstance();
                    selectedTime.set(Calendar.HOUR_OF_DAY,hour);
                    selectedTime.set(Calendar.MINUTE, minute);
                    endTimeTextView.setText(DateUtil.formatTimeShort(selectedTime.getTime()));

                }
            }, timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like endTimeSelected, for the start time field.
     */
    private void startTimeSelected() {
        try {
            Date startTime= DateUtil.parseTimeShort(startTimeTextView.getText().toString());
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTime(startTime);

            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    Calendar selectedTime = Calendar.getInstance();
                    selectedTime.set(Calendar.HOUR_OF_DAY,hour);
                    selectedTime.set(Calendar.MINUTE, minute);
                    startTimeTextView.setText(DateUtil.formatTimeShort(selectedTime.getTime()));

                }
            }, timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picking the party date also overwrites the start and end dates with it, so a one-day party
     * needs a single pick; choosing start or end dates afterwards lets them differ.
     */
    private void partyDateSelected() {

        try {
            Date partyDate= DateUtil.parseDateShort(partyDateTextView.getText().toString());
            Calendar partyDateCal = Calendar.getInstance();
            partyDateCal.setTime(partyDate);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(Calendar.YEAR,year);
                    selectedDate.set(Calendar.MONTH, month);
                    selectedDate.set(Calendar.DATE, day);
                    partyDateTextView.setText(DateUtil.formatDateShort(selectedDate.getTime()));
                    startDateTextView.setText(DateUtil.formatDateShort(selectedDate.getTime()));
                    endDateTextView.setText(DateUtil.formatDateShort(selectedDate.getTime()));

                }
            }, partyDateCal.get(Calendar.YEAR), partyDateCal.get(Calendar.MONTH), partyDateCal.get(Calendar.DATE));
            datePickerDialog.show();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Inflates the menu holding the save item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.host_party, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if(android.R.id.home == item.getItemId()) {
            // app icon in action bar clicked; close the activity
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            result = true;
        } else if(item.getItemId() == R.id.save) {
            // Edit mode updates directly while create mode must first validate the code; both
            // finish asynchronously, and the screen stays open until a result handler closes it.
            if(partyInfo != null) {
                updateParty();
            } else {
                saveParty();
            }
            // The returned value does not wait for the save, whose outcome arrives later through a
            // task's onPostExecute.
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Starts the spinner and posts the form; the array order is the order UpdatePartyTask reads
     * strings[0] to strings[5]. getPartyDate and getTime yield null for unparseable text, which
     * encode then sends as "null".
     */
    private void updateParty() {
        ProgressBarUtil.setProgressBarState(this, true);
        UpdatePartyTask updatePartyTask = new UpdatePartyTask();
        updatePartyTask.execute(new String[]{
                    codeTextView.getText().toString(),
                    nameTextView.getText().toString(),
                    venueTextView.getText().toString(),
                    getPartyDate(partyDateTextView.getText().toString()),
                    getTime(startDateTextView.getText().toString(), startTimeTextView.getText().toString()),
                    getTime(endDateTextView.getText().toString(), endTimeTextView.getText().toString()),
        });
    }

    /**
     * Only the exact reply "1" counts as success and closes with RESULT_OK; any other reply,
     * including null from a failed request, just stops the spinner and leaves the form open
     * without a message.
     */
    private void parseUpdateResults(String response) {
        ProgressBarUtil.setProgressBarState(this, false);
        if("1".equalsIgnoreCase(response)) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * A typed code is validated as given; without one a code is generated from the party name and
     * date, so the name is required, and an empty name shows an alert and stops before any
     * request.
     */
    private void saveParty() {
        String code = codeTextView.getText().toString();
        if(StringUtil.hasValue(code)) {
            codeProvided = true;
            partyCode = code;
            validateCode(partyCode);
        } else {
            String partyName = nameTextView.getText().toString();
            if(!StringUtil.hasValue(partyName)) {
                new AlertDialog.Builder(HostParty.this)
                        .setMessage("Please enter Party Name.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                return;
            } else {
                codeProvided = false;
                // Resetting to 1 makes the first collision append "1" even when an earlier attempt
                // left the counter higher.
                generatedCodeCounter = 1;
                partyCode = generateCode();
                validateCode(partyCode);
            }
        }
    }

    /**
     * Keeps no result itself; the reply arrives in validateResponseCode through
     * ValidateCodeTask.onPostExecute.
     */
    private void validateCode(String partyCode) {
        ProgressBarUtil.setProgressBarState(this, true);
        new ValidateCodeTask().execute(new String[]{partyCode});
    }

    /**
     * Interprets the lookup reply: null means the request failed and the flow stops silently, an
     * empty reply means no party has that code so saving proceeds, and any other text means the
     * code is taken.
     */
    private void validateResponseCode(String response) {
        ProgressBarUtil.setProgressBarState(this, false);
        if(response == null) {
            return;
        }
        if(!StringUtil.hasValue(response)) {
            savePartyInfo();
        } else {
            if(codeProvided) {
                new AlertDialog.Builder(HostParty.this)
                        .setMessage("Code entered already exists. Please enter another one.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
            } else {
                // The counter is appended to the previous attempt, not to the base, so base "Summ"
                // tries "Summ1", then "Summ12", then "Summ123", validating each until a reply
                // comes back empty or null.
                partyCode = partyCode + String.valueOf(generatedCodeCounter);
                generatedCodeCounter++;
                validateCode(partyCode);
            }
        }
    }

    /**
     * Sends the new party with partyCode, just found free by validateResponseCode, plus the user's
     * "id"; the array order must match the seven positions SavePartyTask reads.
     */
    private void savePartyInfo() {
        try {
            ProgressBarUtil.setProgressBarState(this, true);
            SavePartyTask savePartyTask = new SavePartyTask();
            savePartyTask.execute(new String[]{
                    partyCode,
                    nameTextView.getText().toString(),
                    venueTextView.getText().toString(),
                    getPartyDate(partyDateTextView.getText().toString()),
                    getTime(startDateTextView.getText().toString(), startTimeTextView.getText().toString()),
                    getTime(endDateTextView.getText().toString(), endTimeTextView.getText().toString()),
                    userInfo.getString("id")
            });
        } catch (JSONException e) {
            // When userInfo lacks "id" no task starts, so the spinner has to be turned off here.
            ProgressBarUtil.setProgressBarState(this, false);
            e.printStackTrace();
        }
    }

    /**
     * Joins the calendar day from one field with the time of day from another and formats them as
     * "M/d/yy, h:mm a", so a time field showing 7:30 PM yields the date field's day followed by ",
     * 7:30 PM". Returns null if either text fails to parse.
     */
    private String getTime(String date, String time) {
        String result = null;
        try {
            Date timeDate = DateUtil.parseDateShort(date);
            Date timeTime = DateUtil.parseTimeShort(time);
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTime(timeDate);

            Calendar hourCal = Calendar.getInstance();
            hourCal.setTime(timeTime);

            // Copying all four clock fields from hourCal replaces the date Calendar's time
            // entirely, so none of the parsed date's own time carries over.
            timeCal.set(Calendar.HOUR_OF_DAY, hourCal.get(Calendar.HOUR_OF_DAY));
            timeCal.set(Calendar.MINUTE, hourCal.get(Calendar.MINUTE));
            timeCal.set(Calendar.SECOND, hourCal.get(Calendar.SECOND));
            timeCal.set(Calendar.MILLISECOND, hourCal.get(Calendar.MILLISECOND));

            result = DateUtil.formatDateByFormat(timeCal.getTime(), "M/d/yy, h:mm a");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reformats a displayed short date to the fixed "M/d/yy" pattern the requests send, whatever
     * the display format is, or returns null when the text does not parse.
     */
    private String getPartyDate(String date) {
        String result = null;
        try {
            Date partyDate = DateUtil.parseDateShort(date);
            result = DateUtil.formatDateByFormat(partyDate, "M/d/yy");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saving succeeds only on the exact reply "11"; other replies, including null, stop the
     * spinner and leave the form open.
     */
    private void parseSaveResults(String response) {
        ProgressBarUtil.setProgressBarState(this, false);
        if("11".equalsIgnoreCase(response)) {
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Builds a base code from the first four characters of the party name with spaces removed, so
     * "Summer Party" gives "Summ", then appends the month, day of month and year of the party date
     * as unpadded numbers, with the month as Calendar reports it, counting from 0. If the date
     * does not parse, the code is only the name part.
     */
    private String generateCode() {
        StringBuilder code = new StringBuilder();

        String partyName = nameTextView.getText().toString();
        partyName = partyName.replaceAll(" ", "");
        // Names of four characters or fewer are used whole.
        if(partyName.length()>4) {
            code.append(partyName.substring(0,4));
        } else {
            code.append(partyName);
        }

        Date partyDate = null;
        try {
            partyDate = DateUtil.parseDateShort(partyDateTextView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(partyDate != null) {
            Calendar cld = Calendar.getInstance();
            cld.setTime(partyDate);
            code.append(String.valueOf(cld.get(Calendar.MONTH)));
            code.append(String.valueOf(cld.get(Calendar.DAY_OF_MONTH)));
            code.append(String.valueOf(cld.get(Calendar.YEAR)));
        }

        return code.toString();
    }

    // URL-encodes a request value; a null value is sent as the text "null"
    static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Looks up a party with a GET request carrying the URL-encoded code as a query parameter and
     * returns the whole response body as text; any exception yields null.
     */
    class ValidateCodeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String code = strings[0];
            StringBuilder sb;

            try {
                URL url = new URL("http://www.partyapp.example/partyapp/Party/getpartyinfo.php?code="+ encode(code));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream iStream = urlConnection.getInputStream();
                Reader reader = new InputStreamReader(iStream, "UTF-8");
                sb = new StringBuilder();
                // Reads in 100-character chunks until read returns -1 at end of stream, appending
                // only the len characters actually read.
                while(true) {
                    char[] buffer = new char[100];
                    int len = reader.read(buffer);
                    if(len < 0) {
                        break;
                    } else {
                        sb.append(new String(buffer, 0, len));
                    }
                }
                reader.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return sb.toString();
        }

        /**
         * Runs on the UI thread, so validateResponseCode can touch views and start the next task.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            validateResponseCode(s);
        }
    }


    /**
     * Posts a new party as a form-encoded body and returns the response text, or null on any
     * exception; strings must hold code, name, venue, date, start, end and user id in that order.
     */
    class SavePartyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String code = strings[0];
            String partyName = strings[1];
            String partyVenue = strings[2];
            String partyDate = strings[3];
            String startTime = strings[4];
            String endTime = strings[5];
            String userId = strings[6];

            try {
                // Each value is URL-encoded so characters such as & or = inside a name cannot
                // split the form fields.
                String postParams = String.format("code=%s&name=%s&venue=%s&date=%s&start=%s&end=%s&userid=%s",
                        encode(code), encode(partyName), encode(partyVenue), encode(partyDate), encode(startTime),
                        encode(endTime), encode(userId));
                URL url = new URL("http://www.partyapp.example/partyapp/User/saveparty.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // The body is written and closed before getInputStream, which completes the
                // request and waits for the reply.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParams);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                InputStream iStream = urlConnection.getInputStream();
                Reader reader = new InputStreamReader(iStream, "UTF-8");
                StringBuilder sb = new StringBuilder();
                while(true) {
                    char[] buffer = new char[100];
                    int len = reader.read(buffer);
                    if(len < 0) {
                        break;
                    } else {
                        sb.append(new String(buffer, 0, len));
                    }
                }
                reader.close();
                urlConnection.disconnect();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Delivered on the UI thread to parseSaveResults.
            super.onPostExecute(s);
            parseSaveResults(s);
        }
    }

    /**
     * Same request shape as SavePartyTask without the user id, posted to the update script with
     * the code identifying which party changes; its reply goes to parseUpdateResults.
     */
    class UpdatePartyTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String code = strings[0];
            String partyName = strings[1];
            String partyVenue = strings[2];
            String partyDate = strings[3];
            String startTime = strings[4];
            String endTime = strings[5];

            try {
                String postParams = String.format("code=%s&name=%s&venue=%s&date=%s&start=%s&end=%s",
                        encode(code), encode(partyName), encode(partyVenue), encode(partyDate), encode(startTime),
                        encode(endTime));
                URL url = new URL("http://www.partyapp.example/partyapp/User/updateparty.php");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParams);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                InputStream iStream = urlConnection.getInputStream();
                Reader reader = new InputStreamReader(iStream, "UTF-8");
                StringBuilder sb = new StringBuilder();
                while(true) {
                    char[] buffer = new char[100];
                    int len = reader.read(buffer);
                    if(len < 0) {
                        break;
                    } else {
                        sb.append(new String(buffer, 0, len));
                    }
                }
                reader.close();
                urlConnection.disconnect();
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parseUpdateResults(result);
        }
    }
}
