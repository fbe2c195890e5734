/*
 * Lets the user pick the sync method for one folder pair and sends that choice back to the caller.
 * onCreate reads the local folder, cloud folder and current method from the intent and checks
 * whether the local folder can be written. It then fills the spinner from one of two string
 * arrays, chosen by that check. Spinner positions and method values are converted through
 * SyncMethods using the same writeable flag. OK returns the selected method in the syncMethod
 * extra with RESULT_OK, and Cancel returns RESULT_CANCELED with no data.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.FileWritabilityChecker;
import com.cylenex.sync.SyncMethods;
import com.cylenex.util.MessageFormatter;

import java.io.File;

public class SyncPairMethodActivity extends BaseActivity2 {

    @Bind(R.id.syncPairLocalFolder)
    TextView localDirTextView;

    @Bind(R.id.syncPairDropboxFolder)
    TextView dropboxDirTextView;

    @Bind(R.id.syncPairMethodSpinner)
    Spinner methodSpinner;

    @Bind(R.id.explainSyncMethodCaption)
    TextView explainSyncMethodCaption;

    @Bind(R.id.explainSyncMethod)
    TextView explainSyncMethodTextView;

    @Bind(R.id.unwriteableFolderErrorText)
    TextView unwriteableFolderErrorText;

    /**
     * Set once in onCreate; it picks the spinner list and the explanation list, and it is passed
     * to every SyncMethods conversion so positions and methods stay matched.
     */
    private boolean localDirWriteable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syncpair_method);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        String localDir = intent.getStringExtra("localDir");
        localDirWriteable = FileWritabilityChecker.isWriteable(this, new File(localDir));
        localDirTextView.setText(localDir);

        String dropboxDir = intent.getStringExtra("dropboxDir");
        // A cloud folder of "/" is shown as a formatted label that includes the cloud name, not as
        // a bare slash.
        if (dropboxDir.equals("/")) {
            CharSequence msg = MessageFormatter.fromResource(this, R.string.label_the_whole_dropbox)
                    .addArg("cloud_name", getString(R.string.cloud_name)).build();
            dropboxDirTextView.setText(msg);
        } else {
            dropboxDirTextView.setText(dropboxDir);
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                localDirWriteable ? R.array.displaySyncMethods : R.array.displaySyncMethodsForUnwriteableFolder,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(adapter);
        // If there is no syncMethod extra, the default is 0 for a writeable folder and 10
        // otherwise; positionForMethod turns that value into an index in the array chosen above.
        int method = intent.getIntExtra("syncMethod", localDirWriteable ? 0 : 10);
        int idx = SyncMethods.positionForMethod(method, localDirWriteable);
        methodSpinner.setSelection(idx);
        // Fills the caption and explanation for the first selection; the listener attached next
        // keeps them updated on later choices.
        updateExplanation(idx);

        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                updateExplanation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (!localDirWriteable) {
            unwriteableFolderErrorText.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.okButton)
    void doOK() {

        // Uses the same writeable flag that built the list, so the position maps back to the
        // method it was shown for.
        int method = SyncMethods.methodForPosition(methodSpinner.getSelectedItemPosition(), localDirWriteable);

        Intent i = new Intent();
        i.putExtra("syncMethod", method);
        setResult(RESULT_OK, i);

        finish();
    }


    @OnClick(R.id.cancelButton)
    void doCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }


    final void updateExplanation(int pos) {

        // The method name comes from the spinner's current selection, while the explanation text
        // below is picked by pos.
        String methodName = SyncMethods.methodName(this, SyncMethods.methodForPosition(methodSpinner.getSelectedItemPosition(), localDirWriteable));
        explainSyncMethodCaption.setText(MessageFormatter.fromString(getString(R.string.sync_method_explain_caption))
                .setArg("sync_method_name", methodName)
                .build());

        String[] explanations = getResources().getStringArray(localDirWriteable ? R.array.explainSyncMethods : R.array.explainSyncMethodsForUnwriteableFolder);
        CharSequence explanation = "";
        // The bounds check leaves the explanation empty when pos is negative or past the end of
        // the array.
        if (pos >= 0 && pos < explanations.length) {
            explanation = MessageFormatter.fromString(explanations[pos])
                    .addArg("sync_method_name", methodName)
                    .addArg("app_name", getString(R.string.app_name))
                    .addArg("cloud_name", getString(R.string.cloud_name))
                    .build();
        }
        explainSyncMethodTextView.setText(explanation);
    }


}
