/*
 * Shows the about screen through data binding, with an AppViewModel built by its factory from the
 * application and scoped to this activity. It enables the up arrow, turns text matching a pattern
 * from string resources into a link, and opens LicenseActivity when the open-source view is
 * tapped.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.binding.ActivityAboutBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.AppViewModel;

import java.util.regex.Pattern;

public class AboutActivity extends AppCompatActivity {
    private AppViewModel viewModel;

    private void openLicense(View view) {
        Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityAboutBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_about);

        AppViewModel.AppViewModelFactory factory = new AppViewModel.AppViewModelFactory(getApplication());
        viewModel = new ViewModelProvider(this, factory).get(AppViewModel.class);

        binding.setModel(viewModel);

        setSupportActionBar(binding.toolbar);
        if (null != getSupportActionBar()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Linkify builds each URL as the scheme argument followed by this filter's result, so
        // returning "" makes every match link to pelvatia_home_link alone, whatever text matched.
        Linkify.TransformFilter transformFilter = (match, url) -> {
            return "";
        };
        // The address string is compiled as a regular expression, so any regex metacharacters in
        // it act as such rather than literally.
        Pattern pattern = Pattern.compile(getString(R.string.pelvatia_home_address));
        Linkify.addLinks(binding.linkText, pattern, getString(R.string.pelvatia_home_link), null, transformFilter);

        binding.openSourceView.setOnClickListener(v -> openLicense(v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
