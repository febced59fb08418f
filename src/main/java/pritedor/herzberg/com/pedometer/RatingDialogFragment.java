/*
 * Asks the user to rate the app in a titleless dialog with three choices: give feedback by email,
 * decide later, or rate in the store. The feedback and store choices each start an outside
 * activity, set the static MainActivity_Pedometer.ratingDone flag and close the dialog. The later
 * choice only closes it. The host must be MainActivity_Pedometer, captured in onAttach and used
 * for the background and the package name.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import pritedor.herzberg.com.stepcounter.R;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

    private MainActivity_Pedometer activity;
    private RelativeLayout ratingDialogLayout;

    //App Theme
    private void applyBackground() {
        try {
            int resId = activity.themeBackgroundRes();
            // On -666 the layout keeps its background; other ids load as a drawable, and any
            // failure is printed and ignored.
            if ( resId != -666 ) {
                Drawable wallpaper = ContextCompat.getDrawable(activity, resId);

                ratingDialogLayout.setBackground(wallpaper);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Done before the view is returned, since the title must be dropped before the dialog
        // shows its content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.rating_dialog, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity_Pedometer) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //OnClickListener
        Button noThanksBtn = (Button) view.findViewById(R.id.btn_never);
        Button notNowBtn = (Button) view.findViewById(R.id.btn_later);
        Button fiveStarsBtn = (Button) view.findViewById(R.id.btn_5Stars);
        noThanksBtn.setOnClickListener(this);
        notNowBtn.setOnClickListener(this);
        fiveStarsBtn.setOnClickListener(this);
        //Background
        ratingDialogLayout = (RelativeLayout) view.findViewById(R.id.rl_ratingDialog);
        applyBackground();
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.btn_never:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback Pedometer");
                // The message/rfc822 type narrows the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                try {
                    // If no app can take the intent, the exception is printed and the flow
                    // continues.
                    startActivity(Intent.createChooser(emailIntent, "Select an Email Client:"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even when no email app could be started.
                MainActivity_Pedometer.ratingDone = true;

                this.dismiss();
                break;

            case R.id.btn_later:
                // Closes without touching ratingDone.
                this.dismiss();
                break;

            case R.id.btn_5Stars:
                // Builds a store link for this app's own package id. On a device with no app for
                // the market scheme, startActivity throws and the exception is printed.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set whether or not the store page opened.
                MainActivity_Pedometer.ratingDone = true;

                this.dismiss();
                break;
        }
    }
}
