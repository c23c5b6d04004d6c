/*
 * Shows an about dialog built from the about layout, with the given title and version text and a
 * single OK button that only closes it. Two private helpers format a fixed integer as four
 * dot-separated byte values, most significant first.
 */
package com.drabelix.camerasearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    Context mContext;

    public AboutDialog(Context context, String title, String version)
    {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.about, null);

        setView(view);
        setTitle(title);

        // The dialog itself is the click listener; AlertDialog closes after any of its buttons is
        // pressed.
        setButton(context.getText(R.string.ok), this);

        // Looked up on the inflated view, because the dialog's own content is not built until it
        // is shown.
        TextView txtVersion = view.findViewById(R.id.txtVersion);
        txtVersion.setText(version);
    }

    private String getIOTCAPis()
    {
        byte abyRet[] = new byte[4] ;

        int tutk_version = 1 ;
        StringBuffer strMultiNum = new StringBuffer();
        abyRet[3] = (byte)(tutk_version);
        abyRet[2] = (byte)(tutk_version >> 8);
        abyRet[1] = (byte)(tutk_version >> 16);
        abyRet[0] = (byte)(tutk_version >> 24);
        // Masking with 0xff keeps byte values above 127 from printing as negative numbers.
        strMultiNum.append(abyRet[0] & 0xff).append('.').append(abyRet[1] & 0xff).append('.').append(abyRet[2] & 0xff).append('.').append(abyRet[3] & 0xff);

        return strMultiNum.toString();
    }

    private String getAVAPis()
    {
        byte abyRet[] = new byte[4] ;

        int tutk_version = 1 ;
        StringBuffer strMultiNum = new StringBuffer() ;
        abyRet[3] = (byte)(tutk_version);
        abyRet[2] = (byte)(tutk_version >> 8);
        abyRet[1] = (byte)(tutk_version >> 16);
        abyRet[0] = (byte)(tutk_version >> 24);
        strMultiNum.append(abyRet[0] & 0xff).append('.').append(abyRet[1] & 0xff).append('.').append(abyRet[2] & 0xff).append('.').append(abyRet[3] & 0xff) ;

        return strMultiNum.toString() ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        //do nothing, close it
    }
}
