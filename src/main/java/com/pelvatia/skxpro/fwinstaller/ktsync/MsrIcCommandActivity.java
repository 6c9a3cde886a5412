/*
 * Lets the user type hexadecimal commands, send them through MsrIcViewModel and read a log list.
 * Input is limited to hex digits and 514 characters. The send button validates the trimmed text
 * with the view model, logs the validation result, and sends the upper-cased command only when
 * that result is non-empty. Log lines from the view model come back through onLog, and the screen
 * finishes on the APP_CLOSE or CONNECTION_CLOSE broadcasts.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityMsricCommandBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.adapters.ItemListAdapter;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.LogListener;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.MsrIcViewModel;

public class MsrIcCommandActivity extends AppCompatActivity
        implements LogListener
{
    private MsrIcViewModel viewModel;

    /**
     * Accepts an insertion only when every inserted character is a hex digit, otherwise the whole
     * insertion is dropped; e.g. pasting 1Fz0 adds nothing. An empty source, as in a deletion,
     * yields empty text either way.
     */
    private static class HexInputFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            if (source.equals("") || source.toString().matches("[a-fA-F0-9]+"))
            {
                return source;
            }

            return "";
        }
    }

    /**
     * The trimmed text is validated as typed but sent upper-cased, so input 0a1b reaches
     * sendCommand as 0A1B. A null or empty validation result means nothing is sent.
     */
    private void sendCommand(ActivityMsricCommandBinding binding, View v)
    {
        String command = binding.commandText.getText().toString().trim();
        String result = viewModel.validateCommand(command);

        viewModel.addLogEntry(new TextItem("Received: " + result));

        if (result != null && !result.isEmpty())
        {
            viewModel.sendCommand(command.toUpperCase());
        }
    }

    /**
     * One receiver handles both close actions, so either broadcast ends this screen.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE".equals(action))
            {
                finish(); // App close requested.
            }
            else if ("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE".equals(action))
            {
                finish(); // Connection closed.
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActivityMsricCommandBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_msric_command);

        // Create the view model using a factory provided by ViewModelProvider
        MsrIcViewModel.Factory factory = new MsrIcViewModel.Factory(getApplication());
        viewModel = new ViewModelProvider(this, factory).get(MsrIcViewModel.class);
        binding.setModel(viewModel);
        viewModel.attachListener(this);

        setSupportActionBar(binding.toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Configure the recycler view and adapter
        LinearLayoutManager layoutManager = (LinearLayoutManager) binding.commandList.getLayoutManager();
        if (layoutManager == null)
        {
            layoutManager = new LinearLayoutManager(this);
            binding.commandList.setLayoutManager(layoutManager);
        }
        DividerItemDecoration decoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        ItemListAdapter adapter = new ItemListAdapter();

        binding.commandList.setItemAnimator(null);
        binding.commandList.addItemDecoration(decoration);
        binding.commandList.setAdapter(adapter);

        ArrayAdapter<String> commandAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        // 2*257 allows 514 hex characters, which at two digits per byte is at most 257 bytes of
        // command.
        InputFilter[] filters = new InputFilter[] { new HexInputFilter(), new InputFilter.LengthFilter(2*257) };

        binding.commandText.setAdapter(commandAdapter);
        binding.commandText.setFilters(filters);
        // The lambda captures the binding, so sendCommand reads the text field at click time.
        binding.sendButton.setOnClickListener(v -> sendCommand(binding, v));

        registerReceiver(closeReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
        // The same receiver is registered once per action, and onDestroy unregisters it with a
        // single call.
        registerReceiver(closeReceiver, new IntentFilter("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    @Override
    public void onLog(String toLog)
    {
        // Each line from the view model's listener is wrapped in a TextItem and added to the same
        // log that sendCommand writes to.
        if (viewModel != null)
        {
            viewModel.addLogEntry(new TextItem(toLog));
        }
    }
}
