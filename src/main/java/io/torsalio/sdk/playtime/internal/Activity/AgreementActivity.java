package io.torsalio.sdk.playtime.internal.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

/**
 * Asks the user once to accept the privacy policy and the terms before the offerwall opens.
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        OfferwallResponse response = TorsaLio.getOfferwallData();
        TextView agreementText = findViewById(R.id.agreement_text);
        agreementText.setText(HtmlCompat.fromHtml(
                getString(R.string.agreement_text, response.policyLink, response.termsLink),
                HtmlCompat.FROM_HTML_MODE_LEGACY));
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.agree).setOnClickListener(v -> {
            new PreferenceManager(this).preferences.edit().putBoolean("AGREEMENT_STATE", true).apply();
            startActivity(new Intent(this, WebViewActivity.class));
            finish();
        });
        findViewById(R.id.exit).setOnClickListener(v -> finish());
    }
}
