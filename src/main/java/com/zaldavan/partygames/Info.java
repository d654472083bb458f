/*
 * Shows a static info screen locked to portrait, whose feedback button opens an email chooser and
 * whose action-bar home item closes it with a cancelled result.
 */
package com.zaldavan.partygames;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

public class Info extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        setTitle("Host Party");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        findViewById(R.id.sendFeedBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String[] to = {"feedback@partyapp.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        // The "message/rfc822" type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        // createChooser asks the user to pick a sending app each time instead of using a default.
        startActivity(Intent.createChooser(emailIntent, "Send Email using ..."));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home returns RESULT_CANCELED, so the calling activity sees no change from this screen.
        if(android.R.id.home == item.getItemId()) {
            // app icon in action bar clicked; close the activity
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
