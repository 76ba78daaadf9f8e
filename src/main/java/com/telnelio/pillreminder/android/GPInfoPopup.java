/*
 * Shows a GP practice's name, phone number and address in a dialog, reading them from the fragment
 * arguments "title", "telephone" and "address". A Call button is added only when a telephone
 * number is present.
 */
package com.telnelio.pillreminder.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class GPInfoPopup extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments must be supplied through setArguments before the dialog is created, since they
        // are read here without a check.
        Bundle args = getArguments();
        builder.setTitle(args.getString("title"));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });

        View v = getActivity().getLayoutInflater().inflate(R.layout.gp_info_popup, null);
        TextView phone = (TextView) v.findViewById(R.id.telephone);
        final String tel = args.getString("telephone");
        if (tel != null && tel.length() > 0) {
            phone.setText("Tel.: " + tel);

            // Every character other than digits and dots is stripped, so "(01632) 960-123" becomes
            // "tel:01632960123"; a leading plus sign is dropped as well.
            final String numerical = "tel:" + tel.replaceAll("[^\\d.]", "");
            builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call, so no call permission is needed.
                    Intent phoneCall = new Intent(Intent.ACTION_DIAL, Uri.parse(numerical));
                    startActivity(phoneCall);
                }
            });
        } else {
            phone.setText("");
        }

        TextView address = (TextView) v.findViewById(R.id.address);
        String addr = args.getString("address");
        if (addr != null && addr.length() > 0) {
            address.setText(addr);
        } else {
            address.setText("");
        }

        builder.setView(v);

        return builder.create();
    }
}
