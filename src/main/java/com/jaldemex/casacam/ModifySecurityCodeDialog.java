/*
 * Builds an alert dialog whose content is the modify_security_code layout and whose title is the
 * given text.
 */
package com.jaldemex.casacam;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

public class ModifySecurityCodeDialog extends AlertDialog {
    protected ModifySecurityCodeDialog(Context context, String title)
    {
        super(context);

        // Any failure while inflating the layout or setting the title is swallowed, which leaves a
        // dialog without that content.
        try
        {
            LayoutInflater inflater = (LayoutInflater)(this.getContext().getSystemService(this.getContext().LAYOUT_INFLATER_SERVICE));
            this.setView( inflater.inflate(R.layout.modify_security_code, null) );
            this.setTitle(title);
        }
        catch (Exception e)
        {

        }
    }
}
